package com.ralberen.laptopmod.item;

import java.util.List;

/**
 * The monitor ladder: five tiers × four categories (System · Office · Coding · Gaming) = 20 panels.
 * The tier sets size, resolution and refresh; the category sets the design and a light perk.
 */
public final class MonitorSpecs {

    /** One panel: a category at a tier. */
    public record Monitor(int index, int tier, double inches, MonitorCategory category, String design) {
        /** Registry id of this panel. */
        public String id() {
            return "monitor_" + category.id + "_t" + tier;
        }
        /** Rendered width in layout px, growing with the physical inches. */
        public double widthPx() {
            // Both branches give 16 at 27″, so width is continuous. For example, 24″ gives 10 + 10
            // × 6/13 ≈ 14.62.
            return inches <= 27 ? 10.0 + (inches - 14) * 6.0 / 13.0   // 14″→10 … 27″→16
                                : 16.0 + (inches - 27) * 32.0 / 22.0;  // 27″→16 … 49″→48
        }
        /** A panel wider than 27″. */
        public boolean wide() {
            return inches > 27.0;
        }
        /** Light emitted in world (0..15). A bigger panel glows a little more; GAMING glows brighter. */
        public int light() {
            // inches/5 is rounded and clamped to 3..11. For example, 14″ gives 3 and 49″ gives 10.
            // A 49″ gaming panel gives 13.
            int base = Math.max(3, Math.min(11, (int) Math.round(inches / 5.0)));
            return category == MonitorCategory.GAMING ? Math.min(15, base + 3) : base;
        }
        /** The native pixel size of this panel; the 34″ and larger panels are ultrawide. */
        public String resolution() {
            if (inches >= 49) return "5120x1440";
            // The 49″ check must come first, or that panel would take the 34″ branch.
            if (inches >= 34) return tier == 5 ? "5120x2160" : "3440x1440";
            return switch (tier) {
                case 1 -> "1366x768";
                case 2 -> "1920x1080";
                case 3 -> "2560x1440";
                default -> "3840x2160";
            };
        }
        /** The panel's refresh rate (Hz). */
        public int refreshHz() {
            int base = switch (tier) {
                case 1 -> 60;
                case 2 -> 75;
                case 3 -> 120;
                case 4 -> 144;
                default -> 240;
            };
            // SYSTEM is checked first, so it never gets the gaming boost. Gaming tiers 3/4/5 give
            // 145/169/265 Hz.
            if (category == MonitorCategory.SYSTEM) return 60;   // system panels are always 60
            if (category == MonitorCategory.GAMING && tier >= 3) return base + 25;  // gaming high-refresh boost
            return base;
        }
    }

    /** Screen inches by tier (row) then category (column): {System, Office, Coding, Gaming}. */
    private static final double[][] INCHES = {
            {14, 15.6, 17, 18.5}, {19, 20, 21.5, 22}, {23.8, 24, 25, 27},
            {29, 32, 34, 35}, {38, 40, 43, 49},
    };

    /** Design ids by category (row) then tier (column). */
    private static final String[][] DESIGNS = {
            {"off", "loading", "testpattern", "error", "bsod"},
            {"desktop_blue", "office", "sheet", "chat", "chart"},
            {"terminal_amber", "terminal_green", "code", "desktop_dark", "security"},
            {"mountain", "game", "racing", "media", "synthwave"},
    };

    public static final List<Monitor> ALL;
    static {
        Monitor[] all = new Monitor[20];
        for (int t = 1; t <= 5; t++) for (MonitorCategory c : MonitorCategory.values()) {
            // For example, tier 2 Coding gives index 4 + 2 = 6. This formula must match of().
            int i = (t - 1) * 4 + c.ordinal();
            all[i] = new Monitor(i, t, INCHES[t - 1][c.ordinal()], c, DESIGNS[c.ordinal()][t - 1]);
        }
        ALL = List.of(all);
    }

    /** The panel for a category at a tier (1..5). */
    public static Monitor of(MonitorCategory category, int tier) {
        // A tier outside 1..5 indexes outside ALL and throws.
        return ALL.get((tier - 1) * 4 + category.ordinal());
    }

    /** The standard monitor at a tier: the Office panel. */
    public static Monitor standard(int tier) {
        return of(MonitorCategory.OFFICE, tier);
    }

    private MonitorSpecs() {}
}
