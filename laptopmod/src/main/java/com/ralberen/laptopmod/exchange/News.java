package com.ralberen.laptopmod.exchange;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;

/**
 * Random market news: stories that move the stock of the listings in the
 * sectors they affect, and a headline list of the newest stories.
 */
public final class News {
    private News() {
    }

    /** 1-in-{@link #ODDS} chance per roll of a story. */
    public static final int ODDS = 6;

    /**
     * A positive stockPct raises the stock of the affected listings and a negative one lowers it.
     */
    private record Kind(String id, int stockPct, Listing.Sector... sectors) {
    }

    private static final List<Kind> KINDS = List.of(
            new Kind("harvest", 30, Listing.Sector.GRAIN, Listing.Sector.PRODUCE),
            new Kind("drought", -30, Listing.Sector.GRAIN, Listing.Sector.PRODUCE),
            new Kind("pests", -20, Listing.Sector.GRAIN, Listing.Sector.PRODUCE),
            new Kind("export", -15, Listing.Sector.GRAIN, Listing.Sector.PRODUCE, Listing.Sector.LIVESTOCK),
            new Kind("disease", -30, Listing.Sector.LIVESTOCK),
            new Kind("surplus", 25, Listing.Sector.LIVESTOCK, Listing.Sector.PREMIUM),
            new Kind("storm", -35, Listing.Sector.SEAFOOD),
            new Kind("shoal", 30, Listing.Sector.SEAFOOD),
            new Kind("festival", -25, Listing.Sector.PREMIUM, Listing.Sector.PRODUCE, Listing.Sector.LIVESTOCK),
            new Kind("import", 20, Listing.Sector.GRAIN, Listing.Sector.PRODUCE, Listing.Sector.SEAFOOD),
            new Kind("adoption", -30, Listing.Sector.CRYPTO),
            new Kind("hack", 40, Listing.Sector.CRYPTO),
            new Kind("whale", -20, Listing.Sector.CRYPTO),
            new Kind("chip_shortage", -35, Listing.Sector.HARDWARE),
            new Kind("new_generation", 25, Listing.Sector.HARDWARE),
            new Kind("mining_boom", -25, Listing.Sector.HARDWARE, Listing.Sector.CRYPTO));

    /** Maybe start one story; it targets either a whole sector or one listing. */
    static void roll(ExchangeData d, long now, RandomSource r) {
        // One roll in ODDS starts a story.
        if (r.nextInt(ODDS) != 0) {
            return;
        }
        Kind k = KINDS.get(r.nextInt(KINDS.size()));
        List<ExchangeData.Quote> hit = new ArrayList<>();
        for (var q : d.quotes.values()) {
            for (var s : k.sectors) {
                if (q.listing.sector() == s) {
                    hit.add(q);
                }
            }
        }
        // A story whose sectors have no listings is dropped with no headline.
        if (hit.isEmpty()) {
            return;
        }
        // One story in four, when several listings are hit, moves a whole
        // sector at half strength; otherwise a single listing takes it.
        boolean whole = hit.size() > 1 && k.sectors.length > 0 && r.nextInt(4) == 0;
        int pct = k.stockPct;
        String target;
        if (whole) {
            // The sector is picked by way of a random hit listing, so sectors with more listings
            // are picked more often.
            Listing.Sector s = hit.get(r.nextInt(hit.size())).listing.sector();
            hit.removeIf(q -> q.listing.sector() != s);
            // Integer halving truncates toward zero. Example: -35 becomes -17.
            pct /= 2;
            target = "os.laptopmod.exchange.sector." + s.id;
        } else {
            ExchangeData.Quote one = hit.get(r.nextInt(hit.size()));
            hit.clear();
            hit.add(one);
            target = one.listing.nameKey();
        }
        for (var q : hit) {
            // Proportional, not additive, and never below one.
            q.stock = Math.max(1, q.stock + q.stock * pct / 100L);
        }
        // A symbol is recorded only when exactly one listing moved, which can also happen for a
        // one-listing sector.
        add(d, now, k.id, target, hit.size() == 1 ? hit.get(0).listing.sym() : "", pct);
    }

    /** Prepend a headline, keeping the newest 12. */
    static void add(ExchangeData d, long now, String kind, String target, String sym, int pct) {
        CompoundTag n = new CompoundTag();
        n.putLong("t", now);
        n.putString("k", kind);
        n.putString("a", target);
        n.putString("s", sym);
        n.putInt("pct", pct);
        // The newest headline goes first.
        d.news.add(0, n);
        while (d.news.size() > ExchangeData.NEWS) {
            d.news.remove(d.news.size() - 1);
        }
    }
}
