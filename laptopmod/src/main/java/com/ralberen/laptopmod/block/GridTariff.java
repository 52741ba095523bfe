package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;

/** The grid prices power by the hour of the day: double in the evening from 17 to 22,
 *  normal during the day and half at night. */
public final class GridTariff {
    private GridTariff() {}

    public static final int PEAK = 400;

    /** The price factor at {@code dayTime}. */
    public static double rate(long dayTime) {
        int h = hour(dayTime);
        // evening peak
        if (h >= 17 && h < 22) return 2.0;
        // day
        if (h < 22 && h >= 6) return 1.0;
        return 0.5; // night
    }

    /** The clock hour of {@code dayTime}; tick 0 is 6 o'clock. */
    public static int hour(long dayTime) {
        // floorMod keeps negative times in 0..23999, and 1000 ticks make an hour. So 13000 is 19
        // o'clock (peak) and 20000 is 2 o'clock (night).
        return (int) ((Math.floorMod(dayTime, 24000L) / 1000L + 6L) % 24L);
    }

    /** The price of 1 MFE in cents AT {@code dayTime}. */
    public static long centsPerMfe(long dayTime) {
        // Rounded to whole cents.
        return Math.round(Config.GRID_PRICE_PER_MFE.get() * rate(dayTime));
    }

    /** The price of {@code fe} FE in millionths of a cent at {@code dayTime}. */
    public static long microCents(long fe, long dayTime) {
        // 1 MFE is 1,000,000 FE, so FE times cents per MFE gives millionths of a cent. For
        // example, 1000 FE at 50 cents during the peak is 100000.
        return Math.round(fe * Config.GRID_PRICE_PER_MFE.get()
                * rate(dayTime));
    }
}
