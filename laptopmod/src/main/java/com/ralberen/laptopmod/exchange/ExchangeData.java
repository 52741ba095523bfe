/*
 * Keeps the whole exchange in one world saved-data object: load rebuilds it from NBT and save
 * writes the same keys back. get fetches the instance from overworld storage or creates it, and
 * then runs fill on every call. fill sets the starting treasury if it is unset and seeds a quote
 * for each listing that lacks one. Package code changes the shared maps and lists directly, and
 * several getters hand out those live collections. The game writes those changes to disk only
 * after something calls setDirty.
 */
package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.Config;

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
 * Saved state of the exchange: quotes with their candle history, resting orders, player holdings,
 * names and fills, the tape, the news, the treasury and the mining chain.
 *
 * <p>Prices are pips (1/10000 of a dollar).
 */
public class ExchangeData extends SavedData {

    /**
     * Key under which the overworld data storage keeps this state. Changing it would leave
     * existing worlds reading an empty exchange.
     */
    private static final String NAME = "laptopmod_exchange";
    /**
     * Sentinel for roundStart. Load restores it only when the chain tag has no roundStart key.
     */
    public static final long NOT_STARTED = Long.MIN_VALUE;

    // History depth: closed hourly and daily candles kept per quote.
    public static final int HOURS = 48;
    /**
     * Both depths are enforced in load, which drops the oldest entries first. For example, 50
     * stored hourly candles come back as the newest 48.
     */
    public static final int DAYS = 30;
    /** Most prints kept on the tape. */
    public static final int TAPE = 30;
    /** Most fills remembered per trader. */
    public static final int FILLS = 30;
    /** Most headlines kept. */
    public static final int NEWS = 12;
    /** Most blocks kept. */
    public static final int BLOCKS = 12;



    // === Root fields ===
    long nextOrder = 1;
    /**
     * -1 means no hour or day has been recorded yet. Load also gives -1 when the key is absent.
     */
    long hourIndex = -1;
    long dayIndex = -1;
    long treasury = NO_TREASURY;
    /**
     * Marks a treasury that was never set. fill replaces it with the configured start, treasury()
     * reports it as 0, and save omits the key so a later load keeps it unset.
     */
    static final long NO_TREASURY = Long.MIN_VALUE;
    long height;
    long minted;
    long feePool;
    /** {@link Long#MIN_VALUE} until a round has been started. */
    long roundStart = NOT_STARTED;
    /**
     * Per-player work in the current round. roundWork returns the sum of these values. Saved under
     * chain.shares together with sources.
     */
    final Map<UUID, Long> shares = new HashMap<>();
    /**
     * One slot per Mining.Source for each player. Load drops any array whose length differs from
     * the current source count.
     */
    final Map<UUID, long[]> sources = new HashMap<>();
    final Map<UUID, long[]> lastSources = new HashMap<>();
    /**
     * Saved per player under the "rate" key and restored only when that key is present.
     */
    final Map<UUID, Long> lastRates = new HashMap<>();
    long lastNetRate;
    long difficulty;
    final Map<UUID, Long> mined = new HashMap<>();
    final List<CompoundTag> blocks = new ArrayList<>();

    // === Static methods ===
    public static ExchangeData get(MinecraftServer server) {
        // When no saved entry exists, computeIfAbsent builds an empty instance through the
        // constructor; otherwise it decodes the stored tag with load.
        ExchangeData d = server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(ExchangeData::new, ExchangeData::load, null), NAME);
        // Runs on every lookup, not only after creation, so a listing added since the world was
        // saved gets a seeded quote the next time get is called.
        d.fill(server.overworld().getRandom());
        return d;
    }

    public static ExchangeData fresh(RandomSource random) {
        // This instance is not registered in any world storage, so nothing saves it. It is seeded
        // the same way as get.
        ExchangeData d = new ExchangeData();
        d.fill(random);
        return d;
    }

    public static long[] candle(long o, long h, long l, long c, long v) {
        // Array order is open, high, low, close, volume, the layout that Quote.hours and
        // Quote.days document.
        return new long[] {o, h, l, c, v};
    }

    private static ListTag candles(ArrayDeque<long[]> list) {
        ListTag out = new ListTag();
        for (long[] c : list) out.add(new LongArrayTag(c));
        return out;
    }

    private static void candles(ListTag in, ArrayDeque<long[]> into, int max) {
        for (Tag t : in) {
            // Arrays that are not exactly five long are skipped. After appending, the oldest
            // entries are removed from the front until at most max remain.
            if (t instanceof LongArrayTag a && a.getAsLongArray().length == 5) {
                into.addLast(a.getAsLongArray());
            }
        }
        while (into.size() > max) into.removeFirst();
    }

    private static ListTag tags(List<CompoundTag> list) {
        ListTag out = new ListTag();
        // Copies are written, so the tag handed to storage does not share objects with the live
        // lists.
        for (CompoundTag c : list) out.add(c.copy());
        return out;
    }

    private static void tags(ListTag in, List<CompoundTag> into) {
        // The decoded tags are added as they are, without copying. Callers pass lists requested
        // with TAG_COMPOUND, so every element is a compound.
        for (Tag t : in) into.add((CompoundTag) t);
    }

    public static ExchangeData load(CompoundTag tag, HolderLookup.Provider registries) {
        // Quotes are read only for symbols in Listing.ALL. A saved quote for a removed symbol is
        // dropped, and a symbol with no saved quote is left for fill to seed.
        ExchangeData d = new ExchangeData();
        CompoundTag qs = tag.getCompound("quotes");
        for (Listing l : Listing.ALL) {
            if (!qs.contains(l.sym())) continue;
            CompoundTag c = qs.getCompound(l.sym());
            Quote q = new Quote(l);
            // Floored at 1 pip, so a missing key (read as 0) still gives a positive price.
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
        for (Tag t : tag.getList("orders", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Orders with no owner UUID, or for a symbol that is no longer listed, are discarded.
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
        // Kept at 1 or more, so a missing key does not start ids at 0.
        d.nextOrder = Math.max(1, tag.getLong("nextOrder"));
        for (Tag t : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (!c.hasUUID("id")) continue;
            UUID id = c.getUUID("id");
            // save writes "" for players with no known name. Skipping the empty string keeps those
            // blanks out of names.
            if (!c.getString("name").isEmpty()) d.names.put(id, c.getString("name"));
            CompoundTag hs = c.getCompound("hold");
            Map<String, Holding> m = new HashMap<>();
            for (String sym : hs.getAllKeys()) {
                if (Listing.get(sym) == null) continue; // forgotten listing: drop the position
                Holding h = new Holding();
                h.qty = hs.getCompound(sym).getLong("qty");
                h.cost = hs.getCompound(sym).getLong("cost");
                m.put(sym, h);
            }
            // A player gets a holdings entry only if at least one position survives the listing
            // check.
            if (!m.isEmpty()) d.holdings.put(id, m);
            List<CompoundTag> f = new ArrayList<>();
            tags(c.getList("fills", Tag.TAG_COMPOUND), f);
            if (!f.isEmpty()) d.fills.put(id, f);
            // Both values are optional per player, matching save, which writes them only when the
            // maps contain the player.
            if (c.contains("mined")) d.mined.put(id, c.getLong("mined"));
            if (c.contains("rate")) d.lastRates.put(id, c.getLong("rate"));
        }
        tags(tag.getList("tape", Tag.TAG_COMPOUND), d.tape);
        tags(tag.getList("news", Tag.TAG_COMPOUND), d.news);
        d.hourIndex = tag.contains("hour") ? tag.getLong("hour") : -1;
        d.dayIndex = tag.contains("day") ? tag.getLong("day") : -1;
        d.treasury = tag.contains("treasury") ? tag.getLong("treasury") : NO_TREASURY;
        CompoundTag chain = tag.getCompound("chain");
        d.height = chain.getLong("height");
        d.minted = chain.getLong("minted");
        d.feePool = chain.getLong("fees");
        // save always writes roundStart, so the sentinel fallback applies only to tags without it.
        d.roundStart = chain.contains("roundStart") ? chain.getLong("roundStart") : NOT_STARTED;
        d.lastNetRate = chain.getLong("netRate");
        d.difficulty = chain.getLong("difficulty");
        tags(chain.getList("blocks", Tag.TAG_COMPOUND), d.blocks);
        for (Tag t : chain.getList("shares", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (!c.hasUUID("id")) continue;
            d.shares.put(c.getUUID("id"), c.getLong("hash"));
            long[] src = c.getLongArray("src");
            // A source array of the wrong length is ignored, while the share total is still kept.
            if (src.length == Mining.Source.values().length) d.sources.put(c.getUUID("id"), src);
        }
        return d;
    }

    // === Fields (mutable) ===
    final Map<String, Quote> quotes = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    final Map<UUID, Map<String, Holding>> holdings = new HashMap<>();
    final Map<UUID, String> names = new HashMap<>();
    final Map<UUID, List<CompoundTag>> fills = new HashMap<>();
    final List<CompoundTag> tape = new ArrayList<>();
    final List<CompoundTag> news = new ArrayList<>();

    /** Sets the starting treasury if unset and creates a quote for every listing not yet quoted. */
    private void fill(RandomSource random) {
        // The configured start is read only while the treasury is unset. After that the stored
        // value persists, and later config changes do not affect it.
        if (treasury == NO_TREASURY) {
            treasury = Config.EXCHANGE_TREASURY_START.get();
            setDirty();
        }
        boolean added = false;
        for (Listing l : Listing.ALL) {
            if (quotes.containsKey(l.sym())) continue;
            var q = new Quote(l);
            // The Quote constructor has already set every price field to the listing base and
            // stock to its target before history is seeded.
            Market.seedHistory(q, random);
            quotes.put(l.sym(), q);
            added = true;
        }
        // setDirty is called only when a quote was created, so a plain lookup does not schedule a
        // save.
        if (added) setDirty();
    }

    public Quote quote(String sym) {
        return quotes.get(sym);
    }

    public List<Quote> quotes() {
        // Returns a new list in the map's insertion order, but it holds the live Quote objects, so
        // changing a quote changes the saved state.
        return new ArrayList<>(quotes.values());
    }

    public List<Order> orders() {
        // Returns the live list, not a copy.
        return orders;
    }

    public Holding holding(UUID player, String sym) {
        // Even a read creates an empty Holding. save skips holdings with qty of 0 or less, so
        // these empty entries are not persisted.
        return holdings.computeIfAbsent(player, k -> new HashMap<>())
                .computeIfAbsent(sym, k -> new Holding());
    }

    public Map<String, Holding> holdings(UUID player) {
        // When the player has nothing, returns an immutable empty map that must not be written to.
        return holdings.getOrDefault(player, Map.of());
    }

    /** Units a player may still sell: held minus what their open sell orders hold back. */
    public long available(UUID player, String sym) {
        // Every open sell order for this player and symbol locks its unfilled remainder. For
        // example, holding 10 with sells of 3 and 4 still open leaves 3 available, and the result
        // never goes below 0.
        long locked = 0;
        for (Order o : orders) {
            if (!o.buy && o.owner.equals(player) && o.sym.equals(sym)) locked += o.left();
        }
        Holding h = holdings(player).get(sym);
        return Math.max(0, (h == null ? 0 : h.qty) - locked);
    }

    public void name(UUID player, String name) {
        // Null, empty and unchanged names return early, so repeated calls do not mark the data
        // dirty.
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
        return fills.getOrDefault(player, List.of());
    }

    void addFill(UUID player, CompoundTag f) {
        List<CompoundTag> l = fills.computeIfAbsent(player, k -> new ArrayList<>());
        // Newest fills go first and the tail is trimmed. The 31st fill pushes out the oldest one,
        // so at most FILLS remain.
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

    public long difficulty() {
        // The value comes from Mining using this state. The stored difficulty field is what save
        // writes under the chain tag.
        return Mining.difficulty(this);
    }

    public long roundWork() {
        // Sums the current-round work of every player. Returns 0 when no shares have been
        // recorded.
        long total = 0;
        for (long s : shares.values()) total += s;
        return total;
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

    public long treasury() {
        // An unset treasury is reported as 0.
        return treasury == NO_TREASURY ? 0 : treasury;
    }

    public void addTreasury(long cents) {
        // The first deposit into an unset treasury starts from 0. addExact throws
        // ArithmeticException on overflow, and the treasury is then not updated or marked dirty.
        if (treasury == NO_TREASURY) treasury = 0;
        treasury = Math.addExact(treasury, cents);
        setDirty();
    }

    public long feePool() {
        return feePool;
    }

    public long roundStart() {
        return roundStart;
    }

    public long[] lastSources(UUID player) {
        // A player with no entry gets a new zeroed array with one slot per source on each call.
        return lastSources.getOrDefault(player, new long[Mining.Source.values().length]);
    }

    @Override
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
        // The player list is the union of everyone who has a name, holdings, fills or a mined
        // total.
        Set<UUID> people = new HashSet<>(names.keySet());
        people.addAll(holdings.keySet());
        people.addAll(fills.keySet());
        people.addAll(mined.keySet());
        ListTag ps = new ListTag();
        for (UUID id : people) {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", id);
            // An unknown name is written as "", which load skips.
            c.putString("name", names.getOrDefault(id, ""));
            CompoundTag hs = new CompoundTag();
            for (var e : holdings.getOrDefault(id, Map.of()).entrySet()) {
                // Positions at or below zero are dropped from the save.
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
        // The key is omitted while the treasury is unset, so load restores the sentinel.
        if (treasury != NO_TREASURY) tag.putLong("treasury", treasury);
        CompoundTag chain = new CompoundTag();
        chain.putLong("height", height);
        chain.putLong("minted", minted);
        chain.putLong("fees", feePool);
        chain.putLong("roundStart", roundStart);
        chain.putLong("netRate", lastNetRate);
        chain.putLong("difficulty", difficulty);
        chain.put("blocks", tags(blocks));
        ListTag sh = new ListTag();
        for (var e : shares.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", e.getKey());
            c.putLong("hash", e.getValue());
            // A player without a source array gets a zeroed one of the current length, which
            // passes load's length check.
            c.putLongArray("src", sources.getOrDefault(e.getKey(), new long[Mining.Source.values().length]));
            sh.add(c);
        }
        chain.put("shares", sh);
        tag.put("chain", chain);
        return tag;
    }

    /**
     * Live price, day range and volume, the candle of the current hour, and the closed hourly and
     * daily candles for one listing.
     */
    public static final class Quote {
        public final Listing listing;
        /** Live price, pips. */
        public long price;
        public long open;
        public long high;
        public long low;
        /** Previous close, the change is measured against this. */
        public long prevClose;
        /** Units traded this day. */
        public long volume;
        /** Units left on the market. */
        public long stock;
        // === Current hour candle ===
        public long hOpen;
        public long hHigh;
        public long hLow;
        public long hVol;
        /** Closed candles, oldest first. Each is {@code {open, high, low, close, volume}}. */
        public final ArrayDeque<long[]> hours = new ArrayDeque<>();
        public final ArrayDeque<long[]> days = new ArrayDeque<>();

        Quote(Listing listing) {
            this.listing = listing;
            hOpen = hHigh = hLow = price = open = high = low = prevClose = listing.base();
            stock = listing.target();
        }

        public int changeBp() {
            // Change in basis points against prevClose, truncated toward zero. For example,
            // prevClose 10000 and price 10500 give (500 × 10000) / 10000 = 500, which is +5%.
            // Returns 0 when prevClose is 0 or less.
            return prevClose <= 0 ? 0 : (int) ((price - prevClose) * 10000 / prevClose);
        }

        void trade(long pips, long units) {
            // A trade sets the price, widens both the day range and the hour range, and adds units
            // to both volumes. open and hOpen stay unchanged.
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
     * A resting order. escrow, time and expires are saved and restored as plain longs.
     */
    public static final class Order {
        public long id;
        public UUID owner;
        /** Player name stored with the order. */
        public String name = "";
        public String sym = "";
        public boolean buy;
        public long qty;
        public long filled;
        /** Limit price, pips. */
        public long limit;
        public long escrow;
        public long time;
        public long expires;

        public long left() {
            // Units still unfilled. available counts this amount as locked for sell orders.
            return qty - filled;
        }
    }

    public static final class Holding {
        public long qty;
        public long cost;
    }
}
