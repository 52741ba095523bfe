package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Whether a computer can boot, and its boot time in game ticks.
 * Boot time combines CPU threads (scaled by overclock), the motherboard's
 * boot factor, installed RAM, the best GPU and the installed drives.
 */
public final class ComputerStatus {

    public static final int OK = 0;
    public static final int NO_MOTHERBOARD = 1;
    public static final int NO_CPU = 2;
    public static final int NO_SCREEN = 3;
    public static final int NO_BATTERY = 4;
    public static final int NO_GPU = 5;
    /** Drawing more power than the PSU supplies (desktop/server). */
    public static final int OVERLOAD = 6;
    /** Heat enabled and no cooling installed. */
    public static final int NO_COOLER = 7;
    /** The build produces more heat than the coolers can dissipate. */
    public static final int OVERHEAT = 8;
    public static final int NO_POWER = 9;
    public static final int BROKEN_PART = 10;
    public static final int CASE_OPEN = 11;

    // ---- Slot readers --------------------------------------------------------
    // The computer holds parts as individual ItemStacks; these read a slot and
    // return the part's stats (or 0 when the slot is empty).

    public static int tierOf(List<ItemStack> parts, int slot, PartType type) {
        // No size check here, so the slot must exist in the list. Returns 0 for an empty slot or a
        // part of another type.
        return parts.get(slot).getItem() instanceof PartItem part
                && part.type == type ? part.tier : 0;
    }

    /** The best working GPU installed in the GPU slots, or null. */
    public static PartItem bestGpu(List<ItemStack> parts) {
        PartItem best = null;
        // GPU slots are 11 to 13; the loop stops early if the list is shorter. A higher tier wins,
        // then a higher step; on a full tie the earlier slot is kept.
        for (int i = 0; i < LaptopStorage.MAX_GPU; i++) {
            int slot = LaptopStorage.GPU_FIRST + i;
            if (slot >= parts.size()) break;
            if (parts.get(slot).getItem() instanceof PartItem part
                    && part.type == PartType.GPU
                    && !PartHealth.broken(parts.get(slot))
                    && (best == null || part.tier > best.tier
                        || part.tier == best.tier && part.step > best.step)) {
                best = part;
            }
        }
        return best;
    }

    /** The best working CPU installed in the CPU slots, or null. */
    public static PartItem bestCpu(List<ItemStack> parts) {
        PartItem best = null;
        // CPU slots are 1 and 2, with the same tie rule as bestGpu.
        for (int i = 0; i < LaptopStorage.MAX_CPU; i++) {
            int slot = LaptopStorage.CPU_FIRST + i;
            if (slot >= parts.size()) break;
            if (parts.get(slot).getItem() instanceof PartItem part
                    && part.type == PartType.CPU
                    && !PartHealth.broken(parts.get(slot))
                    && (best == null || part.tier > best.tier
                        || part.tier == best.tier && part.step > best.step)) {
                best = part;
            }
        }
        return best;
    }

    /** The slot screen tier of an installed screen, or 0. */
    public static int screenTier(List<ItemStack> parts) {
        return parts.get(LaptopStorage.SCREEN).getItem() instanceof PartItem part
                && (part.type == PartType.SCREEN || part.type == PartType.MONITOR)
                ? part.tier : 0;
    }

    /** The monitor model installed in the slot, or null when the slot holds
     *  no monitor. */
    public static MonitorSpecs.Monitor slotMonitor(List<ItemStack> parts) {
        return parts.get(LaptopStorage.SCREEN).getItem() instanceof MonitorItem m
                ? m.spec : null;
    }

    /** Refresh rate (Hz) of whatever screen sits in the slot. */
    public static int screenHz(List<ItemStack> parts) {
        Object screen = parts.get(LaptopStorage.SCREEN).getItem();
        // A monitor's own spec is used before the generic screen table; any other item gives 0.
        if (screen instanceof MonitorItem m) return m.spec.refreshHz();
        if (screen instanceof PartItem part && part.type == PartType.SCREEN) {
            return PartSpecs.screenHz(part.tier, part.step);
        }
        return 0;
    }

    /** Screen draw-speed multiplier from refresh rate: no screen -> 1.0,
     *  60 Hz -> 0.9, 240 Hz -> 1.4. */
    public static double screenSpeed(int hz) {
        if (hz <= 0) return 1.0;
        // Rates are clamped to 60..240, so any positive rate below 60 gives 0.9. Example: 150 Hz
        // gives 0.9 + 0.5 * 90 / 180 = 1.15.
        return 0.9 + 0.5 * (Math.max(60, Math.min(240, hz)) - 60) / 180.0;
    }

    /** Total PSU rating of installed PSU parts, in watts. */
    public static int psuRating(List<ItemStack> parts) {
        int watts = 0;
        // Slots past the end of the list are skipped; part health is not checked here.
        for (int slot : LaptopStorage.PSU_SLOTS) {
            if (slot >= parts.size()) continue;
            if (parts.get(slot).getItem() instanceof PartItem part
                    && part.type == PartType.PSU) {
                watts += part.psuRating();
            }
        }
        return watts;
    }

    /** Why it can't boot, or OK. */
    public static int status(ComputerKind kind, List<ItemStack> parts) {
        return status(kind, parts, 0);
    }

    /** externalScreen: tier of an external screen, or 0. */
    public static int status(ComputerKind kind, List<ItemStack> parts, int externalScreen) {
        return status(kind, parts, externalScreen, 0);
    }

    /** externalScreen: tier of an external screen, or 0; extraCooling is
     *  cooling added on top of the installed coolers. */
    public static int status(ComputerKind kind, List<ItemStack> parts,
                             int externalScreen, int extraCooling) {
        // Checks run in this order and the first failure wins, so a build missing several parts
        // reports the earliest one.
        if (tierOf(parts, LaptopStorage.MOTHERBOARD, PartType.MOTHERBOARD) == 0) {
            return NO_MOTHERBOARD;
        }
        if (bestCpu(parts) == null) {
            // A broken CPU in slot 1 or 2 reports BROKEN_PART instead of NO_CPU.
            return hasBroken(parts, LaptopStorage.CPU_FIRST, LaptopStorage.MAX_CPU) ? BROKEN_PART : NO_CPU;
        }
        // A laptop uses the better of its slot screen and an external screen;
        // other computers only use an external screen.
        int screen = kind == ComputerKind.LAPTOP
                ? Math.max(screenTier(parts), externalScreen) : externalScreen;
        if (screen == 0) return NO_SCREEN;

        if (kind == ComputerKind.LAPTOP) {
            if (BatteryItem.getCharge(parts.get(LaptopStorage.BATTERY)) <= 0) {
                return NO_BATTERY;
            }
        } else {
            // Desktop / server: the PSU must cover the drawn wattage, and with
            // heat enabled the coolers must dissipate the build's heat.
            int rating = psuRating(parts);
            // Without a PSU rating, desktops and servers report NO_BATTERY, the same code as a
            // flat laptop battery.
            if (rating <= 0) return NO_BATTERY;
            // The PSU must keep 20% headroom: draw may be at most 80% of the rating, compared in
            // integers. Example: a 500 W rating allows 400 W, and 401 W overloads.
            if (LaptopStorage.watts(parts) * 100 > rating * PartSpecs.PSU_LOAD_PERCENT) return OVERLOAD;
            if (Config.HEAT_ENABLED.get()) {
                int cooling = LaptopStorage.cooling(parts);
                if (cooling <= 0) return NO_COOLER;
                // Extra cooling only helps once some cooler is installed; with none, NO_COOLER is
                // returned before it is considered.
                if (LaptopStorage.heat(parts) > cooling + extraCooling) {
                    return OVERHEAT;
                }
            }
        }

        PartItem gpu = bestGpu(parts);
        // With no working GPU, the level for tier 0 is used, so the screen tier must not exceed
        // it.
        int gpuLevel = PartSpecs.graphicsLevel(gpu == null ? 0 : gpu.tier);
        if (screen > gpuLevel) {
            // A broken discrete GPU is a different blocker than none at all.
            return gpu == null && hasBroken(parts, LaptopStorage.GPU_FIRST, LaptopStorage.MAX_GPU)
                    ? BROKEN_PART : NO_GPU;
        }
        return OK;
    }

    public static boolean hasBroken(List<ItemStack> parts, int start, int count) {
        // Stops at the end of the list, so a short list just checks fewer slots.
        for (int i = 0; i < count && start + i < parts.size(); i++) {
            if (PartHealth.broken(parts.get(start + i))) return true;
        }
        return false;
    }

    /** Weighted average drive speed (size x type x health). */
    public static double driveFactor(List<ItemStack> parts) {
        double value = 0.0;
        double weight = 0.0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getItem() instanceof DriveItem drive) {
                // Each drive weighs at least 1 MB, so a 0 MB drive still counts. Example: 1000 MB
                // at speed 1.0 plus 3000 MB at 0.5 gives 2500 / 4000 = 0.625. Drives in any slot
                // count, and no drives gives 1.0.
                double size = Math.max(1, drive.megabytes());
                value += size * PartSpecs.driveSpeed(drive.driveType)
                        * PartHealth.driveFactor(parts.get(i));
                weight += size;
            }
        }
        return weight == 0 ? 1.0 : value / weight;
    }

    public static int bootTicks(ComputerKind kind, List<ItemStack> parts) {
        return bootTicks(kind, parts, 1.0);
    }

    /** Boot ticks scaled by the given speed bonus. */
    public static int bootTicks(ComputerKind kind, List<ItemStack> parts, double speedBonus) {
        // CPU: total threads weighted by overclock speed, saturating
        double effectiveCores = 0.0;
        // Reads slots 0 to 8 without size checks, so the list needs at least 9 entries. Unlike
        // bestCpu, this sums every working CPU rather than taking the best one.
        for (int i = 0; i < LaptopStorage.MAX_CPU; i++) {
            ItemStack stack = parts.get(LaptopStorage.CPU_FIRST + i);
            if (stack.getItem() instanceof PartItem cpu
                    && cpu.type == PartType.CPU && !PartHealth.broken(stack)) {
                effectiveCores += cpu.cpuThreads() * PartHealth.ocSpeed(stack);
            }
        }
        // Ranges 0.5 to 2.0 and saturates at 80 effective threads. Example: 40 threads at speed
        // 1.0 give 1.25.
        double cpuFactor = 0.5 + 1.5 * Math.min(1.0, effectiveCores / 80.0);

        // Motherboard: the board's own boot factor
        double boardFactor = parts.get(LaptopStorage.MOTHERBOARD).getItem() instanceof PartItem mb
                && mb.type == PartType.MOTHERBOARD ? mb.bootFactor() : 0.5;

        // RAM: total installed gigabytes, saturating at 64 GB.
        double ramGb = 0.0;
        for (int i = 0; i < LaptopStorage.MAX_RAM; i++) {
            if (parts.get(LaptopStorage.RAM_FIRST + i).getItem() instanceof RamItem ram) {
                ramGb += ram.gigabytes();
            }
        }
        // Ranges 0.5 to 2.0. Example: 32 GB gives 1.25.
        double ramFactor = 0.5 + 1.5 * Math.min(1.0, ramGb / 64.0);

        // GPU: its boot factor, multiplied by its overclock level.
        PartItem gpu = bestGpu(parts);
        double gpuFactor = (gpu == null ? PartSpecs.NO_GPU_BOOT : gpu.bootFactor()) * gpuOverclock(parts);

        // Geometric mean: every bottleneck slows the boot by its own share.
        double factor = Math.pow(cpuFactor * ramFactor * boardFactor * gpuFactor, 0.25);
        factor *= driveFactor(parts); // slower drives slow the boot
        factor *= speedBonus;
        // Factor is floored at 0.05, so before clamping the ticks are at most 20 times the base.
        // Example: base 200 with factor 1.25 gives 160, then clamped to the configured min and
        // max.
        int ticks = (int) Math.round(Config.BOOT_BASE_TICKS.get() / Math.max(0.05, factor));
        return Math.max(Config.BOOT_MIN_TICKS.get(), Math.min(Config.BOOT_MAX_TICKS.get(), ticks));
    }

    /** Overclock speed of the slot holding the best GPU, or 1.0. */
    private static double gpuOverclock(List<ItemStack> parts) {
        PartItem gpu = bestGpu(parts);
        if (gpu == null) return 1.0;
        // Matches the first working slot holding the same item as the best GPU, so two identical
        // GPUs use the first one's overclock.
        for (int i = 0; i < LaptopStorage.MAX_GPU && LaptopStorage.GPU_FIRST + i < parts.size(); i++) {
            ItemStack stack = parts.get(LaptopStorage.GPU_FIRST + i);
            if (stack.getItem() == gpu && !PartHealth.broken(stack)) {
                return PartHealth.ocSpeed(stack);
            }
        }
        return 1.0;
    }

    /** How long the screen stays awake, scaled by the best GPU. */
    public static int awakeTicks(List<ItemStack> parts) {
        PartItem gpu = bestGpu(parts);
        // Better graphics keep the screen awake longer.
        double factor = (gpu == null ? PartSpecs.NO_GPU_BOOT : gpu.bootFactor()) / PartSpecs.BASE_GPU_BOOT;
        return (int) Math.round(Config.SERVER_SCREEN_SECONDS.get() * 20 * factor);
    }

    private ComputerStatus() {}
}
