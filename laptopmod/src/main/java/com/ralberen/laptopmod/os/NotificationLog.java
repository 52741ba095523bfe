/*
 * Keeps a notification log inside a CompoundTag: entries live newest-first under "list" and a
 * running "seq" gives each new entry its id. add prepends, skips repeats of a key inside a
 * throttle window and trims to MAX; the mark and clear methods edit the stored entries in place
 * and report how many changed.
 */
package com.ralberen.laptopmod.os;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A capped, newest-first log of computer notifications, stored as plain
 * CompoundTag data. Used both per-computer and per-player (in OsWorldData).
 */
public final class NotificationLog {
    public static final int MAX = 50;

    private NotificationLog() {
    }

    private static ListTag list(CompoundTag log) {
        return log.getList("list", Tag.TAG_COMPOUND);
    }

    /**
     * Returns the stored compounds themselves, not copies, which is why markRead and markAllRead
     * can change the log through them.
     */
    public static List<CompoundTag> entries(CompoundTag log) {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : list(log)) out.add((CompoundTag) t);
        return out;
    }

    public static int unread(CompoundTag log) {
        int n = 0;
        for (CompoundTag e : entries(log))
            if (!e.getBoolean("read")) n++;
        return n;
    }

    /**
     * Prepends a notification. {@code key}+{@code throttleTicks} suppress a repeat
     * of the same key within the window. Returns the new entry, or null if throttled.
     */
    public static CompoundTag add(CompoundTag log, long now, String app, String msgJson,
                                  int sev, String key, int throttleTicks) {
        ListTag list = list(log);
        if (!key.isEmpty() && throttleTicks > 0) {
            // The list is newest-first, so the first entry with the same key is its latest and
            // only that one is checked. With a 100-tick window and a match at t=1000, now=1050
            // returns null and now=1100 adds. A negative age never throttles.
            for (Tag t : list) {
                CompoundTag e = (CompoundTag) t;
                if (e.getString("key").equals(key)) {
                    long age = now - e.getLong("t");
                    if (age >= 0 && age < throttleTicks) return null; // throttled
                    break;
                }
            }
        }
        // "seq" is kept across clear, so ids keep growing and are not reused.
        long id = log.getLong("seq") + 1;
        log.putLong("seq", id);
        CompoundTag e = new CompoundTag();
        e.putLong("id", id);
        e.putString("app", app);
        e.putString("msg", msgJson);
        e.putLong("t", now);
        e.putBoolean("read", false);
        e.putByte("sev", (byte) sev);
        if (!key.isEmpty()) e.putString("key", key);
        list.add(0, e);
        while (list.size() > MAX) list.remove(list.size() - 1);
        // Puts the list back in case getList handed out a new empty list because "list" was
        // missing.
        log.put("list", list);
        return e;
    }

    public static boolean markRead(CompoundTag log, long id) {
        for (CompoundTag e : entries(log))
            if (e.getLong("id") == id && !e.getBoolean("read")) {
                e.putBoolean("read", true);
                return true;
            }
        return false;
    }

    public static int markAllRead(CompoundTag log) {
        int n = 0;
        for (CompoundTag e : entries(log))
            if (!e.getBoolean("read")) {
                e.putBoolean("read", true);
                n++;
            }
        return n;
    }

    public static int clear(CompoundTag log) {
        int n = list(log).size();
        log.put("list", new ListTag());
        return n;
    }
}
