package com.ralberen.laptopmod.security;

import com.ralberen.laptopmod.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Security state of a machine's OS, kept in the {@code sec} sub-compound of the OS data
 * component: firewall and encryption flags, the antivirus signature day, active malware
 * infections, and a security log of {@code (time, key, args)} entries.
 */
public final class SecurityData {

    /** Cap on the number of security log entries. */
    public static final int MAX_LOG = 60;

    /** Cap on simultaneous infections. */
    public static final int MAX_MALWARE = 8;

    /** Days after the last signature refresh that it still counts as fresh. */
    public static final int FRESH_DAYS = 3;

    /** Extra watts drawn per miner infection. */
    public static final int MINER_WATTS = 40;

    /** Extra watts drawn per worm infection. */
    public static final int WORM_WATTS = 10;

    /** Kinds of malware. */
    public enum Malware {
        /** Adds {@link #MINER_WATTS} of drain. */
        MINER,
        /** Adds {@link #WORM_WATTS} of drain. */
        WORM,
        /** Recorded with its origin; see {@link #backdoorFrom}. */
        BACKDOOR,
        /** Locks the machine's files; see {@link #filesLocked}. */
        LOCKER;

        /** The lower-case id stored in NBT. */
        public final String id;

        Malware() {
            // Locale.ROOT keeps ids stable under locales with unusual case rules, such as Turkish
            // dotless i.
            this.id = name().toLowerCase(Locale.ROOT);
        }

        public static Malware byId(String id) {
            for (Malware m : values()) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            // Unknown ids give null, so callers must check.
            return null;
        }
    }

    private SecurityData() {
    }

    // ---------------- the sec compound ----------------

    public static CompoundTag sec(CompoundTag os) {
        // A missing sec compound comes back as a fresh empty tag that is not attached to os, so
        // every setter writes it back with put.
        return os.getCompound("sec");
    }

    private static void put(CompoundTag os, CompoundTag sec) {
        os.put("sec", sec);
    }

    // ---------------- antivirus / firewall ----------------

    /** Whether the firewall flag is set. */
    public static boolean firewall(CompoundTag os) {
        return sec(os).getBoolean("firewall");
    }

    public static void setFirewall(CompoundTag os, boolean on) {
        CompoundTag s = sec(os);
        s.putBoolean("firewall", on);
        put(os, s);
    }

    /** Whether the OS files are flagged as encrypted. */
    public static boolean encrypted(CompoundTag os) {
        return sec(os).getBoolean("encrypted");
    }

    public static void setEncrypted(CompoundTag os, boolean on) {
        CompoundTag s = sec(os);
        s.putBoolean("encrypted", on);
        put(os, s);
    }

    /** Last signature refresh day, {@code -1} for never. */
    public static long avDay(CompoundTag os) {
        CompoundTag s = sec(os);
        // Absent means never refreshed.
        return s.contains("avDay") ? s.getLong("avDay") : -1L;
    }

    public static void setAvDay(CompoundTag os, long day) {
        CompoundTag s = sec(os);
        s.putLong("avDay", day);
        put(os, s);
    }

    /** True when the signature was refreshed at most {@link #FRESH_DAYS} before today. */
    public static boolean avFresh(CompoundTag os, long today) {
        long d = avDay(os);
        // A refresh on day 10 is fresh through day 13 and stale on day 14. A today earlier than
        // the refresh day also counts as fresh.
        return d >= 0 && today - d <= FRESH_DAYS;
    }

    /** When the running scan finishes, {@code 0} for no scan running. */
    public static long scanUntil(CompoundTag os) {
        // Reads 0 when the key is absent.
        return sec(os).getLong("scanUntil");
    }

    public static void setScanUntil(CompoundTag os, long until) {
        CompoundTag s = sec(os);
        // Zero or negative removes the key, which reads back as 0, meaning no scan.
        if (until <= 0) {
            s.remove("scanUntil");
        } else {
            s.putLong("scanUntil", until);
        }
        put(os, s);
    }

    /** When the next intrusion may happen on this machine. */
    public static long nextIntrusion(CompoundTag os) {
        return sec(os).getLong("nextIntrusion");
    }

    public static void setNextIntrusion(CompoundTag os, long at) {
        CompoundTag s = sec(os);
        s.putLong("nextIntrusion", at);
        put(os, s);
    }

    // ---------------- malware ----------------

    /** All infections on a machine, as a new list. */
    public static List<CompoundTag> malware(CompoundTag os) {
        List<CompoundTag> out = new ArrayList<>();
        // A missing list, or one of another element type, reads as empty.
        for (Tag t : sec(os).getList("malware", Tag.TAG_COMPOUND)) {
            out.add((CompoundTag) t);
        }
        return out;
    }

    /** True when the machine carries an infection of this kind. */
    public static boolean has(CompoundTag os, Malware kind) {
        for (CompoundTag m : malware(os)) {
            // Kinds are matched by id string, so entries with unknown kinds never match.
            if (m.getString("kind").equals(kind.id)) {
                return true;
            }
        }
        return false;
    }

    /** Reads a computer stack's OS data, or an empty tag when it has none. */
    public static CompoundTag peek(ItemStack computer) {
        CompoundTag tag = computer.get(ModComponents.OS.get());
        // The empty tag is not attached to the stack, so writes to it are lost.
        return tag == null ? new CompoundTag() : tag;
    }

    public static boolean filesLocked(ItemStack computer) {
        return has(peek(computer), Malware.LOCKER);
    }

    public static boolean has(ItemStack computer, Malware kind) {
        return has(peek(computer), kind);
    }

    /**
     * Add an infection. No-op (and returns {@code false}) when that kind is already active
     * or the {@link #MAX_MALWARE} cap is reached.
     */
    public static boolean infect(CompoundTag os, Malware kind, String from, long now) {
        // Only one infection of each kind is kept.
        if (has(os, kind)) {
            return false;
        }
        CompoundTag s = sec(os);
        // The list may be new rather than stored, so it is put back below.
        ListTag list = s.getList("malware", Tag.TAG_COMPOUND);
        if (list.size() >= MAX_MALWARE) {
            return false;
        }
        CompoundTag m = new CompoundTag();
        m.putString("kind", kind.id);
        // The origin is kept so backdoorFrom can match on it.
        m.putString("from", from);
        m.putLong("at", now);
        list.add(m);
        s.put("malware", list);
        put(os, s);
        return true;
    }

    /** True when this machine has a backdoor from this source. */
    public static boolean backdoorFrom(CompoundTag os, String from) {
        CompoundTag s = sec(os);
        ListTag list = s.getList("malware", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag m = list.getCompound(i);
            if (m.getString("kind").equals(Malware.BACKDOOR.id)
                    && m.getString("from").equals(from)) {
                return true;
            }
        }
        return false;
    }

    /** Wipe every infection. Returns the count cleared. */
    public static int clean(CompoundTag os) {
        CompoundTag s = sec(os);
        // Counted before removal so the caller learns how many were cleared.
        int n = s.getList("malware", Tag.TAG_COMPOUND).size();
        s.remove("malware");
        put(os, s);
        return n;
    }

    /** Extra drain from active miner and worm infections. */
    public static int extraWatts(CompoundTag os) {
        int w = 0;
        for (CompoundTag m : malware(os)) {
            // Only miners and workers add drain; a miner plus a worm gives 40 + 10 = 50 watts.
            if (m.getString("kind").equals(Malware.MINER.id)) {
                w += MINER_WATTS;
            } else if (m.getString("kind").equals(Malware.WORM.id)) {
                w += WORM_WATTS;
            }
        }
        return w;
    }

    // ---------------- security log ----------------

    /** All log entries, newest first. Each entry: {@code t} (time), {@code k} (i18n key), {@code a} (args). */
    public static List<CompoundTag> log(CompoundTag os) {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : sec(os).getList("log", Tag.TAG_COMPOUND)) {
            out.add((CompoundTag) t);
        }
        return out;
    }

    public static void log(CompoundTag os, long time, String key, String... args) {
        CompoundTag s = sec(os);
        ListTag list = s.getList("log", Tag.TAG_COMPOUND);
        CompoundTag e = new CompoundTag();
        e.putLong("t", time);
        e.putString("k", key);
        ListTag argTags = new ListTag();
        for (String arg : args) {
            // Null args are stored as empty strings.
            argTags.add(StringTag.valueOf(arg == null ? "" : arg));
        }
        e.put("a", argTags);
        // Inserted at the front to keep the newest-first order.
        list.add(0, e);
        // Drops the oldest entries until at most MAX_LOG remain.
        while (list.size() > MAX_LOG) {
            list.remove(list.size() - 1);
        }
        s.put("log", list);
        put(os, s);
    }

    /** Wipe the security log. */
    public static void clearLog(CompoundTag os) {
        CompoundTag s = sec(os);
        s.remove("log");
        put(os, s);
    }
}
