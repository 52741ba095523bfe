package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.os.Notifications;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * The virtual market: clocks, price migration, candles, order matching,
 * market-maker quotes and the player-facing order API.
 *
 * <p>An order first crosses resting player orders on the other side and
 * then the treasury-backed makers, whose laddered levels step away from
 * the current price. Maker bids are limited by what the treasury can pay.
 * Whatever a limit order does not fill at once rests until it crosses, is
 * cancelled or lapses; a resting buy holds its cash in escrow.
 */
public final class Market {
    /**
     * Game ticks between market steps.
     */
    public static final int STEP_TICKS = 100;
    /**
     * Market steps per in-game day.
     */
    public static final int STEPS_PER_DAY = 240;
    /**
     * One in-game hour of market time, in game ticks.
     */
    public static final int HOUR_TICKS = 1000;
    /**
     * 240 steps of 100 ticks fill one day of 24 hours of 1000 ticks.
     */
    public static final int DAY_TICKS = 24000;

    /**
     * Maker ladder levels a resting order can take per sweep.
     */
    public static final int LEVELS = 5;
    /**
     * Maximum maker ladder levels an order can walk.
     */
    public static final int MAX_LEVELS = 20;
    /**
     * Open orders per player, so the book can't be flooded.
     */
    public static final int MAX_OPEN_ORDERS = 20;
    /**
     * Maker quote spread: half-spread in basis points of the price; each
     * extra ladder level steps {@link #LEVEL_STEP_BP} further away, so
     * depth costs price.
     */
    public static final int HALF_SPREAD_BP = 25;
    /**
     * For example, level 2 quotes 25 + 2*30 = 85 bp away from the price.
     */
    public static final int LEVEL_STEP_BP = 30;
    /**
     * Nominal value of one maker size-unit, in pips. Maker level size is
     * this divided by the price.
     */
    public static final long LEVEL_VALUE = 250_000L;

    /**
     * Length of a limit order in in-game days; past it the order
     * lapses and its escrow is returned.
     */
    public static final long ORDER_DAYS = 7;
    /**
     * Extra cents held in escrow on top of a resting buy's worst-case
     * cost and fee.
     */
    private static final long ESCROW_SPARE = 5L;
    /**
     * Hard bounds on fair value as a multiple of the listed base.
     */
    public static final double FAIR_MIN = 0.5, FAIR_MAX = 2.0;

    /**
     * Static holder; no instances.
     */
    private Market() {
    }

    public static ExchangeData data(MinecraftServer server) {
        return ExchangeData.get(server);
    }

    /**
     * Fundamental value (pips) for a listing at its current stock.
     */
    public static long fair(ExchangeData.Quote q) {
        return fairAt(q.listing, q.stock);
    }

    /**
     * Fundamental value (pips) at a given stock level.
     */
    public static long fairAt(Listing l, long stock) {
        // Stock is floored at 1 so an empty listing cannot divide by zero. Stock at half the
        // target gives a ratio of 2 and 2^0.4 ≈ 1.32 times base. The 0.5 to 2.0 clamp is reached
        // at about 5.7 times off target in either direction.
        double ratio = (double) l.target() / Math.max(1, stock);
        double f = Math.max(FAIR_MIN, Math.min(FAIR_MAX, Math.pow(ratio, 0.4)));
        return Math.max(1L, Math.round(l.base() * f));
    }

    /**
     * Bottom of the daily price band around the prior close, in pips.
     */
    public static long bandLow(ExchangeData.Quote q) {
        // A quote with no close yet uses 1 as its reference. A 10% band on a close of 1000 runs
        // from 900 to 1100.
        long ref = Math.max(1L, q.prevClose);
        return Math.max(1L, ref
                * (100 - Config.EXCHANGE_PRICE_BAND.get()) / 100);
    }

    /**
     * Top of the daily price band around the prior close, in pips.
     */
    public static long bandHigh(ExchangeData.Quote q) {
        long ref = Math.max(1L, q.prevClose);
        // Kept at least one above bandLow, so the band always holds a price.
        return Math.max(bandLow(q) + 1, ref
                * (100 + Config.EXCHANGE_PRICE_BAND.get()) / 100);
    }

    private static long clampPrice(ExchangeData.Quote q, long p) {
        Listing l = q.listing;
        // Hard clamp around the base first, then the daily band around the
        // close.
        p = Math.max(Math.max(10L, l.base() / 20), Math.min(l.base() * 20, p));
        return Math.max(bandLow(q), Math.min(bandHigh(q), p));
    }

    /**
     * Change a listing's stock. Fair value is a function of stock, so the
     * price is scaled by the change in fair value and clamped. The open is
     * left alone.
     */
    static void restock(ExchangeData.Quote q, long stock) {
        long before = fair(q);
        q.stock = Math.max(1L, stock);
        long after = fair(q);
        if (after != before) {
            // multiplyExact throws ArithmeticException on overflow instead of wrapping.
            q.price = clampPrice(q, Math.max(1L, Math.multiplyExact(q.price, after)
                    / Math.max(1L, before)));
        }
    }

    /**
     * What the treasury makers bid, in permille of their quote, scaled by
     * the treasury's size against its configured start: a full treasury
     * bids in full, an empty one at half. Range 500-1000.
     */
    public static long bidPermille(ExchangeData d) {
        long target = Math.max(1L, Config.EXCHANGE_TREASURY_START.get());
        double liq = Math.min(1.0, (double) Math.max(0L, d.treasury()) / (double) target);
        // A treasury at 40% of its start bids at 700 permille. A negative treasury counts as
        // empty.
        return 500 + Math.round(500 * liq);
    }

    /**
     * Limit price of a maker quote at a ladder level, repriced by the
     * move from the current fair value to the one at {@code stockAfter}
     * ({@link #fairAt}). Bids are further scaled by {@link #bidPermille}.
     * -1 when the price leaves the daily band.
     */
    public static long makerPrice(ExchangeData d, ExchangeData.Quote q, boolean ask,
                                  int level, long stockAfter) {
        long p = mmPrice(q, ask, level);
        long fairBefore = fair(q), fairAfter = fairAt(q.listing, stockAfter);
        if (fairAfter != fairBefore) {
            p = Math.max(1L, Math.multiplyExact(p, fairAfter) / Math.max(1L, fairBefore));
        }
        if (!ask) p = Math.max(1L, p * bidPermille(d) / 1000L);
        // A return of -1 tells plan there is no maker quote at this level.
        return p >= bandLow(q) && p <= bandHigh(q) ? p : -1L;
    }

    /**
     * Migration plus a small random shock. Reversion pulls the log price
     * toward the fundamental value, and the stock drifts back toward the
     * listing's target.
     */
    static void move(ExchangeData.Quote q, RandomSource r) {
        Listing l = q.listing;
        // Daily volatility is spread over the day's steps by sqrt(240) ≈ 15.5, so 200 bp a day is
        // about 0.13% a step.
        double sigma = (l.volBp() / 10000d) / Math.sqrt(STEPS_PER_DAY);
        double lp = Math.log(q.price);
        double lf = Math.log(fair(q));
        // Each step closes 3% of the log gap to fair value.
        lp += 0.03 * (lf - lp) + sigma * r.nextGaussian();
        long p = Math.max(Math.max(10L, l.base() / 20),
                Math.min(l.base() * 20, Math.round(Math.exp(lp))));
        // Stay inside the daily band once there is a close; fresh quotes
        // (no close yet) are exempt.
        q.price = q.prevClose > 0
                ? Math.max(bandLow(q), Math.min(bandHigh(q), p)) : p;
        long gap = l.target() - q.stock;
        // Stock moves 1/250 of the gap but at least one unit, so it always reaches the target. A
        // gap of 100 moves by 1; a gap of 1000 moves by 4.
        q.stock += (gap == 0 ? 0 : gap > 0 ? Math.max(1, gap / 250) : Math.min(-1, gap / 250));
    }

    /**
     * Fill in the price history: step the migration over 30 days,
     * keeping the last 48 hourly candles and every daily candle, then
     * reset the current candles, volume and stock.
     */
    static void seedHistory(ExchangeData.Quote q, RandomSource r) {
        final int hoursKept = 48, daysKept = 30;
        // perHour is 10 steps, and 30 days are 7200 steps.
        final int steps = daysKept * STEPS_PER_DAY, perHour = STEPS_PER_DAY / 24;
        long dO = q.price, dH = dO, dL = dO, dV = 0;
        long hO = dO, hH = dO, hL = dO, hV = 0;
        for (int s = 0; s < steps; s++) {
            move(q, r);
            long p = q.price;
            dH = Math.max(dH, p);
            dL = Math.min(dL, p);
            hH = Math.max(hH, p);
            hL = Math.min(hL, p);
            // Synthetic volume is 0.4% to 1% of target per step.
            long v = Math.max(0L, Math.round(q.listing.target()
                    * (0.004 + 0.006 * r.nextDouble())));
            dV += v;
            hV += v;
            if ((s + 1) % perHour == 0) {
                // Only the last 48 hours (480 steps) become hourly candles, while every day is
                // kept.
                if (steps - s - 1 < hoursKept * perHour)
                    q.hours.addLast(ExchangeData.candle(hO, hH, hL, p, hV));
                hO = hH = hL = p;
                hV = 0;
            }
            if ((s + 1) % STEPS_PER_DAY == 0) {
                q.days.addLast(ExchangeData.candle(dO, dH, dL, p, dV));
                dO = dH = dL = p;
                dV = 0;
                // Setting the close lets move() hold the following seeded day inside its band.
                q.prevClose = p;
            }
        }
        long price = q.price;
        q.hLow = q.hHigh = q.hOpen = price;
        q.low = q.high = q.open = q.prevClose = price;
        q.hVol = q.volume = 0;
        // Leaves a fresh current candle at the final seeded price, with no volume and stock back
        // at target.
        q.stock = q.listing.target();
    }

    /**
     * Maker quote at a ladder level: the price marked up (ask, rounded
     * up) or down (bid) by the half-spread plus the level's steps.
     */
    public static long mmPrice(ExchangeData.Quote q, boolean ask, int level) {
        long bp = HALF_SPREAD_BP + (long) LEVEL_STEP_BP * level;
        // The ask rounds up so the markup is never lost; at price 1000, level 0 quotes 1003 and
        // 997. At price 1 the floors give an ask of 2 and a bid of 1, so the ask stays above the
        // bid.
        return ask ? Math.max(2L, (q.price * (10000L + bp) + 9999L) / 10000L)
                : Math.max(1L, q.price * (10000L - bp) / 10000L);
    }

    /**
     * Maker size at a ladder level, one size-unit more per level.
     */
    public static long mmSize(ExchangeData.Quote q, int level) {
        // At price 1000 and scale 100, one size-unit is 25000, so level 2 offers 75000. The unit
        // is floored at 1.
        long unit = Math.max(1L, LEVEL_VALUE * q.listing.scale() / Math.max(1L, q.price));
        return unit * (level + 1);
    }

    /**
     * Exchange fee on an amount in cents; at least one cent when a fee
     * applies.
     */
    public static long fee(long cents) {
        int bp = Config.EXCHANGE_FEE_BP.get();
        // At 30 bp, 1000 cents pay 3. For 10 cents the fee would round to 0, but 1 is charged.
        return bp > 0 && cents > 0 ? Math.max(1L, cents * bp / 10000L) : 0L;
    }

    /**
     * Round {@code a * b / c} down, computed exactly.
     */
    public static long mulDiv(long a, long b, long c) {
        // BigInteger keeps a*b from overflowing; a c below 1 is taken as 1.
        return BigInteger.valueOf(a).multiply(BigInteger.valueOf(b))
                .divide(BigInteger.valueOf(Math.max(1L, c))).longValue();
    }

    /**
     * Pips to bank cents, rounded up.
     */
    private static long centsUp(long pips) {
        // There are 100 pips per cent: 250 pips round up to 3 cents and down to 2. Buyers pay
        // rounded up; sellers are paid rounded down.
        return (pips + Listing.PIPS_PER_CENT - 1) / Listing.PIPS_PER_CENT;
    }

    /**
     * Pips to bank cents, rounded down.
     */
    private static long centsDown(long pips) {
        return pips / Listing.PIPS_PER_CENT;
    }

    /**
     * Food index: the average price of the food listings against their
     * base, where 100000 is par; 0 without food listings.
     */
    public static long index(ExchangeData d) {
        long sum = 0;
        int n = 0;
        for (ExchangeData.Quote q : d.quotes.values()) {
            if (!q.listing.food()) continue;
            // A price at base adds 100000; a price at 1.2 times base adds 120000.
            sum += q.price * 100000L / q.listing.base();
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    /**
     * Hourly closes of the food index over the history all food listings
     * share.
     */
    public static long[] indexHours(ExchangeData d) {
        // The shortest food history sets the length. Each listing is read from its newest end, so
        // the hours line up.
        int len = Integer.MAX_VALUE;
        for (ExchangeData.Quote q : d.quotes.values()) {
            if (q.listing.food()) len = Math.min(len, q.hours.size());
        }
        if (len == Integer.MAX_VALUE) return new long[0];
        long[] out = new long[len];
        int n = 0;
        for (ExchangeData.Quote q : d.quotes.values()) {
            if (!q.listing.food()) continue;
            List<long[]> h = new ArrayList<>(q.hours);
            for (int i = 0; i < len; i++)
                out[i] += h.get(h.size() - len + i)[3] * 100000L / q.listing.base();
            n++;
        }
        for (int i = 0; i < len; i++) out[i] /= Math.max(1, n);
        return out;
    }

    /**
     * The food index at the prior daily close.
     */
    public static long indexPrevClose(ExchangeData d) {
        long sum = 0;
        int n = 0;
        for (ExchangeData.Quote q : d.quotes.values()) {
            if (!q.listing.food()) continue;
            sum += q.prevClose * 100000L / q.listing.base();
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    /**
     * Runs a market step every {@link #STEP_TICKS} game ticks.
     */
    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Steps fire only on exact multiples of STEP_TICKS.
        if (now % Market.STEP_TICKS != 0) return;
        ExchangeData d = data(server);
        step(server, d, now, server.overworld().getRandom());
    }

    /**
     * One market step: migration moves, candle rollovers (with news and
     * the daily treasury top-up), limit-order sweep, and (when {@code s}
     * is non-null) mining. {@code s} is null for a dry run.
     */
    public static void step(@Nullable MinecraftServer s, ExchangeData d, long now, RandomSource r) {
        // High and low take the new price before candles() closes with it, and the same price
        // opens the next candle.
        for (ExchangeData.Quote q : d.quotes.values()) {
            move(q, r);
            q.high = Math.max(q.high, q.price);
            q.low = Math.min(q.low, q.price);
            q.hHigh = Math.max(q.hHigh, q.price);
            q.hLow = Math.min(q.hLow, q.price);
        }
        candles(d, now, r);
        sweep(s, d, now);
        if (s != null) Mining.tick(s, d, now);
        d.setDirty();
    }

    /**
     * Roll hourly and daily candles when the game clock crosses each
     * boundary.
     */
    private static void candles(ExchangeData d, long now, RandomSource r) {
        long hour = now / HOUR_TICKS, day = now / DAY_TICKS;
        // A negative index marks the clock as not yet started.
        if (d.hourIndex < 0) {
            // First tick seen: start counting from here, do not roll.
            d.hourIndex = hour;
            d.dayIndex = day;
            return;
        }
        // A jump over several hours or days still rolls a single candle.
        if (hour != d.hourIndex) {
            d.hourIndex = hour;
            for (ExchangeData.Quote q : d.quotes.values()) {
                q.hours.addLast(ExchangeData.candle(q.hOpen, q.hHigh, q.hLow, q.price, q.hVol));
                while (q.hours.size() > ExchangeData.HOURS) q.hours.removeFirst();
                q.hLow = q.hHigh = q.hOpen = q.price;
                q.hVol = 0;
            }
            News.roll(d, now, r);
        }
        if (day != d.dayIndex) {
            d.dayIndex = day;
            // Daily treasury top-up.
            long daily = Config.EXCHANGE_TREASURY_DAILY.get();
            if (daily > 0) d.addTreasury(daily);
            for (ExchangeData.Quote q : d.quotes.values()) {
                q.days.addLast(ExchangeData.candle(q.open, q.high, q.low, q.price, q.volume));
                while (q.days.size() > ExchangeData.DAYS) q.days.removeFirst();
                // The new close recentres the daily band.
                q.low = q.high = q.open = q.prevClose = q.price;
                q.volume = 0;
            }
        }
    }

    // ---- matching and fills ----

    /**
     * One fill of a priced plan: a resting player order, or a treasury
     * maker's ladder level when {@code maker} is null.
     */
    public record Fill(@Nullable ExchangeData.Order maker, long qty, long price) {
    }

    /**
     * Price every fill an order for {@code qty} would take without
     * committing, in walk order: resting orders best price first then
     * older first, interleaved with the treasury makers, repricing as
     * their stock moves. Stops at {@code limit} (0 = market) or when
     * nothing remains. {@code self} excludes that player's own orders, so
     * a trade cannot cross itself.
     */
    public static List<Fill> plan(ExchangeData d, ExchangeData.Quote q, boolean buy,
                                  long qty, long limit, @Nullable UUID self) {
        return plan(d, q, buy, qty, limit, self, false);
    }

    /**
     * {@code plan}, optionally against the treasury makers only, leaving
     * out the player book.
     */
    static List<Fill> plan(ExchangeData d, ExchangeData.Quote q, boolean buy,
                           long qty, long limit, @Nullable UUID self, boolean makerOnly) {
        // Players: live orders on the other side.
        List<ExchangeData.Order> book = new ArrayList<>();
        if (!makerOnly) for (ExchangeData.Order o : d.orders) {
            if (o.sym.equals(q.listing.sym()) && o.buy != buy && o.left() > 0
                    && (self == null || !o.owner.equals(self))) book.add(o);
        }
        Comparator<ExchangeData.Order> best = buy
                ? Comparator.<ExchangeData.Order>comparingLong(o -> o.limit)
                : Comparator.<ExchangeData.Order>comparingLong(o -> -o.limit);
        // Time and then the unique id break ties, so the walk order is fixed.
        book.sort(best.thenComparingLong(o -> o.time).thenComparingLong(o -> o.id));

        List<Fill> out = new ArrayList<>();
        long left = qty, levelLeft = mmSize(q, 0), stock = q.stock;
        // The makers' bids are paid from the treasury, so a sell only
        // fills what it can cover; budget in pips.
        long budget = buy ? Long.MAX_VALUE : Math.max(0L, d.treasury()) * Listing.PIPS_PER_CENT;
        int bi = 0, level = 0;
        while (left > 0) {
            ExchangeData.Order o = bi < book.size() ? book.get(bi) : null;
            long chunk = 0, mm = -1;
            // Past MAX_LEVELS, mm stays -1, so only resting player orders can still fill.
            if (level < MAX_LEVELS) {
                // A buy may take at most what is stocked, keeping one unit.
                chunk = Math.min(left, buy ? Math.min(levelLeft, stock - 1) : levelLeft);
                // The chunk is priced at the stock it would leave behind, so it pays its own
                // impact.
                if (chunk > 0) mm = makerPrice(d, q, buy, level,
                        buy ? stock - chunk : stock + chunk);
                // Shrink a maker bid's chunk until its payout fits the
                // remaining budget.
                if (mm > 0 && !buy) {
                    // Largest chunk whose payout fits, split into quotient and remainder so the
                    // budget is never multiplied by the scale directly. The loop then steps down
                    // one unit at a time until value() at this price is within budget.
                    for (chunk = Math.min(chunk, budget / mm * q.listing.scale()
                            + (budget % mm) * q.listing.scale() / mm);
                         chunk > 0 && q.listing.value(chunk, mm) > budget; chunk -= 1) ;
                    if (chunk <= 0) mm = -1;
                }
            }
            // A player order goes first when its price is at least as
            // good as the makers'.
            boolean player = o != null && (mm < 0
                    || (buy ? o.limit <= mm : o.limit >= mm));
            long p = player ? o.limit : mm;
            // A price of -1 means neither side can fill. A limit of 0 is a market order and never
            // stops the walk.
            if (p < 0 || (limit > 0 && (buy ? p > limit : p < limit))) break;
            if (player) {
                // Only the last fill can take part of an order, since left then reaches zero.
                long n = Math.min(left, o.left());
                out.add(new Fill(o, n, p));
                left -= n;
                bi++;
            } else {
                out.add(new Fill(null, chunk, p));
                left -= chunk;
                levelLeft -= chunk;
                stock += buy ? -chunk : chunk;
                if (!buy) budget -= q.listing.value(chunk, p);
                // What is left of a level carries into the next pass. Once a level is empty, the
                // next one is larger by one size-unit.
                if (levelLeft <= 0) levelLeft = mmSize(q, ++level);
            }
        }
        return out;
    }

    private static long filled(List<Fill> fills) {
        long n = 0;
        for (Fill f : fills) n += f.qty;
        return n;
    }

    private static long pips(Listing l, List<Fill> fills) {
        long v = 0;
        for (Fill f : fills) v += l.value(f.qty, f.price);
        return v;
    }

    // ---- player-facing actions ----

    /**
     * Outcome of an exchange action with a message for the player.
     */
    public record Answer(boolean ok, Component msg) {
    }

    private static Answer bad(String key, Object... args) {
        return new Answer(false, Component.translatable(
                "os.laptopmod.exchange.msg." + key, args).withStyle(ChatFormatting.RED));
    }

    private static Answer good(String key, Object... args) {
        return new Answer(true, Component.translatable(
                "os.laptopmod.exchange.msg." + key, args).withStyle(ChatFormatting.GREEN));
    }

    /**
     * Day numbers for bank history start at 1.
     */
    private static long day(long now) {
        return now / Market.DAY_TICKS + 1;
    }

    private static long balance(MinecraftServer s, UUID who, String name) {
        return BankData.get(s).account(who, name).balance;
    }

    /**
     * Place an order of {@code qty} units crossing against the resting
     * book and the treasury makers, with {@code limit} in pips
     * (0 = market). Whatever a limit order does not fill at once rests
     * until it crosses, is cancelled or lapses; a resting buy holds its
     * cash in escrow.
     */
    public static Answer order(MinecraftServer s, ExchangeData d, UUID who, String name,
                               Listing l, boolean buy, long qty, long limit) {
        long now = s.overworld().getGameTime();
        d.name(who, name);
        ExchangeData.Quote q = d.quote(l.sym());
        if (q == null || qty <= 0) return bad("bad_qty");
        // At most one million units, in the listing's scale.
        if (qty > 1_000_000L * l.scale()) return bad("too_big");

        int open = 0;
        for (ExchangeData.Order o : d.orders) if (o.owner.equals(who)) open++;
        // Only limit orders count against the cap, since a market order never rests.
        if (limit > 0 && open >= MAX_OPEN_ORDERS)
            return bad("too_many", MAX_OPEN_ORDERS);

        long rest = 0, got;
        if (!buy) {
            // Only available holdings can be sold.
            if (d.available(who, l.sym()) < qty)
                return bad("not_enough", l.units(d.available(who, l.sym())), l.sym());
        }
        // A limit cannot sit outside the daily band; market orders are
        // exempt.
        if (limit > 0 && (limit < bandLow(q) || limit > bandHigh(q)))
            return bad("price_band", Listing.price(bandLow(q)),
                    Listing.price(bandHigh(q)));
        List<Fill> fills = Market.plan(d, q, buy, qty, limit, who);
        got = filled(fills);
        rest = qty - got;
        // A market order with no fill fails. A limit order with no fill rests whole.
        if (got == 0 && limit == 0) return bad("no_liquidity", l.sym());

        long pips = pips(l, fills);
        BankData bank = BankData.get(s);
        if (buy) {
            long cents = centsUp(pips), fee = fee(cents);
            // Escrow is the worst-case cost of the rest at its limit, plus its fee and
            // ESCROW_SPARE. For example, 123456 pips round up to 1235 cents; at 30 bp the fee is
            // 3, so 1243 is held.
            long escrow = limit > 0 && rest > 0
                    ? centsUp(l.value(rest, limit)) + fee(centsUp(l.value(rest, limit))) + ESCROW_SPARE
                    : 0L;
            long need = Math.addExact(got > 0 ? cents + fee : 0, escrow);
            // Fill cost and escrow are checked together before anything is booked, so a short
            // balance changes nothing.
            if (balance(s, who, name) < need) return bad("too_little", Money.format(need));
            if (got > 0)
                bank.book(who, name, -(cents + fee), day(now), "bank.history.exchange_buy",
                        l.sym() + " " + l.units(got) + " @ " + Listing.price(pips * l.scale() / got));
            if (got > 0) {
                ExchangeData.Holding h = d.holding(who, l.sym());
                h.qty += got;
                // The cost basis is in pips and includes the fee.
                h.cost += (cents + fee) * Listing.PIPS_PER_CENT;
                // Price impact is applied once for the whole order, after
                // all fills have settled.
                long before = q.stock, priceBefore = q.price, paidOut = 0L;
                for (Fill f : fills) paidOut += settleMaker(s, d, q, f, now, true);
                after(q, before, priceBefore);
                // The treasury keeps the buyer's cents and fee, less what was paid out to resting
                // sellers.
                d.addTreasury(cents + fee - paidOut);
                addFill(d, who, l, true, got, pips, fee, now);
            }
            if (escrow > 0) {
                // The order is stored with the full qty and got already marked filled, so only the
                // rest remains open.
                ExchangeData.Order o = rest(d, who, name, l, true, qty, got, limit, now);
                o.escrow = escrow;
                bank.book(who, name, -escrow, day(now), "bank.history.exchange_hold",
                        "#" + o.id + " " + l.sym());
            }
        } else {
            long cents = centsDown(pips), fee = fee(cents);
            if (got > 0) {
                long payout = Math.max(0, cents - fee);
                bank.book(who, name, payout, day(now), "bank.history.exchange_sell",
                        l.sym() + " " + l.units(got) + " @ " + Listing.price(pips * l.scale() / got));
                reduce(d.holding(who, l.sym()), got);
                long before = q.stock, priceBefore = q.price, paidIn = 0L;
                for (Fill f : fills) paidIn += settleMaker(s, d, q, f, now, false);
                after(q, before, priceBefore);
                // The treasury receives the escrow taken from resting buyers and pays the seller's
                // payout.
                d.addTreasury(paidIn - payout);
                addFill(d, who, l, false, got, pips, fee, now);
            }
            if (limit > 0 && rest > 0)
                rest(d, who, name, l, false, qty, got, limit, now);
        }
        d.setDirty();

        // Reached only by a limit order, since a market order without fills has already returned.
        if (got == 0) return good("resting", buy ? sideBuy() : sideSell(), l.units(qty), l.sym(), Listing.price(limit));
        // Average per unit is total pips times scale over quantity.
        String avg = Listing.price(pips * l.scale() / got);
        if (rest > 0 && limit > 0) return good("partial_resting", l.units(got), l.sym(), avg, l.units(rest));
        if (rest > 0) return good("partial", l.units(got), l.sym(), avg, l.units(rest));
        return good(buy ? "bought" : "sold", l.units(got), l.sym(), avg);
    }

    private static Component sideBuy() {
        return Component.translatable("os.laptopmod.exchange.buy");
    }

    private static Component sideSell() {
        return Component.translatable("os.laptopmod.exchange.sell");
    }

    private static ExchangeData.Order rest(ExchangeData d, UUID who, String name, Listing l,
                                           boolean buy, long qty, long got, long limit, long now) {
        ExchangeData.Order o = new ExchangeData.Order();
        // Ids come from a counter, so they are unique and break ties in the book.
        o.id = d.nextOrder++;
        o.owner = who;
        o.name = name;
        o.sym = l.sym();
        o.buy = buy;
        o.qty = qty;
        o.filled = got;
        o.limit = limit;
        o.time = now;
        // Seven days are 168000 ticks.
        o.expires = now + ORDER_DAYS * DAY_TICKS;
        d.orders.add(o);
        return o;
    }

    /**
     * Shrink a holding by {@code n} units at its average cost.
     */
    private static void reduce(ExchangeData.Holding h, long n) {
        // Removing more than is held clamps at the holding. Selling 4 of 10 units costing 1000
        // leaves 6 costing 600, and selling the last unit removes all remaining cost.
        if (h.qty <= 0) return;
        long k = Math.min(n, h.qty);
        h.cost -= mulDiv(h.cost, k, h.qty);
        h.qty -= k;
    }

    private static void addFill(ExchangeData d, UUID who, Listing l, boolean buy,
                                long qty, long pips, long fee, long now) {
        CompoundTag f = new CompoundTag();
        f.putLong("t", now);
        f.putString("s", l.sym());
        f.putBoolean("b", buy);
        f.putLong("q", qty);
        f.putLong("p", qty == 0 ? 0 : pips * l.scale() / qty);
        f.putLong("fee", fee);
        d.addFill(who, f);
    }

    private static void tape(ExchangeData d, ExchangeData.Quote q, boolean buy, long qty,
                             long price, long now) {
        CompoundTag t = new CompoundTag();
        t.putLong("t", now);
        t.putString("s", q.listing.sym());
        t.putBoolean("b", buy);
        t.putLong("q", qty);
        t.putLong("p", price);
        // The tape holds the newest entry first, capped at 30.
        d.tape.add(0, t);
        while (d.tape.size() > ExchangeData.TAPE) d.tape.remove(d.tape.size() - 1);
    }

    /**
     * Settle one fill. A player order is booked through
     * {@link #makerFilled} and its moved cents are returned for the
     * caller to balance against the treasury; a maker fill adjusts the
     * stock. The trade is recorded on the quote and the tape, while the
     * spot price is kept; it moves through {@link #after} once the whole
     * order has settled.
     */
    private static long settleMaker(@Nullable MinecraftServer s, ExchangeData d, ExchangeData.Quote q,
                                    Fill f, long now, boolean takerBuys) {
        ExchangeData.Order o = f.maker;
        // The spot price is saved and restored after trade(), so fills record volume and candles
        // without moving the price. Impact comes later through after().
        long moved = 0, impact = takerBuys ? -f.qty : f.qty, price = q.price;
        if (o != null) {
            moved = makerFilled(s, d, o, f.qty, f.price, now);
        } else {
            // Maker fills move the stock, never below one unit.
            q.stock = Math.max(1, q.stock + impact);
        }
        q.trade(f.price, f.qty);
        q.price = price;
        tape(d, q, takerBuys, f.qty, f.price, now);
        return moved;
    }

    /**
     * Apply a pending stock change to the live quote in one step,
     * repricing from the state before the order.
     */
    private static void after(ExchangeData.Quote q, long stockBefore, long priceBefore) {
        // Only maker fills change stock, so an order filled by players alone leaves the price
        // alone.
        if (q.stock == stockBefore) return;
        long stockAfter = q.stock;
        // Rewind to the stock and price before the order, so restock scales from the fair value
        // before it. For example, fair 1000 before and 1100 after turns a price of 1050 into 1155.
        q.stock = stockBefore;
        q.price = priceBefore;
        Market.restock(q, stockAfter);
    }

    /**
     * Book a fill on a resting player order; returns the cents moved:
     * escrow taken for a buy, payout made for a sell.
     */
    private static long makerFilled(@Nullable MinecraftServer s, ExchangeData d,
                                    ExchangeData.Order o, long n, long price, long now) {
        Listing l = Listing.get(o.sym);
        long pips = l.value(n, price), moved;
        o.filled += n;
        if (o.buy) {
            long cents = centsUp(pips), fee = fee(cents);
            // Capped at the remaining escrow, so the escrow never goes negative.
            moved = Math.min(o.escrow, cents + fee);
            o.escrow -= moved;
            ExchangeData.Holding h = d.holding(o.owner, o.sym);
            h.qty += n;
            h.cost += (cents + fee) * Listing.PIPS_PER_CENT;
            addFill(d, o.owner, l, true, n, pips, fee, now);
        } else {
            long cents = centsDown(pips), fee = fee(cents);
            moved = Math.max(0, cents - fee);
            // In a dry run no cash is credited, but holdings, fill history and the order still
            // change.
            if (s != null)
                BankData.get(s).book(o.owner, o.name, moved, day(now),
                        "bank.history.exchange_sell", o.sym + " " + l.units(n) + " @ " + Listing.price(price));
            reduce(d.holding(o.owner, o.sym), n);
            addFill(d, o.owner, l, false, n, pips, fee, now);
        }
        // Closing a fully filled buy refunds whatever escrow is left.
        if (o.left() <= 0) close(s, d, o, now);
        notify(s, o, n, price);
        return moved;
    }

    private static void close(@Nullable MinecraftServer s, ExchangeData d,
                              ExchangeData.Order o, long now) {
        d.orders.remove(o);
        // Escrow is refunded only when there is a server; it is zeroed either way.
        if (o.buy && o.escrow > 0 && s != null)
            BankData.get(s).book(o.owner, o.name, o.escrow, day(now),
                    "bank.history.exchange_release", "#" + o.id + " " + o.sym);
        o.escrow = 0;
    }

    private static void notify(@Nullable MinecraftServer s, ExchangeData.Order o, long n, long price) {
        if (s == null) return;
        Listing l = Listing.get(o.sym);
        Notifications.post(s, o.owner, "exchange",
                Component.translatable("os.laptopmod.notify.exchange.filled",
                        Component.translatable(o.buy ? "os.laptopmod.exchange.buy" : "os.laptopmod.exchange.sell"),
                        l.units(n), o.sym, Listing.price(price)),
                Notifications.Severity.INFO);
        ServerPlayer p = s.getPlayerList().getPlayer(o.owner);
        if (p == null) return;
        p.displayClientMessage(Component.translatable("message.laptopmod.exchange.filled",
                Component.translatable(o.buy ? "os.laptopmod.exchange.buy" : "os.laptopmod.exchange.sell"),
                l.units(n), o.sym, Listing.price(price)).withStyle(ChatFormatting.AQUA), true);
    }

    /**
     * Resting orders each step: expired ones are closed and their escrow
     * released; the rest fill at their limit against up to
     * {@link #LEVELS} maker levels when the makers cross them. A sell
     * the treasury cannot pay for waits.
     */
    private static void sweep(@Nullable MinecraftServer s, ExchangeData d, long now) {
        // Iterates a copy, since close and makerFilled remove orders from the list.
        for (ExchangeData.Order o : new ArrayList<>(d.orders)) {
            ExchangeData.Quote q = d.quote(o.sym);
            if (q == null) continue;
            if (now >= o.expires) {
                close(s, d, o, now);
                continue;
            }
            long depth = 0;
            // Levels 0 to 4 hold 1+2+3+4+5 = 15 size-units.
            for (int i = 0; i < LEVELS; i++) depth += mmSize(q, i);
            long n = 0;
            // Makers only and at the order's limit, so it fills only where a maker quote crosses
            // it.
            for (Fill f : Market.plan(d, q, o.buy, Math.min(o.left(), depth), o.limit, null, true)) n += f.qty;
            if (n <= 0) continue;
            // A sell whose payout no longer fits the treasury waits.
            if (!o.buy && Math.max(0, centsDown(Listing.get(o.sym).value(n, o.limit))
                    - fee(centsDown(Listing.get(o.sym).value(n, o.limit)))) > d.treasury()) continue;
            long before = q.stock, priceBefore = q.price;
            q.stock = Math.max(1, q.stock + (o.buy ? -n : n));
            // The fill is booked at the order's limit, not at the maker's quote.
            long moved = makerFilled(s, d, o, n, o.limit, now);
            // A buy's escrow flows into the treasury; a sell's payout comes out of it.
            d.addTreasury(o.buy ? moved : -moved);
            q.trade(o.limit, n);
            q.price = priceBefore;
            after(q, before, priceBefore);
            // The tape records the makers' side, which is opposite to the order.
            tape(d, q, !o.buy, n, o.limit, now);
        }
    }

    // ---- the ATM's money path ----

    /**
     * Cost of buying (playerBuys) or revenue of selling {@code n}
     * emeralds, in bank cents, or -1 when the market cannot move n.
     */
    public static long emeraldQuote(ExchangeData d, long n, boolean playerBuys) {
        if (n <= 0) return 0;
        ExchangeData.Quote q = d.quote("EMR");
        if (q == null) return -1;
        List<Fill> fills = plan(d, q, playerBuys, n, 0, null, true);
        // All or nothing: a partial fill is quoted as -1.
        if (filled(fills) < n) return -1;
        long pips = pips(q.listing, fills);
        if (playerBuys) {
            long cents = centsUp(pips);
            return cents + fee(cents);
        }
        long cents = centsDown(pips);
        return Math.max(0, cents - fee(cents));
    }

    /**
     * Execute the trade (money already handled by the caller),
     * walking the ladder and moving the price. Returns the bank-cent
     * value moved, or the quote's result when it is not positive.
     */
    public static long emeraldTrade(MinecraftServer s, ExchangeData d, long n, boolean playerBuys) {
        long cents = emeraldQuote(d, n, playerBuys);
        if (cents <= 0) return cents;
        ExchangeData.Quote q = d.quote("EMR");
        long now = s.overworld().getGameTime();
        // Planned on the same state as the quote, so these fills match the quoted cents.
        List<Fill> fills = plan(d, q, playerBuys, n, 0, null, true);
        long before = q.stock, priceBefore = q.price;
        for (Fill f : fills) settleMaker(s, d, q, f, now, playerBuys);
        after(q, before, priceBefore);
        // Maker-only fills return no moved cents, so the treasury nets the full quote, fee
        // included.
        d.addTreasury(playerBuys ? cents : -cents);
        d.setDirty();
        return cents;
    }

    /**
     * Cancel a resting order of the player's own.
     */
    public static Answer cancel(MinecraftServer s, ExchangeData d, UUID who, long id) {
        for (ExchangeData.Order o : d.orders) {
            if (o.id == id) {
                // Only the owner may cancel; close refunds any escrow.
                if (!o.owner.equals(who)) return bad("not_yours");
                close(s, d, o, s.overworld().getGameTime());
                d.setDirty();
                return good("cancelled", id);
            }
        }
        return bad("no_order", id);
    }
}
