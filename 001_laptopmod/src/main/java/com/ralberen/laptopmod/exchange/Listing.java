package com.ralberen.laptopmod.exchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * One tradeable instrument. Prices are whole pips: {@link #PIPS_PER_DOLLAR} pips to the
 * dollar (a cent is 100 pips). All money in this package is pips in a {@code long}.
 */
public record Listing(String sym, Listing.Sector sector, @Nullable Item item, long base, int volBp, int scale,
                      long target) {

    /**
     * 100 pips to the cent and 10,000 to the dollar. For example, $0.30 is 3000 pips.
     */
    public static final long PIPS_PER_CENT = 100;
    public static final long PIPS_PER_DOLLAR = 10_000;
    /**
     * Symbol of the exchange's own coin.
     */
    public static final String COIN = "BLK";

    /**
     * Market sector a listing belongs to.
     */
    public enum Sector {
        GRAIN, PRODUCE, LIVESTOCK, SEAFOOD, PREMIUM, CRYPTO;

        public final String id = name().toLowerCase(Locale.ROOT);
    }

    private static final Map<String, Listing> BY_SYM = new LinkedHashMap<>();
    public static final List<Listing> ALL;

    static {
        List<Listing> l = new ArrayList<>();
        add(l, "WHT", Sector.GRAIN, Items.WHEAT, 0.30, 200);
        add(l, "BRD", Sector.GRAIN, Items.BREAD, 1.10, 150);
        add(l, "APL", Sector.PRODUCE, Items.APPLE, 0.80, 300);
        add(l, "CRT", Sector.PRODUCE, Items.CARROT, 0.35, 300);
        add(l, "POT", Sector.PRODUCE, Items.POTATO, 0.30, 280);
        add(l, "BET", Sector.PRODUCE, Items.BEETROOT, 0.25, 300);
        add(l, "MLN", Sector.PRODUCE, Items.MELON_SLICE, 0.20, 350);
        add(l, "PMK", Sector.PRODUCE, Items.PUMPKIN, 0.90, 300);
        add(l, "SGR", Sector.PRODUCE, Items.SUGAR_CANE, 0.25, 250);
        add(l, "COC", Sector.PRODUCE, Items.COCOA_BEANS, 0.60, 400);
        add(l, "BRY", Sector.PRODUCE, Items.SWEET_BERRIES, 0.15, 350);
        add(l, "BEF", Sector.LIVESTOCK, Items.BEEF, 1.80, 250);
        add(l, "PRK", Sector.LIVESTOCK, Items.PORKCHOP, 1.60, 250);
        add(l, "CHK", Sector.LIVESTOCK, Items.CHICKEN, 1.20, 280);
        add(l, "MTN", Sector.LIVESTOCK, Items.MUTTON, 1.30, 250);
        add(l, "EGG", Sector.LIVESTOCK, Items.EGG, 0.20, 220);
        add(l, "HNY", Sector.LIVESTOCK, Items.HONEY_BOTTLE, 2.50, 300);
        add(l, "COD", Sector.SEAFOOD, Items.COD, 0.90, 350);
        add(l, "SLM", Sector.SEAFOOD, Items.SALMON, 1.40, 350);
        add(l, "PIE", Sector.PREMIUM, Items.PUMPKIN_PIE, 2.20, 180);
        add(l, "CKE", Sector.PREMIUM, Items.CAKE, 6.00, 160);
        add(l, "GAP", Sector.PREMIUM, Items.GOLDEN_APPLE, 45.00, 150);
        /* the exchange's own coin, traded in thousandths of a unit */
        l.add(new Listing(COIN, Sector.CRYPTO, null, 2_500_000, 800, 1000, 40_000));

        for (Listing x : l) BY_SYM.put(x.sym, x);
        ALL = Collections.unmodifiableList(l);
    }

    private static void add(List<Listing> l, String sym, Sector sector, Item item, double dollars, int volBp) {
        // Rounded to the nearest pip. For example, 0.30 becomes 3000.
        long base = Math.round(dollars * PIPS_PER_DOLLAR);
        /* target stock shrinks as the price grows, but never below a stack */
        l.add(new Listing(sym, sector, item, base, volBp, 1, Math.max(64, 20_000_000 / base)));
    }

    @Nullable
    public static Listing get(String sym) {
        // Lookup is case-insensitive, and null returns null.
        return sym == null ? null : BY_SYM.get(sym.toUpperCase(Locale.ROOT));
    }

    @Nullable
    public static Listing byItem(Item item) {
        // Linear scan. A null item matches the coin, whose item is null.
        for (Listing l : ALL) if (l.item == item) return l;
        return null;
    }

    public boolean coin() {
        return sector == Sector.CRYPTO;
    }

    public String nameKey() {
        return item != null ? item.getDescriptionId() : "os.laptopmod.exchange.coin";
    }

    /* ----------------------------------------------------------- quantities */

    /**
     * Cost of {@code units} at {@code pips} per unit, in pips.
     */
    public long value(long units, long pips) {
        // Truncates. For example, 1500 coin units (1.5 coins) at 2,500,000 pips cost 3,750,000
        // pips.
        return units * pips / scale;
    }

    public String units(long units) {
        // Assumes scale is 1 or 1000. For example, 1500 at scale 1000 prints "1.500".
        return scale == 1 ? String.valueOf(units)
                : String.format(Locale.ROOT, "%d.%03d", units / scale, Math.abs(units % scale));
    }

    /**
     * Parse a unit count (integer, or three decimals for fractional wares), -1 if invalid.
     */
    public long parseUnits(String s) {
        try {
            // A comma counts as the decimal point. Rounding down means "0.0005" coin is 0 and
            // returns -1. Null, garbage or overflow throws and returns -1.
            BigDecimal d = new BigDecimal(s.trim().replace(',', '.'));
            long u = d.multiply(BigDecimal.valueOf(scale))
                    .setScale(0, RoundingMode.DOWN).longValueExact();
            return u > 0 ? u : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /* -------------------------------------------------------------- prices */

    /**
     * Human price string. Four decimals under ten dollars, two decimals above.
     */
    public static String price(long pips) {
        if (pips < 10 * PIPS_PER_DOLLAR) {
            // For example, 3000 pips prints "$0.3000".
            return String.format(Locale.ROOT, "$%d.%04d", pips / PIPS_PER_DOLLAR, pips % PIPS_PER_DOLLAR);
        }
        // Rounds half up to whole cents. For example, 123,456 pips gives 1235 cents, printed
        // "$12.35".
        long cents = (pips + PIPS_PER_CENT / 2) / PIPS_PER_CENT;
        return String.format(Locale.ROOT, "$%,d.%02d", cents / 100, cents % 100);
    }

    /**
     * Parse a player-typed price into pips, -1 if invalid.
     */
    public static long parsePrice(String s) {
        try {
            // A comma counts as the decimal point, so "1,000" parses as $1.000 (10,000 pips).
            // Values round half up to the nearest pip.
            BigDecimal d = new BigDecimal(s.trim().replace("$", "").replace(',', '.'));
            long p = d.multiply(BigDecimal.valueOf(PIPS_PER_DOLLAR))
                    .setScale(0, RoundingMode.HALF_UP).longValueExact();
            return p > 0 ? p : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
