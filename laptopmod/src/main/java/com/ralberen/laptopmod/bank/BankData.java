package com.ralberen.laptopmod.bank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Overworld-stored bank ledger. Money lives here, not in the laptop.
 *
 * A ledger, not a vault: every balance change is a signed, stamped
 * history line tagged with a kind id, and every cent that ever entered
 * or left an account is counted under that kind (the faucet/sink
 * columns). The economy audit checks flowBase + faucets - sinks
 * against the sum of all balances.
 */
public class BankData extends SavedData {
    /**
     * Storage key for this ledger in the overworld data storage. Renaming it starts an empty bank
     * and leaves existing saves unread.
     */
    private static final String NAME = "laptopmod_bank";

    /** Most-recent history lines kept per account (older are pruned). */
    public static final int MAX_HISTORY = 50;

    /**
     * Mutable per-player record. Its score default of 1000 matches Lending.START_SCORE.
     */
    public static final class Account {
        public long balance;
        public String name = "";
        public String number = "";     // 16-digit account number, assigned on first contact
        public final List<CompoundTag> history = new ArrayList<>();
        public final List<CompoundTag> deposits = new ArrayList<>(); // fixed-term savings
        public CompoundTag loan = new CompoundTag();  // empty = none; else {principal,left,installment,days,start,missed}
        public int score = 1000;       // credit score: repayment raises, default lowers
        public String pin = "";        // empty = no PIN set
    }

    /** accounts by player uuid */
    private final Map<UUID, Account> accounts = new HashMap<>();
    /** kind id -> {in, out} lifetime cents; the ledger's faucet/sink columns */
    private final Map<String, long[]> flows = new TreeMap<>();
    /** baseline recorded at migration; flowBase + in - out must equal totalBalance */
    private long flowBase;

    /** Day of the last interest/loan settlement; 0 = fresh. */
    long lastSettled;

    /** Id source for deposits. */
    private long ids;
    /**
     * Pre-increment, so the first id is 1. The counter is saved, so ids are not reused after a
     * restart.
     */
    public long nextId() { setDirty(); return ++ids; }

    /**
     * Always kept on the overworld, so every dimension shares one ledger.
     */
    public static BankData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(BankData::new, BankData::load, null), NAME);
    }

    /**
     * Creates the account on first contact. Calling with a null or empty name never blanks a
     * stored name.
     */
    public Account account(UUID player, String name) {
        Account a = accounts.get(player);
        if (a == null) {
            a = new Account();
            // Seeded from the player uuid; collisions are re-rolled away.
            a.number = newNumber(RandomSource.create(
                    player.getMostSignificantBits() ^ player.getLeastSignificantBits()));
            // Put only after newNumber has run, so the number is checked against the other
            // accounts only.
            accounts.put(player, a);
            setDirty();
        }
        if (name != null && !name.isEmpty() && !name.equals(a.name)) {
            a.name = name;
            setDirty();
        }
        return a;
    }

    public boolean has(UUID player) {
        return accounts.containsKey(player);
    }

    /** The account holder behind a 16-digit number, or null. */
    public UUID ownerOf(String number) {
        // Non-digits are stripped, so spaced or dashed input still matches. Any other length
        // returns null.
        String n = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (n.length() != 16) return null;
        for (var e : accounts.entrySet()) {
            if (e.getValue().number.equals(n)) return e.getKey();
        }
        return null;
    }

    /** Read-only peek for reports; null if the player never opened the bank. */
    public Account existing(UUID player) {
        return accounts.get(player);
    }

    /**
     * Always 16 digits: a leading 4 plus 15 random ones. It re-rolls from the same source until no
     * account holds the number.
     */
    private String newNumber(RandomSource r) {
        String n;
        boolean taken;
        do {
            var b = new StringBuilder("4"); // fixed leading digit
            for (int i = 1; i < 16; i++) b.append(r.nextInt(10));
            n = b.toString();
            taken = false;
            for (var a : accounts.values()) taken |= a.number.equals(n);
        } while (taken);
        return n;
    }

    /**
     * The single writer: every balance change books a history line
     * {day, cents, kind, detail} and feeds the kind's faucet/sink
     * column. Returns false if an outflow would overdraw.
     */
    public boolean book(UUID player, String name, long cents, long day, String kind, String detail) {
        Account a = account(player, name);
        // Inflows always pass. An outflow fails, leaving everything unchanged, if the balance
        // would drop below zero.
        if (cents < 0 && a.balance + cents < 0) return false;
        // Throws on overflow before the flows or history change.
        a.balance = Math.addExact(a.balance, cents);
        var f = flows.computeIfAbsent(kind == null ? "" : kind, k -> new long[2]);
        // Both columns hold positive magnitudes. For example, booking -250 adds 250 to out.
        if (cents >= 0) f[0] += cents; else f[1] -= cents;
        var line = new CompoundTag();
        line.putLong("day", day);
        line.putLong("cents", cents);
        line.putString("what", kind);
        line.putString("detail", detail == null ? "" : detail);
        // Newest line first. Trimming drops the oldest lines, but flows keep lifetime totals, so
        // the audit is unaffected.
        a.history.add(0, line);
        while (a.history.size() > MAX_HISTORY) a.history.remove(a.history.size() - 1);
        setDirty();
        return true;
    }

    /**
     * Player-to-player move: the balance is checked first, then the
     * sender is debited and the receiver credited.
     */
    public boolean transfer(UUID from, String fromName, UUID to, String toName, long cents, long day) {
        // Zero, negative and self transfers are refused. Checking the balance first means the
        // receiver is never credited without the sender being debited.
        if (cents <= 0 || from.equals(to)) return false;
        if (account(from, fromName).balance < cents) return false;
        book(from, fromName, -cents, day, "bank.history.sent", toName);
        book(to, toName, cents, day, "bank.history.received", fromName);
        return true;
    }

    /** Read-only view for the administrative category report. */
    public Map<UUID, Account> accounts() {
        // A read-only view, not a copy. The Account objects inside stay mutable.
        return Collections.unmodifiableMap(accounts);
    }

    /** Lifetime {in, out} per history kind — the ledger's columns. */
    public Map<String, long[]> flows() {
        return Collections.unmodifiableMap(flows);
    }

    /** Cents the categories could not attribute at import. */
    public long flowBase() {
        return flowBase;
    }

    /** Sum of all balances — the bank's money supply in circulation. */
    public long totalBalance() {
        long sum = 0;
        // Throws rather than wrapping if the sum overflows a long.
        for (var a : accounts.values()) sum = Math.addExact(sum, a.balance);
        return sum;
    }

    /** Account rendering for sync: balance, number, name and history. */
    public static CompoundTag toTag(Account a) {
        // Leaves out the PIN. Lending.toTag supplies deposits, loan and score.
        var t = new CompoundTag();
        t.putLong("balance", a.balance);
        t.putString("number", a.number);
        t.putString("name", a.name);
        var list = new ListTag();
        for (var h : a.history) list.add(h.copy());
        t.put("history", list);
        return t;
    }

    public static BankData load(CompoundTag tag, HolderLookup.Provider registries) {
        var d = new BankData();
        for (var t : tag.getList("accounts", Tag.TAG_COMPOUND)) {
            var c = (CompoundTag) t;
            // Entries without a uuid are dropped on load.
            if (!c.hasUUID("id")) continue;
            var a = new Account();
            a.balance = c.getLong("balance");
            a.name = c.getString("name");
            a.number = c.getString("number");
            for (var h : c.getList("history", Tag.TAG_COMPOUND)) a.history.add((CompoundTag) h);
            for (var h : c.getList("deposits", Tag.TAG_COMPOUND)) a.deposits.add((CompoundTag) h);
            a.loan = c.getCompound("loan");
            a.score = c.contains("score") ? c.getInt("score") : 1000;
            a.pin = c.getString("pin");
            d.accounts.put(c.getUUID("id"), a);
        }
        // The presence of flows marks a migrated world. lastSettled and ids are read only here;
        // otherwise they stay 0.
        if (tag.contains("flows")) {
            var f = tag.getCompound("flows");
            for (var k : f.getAllKeys()) {
                long[] v = f.getLongArray(k);
                // Arrays that are not {in, out} pairs are discarded.
                if (v.length == 2) d.flows.put(k, v);
            }
            d.flowBase = tag.getLong("flowBase");
            d.lastSettled = tag.getLong("lastSettled");
            d.ids = tag.getLong("ids");
        } else {
            // Old world: the whole ledger before now is unattributed
            // money, recorded once as the baseline the books are
            // checked against from here on.
            d.flowBase = d.totalBalance();
            // Saving writes a flows tag even when it is empty, so the baseline is taken only once.
            d.setDirty();
        }
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        for (var e : accounts.entrySet()) {
            var c = new CompoundTag();
            c.putUUID("id", e.getKey());
            var a = e.getValue();
            c.putLong("balance", a.balance);
            c.putString("name", a.name);
            c.putString("number", a.number);
            var h = new ListTag();
            h.addAll(a.history);
            c.put("history", h);
            var deps = new ListTag();
            deps.addAll(a.deposits);
            c.put("deposits", deps);
            c.put("loan", a.loan);
            c.putInt("score", a.score);
            c.putString("pin", a.pin);
            list.add(c);
        }
        tag.put("accounts", list);
        var f = new CompoundTag();
        // Cloned, so the saved array is separate from the live counter.
        for (var e : flows.entrySet()) f.putLongArray(e.getKey(), e.getValue().clone());
        tag.put("flows", f);
        tag.putLong("flowBase", flowBase);
        tag.putLong("lastSettled", lastSettled);
        tag.putLong("ids", ids);
        return tag;
    }
}
