/*
 * Holds a laptop desktop's arrangement and converts it to and from NBT: an ordered list of icons
 * that are single apps or named folders of apps, plus pinned and recent app ids. read caps counts
 * and string lengths while loading, and write stores the layout back in the same shape. normalize
 * rebuilds the lists against an allowed set so each app appears at most once. The editing methods
 * change the lists in place, and the ones taking indexes clamp them or return without change when
 * they are out of range.
 */
package com.ralberen.laptopmod.os;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class DesktopLayout {
    public static final int MAX_ITEMS = 64;
    public static final int MAX_FOLDER = 12;
    public static final int MAX_NAME = 16;
    public static final int MAX_PINS = 6;
    public static final int MAX_RECENT = 4;

    /**
     * An app icon has a non-null app id. A folder has a null app and uses name and apps instead,
     * which is exactly what folder() tests.
     */
    public static final class Item {
        public final String app;
        public String name = "";
        public final List<String> apps = new ArrayList<>();

        private Item(String app) { this.app = app; }
        public static Item app(String id) { return new Item(id); }

        public static Item folder(String name, List<String> apps) {
            Item i = new Item(null);
            i.name = cleanName(name);
            i.apps.addAll(apps);
            return i;
        }

        public boolean folder() {
            return app == null;
        }

        public boolean has(String id) {
            return folder() ? apps.contains(id) : app.equals(id);
        }
    }

    public final List<Item> items = new ArrayList<>();
    public final List<String> pins = new ArrayList<>();
    public final List<String> recent = new ArrayList<>();

    /**
     * A null tag gives an empty layout. An entry with an apps list becomes a folder even if it
     * also has an app field, entries with neither are skipped, and loading stops at MAX_ITEMS. A
     * folder may load with fewer than two apps; normalize later collapses or drops it.
     */
    public static DesktopLayout read(CompoundTag tag) {
        DesktopLayout l = new DesktopLayout();
        if (tag == null) return l;
        for (Tag t : tag.getList("items", Tag.TAG_COMPOUND)) {
            if (l.items.size() >= MAX_ITEMS) break;
            CompoundTag c = (CompoundTag) t;
            if (c.contains("apps", Tag.TAG_LIST)) {
                List<String> apps = strings(c.getList("apps", Tag.TAG_STRING), MAX_FOLDER);
                l.items.add(Item.folder(c.getString("name"), apps));
            } else if (c.contains("app", Tag.TAG_STRING)) l.items.add(Item.app(c.getString("app")));
        }
        l.pins.addAll(strings(tag.getList("pins", Tag.TAG_STRING), MAX_PINS));
        l.recent.addAll(strings(tag.getList("recent", Tag.TAG_STRING), MAX_RECENT));
        return l;
    }

    public CompoundTag write() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (Item i : items) {
            CompoundTag c = new CompoundTag();
            if (i.folder()) {
                c.putString("name", i.name);
                c.put("apps", stringList(i.apps));
            } else c.putString("app", i.app);
            list.add(c);
        }
        out.put("items", list);
        out.put("pins", stringList(pins));
        out.put("recent", stringList(recent));
        return out;
    }

    /**
     * Non-string tags and strings longer than 32 characters are skipped without counting toward
     * max.
     */
    private static List<String> strings(ListTag list, int max) {
        List<String> out = new ArrayList<>();
        for (Tag t : list) {
            if (out.size() >= max) break;
            if (t instanceof StringTag s && s.getAsString().length() <= 32)
                out.add(s.getAsString());
        }
        return out;
    }

    private static ListTag stringList(List<String> values) {
        ListTag list = new ListTag();
        for (String s : values) list.add(StringTag.valueOf(s));
        return list;
    }

    public static String cleanName(String name) {
        StringBuilder b = new StringBuilder();
        // Characters below space and DEL are dropped. At most MAX_NAME characters are collected
        // before stripping, so leading spaces use up room; "  Games\n" becomes "Games".
        for (int i = 0; i < name.length() && b.length() < MAX_NAME; i++) {
            char c = name.charAt(i);
            if (c >= 0x20 && c != 0x7f) b.append(c);
        }
        return b.toString().strip();
    }

    /**
     * Keeps only allowed ids, and only the first occurrence of each across icons and folders. A
     * folder with two or more surviving apps stays, one app becomes a plain icon, and none drops
     * it. An id beyond MAX_FOLDER is still marked seen, so append does not bring it back. With
     * append, unseen allowed ids are added at the end in the collection's order; the result is cut
     * to MAX_ITEMS, and pins and recent are filtered the same way.
     */
    public void normalize(Collection<String> allowed, boolean append) {
        Set<String> ok = new HashSet<>(allowed);
        Set<String> seen = new HashSet<>();
        List<Item> kept = new ArrayList<>();
        for (Item i : items) {
            if (i.folder()) {
                List<String> apps = new ArrayList<>();
                for (String id : i.apps)
                    if (ok.contains(id) && seen.add(id) && apps.size() < MAX_FOLDER) apps.add(id);
                if (apps.size() >= 2) kept.add(Item.folder(i.name, apps));
                else if (apps.size() == 1) kept.add(Item.app(apps.get(0)));
            } else if (ok.contains(i.app) && seen.add(i.app)) kept.add(i);
        }
        if (append) for (String id : allowed) if (seen.add(id)) kept.add(Item.app(id));
        items.clear();
        items.addAll(kept.size() > MAX_ITEMS ? kept.subList(0, MAX_ITEMS) : kept);
        clean(pins, ok, MAX_PINS);
        clean(recent, ok, MAX_RECENT);
    }

    private static void clean(List<String> list, Set<String> ok, int max) {
        Set<String> seen = new HashSet<>();
        List<String> kept = new ArrayList<>();
        for (String s : list)
            if (ok.contains(s) && seen.add(s) && kept.size() < max) kept.add(s);
        list.clear();
        list.addAll(kept);
    }

    /**
     * The item goes before slot to, or after it when after is true. The clamped slot drops by one
     * when the item comes from earlier, because removing it shifts later items left. Example: A B
     * C D E with move(1, 3, true) gives at 4, then 3, and the result A C D B E.
     */
    public void move(int from, int to, boolean after) {
        if (from < 0 || from >= items.size()) return;
        int at = Math.max(0, Math.min(items.size(), to + (after ? 1 : 0)));
        if (from < at) at--;
        Item moved = items.remove(from);
        items.add(Math.max(0, Math.min(items.size(), at)), moved);
    }

    /**
     * Only a plain app can be dropped. On a folder it is appended unless the folder is full; on an
     * app it forms an unnamed folder holding the target then the moved app. The target is replaced
     * before removing from, so index onto is still valid when set.
     */
    public boolean merge(int from, int onto) {
        if (from == onto || from < 0 || onto < 0 || from >= items.size() || onto >= items.size()) return false;
        Item moving = items.get(from);
        Item target = items.get(onto);
        if (moving.folder()) return false;
        if (target.folder()) {
            if (target.apps.size() >= MAX_FOLDER) return false;
            target.apps.add(moving.app);
            items.remove(from);
        } else {
            Item folder = Item.folder("", List.of(target.app, moving.app));
            items.set(onto, folder);
            items.remove(from);
        }
        return true;
    }

    /**
     * Returns false if the index is not a folder or the app is not in it. A folder left with one
     * app collapses to a plain icon, and an empty one is removed.
     */
    public boolean takeOut(int folder, String app) {
        if (folder < 0 || folder >= items.size() || !items.get(folder).folder()) return false;
        Item f = items.get(folder);
        if (!f.apps.remove(app)) return false;
        if (f.apps.size() == 1) items.set(folder, Item.app(f.apps.get(0)));
        else if (f.apps.isEmpty()) items.remove(folder);
        return true;
    }

    public void moveInFolder(int folder, String app, int to) {
        if (folder < 0 || folder >= items.size() || !items.get(folder).folder()) return;
        List<String> apps = items.get(folder).apps;
        if (!apps.remove(app)) return;
        // The position is clamped after removal, so any to beyond the end places the app last.
        apps.add(Math.max(0, Math.min(apps.size(), to)), app);
    }

    public void insertApp(int at, String app) {
        // Only plain icons are checked for an existing copy, so an app already inside a folder can
        // still be added as an icon.
        for (Item i : items) if (!i.folder() && i.app.equals(app)) return;
        if (items.size() >= MAX_ITEMS) return;
        items.add(Math.max(0, Math.min(items.size(), at)), Item.app(app));
    }

    public void rename(int folder, String name) {
        if (folder < 0 || folder >= items.size() || !items.get(folder).folder()) return;
        items.get(folder).name = cleanName(name);
    }

    public boolean pinned(String app) { return pins.contains(app); }

    /**
     * Returns true only when the app is newly pinned. Unpinning and a full pin list both return
     * false.
     */
    public boolean togglePin(String app) {
        if (pins.remove(app)) return false;
        if (pins.size() >= MAX_PINS) return false;
        pins.add(app);
        return true;
    }

    /**
     * Moves the app to the front of recent, removing any earlier copy, then trims the list to
     * MAX_RECENT.
     */
    public void touch(String app) {
        recent.remove(app);
        recent.add(0, app);
        while (recent.size() > MAX_RECENT) recent.remove(recent.size() - 1);
    }
}
