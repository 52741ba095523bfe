/*
 * Holds the shared state of a market and a mining chain as one SavedData on the overworld: quotes
 * keyed by symbol, resting orders, per-player holdings, names and fill history, the tape and news
 * feeds, candle indices and chain counters. get obtains the instance from the world's data
 * storage, where the constructor serves a new world and load an existing save, then calls fill to
 * add quotes for any listing the save lacks. load and save map every persisted field to and from
 * NBT, and load drops entries whose symbol Listing no longer knows. Fields are package-private so
 * other classes here change them directly; only fill and name call setDirty themselves.
 */
package com.ralberen.laptopmod.exchange;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Everything the market and the chain share: quotes, holdings, orders, fills and
 * players — one overworld save.
 */
public class ExchangeData extends SavedData {

    /**
     * Key under which the data storage files this data; get passes it to computeIfAbsent, so a
     * different value would not find an existing save.
     */
    private static final String NAME = "laptopmod_exchange";

    /**
     * Sentinel for roundStart. load uses it when the chain tag has no "roundStart", and save
     * writes it unchanged, so it survives a save and reload.
     */
    public static final long NOT_STARTED = Long.MIN_VALUE;

    /**
     * Candle retention: {48h, 30d} and the tape / block feed sizes.
     */
    public static final int HOURS = 48, DAYS = 30, TAPE = 30, FILLS = 30, NEWS = 12, BLOCKS = 12;

    /**
     * {o, h, l, c, v} in pips (units for volume).
     */
    public static long[] candle(long o, long h, long l, long c, long v) {
        // Order matters: index 0 open, 1 high, 2 low, 3 close, 4 volume. On load, candles keeps
        // only arrays of exactly five longs.
        return new long[]{o, h, l, c, v};
    }

    /**
     * One listing's live market state.
     */
    public static final class Quote {
        public final Listing listing;
        /**
         * open, high and low describe the current day and prevClose is the basis for changeBp. A
         * new quote starts with stock at the listing's target.
         */
        public long price, open, high, low, prevClose, volume, stock;
        /**
         * Accumulators for the current hour, widened by trade alongside the day's values.
         */
        public long hOpen, hHigh, hLow, hVol;
        /**
         * Oldest candle first. On load, candles trims from the front down to HOURS, and the days
         * deque is trimmed the same way to DAYS.
         */
        public final ArrayDeque<long[]> hours = new ArrayDeque<>();
        public final ArrayDeque<long[]> days = new ArrayDeque<>();

        Quote(Listing listing) {
            this.listing = listing;
            // A fresh quote is flat at the listing's base price, so changeBp starts at 0.
            open = high = low = price = prevClose = listing.base();
            hOpen = hHigh = hLow = listing.base();
            stock = listing.target();
        }

        public int changeBp() {
            // Change since prevClose in basis points, truncated toward zero. For example, price
            // 11000 with prevClose 10000 gives 1000 * 10000 / 10000 = 1000 bp, which is +10%. A
            // prevClose of zero or below returns 0 instead of dividing.
            return prevClose <= 0 ? 0 : (int) ((price - prevClose) * 10000 / prevClose);
        }

        /**
         * Apply a fill to the day's and the hour's accumulators.
         */
        void trade(long pips, long units) {
            // Only the last price, the extremes and the volumes move. open and hOpen are left as
            // they are.
            price = pips;
            high = Math.max(high, pips);
            low = Math.min(low, pips);
            hHigh = Math.max(hHigh, pips);
            hLow = Math.min(hLow, pips);
            volume += units;
            hVol += units;
        }
    }

    /**
     * An open order. {@code filled} counts units already executed.
     */
    public static final class Order {
        public long id;
        public UUID owner;
        public String name = "";
        public String sym = "";
        public boolean buy;
        /**
         * qty is the ordered total and filled the executed part, so left() is what still rests on
         * the book.
         */
        public long qty, filled, limit, escrow, time, expires;

        public long left() {
            return qty - filled;
        }
    }

    /**
     * A position in one listing.
     */
    public static final class Holding {
        /**
         * save writes only holdings with qty above zero, so a position sold to zero is gone after
         * a reload.
         */
        public long qty, cost;
    }

    /**
     * Kept in insertion order: load inserts in Listing.ALL order, and fill appends any listings
     * the save lacked.
     */
    final Map<String, Quote> quotes = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    /**
     * Next order id. load clamps it to at least 1.
     */
    long nextOrder = 1;
    final Map<UUID, Map<String, Holding>> holdings = new HashMap<>();
    final Map<UUID, String> names = new HashMap<>();
    /**
     * Each list runs newest first and addFill caps it at FILLS.
     */
    final Map<UUID, List<CompoundTag>> fills = new HashMap<>();
    final List<CompoundTag> tape = new ArrayList<>();
    final List<CompoundTag> news = new ArrayList<>();
    /**
     * -1 means no hour or day index has been recorded; load restores -1 when the key is absent.
     */
    long hourIndex = -1, dayIndex = -1;
    long height, minted, feePool;
    long roundStart = NOT_STARTED;
    final Map<UUID, Long> shares = new HashMap<>();
    /**
     * Each array needs one slot per Mining.Source value; load discards arrays of any other length.
     */
    final Map<UUID, long[]> sources = new HashMap<>();
    final Map<UUID, long[]> lastSources = new HashMap<>();
    final Map<UUID, Long> lastRates = new HashMap<>();
    long lastNetRate;
    final Map<UUID, Long> mined = new HashMap<>();
    final List<CompoundTag> blocks = new ArrayList<>();

    /**
     * fill runs on every call, but it only builds quotes for missing symbols and only marks the
     * data dirty when it adds one.
     */
    public static ExchangeData get(MinecraftServer server) {
        ExchangeData d = server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(ExchangeData::new, ExchangeData::load, null), NAME);
        d.fill(server.overworld().getRandom());
        return d;
    }

    /**
     * A fresh instance not attached to any world save.
     */
    public static ExchangeData fresh(RandomSource random) {
        // Not registered with any data storage, so nothing ever saves it.
        ExchangeData d = new ExchangeData();
        d.fill(random);
        return d;
    }

    /**
     * Lazily create whatever listings this build knows but this world has never seen.
     */
    private void fill(RandomSource random) {
        boolean added = false;
        for (Listing l : Listing.ALL) {
            if (quotes.containsKey(l.sym())) continue;
            Quote q = new Quote(l);
            // Each new quote gets its history seeded before it becomes visible in the map.
            Market.seedHistory(q, random);
            quotes.put(l.sym(), q);
            added = true;
        }
        if (added) setDirty();
    }

    public Quote quote(String sym) {
        return quotes.get(sym);
    }

    public List<Quote> quotes() {
        // A new list each call, so reordering or removing from it leaves the map untouched. The
        // Quote objects in it are still the live ones.
        return new ArrayList<>(quotes.values());
    }

    public List<Order> orders() {
        // The live list, and callers add and remove orders through it directly.
        return orders;
    }

    public Holding holding(UUID player, String sym) {
        // Creates empty entries on first access. Such entries are not persisted while qty stays at
        // or below zero.
        return holdings.computeIfAbsent(player, k -> new HashMap<>())
                .computeIfAbsent(sym, k -> new Holding());
    }

    public Map<String, Holding> holdings(UUID player) {
        // For an unknown player this returns an immutable empty map and creates nothing; otherwise
        // it returns the live map.
        return holdings.getOrDefault(player, Map.of());
    }

    /**
     * Units of a listing not already committed to resting sell orders.
     */
    public long available(UUID player, String sym) {
        // Subtracts units still resting in this player's sell orders for the symbol. For example,
        // a holding of 100 with sells leaving 30 and 50 gives 20. When the locked units exceed the
        // holding, the result is clamped to 0.
        long locked = 0;
        for (Order o : orders) {
            if (!o.buy && o.owner.equals(player) && o.sym.equals(sym)) locked += o.left();
        }
        Holding h = holdings(player).get(sym);
        return Math.max(0, (h == null ? 0 : h.qty) - locked);
    }

    /* ------------------------------------------------------------- history */

    public void name(UUID player, String name) {
        // Ignores null, empty and unchanged names, so setDirty fires only on a real change.
        if (name == null || name.isEmpty() || name.equals(names.get(player))) return;
        names.put(player, name);
        setDirty();
    }

    public String nameOf(UUID player) {
        return names.getOrDefault(player, "?");
    }

    public Map<UUID, String> names() {
        return names;
    }

    public List<CompoundTag> fills(UUID player) {
        // An immutable empty list when the player has no fills.
        return fills.getOrDefault(player, List.of());
    }

    void addFill(UUID player, CompoundTag f) {
        List<CompoundTag> l = fills.computeIfAbsent(player, k -> new ArrayList<>());
        // Inserts at the front so the newest fill comes first, then trims from the end. With 30
        // entries, a 31st pushes out the oldest. setDirty is not called here.
        l.add(0, f);
        while (l.size() > FILLS) l.remove(l.size() - 1);
    }

    public List<CompoundTag> tape() {
        return tape;
    }

    public List<CompoundTag> news() {
        return news;
    }

    public long height() {
        return height;
    }

    public long minted() {
        return minted;
    }

    public long lastNetRate() {
        return lastNetRate;
    }

    public long lastRate(UUID player) {
        return lastRates.getOrDefault(player, 0L);
    }

    public long mined(UUID player) {
        return mined.getOrDefault(player, 0L);
    }

    public List<CompoundTag> blocks() {
        return blocks;
    }

    public long feePool() {
        return feePool;
    }

    public long roundStart() {
        return roundStart;
    }

    public long[] lastSources(UUID player) {
        // A fresh zero array sized to Mining.Source when the player has no entry.
        return lastSources.getOrDefault(player, new long[Mining.Source.values().length]);
    }

    /* ---------------------------------------------------------- persistence */

    private static ListTag candles(ArrayDeque<long[]> list) {
        ListTag out = new ListTag();
        for (long[] c : list) out.add(new LongArrayTag(c));
        return out;
    }

    /**
     * Arrays that are not five long are skipped, then the oldest entries are dropped until max
     * remain.
     */
    private static void candles(ListTag in, ArrayDeque<long[]> into, int max) {
        for (Tag t : in) {
            if (t instanceof LongArrayTag a && a.getAsLongArray().length == 5) into.addLast(a.getAsLongArray());
        }
        while (into.size() > max) into.removeFirst();
    }

    /**
     * Only symbols in Listing.ALL are read back, so quotes for retired listings disappear. Keys
     * missing from a quote's compound read as 0, as getLong returns.
     */
    public static ExchangeData load(CompoundTag tag, HolderLookup.Provider registries) {
        ExchangeData d = new ExchangeData();

        CompoundTag qs = tag.getCompound("quotes");
        for (Listing l : Listing.ALL) {
            if (!qs.contains(l.sym())) continue;
            CompoundTag c = qs.getCompound(l.sym());
            Quote q = new Quote(l);
            // Clamped to at least 1 so that a missing or zero stored price never yields a zero
            // price.
            q.price = Math.max(1, c.getLong("price"));
            q.open = c.getLong("open");
            q.high = c.getLong("high");
            q.low = c.getLong("low");
            q.prevClose = c.getLong("prev");
            q.volume = c.getLong("vol");
            q.stock = c.getLong("stock");
            q.hOpen = c.getLong("hOpen");
            q.hHigh = c.getLong("hHigh");
            q.hLow = c.getLong("hLow");
            q.hVol = c.getLong("hVol");
            candles(c.getList("hours", Tag.TAG_LONG_ARRAY), q.hours, HOURS);
            candles(c.getList("days", Tag.TAG_LONG_ARRAY), q.days, DAYS);
            d.quotes.put(l.sym(), q);
        }

        /* orders for listings retired since the last save simply do not load */
        for (Tag t : tag.getList("orders", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Entries without an owner UUID are skipped as well, since available calls equals on
            // owner.
            if (!c.hasUUID("owner") || Listing.get(c.getString("sym")) == null) continue;
            Order o = new Order();
            o.id = c.getLong("id");
            o.owner = c.getUUID("owner");
            o.name = c.getString("name");
            o.sym = c.getString("sym");
            o.buy = c.getBoolean("buy");
            o.qty = c.getLong("qty");
            o.filled = c.getLong("filled");
            o.limit = c.getLong("limit");
            o.escrow = c.getLong("escrow");
            o.time = c.getLong("time");
            o.expires = c.getLong("expires");
            d.orders.add(o);
        }
        d.nextOrder = Math.max(1, tag.getLong("nextOrder"));

        // One compound per player. Empty holdings and empty fill lists are not placed into the
        // maps, and mined or rate are restored only when present.
        for (Tag t : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (!c.hasUUID("id")) continue;
            UUID id = c.getUUID("id");
            if (!c.getString("name").isEmpty()) d.names.put(id, c.getString("name"));
            CompoundTag hs = c.getCompound("hold");
            Map<String, Holding> m = new HashMap<>();
            for (String sym : hs.getAllKeys()) {
                // Holdings for symbols Listing no longer knows are dropped.
                if (Listing.get(sym) == null) continue;
                Holding h = new Holding();
                h.qty = hs.getCompound(sym).getLong("qty");
                h.cost = hs.getCompound(sym).getLong("cost");
                m.put(sym, h);
            }
            if (!m.isEmpty()) d.holdings.put(id, m);
            List<CompoundTag> f = new ArrayList<>();
            tags(c.getList("fills", Tag.TAG_COMPOUND), f);
            if (!f.isEmpty()) d.fills.put(id, f);
            if (c.contains("mined")) d.mined.put(id, c.getLong("mined"));
            if (c.contains("rate")) d.lastRates.put(id, c.getLong("rate"));
        }

        // These lists are restored as stored, with no size cap applied here.
        tags(tag.getList("tape", Tag.TAG_COMPOUND), d.tape);
        tags(tag.getList("news", Tag.TAG_COMPOUND), d.news);

        d.hourIndex = tag.contains("hour") ? tag.getLong("hour") : -1;
        d.dayIndex = tag.contains("day") ? tag.getLong("day") : -1;

        CompoundTag chain = tag.getCompound("chain");
        d.height = chain.getLong("height");
        d.minted = chain.getLong("minted");
        d.feePool = chain.getLong("fees");
        // A save without the key restores the not-started sentinel rather than 0.
        d.roundStart = chain.contains("roundStart") ? chain.getLong("roundStart") : NOT_STARTED;
        d.lastNetRate = chain.getLong("netRate");
        tags(chain.getList("blocks", Tag.TAG_COMPOUND), d.blocks);
        for (Tag t : chain.getList("shares", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (!c.hasUUID("id")) continue;
            d.shares.put(c.getUUID("id"), c.getLong("hash"));
            long[] src = c.getLongArray("src");
            // A source array is kept only when its length matches the current Mining.Source count.
            // The share itself is kept regardless.
            if (src.length == Mining.Source.values().length) d.sources.put(c.getUUID("id"), src);
        }

        return d;
    }

    private static void tags(ListTag in, List<CompoundTag> into) {
        // Each element is cast to CompoundTag; callers request lists of compound type.
        for (Tag t : in) into.add((CompoundTag) t);
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag qs = new CompoundTag();
        for (Quote q : quotes.values()) {
            CompoundTag c = new CompoundTag();
            c.putLong("price", q.price);
            c.putLong("open", q.open);
            c.putLong("high", q.high);
            c.putLong("low", q.low);
            c.putLong("prev", q.prevClose);
            c.putLong("vol", q.volume);
            c.putLong("stock", q.stock);
            c.putLong("hOpen", q.hOpen);
            c.putLong("hHigh", q.hHigh);
            c.putLong("hLow", q.hLow);
            c.putLong("hVol", q.hVol);
            c.put("hours", candles(q.hours));
            c.put("days", candles(q.days));
            qs.put(q.listing.sym(), c);
        }
        tag.put("quotes", qs);

        ListTag os = new ListTag();
        for (Order o : orders) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", o.id);
            c.putUUID("owner", o.owner);
            c.putString("name", o.name);
            c.putString("sym", o.sym);
            c.putBoolean("buy", o.buy);
            c.putLong("qty", o.qty);
            c.putLong("filled", o.filled);
            c.putLong("limit", o.limit);
            c.putLong("escrow", o.escrow);
            c.putLong("time", o.time);
            c.putLong("expires", o.expires);
            os.add(c);
        }
        tag.put("orders", os);
        tag.putLong("nextOrder", nextOrder);

        // The player list is the union of names, holdings, fills and mined keys, so a player in
        // any of them gets a compound.
        Set<UUID> people = new HashSet<>(names.keySet());
        people.addAll(holdings.keySet());
        people.addAll(fills.keySet());
        people.addAll(mined.keySet());
        ListTag ps = new ListTag();
        for (UUID id : people) {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", id);
            c.putString("name", names.getOrDefault(id, ""));
            CompoundTag hs = new CompoundTag();
            for (Map.Entry<String, Holding> e : holdings.getOrDefault(id, Map.of()).entrySet()) {
                // Zero and negative positions are left out of the save.
                if (e.getValue().qty <= 0) continue;
                CompoundTag h = new CompoundTag();
                h.putLong("qty", e.getValue().qty);
                h.putLong("cost", e.getValue().cost);
                hs.put(e.getKey(), h);
            }
            c.put("hold", hs);
            c.put("fills", tags(fills.getOrDefault(id, List.of())));
            if (mined.containsKey(id)) c.putLong("mined", mined.get(id));
            if (lastRates.containsKey(id)) c.putLong("rate", lastRates.get(id));
            ps.add(c);
        }
        tag.put("players", ps);

        tag.put("tape", tags(tape));
        tag.put("news", tags(news));
        tag.putLong("hour", hourIndex);
        tag.putLong("day", dayIndex);

        CompoundTag chain = new CompoundTag();
        chain.putLong("height", height);
        chain.putLong("minted", minted);
        chain.putLong("fees", feePool);
        // Written even when it holds NOT_STARTED, which load then reads back unchanged.
        chain.putLong("roundStart", roundStart);
        chain.putLong("netRate", lastNetRate);
        chain.put("blocks", tags(blocks));
        ListTag sh = new ListTag();
        for (Map.Entry<UUID, Long> e : shares.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", e.getKey());
            c.putLong("hash", e.getValue());
            // A player with a share but no source array gets a zero array of the expected length,
            // which load accepts.
            c.putLongArray("src", sources.getOrDefault(e.getKey(), new long[Mining.Source.values().length]));
            sh.add(c);
        }
        chain.put("shares", sh);
        tag.put("chain", chain);
        return tag;
    }

    private static ListTag tags(List<CompoundTag> list) {
        ListTag out = new ListTag();
        // Copies are written so the saved tag shares no compound with the live lists.
        for (CompoundTag c : list) out.add(c.copy());
        return out;
    }
}
