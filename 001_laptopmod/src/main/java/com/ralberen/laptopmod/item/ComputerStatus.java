package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Pure-function boot validation: can this loadout start, and how long does booting take.
 *
 * <p>{@link #status} is a priority-ordered rule chain: motherboard → CPU → screen → power
 * (battery or PSU, load and heat) → GPU, returning at the first failing step.
 */
public final class ComputerStatus {
    /**
     * Codes are plain ints. When several problems exist, status reports only the earliest one in
     * its chain.
     */
    public static final int OK = 0;
    public static final int NO_MOTHERBOARD = 1;
    public static final int NO_CPU = 2;
    public static final int NO_SCREEN = 3;
    public static final int NO_BATTERY = 4; // laptop: empty battery; server: no PSU rating
    public static final int NO_GPU = 5;     // the GPU can't drive the screen's tier
    public static final int OVERLOAD = 6;   // server: parts draw more than 80% of the PSU rating
    public static final int NO_COOLER = 7;  // server: heat matters and there is no cooling
    public static final int OVERHEAT = 8;   // server: heat outruns the cooling
    public static final int NO_POWER = 9;

    public static int tierOf(List<ItemStack> parts, int slot, PartType type) {
        // Returns 0 for an empty slot and for a part of the wrong type alike, so tier 0 means
        // "absent".
        return parts.get(slot).getItem() instanceof PartItem p && p.type == type ? p.tier : 0;
    }

    private static PartItem bestGpu(List<ItemStack> parts) {
        PartItem best = null;
        // GPU slots are 11–13, and the loop stops early on a shorter list. A higher tier wins,
        // then a higher step; on a full tie the earlier slot is kept.
        for (int k = 0; k < 3; k++) {
            int idx = 11 + k;
            if (idx >= parts.size()) break;
            if (parts.get(idx).getItem() instanceof PartItem p && p.type == PartType.GPU
                    && (best == null || p.tier > best.tier || p.tier == best.tier && p.step > best.step))
                best = p;
        }
        return best;
    }

    /** The best CPU of the two CPU slots: highest tier, then highest step. */
    private static PartItem bestCpu(List<ItemStack> parts) {
        PartItem best = null;
        for (int k = 0; k < 2; k++) {
            int idx = 1 + k;
            if (idx >= parts.size()) break;
            if (parts.get(idx).getItem() instanceof PartItem p && p.type == PartType.CPU
                    && (best == null || p.tier > best.tier || p.tier == best.tier && p.step > best.step))
                best = p;
        }
        return best;
    }

    /** Tier of the screen or monitor in slot 3, or 0. */
    public static int screenTier(List<ItemStack> parts) {
        return parts.get(3).getItem() instanceof PartItem p
                && (p.type == PartType.SCREEN || p.type == PartType.MONITOR) ? p.tier : 0;
    }

    /** The monitor's spec in slot 3, or null. */
    public static MonitorSpecs.Monitor slotMonitor(List<ItemStack> parts) {
        return parts.get(3).getItem() instanceof MonitorItem m ? m.spec : null;
    }

    /** Refresh rate (Hz) of the monitor or screen in slot 3, or 0. */
    public static int screenHz(List<ItemStack> parts) {
        Object it = parts.get(3).getItem();
        if (it instanceof MonitorItem m) return m.spec.refreshHz();
        return it instanceof PartItem p && p.type == PartType.SCREEN
                ? PartSpecs.screenHz(p.tier, p.step) : 0;
    }

    /** Refresh → animation-speed multiplier: 0.9 at 60Hz up to 1.4 at 240Hz; 1.0 without a rate. */
    public static double screenSpeed(int hz) {
        if (hz <= 0) return 1.0;
        // Rates are clamped to 60–240 first. For example, 144Hz gives 0.9 + 0.5·84/180 ≈ 1.133,
        // and 30Hz counts as 60 and gives 0.9.
        return 0.9 + 0.5 * (Math.max(60, Math.min(240, hz)) - 60) / 180.0;
    }

    /** Total rated watts across the PSU slots. */
    public static int psuRating(List<ItemStack> parts) {
        int total = 0;
        // PSU slots beyond the list's size are skipped rather than read.
        for (int idx : LaptopStorage.PSU_SLOTS) {
            if (idx < parts.size() && parts.get(idx).getItem() instanceof PartItem p && p.type == PartType.PSU)
                total += PartSpecs.psuWatts(p.kind, p.tier, p.step);
        }
        return total;
    }

    /**
     * Boot validation: {@link #OK} or the first failing status code. A laptop counts its own
     * screen alongside {@code externalScreen}; other kinds rely on {@code externalScreen} alone.
     */
    public static int status(ComputerKind kind, List<ItemStack> parts) {
        return status(kind, parts, 0);
    }

    public static int status(ComputerKind kind, List<ItemStack> parts, int externalScreen) {
        return status(kind, parts, externalScreen, 0);
    }

    /** {@code extraCooling} adds to the parts' own cooling in the heat check. */
    public static int status(ComputerKind kind, List<ItemStack> parts, int externalScreen, int extraCooling) {
        if (tierOf(parts, 0, PartType.MOTHERBOARD) == 0) return NO_MOTHERBOARD;
        if (bestCpu(parts) == null) return NO_CPU;
        // Only a laptop can use its own slot-3 screen here; other kinds ignore it.
        int screen = kind == ComputerKind.LAPTOP
                ? Math.max(screenTier(parts), externalScreen) : externalScreen;
        if (screen == 0) return NO_SCREEN;
        if (kind == ComputerKind.LAPTOP) {
            // A laptop's battery sits in slot 4, and zero charge blocks boot.
            if (BatteryItem.getCharge(parts.get(4)) <= 0) return NO_BATTERY;
        } else {
            int rating = psuRating(parts);
            // NO_BATTERY also covers a server with no PSU rating.
            if (rating <= 0) return NO_BATTERY;
            // This integer check means "draw above 80% of the rating". With a 500 W rating, 400 W
            // passes and 401 W overloads.
            if (LaptopStorage.watts(parts) * 100 > rating * 80) return OVERLOAD;
            if (Config.HEAT_ENABLED.get()) {
                int cooling = LaptopStorage.cooling(parts);
                // NO_COOLER is checked before extraCooling is added, so outside cooling cannot
                // rescue a build with no cooling of its own.
                if (cooling <= 0) return NO_COOLER;
                if (LaptopStorage.heat(parts) > cooling + extraCooling) return OVERHEAT;
            }
        }
        PartItem gpu = bestGpu(parts);
        // With no GPU the graphics level for tier 0 applies. The screen tier must not exceed it.
        if (screen > PartSpecs.graphicsLevel(gpu == null ? 0 : gpu.tier)) return NO_GPU;
        return OK;
    }

    /** Megabyte-weighted average drive speed; 1.0 without drives. */
    public static double driveFactor(List<ItemStack> parts) {
        double sum = 0, weight = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getItem() instanceof DriveItem d) {
                // Each drive weighs at least 1, so a 0 MB drive still counts toward the average.
                double w = Math.max(1, d.megabytes());
                sum += w * PartSpecs.driveSpeed(d.driveType);
                weight += w;
            }
        }
        return weight == 0 ? 1.0 : sum / weight;
    }

    public static int bootTicks(ComputerKind kind, List<ItemStack> parts) {
        return bootTicks(kind, parts, 1.0);
    }

    public static int bootTicks(ComputerKind kind, List<ItemStack> parts, double speedBonus) {
        double threads = 0;
        for (int k = 0; k < 2; k++) { // threads of both CPU slots add up
            if (parts.get(1 + k).getItem() instanceof PartItem c && c.type == PartType.CPU)
                threads += PartSpecs.cpuThreads(c.kind, c.tier, c.step);
        }
        // The CPU factor runs from 0.5 to 2.0 and saturates at 80 threads. For example, 40 threads
        // gives 1.25.
        double cpu = 0.5 + 1.5 * Math.min(1.0, threads / 80.0);
        double board = parts.get(0).getItem() instanceof PartItem mb && mb.type == PartType.MOTHERBOARD
                ? PartSpecs.boardBootFactor(mb.tier, mb.step) : 0.5;
        double ram = 0;
        // RAM slots are 5–8. The RAM factor saturates at 64 GB, and 32 GB gives 1.25.
        for (int k = 0; k < 4; k++) {
            if (parts.get(5 + k).getItem() instanceof RamItem r)
                ram += r.gigabytes();
        }
        double ramF = 0.5 + 1.5 * Math.min(1.0, ram / 64.0);
        PartItem gpu = bestGpu(parts);
        double gpuF = PartSpecs.gpuBootFactor(gpu == null ? 0 : gpu.tier, gpu == null ? 0 : gpu.step);
        // Geometric mean of the four part factors, scaled by drive speed and the bonus.
        double score = Math.pow(cpu * ramF * board * gpuF, 0.25) * driveFactor(parts) * speedBonus;
        // The 0.05 floor caps the result at 20× the base ticks before the min/max clamp, and it
        // also avoids dividing by zero.
        int ticks = (int) Math.round(Config.BOOT_BASE_TICKS.get() / Math.max(0.05, score));
        return Math.max(Config.BOOT_MIN_TICKS.get(), Math.min(Config.BOOT_MAX_TICKS.get(), ticks));
    }

    /** How long the server screen stays on: the configured seconds, scaled by the best GPU's
     *  boot factor relative to a tier-1 GPU. */
    public static int awakeTicks(List<ItemStack> parts) {
        PartItem gpu = bestGpu(parts);
        // The factor is relative to a tier-1, step-0 GPU. Seconds are turned into ticks at 20 per
        // second.
        double f = PartSpecs.gpuBootFactor(gpu == null ? 0 : gpu.tier, gpu == null ? 0 : gpu.step)
                / PartSpecs.gpuBootFactor(1, 0);
        return (int) Math.round(Config.SERVER_SCREEN_SECONDS.get() * 20 * f);
    }

    private ComputerStatus() {}
}
