package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The File Sorter app (sort_get/sort_save/sort_run replies): saves sort rules and moves stored
 *  files matching them into the reachable targets. Rules are player data (OsData); targets are
 *  looked up live on each request. */
final class SortOs extends OsContext {
    SortOs(OsContext rest) { super(rest); }

    /**
     * Targets are read fresh on every call, never cached.
     */
    Map<BlockPos, Component> sortTargets() {
        // Only a placed machine that isn't a laptop counts as cabled.
        return FileSorter.targets(level, menu.origin(), menu.placedPos(),
                menu.placedPos() != null && menu.kind() != ComputerKind.LAPTOP);
    }

    void sortGet() {
        CompoundTag os = os();
        CompoundTag out = new CompoundTag();
        // Copied so the reply doesn't share the stored rules tag.
        out.put("rules", OsData.list(os, "rules").copy());
        out.putBoolean("auto", OsData.autoSort(os));
        /* auto-sorting is only offered on a placed computer. */
        out.putBoolean("canAuto", menu.placedPos() != null);
        ListTag targets = new ListTag();
        sortTargets().forEach((p, name) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", p.asLong());
            t.putString("name", name.getString());
            targets.add(t);
        });
        out.put("targets", targets);
        reply("sort_get", out);
    }

    void sortSave(CompoundTag in) {
        ListTag clean = new ListTag();
        // Non-compound entries are skipped by the typed getList.
        for (Tag t : in.getList("rules", Tag.TAG_COMPOUND)) {
            CompoundTag r = (CompoundTag) t;
            CompoundTag c = new CompoundTag();
            // Filter text is passed through clip at 48.
            c.putString("filter", clip(r.getString("filter"), 48));
            c.putLong("target", r.getLong("target"));
            clean.add(c);
            // At most 5 rules are kept; extras are dropped.
            if (clean.size() >= 5) break;
        }
        CompoundTag os = os();
        os.put("rules", clean);
        /* only a placed machine can AUTO-sort; a carried computer keeps its rules but never
           auto-sorts. */
        os.putBoolean("autoSort", in.getBoolean("auto") && menu.placedPos() != null);
        saveOs(os);
        message("sort_save", true,
                Component.translatable("os.laptopmod.sort.saved", clean.size()));
    }

    void sortRun() {
        // Manual runs need a booted OS.
        if (!menu.booted()) {
            message("sort_run", false, Component.translatable("os.laptopmod.sort.not_running"));
            return;
        }
        // Runs the saved rules, not anything the client just sent.
        int moved = menu.runRules(FileSorter.rules(os()), sortTargets());
        message("sort_run", moved > 0,
                Component.translatable("os.laptopmod.sort.moved", moved));
    }

    /* ---- auto-sort ---- */

    /** Runs a placed machine's saved rules on its own storage when auto-sort is enabled; returns
     *  how many files were moved. */
    public static int autoSort(Level level, LaptopBlockEntity be) {
        CompoundTag os = OsData.get(be.getComputer());
        // Both the auto flag and a non-empty rule list are required.
        if (!OsData.autoSort(os)) return 0;
        List<CompoundTag> rules = FileSorter.rules(os);
        if (rules.isEmpty()) return 0;

        boolean cabled = be.getBlockState().getBlock() instanceof CableDevice;
        Map<BlockPos, Component> targets =
                FileSorter.targets(level, be.getBlockPos(), be.getBlockPos(), cabled);
        // Mutable copy, since FileSorter.run edits the file list.
        List<ItemStack> files = new ArrayList<>(LaptopStorage.readStorage(be.getComputer()));
        int moved = FileSorter.run(level, rules, files, targets);
        if (moved > 0) {
            // Storage is rewritten, and marked changed, only when something moved; emptied slots
            // are dropped first.
            files.removeIf(ItemStack::isEmpty);
            LaptopStorage.writeStorage(be.getComputer(), files);
            be.markComputerChanged();
        }
        return moved;
    }
}
