package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parts' stats, per board and per variant. Weaker computers
 * hold less and draw less. Data packs can override any table or part.
 */
public final class PartSpecs {

    /** Highest part tier. */
    public static final int MAX_TIER = 5;

    /** Steps per tier climb. */
    public static final int STEPS = 4;

    /** Number of variants per part. */
    public static final int PART_VARIANTS = 20;

    /** Steps from a tier's value toward the next tier's; past the top tier the last difference continues. */
    private static int climb(int[] perTier, int tier, int step) {
        // tier must be 1 to MAX_TIER and step 0 to STEPS. Division truncates toward zero.
        int base = perTier[tier - 1];
        int next = tier < MAX_TIER
                ? perTier[tier]                               // tier after
                : base + (base - perTier[tier - 2]);
        // Screen Hz at tier 2, step 2 is 75 + (120 - 75) * 2 / 4 = 97. At tier 5, step 1, next is
        // 240 + 96 = 336, so the result is 264.
        return base + (next - base) * step / STEPS;
    }

    /**
     * Rows follow ComputerKind order and columns are tiers 1 to 5. Every getter below reads
     * [ordinal][tier - 1], so a tier outside 1..MAX_TIER throws ArrayIndexOutOfBoundsException.
     */
    private static final int[][] BOARD_RAM_SLOTS     = {
        {1, 1, 1, 2, 2},     // Laptop
        {1, 2, 2, 4, 4},     // Desktop
        {4, 4, 4, 4, 4}      // Server
    };
    private static final int[][] BOARD_STORAGE_SLOTS = {
        {1, 1, 1, 1, 1},
        {2, 2, 2, 2, 2},
        {4, 4, 4, 4, 4}
    };
    private static final int[][] BOARD_PSU_SLOTS     = {
        {1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1},
        {2, 2, 2, 2, 2}
    };
    private static final int[][] BOARD_GPU_SLOTS     = {
        {1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1},
        {2, 2, 2, 2, 2}
    };
    private static final int[][] BOARD_CPU_SLOTS     = {
        {1, 1, 1, 1, 1},
        {1, 1, 1, 1, 1},
        {2, 2, 2, 2, 2}
    };
    private static final int[][] BOARD_COOLER_SLOTS  = {
        {0, 0, 0, 0, 0},     // Laptop
        {1, 1, 1, 1, 1},
        {2, 2, 2, 2, 2}
    };

    public static int boardRamSlots(ComputerKind k, int tier) {
        return BOARD_RAM_SLOTS[k.ordinal()][tier - 1];
    }

    public static int boardStorageSlots(ComputerKind k, int tier) {
        return BOARD_STORAGE_SLOTS[k.ordinal()][tier - 1];
    }

    public static int boardGpuSlots(ComputerKind k, int tier) {
        return BOARD_GPU_SLOTS[k.ordinal()][tier - 1];
    }

    public static int boardCpuSlots(ComputerKind k, int tier) {
        return BOARD_CPU_SLOTS[k.ordinal()][tier - 1];
    }

    public static int boardCoolerSlots(ComputerKind k, int tier) {
        return BOARD_COOLER_SLOTS[k.ordinal()][tier - 1];
    }

    public static int boardPsuSlots(ComputerKind k, int tier) {
        return BOARD_PSU_SLOTS[k.ordinal()][tier - 1];
    }

    /** The most slots of this kind any board tier has. */
    public static int maxStorageSlots(ComputerKind k) {
        // Starting at 0 means a kind with no slots at any tier returns 0. Laptop coolers are an
        // example.
        int max = 0;
        for (int tier = 1; tier <= MAX_TIER; tier++) {
            max = Math.max(max, boardStorageSlots(k, tier));
        }
        return max;
    }

    public static int maxPsuSlots(ComputerKind k) {
        int max = 0;
        for (int tier = 1; tier <= MAX_TIER; tier++) {
            max = Math.max(max, boardPsuSlots(k, tier));
        }
        return max;
    }

    public static int maxRamSlots(ComputerKind k) {
        int max = 0;
        for (int tier = 1; tier <= MAX_TIER; tier++) {
            max = Math.max(max, boardRamSlots(k, tier));
        }
        return max;
    }

    public static int maxGpuSlots(ComputerKind k) {
        int max = 0;
        for (int tier = 1; tier <= MAX_TIER; tier++) {
            max = Math.max(max, boardGpuSlots(k, tier));
        }
        return max;
    }

    public static int maxCpuSlots(ComputerKind k) {
        int max = 0;
        for (int tier = 1; tier <= MAX_TIER; tier++) {
            max = Math.max(max, boardCpuSlots(k, tier));
        }
        return max;
    }

    public static int maxCoolerSlots(ComputerKind k) {
        int max = 0;
        for (int tier = 1; tier <= MAX_TIER; tier++) {
            max = Math.max(max, boardCoolerSlots(k, tier));
        }
        return max;
    }

    // Most items a drive can hold, per drive type

    private static final int[] DRIVE_MAX_ITEMS  = {1500, 1000, 500};

    // --- Drive capacity in megabytes, per drive type and variant ---

    private static final int[][] DRIVE_MB       = {
        {512, 1000, 2000, 4000, 8000, 16000, 32000, 80000, 120000, 160000, 250000, 320000, 500000, 750000, 1000000, 2000000, 3000000, 4000000, 6000000, 8000000, 10000000, 12000000, 16000000, 20000000, 24000000},
        {256, 512, 1000, 2000, 4000, 8000, 16000, 32000, 64000, 120000, 128000, 240000, 256000, 480000, 512000, 960000, 1000000, 1920000, 2000000, 3000000, 4000000, 6000000, 8000000, 10000000, 12000000},
        {512, 1000, 2000, 4000, 8000, 16000, 32000, 64000, 128000, 256000, 320000, 512000, 640000, 768000, 1000000, 1250000, 1500000, 2000000, 2500000, 3000000, 4000000, 5000000, 6000000, 7000000, 8000000}
    };

    /** Drive capacity in megabytes */
    public static int driveMegabytes(DriveType type, int variant) {
        // variant indexes a row of 25 capacities, 0 to 24.
        return DRIVE_MB[type.ordinal()][variant];
    }

    /** Item limit of a drive: the type's maximum, scaled by the variant. */
    public static int driveItems(DriveType type, int variant) {
        // Multiplying before dividing keeps low variants above 0. HDD variant 0 gives 1500 * 1 /
        // 25 = 60, and variant 24 gives 1500.
        return DRIVE_MAX_ITEMS[type.ordinal()] * (variant + 1) / DRIVE_MB[type.ordinal()].length;
    }

    /** Power draw of a drive; bigger variants draw more. */
    public static int driveWatts(DriveType type, int variant) {
        return switch (type) {
            // Integer division makes draw rise in steps. HDD variants 0 to 2 draw 4, and 3 to 5
            // draw 5.
            case HDD  -> 4 + variant / 3;
            case SSD  -> 2 + variant / 5;
            case NVME -> 1 + variant / 8;
        };
    }

    /** Heat of a drive; bigger variants run warmer. */
    public static int driveHeat(DriveType type, int variant) {
        return switch (type) {
            case HDD  -> 3 + variant / 4;
            case SSD  -> 2 + variant / 8;
            case NVME -> 4 + variant / 3;
        };
    }

    // Coolers: fan and liquid figures per variant

    private static final int[] FAN_TIER     = {1, 1, 1, 1, 1, 1,
        2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 5};
    /**
     * The fan arrays are indexed by variant and are PART_VARIANTS long. setRow never changes their
     * length.
     */
    private static final int[] FAN_COOLING  = {270, 300, 330, 355, 385, 410,
        370, 425, 480, 535, 590, 645, 585, 675, 765,850,940,1025, 925, 1045};
    private static final int[] FAN_DRAW     = {2, 2, 3, 3, 4, 4,
        4, 4, 5, 5, 6, 6, 6, 7, 7, 8, 8, 9, 10, 12};

    private static final int[] LIQUID_COOLING = {925, 955, 980, 1005, 1030,
        1060, 1085, 1110, 1135, 1160, 1045, 1135, 1220, 1305, 1390, 1480, 1565, 1650,
        1735, 1820};

    public static final double NO_GPU_BOOT   = 0.75;
    public static final double BASE_GPU_BOOT = 1.05;

    /** Tier of a cooler variant; liquid variants are tier 4 below variant 10, else tier 5. */
    public static int coolerTier(CoolerType type, int variant) {
        return type == CoolerType.FAN
                ? FAN_TIER[variant]
                : variant < 10 ? 4 : 5;
    }

    public static int coolerWatts(CoolerType type, int variant) {
        return type == CoolerType.FAN
                ? FAN_COOLING[variant]
                : LIQUID_COOLING[variant];
    }

    /**
     * The cooler's own power draw.
     */
    public static int coolerDraw(CoolerType type, int variant) {
        // Liquid draw for variant 5 is 12 + 15 / 2 = 19.
        return type == CoolerType.FAN
                ? FAN_DRAW[variant]
                : 12 + variant * 3 / 2;
    }

    /** NVMe slots on the board, desktops only. */
    public static int boardM2Slots(ComputerKind k, int tier) {
        // Desktop tier 4 has 1 slot and tier 5 has 2. Lower tiers and other kinds have 0.
        return k == ComputerKind.DESKTOP ? Math.max(0, tier - 3) : 0;
    }

    // Drive speed, from the config

    public static double driveSpeed(DriveType type) {
        return switch (type) {
            case HDD  -> Config.HDD_SPEED.get();
            case SSD  -> Config.SSD_SPEED.get();
            case NVME -> Config.NVME_SPEED.get();
        };
    }

    // Screen and battery
    // -------------------------

    private static final int[] SCREEN_WATTS = {3, 4, 5, 7, 9};
    private static final int[] SCREEN_HZ    = {60, 75, 120, 144, 240};
    private static final int[] BATTERY_WH         = {40, 51, 70, 86, 99};

    /** Charge units per watt-hour */
    public static final int CHARGE_PER_WH = 100;

    public static final int PSU_LOAD_PERCENT = 80;

    public static final int SECONDS_PER_HOUR = 1800;

    public static int screenHz(int tier, int step) {
        return climb(SCREEN_HZ, tier, step);
    }

    public static int screenWatts(int tier, int step) {
        return climb(SCREEN_WATTS, tier, step);
    }

    public static int batteryWh(int tier, int step) {
        return climb(BATTERY_WH, tier, step);
    }

    public static int batteryCharge(int tier, int step) {
        // Tier 1, step 0 gives 40 * 100 = 4000 charge.
        return batteryWh(tier, step) * CHARGE_PER_WH;
    }

    /** Graphics level for a GPU tier, at least 2 */
    public static int graphicsLevel(int gpuTier) {
        // Tiers 0 and 1 both give 2.
        return Math.max(2, gpuTier);
    }

    // Power saver: percent saved per tier
    // -------------------------

    private static final int[] SAVER_PERCENT = {5, 10, 13, 16, 20};

    public static int saverPercent(int tier) {
        // tier must be 1 to 5.
        return SAVER_PERCENT[tier - 1];
    }

    // Tables data packs can override, and their built-in defaults

    public static final Map<String, int[][]> TABLES = new LinkedHashMap<>();
    private static final Map<String, int[][]> DEFAULTS = new LinkedHashMap<>();
    public static volatile int version;    // bumped on every change

    static {
        // These wrap the very arrays the getters read, without copying them. A row written through
        // TABLES changes the getter results at once.
        TABLES.put("screen_watts", new int[][]{SCREEN_WATTS});
        TABLES.put("screen_hz", new int[][]{SCREEN_HZ});
        TABLES.put("battery_wh", new int[][]{BATTERY_WH});
        TABLES.put("drive_max_items", new int[][]{DRIVE_MAX_ITEMS});
        TABLES.put("fan_cooling", new int[][]{FAN_COOLING});
        TABLES.put("fan_draw", new int[][]{FAN_DRAW});
        TABLES.put("liquid_cooling", new int[][]{LIQUID_COOLING});
        TABLES.put("saver_percent", new int[][]{SAVER_PERCENT});
        // A deep copy is needed because each row is cloned. With only the outer array copied, a
        // restore would copy every array onto itself.
        for (var entry : TABLES.entrySet()) {
            int[][] copy = new int[entry.getValue().length][];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = entry.getValue()[i].clone();
            }
            DEFAULTS.put(entry.getKey(), copy);
        }
    }

    public static synchronized void restoreDefaults() {
        // Copying in place keeps the arrays shared by TABLES and the getters. Part figures are
        // reset along with the tables.
        version++;
        PartSpec.restoreAll();
        for (var entry : DEFAULTS.entrySet()) {
            int[][] tableRows = TABLES.get(entry.getKey());
            for (int i = 0; i < tableRows.length; i++) {
                System.arraycopy(entry.getValue()[i], 0, tableRows[i], 0, tableRows[i].length);
            }
        }
    }

    /**
     * Overrides one figure of a part. Returns false, changing nothing,
     * for an unknown part or a figure the part does not take.
     */
    public static synchronized boolean setPartFigure(String part, String figure, double value) {
        PartSpec spec = PartSpec.byId(part);
        if (spec == null || !spec.set(figure, value)) {
            return false;
        }
        // version rises only when a figure was actually taken.
        version++;
        return true;
    }

    /**
     * Overrides one table row. Returns false, changing nothing, for an
     * unknown table, a row out of range, values of the wrong length or
     * any negative value.
     */
    public static synchronized boolean setRow(String table, int row, int[] values) {
        int[][] tableRows = TABLES.get(table);
        // Every table here has a single row, so only row 0 passes. Matching the length keeps the
        // index-based getters in range; climb reads up to perTier[4].
        if (tableRows == null || row < 0 || row >= tableRows.length
                || values.length != tableRows[row].length) {
            return false;
        }
        for (int v : values) {
            if (v < 0) {
                return false;
            }
        }
        // This writes into the shared array, so readers see the new values without a restore.
        System.arraycopy(values, 0, tableRows[row], 0, values.length);
        version++;
        return true;
    }

    private PartSpecs() {
    }
}
