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
 * OS security state as NBT helpers over a computer's os tag.
 *
 * Layout under {@code os.sec}:
 *   firewall/encrypted/vpn/honeypot : boolean
 *   keyId                           : long (0 = unbound)
 *   avDay                           : long (day of the last antivirus update; -1 none)
 *   scanUntil                       : long (when a running scan finishes; absent when idle)
 *   nextIntrusion                   : long (when the next intrusion is due)
 *   malware                         : list of { kind, from, at }
 *   log                             : list of { t, k, a: [str] } newest-first
 */
public final class SecurityData {
    private SecurityData() {}

    public enum Malware {
        /** Adds {@link SecurityData#MINER_WATTS} of extra draw. */
        MINER,
        /** Adds {@link SecurityData#WORM_WATTS} of extra draw. */
        WORM,
        /** Planted by a named source; see {@link SecurityData#backdoorFrom}. */
        BACKDOOR,
        /** Ransomware: while present, the computer's files count as locked. */
        LOCKER;

        /**
         * This lower-case name is what is stored under kind. Renaming a constant orphans saved
         * entries, and byId then maps them to null.
         */
        public final String id = name().toLowerCase(Locale.ROOT);

        public static Malware byId(String id) {
            for (Malware m : values()) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            // Unknown ids give null, including saved ids of renamed constants.
            return null;
        }
    }

    /** Per-computer caps on the security log and the malware list. */
    public static final int MAX_LOG = 60;
    public static final int MAX_MALWARE = 8;

    /** Days an antivirus update stays "fresh". */
    public static final int FRESH_DAYS = 3;

    public static final int MINER_WATTS = 40;
    public static final int WORM_WATTS = 10;
    /** Extra draw while the VPN is on. */
    public static final int VPN_WATTS = 15;

    /** Mutable view over the os.sec sub-tag — edit, then {@link #put} it back. */
    public static CompoundTag sec(CompoundTag os) {
        // getCompound returns a new, detached tag when sec is absent. Every setter must put it
        // back, or its write is lost.
        return os.getCompound("sec");
    }

    private static void put(CompoundTag os, CompoundTag sec) {
        os.put("sec", sec);
    }

    // ---- flags ----

    public static boolean firewall(CompoundTag os) {
        return sec(os).getBoolean("firewall");
    }

    public static void setFirewall(CompoundTag os, boolean on) {
        CompoundTag s = sec(os);
        s.putBoolean("firewall", on);
        put(os, s);
    }

    public static boolean encrypted(CompoundTag os) {
        return sec(os).getBoolean("encrypted");
    }

    public static void setEncrypted(CompoundTag os, boolean on) {
        CompoundTag s = sec(os);
        s.putBoolean("encrypted", on);
        put(os, s);
    }

    public static boolean vpn(CompoundTag os) {
        return sec(os).getBoolean("vpn");
    }

    public static void setVpn(CompoundTag os, boolean on) {
        CompoundTag s = sec(os);
        s.putBoolean("vpn", on);
        put(os, s);
    }

    public static long keyId(CompoundTag os) {
        return sec(os).getLong("keyId");
    }

    public static void setKeyId(CompoundTag os, long id) {
        CompoundTag s = sec(os);
        // Zero removes the entry instead of storing it, so an unbound computer has no keyId tag
        // and reads 0.
        if (id == 0) {
            s.remove("keyId");
        } else {
            s.putLong("keyId", id);
        }
        put(os, s);
    }

    public static boolean honeypot(CompoundTag os) {
        return sec(os).getBoolean("honeypot");
    }

    public static void setHoneypot(CompoundTag os, boolean on) {
        CompoundTag s = sec(os);
        s.putBoolean("honeypot", on);
        put(os, s);
    }

    // ---- antivirus ----

    public static long avDay(CompoundTag os) {
        CompoundTag s = sec(os);
        // The contains check keeps day 0 distinct from "never updated".
        return s.contains("avDay") ? s.getLong("avDay") : -1L;
    }

    public static void setAvDay(CompoundTag os, long day) {
        CompoundTag s = sec(os);
        s.putLong("avDay", day);
        put(os, s);
    }

    /** Fresh = an antivirus update within the last {@link #FRESH_DAYS} days. */
    public static boolean avFresh(CompoundTag os, long today) {
        long d = avDay(os);
        // The check is inclusive: an update on day 10 is fresh through day 13 and stale on day 14.
        // A today earlier than the update day gives a negative gap, which counts as fresh.
        return d >= 0 && (today - d) <= FRESH_DAYS;
    }

    public static long scanUntil(CompoundTag os) {
        // Reads 0 when absent, meaning no scan is running.
        return sec(os).getLong("scanUntil");
    }

    public static void setScanUntil(CompoundTag os, long until) {
        CompoundTag s = sec(os);
        // Zero or a negative value clears the scan.
        if (until <= 0) {
            s.remove("scanUntil");
        } else {
            s.putLong("scanUntil", until);
        }
        put(os, s);
    }

    public static long nextIntrusion(CompoundTag os) {
        // Reads 0 when no intrusion has been scheduled.
        return sec(os).getLong("nextIntrusion");
    }

    public static void setNextIntrusion(CompoundTag os, long at) {
        CompoundTag s = sec(os);
        s.putLong("nextIntrusion", at);
        put(os, s);
    }

    // ---- malware ----

    public static List<CompoundTag> malware(CompoundTag os) {
        List<CompoundTag> out = new ArrayList<>();
        // The compound type filter yields an empty list when the entry is missing or of another
        // type, and keeps the cast below valid.
        for (Tag t : sec(os).getList("malware", Tag.TAG_COMPOUND)) {
            out.add((CompoundTag) t);
        }
        return out;
    }

    public static boolean has(CompoundTag os, Malware kind) {
        for (CompoundTag m : SecurityData.malware(os)) {
            if (m.getString("kind").equals(kind.id)) {
                return true;
            }
        }
        return false;
    }

    /** Snapshot read of a computer item's os tag (empty when the item has none). */
    public static CompoundTag peek(ItemStack computer) {
        CompoundTag tag = computer.get(ModComponents.OS.get());
        return tag == null ? new CompoundTag() : tag;
    }

    /** Convenience over {@link #peek} for callers holding the item, not the tag. */
    public static boolean filesLocked(ItemStack computer) {
        return has(peek(computer), Malware.LOCKER);
    }

    public static boolean has(ItemStack computer, Malware kind) {
        return has(peek(computer), kind);
    }

    /** Adds an infection. False when that kind is already present or the list is full. */
    public static boolean infect(CompoundTag os, Malware kind, String from, long now) {
        // Only one entry per kind is allowed, so through infect the list never exceeds four
        // entries and never reaches MAX_MALWARE. A backdoor from a second source is refused too.
        if (has(os, kind)) {
            return false;
        }
        CompoundTag s = sec(os);
        ListTag list = s.getList("malware", Tag.TAG_COMPOUND);
        if (list.size() >= MAX_MALWARE) {
            return false;
        }
        CompoundTag m = new CompoundTag();
        m.putString("kind", kind.id);
        m.putString("from", from);
        m.putLong("at", now);
        list.add(m);
        // The list must be put back because getList returns a detached empty list when malware is
        // absent.
        s.put("malware", list);
        put(os, s);
        return true;
    }

    /** Whether a backdoor planted by this source is present. */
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

    /** Scrubs the laptop; returns how many infections were removed. */
    public static int clean(CompoundTag os) {
        CompoundTag s = sec(os);
        // The count is taken before the list is removed.
        int n = s.getList("malware", Tag.TAG_COMPOUND).size();
        s.remove("malware");
        put(os, s);
        return n;
    }

    /** Total extra watts drawn by miners, worms and the VPN. */
    public static int extraWatts(CompoundTag os) {
        int w = 0;
        // Backdoors and lockers add no draw. A miner, a worm and the VPN together give 40 + 10 +
        // 15 = 65 watts.
        for (CompoundTag m : malware(os)) {
            if (m.getString("kind").equals(Malware.MINER.id)) {
                w += MINER_WATTS;
            } else if (m.getString("kind").equals(Malware.WORM.id)) {
                w += WORM_WATTS;
            }
        }
        if (vpn(os)) {
            w += VPN_WATTS;
        }
        return w;
    }

    // ---- security log (newest-first, capped) ----

    public static List<CompoundTag> log(CompoundTag os) {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : sec(os).getList("log", Tag.TAG_COMPOUND)) {
            out.add((CompoundTag) t);
        }
        return out;
    }

    /** Prepends a security-log entry (translation key + args), dropping the oldest past {@link #MAX_LOG}. */
    public static void log(CompoundTag os, long time, String key, String... args) {
        CompoundTag s = sec(os);
        ListTag list = s.getList("log", Tag.TAG_COMPOUND);
        CompoundTag e = new CompoundTag();
        e.putLong("t", time);
        e.putString("k", key);
        ListTag a = new ListTag();
        for (String arg : args) {
            // Null args are stored as empty strings.
            a.add(StringTag.valueOf(arg == null ? "" : arg));
        }
        e.put("a", a);
        // Index 0 holds the newest entry, so trimming from the tail drops the oldest: a 61st entry
        // pushes the oldest one out.
        list.add(0, e);
        // This is a loop rather than a single removal, so a list already over the cap is also
        // brought back down to MAX_LOG.
        while (list.size() > MAX_LOG) {
            list.remove(list.size() - 1);
        }
        s.put("log", list);
        put(os, s);
    }

    public static void clearLog(CompoundTag os) {
        CompoundTag s = sec(os);
        s.remove("log");
        put(os, s);
    }
}
