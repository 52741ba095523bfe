/*
 * Runs a simulated exchange: every 100 ticks, tick calls step, which moves each quote's log price
 * toward a fair price set by stock versus target. step then extends running highs and lows, closes
 * hourly and daily candles, and fills resting limit orders against a synthetic ladder. A player
 * order goes through order: plan walks opposite player limits and ladder levels without side
 * effects, then order books cents in BankData, updates holdings and settles each maker through
 * settleMaker. Any unfilled limit remainder rests in ExchangeData.orders, with cents escrowed for
 * buys. All mutable state lives in ExchangeData and BankData, and step marks the data dirty once
 * per run.
 */
package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.exchange.ExchangeData.Holding;
import com.ralberen.laptopmod.exchange.ExchangeData.Order;
import com.ralberen.laptopmod.exchange.ExchangeData.Quote;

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

/** Биржа: котировки блуждают вокруг справедливой цены, копятся часовые
 *  и дневные свечи, лимитки игроков встречаются с искусственным
 *  стаканом биржи. */
public final class Market {
    /** Шаг котировки, тиков (раз в 5 с). */
    public static final int STEP_TICKS = 100;
    /** Шагов в течение суток: 240 × 100 тиков = сутки. Волатильность
     *  задана на сутки и делится на √шагов. */
    public static final int STEPS_PER_DAY = 240;
    /**
     * 240 × 100 / 24 = 1000 ticks per candle hour, and seedHistory's perHour of 10 steps matches
     * it; DAY_TICKS equals 240 × 100.
     */
    public static final int HOUR_TICKS = STEPS_PER_DAY * STEP_TICKS / 24;
    public static final int DAY_TICKS = 24000;

    /** Искусственные уровни книги.
     *  LEVELS — глубина, встречающая лимитки при обходе книги.
     *  MAX — потолок расширения: когда уровень выбран, открывается
     *  следующий. */
    public static final int LEVELS = 5;
    /**
     * Only plan uses this cap, walking levels 0 to 19; sweep looks at just the first LEVELS
     * levels.
     */
    public static final int MAX_LEVELS = 20;

    /** Потолок открытых заявок игрока для новой лимитки. */
    public static final int MAX_OPEN_ORDERS = 20;

    /** Полуспред в б.п. (25 = ±0.25% от цены). */
    public static final int HALF_SPREAD_BP = 25;
    /** Шаг следующих уровней стакана в б.п. (следующий — 55 б.п. и т.д.). */
    public static final int LEVEL_STEP_BP = 30;
    /** Nominal value of one ladder level; mmSize converts it into units
     *  at the current price. */
    public static final long LEVEL_VALUE = 250_000L;

    /** Дней до смерти лимитки — ордер не пролежит книгу вечно. */
    public static final long ORDER_DAYS = 7;

    /** Запас к резерву покупки, центы. */
    private static final long ESCROW_SPARE = 5;

    /**
     * Static-only holder; all state is passed in as ExchangeData.
     */
    private Market() {}

    public static ExchangeData data(MinecraftServer server) {
        return ExchangeData.get(server);
    }

    // ── котировка ────────────────────────────────────────────────────

    /** Справедливая цена: база, сдвинутая отношением целевого запаса
     *  к текущему (степень 0.4, в пределах ×0.3…×4). */
    public static long fair(Quote q) {
        // Stock is floored at 1 so an empty stock cannot divide by zero. Example: target 1000,
        // stock 500 gives ratio 2, 2^0.4 ≈ 1.32, so a base of 10000 gives a fair price of about
        // 13195.
        double ratio = (double) q.listing.target() / Math.max(1L, q.stock);
        double f = Math.max(0.30, Math.min(4.0, Math.pow(ratio, 0.4)));
        return Math.max(1, Math.round(q.listing.base() * f));
    }

    /** Один шаг: лог-цена тянется к справедливой плюс гауссов шум,
     *  запас возвращается к целевому. */
    static void move(Quote q, RandomSource r) {
        Listing l = q.listing;
        // Per-step sigma is the daily volatility over √240 ≈ 15.5; volBp 300 gives about 0.0019 in
        // log price per step.
        double sigma = l.volBp() / 10_000.0 / Math.sqrt(STEPS_PER_DAY);
        double lp = Math.log(q.price);
        double lf = Math.log(fair(q));
        // Closes 3% of the log gap to fair price each step, so price reverts rather than drifting
        // freely.
        lp += 0.03 * (lf - lp) + sigma * r.nextGaussian();
        // Clamps price to [max(10, base/20), base×20]; base 1000 gives the range 50 to 20000.
        q.price = Math.max(Math.max(10, l.base() / 20), Math.min(l.base() * 20, Math.round(Math.exp(lp))));

        long gap = l.target() - q.stock;
        // Stock closes 1/250 of its gap to target, and at least one unit per step. For a gap of
        // 100, 100/250 truncates to 0, so the max/min forces a step of +1 (or −1 for a gap of
        // −100).
        q.stock += gap == 0 ? 0 : (gap > 0 ? Math.max(1, gap / 250) : Math.min(-1, gap / 250));
    }

    /** Сид-история: 30 дней шагов — дневные свечи, плюс часовые свечи
     *  за последние 48 часов → сетка есть сразу. */
    static void seedHistory(Quote q, RandomSource r) {
        int hoursKept = 48;
        // 30 days × 240 steps = 7200 simulated steps, producing 30 daily candles.
        int steps = STEPS_PER_DAY * 30;
        int perHour = 10;
        long dO = q.price, dH = dO, dL = dO, dV = 0;
        long hO = dO, hH = dO, hL = dO, hV = 0;
        for (int s = 0; s < steps; s++) {
            move(q, r);
            long p = q.price;
            dH = Math.max(dH, p);
            dL = Math.min(dL, p);
            hH = Math.max(hH, p);
            hL = Math.min(hL, p);
            // Synthetic per-step volume is 0.4% to 1% of the target stock.
            long v = Math.max(0, Math.round(q.listing.target() * (0.004 + 0.006 * r.nextDouble())));
            dV += v;
            hV += v;
            if ((s + 1) % perHour == 0) {
                // Keeps an hourly candle only when fewer than 480 steps remain after it. The hours
                // ending at s = 6729 through 7199 qualify, exactly 48 candles.
                if (steps - s - 1 < hoursKept * perHour) {
                    q.hours.addLast(ExchangeData.candle(hO, hH, hL, p, hV));
                }
                hO = hH = hL = p;
                hV = 0;
            }
            if ((s + 1) % STEPS_PER_DAY == 0) {
                q.days.addLast(ExchangeData.candle(dO, dH, dL, p, dV));
                dO = dH = dL = p;
                dV = 0;
            }
        }
        long price = q.price;
        // Resets the live day and hour fields to the final price so trading starts a fresh candle.
        // Stock goes back to target because the seeding moves changed it.
        q.hLow = q.hHigh = q.hOpen = q.low = q.high = q.open = q.prevClose = price;
        q.hVol = q.volume = 0;
        q.stock = q.listing.target();
    }

    /** Цена i-го уровня искусственного стакана от текущей цены;
     *  аск округляется вверх. */
    public static long mmPrice(Quote q, boolean ask, int level) {
        // Offset is 25 + 30×level basis points. At price 10000, level 0 gives ask 10025 and bid
        // 9975, and level 2 (85 bp) gives ask 10085. Adding 9999 before dividing rounds the ask
        // up.
        long bp = HALF_SPREAD_BP + (long) LEVEL_STEP_BP * level;
        return ask
            ? Math.max(2, (q.price * (10_000 + bp) + 9999) / 10_000)
            : Math.max(1, q.price * (10_000 - bp) / 10_000);
    }

    /** Глубина одного уровня в штуках: LEVEL_VALUE по текущей цене,
     *  растёт с номером уровня. */
    public static long mmSize(Quote q, int level) {
        // Example: LEVEL_VALUE 250000 × scale 100 / price 10000 = 2500 units at level 0, 5000 at
        // level 1 and 7500 at level 2. The floor of 1 keeps a high price from giving zero depth.
        long unit = Math.max(1, LEVEL_VALUE * q.listing.scale()/Math.max(1L, q.price));
        return unit * (long) (level + 1);
    }

    // ── комиссия ─────────────────────────────────────────────────────

    /** Комиссия биржи с оборота заявки, центы; не меньше цента, если
     *  комиссия включена. */
    public static long fee(long cents) {
        int bp = Config.EXCHANGE_FEE_BP.get();
        // With 10 bp, 12345 cents pays 12; a nonzero fee is never below one cent, and zero cents
        // or a zero rate pays nothing.
        return bp > 0 && cents > 0 ? Math.max(1, cents * bp / 10_000) : 0;
    }

    /** Пипсы → центы, дробный остаток вверх. */
    private static long centsUp(long pips) {
        // 100 pips make a cent here: 150 pips rounds up to 2 cents, while centsDown gives 1.
        return (pips + 100L - 1) / 100L;
    }

    /** Пипсы → центы, дробный остаток отбрасывается. */
    private static long centsDown(long pips) {
        return pips / 100L;
    }

    // ── агрегированный индекс ────────────────────────────────────────

    /** Средняя нормализованных движений (×100000 = 1.0). */
    public static long index(ExchangeData d) {
        // Coin listings are excluded. Each quote contributes price/base scaled by 100000, so price
        // 11000 on base 10000 adds 110000. With no non-coin quotes the result is 0.
        long sum = 0;
        int n = 0;
        for (Quote q : d.quotes.values()) {
            if (q.listing.coin()) continue;
            sum += q.price * 100_000 / q.listing.base();
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    /** Часовая история индекса. */
    public static long[] indexHours(ExchangeData d) {
        // Uses the shortest hourly history among non-coin quotes so every series can be aligned on
        // its newest len candles.
        int len = Integer.MAX_VALUE;
        for (Quote q : d.quotes.values()) {
            if (q.listing.coin()) continue;
            len = Math.min(len, q.hours.size());
        }
        // Still MAX_VALUE means no non-coin quote was found.
        if (len == Integer.MAX_VALUE) return new long[0];
        long[] out = new long[len];
        int n = 0;
        for (Quote q : d.quotes.values()) {
            if (q.listing.coin()) continue;
            // Copied into a list for indexed access to the tail.
            List<long[]> h = new ArrayList<>(q.hours);
            for (int i = 0; i < len; i++) {
                // Reads slot 3 of each of the newest len candles and normalises it the same way
                // index does.
                out[i] += h.get(h.size() - len + i)[3] * 100_000 / q.listing.base();
            }
            n++;
        }
        for (int i = 0; i < len; i++) out[i] /= Math.max(1, n);
        return out;
    }

    /** Агрегированный prev close — вчерашняя точка индекса. */
    public static long indexPrevClose(ExchangeData d) {
        // prevClose is set at each day rollover in candles and by seedHistory, so this is the
        // index as of the last daily close.
        long sum = 0;
        int n = 0;
        for (Quote q : d.quotes.values()) {
            if (q.listing.coin()) continue;
            sum += q.prevClose * 100_000 / q.listing.base();
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    // ── тик ──────────────────────────────────────────────────────────

    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Runs only on game times that are exact multiples of 100.
        if (now % STEP_TICKS != 0) return;
        ExchangeData d = data(server);
        step(server, d, now, server.overworld().getRandom());
    }

    /** Один такт рынка.
     *  server == null — без мира: банк не трогается, майнинг не идёт. */
    static void step(
        @Nullable MinecraftServer server, ExchangeData d, long now, RandomSource r
    ) {
        // Prices move before candles are closed, so a closing candle already includes this step's
        // price.
        for (Quote q : d.quotes.values()) {
            move(q, r);
            q.high = Math.max(q.high, q.price);
            q.low = Math.min(q.low, q.price);
            q.hHigh = Math.max(q.hHigh, q.price);
            q.hLow = Math.min(q.hLow, q.price);
        }
        candles(d, now, r);
        // Sweep runs after the moves, so resting limits are checked against the new ladder prices.
        sweep(server, d, now);
        if (server != null) Mining.tick(server, d, now);
        d.setDirty();
    }

    private static void candles(ExchangeData d, long now, RandomSource r) {
        // hour counts 1000-tick blocks and day counts 24000-tick blocks of absolute game time.
        long hour = now / HOUR_TICKS;
        long day = now / DAY_TICKS;
        // The first run after load only records the current hour and day, so no candle is closed
        // from stale fields.
        if (d.hourIndex < 0) {
            d.hourIndex = hour;
            d.dayIndex = day;
            return;
        }
        // On an hour change, each quote closes a candle at the current price, trims its history to
        // 48 and restarts the hour. News.roll runs once per hour change.
        if (hour != d.hourIndex) {
            d.hourIndex = hour;
            for (Quote q : d.quotes.values()) {
                q.hours.addLast(ExchangeData.candle(q.hOpen, q.hHigh, q.hLow, q.price, q.hVol));
                while (q.hours.size() > 48) q.hours.removeFirst();
                q.hLow = q.hHigh = q.hOpen = q.price;
                q.hVol = 0;
            }
            News.roll(d, now, r);
        }
        // On a day change, each quote closes a daily candle (history kept to 30), and the current
        // price becomes both the new open and prevClose.
        if (day != d.dayIndex) {
            d.dayIndex = day;
            for (Quote q : d.quotes.values()) {
                q.days.addLast(ExchangeData.candle(q.open, q.high, q.low, q.price, q.volume));
                while (q.days.size() > 30) q.days.removeFirst();
                q.low = q.high = q.open = q.prevClose = q.price;
                q.volume = 0;
            }
        }
    }

    // ── сделка ───────────────────────────────────────────────────────

    /** Одна встречная часть заявки: maker == null — сторона самой биржи
     *  (уровень авто-выпуска). */
    public record Fill(@Nullable Order maker, long qty, long price) {}

    /** Прогон заявки по книге без побочных эффектов: лимитки других
     *  игроков и уровни биржи идут по лучшей цене, большая заявка
     *  проходит лесенкой. При равной цене первым идёт игрок. */
    public static List<Fill> plan(
        ExchangeData d, Quote q, boolean buy, long qty, long limit, @Nullable UUID self
    ) {
        // Book holds only opposite-side orders on this symbol with quantity left. The taker's own
        // orders are left out so a player cannot trade with themselves.
        List<Order> book = new ArrayList<>();
        for (Order o : d.orders) {
            if (o.sym.equals(q.listing.sym()) && o.buy != buy && o.left() > 0
                && (self == null || !o.owner.equals(self))) book.add(o);
        }
        // A buyer takes the lowest limits first and a seller the highest; ties go to the older
        // order, then the lower id.
        Comparator<Order> best = buy
            ? Comparator.<Order>comparingLong(o -> o.limit)
            : Comparator.<Order>comparingLong(o -> -o.limit);
        book.sort(best.thenComparingLong(o -> o.time).thenComparingLong(o -> o.id));

        List<Fill> out = new ArrayList<>();
        long left = qty;
        long levelLeft = mmSize(q, 0);
        // Buying from the ladder may lower stock only to 1, never to 0.
        long stockLeft = Math.max(0, q.stock - 1);
        int bi = 0;
        int level = 0;
        while (left > 0) {
            Order o = bi < book.size() ? book.get(bi) : null;
            // Ladder levels stay open up to MAX_LEVELS. Buys also need stock left, while sells
            // into the ladder are not bounded by stock.
            boolean mmOpen = level < MAX_LEVELS && (!buy || stockLeft > 0);
            long mm = mmOpen ? mmPrice(q, buy, level) : -1;
            // On equal prices the player order wins (<= for buys, >= for sells).
            boolean player = o != null && (mm < 0 || (buy ? o.limit <= mm : o.limit >= mm));
            long p = player ? o.limit : mm;
            // Stops when no source remains or the next price is beyond the limit. A limit of 0
            // means no price cap.
            if (p < 0 || (limit > 0 && (buy ? p > limit : p < limit))) break;
            if (player) {
                // Each player order is visited once; a partial take only happens when it completes
                // the taker, so the loop ends anyway.
                long n = Math.min(left, o.left());
                out.add(new Fill(o, n, p));
                left -= n;
                bi++;
            } else {
                // Example: price 10000, scale 100, ample stock, market buy of 3000. The first fill
                // is 2500 at 10025; the level is then exhausted, and level 1 gives 500 at 10055.
                long n = Math.min(left, buy ? Math.min(levelLeft, stockLeft) : levelLeft);
                out.add(new Fill(null, n, p));
                left -= n;
                levelLeft -= n;
                if (buy) stockLeft -= n;
                // Исчерпанный уровень — открываем следующий и берём
                // со следующей цены.
                if (levelLeft == 0) {
                    level++;
                    levelLeft = mmSize(q, level);
                }
            }
        }
        return out;
    }

    private static long filled(List<Fill> fills) {
        long n = 0;
        for (Fill f : fills) n += f.qty;
        return n;
    }

    /**
     * Sums l.value per fill; order converts this pip total to cents.
     */
    private static long pips(Listing l, List<Fill> fills) {
        long v = 0;
        for (Fill f : fills) v += l.value(f.qty, f.price);
        return v;
    }

    /**
     * ok tells the caller whether the order went through; msg is red on failure and green on
     * success.
     */
    public record Answer(boolean ok, Component msg) {}

    private static Answer bad(String key, Object... args) {
        return new Answer(false,
            Component.translatable("os.laptopmod.exchange.msg." + key, args)
                .withStyle(ChatFormatting.RED));
    }

    private static Answer good(String key, Object... args) {
        return new Answer(true,
            Component.translatable("os.laptopmod.exchange.msg." + key, args)
                .withStyle(ChatFormatting.GREEN));
    }

    /**
     * Day numbers passed to the bank start at 1 for the first game day.
     */
    private static long day(long now) {
        return now / DAY_TICKS + 1;
    }

    private static long balance(MinecraftServer server, UUID who, String name) {
        return BankData.get(server).account(who, name).balance;
    }

    public static Answer order(
        MinecraftServer server, ExchangeData d, UUID who, String name,
        Listing l, boolean buy, long qty, long limit
    ) {
        long now = server.overworld().getGameTime();
        d.name(who, name);
        Quote q = d.quote(l.sym());
        if (q == null || qty <= 0) return bad("bad_qty");
        // Quantity cap is one million × scale.
        if (qty > 1_000_000L * l.scale()) return bad("too_big");
        int open = 0;
        // Counts the player's orders on every symbol, but the cap applies only to limit orders.
        for (Order o : d.orders) if (o.owner.equals(who)) open++;
        if (limit > 0 && open >= MAX_OPEN_ORDERS) return bad("too_many", MAX_OPEN_ORDERS);

        // Sell size is checked against available holdings before planning, so a short sale is
        // rejected.
        if (!buy && d.available(who, l.sym()) < qty) {
            return bad("not_enough", l.units(d.available(who, l.sym())), l.sym());
        }

        List<Fill> fills = plan(d, q, buy, qty, limit, who);
        long got = filled(fills);
        long rest = qty - got;
        // A market order with nothing to match fails. A limit order with no fill goes on to rest
        // in full.
        if (got == 0 && limit == 0) return bad("no_liquidity", l.sym());

        long pips = pips(l, fills);
        BankData bank = BankData.get(server);
        if (buy) {
            long cents = centsUp(pips);
            long fee = fee(cents);
            // Escrow covers the remainder at its limit price, plus the fee on that, plus 5 spare
            // cents. A remainder worth 1000 cents at 10 bp holds 1000 + 1 + 5 = 1006.
            long escrow = limit > 0 && rest > 0
                ? centsUp(l.value(rest, limit)) + fee(centsUp(l.value(rest, limit))) + ESCROW_SPARE : 0;
            long need = (got > 0 ? cents + fee : 0) + escrow;
            // The balance check covers the immediate cost and the escrow together and comes before
            // any booking, so a refusal changes nothing.
            if (balance(server, who, name) < need) {
                return bad("too_little", Money.format(need));
            }
            if (got > 0) {
                bank.book(who, name, -(cents + fee), day(now), "bank.history.exchange_buy",
                    l.sym() + " " + l.units(got) + " @ " + Listing.price(pips * l.scale()/got));
            }
            // Add to the holding; the cost basis includes the fee.
            if (got > 0) {
                Holding h = d.holding(who, l.sym());
                h.qty += got;
                // Cost is kept in pips (cents × 100) and includes the fee.
                h.cost += (cents + fee) * 100L;
                // Makers are settled only after the taker's cash and holding are updated.
                for (Fill f : fills) settleMaker(server, d, q, f, now, true);
                addFill(d, who, l, true, got, pips, fee, now);
            }
            if (escrow > 0) {
                // The resting order carries the full qty with got already marked filled.
                Order o = rest(d, who, name, l, true, qty, got, limit, now);
                o.escrow = escrow;
                bank.book(who, name, -escrow, day(now), "bank.history.exchange_hold", "#" + o.id + " " + l.sym());
            }
        } else {
            long cents = centsDown(pips);
            long fee = fee(cents);
            if (got > 0) {
                // The seller gets cents rounded down minus the fee, never a negative credit.
                bank.book(who, name, Math.max(0, cents - fee), day(now), "bank.history.exchange_sell",
                    l.sym() + " " + l.units(got) + " @ " + Listing.price(pips * l.scale()/got));
                // Reduce the holding by the matched qty.
                reduce(d.holding(who, l.sym()), got);
                for (Fill f : fills) settleMaker(server, d, q, f, now, false);
                addFill(d, who, l, false, got, pips, fee, now);
            }
            // A resting sell holds no cash escrow.
            if (limit > 0 && rest > 0) {
                rest(d, who, name, l, false, qty, got, limit, now);
            }
        }
        d.setDirty();

        if (got == 0) {
            // Only a limit order can reach this with got 0, because a market order with no fill
            // returned earlier.
            return good("resting", buy ? sideBuy() : sideSell(), l.units(qty), l.sym(), Listing.price(limit));
        }
        String avg = Listing.price(pips * l.scale()/got);
        if (rest > 0 && limit > 0) return good("partial_resting", l.units(got), l.sym(), avg, l.units(rest));
        if (rest > 0) return good("partial", l.units(got), l.sym(), avg, l.units(rest));
        return good(buy ? "bought" : "sold", l.units(got), l.sym(), avg);
    }

    private static net.minecraft.network.chat.Component sideBuy() {
        return net.minecraft.network.chat.Component.translatable("os.laptopmod.exchange.buy");
    }

    private static net.minecraft.network.chat.Component sideSell() {
        return net.minecraft.network.chat.Component.translatable("os.laptopmod.exchange.sell");
    }

    private static Order rest(
        ExchangeData d, UUID who, String name, Listing l,
        boolean buy, long qty, long got, long limit, long now
    ) {
        Order o = new Order();
        // Ids come from a persistent counter, so they are never reused while it only increases.
        o.id = d.nextOrder++;
        o.owner = who;
        o.name = name;
        o.sym = l.sym();
        o.buy = buy;
        o.qty = qty;
        o.filled = got;
        o.limit = limit;
        o.time = now;
        // Seven days is 168000 ticks from placement.
        o.expires = now + ORDER_DAYS * DAY_TICKS;
        d.orders.add(o);
        return o;
    }

    /** Subtract `n` units from a holding, reducing basis proportionally so
     *  the remaining units keep the same weighted-avg cost. */
    private static void reduce(Holding h, long n) {
        if (h.qty <= 0) return;
        long k = Math.min(n, h.qty);
        // Example: qty 10 with cost 1000, reducing by 4, leaves cost 600 for 6 units. k is capped
        // at qty, so over-reducing empties the holding.
        h.cost -= h.cost * k / h.qty;
        h.qty -= k;
    }

    private static void addFill(
        ExchangeData d, UUID who, Listing l, boolean buy,
        long qty, long pips, long fee, long now
    ) {
        CompoundTag f = new CompoundTag();
        f.putLong("t", now);
        f.putString("s", l.sym());
        f.putBoolean("b", buy);
        f.putLong("q", qty);
        // Stores the per-unit price as pips × scale / qty, with 0 for an empty fill.
        f.putLong("p", qty == 0 ? 0 : pips * l.scale()/qty);
        f.putLong("fee", fee);
        d.addFill(who, f);
    }

    private static void tape(ExchangeData d, Quote q, boolean buy, long qty, long price, long now) {
        CompoundTag t = new CompoundTag();
        t.putLong("t", now);
        t.putString("s", q.listing.sym());
        t.putBoolean("b", buy);
        t.putLong("q", qty);
        t.putLong("p", price);
        // Newest entry goes first; the tape keeps at most 30.
        d.tape.add(0, t);
        while (d.tape.size() > 30) d.tape.remove(d.tape.size() - 1);
    }

    /** Сэттл встречной стороны: для лимитки — её исполнение, для
     *  биржи — сток. `takerBuys` — инициатор покупает или продаёт. */
    private static void settleMaker(
        @Nullable MinecraftServer server, ExchangeData d, Quote q, Fill f , long now, boolean takerBuys
    ) {
        Order o = f.maker;
        if (o == null) {
            // Exchange-side fills move stock the opposite way from the taker, and stock never
            // falls below 1.
            q.stock = Math.max(1, q.stock + (takerBuys ? -f.qty : f.qty));
        } else {
            makerFilled(server, d, o, f.qty, f.price, now);
        }
        q.trade(f.price, f.qty);
        // The tape records the executed price.
        tape(d, q, takerBuys, f.qty, f.price, now);
    }

    /** Исполнение лимитки игрока: покупка пополняет позицию из резерва,
     *  продажа зачисляет центы по цене исполнения. */
    private static void makerFilled(
        @Nullable MinecraftServer server, ExchangeData d, Order o, long n, long price, long now
    ) {
        Listing l = Listing.get(o.sym);
        long pips = l.value(n, price);
        o.filled += n;
        if (o.buy) {
            long cents = centsUp(pips);
            long fee = fee(cents);
            // A buy maker is paid from its escrow, not from the bank; the escrow never goes below
            // 0.
            o.escrow = Math.max(0, o.escrow - cents - fee);
            Holding h = d.holding(o.owner, o.sym);
            h.qty += n;
            h.cost += (cents + fee) * 100L;
            addFill(d, o.owner, l, true, n, pips, fee, now);
        } else {
            long cents = centsDown(pips);
            long fee = fee(cents);
            // Without a server the seller's credit is skipped, but the holding and fill history
            // still update.
            if (server != null) {
                BankData.get(server).book(o.owner, o.name, Math.max(0, cents - fee), day(now),
                    "bank.history.exchange_sell", o.sym + " " + l.units(n) + " @ " + Listing.price(price));
            }
            reduce(d.holding(o.owner, o.sym), n);
            addFill(d, o.owner, l, false, n, pips, fee, now);
        }
        // A fully filled order is closed, which returns any escrow that was not used.
        if (o.left() <= 0) close(server, d, o, now);
        notify(server, o, n, price);
    }

    /** Закрыть заявку: остаток резерва — владельцу. */
    private static void close(@Nullable MinecraftServer server, ExchangeData d, Order o, long now) {
        d.orders.remove(o);
        // Leftover escrow goes back only when a server exists, but the field is zeroed either way.
        if (o.buy && o.escrow > 0 && server != null) {
            BankData.get(server).book(o.owner, o.name, o.escrow, day(now),
                "bank.history.exchange_release", "#" + o.id + " " + o.sym);
        }
        o.escrow = 0;
    }

    private static void notify(
        @Nullable MinecraftServer server, Order o, long n, long price
    ) {
        // Only online owners get the fill shown in the action bar.
        if (server == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(o.owner);
        if (p == null) return;
        Listing l = Listing.get(o.sym);
        p.displayClientMessage(Component.translatable("message.laptopmod.exchange.filled",
            o.buy ? Component.translatable("os.laptopmod.exchange.buy")
                : Component.translatable("os.laptopmod.exchange.sell"),
            l.units(n), o.sym, Listing.price(price)).withStyle(ChatFormatting.AQUA), true);
    }

    /** Биржа исполняет лимитки, дошедшие до её лучшей цены; истёкшие
     *  снимаются. */
    private static void sweep(
        @Nullable MinecraftServer server, ExchangeData d, long now
    ) {
        // Iterates over a copy because close and makerFilled remove orders from d.orders.
        for (Order o : new ArrayList<>(d.orders)) {
            Quote q = d.quote(o.sym);
            if (q == null) continue;
            if (now >= o.expires) {
                close(server, d, o, now);
                continue;
            }
            // Встречный объём — первые LEVELS уровней стакана, по цене
            // лимитки.
            long depth = 0;
            // Depth is unit × (1+2+3+4+5) = 15 units for the first five levels.
            for (int i = 0; i < LEVELS; i++) depth += mmSize(q, i);
            long n;
            if (o.buy) {
                // A buy fills only once its limit reaches the level-0 ask, and no more than stock
                // − 1 units.
                if (o.limit < mmPrice(q, true, 0)) continue;
                n = Math.min(o.left(), Math.min(depth, q.stock - 1));
                if (n <= 0) continue;
                // Stock is adjusted here directly, not through settleMaker.
                q.stock -= n;
            } else {
                if (o.limit > mmPrice(q, false, 0)) continue;
                n = Math.min(o.left(), depth);
                q.stock += n;
            }
            // Fills at the order's own limit, not the ladder price. With price 10000 the ask is
            // 10025, so a buy limit of 10030 executes at 10030.
            makerFilled(server, d, o, n, o.limit, now);
            q.trade(o.limit, n);
            // The tape side is the exchange's side, the opposite of the order's.
            tape(d, q, !o.buy, n, o.limit, now);
        }
    }

    public static Answer cancel(MinecraftServer server, ExchangeData d, UUID who, long id) {
        // Returning right after close keeps the loop from continuing over the list it just
        // changed. Another player's id is refused before anything changes.
        for (Order o : d.orders) {
            if (o.id != id) continue;
            if (!o.owner.equals(who)) return bad("not_yours");
            // Close the order and refund the unfilled buy escrow.
            close(server, d, o, server.overworld().getGameTime());
            d.setDirty();
            return good("cancelled", id);
        }
        return bad("no_order", id);
    }
}
