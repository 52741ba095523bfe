package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Boot diagnostics and boot duration for a computer's part list.
 *
 * Checks run in order and the first failing one is reported: motherboard, CPU, screen,
 * power, then (for desktops/servers) PSU load and heat, and finally whether the best GPU
 * can drive the screen.
 */
public final class ComputerStatus {
    public static final int OK = 0;
    public static final int NO_MOTHERBOARD = 1;
    public static final int NO_CPU = 2;
    public static final int NO_SCREEN = 3;
    public static final int NO_BATTERY = 4;     // laptop: empty/missing battery, desktop: no PSU
    public static final int NO_GPU = 5;         // screen outclasses the best GPU
    public static final int OVERLOAD = 6;       // desktop draw above 80 % of the PSU rating
    public static final int NO_COOLER = 7;      // desktop without any cooling capacity
    public static final int OVERHEAT = 8;       // desktop heat generation above cooler capacity
    public static final int NO_POWER = 9;

    private ComputerStatus() {
    }

    /**
     * Returns 0 for an empty slot or a wrong type, so 0 means "absent" and real tiers must start
     * at 1.
     */
    public static int tierOf(List<ItemStack> parts, int slot, PartType type) {
        return parts.get(slot).getItem() instanceof PartItem p && p.type == type ? p.tier : 0;
    }

    /** Strongest installed GPU (slots 11-13): highest tier, then highest step. */
    private static PartItem bestGpu(List<ItemStack> parts) {
        PartItem best = null;
        for (int k = 0; k < 3; k++) {
            int idx = 11 + k;
            // Stops early on a part list that is too short.
            if (idx >= parts.size()) break;
            // Strict comparisons keep the first of two equal parts.
            if (parts.get(idx).getItem() instanceof PartItem p && p.type == PartType.GPU
                    && (best == null || p.tier > best.tier
                    || (p.tier == best.tier && p.step > best.step))) {
                best = p;
            }
        }
        return best;
    }

    /** Strongest installed CPU (slots 1-2): highest tier, then highest step. */
    private static PartItem bestCpu(List<ItemStack> parts) {
        PartItem best = null;
        for (int k = 0; k < 2; k++) {
            int idx = 1 + k;
            if (idx >= parts.size()) break;
            if (parts.get(idx).getItem() instanceof PartItem p && p.type == PartType.CPU
                    && (best == null || p.tier > best.tier
                    || (p.tier == best.tier && p.step > best.step))) {
                best = p;
            }
        }
        return best;
    }

    /** Tier of the screen part or monitor in the screen slot (0 when there is none). */
    public static int screenTier(List<ItemStack> parts) {
        // Unlike bestGpu, this reads slot 3 without a size check.
        return parts.get(3).getItem() instanceof PartItem p
                && (p.type == PartType.SCREEN || p.type == PartType.MONITOR) ? p.tier : 0;
    }

    /** Monitor spec in the screen slot (null when it holds no monitor). */
    public static MonitorSpecs.Monitor slotMonitor(List<ItemStack> parts) {
        return parts.get(3).getItem() instanceof MonitorItem m ? m.spec : null;
    }

    /** Refresh rate of the monitor or screen part in the screen slot; 0 when there is none. */
    public static int screenHz(List<ItemStack> parts) {
        ItemStack slot = parts.get(3);
        if (slot.getItem() instanceof MonitorItem m) {
            return m.spec.refreshHz();
        }
        if (slot.getItem() instanceof PartItem p && p.type == PartType.SCREEN) {
            return PartSpecs.screenHz(p.tier, p.step);
        }
        return 0;
    }

    /** Speed multiplier from the refresh rate, clamped to 60-240 Hz: 0.9 at 60 Hz up to
     *  1.4 at 240 Hz; 1.0 with no screen. */
    public static double screenSpeed(int hz) {
        if (hz <= 0) return 1.0;
        // Linear between the clamps, e.g. 150 Hz -> t = 0.5 -> 1.15. Below 60 Hz gives 0.9, above
        // 240 Hz gives 1.4.
        double t = (Math.max(60, Math.min(240, hz)) - 60) / 180.0;
        return 0.9 + 0.5 * t;
    }

    /** PSU rating in watts (0 when none). */
    public static int psuRating(List<ItemStack> parts) {
        return parts.get(4).getItem() instanceof PartItem p && p.type == PartType.PSU
                ? PartSpecs.psuWatts(p.kind, p.tier, p.step) : 0;
    }

    public static int status(ComputerKind kind, List<ItemStack> parts) {
        return status(kind, parts, 0);
    }

    /** externalScreen: tier of a screen attached from outside (0 when none). */
    public static int status(ComputerKind kind, List<ItemStack> parts, int externalScreen) {
        // The order of these checks decides which failure is reported when several apply.
        if (tierOf(parts, 0, PartType.MOTHERBOARD) == 0) return NO_MOTHERBOARD;
        if (bestCpu(parts) == null) return NO_CPU;
        // Laptops use the better of their own screen and an external one; other kinds need an external one.
        int screen = kind == ComputerKind.LAPTOP
                ? Math.max(screenTier(parts), externalScreen) : externalScreen;
        if (screen == 0) return NO_SCREEN;
        if (kind == ComputerKind.LAPTOP) {
            // getCharge gives 0 for a non-battery, so a missing battery and an empty one both
            // report NO_BATTERY.
            if (BatteryItem.getCharge(parts.get(4)) <= 0) return NO_BATTERY;
        } else {
            int psu = psuRating(parts);
            if (psu <= 0) return NO_BATTERY;
            // Integer form of draw > 80 % of rating, e.g. a 400 W PSU allows up to 320 W, and 321
            // W overloads.
            if (LaptopStorage.watts(parts) * 100 > psu * 80)
                return OVERLOAD;
            // Cooler and heat checks apply only when heat is enabled in the config.
            if (Config.HEAT_ENABLED.get()) {
                int cooling = LaptopStorage.cooling(parts);
                if (cooling <= 0) return NO_COOLER;
                if (LaptopStorage.heat(parts) > cooling) return OVERHEAT;
            }
        }
        PartItem gpu = bestGpu(parts);
        // A missing GPU is looked up as tier 0.
        if (screen > PartSpecs.graphicsLevel(gpu == null ? 0 : gpu.tier)) return NO_GPU;
        return OK;
    }

    // --- boot duration: part performance scales the base tick count ---

    /** Drive speed averaged over all installed drives, weighted by capacity; 1.0 with none. */
    public static double driveFactor(List<ItemStack> parts) {
        double sum = 0;
        double weight = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getItem() instanceof DriveItem d) {
                // Drives reporting 0 MB still count, with weight 1.
                double w = Math.max(1, d.megabytes());
                sum += w * PartSpecs.driveSpeed(d.driveType);
                weight += w;
            }
        }
        // e.g. 1000 MB at speed 2 plus 3000 MB at speed 1 -> 5000 / 4000 = 1.25.
        return weight == 0 ? 1.0 : sum / weight;
    }

    public static int bootTicks(ComputerKind kind, List<ItemStack> parts) {
        return bootTicks(kind, parts, 1.0);
    }

    /** speedBonus multiplies the boot score. */
    public static int bootTicks(ComputerKind kind, List<ItemStack> parts, double speedBonus) {
        // Threads across both CPU slots.
        double threads = 0;
        for (int k = 0; k < 2; k++) {
            // These fixed reads need at least 9 parts (slots 0-8). Unlike bestGpu, they have no
            // size check.
            if (parts.get(1 + k).getItem() instanceof PartItem c
                    && c.type == PartType.CPU) {
                threads += PartSpecs.cpuThreads(c.kind, c.tier, c.step);
            }
        }
        // Saturates at 80 threads, range 0.5-2.0, e.g. 40 threads -> 1.25.
        double cpu = 0.5 + 1.5 * Math.min(1.0, threads / 80.0);

        // A missing motherboard counts as 0.5.
        double board = parts.get(0).getItem() instanceof PartItem mb
                && mb.type == PartType.MOTHERBOARD
                ? PartSpecs.boardBootFactor(mb.tier, mb.step) : 0.5;

        double ram = 0;
        for (int k = 0; k < 4; k++)
            if (parts.get(5 + k).getItem() instanceof RamItem r)
                ram += r.gigabytes();
        // Saturates at 64 GB, e.g. 32 GB -> 1.25.
        double ramF = 0.5 + 1.5 * Math.min(1.0, ram / 64.0);

        PartItem gpu = bestGpu(parts);
        double gpuF = PartSpecs.gpuBootFactor(gpu == null ? 0 : gpu.tier,
                gpu == null ? 0 : gpu.step);

        // The fourth root damps the part product, e.g. four factors of 2.0 -> 16 -> 2. Drive speed
        // and speedBonus scale linearly.
        double score = Math.pow(cpu * ramF * board * gpuF, 0.25) * driveFactor(parts) * speedBonus;
        // The 0.05 floor avoids dividing by zero. With e.g. a base of 200 ticks, a score of 1.25
        // -> 160 ticks.
        int ticks = (int) Math.round(Config.BOOT_BASE_TICKS.get() / Math.max(0.05, score));
        // The result is clamped to the configured minimum and maximum.
        return Math.max(Config.BOOT_MIN_TICKS.get(), Math.min(Config.BOOT_MAX_TICKS.get(), ticks));
    }
}
