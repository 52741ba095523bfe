package com.ralberen.laptopmod.bank;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Card PINs. An account keeps only a hash of its PIN, salted with the player's UUID. Wrong entries
 * at card issue count per player; the third in a row locks PIN entry for a while.
 */
public final class Pins {
    /** Wrong entries in a row before the lock. */
    private static final int TRIES = 3;
    /** One minute of game time. */
    private static final long LOCK_TICKS = 1200L;

    /** Wrong entries in a row, per player. */
    private static final Map<UUID, Integer> WRONG = new HashMap<>();
    /** Game time each locked player may try again at. */
    private static final Map<UUID, Long> LOCKED_UNTIL = new HashMap<>();

    private Pins() {}

    /** Whether the account has a PIN; no account has none. */
    public static boolean has(@Nullable BankData.Account account) {
        return account != null && !account.pin.isEmpty();
    }

    /** A PIN is exactly four digits. */
    public static boolean valid(@Nullable String pin) {
        return pin != null && pin.length() == 4 && pin.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    /** The stored form: SHA-256 of the UUID, a colon and the PIN, as 64 hex characters. */
    public static String hash(UUID player, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((player + ":" + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);      // SHA-256 always exists
        }
    }

    /** Whether the PIN is the account's. An account without a PIN matches nothing. */
    public static boolean matches(@Nullable BankData.Account account, UUID player, String pin) {
        return has(account) && account.pin.equals(hash(player, pin));
    }

    /** Whether PIN entry is locked for the player at game time {@code now}. */
    public static boolean locked(UUID player, long now) {
        Long until = LOCKED_UNTIL.get(player);
        if (until == null) return false;
        // An expired lock is dropped, so the next miss starts a fresh count.
        if (now >= until) {
            LOCKED_UNTIL.remove(player);
            return false;
        }
        return true;
    }

    /**
     * Counts a wrong entry. Returns true when this miss locked PIN entry; the count then starts
     * over.
     */
    public static boolean wrong(UUID player, long now) {
        int n = WRONG.merge(player, 1, Integer::sum);
        if (n < TRIES) return false;
        WRONG.remove(player);
        LOCKED_UNTIL.put(player, now + LOCK_TICKS);
        return true;
    }

    /** A right entry clears the count of wrong ones. */
    public static void right(UUID player) {
        WRONG.remove(player);
    }
}
