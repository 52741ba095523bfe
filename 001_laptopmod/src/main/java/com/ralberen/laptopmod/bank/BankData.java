package com.ralberen.laptopmod.bank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Everyone with an account in this world, and what they have been doing with it.
 *
 * Saved with the world (in the overworld's data storage), one bank for the whole server.
 */
public class BankData extends SavedData {

    /**
     * The key the bank is stored under in the world's data; a different name would start an empty
     * bank.
     */
    private static final String NAME = "laptopmod_bank";

    /** How far back a statement reaches. */
    public static final int MAX_HISTORY = 50;

    /** One person's money. */
    public static final class Account {
        /** Cents. */
        public long balance;
        /** Last known name. */
        public String name = "";
        /** The sixteen-digit account number. */
        public String number = "";
        /** Newest first. {@code {day, cents, what, detail}}. */
        public final List<CompoundTag> history = new ArrayList<>();
    }

    /**
     * Keyed by player UUID; account numbers are found by scanning these values.
     */
    private final Map<UUID, Account> accounts = new HashMap<>();

    public static BankData get(MinecraftServer server) {
        // Loads the saved bank the first time and returns that same instance afterwards, so a
        // change is written only after setDirty.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BankData::new, BankData::load, null), NAME);
    }

    /**
     * Their account, opened with a card number on first use, with the stored name
     * kept up to date.
     *
     * The number generator is seeded from the UUID, so the same player tends to get
     * the same number.
     */
    public Account account(UUID who, String name) {
        Account account = accounts.get(who);
        if (account == null) {
            account = new Account();
            // The XOR of the two UUID halves seeds the generator. If that number is taken, the
            // same generator keeps drawing and the player gets another one.
            account.number = newNumber(
                    RandomSource.create(who.getMostSignificantBits() ^ who.getLeastSignificantBits()));
            accounts.put(who, account);
            setDirty();
        }
        // A null or empty name never overwrites the stored one, and an unchanged name does not
        // mark the data dirty.
        if (name != null && !name.isEmpty() && !name.equals(account.name)) {
            account.name = name;
            setDirty();
        }
        return account;
    }

    public boolean has(UUID who) {
        return accounts.containsKey(who);
    }

    /** Whose account a number is, or null if none matches. Everything but digits is taken out of it first. */
    public UUID ownerOf(String number) {
        // Spaces, dashes and other separators are dropped, so a number typed in groups still
        // matches. Anything not exactly sixteen digits after that has no owner.
        String flat = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (flat.length() != 16) {
            return null;
        }
        // A linear scan over every account.
        for (Map.Entry<UUID, Account> e : accounts.entrySet()) {
            if (e.getValue().number.equals(flat)) {
                return e.getKey();
            }
        }
        return null;
    }

    public Account existing(UUID who) {
        return accounts.get(who);
    }

    /** A card number not yet in use. Sixteen digits, beginning 4. */
    private String newNumber(RandomSource rng) {
        // Redraws until the number is unused. With fifteen random digits after the leading 4, a
        // repeat is rare.
        while (true) {
            StringBuilder sb = new StringBuilder("4");
            for (int i = 1; i < 16; i++) {
                sb.append(rng.nextInt(10));
            }
            String number = sb.toString();
            if (accounts.values().stream().noneMatch(a -> a.number.equals(number))) {
                return number;
            }
        }
    }

    /**
     * Adds a line to the statement and moves the balance by the amount.
     *
     * A debit that would overdraw the account is refused here, so callers need not
     * check the balance themselves.
     *
     * @return whether the line went in (false at an overdraft)
     */
    public boolean book(UUID who, String profileName, long cents, long day, String what, String detail) {
        // Opens the account if needed, so a credit to someone who never banked still lands.
        Account account = account(who, profileName);
        // Only debits are checked, and a debit that leaves exactly zero is allowed. A balance of
        // 500 refuses -600.
        if (cents < 0 && account.balance + cents < 0) {
            return false;
        }
        account.balance += cents;
        CompoundTag line = new CompoundTag();
        line.putLong("day", day);
        line.putLong("cents", cents);
        line.putString("what", what);
        line.putString("detail", detail == null ? "" : detail);
        // Newest at index 0; the oldest lines beyond MAX_HISTORY are dropped.
        account.history.add(0, line);
        while (account.history.size() > MAX_HISTORY) {
            account.history.remove(account.history.size() - 1);
        }
        setDirty();
        return true;
    }

    /**
     * Moves money, both lines written or neither.
     *
     * @return whether the balance allowed it
     */
    public boolean transfer(UUID from, String fromName, UUID to, String toName, long cents, long day) {
        if (cents <= 0 || from.equals(to)) {
            return false;
        }
        Account src = account(from, fromName);
        // Checked here so the debit below cannot be refused by book. Credits are never refused, so
        // both lines go in or neither does.
        if (src.balance < cents) {
            return false;
        }
        book(from, fromName, -cents, day, "bank.history.sent", toName);
        book(to, toName, cents, day, "bank.history.received", fromName);
        return true;
    }

    public static CompoundTag toTag(Account a) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("balance", a.balance);
        tag.putString("number", a.number);
        tag.putString("name", a.name);
        ListTag history = new ListTag();
        for (CompoundTag line : a.history) {
            // Copied so the returned tag shares no lines with the live history.
            history.add(line.copy());
        }
        tag.put("history", history);
        return tag;
    }

    public static BankData load(CompoundTag tag, HolderLookup.Provider registries) {
        BankData data = new BankData();
        for (Tag element : tag.getList("accounts", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            // Entries without an id are skipped; other missing fields read as zero or an empty
            // string.
            if (!entry.hasUUID("id")) {
                continue;
            }
            Account account = new Account();
            account.balance = entry.getLong("balance");
            account.name = entry.getString("name");
            account.number = entry.getString("number");
            for (Tag line : entry.getList("history", Tag.TAG_COMPOUND)) {
                // Lines keep their saved order, which is already newest first.
                account.history.add((CompoundTag) line);
            }
            data.accounts.put(entry.getUUID("id"), account);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag accounts = new ListTag();
        for (Map.Entry<UUID, Account> entry : this.accounts.entrySet()) {
            CompoundTag tg = new CompoundTag();
            tg.putUUID("id", entry.getKey());
            Account a = entry.getValue();
            tg.putLong("balance", a.balance);
            tg.putString("name", a.name);
            tg.putString("number", a.number);
            ListTag history = new ListTag();
            history.addAll(a.history);
            tg.put("history", history);
            accounts.add(tg);
        }
        tag.put("accounts", accounts);
        return tag;
    }
}
