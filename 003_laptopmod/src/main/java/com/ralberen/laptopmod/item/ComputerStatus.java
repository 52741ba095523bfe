package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Build rules shared by both sides, computed only from the part stacks. Status priority:
 * missing motherboard, missing CPU, missing screen, no battery charge or no PSU, overload,
 * missing cooler, overheat, GPU too weak for the screen.
 */
public final class ComputerStatus {
    /**
     * Status codes, with OK as 0. The numeric order is not the check order: status(...) tests them
     * in its own sequence.
     */
    public static final int OK = 0;
    public static final int NO_MOTHERBOARD = 1;
    public static final int NO_CPU = 2;
    public static final int NO_SCREEN = 3;
    public static final int NO_BATTERY = 4;
    public static final int NO_GPU = 5;
    public static final int OVERLOAD = 6;
    public static final int NO_COOLER = 7;
    public static final int OVERHEAT = 8;
    public static final int NO_POWER = 9;

    /** Tier of the part in the slot if it is of the given type, otherwise 0. */
    public static int tierOf(List<ItemStack> parts, int slot, PartType type) {
        // The slot must be a valid index in parts. An empty slot or a part of another type gives
        // 0, the same as no part.
        return parts.get(slot).getItem() instanceof PartItem p && p.type == type ? p.tier : 0;
    }

    /** Strongest GPU in the GPU slots, by tier then step; null if none. */
    private static PartItem bestGpu(List<ItemStack> parts) {
        PartItem best = null;
        for (int k = 0; k < LaptopStorage.MAX_GPU; k++) {
            int idx = LaptopStorage.GPU_FIRST + k;
            // Checking the size lets lists shorter than the part slots through. Later slots only
            // have higher indices, so the loop can stop here.
            if (idx >= parts.size()) {
                break;
            }
            // When tiers are equal, the higher step wins. When tier and step are both equal, the
            // earlier slot is kept.
            if (parts.get(idx).getItem() instanceof PartItem p && p.type == PartType.GPU
                    && (best == null || p.tier > best.tier
                    || p.tier == best.tier && p.step > best.step)) {
                best = p;
            }
        }
        return best;
    }

    /**
     * Same selection as bestGpu, over the CPU slots: tier first, then step, and null when none is
     * slotted.
     */
    private static PartItem bestCpu(List<ItemStack> parts) {
        PartItem best = null;
        for (int k = 0; k < LaptopStorage.MAX_CPU; k++) {
            int idx = LaptopStorage.CPU_FIRST + k;
            if (idx >= parts.size()) {
                break;
            }
            if (parts.get(idx).getItem() instanceof PartItem p && p.type == PartType.CPU
                    && (best == null || p.tier > best.tier
                    || p.tier == best.tier && p.step > best.step)) {
                best = p;
            }
        }
        return best;
    }

    /**
     * A built-in screen or a monitor both count. Anything else in the screen slot gives 0.
     */
    public static int screenTier(List<ItemStack> parts) {
        return parts.get(LaptopStorage.SCREEN).getItem() instanceof PartItem p
                && (p.type == PartType.SCREEN || p.type == PartType.MONITOR) ? p.tier : 0;
    }

    /** The slotted monitor's spec — null unless the screen slot holds one. */
    public static MonitorSpecs.Monitor slotMonitor(List<ItemStack> parts) {
        return parts.get(LaptopStorage.SCREEN).getItem() instanceof MonitorItem m ? m.spec : null;
    }

    /** The slotted screen's refresh rate, 0 when the slot holds no screen. */
    public static int screenHz(List<ItemStack> parts) {
        var item = parts.get(LaptopStorage.SCREEN).getItem();
        // A monitor takes its rate from its spec; a built-in screen takes it from tier and step.
        if (item instanceof MonitorItem m) {
            return m.spec.refreshHz();
        }
        return item instanceof PartItem p && p.type == PartType.SCREEN
                ? PartSpecs.screenHz(p.tier, p.step) : 0;
    }

    /** Speed factor from the refresh rate: 60 Hz is 0.9, 240 Hz is 1.4, none is 1.0. */
    public static double screenSpeed(int hz) {
        if (hz <= 0) {
            return 1.0;
        }
        // The rate is clamped to 60-240 and scaled linearly. For example, 150 Hz gives 0.9 + 0.5 *
        // 90 / 180 = 1.15, and 30 Hz counts as 60 Hz, giving 0.9.
        return 0.9 + 0.5 * (Math.max(60, Math.min(240, hz)) - 60) / 180.0;
    }

    /** Summed rating of slotted PSUs — 0 when none is slotted. */
    public static int psuRating(List<ItemStack> parts) {
        // Only PSU-type parts add to the total. The first PSU slot is the battery slot, so a
        // battery there adds nothing.
        int total = 0;
        for (int idx : LaptopStorage.PSU_SLOTS) {
            if (idx < parts.size() && parts.get(idx).getItem() instanceof PartItem p
                    && p.type == PartType.PSU) {
                total += PartSpecs.psuWatts(p.kind, p.tier, p.step);
            }
        }
        return total;
    }

    /**
     * With no external screen, a non-laptop always stops at NO_SCREEN once it has a motherboard
     * and a CPU.
     */
    public static int status(ComputerKind kind, List<ItemStack> parts) {
        return status(kind, parts, 0);
    }

    /**
     * Why the computer won't start, in priority order: missing motherboard, missing CPU,
     * missing screen, no battery charge or no PSU, overload, missing cooler, overheat, GPU
     * too weak. {@code externalScreen} is the level of a screen outside the part slots; a
     * laptop uses the larger of it and its own panel, other computers use only it.
     * The GPU rule uses the strongest slotted GPU.
     */
    public static int status(ComputerKind kind, List<ItemStack> parts, int externalScreen) {
        if (tierOf(parts, LaptopStorage.MOTHERBOARD, PartType.MOTHERBOARD) == 0) {
            return NO_MOTHERBOARD;
        }
        if (bestCpu(parts) == null) {
            return NO_CPU;
        }
        // A laptop's own panel and an external screen compete, and the stronger one is used.
        int screen = kind == ComputerKind.LAPTOP
                ? Math.max(screenTier(parts), externalScreen) : externalScreen;
        if (screen == 0) {
            return NO_SCREEN;
        }
        if (kind == ComputerKind.LAPTOP) {
            // Laptops are only checked for charge here. The PSU, overload and heat checks apply to
            // other kinds only.
            if (BatteryItem.getCharge(parts.get(LaptopStorage.BATTERY)) <= 0) {
                return NO_BATTERY;
            }
        } else {
            int rating = psuRating(parts);
            if (rating <= 0) {
                return NO_BATTERY; // no PSU reports the same status as an empty battery
            }
            // Overloaded above 80% of the PSU rating.
            if (LaptopStorage.watts(parts) * 100 > rating * 80) {
                return OVERLOAD;
            }
            // With heat disabled, coolers are neither required nor compared. Heat equal to cooling
            // still passes.
            if (Config.HEAT_ENABLED.get()) {
                int cooling = LaptopStorage.cooling(parts);
                if (cooling <= 0) {
                    return NO_COOLER;
                }
                if (LaptopStorage.heat(parts) > cooling) {
                    return OVERHEAT;
                }
            }
        }
        PartItem gpu = bestGpu(parts);
        // No GPU counts as tier 0, so the screen level must not exceed graphicsLevel(0).
        if (screen > PartSpecs.graphicsLevel(gpu == null ? 0 : gpu.tier)) {
            return NO_GPU;
        }
        return OK;
    }

    /** Drive speed averaged over all drives, weighted by size in megabytes; 1.0 with no drives. */
    public static double driveFactor(List<ItemStack> parts) {
        // Every slot holding a drive counts, including the M.2 slots. A drive reporting 0 or fewer
        // megabytes still weighs 1. For example, 1000 MB at speed 2 and 3000 MB at speed 1 give
        // 5000 / 4000 = 1.25.
        double sum = 0;
        double weight = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getItem() instanceof DriveItem d) {
                double w = Math.max(1, d.megabytes());
                sum += w * PartSpecs.driveSpeed(d.driveType);
                weight += w;
            }
        }
        return weight == 0 ? 1.0 : sum / weight;
    }

    /**
     * Boot length from the parts: the geometric mean of the normalized CPU threads, RAM,
     * motherboard and GPU factors, times the weighted drive factor, times {@code speedBonus}.
     * The base ticks from the config are divided by this score and clamped to the
     * configured minimum and maximum.
     */
    public static int bootTicks(ComputerKind kind, List<ItemStack> parts) {
        return bootTicks(kind, parts, 1.0);
    }

    /**
     * The CPU and RAM slots are read without a size check, so parts must hold every part slot, as
     * readParts provides.
     */
    public static int bootTicks(ComputerKind kind, List<ItemStack> parts, double speedBonus) {
        double threads = 0;
        for (int k = 0; k < LaptopStorage.MAX_CPU; k++) {
            if (parts.get(LaptopStorage.CPU_FIRST + k).getItem() instanceof PartItem c
                    && c.type == PartType.CPU) {
                threads += PartSpecs.cpuThreads(c.kind, c.tier, c.step);
            }
        }
        // Threads saturate at 80, so the factor runs from 0.5 to 2.0. For example, 40 threads give
        // 1.25.
        double cpu = 0.5 + 1.5 * Math.min(1.0, threads / 80.0);

        // With no motherboard, the board factor defaults to 0.5.
        double board = parts.get(LaptopStorage.MOTHERBOARD).getItem() instanceof PartItem mb
                && mb.type == PartType.MOTHERBOARD ? PartSpecs.boardBootFactor(mb.tier, mb.step) : 0.5;

        double ram = 0;
        for (int k = 0; k < LaptopStorage.MAX_RAM; k++) {
            if (parts.get(LaptopStorage.RAM_FIRST + k).getItem() instanceof RamItem r) {
                ram += r.gigabytes();
            }
        }
        // RAM saturates at 64 GB. For example, 16 GB gives 0.5 + 1.5 * 0.25 = 0.875.
        double ramF = 0.5 + 1.5 * Math.min(1.0, ram / 64.0);

        PartItem gpu = bestGpu(parts);
        double gpuF = PartSpecs.gpuBootFactor(gpu == null ? 0 : gpu.tier, gpu == null ? 0 : gpu.step);

        // The fourth root of the four-factor product is their geometric mean, so all four at 1.0
        // give 1.0.
        double score = Math.pow(cpu * ramF * board * gpuF, 0.25) * driveFactor(parts) * speedBonus;
        // The 0.05 floor keeps a zero score from dividing by zero, and caps ticks at 20 times the
        // base before the clamp.
        int ticks = (int) Math.round(Config.BOOT_BASE_TICKS.get() / Math.max(0.05, score));
        return Math.max(Config.BOOT_MIN_TICKS.get(), Math.min(Config.BOOT_MAX_TICKS.get(), ticks));
    }

    /**
     * How long the server screen stays awake, in ticks: the configured seconds scaled by
     * the strongest GPU's boot factor relative to a tier-1 GPU.
     */
    public static int awakeTicks(List<ItemStack> parts) {
        PartItem gpu = bestGpu(parts);
        double f = PartSpecs.gpuBootFactor(gpu == null ? 0 : gpu.tier, gpu == null ? 0 : gpu.step)
                / PartSpecs.gpuBootFactor(1, 0);
        // A tier-1, step-0 GPU gives exactly the configured seconds at 20 ticks per second.
        return (int) Math.round(Config.SERVER_SCREEN_SECONDS.get() * 20 * f);
    }

    private ComputerStatus() {
    }
}
