package com.ralberen.laptopmod.client.os.apps;

import java.util.Locale;

/**
 * Number, percentage and unit formatting shared by the OS apps.
 */
public final class ExchangeFormat {

    private ExchangeFormat() {}

    /** Signed change from before to now in percent; a non-positive reference gives "0.00%". */
    public static String pct(long now, long before) {
        if (before <= 0) return "0.00%";
        // Example: now 150, before 120 gives "+25.00%". The sign is always printed.
        double p = (now - before) * 100.0 / before;
        return String.format(Locale.ROOT, "%+.2f%%", p);
    }

    /** Compact form for chart labels: M from a million, k from 10,000. */
    public static String compact(long n) {
        // Examples: 1,500,000 gives "1.5M" and 12,345 gives "12.3k". Values below 10,000,
        // including negatives, are printed in full.
        if (n >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0);
        if (n >= 10_000) return String.format(Locale.ROOT, "%.1fk", n / 1_000.0);
        return String.valueOf(n);
    }

    /** Hash rate: MH/s from 1e6, kH/s from 1e3, else H/s. */
    public static String hash(long hs) {
        if (hs >= 1_000_000) return String.format(Locale.ROOT, "%.2f MH/s", hs / 1_000_000.0);
        if (hs >= 1_000) return String.format(Locale.ROOT, "%.2f kH/s", hs / 1_000.0);
        return hs + " H/s";
    }

    /** Chart helper: project a value onto a pixel row counted from the top. */
    public static double fromTop(long v, long lo, double range, int ph) {
        // v == lo maps to the bottom row (ph - 1) and v == lo + range maps to row 0. range must
        // not be zero.
        return ph - 1 - (v - lo) / range * (ph - 1);
    }
}
