/*
 * Turns the trader list that VillagerTrading.list builds on the server back into read-only client
 * records. read walks each compound entry and takes the display name from a custom name or the
 * profession key. It rebuilds each offer's three stacks through stack and reads the counts
 * straight from the tag; title then formats the name with a tier.
 */
package com.ralberen.laptopmod.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * One trader as the client sees it, decoded from the tag that
 * {@link VillagerTrading#list} builds on the server.
 */
public record VillagerView(UUID id, Component name, int level, int dist, long market,
                           List<Offer> offers) {

    public record Offer(ItemStack a, ItemStack b, ItemStack result, int uses, int max) {
        /**
         * True once uses reach max, so an offer with max 0 counts as out of stock from the start.
         */
        public boolean outOfStock() {
            return uses >= max;
        }
    }

    /** The title as it reads on a trade screen: name, and the tier for a villager that has one. */
    public Component title() {
        // Wandering traders get no "level" key, so getInt gives 0 and only the bare name is shown.
        return level <= 0 ? name
                : name.copy().append(" (").append(Component.translatable("merchant.level." + level)).append(")");
    }

    public static List<VillagerView> read(ListTag list, HolderLookup.Provider registries) {
        List<VillagerView> out = new ArrayList<>();
        for (Tag t : list) {
            CompoundTag e = (CompoundTag) t;

            String prof = e.getString("prof");
            // A villager with profession path "farmer" and no custom name gets the key
            // entity.minecraft.villager.farmer.
            Component name = e.contains("name")
                    ? Component.literal(e.getString("name"))
                    : Component.translatable(prof.equals("wandering_trader")
                    ? "entity.minecraft.wandering_trader"
                    : "entity.minecraft.villager." + prof);

            List<Offer> offers = new ArrayList<>();
            for (Tag o : e.getList("offers", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) o;
                offers.add(new Offer(
                        stack(c.getCompound("a"), registries),
                        stack(c.getCompound("b"), registries),
                        stack(c.getCompound("r"), registries),
                        c.getInt("uses"), c.getInt("max")));
            }

            out.add(new VillagerView(e.getUUID("id"), name,
                    e.getInt("level"), e.getInt("dist"),
                    e.contains("market") ? e.getLong("market") : 0L,
                    offers));
        }
        return out;
    }

    private static ItemStack stack(CompoundTag t, HolderLookup.Provider registries) {
        // An empty tag, as VillagerTrading.item writes for an empty stack, maps straight to EMPTY,
        // and a tag that fails to parse also becomes EMPTY.
        return t.isEmpty() ? ItemStack.EMPTY : ItemStack.parse(registries, t).orElse(ItemStack.EMPTY);
    }
}
