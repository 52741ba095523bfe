package com.ralberen.laptopmod.os;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The file sorter's engine: rules link a filter to a target device and are
 * processed in order; fully moved items leave the pile.
 */
public final class FileSorter {
    private FileSorter() {
    }

    /**
     * What a sorter at {@code origin} can link rules to: item handlers within
     * 5 blocks (except {@code self}), plus laptops on the cabled network when
     * {@code cabled} is set.
     */
    public static java.util.Map<BlockPos, Component> targets(Level level, BlockPos origin,
            @Nullable BlockPos self, boolean cabled) {
        java.util.Map<BlockPos, Component> out = new java.util.LinkedHashMap<>();
        for (BlockEntity be : com.ralberen.laptopmod.block.DeviceNet.around(level, origin,
                5, BlockEntity.class)) {
            BlockPos p = be.getBlockPos();
            // With a null self nothing is excluded here, and the cable walk below is skipped.
            if (p.equals(self) || level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                    p, null) == null) {
                continue;
            }
            out.put(p.immutable(), label(level, p));
        }
        if (cabled && self != null) {
            com.ralberen.laptopmod.block.DeviceNet.walk(level, self, p -> {
                if (!p.equals(self) && level.getBlockEntity(p) instanceof com.ralberen.laptopmod.block.LaptopBlockEntity) {
                    // putIfAbsent keeps the label from the radius scan; laptops beyond 5 blocks
                    // are added only through the cable walk.
                    out.putIfAbsent(p.immutable(), label(level, p));
                }
            }, p -> {});
        }
        return out;
    }

    private static Component label(Level level, BlockPos p) {
        if (level.getBlockEntity(p) instanceof com.ralberen.laptopmod.block.LaptopBlockEntity c) {
            return c.getComputer().getHoverName();
        }
        return level.getBlockState(p).getBlock().getName();
    }

    /**
     * Filter — space-separated terms, ALL must match (empty/"*" = any):
     * {@code text} substring of the stack name or item id,
     * {@code @namespace} item id namespace, {@code #tagpart} substring of
     * one of the item's tags.
     */
    public static boolean matches(ItemStack s, String filter) {
        String f = filter.trim().toLowerCase(java.util.Locale.ROOT);
        if (f.isEmpty() || f.equals("*")) {
            return true;
        }
        String name = s.getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        // The filter is already trimmed, so splitting on whitespace yields no empty terms; every
        // term must pass, and the first failing one returns false.
        for (String t : f.split("\\s+")) {
            if (t.startsWith("#")) {
                String want = t.substring(1);
                if (s.getTags().noneMatch(tag -> tag.location().toString().contains(want))) {
                    return false;
                }
            } else if (t.startsWith("@")) {
                // The colon is appended so "@minecraft" matches "minecraft:stone" but not an id in
                // a namespace that merely starts with "minecraft".
                if (!id.startsWith(t.substring(1) + ":")) {
                    return false;
                }
            } else if (name.contains(t) || id.contains(t)) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /** Rules are OsData {@code rules[]}: filter, target(long). */
    public static List<net.minecraft.nbt.CompoundTag> rules(net.minecraft.nbt.CompoundTag os) {
        List<net.minecraft.nbt.CompoundTag> out = new java.util.ArrayList<>();
        for (net.minecraft.nbt.Tag t : OsData.list(os, "rules")) {
            // list() fetches compound entries only, so every element is a CompoundTag.
            out.add((net.minecraft.nbt.CompoundTag) t);
        }
        return out;
    }

    /**
     * Runs the rules on the collected files (mutated in place). Rules whose
     * target is not in {@code allowed} are skipped. Returns how many items
     * moved.
     */
    public static int run(Level level, List<net.minecraft.nbt.CompoundTag> rules,
            List<ItemStack> files, java.util.Map<BlockPos, Component> allowed) {
        int moved = 0;
        // Rules run in list order, and an item moved by an earlier rule is gone before later rules
        // see it, so earlier rules take priority.
        for (net.minecraft.nbt.CompoundTag rule : rules) {
            BlockPos target = BlockPos.of(rule.getLong("target"));
            // Targets are stored as packed longs; a rule whose target is no longer allowed is
            // skipped but stays in the list.
            if (!allowed.containsKey(target)) {
                continue; // target not reachable
            }
            // Laptops take files through their own handler; other blocks through the capability.
            net.neoforged.neoforge.items.IItemHandler handler;
            if (level.getBlockEntity(target) instanceof com.ralberen.laptopmod.block.LaptopBlockEntity c) {
                handler = new com.ralberen.laptopmod.block.ComputerItemHandler(c);
            } else {
                handler = level.getCapability(
                        net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, target, null);
            }
            if (handler == null) {
                continue;
            }
            String filter = rule.getString("filter");
            for (int i = 0; i < files.size(); i++) {
                ItemStack entry = files.get(i);
                if (entry.isEmpty() || !matches(entry, filter)) {
                    continue;
                }
                // Inserts in chunks of at most one full stack, because a pile entry can hold more
                // than a stack; e.g. 100 of a 64-stack item goes as 64 then 36. The loop stops
                // once the handler accepts nothing, leaving the remainder for later rules.
                while (!entry.isEmpty()) {
                    ItemStack chunk = entry.copyWithCount(
                            Math.min(entry.getCount(), entry.getMaxStackSize()));
                    ItemStack rest = net.neoforged.neoforge.items.ItemHandlerHelper
                            .insertItemStacked(handler, chunk, false);
                    int put = chunk.getCount() - rest.getCount();
                    if (put <= 0) {
                        break;
                    }
                    entry.shrink(put);
                    moved += put;
                }
                if (entry.isEmpty()) {
                    // Setting EMPTY instead of removing keeps indices and list size stable during
                    // the loop; later rules skip the slot through the isEmpty check.
                    files.set(i, ItemStack.EMPTY); // fully moved entries leave the pile
                }
            }
        }
        return moved;
    }
}
