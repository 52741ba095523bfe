/*
 * Static stat tables and lookups for the computer parts. Most tables hold one row per ComputerKind
 * (or DriveType) ordinal and one column per tier. Intermediate steps inside a tier are filled in
 * by climb. Watts and heat then pass through load, which scales server values up. RAM and drive
 * sizes are per-variant arrays, and coolers mix tables with formulas. Tier and variant arguments
 * index arrays directly, so values outside the table ranges throw ArrayIndexOutOfBoundsException.
 * Class initialization builds RAM_GB through ramSizes and concat, and fails if a size run has the
 * wrong count.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;

/**
 * Per-tier stats of every component family: linear interpolation between its five
 * tier anchors over the 20 part variants (5 tiers × 4 steps).
 */
public final class PartSpecs {
    /**
     * Tier arguments run from 1 to MAX_TIER and become column tier - 1 of every per-tier table, so
     * each table row needs exactly this many entries.
     */
    public static final int MAX_TIER = 5;
    /**
     * Steps 0 to STEPS - 1 subdivide a tier; climb divides by this, so a step of STEPS would land
     * exactly on the next tier's anchor.
     */
    public static final int STEPS = 4;
    /** Part variants: tiers × steps. */
    public static final int PART_VARIANTS = MAX_TIER * STEPS;

    /**
     * One quantity over the tier/step grid: the steps inside a tier move linearly from
     * their own tier's anchor toward the next one (tier 5 continues with the difference
     * between tiers 4 and 5).
     */
    private static int climb(int[] perTier, int tier, int step) {
        // Tier 5 also reads perTier[3] on the next line, so every row passed in must hold all five
        // anchors.
        var base = perTier[tier - 1];
        // Past the top tier there is no next anchor, so the 4-to-5 difference is repeated: for
        // SCREEN_HZ at tier 5 the target is 240 + (240 - 144) = 336.
        var next = tier < MAX_TIER ? perTier[tier] : base + (base - perTier[tier - 2]);
        // Multiplying before dividing keeps precision, and integer division truncates: SCREEN_HZ
        // at tier 2 step 2 gives 75 + 45 * 2 / 4 = 75 + 22 = 97.
        return base + (next - base) * step / STEPS;
    }

    /** Board slot counts per computer kind and tier. */
    private static final int[][] BOARD_RAM_SLOTS = {{1, 1, 1, 2, 2}, {1, 2, 2, 4, 4}, {4, 4, 4, 4, 4}};
    /**
     * Rows here and in the other two-dimensional tables are picked by ComputerKind ordinal, so row
     * order must follow the enum's constant order; columns are tiers.
     */
    private static final int[][] BOARD_STORAGE_SLOTS = {{1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}, {4, 4, 4, 4, 4}};
    private static final int[][] BOARD_PSU_SLOTS = {{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}};

    /** Server parts draw and heat more than the base values listed here. */
    private static final double SERVER_LOAD = 1.45;

    /**
     * Applied after climb, so the server value rounds an already truncated number: 45 becomes
     * Math.round(65.25) = 65. Only watts and heat go through it; slots, cores, screens and PSUs do
     * not.
     */
    private static int load(ComputerKind k, int value) {
        return k == ComputerKind.SERVER ? (int) Math.round(value * SERVER_LOAD) : value;
    }

    /** GPU, CPU and cooler slot counts per computer kind and tier. */
    private static final int[][] BOARD_GPU_SLOTS = {{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {3, 3, 3, 3, 3}};
    private static final int[][] BOARD_CPU_SLOTS = {{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}};
    /**
     * A zero row means that kind's boards offer no cooler slots at any tier, and maxCoolerSlots
     * returns 0 for it.
     */
    private static final int[][] BOARD_COOLER_SLOTS = {{0, 0, 0, 0, 0}, {1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}};

    // ---- power draw in watts ----
    private static final int[][] BOARD_WATTS = {{5, 6, 8, 10, 15}, {20, 25, 30, 35, 40}, {40, 50, 60, 70, 80}};

    /**
     * The version counts tier/step positions from 1 to 20 for tiers 1-5 and steps 0-3, so the
     * limit grows linearly up to the full CPU_MAX_ITEMS entry: row 1 at tier 2 step 1 gives 4000 *
     * 6 / 20 = 1200.
     */
    public static int cpuItems(ComputerKind k, int tier, int step) {
        int version = (tier - 1) * 4 + step + 1;
        return CPU_MAX_ITEMS[k.ordinal()] * version / PART_VARIANTS;
    }

    private static final int[][] RAM_WATTS = {{2, 2, 3, 3, 4}, {3, 3, 4, 5, 6}, {5, 6, 7, 8, 10}};
    private static final int[][] CPU_WATTS = {{6, 15, 28, 45, 55}, {58, 58, 125, 125, 125}, {85, 85, 150, 205, 270}};
    private static final int[][] GPU_WATTS = {{25, 35, 45, 60, 80}, {75, 125, 170, 200, 450}, {70, 140, 230, 300, 300}};
    /**
     * Screen tables are single rows, so screen stats do not depend on the computer kind and are
     * never server-scaled.
     */
    private static final int[]   SCREEN_WATTS = {3, 4, 5, 7, 9};

    // ---- screen refresh and CPU performance ----
    private static final int[] SCREEN_HZ = {60, 75, 120, 144, 240};
    private static final int[][] CPU_P = {{0, 2, 4, 6, 8}, {2, 4, 6, 8, 8}, {6, 10, 16, 28, 40}};
    private static final int[][] CPU_E = {{2, 4, 8, 8, 16}, {0, 0, 4, 8, 16}, {0, 0, 0, 0, 0}};
    private static final int[][] CPU_THREADS = {{2, 8, 16, 20, 32}, {4, 8, 16, 24, 32}, {6, 20, 32, 56, 80}};
    /**
     * Read by cpuItems, which only runs after class initialization has filled this array, so its
     * later position is harmless.
     */
    private static final int[] CPU_MAX_ITEMS = {1000, 4000, 3000};

    // ---- battery: watt-hours ----
    private static final int[] BATTERY_WH = {40, 51, 70, 86, 99};
    /** Charge units per watt-hour. */
    public static final int CHARGE_PER_WH = 100;

    // ---- power supplies: rated watts and efficiency percent ----
    private static final int[][] PSU_WATTS = {{0, 0, 0, 0, 0}, {300, 450, 550, 850, 1250}, {720, 1160, 1560, 1740, 1850}};
    /**
     * Row 0 pairs zero rated watts with 100 percent. Tier 5 extrapolation keeps the other rows
     * below 100: row 1 at tier 5 step 3 gives 94 + 2 * 3 / 4 = 95.
     */
    private static final int[][] PSU_EFFICIENCY = {{100, 100, 100, 100, 100}, {80, 85, 88, 92, 94}, {85, 88, 91, 94, 96}};
    public static final int PSU_LOAD_PERCENT = 80;
    public static final int SECONDS_PER_HOUR = 1800;

    /** Board slot counts for memory and storage. */
    public static int boardRamSlots(ComputerKind k, int tier) { return BOARD_RAM_SLOTS[k.ordinal()][tier - 1]; }
    public static int boardStorageSlots(ComputerKind k, int tier) { return BOARD_STORAGE_SLOTS[k.ordinal()][tier - 1]; }

    /** Lane / socket counts on a board tier. */
    public static int boardGpuSlots(ComputerKind k, int tier) { return BOARD_GPU_SLOTS[k.ordinal()][tier - 1]; }
    public static int boardCpuSlots(ComputerKind k, int tier) { return BOARD_CPU_SLOTS[k.ordinal()][tier - 1]; }
    public static int boardCoolerSlots(ComputerKind k, int tier) { return BOARD_COOLER_SLOTS[k.ordinal()][tier - 1]; }
    public static int boardPsuSlots(ComputerKind k, int tier) { return BOARD_PSU_SLOTS[k.ordinal()][tier - 1]; }
    /** Per-kind slot ceilings across tiers. */
    public static int maxStorageSlots(ComputerKind k) {
        // Scans every tier from a start of 0, so the result is the largest board on offer for the
        // kind, e.g. 4 RAM slots for the row {1, 2, 2, 4, 4}.
        var max = 0; for (var t = 1; t <= MAX_TIER; t++) max = Math.max(max, boardStorageSlots(k, t)); return max;
    }
    public static int maxPsuSlots(ComputerKind k) {
        var max = 0; for (var t = 1; t <= MAX_TIER; t++) max = Math.max(max, boardPsuSlots(k, t)); return max;
    }
    public static int maxRamSlots(ComputerKind k) {
        var max = 0; for (var t = 1; t <= MAX_TIER; t++) max = Math.max(max, boardRamSlots(k, t)); return max;
    }
    public static int maxGpuSlots(ComputerKind k) {
        var max = 0; for (var t = 1; t <= MAX_TIER; t++) max = Math.max(max, boardGpuSlots(k, t)); return max;
    }
    public static int maxCpuSlots(ComputerKind k) {
        var max = 0; for (var t = 1; t <= MAX_TIER; t++) max = Math.max(max, boardCpuSlots(k, t)); return max;
    }
    public static int maxCoolerSlots(ComputerKind k) {
        var max = 0; for (var t = 1; t <= MAX_TIER; t++) max = Math.max(max, boardCoolerSlots(k, t)); return max;
    }

    /**
     * RAM sizes in GB per kind: 25 base sizes followed by three larger variants.
     */
    private static final int[][] RAM_GB = {
            concat(ramSizes(1, 18, 1, 20, 32), new int[] {34, 36, 38}),
            concat(ramSizes(8, 56, 2, 0, 0), new int[] {58, 60, 62}),
            concat(ramSizes(16, 64, 2, 0, 0), new int[] {66, 68, 75})
    };
    private static final int[] RAM_MAX_ITEMS = {500, 1000, 1500};
    private static final int[] DRIVE_MAX_ITEMS = {1500, 1000, 500};

    /**
     * The 25 base sizes plus three extras make 28 variants, matching each RAM_GB row length;
     * ramLimitItems divides by this, so the last variant reaches the full cap.
     */
    public static final int RAM_VARIANTS = PART_VARIANTS + 8;
    /**
     * Also sets the band width in ramTier: 25 / 5 = 5 variants per tier.
     */
    private static final int BASE_RAM_VARIANTS = 25;

    /**
     * The first run fills from..to by step, and the second continues in steps of 2 only when from2
     * is positive. For row 0, 1..18 gives 18 sizes and 20..32 gives 7, for 25 in total.
     */
    private static int[] ramSizes(int from, int to, int step, int from2, int to2) {
        var out = new int[BASE_RAM_VARIANTS];
        var n = 0;
        for (var v = from; v <= to; v += step) out[n++] = v;
        for (var v = from2; from2 > 0 && v <= to2; v += 2) out[n++] = v;
        // Runs inside the static initializer of RAM_GB, so a wrong count makes class
        // initialization fail with ExceptionInInitializerError. Too many values throw
        // ArrayIndexOutOfBoundsException before this check.
        if (n != BASE_RAM_VARIANTS) throw new IllegalStateException("RAM sizes: " + n);
        return out;
    }

    private static int[] concat(int[] base, int[] extra) {
        var out = new int[base.length + extra.length];
        System.arraycopy(base, 0, out, 0, base.length);
        System.arraycopy(extra, 0, out, base.length, extra.length);
        return out;
    }

    public static int ramGigabytes(ComputerKind k, int variant) { return RAM_GB[k.ordinal()][variant]; }

    /** Item limit of a RAM variant; grows with the variant index. */
    public static int ramLimitItems(ComputerKind k, int variant) {
        // Integer division: row 0 variant 0 gives 500 * 1 / 28 = 17, and variant 27 gives the full
        // 500.
        return RAM_MAX_ITEMS[k.ordinal()] * (variant + 1) / RAM_VARIANTS;
    }

    /** RAM tier by variant index, capped at the top tier. */
    public static int ramTier(int variant) {
        // Variant 12 gives 12 / 5 + 1 = 3; the extras 25-27 would compute tier 6 and are capped to
        // 5.
        return Math.min(MAX_TIER, variant / (BASE_RAM_VARIANTS / MAX_TIER) + 1);
    }

    // ---- drive capacities in MB per drive type ----
    private static final int MB_PER_TB = 1_000_000;
    /**
     * Rows follow DriveType ordinal and each holds 25 capacities; the largest, 24 * MB_PER_TB =
     * 24,000,000, fits in an int.
     */
    private static final int[][] DRIVE_MB = {
            {512, 1_000, 2_000, 4_000, 8_000, 16_000, 32_000, 80_000, 120_000, 160_000,
                    250_000, 320_000, 500_000, 750_000, MB_PER_TB, 2 * MB_PER_TB, 3 * MB_PER_TB,
                    4 * MB_PER_TB, 6 * MB_PER_TB, 8 * MB_PER_TB, 10 * MB_PER_TB, 12 * MB_PER_TB,
                    16 * MB_PER_TB, 20 * MB_PER_TB, 24 * MB_PER_TB},
            {256, 512, 1_000, 2_000, 4_000, 8_000, 16_000, 32_000, 64_000, 120_000,
                    128_000, 240_000, 256_000, 480_000, 512_000, 960_000, MB_PER_TB, 1_920_000,
                    2 * MB_PER_TB, 3 * MB_PER_TB, 4 * MB_PER_TB, 6 * MB_PER_TB, 8 * MB_PER_TB,
                    10 * MB_PER_TB, 12 * MB_PER_TB},
            {512, 1_000, 2_000, 4_000, 8_000, 16_000, 32_000, 64_000, 128_000, 256_000,
                    320_000, 512_000, 640_000, 768_000, MB_PER_TB, 1_250_000, 1_500_000,
                    2_000_000, 2_500_000, 3_000_000, 4_000_000, 5_000_000, 6_000_000,
                    7_000_000, 8_000_000}
    };

    public static int driveMegabytes(DriveType type, int variant) { return DRIVE_MB[type.ordinal()][variant]; }

    public static int driveItems(DriveType type, int variant) {
        // Divides by the row length (25), so the last variant reaches the full DRIVE_MAX_ITEMS
        // entry; variant 4 of a 1500 row gives 1500 * 5 / 25 = 300.
        return DRIVE_MAX_ITEMS[type.ordinal()] * (variant + 1) / DRIVE_MB[type.ordinal()].length;
    }

    public static int driveWatts(DriveType type, int variant) {
        // Draw rises by truncated fractions of the variant: at variant 24, HDD gives 4 + 8 = 12,
        // SSD 2 + 4 = 6 and NVME 1 + 3 = 4.
        return switch (type) {
            case HDD -> 4 + variant / 3;
            case SSD -> 2 + variant / 5;
            case NVME -> 1 + variant / 8;
        };
    }

    // ---- heat per part ----
    private static final int[][] BOARD_HEAT = {{0, 0, 0, 0, 0}, {8, 10, 12, 15, 18}, {12, 16, 20, 24, 28}};
    /**
     * A zero row yields zero heat for that kind at every tier and step, since climb over zeros and
     * load of zero both stay 0.
     */
    private static final int[][] CPU_HEAT = {{0, 0, 0, 0, 0}, {45, 55, 95, 120, 145}, {50, 70, 110, 180, 240}};
    private static final int[][] GPU_HEAT = {{0, 0, 0, 0, 0}, {70, 110, 150, 190, 330}, {40, 90, 150, 230, 270}};
    private static final int[][] RAM_HEAT = {{0, 0, 0, 0, 0}, {2, 2, 3, 4, 5}, {3, 4, 5, 6, 8}};
    private static final int[][] PSU_HEAT = {{0, 0, 0, 0, 0}, {15, 22, 32, 45, 70}, {20, 35, 55, 85, 120}};

    public static int boardHeat(ComputerKind k, int tier, int step) { return load(k, climb(BOARD_HEAT[k.ordinal()], tier, step)); }
    public static int cpuHeat(ComputerKind k, int tier, int step) { return load(k, climb(CPU_HEAT[k.ordinal()], tier, step)); }
    public static int gpuHeat(ComputerKind k, int tier, int step) { return load(k, climb(GPU_HEAT[k.ordinal()], tier, step)); }
    /**
     * RAM heat is looked up by tier only, with no step interpolation; ramTier maps a RAM variant
     * to that tier.
     */
    public static int ramHeat(ComputerKind k, int tier) { return load(k, RAM_HEAT[k.ordinal()][tier - 1]); }
    public static int psuHeat(ComputerKind k, int tier, int step) { return load(k, climb(PSU_HEAT[k.ordinal()], tier, step)); }

    public static int driveHeat(DriveType type, int variant) {
        return switch (type) {
            case HDD -> 3 + variant / 4;
            case SSD -> 2 + variant / 8;
            // NVME heat grows fastest: variant 24 gives 4 + 8 = 12, against HDD 3 + 6 = 9 and SSD
            // 2 + 3 = 5.
            case NVME -> 4 + variant / 3;
        };
    }

    // ---- coolers: fan variants from tables, liquid variants from a formula ----
    private static final int[] FAN_TIER = {1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 5};
    /**
     * Indexed by fan variant 0-19 alongside FAN_TIER and FAN_DRAW, so all three must keep the same
     * length.
     */
    private static final int[] FAN_COOLING = {174, 209, 252, 287, 330, 400, 367, 422, 477, 532,
            596, 660, 569, 652, 725, 817, 909, 1010, 420, 520};
    private static final int[] FAN_DRAW = {2, 2, 3, 3, 4, 4, 4, 4, 5, 5,
            6, 6, 6, 7, 7, 8, 8, 9, 10, 12};
    private static final int LIQUID_FIRST_T4 = 800, LIQUID_STEP_T4 = 55;
    private static final int LIQUID_FIRST_T5 = 960, LIQUID_STEP_T5 = 65;

    public static int coolerTier(CoolerType type, int variant) {
        // Any non-fan type is treated by formula: variants 0-9 are tier 4, and 10 and up are tier
        // 5.
        return type == CoolerType.FAN ? FAN_TIER[variant] : variant < 10 ? 4 : 5;
    }

    public static int coolerWatts(CoolerType type, int variant) {
        if (type == CoolerType.FAN) return FAN_COOLING[variant];
        // Each liquid tier starts from its own first value: variant 3 gives 800 + 3 * 55 = 965,
        // and variant 12 gives 960 + 2 * 65 = 1090.
        return variant < 10 ? LIQUID_FIRST_T4 + variant * LIQUID_STEP_T4
                : LIQUID_FIRST_T5 + (variant - 10) * LIQUID_STEP_T5;
    }

    public static int coolerDraw(CoolerType type, int variant) {
        // For liquid, variant 5 gives 12 + 15 / 2 = 19.
        return type == CoolerType.FAN ? FAN_DRAW[variant] : 12 + (variant * 3) / 2;
    }

    /** M.2 slots: desktops only, one per board tier above 3. */
    public static int boardM2Slots(ComputerKind k, int tier) {
        // Tier 4 gives one slot and tier 5 two; there is no upper tier check here.
        return k == ComputerKind.DESKTOP ? Math.max(0, tier - 3) : 0;
    }

    /** Configured speed for each drive type. */
    public static double driveSpeed(DriveType type) {
        // Reads the Config value on each call instead of keeping a copy in this class.
        return switch (type) {
            case HDD -> Config.HDD_SPEED.get();
            case SSD -> Config.SSD_SPEED.get();
            case NVME -> Config.NVME_SPEED.get();
        };
    }

    public static int boardWatts(ComputerKind k, int tier, int step) { return load(k, climb(BOARD_WATTS[k.ordinal()], tier, step)); }
    public static int ramWatts(ComputerKind k, int tier) { return load(k, RAM_WATTS[k.ordinal()][tier - 1]); }
    public static int cpuWatts(ComputerKind k, int tier, int step) { return load(k, climb(CPU_WATTS[k.ordinal()], tier, step)); }
    public static int gpuWatts(ComputerKind k, int tier, int step) { return load(k, climb(GPU_WATTS[k.ordinal()], tier, step)); }

    /**
     * Takes no kind, so the same screen climb applies to every computer.
     */
    public static int screenHz(int tier, int step) { return climb(SCREEN_HZ, tier, step); }

    public static int screenWatts(int tier, int step) { return climb(SCREEN_WATTS, tier, step); }

    public static int cpuPerformanceCores(ComputerKind k, int tier, int step) { return climb(CPU_P[k.ordinal()], tier, step); }

    public static int cpuEfficiencyCores(ComputerKind k, int tier, int step) { return climb(CPU_E[k.ordinal()], tier, step); }

    public static int cpuThreads(ComputerKind k, int tier, int step) { return climb(CPU_THREADS[k.ordinal()], tier, step); }

    /**
     * Tier 3 step 2 gives 70 + 16 * 2 / 4 = 78 Wh, which batteryCharge turns into 7800 charge
     * units.
     */
    public static int batteryWh(int tier, int step) { return climb(BATTERY_WH, tier, step); }

    /** Battery capacity in charge units. */
    public static int batteryCharge(int tier, int step) { return batteryWh(tier, step) * CHARGE_PER_WH; }

    public static int psuEfficiency(ComputerKind k, int tier, int step) { return climb(PSU_EFFICIENCY[k.ordinal()], tier, step); }

    public static int psuWatts(ComputerKind k, int tier, int step) { return climb(PSU_WATTS[k.ordinal()], tier, step); }

    /** Graphics level for a GPU tier, at least 2. */
    public static int graphicsLevel(int gpuTier) { return Math.max(2, gpuTier); }

    /** Position in the tier/step climb, from 0 (tier 1, step 0) to 1 (tier 5, step 3). */
    private static double climbShare(int tier, int step) {
        // 4.75 is the position of tier 5 step 3 (4 + 3/4), so that part maps to exactly 1; tier 3
        // step 2 gives 2.5 / 4.75 ≈ 0.526.
        return (tier - 1 + step / (double) STEPS) / (MAX_TIER - 0.25);
    }

    /**
     * Multiplier on the boot time from the GPU: 0.75× without a GPU (tier 0 or less),
     * otherwise 1.05–2.25× across the tiers.
     */
    public static double gpuBootFactor(int tier, int step) {
        // Tier 3 step 2 gives 1.05 + 1.2 * 0.526 ≈ 1.68.
        return tier <= 0 ? 0.75 : 1.05 + 1.2 * climbShare(tier, step);
    }

    /** Multiplier on the boot time from the board (0.5–2.0). */
    public static double boardBootFactor(int tier, int step) {
        // Tier 3 step 2 gives 0.5 + 1.5 * 0.526 ≈ 1.29.
        return 0.5 + 1.5 * climbShare(tier, step);
    }

    /** Power-saver percentage per tier. */
    private static final int[] SAVER_PERCENT = {5, 10, 13, 16, 20};

    /**
     * PowerSaverItem.percent calls this with its own tier, which must be 1 to 5 or the lookup
     * throws.
     */
    public static int saverPercent(int tier) { return SAVER_PERCENT[tier - 1]; }

    /**
     * The class has only static members, and this private constructor keeps it from being
     * instantiated.
     */
    private PartSpecs() {}
}
