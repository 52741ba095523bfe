package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.PartSpec;
import com.ralberen.laptopmod.item.PartType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * A tradable symbol on the exchange: food items, emeralds, the BLK coin and desktop CPU/GPU tiers.
 * Prices are pips (1/10000 of a dollar).
 */
public record Listing(
        String sym,        // ticker: primary key
        Sector sector,
        @Nullable Item item, // null = BLK, not an item
        long base,         // baseline price, pips
        int volBp,         // volatility in basis points
        int scale,         // units per displayed unit: 1000 -> three decimals, 1 -> whole units
        long target        // target stock, units
) {

    /**
     * 100 pips per cent, 10,000 pips per dollar.
     */
    public static final long PIPS_PER_CENT = 100;
    public static final long PIPS_PER_DOLLAR = 10_000;

    public enum Sector {
        GRAIN, PRODUCE, LIVESTOCK, SEAFOOD, PREMIUM, METALS, CRYPTO, HARDWARE;

        public final String id = name().toLowerCase(Locale.ROOT);
    }

    /** Symbol of the mined coin. */
    public static final String COIN = "BLK";

    public static final String EMERALD = "EMR";

    /** All listings, in board order. */
    public static final List<Listing> ALL;
    private static final Map<String, Listing> BY_SYM = new LinkedHashMap<>();

    static {
        List<Listing> l = new ArrayList<>();
        food(l, "WHT", Sector.GRAIN, Items.WHEAT, 0.30, 200);
        food(l, "BRD", Sector.GRAIN, Items.BREAD, 1.10, 150);

        food(l, "APL", Sector.PRODUCE, Items.APPLE, 0.80, 300);
        food(l, "CRT", Sector.PRODUCE, Items.CARROT, 0.35, 300);
        food(l, "POT", Sector.PRODUCE, Items.POTATO, 0.30, 280);
        food(l, "BET", Sector.PRODUCE, Items.BEETROOT, 0.25, 300);
        food(l, "MLN", Sector.PRODUCE, Items.MELON_SLICE, 0.20, 350);
        food(l, "PMK", Sector.PRODUCE, Items.PUMPKIN, 0.90, 300);
        food(l, "SGR", Sector.PRODUCE, Items.SUGAR_CANE, 0.25, 250);
        food(l, "COC", Sector.PRODUCE, Items.COCOA_BEANS, 0.60, 400);
        food(l, "BRY", Sector.PRODUCE, Items.SWEET_BERRIES, 0.15, 350);

        food(l, "BEF", Sector.LIVESTOCK, Items.BEEF, 1.80, 250);
        food(l, "PRK", Sector.LIVESTOCK, Items.PORKCHOP, 1.60, 250);
        food(l, "CHK", Sector.LIVESTOCK, Items.CHICKEN, 1.20, 280);
        food(l, "MTN", Sector.LIVESTOCK, Items.MUTTON, 1.30, 250);
        food(l, "EGG", Sector.LIVESTOCK, Items.EGG, 0.20, 220);
        food(l, "HNY", Sector.LIVESTOCK, Items.HONEY_BOTTLE, 2.50, 300);

        food(l, "COD", Sector.SEAFOOD, Items.COD, 0.90, 350);
        food(l, "SLM", Sector.SEAFOOD, Items.SALMON, 1.40, 350);

        food(l, "PIE", Sector.PREMIUM, Items.PUMPKIN_PIE, 2.20, 180);
        food(l, "CKE", Sector.PREMIUM, Items.CAKE, 6.00, 160);
        food(l, "GAP", Sector.PREMIUM, Items.GOLDEN_APPLE, 45.00, 150);
        food(l, EMERALD, Sector.METALS, Items.EMERALD, 1.50, 200);

        // BLK: 2,500,000 pips is $250 per whole coin. Scale 1000 means quantities are thousandths
        // of a coin.
        l.add(new Listing(COIN, Sector.CRYPTO, null, 2_500_000, 800, 1000, 40_000));

        // Desktop CPU and GPU tiers, one listing per tier, listed by the first part of each tier.
        double[] cpu = {40, 90, 180, 350, 700};
        double[] gpu = {60, 140, 300, 600, 1200};
        var desktop = ComputerKind.DESKTOP;
        for (int t = 1; t <= 5; t++) {
            part(l, "CPU" + t, PartSpec.tier(desktop, PartType.CPU, t).get(0).id, cpu[t - 1]);
            part(l, "GPU" + t, PartSpec.tier(desktop, PartType.GPU, t).get(0).id, gpu[t - 1]);
        }

        // Keys are the symbols as written, all upper case. get upper-cases its input to match.
        for (Listing x : l) BY_SYM.put(x.sym, x);
        ALL = Collections.unmodifiableList(l);
    }

    private static void food(List<Listing> l, String sym, Sector sector, Item item, double dollars, int volBp) {
        long base = Math.round(dollars * PIPS_PER_DOLLAR);
        // Target stock shrinks as the price grows, but never below 64.
        l.add(new Listing(sym, sector, item, base, volBp, 1, Math.max(64, 20_000_000L / base)));
    }

    /** Lists a mod part; skipped when the item isn't registered. */
    private static void part(List<Listing> l, String sym, String itemId, double dollars) {
        Item item = BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("laptopmod", itemId));
        // Registry lookups of unknown ids return AIR. If this class loads before the mod's items
        // are registered, every part listing is left out.
        if (item == net.minecraft.world.item.Items.AIR) return; // a listing must have something behind it
        long base = Math.round(dollars * PIPS_PER_DOLLAR);
        // Example: CPU1 at $40 is 400,000 pips, giving target 100. GPU5 at 12,000,000 pips would
        // give 3, so it is raised to 16.
        l.add(new Listing(sym, Sector.HARDWARE, item, base, 250, 1, Math.max(16, 40_000_000L / base)));
    }

    @Nullable
    public static Listing get(String sym) {
        return sym == null ? null : BY_SYM.get(sym.toUpperCase(Locale.ROOT));
    }

    @Nullable
    public static Listing byItem(Item item) {
        // Identity match, first in board order. Passing null returns BLK.
        for (Listing l : ALL) if (l.item == item) return l;
        return null;
    }

    public boolean coin() {
        return sector == Sector.CRYPTO;
    }

    /** Every sector up to and including PREMIUM is food. */
    public boolean food() {
        // Depends on enum order: sectors declared before or at PREMIUM count as food.
        return sector.ordinal() <= Sector.PREMIUM.ordinal();
    }

    public String nameKey() {
        return item != null ? item.getDescriptionId() : "os.laptopmod.exchange.coin";
    }

    /** Value in pips of {@code units} units at {@code pips} per displayed unit, rounded down. */
    public long value(long units, long pips) {
        // Example: 2500 units (2.5 BLK) at 2,500,000 pips gives 2500 × 2,500,000 / 1000 =
        // 6,250,000 pips.
        return units * pips / scale;
    }

    /** {@code units} units for display: whole units, or three decimals for scaled listings. */
    public String units(long units) {
        if (scale == 1) return String.valueOf(units);
        // Example: 1500 units at scale 1000 print as "1.500".
        return String.format(Locale.ROOT, "%d.%03d", units / scale, Math.abs(units % scale));
    }

    /**
     * A typed decimal quantity as units, rounded down. {@code -1} for anything that is not a positive
     * quantity.
     */
    public long parseUnits(String s) {
        try {
            // A comma is read as the decimal point.
            BigDecimal d = new BigDecimal(s.trim().replace(',', '.'));
            // Example: "0.0005" BLK rounds down to 0 units and returns -1. Overflow throws inside
            // longValueExact and also returns -1.
            long u = d.multiply(BigDecimal.valueOf(scale)).setScale(0, RoundingMode.DOWN).longValueExact();
            return u > 0 ? u : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Four decimals under ten dollars, whole cents with grouping from there. */
    public static String price(long pips) {
        // Example: 31,250 pips prints "$3.1250". At 1,234,567 pips, rounding half up to cents
        // gives 123,457 cents, printed "$1,234.57".
        if (pips < 100_000) {
            return String.format(Locale.ROOT, "$%d.%04d", pips / PIPS_PER_DOLLAR, pips % PIPS_PER_DOLLAR);
        }
        long cents = (pips + 50) / PIPS_PER_CENT;
        return String.format(Locale.ROOT, "$%,d.%02d", cents / 100, cents % 100);
    }

    /**
     * A price typed in dollars: {@code 31} is thirty-one dollars, {@code 0.0001} one pip. Rounded half up
     * to pips; {@code -1} for anything that is not a positive price.
     */
    public static long parsePrice(String s) {
        try {
            BigDecimal d = new BigDecimal(s.trim().replace("$", "").replace(',', '.'));
            // Example: "$0.00005" is half a pip and rounds up to 1.
            long p = d.multiply(BigDecimal.valueOf(PIPS_PER_DOLLAR)).setScale(0, RoundingMode.HALF_UP).longValueExact();
            return p > 0 ? p : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
