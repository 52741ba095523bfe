package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.item.ComputerKind;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app store catalogue. SYSTEM apps are always present; STORE apps are
 * installed per computer and take up drive space.
 */
public final class AppCatalog {
    /**
     * Always-present apps are not in STORE, so they have no size and count as available without
     * being installed.
     */
    public static final List<String> SYSTEM = List.of("files", "parts", "store", "settings", "devices");

    /** App id -> disk size, in store order. */
    public static final Map<String, Integer> STORE = new LinkedHashMap<>();
    static {
        STORE.put("mail", 25);
        STORE.put("market", 30);
        STORE.put("cloud", 30);
        STORE.put("map", 40);
        STORE.put("camera", 40);
        STORE.put("energy", 15);
        STORE.put("redstone", 15);
        STORE.put("lights", 15);
        STORE.put("notes", 10);
        STORE.put("sort", 20);
        STORE.put("snake", 10);
        STORE.put("mines", 10);
        STORE.put("g2048", 15);
        STORE.put("blocks", 20);
        STORE.put("weather", 15);
        STORE.put("console", 10);
    }

    /** Shop categories. "all" is virtual; every app has exactly one real category. */
    public static final List<String> CATEGORIES = List.of("all", "tools", "network", "control", "games");
    private static final java.util.Map<String, String> CATEGORY = java.util.Map.ofEntries(
            java.util.Map.entry("map", "tools"), java.util.Map.entry("notes", "tools"),
            java.util.Map.entry("sort", "tools"), java.util.Map.entry("weather", "tools"),
            java.util.Map.entry("console", "tools"),
            java.util.Map.entry("mail", "network"), java.util.Map.entry("market", "network"),
            java.util.Map.entry("cloud", "network"),
            java.util.Map.entry("camera", "control"), java.util.Map.entry("energy", "control"),
            java.util.Map.entry("redstone", "control"), java.util.Map.entry("lights", "control"),
            java.util.Map.entry("snake", "games"), java.util.Map.entry("mines", "games"),
            java.util.Map.entry("g2048", "games"), java.util.Map.entry("blocks", "games"));

    /** A STORE app's shop category (unknown apps fall under "tools"). */
    public static String category(String app) {
        // The fallback keeps an app that has no CATEGORY entry listed under "tools" instead of
        // under no category at all.
        return CATEGORY.getOrDefault(app, "tools");
    }

    /** Does an app belong in a shop category ("all" matches everything)? */
    public static boolean inCategory(String app, String category) {
        return category.equals("all") || category(app).equals(category);
    }

    private AppCatalog() {
    }

    /** Do computers of this kind use the store? (Servers don't.) */
    public static boolean usesStore(ComputerKind kind) {
        return kind != ComputerKind.SERVER;
    }

    public static int size(String app) {
        // Unknown ids weigh 0, so they never reduce file capacity.
        return STORE.getOrDefault(app, 0);
    }

    /** Installed store apps, in install order, filtered to known ids. */
    public static List<String> installed(net.minecraft.nbt.CompoundTag os) {
        List<String> out = new java.util.ArrayList<>();
        for (net.minecraft.nbt.Tag t : os.getList("apps", net.minecraft.nbt.Tag.TAG_STRING)) {
            String id = t.getAsString();
            // Duplicates and ids missing from STORE are dropped, so a repeated or stale tag entry
            // never counts twice in space() and never shows as installed.
            if (STORE.containsKey(id) && !out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Replaces the whole "apps" list in the caller's order, which becomes install order;
     * duplicates are not removed here because installed() filters them on read.
     */
    public static void setInstalled(net.minecraft.nbt.CompoundTag os, List<String> apps) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (String a : apps) {
            list.add(net.minecraft.nbt.StringTag.valueOf(a));
        }
        os.put("apps", list);
    }

    /**
     * Is this app usable on this computer? Kinds without the store, system
     * apps and non-store apps are always available; store apps only if
     * installed.
     */
    public static boolean available(ComputerKind kind,
            net.minecraft.nbt.CompoundTag os, String app) {
        // An id absent from STORE, including every SYSTEM id, is available without reading the
        // tag; only STORE ids depend on the "apps" list.
        return !usesStore(kind) || SYSTEM.contains(app) || !STORE.containsKey(app)
                || installed(os).contains(app);
    }

    /** Total size of installed apps (servers: 0 — they don't count). */
    public static int space(ComputerKind kind, net.minecraft.nbt.CompoundTag os) {
        if (!usesStore(kind)) {
            return 0;
        }
        // Example: mail (25) and map (40) installed give 65.
        int n = 0;
        for (String a : installed(os)) {
            n += size(a);
        }
        return n;
    }
}
