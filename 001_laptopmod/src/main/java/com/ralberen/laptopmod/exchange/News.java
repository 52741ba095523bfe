package com.ralberen.laptopmod.exchange;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/** The news items that move the market. Each kind names the sectors it hits and the percentage
 *  change it applies to the affected quotes' stock. */
public final class News {
    private News() {}

    /** One in {@code ODDS} calls to {@link #roll} produces a news item. */
    public static final int ODDS = 6;

    /**
     * stockPct changes the stock of the affected quotes: a positive value grows it, a negative one
     * shrinks it.
     */
    private record Kind(String id, int stockPct, Listing.Sector... sectors) {}

    private static final List<Kind> KINDS = List.of(
            // Fields and food.
            new Kind("harvest", 30, Listing.Sector.GRAIN, Listing.Sector.PRODUCE),
            new Kind("drought", -30, Listing.Sector.GRAIN, Listing.Sector.PRODUCE),
            new Kind("pests", -20, Listing.Sector.GRAIN, Listing.Sector.PRODUCE),
            new Kind("export", -15, Listing.Sector.GRAIN, Listing.Sector.PRODUCE, Listing.Sector.LIVESTOCK),
            new Kind("disease", -30, Listing.Sector.LIVESTOCK),
            new Kind("surplus", 25, Listing.Sector.LIVESTOCK, Listing.Sector.PREMIUM),
            // Seafood: a storm costs the catch, a shoal adds to it.
            new Kind("storm", -35, Listing.Sector.SEAFOOD),
            new Kind("shoal", 30, Listing.Sector.SEAFOOD),
            new Kind("festival", -25, Listing.Sector.PREMIUM, Listing.Sector.PRODUCE, Listing.Sector.LIVESTOCK),
            new Kind("import", 20, Listing.Sector.GRAIN, Listing.Sector.PRODUCE, Listing.Sector.SEAFOOD),
            // Crypto.
            new Kind("adoption", -30, Listing.Sector.CRYPTO),
            new Kind("hack", 40, Listing.Sector.CRYPTO),
            new Kind("whale", -20, Listing.Sector.CRYPTO));

    /** Maybe fire a news item: 1-in-{@link #ODDS} per call, hitting one quote or, at half strength,
     *  a whole sector. */
    static void roll(ExchangeData d, long now, RandomSource r) {
        // With 14 kinds picked evenly, any given kind fires on 1 in 84 calls.
        if (r.nextInt(ODDS) != 0) return;
        Kind k = KINDS.get(r.nextInt(KINDS.size()));
        List<ExchangeData.Quote> hit = new ArrayList<>();
        for (ExchangeData.Quote q : d.quotes.values()) {
            for (Listing.Sector s : k.sectors)
                if (q.listing.sector() == s) hit.add(q);
        }
        // The roll is used up but nothing is posted when no quote sits in the kind's sectors.
        if (hit.isEmpty()) return;
        // This is one in four when more than one quote is hit. The sector is chosen through a
        // random hit quote, so sectors with more quotes are likelier.
        boolean whole = hit.size() > 1 && k.sectors.length > 0 && r.nextInt(4) == 0;
        int pct = k.stockPct;
        String target;
        if (whole) {
            Listing.Sector s = hit.get(r.nextInt(hit.size())).listing.sector();
            hit.removeIf(q -> q.listing.sector() != s);
            // Integer halving rounds toward zero, so -35 becomes -17.
            pct /= 2;
            target = "os.laptopmod.exchange.sector." + s.id;
        } else {
            ExchangeData.Quote one = hit.get(r.nextInt(hit.size()));
            hit.clear();
            hit.add(one);
            target = one.listing.nameKey();
        }
        // Stock 200 at -30 becomes 140. Small stocks can round to no change, and the floor keeps
        // stock at least 1.
        for (ExchangeData.Quote q : hit) q.stock = Math.max(1, q.stock + q.stock * pct / 100);
        // The symbol is set only when exactly one quote was hit, so a sector with a single quote
        // still names it.
        add(d, now, k.id, target, hit.size() == 1 ? hit.get(0).listing.sym() : "", pct);
    }

    /**
     * This is also used for items outside the market, such as halvings, with pct 0. Items are
     * stored newest first, capped at 12.
     */
    static void add(ExchangeData d, long now, String kind, String target, String sym, int pct) {
        CompoundTag n = new CompoundTag();
        n.putLong("t", now);
        n.putString("k", kind);
        n.putString("a", target);
        n.putString("s", sym);
        n.putInt("pct", pct);
        d.news.add(0, n);
        while (d.news.size() > 12) d.news.remove(d.news.size() - 1);
    }
}
