/*
 * Serves the BIOS screen: biosInfo reports the overclock ceiling, heat, cooling, power draw and
 * boot time, with a health row for each CPU, GPU, drive and cooler. biosOverclock checks the slot
 * and the board's ceiling, then stores the new level on that part through menu.editParts and calls
 * biosInfo again. The slot numbers sent by biosInfo are the indexes biosOverclock expects back.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.CoolerItem;
import com.ralberen.laptopmod.item.DriveItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.PartHealth;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** BIOS: installed-parts health readout and the per-part overclock
 * control. */
final class HardwareOs extends OsContext {

    HardwareOs(OsContext base) { super(base); }

    void biosInfo() {
        List<ItemStack> parts = menu.installedParts();
        CompoundTag out = new CompoundTag();
        // The ceiling depends on the computer kind and all installed parts, and is the same bound
        // biosOverclock clamps to.
        out.putInt("maxOc", PartHealth.maxOverclock(menu.kind(), parts));
        out.putInt("heat", LaptopStorage.heat(parts));
        out.putInt("cooling", menu.cooling());
        out.putInt("watts", LaptopStorage.watts(parts));
        out.putInt("boot", ComputerStatus.bootTicks(menu.kind(), parts));
        // Whether part wear is enabled in the config.
        out.putBoolean("wear", Config.PART_WEAR.get());
        ListTag list = new ListTag();
        // The slot is the index in installedParts, which the client returns when asking for an
        // overclock.
        for (int slot = 0; slot < parts.size(); slot++) {
            ItemStack stack = parts.get(slot);
            if (!(stack.getItem() instanceof PartItem part)) continue;
            // CPU and GPU are picked by part type, drives and coolers by item class; any other
            // part is left out.
            String kind = part.type == PartType.CPU ? "cpu" : part.type == PartType.GPU ? "gpu"
                    : part instanceof DriveItem ? "drive"
                    : part instanceof CoolerItem ? "cooler" : null;
            if (kind == null) continue; // other parts have no readout
            CompoundTag t = new CompoundTag();
            t.putInt("slot", slot);
            t.putString("kind", kind);
            t.put("item", itemTag(stack, registries()));
            t.putInt("wear", PartHealth.wear(stack));
            t.putInt("oc", PartHealth.overclock(stack));
            t.putInt("paste", PartHealth.paste(stack));
            t.putInt("dust", PartHealth.dust(stack));
            t.putBoolean("broken", PartHealth.broken(stack));
            list.add(t);
        }
        out.put("parts", list);
        reply("bios_info", out);
    }

    /** Sets an overclockable part's level, clamped to the board's ceiling;
     * a board without overclock support refuses any level above zero. */
    void biosOverclock(CompoundTag tag) {
        int slot = tag.getInt("slot");
        List<ItemStack> parts = menu.installedParts();
        // An out-of-range slot or a part that cannot be overclocked is ignored without a reply.
        if (slot < 0 || slot >= parts.size()
                || !PartHealth.overclockable(parts.get(slot))) return;
        int ceiling = PartHealth.maxOverclock(menu.kind(), parts);
        // Clamped into 0..ceiling: with ceiling 2, a request of 5 becomes 2 and -1 becomes 0.
        int level = Math.max(0, Math.min(ceiling, tag.getInt("level")));
        // The raw request is checked, so only a positive level on a board with no overclock
        // support is refused; a request of 0 still goes through.
        if (ceiling == 0 && tag.getInt("level") > 0) {
            message("bios_oc", false, Component.translatable("os.laptopmod.bios.no_oc",
                    3));
            return;
        }
        menu.editParts(list -> {
            // Replaces the slot's stack with a copy carrying the new overclock level.
            list.set(slot, PartHealth.withOverclock(list.get(slot), level));
            return list;
        });
        // Sends the refreshed readout so the client shows the level that was stored.
        biosInfo();
    }

}
