package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.BankData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The company register, the share registry and each company's order book: who founded what at which
 * price, who holds how many of which, who is offering what, and which trades happened. The trading
 * itself settles straight into the {@link BankData} ledger - a buyer's money to the seller, the
 * exchange fee off the buyer's account. A company's ledger account is its treasury: the CEO pays
 * dividends from it.
 */
public class Companies extends SavedData {

    private static final String NAME = "laptopmod_companies";

    public static final int MAX_PER_PLAYER = 3;
    public static final int MAX_NAME = 24;
    /** Newest history entries kept per company. */
    public static final int HISTORY = 20;
    /** Open orders allowed per company book; further offers are refused. */
    public static final int MAX_OFFERS = 40;
    /** Allowed share range for founding. */
    public static final long MIN_SHARES = 100;
    public static final long MAX_SHARES = 1_000_000;

    /** One open sell order. The shares sit in the seller's holding until it fills or is cancelled. */
    public static final class Offer {
        public long id;
        public UUID seller;
        public String sellerName = "";
        public long qty;
        public long price;
    }

    /** One company. Every offer backs its qty with shares held. */
    public static final class Company {
        /** Ticker: 3-4 capital letters, player-chosen at founding. */
        public String sym = "";
        public String name = "";
        public UUID ceo;
        public String ceoName = "";
        /** Total shares issued at founding. */
        public long shares;
        public long lastPrice;
        /** The price before the last trade - drives the up/flat/down arrow. */
        public long prevPrice;
        public long founded;
        /** Total dividends paid out - lifetime, for the front-end. */
        public long dividends;
        /** Shares per holder, and each holder's last known name. */
        public final Map<UUID, Long> holders = new LinkedHashMap<>();
        public final Map<UUID, String> names = new HashMap<>();
        public final List<Offer> offers = new ArrayList<>();
        public final List<CompoundTag> history = new ArrayList<>();

        public long held(UUID who) {
            return holders.getOrDefault(who, 0L);
        }

        /** Shares the holder has offered for sale - still held while offers stand, so no short sales. */
        public long offered(UUID who) {
            long n = 0;
            for (Offer o : offers) {
                if (o.seller.equals(who)) n += o.qty;
            }
            return n;
        }

        /** The company's treasury account. */
        public UUID account() {
            return accountOf(sym);
        }

        void log(String type, long day, long qty, long price, String who) {
            CompoundTag t = new CompoundTag();
            t.putString("t", type);
            t.putLong("day", day);
            t.putLong("qty", qty);
            t.putLong("price", price);
            t.putString("who", who);
            // Newest first; once past HISTORY entries, the oldest are dropped from the end.
            history.add(0, t);
            while (history.size() > HISTORY) history.remove(history.size() - 1);
        }

        /** Moves shares between two holders; a position that empties vanishes from the cap table. */
        void move(UUID from, UUID to, String toName, long qty) {
            long left = held(from) - qty;
            // A position at or below zero is removed, so holders never keeps empty entries.
            if (left <= 0) holders.remove(from);
            else holders.put(from, left);
            // Adds to any existing position of the receiver and refreshes their stored name.
            holders.merge(to, qty, Long::sum);
            names.put(to, toName);
        }
    }

    private final Map<String, Company> companies = new LinkedHashMap<>();
    /**
     * Offer ids come from one counter shared by all companies and are persisted, so ids stay
     * unique across books and restarts.
     */
    private long nextOffer = 1;

    public static Companies get(MinecraftServer server) {
        // One instance per server, kept in the overworld's data storage under NAME.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Companies::new, Companies::load, null), NAME);
    }

    /** Deterministic account id for a company ticker - stable across restarts. */
    public static UUID accountOf(String sym) {
        // Name-based UUID from a fixed prefix plus the ticker, so the same ticker always maps to
        // the same ledger account.
        return UUID.nameUUIDFromBytes(("laptopmod:company:" + sym).getBytes(StandardCharsets.UTF_8));
    }

    public List<Company> all() {
        return List.copyOf(companies.values());
    }

    @Nullable
    public Company get(String sym) {
        // Lookups are case-insensitive; companies are always stored under the upper-case ticker.
        return sym == null ? null : companies.get(sym.toUpperCase(Locale.ROOT));
    }

    /** Free for founding: well-formed, not taken, and not claimed by a listing. */
    public boolean symbolFree(String sym) {
        return sym != null && sym.matches("[A-Z]{3,4}")
                && !companies.containsKey(sym) && Listing.get(sym) == null;
    }

    /**
     * Founds a company: the CEO takes all the shares at a self-chosen IPO price. The founding fee
     * leaves the founder's account; shares never auto-list - selling stake is a deliberate order
     * book decision.
     */
    public String found(BankData bank, UUID who, String whoName,
                        String sym, String name, long shares, long ipoPrice, long day) {
        sym = sym == null ? "" : sym.trim().toUpperCase(Locale.ROOT);
        name = name == null ? "" : name.trim();
        // The symbol is upper-cased before this check because symbolFree matches only capitals and
        // looks up the map by exact key.
        if (!symbolFree(sym)) return "os.laptopmod.stocks.bad_symbol";
        if (name.isEmpty() || name.length() > MAX_NAME) return "os.laptopmod.stocks.bad_name";
        if (shares < MIN_SHARES || shares > MAX_SHARES || ipoPrice <= 0 || ipoPrice > 100_000_000L) {
            return "os.laptopmod.stocks.bad_amount";
        }
        // Counts only companies this player is CEO of, not ones they hold shares in.
        long mine = companies.values().stream().filter(c -> who.equals(c.ceo)).count();
        if (mine >= MAX_PER_PLAYER) return "os.laptopmod.stocks.too_many";
        long fee = Config.COMPANY_FEE.get();
        // The founding fee is taken before any company state is built, so a refused booking leaves
        // nothing behind.
        if (fee > 0 && !bank.book(who, whoName, -fee, day, "bank.history.company_found", sym)) {
            return "os.laptopmod.bank.too_little";
        }
        Company c = new Company();
        c.sym = sym;
        c.name = name;
        c.ceo = who;
        c.ceoName = whoName;
        c.shares = shares;
        // Both prices start at the IPO price, so the arrow starts flat.
        c.prevPrice = ipoPrice;
        c.lastPrice = ipoPrice;
        c.founded = day;
        c.holders.put(who, shares);
        c.names.put(who, whoName);
        c.log("found", day, shares, ipoPrice, whoName);
        companies.put(sym, c);
        // materialise the treasury account so it appears, named, from day one
        bank.account(c.account(), "[" + sym + "] " + name);
        setDirty();
        return null;
    }

    /** Lists shares for sale. Only a free stake can be sold - shares already offered don't count. */
    public String offer(UUID who, String whoName, String sym, long qty, long price) {
        Company c = get(sym);
        if (c == null) return "os.laptopmod.stocks.no_company";
        if (qty <= 0 || price <= 0 || price > 100_000_000L) return "os.laptopmod.stocks.bad_amount";
        // Only the free stake counts: held minus already offered, so a holder can never offer more
        // than they own in total.
        if (c.held(who) - c.offered(who) < qty) return "os.laptopmod.stocks.not_enough_shares";
        if (c.offers.size() >= MAX_OFFERS) return "os.laptopmod.stocks.book_full";
        Offer o = new Offer();
        o.id = nextOffer++;
        o.seller = who;
        o.sellerName = whoName;
        o.qty = qty;
        o.price = price;
        c.offers.add(o);
        // Cheapest first, earlier id first at equal price; buy walks the book in this order.
        c.offers.sort(Comparator.comparingLong((Offer x) -> x.price).thenComparingLong(x -> x.id));
        setDirty();
        return null;
    }

    public String cancel(UUID who, String sym, long id) {
        Company c = get(sym);
        if (c == null) return "os.laptopmod.stocks.no_company";
        // Both id and seller must match, so only the seller can cancel an offer.
        boolean gone = c.offers.removeIf(o -> o.id == id && o.seller.equals(who));
        if (!gone) return "os.laptopmod.stocks.no_offer";
        setDirty();
        return null;
    }

    public record Bought(long qty, long cost, @Nullable String error) {}

    /**
     * Executes a market buy: walks the cheapest asks up to {@code maxPrice} (0 = no cap), paying
     * each seller and the exchange fee. All bookings land in the bank; a short balance fills only
     * what it can pay for.
     */
    public Bought buy(BankData bank, UUID who, String whoName,
                      String sym, long qty, long maxPrice, long day) {
        Company c = get(sym);
        if (c == null) return new Bought(0, 0, "os.laptopmod.stocks.no_company");
        if (qty <= 0) return new Bought(0, 0, "os.laptopmod.stocks.bad_amount");
        long got = 0, paid = 0;
        int feeBp = Config.EXCHANGE_FEE_BP.get();
        // Iterates over a copy because fills and stale sweeps remove offers from the live book
        // mid-loop.
        for (Offer o : new ArrayList<>(c.offers)) {
            if (got >= qty) break;
            // A buyer never fills their own offers.
            if (o.seller.equals(who)) continue;
            if (maxPrice > 0 && o.price > maxPrice) continue;
            // Fill the smallest of what is still wanted, what the offer has left, and what the
            // seller actually holds now.
            long n = Math.min(Math.min(qty - got, o.qty), c.held(o.seller));
            if (n <= 0) {
                // stale order - the seller no longer holds the shares; sweep it out of the book
                c.offers.remove(o);
                continue;
            }
            long value = Market.mulDiv(o.price, n, 1);
            // Basis points with a floor of 1 whenever a fee is configured, e.g. value 30 at 25 bp
            // gives 0, so the fee becomes 1.
            long fee = Math.max(feeBp > 0 ? 1 : 0, value * feeBp / 10_000);
            BankData.Account a = bank.account(who, whoName);
            if (a.balance < value + fee) {
                // partial fill - take only what the balance covers
                n = Math.min(n, a.balance * 10_000 / (10_000 + feeBp) / o.price);
                if (n <= 0) break;
                value = o.price * n;
                fee = Math.max(feeBp > 0 ? 1 : 0, value * feeBp / 10_000);
                // Rechecked because the one-unit minimum fee can still push the rounded-down fill
                // past the balance; the walk stops instead of skipping to a dearer ask.
                if (a.balance < value + fee) break;
            }
            // Buyer is debited value, then fee, then the seller is credited value; the fee is
            // never credited to anyone here.
            bank.book(who, whoName, -value, day, "bank.history.shares_bought", sym);
            if (fee > 0) bank.book(who, whoName, -fee, day, "bank.history.exchange_fee", sym);
            bank.book(o.seller, o.sellerName, value, day, "bank.history.shares_sold", sym);
            // Shares move only after the money has been booked.
            c.move(o.seller, who, whoName, n);
            o.qty -= n;
            if (o.qty <= 0) c.offers.remove(o);
            got += n;
            paid += value + fee;
            // Set per fill, so after a multi-fill buy prevPrice is the second-to-last fill price,
            // not the price before the buy.
            c.prevPrice = c.lastPrice;
            c.lastPrice = o.price;
            c.log("trade", day, n, o.price, whoName);
        }
        // Marked dirty even when nothing was bought, since stale sweeps may have changed the book.
        setDirty();
        if (got == 0) return new Bought(0, 0, "os.laptopmod.stocks.nothing_bought");
        return new Bought(got, paid, null);
    }

    /** Pays {@code perShare} to every shareholder - only the CEO, only from the company account. */
    public String dividend(BankData bank, UUID who, String sym, long perShare, long day) {
        Company c = get(sym);
        if (c == null) return "os.laptopmod.stocks.no_company";
        if (!who.equals(c.ceo)) return "os.laptopmod.stocks.not_ceo";
        if (perShare <= 0) return "os.laptopmod.stocks.bad_amount";
        long total;
        try {
            // Total is per-share times shares issued; moves conserve shares, so the per-holder
            // payouts below add up to it, e.g. 5 per share on 1000 shares is 5000.
            total = Math.multiplyExact(perShare, c.shares);
        } catch (ArithmeticException e) {
            return "os.laptopmod.stocks.bad_amount";
        }
        String accName = "[" + c.sym + "] " + c.name;
        // The treasury is debited first; if that booking is refused, no holder is paid and nothing
        // is logged.
        if (!bank.book(c.account(), accName, -total, day, "bank.history.dividend_paid", c.sym)) {
            return "os.laptopmod.stocks.company_poor";
        }
        for (Map.Entry<UUID, Long> h : c.holders.entrySet()) {
            bank.book(h.getKey(), c.names.getOrDefault(h.getKey(), ""),
                    perShare * h.getValue(), day, "bank.history.dividend", c.sym);
        }
        c.dividends += total;
        c.log("dividend", day, c.shares, perShare, c.ceoName);
        setDirty();
        return null;
    }

    /** Market cap: last trade price times shares issued. */
    public static long marketCap(Company c) {
        // e.g. last price 120 on 1000 shares gives 120000.
        return c.lastPrice * c.shares;
    }

    /**
     * One company as the front-end wants it. The order book and history show up when {@code full}
     * is set; the treasury part additionally only for the CEO and when a bank is given.
     */
    public static CompoundTag toTag(Company c, UUID me, @Nullable BankData bank, boolean full) {
        CompoundTag t = new CompoundTag();
        t.putString("sym", c.sym);
        t.putString("name", c.name);
        t.putString("ceo", c.ceoName);
        t.putBoolean("mine", me.equals(c.ceo));
        t.putLong("shares", c.shares);
        t.putLong("price", c.lastPrice);
        t.putLong("prev", c.prevPrice);
        t.putLong("cap", marketCap(c));
        t.putLong("held", c.held(me));
        t.putLong("offered", c.offered(me));
        t.putLong("dividends", c.dividends);
        if (!full) return t;

        ListTag offers = new ListTag();
        for (Offer o : c.offers) {
            CompoundTag x = new CompoundTag();
            x.putLong("id", o.id);
            x.putLong("qty", o.qty);
            x.putLong("price", o.price);
            x.putString("seller", o.sellerName);
            x.putBoolean("own", o.seller.equals(me));
            offers.add(x);
        }
        t.put("offers", offers);

        ListTag hist = new ListTag();
        // Copies, so the front-end tag never shares tag objects with the saved history.
        for (CompoundTag h : c.history) hist.add(h.copy());
        t.put("history", hist);

        // Treasury account number and balance go only to the CEO.
        if (me.equals(c.ceo) && bank != null) {
            BankData.Account a = bank.account(c.account(), "[" + c.sym + "] " + c.name);
            t.putString("account", a.number);
            t.putLong("balance", a.balance);
        }
        return t;
    }

    public static Companies load(CompoundTag tag, HolderLookup.Provider registries) {
        Companies d = new Companies();
        // Never below 1, so a missing or zero value still gives ids starting at 1.
        d.nextOffer = Math.max(1, tag.getLong("nextOffer"));
        // 10 is the NBT compound tag type; entries of any other type are not returned.
        for (Tag x : tag.getList("companies", 10)) {
            CompoundTag t = (CompoundTag) x;
            Company c = new Company();
            c.sym = t.getString("sym");
            c.name = t.getString("name");
            if (t.hasUUID("ceo")) c.ceo = t.getUUID("ceo");
            c.ceoName = t.getString("ceoName");
            c.shares = t.getLong("shares");
            c.lastPrice = t.getLong("price");
            c.prevPrice = t.getLong("prev");
            c.founded = t.getLong("founded");
            c.dividends = t.getLong("dividends");
            for (Tag h : t.getList("holders", 10)) {
                CompoundTag ht = (CompoundTag) h;
                // Holder entries without a UUID are skipped.
                if (!ht.hasUUID("id")) continue;
                c.holders.put(ht.getUUID("id"), ht.getLong("qty"));
                c.names.put(ht.getUUID("id"), ht.getString("name"));
            }
            for (Tag o : t.getList("offers", 10)) {
                CompoundTag ot = (CompoundTag) o;
                // Offers without a seller UUID are dropped.
                if (!ot.hasUUID("seller")) continue;
                Offer of = new Offer();
                of.id = ot.getLong("id");
                of.qty = ot.getLong("qty");
                of.price = ot.getLong("price");
                of.seller = ot.getUUID("seller");
                of.sellerName = ot.getString("sellerName");
                c.offers.add(of);
            }
            for (Tag h : t.getList("history", 10)) c.history.add((CompoundTag) h);
            // Companies lacking a CEO or a ticker are discarded; save writes the CEO UUID
            // unconditionally.
            if (c.ceo != null && !c.sym.isEmpty()) d.companies.put(c.sym, c);
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("nextOffer", nextOffer);
        ListTag list = new ListTag();
        for (Company c : companies.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("sym", c.sym);
            t.putString("name", c.name);
            t.putUUID("ceo", c.ceo);
            t.putString("ceoName", c.ceoName);
            t.putLong("shares", c.shares);
            t.putLong("price", c.lastPrice);
            t.putLong("prev", c.prevPrice);
            t.putLong("founded", c.founded);
            t.putLong("dividends", c.dividends);
            ListTag holders = new ListTag();
            for (Map.Entry<UUID, Long> h : c.holders.entrySet()) {
                CompoundTag ht = new CompoundTag();
                ht.putUUID("id", h.getKey());
                ht.putLong("qty", h.getValue());
                ht.putString("name", c.names.getOrDefault(h.getKey(), ""));
                holders.add(ht);
            }
            t.put("holders", holders);
            ListTag offers = new ListTag();
            for (Offer o : c.offers) {
                CompoundTag ot = new CompoundTag();
                ot.putLong("id", o.id);
                ot.putLong("qty", o.qty);
                ot.putLong("price", o.price);
                ot.putUUID("seller", o.seller);
                ot.putString("sellerName", o.sellerName);
                offers.add(ot);
            }
            t.put("offers", offers);
            ListTag hist = new ListTag();
            hist.addAll(c.history);
            t.put("history", hist);
            list.add(t);
        }
        tag.put("companies", list);
        return tag;
    }
}
