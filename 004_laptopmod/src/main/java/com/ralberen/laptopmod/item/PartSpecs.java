package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;

/**
 * Gameplay values of every tiered part, in one place.
 *
 * Values that scale climb linearly through the per-tier tables, with each
 * tier split into four sub-steps: step 0 is the tier's own figure, later
 * steps move towards the next tier's figure.
 */
public final class PartSpecs {
    /**
     * Tiers are 1-based, and every per-tier table holds exactly MAX_TIER entries.
     */
    public static final int MAX_TIER = 5;
    public static final int STEPS = 4;
    /** Variants across all tiers: one per tier and step. */
    public static final int PART_VARIANTS = MAX_TIER * STEPS;

    /** Linear climb of a per-tier table, one notch per step. */
    private static int climb(int[] perTier, int tier, int step) {
        // Valid for tier 1..MAX_TIER and step 0..STEPS-1. Tier MAX_TIER extrapolates from the last
        // two entries, so tables need at least two.
        int base = perTier[tier - 1];
        // Past the table the climb continues with the same slope.
        int next = tier < MAX_TIER ? perTier[tier] : base + (base - perTier[tier - 2]);
        // Multiplies before dividing so steps keep precision. For example, CPU_WATTS laptop tier 2
        // step 2 gives 15 + 13 × 2 / 4 = 21. Screen Hz at tier 5 step 3 gives 240 + 96 × 3 / 4 =
        // 312.
        return base + (next - base) * step / STEPS;
    }

    // ---- Motherboard capacity and watts --------------------------------------

    private static final int[][] BOARD_RAM_SLOTS = { // laptop, desktop, server
        { 1, 1, 1, 2, 2 }, { 1, 2, 2, 2, 2 }, { 4, 4, 4, 4, 4 } };
    /**
     * Rows in every [kind] table follow ComputerKind ordinal order.
     */
    private static final int[][] BOARD_STORAGE_SLOTS = {
        { 1, 1, 1, 1, 1 }, { 2, 2, 2, 2, 2 }, { 2, 2, 2, 2, 2 } };
    private static final int[][] BOARD_GPU_SLOTS = {
        { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 3, 3, 3, 3, 3 } };
    // Server is 2S: two sockets at every tier.
    private static final int[][] BOARD_CPU_SLOTS = {
        { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 2, 2, 2, 2, 2 } };
    // No cooler slots on laptops; desktops have one, servers two.
    private static final int[][] BOARD_COOLER_SLOTS = {
        { 0, 0, 0, 0, 0 }, { 1, 1, 1, 1, 1 }, { 2, 2, 2, 2, 2 } };
    private static final int[][] BOARD_WATTS = {
        { 5, 6, 8, 10, 15 }, { 20, 25, 30, 35, 40 }, { 40, 50, 60, 70, 80 } };
    private static final int[][] RAM_WATTS = {
        { 2, 2, 3, 3, 4 }, { 3, 3, 4, 5, 6 }, { 5, 6, 7, 8, 10 } };
    /**
     * Equal neighbours (58, 58) make every step of that tier return the same figure.
     */
    private static final int[][] CPU_WATTS = {
        { 6, 15, 28, 45, 55 }, { 58, 58, 125, 125, 125 }, { 85, 85, 150, 205, 270 } };
    private static final int[][] GPU_WATTS = {
        { 25, 35, 45, 60, 80 }, { 75, 125, 170, 200, 450 }, { 70, 140, 230, 300, 300 } };
    private static final int[] SCREEN_WATTS = { 3, 4, 5, 7, 9 };
    /** Refresh rates per tier: 60 → 75 → 120 → 144 → 240 Hz. */
    private static final int[] SCREEN_HZ = { 60, 75, 120, 144, 240 };
    /**
     * A zero here yields an efficiency-only tooltip line. Server rows have no efficiency cores, so
     * servers show performance cores only.
     */
    private static final int[][] CPU_P = {
        { 0, 2, 4, 6, 8 }, { 2, 4, 6, 8, 8 }, { 6, 10, 16, 28, 40 } };
    private static final int[][] CPU_E = {
        { 2, 4, 8, 8, 16 }, { 0, 0, 4, 8, 16 }, { 0, 0, 0, 0, 0 } };
    private static final int[][] CPU_THREADS = {
        { 2, 8, 16, 20, 32 }, { 4, 8, 16, 24, 32 }, { 6, 20, 32, 56, 80 } };
    /** Items handled per hardware thread. */
    public static final int ITEMS_PER_THREAD = 64;

    // ---- Battery and power supplies ------------------------------------------

    private static final int[] BATTERY_WH = { 40, 51, 70, 86, 99 };
    /** Charge units per watt-hour. */
    public static final int CHARGE_PER_WH = 100;
    /**
     * Laptop PSU rows are all zero, so the rating and safe load read 0. Laptop efficiency stays
     * 100.
     */
    private static final int[][] PSU_WATTS = {
        { 0, 0, 0, 0, 0 }, { 300, 450, 550, 850, 1250 }, { 720, 1160, 1560, 1740, 1850 } };
    private static final int[][] PSU_EFFICIENCY = {
        { 100, 100, 100, 100, 100 }, { 80, 85, 88, 92, 94 }, { 85, 88, 91, 94, 96 } };
    /** Share of a PSU's rating counted as safe load, in percent. */
    public static final int PSU_LOAD_PERCENT = 80;

    public static final int SECONDS_PER_HOUR = 1800;

    // ---- RAM: size plan shared by all three platforms -------------------------

    /** Sizes generated per platform; three more are appended to each. */
    private static final int BASE_RAM_VARIANTS = 25;
    /**
     * 25 generated sizes plus the three appended by hand, 28 in all.
     */
    public static final int RAM_VARIANTS = BASE_RAM_VARIANTS + 3;

    /**
     * Runs a..aEnd by aStep, then b..bEnd by 2 when b > 0. The result must be exactly 25 entries
     * or class loading fails. Laptop gives 18 + 7 = 25. Desktop and server each give 25 from one
     * run.
     */
    private static int[] ramSizes(int a, int aEnd, int aStep, int b, int bEnd) {
        int[] out = new int[BASE_RAM_VARIANTS];
        int n = 0;
        for (int v = a; v <= aEnd; v += aStep) out[n++] = v;
        for (int v = b; b > 0 && v <= bEnd; v += 2) out[n++] = v;
        if (n != BASE_RAM_VARIANTS) throw new IllegalStateException("RAM sizes: " + n);
        return out;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] out = new int[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Gigabytes per RAM variant: 25 generated sizes plus three extra per platform. */
    private static final int[][] RAM_GB = {
        concat(ramSizes(1, 18, 1, 20, 32), new int[]{ 34, 36, 38 }),
        concat(ramSizes(8, 56, 2, 0, 0), new int[]{ 58, 60, 62 }),
        concat(ramSizes(16, 64, 2, 0, 0), new int[]{ 66, 68, 75 }) };

    /** RAM limit in items per gigabyte. */
    public static final int ITEMS_PER_GB_RAM = 32;
    /** Gigabytes of drive capacity per stored item. */
    public static final int GB_PER_ITEM_DRIVE = 5;

    /**
     * variant ranges over 0..RAM_VARIANTS-1.
     */
    public static int ramGigabytes(ComputerKind kind, int variant) { return RAM_GB[kind.ordinal()][variant]; }
    public static int ramLimitItems(ComputerKind kind, int variant) {
        // For example, 16 GB × 32 = 512 items.
        return ramGigabytes(kind, variant) * ITEMS_PER_GB_RAM;
    }
    /**
     * Five variants per tier, capped at MAX_TIER. Variant 7 is tier 2, and variants 20..27 are all
     * tier 5.
     */
    public static int ramTier(int variant) { return Math.min(MAX_TIER, variant / 5 + 1); }

    // ---- Drives ----------------------------------------------------------------

    /** Capacities in megabytes per drive type. */
    private static final int[][] DRIVE_MB = {
        { 512, 1_000, 2_000, 4_000, 8_000, 16_000, 32_000, 80_000, 120_000, 160_000,
          250_000, 320_000, 500_000, 750_000, 1_000_000, 2_000_000, 3_000_000, 4_000_000,
          6_000_000, 8_000_000, 10_000_000, 12_000_000, 16_000_000, 20_000_000, 24_000_000 },
        { 256, 512, 1_000, 2_000, 4_000, 8_000, 16_000, 32_000, 64_000, 120_000,
          128_000, 240_000, 256_000, 480_000, 512_000, 960_000, 1_000_000, 1_920_000,
          2_000_000, 3_000_000, 4_000_000, 6_000_000, 8_000_000, 10_000_000, 12_000_000 },
        { 512, 1_000, 2_000, 4_000, 8_000, 16_000, 32_000, 64_000, 128_000, 256_000,
          320_000, 512_000, 640_000, 768_000, 1_000_000, 1_250_000, 1_500_000, 2_000_000,
          2_500_000, 3_000_000, 4_000_000, 5_000_000, 6_000_000, 7_000_000, 8_000_000 } };

    /**
     * Each drive row holds 25 variants, indexed by DriveType ordinal.
     */
    public static int driveMegabytes(DriveType type, int variant) { return DRIVE_MB[type.ordinal()][variant]; }
    public static int driveItems(DriveType type, int variant) {
        // Integer division: one item per 5,000 MB. 512 MB gives 0 items, and 1,000,000 MB gives
        // 200.
        return driveMegabytes(type, variant) / 5_000;
    }
    public static int driveWatts(DriveType type, int variant) {
        return switch (type) {
            // For example, HDD variant 24 draws 4 + 8 = 12 W.
            case HDD -> 4 + variant / 3;
            case SSD -> 2 + variant / 5;
            case NVME -> 1 + variant / 8;
        };
    }

    // ---- Heat -----------------------------------------------------------------

    private static final int[][] BOARD_HEAT = {
        { 0, 0, 0, 0, 0 }, { 8, 10, 12, 15, 18 }, { 12, 16, 20, 24, 28 } };
    /**
     * Laptop heat rows are all zero, matching their lack of cooler slots.
     */
    private static final int[][] CPU_HEAT = {
        { 0, 0, 0, 0, 0 }, { 45, 55, 95, 120, 145 }, { 50, 70, 110, 180, 240 } };
    private static final int[][] GPU_HEAT = {
        { 0, 0, 0, 0, 0 }, { 70, 110, 150, 190, 330 }, { 40, 90, 150, 230, 270 } };
    private static final int[][] RAM_HEAT = {
        { 0, 0, 0, 0, 0 }, { 2, 2, 3, 4, 5 }, { 3, 4, 5, 6, 8 } };
    private static final int[][] PSU_HEAT = {
        { 0, 0, 0, 0, 0 }, { 15, 22, 32, 45, 70 }, { 20, 35, 55, 85, 120 } };

    public static int boardHeat(ComputerKind kind, int tier, int step) {
        return climb(BOARD_HEAT[kind.ordinal()], tier, step);
    }

    public static int cpuHeat(ComputerKind kind, int tier, int step) {
        return climb(CPU_HEAT[kind.ordinal()], tier, step);
    }

    public static int gpuHeat(ComputerKind kind, int tier, int step) {
        return climb(GPU_HEAT[kind.ordinal()], tier, step);
    }

    /**
     * RAM heat ignores the step, as ramWatts does.
     */
    public static int ramHeat(ComputerKind kind, int tier) { return RAM_HEAT[kind.ordinal()][tier - 1]; }
    public static int psuHeat(ComputerKind kind, int tier, int step) {
        return climb(PSU_HEAT[kind.ordinal()], tier, step);
    }
    public static int driveHeat(DriveType type, int variant) {
        return switch (type) {
            case HDD -> 3 + variant / 4;
            case SSD -> 2 + variant / 8;
            // NVMe heat climbs fastest: variant 24 gives 4 + 8 = 12.
            case NVME -> 4 + variant / 3;
        };
    }

    // ---- Coolers ---------------------------------------------------------------

    private static final int[] FAN_TIER = {  1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 5 };
    /** Cooling rating of each fan variant. */
    private static final int[] FAN_COOLING = {  174, 209, 252, 287, 330, 400, 367, 422, 477, 532,
        596, 660, 569, 652, 725, 817, 909, 1010, 420, 520 };
    /** Watts each fan variant draws. */
    private static final int[] FAN_DRAW = {    2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 6, 7, 7, 8, 8, 9, 10, 12 };
    /**
     * Liquid coolers have no tables. Variants 0..9 are tier 4 and 10 on are tier 5.
     */
    private static final int LIQUID_FIRST_T4 = 800, LIQUID_STEP_T4 = 55;
    private static final int LIQUID_FIRST_T5 = 960, LIQUID_STEP_T5 = 65;

    public static int coolerTier(CoolerType type, int variant) {
        // FAN_TIER, FAN_COOLING and FAN_DRAW must stay the same length, one entry per fan variant.
        return type == CoolerType.FAN ? FAN_TIER[variant] : (variant < 10 ? 4 : MAX_TIER);
    }
    public static int coolerWatts(CoolerType type, int variant) {
        // Returns the cooling rating, not the draw; coolerDraw gives the draw. Liquid variant 9
        // gives 800 + 55 × 9 = 1295, and variant 10 gives 960.
        if (type == CoolerType.FAN) return FAN_COOLING[variant];
        return variant < 10
                ? LIQUID_FIRST_T4 + LIQUID_STEP_T4 * variant
                : LIQUID_FIRST_T5 + LIQUID_STEP_T5 * (variant - 10);
    }
    public static int coolerDraw(CoolerType type, int variant) {
        // Liquid draw multiplies first, then halves: variant 3 gives 12 + 9 / 2 = 16.
        return type == CoolerType.FAN ? FAN_DRAW[variant] : 12 + 3 * variant / 2;
    }

    // ---- M.2 slots and drive speed ---------------------------------------------

    /** M.2 cards in a desktop: one from tier 4, two at tier 5. */
    public static int boardM2Slots(ComputerKind kind, int tier) {
        // Tier 3 and below give 0. Kinds other than desktop never get M.2 slots.
        return kind == ComputerKind.DESKTOP ? Math.max(0, tier - 3) : 0;
    }

    /** Configured speed of a drive type. */
    public static double driveSpeed(DriveType type) {
        // Read from the config on each call, so changes apply without caching.
        return switch (type) {
            case HDD -> Config.HDD_SPEED.get();
            case SSD -> Config.SSD_SPEED.get();
            case NVME -> Config.NVME_SPEED.get();
        };
    }

    // ---- Consumption in watts ---------------------------------------------------

    public static int boardWatts(ComputerKind kind, int tier, int step) {
        return climb(BOARD_WATTS[kind.ordinal()], tier, step);
    }

    public static int ramWatts(ComputerKind kind, int tier) { return RAM_WATTS[kind.ordinal()][tier - 1]; }

    public static int cpuWatts(ComputerKind kind, int tier, int step) {
        return climb(CPU_WATTS[kind.ordinal()], tier, step);
    }

    public static int gpuWatts(ComputerKind kind, int tier, int step) {
        return climb(GPU_WATTS[kind.ordinal()], tier, step);
    }

    public static int screenHz(int tier, int step) { return climb(SCREEN_HZ, tier, step); }
    public static int screenWatts(int tier, int step) { return climb(SCREEN_WATTS, tier, step); }

    public static int cpuPerformanceCores(ComputerKind kind, int tier, int step) {
        return climb(CPU_P[kind.ordinal()], tier, step);
    }

    public static int cpuEfficiencyCores(ComputerKind kind, int tier, int step) {
        return climb(CPU_E[kind.ordinal()], tier, step);
    }

    public static int cpuThreads(ComputerKind kind, int tier, int step) {
        return climb(CPU_THREADS[kind.ordinal()], tier, step);
    }

    public static int batteryWh(int tier, int step) { return climb(BATTERY_WH, tier, step); }
    /** Charge units a battery holds. */
    public static int batteryCharge(int tier, int step) {
        return batteryWh(tier, step) * CHARGE_PER_WH;
    }

    public static int psuEfficiency(ComputerKind kind, int tier, int step) {
        return climb(PSU_EFFICIENCY[kind.ordinal()], tier, step);
    }

    public static int psuWatts(ComputerKind kind, int tier, int step) {
        return climb(PSU_WATTS[kind.ordinal()], tier, step);
    }

    // ---- Performance -------------------------------------------------------------

    /** Graphics level for a GPU tier, at least 2. */
    public static int graphicsLevel(int gpuTier) { return Math.max(2, gpuTier); }

    /**
     * Where a part sits on its climb: 0 at tier 1 step 0, 1 at tier 5 step 3.
     */
    private static double climbShare(int tier, int step) {
        // Dividing by 4.75 maps tier 5 step 3 to exactly 1 only while STEPS is 4. Tier 3 step 2
        // gives 2.5 / 4.75 ≈ 0.53.
        return (tier - 1 + step / (double) STEPS) / (MAX_TIER - 0.25);
    }

    /** Boot/IO speed factor of a GPU. */
    public static double gpuBootFactor(int gpuTier, int step) {
        // No GPU tier: fixed base factor.
        return gpuTier <= 0 ? 0.75 : 1.05 + 1.2 * climbShare(gpuTier, step);
    }

    /** Boot/IO speed factor of a motherboard. */
    public static double boardBootFactor(int tier, int step) {
        // Ranges from 0.5 to 2.0. Tier 3 step 2 gives ≈ 1.29.
        return 0.5 + 1.5 * climbShare(tier, step);
    }

    /**
     * Holds static values only, so it is never instantiated.
     */
    private PartSpecs() {}
}
