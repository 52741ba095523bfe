/*
 * Defines the fixed app list for the computer OS: system ids that are always present, Store ids
 * each with a disk size, and a category used to filter the launcher. Installed Store apps live as
 * a string list under "apps" in the OS compound tag; setInstalled() overwrites that list and
 * installed() reads it back, dropping unknown and repeated ids. available() and space() combine
 * the computer kind with that list, so on a server every app counts as available and nothing uses
 * space.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.item.ComputerKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** The app catalog. Every app is EITHER a system app (always present) OR
 * installed from the Store with a storage cost against the computer's disk. */
public final class AppCatalog {
    /** System apps, always present. */
    public static final List<String> SYSTEM = List.of(
        "files", "parts", "store", "settings", "devices", "bios");

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private AppCatalog() {
    }

    /** Installable apps → storage size. */
    public static final Map<String, Integer> STORE = new LinkedHashMap<>();

    static {
        // A LinkedHashMap keeps this insertion order, so allIds() lists the Store apps in exactly
        // this order, starting with "mail"; the numbers are the sizes that space() adds up.
        STORE.put("mail", 25);
        STORE.put("market", 30);
        STORE.put("cloud", 30);
        STORE.put("map", 40);
        STORE.put("camera", 40);

        STORE.put("energy", 15);
        STORE.put("redstone", 15);
        STORE.put("lights", 15);
        STORE.put("home", 25);

        STORE.put("notes", 10);
        STORE.put("sort", 20);
        STORE.put("snake", 10);
        STORE.put("mines", 10);
        STORE.put("g2048", 15);
        STORE.put("blocks", 20);
        STORE.put("weather", 15);
        STORE.put("console", 10);
        STORE.put("ide", 20);

        STORE.put("bank", 20);

        STORE.put("network", 15);
        STORE.put("security", 25);
        STORE.put("dc", 30);

        STORE.put("exchange", 30);
        STORE.put("chat", 15);

        STORE.put("calc", 5);
        STORE.put("calendar", 10);
        STORE.put("paint", 15);
        STORE.put("tasks", 10);
        STORE.put("web", 20);
        STORE.put("backup", 10);
        STORE.put("four", 10);
        STORE.put("chess", 12);
        STORE.put("pong", 8);
        STORE.put("nas", 10);

        STORE.put("stocks", 20);
    }

    /** Launcher filter tabs. */
    public static final List<String> CATEGORIES = List.of("all", "tools", "network", "control", "games");

    /** App → category; apps not listed here count as tools. */
    private static final Map<String, String> CATEGORY = Map.ofEntries(
        Map.entry("map", "tools"), Map.entry("notes", "tools"), Map.entry("sort", "tools"),
        Map.entry("weather", "tools"), Map.entry("console", "tools"),
        Map.entry("ide", "tools"), Map.entry("calc", "tools"), Map.entry("calendar", "tools"),
        Map.entry("paint", "tools"), Map.entry("tasks", "tools"),
        Map.entry("chat", "network"), Map.entry("web", "network"), Map.entry("backup", "network"),
        Map.entry("four", "games"), Map.entry("chess", "games"), Map.entry("pong", "games"),
        Map.entry("nas", "network"),
        Map.entry("stocks", "network"),
        Map.entry("mail", "network"), Map.entry("market", "network"), Map.entry("cloud", "network"),
        Map.entry("bank", "network"), Map.entry("network", "network"), Map.entry("security", "network"),
        Map.entry("dc", "network"), Map.entry("exchange", "network"),
        Map.entry("camera", "control"), Map.entry("energy", "control"),
        Map.entry("redstone", "control"), Map.entry("lights", "control"), Map.entry("home", "control"),
        Map.entry("snake", "games"), Map.entry("mines", "games"),
        Map.entry("g2048", "games"), Map.entry("blocks", "games"));

    public static String category(String app) {
        // Any id missing from CATEGORY falls back to "tools", including system ids such as "files"
        // and the "servers" id.
        return CATEGORY.getOrDefault(app, "tools");
    }

    public static boolean inCategory(String app, String category) {
        // "all" matches every id, even unknown ones; otherwise the category must match, e.g.
        // ("snake", "games") is true while ("files", "network") is false because "files" falls
        // back to "tools".
        return category.equals("all") || category(app).equals(category);
    }

    /** Every app id: system apps, then "servers", then the Store apps. */
    public static List<String> allIds() {
        // SYSTEM comes from List.of and cannot be changed, so it is copied into a new ArrayList
        // that can be extended here and by the caller.
        List<String> out = new ArrayList<>(SYSTEM);
        // "servers" is in neither SYSTEM nor STORE, so size() gives 0 for it and available()
        // always returns true for it.
        out.add("servers");
        out.addAll(STORE.keySet());
        return out;
    }

    /** Install states exist on every kind except a server, which runs every app. */
    public static boolean usesStore(ComputerKind kind) {
        return kind != ComputerKind.SERVER;
    }

    public static int size(String app) {
        // System and unknown ids cost nothing, so they never add to space().
        return STORE.getOrDefault(app, 0);
    }

    public static List<String> installed(CompoundTag os) {
        List<String> out = new ArrayList<>();
        for (Tag t : os.getList("apps", Tag.TAG_STRING)) {
            String id = t.getAsString();
            // Only known Store ids are kept, each once; a stored list of "mail", "mail", "files"
            // reads back as just ["mail"].
            if (STORE.containsKey(id) && !out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    public static void setInstalled(CompoundTag os, List<String> apps) {
        ListTag list = new ListTag();
        for (String a : apps) {
            list.add(StringTag.valueOf(a));
        }
        // Replaces the whole list without filtering; unknown ids written here are stored but
        // dropped later by installed().
        os.put("apps", list);
    }

    /** System apps are always available; Store apps only once installed. */
    public static boolean available(ComputerKind kind, CompoundTag os, String app) {
        // Any one of these is enough: a kind without a Store, a system id, or an id the Store does
        // not sell; only a Store app on a Store-using kind needs to be in the installed list.
        if (!usesStore(kind) || SYSTEM.contains(app) || !STORE.containsKey(app)) {
            return true;
        }
        return installed(os).contains(app);
    }

    public static int space(ComputerKind kind, CompoundTag os) {
        // A server has no install state, so it reports no used space.
        if (!usesStore(kind)) {
            return 0;
        }
        int n = 0;
        // Sums the sizes of installed apps, e.g. "mail" (25) plus "calc" (5) gives 30.
        for (String a : installed(os)) {
            n += size(a);
        }
        return n;
    }
}
