package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.registry.ModComponents;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Reads and edits the OS state stored on a computer item.
 */
public final class OsData {

    public static final int WALLPAPERS = 6;
    /** Note store caps. */
    public static final int MAX_NOTES = 16;
    public static final int MAX_NOTE_TITLE = 32;
    public static final int MAX_NOTE_TEXT = 4000;
    public static final int MAX_RULES = 5;
    /** Most shop listings. */
    public static final int MAX_SHOP = 32;
    /** Expansion card slots. */
    public static final int EXPANSION_SLOTS = 3;

    private OsData() {
    }

    /** The computer's OS state, or an empty tag if never initialized. */
    public static CompoundTag get(ItemStack computer) {
        CompoundTag tag = computer.get(ModComponents.OS.get());
        // A copy, so edits do not reach the item until set. A missing component gives a fresh tag.
        return tag == null ? new CompoundTag() : tag.copy();
    }

    public static void set(ItemStack computer, CompoundTag tag) {
        // Stores a copy, so later edits to the caller's tag do not leak into the item.
        computer.set(ModComponents.OS.get(), tag.copy());
    }

    public static int wallpaper(CompoundTag os) {
        // floorMod keeps any stored int in 0..WALLPAPERS-1. For example, -1 becomes 5 and 7
        // becomes 1.
        return Math.floorMod(os.getInt("wallpaper"), WALLPAPERS);
    }

    /** Whether closing the lid makes the computer sleep - on by default. */
    public static boolean lidSleep(CompoundTag os) {
        // An absent key counts as on.
        return !os.contains("lidSleep") || os.getBoolean("lidSleep");
    }

    /** Whether the computer is asleep. */
    public static boolean sleeping(CompoundTag os) {
        return os.getBoolean("sleeping");
    }

    /** Whether the computer is powered on. */
    public static boolean on(CompoundTag os) {
        return os.getBoolean("on");
    }

    /** Whether a session is running right now - booted and unlocked. */
    public static boolean sessionUnlocked(CompoundTag os) {
        return on(os) && os.getBoolean("unlocked");
    }

    /** Power the computer down, ending the session. True when it was on or
     * asleep. */
    public static boolean turnOff(ItemStack computer) {
        CompoundTag os = get(computer);
        if (!on(os) && !sleeping(os)) {
            return false;
        }
        // All three flags are cleared together, so the next boot starts locked and awake.
        os.remove("on");
        os.remove("unlocked");
        os.remove("sleeping");
        set(computer, os);
        return true;
    }

    /**
     * File space: the base capacity from the given parts, minus the space the
     * installed apps claim on a computer item.
     */
    public static int fileCapacity(ItemStack computer, List<ItemStack> parts) {
        int cap = LaptopStorage.capacity(parts);
        if (computer.getItem() instanceof ComputerItem c) {
            // Clamped at zero when apps claim more than the base. Items that are not computers get
            // the plain base capacity.
            return Math.max(0, cap - AppCatalog.space(c.kind, get(computer)));
        }
        return cap;
    }

    /** Whether smart-sort is switched on. */
    public static boolean autoSort(CompoundTag os) {
        return os.getBoolean("autoSort");
    }

    /** The computer's owner, or null before one is set. */
    public static UUID owner(CompoundTag os) {
        return os.hasUUID("owner") ? os.getUUID("owner") : null;
    }

    /** The owner's name in the tag (survives the owner leaving the server). */
    public static String ownerName(CompoundTag os) {
        return os.getString("ownerName");
    }

    public static boolean hasPassword(CompoundTag os) {
        return !os.getString("password").isEmpty();
    }

    /** Whether a computer item is password-locked; false for uninitialized ones. */
    public static boolean hasPassword(ItemStack computer) {
        CompoundTag os = computer.get(ModComponents.OS.get());
        // An absent component means no password; nothing is created.
        return os != null && hasPassword(os);
    }

    public static boolean checkPassword(CompoundTag os, String plain) {
        // Recomputed with the stored salt. A computer without a password never matches, even for
        // an empty input.
        return hasPassword(os) && os.getString("password").equals(hash(os, plain));
    }

    /** Set (or, with a blank password, clear) the account password. */
    public static void setPassword(CompoundTag os, String plain) {
        if (plain == null || plain.isEmpty()) {
            os.remove("password");
            os.remove("salt");
            return;
        }
        // A fresh random salt on every set. It must be stored before hash runs, because hash reads
        // the salt from the tag.
        os.putString("salt", UUID.randomUUID().toString());
        os.putString("password", hash(os, plain));
    }

    private static String hash(CompoundTag os, String plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Salt, a colon, then the password, as UTF-8. The hex digest is 64 characters.
            byte[] out = md.digest((os.getString("salt") + ":" + plain).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);      // SHA-256 always exists
        }
    }

    // ---- game high scores (the "best" compound: game id -> non-negative score) ----

    /** The game ids high scores are kept for; reading the best tag drops any
     * other key. */
    public static final List<String> GAMES = List.of("snake", "mines", "2048", "blocks");

    /** Cap on a recorded score. */
    public static final int MAX_SCORE = 100_000_000;

    /** The best scores of the known games, clamped to 0..MAX_SCORE; unknown
     * ids and zero scores are dropped. */
    public static CompoundTag bestScores(CompoundTag os) {
        CompoundTag in = os.getCompound("best");
        CompoundTag out = new CompoundTag();
        for (String g : GAMES) {
            // Clamped into 0..MAX_SCORE. A stored -5 is dropped, and 200_000_000 becomes
            // 100_000_000.
            int v = Math.max(0, Math.min(MAX_SCORE, in.getInt(g)));
            if (v > 0) {
                out.putInt(g, v);
            }
        }
        return out;
    }

    /** Record a finished run; true when the game is known and the score beats
     * the recorded best. */
    public static boolean recordScore(CompoundTag os, String game, int score) {
        if (!GAMES.contains(game)) {
            return false;
        }
        // Clamped before comparing, so an over-cap run cannot beat a best already at the cap. Zero
        // or negative scores never beat the implicit best of 0.
        score = Math.min(MAX_SCORE, score);
        CompoundTag best = bestScores(os);          // drop stale ids, not just the new one
        if (score <= best.getInt(game)) {
            return false;
        }
        best.putInt(game, score);
        os.put("best", best);
        return true;
    }

    // ---- accent, pictures, wallpaper, alarms ----

    public static final int ACCENTS = 8;
    public static final int MAX_PICTURES = 8;
    /** A saved picture: width x height pixels, one byte per pixel indexing the shared palette. */
    public static final int PIC_W = 62;
    public static final int PIC_H = 33;
    public static final int PIC_COLORS = 16;
    public static final int MAX_ALARMS = 5;
    /** Saved calendar events. */
    public static final int MAX_EVENTS = 200;
    public static final int MAX_EVENT_LABEL = 40;
    /** Local web site limits; every page name is a lowercase URL slug. */
    public static final int MAX_PAGES = 6;
    public static final int MAX_PAGE_TEXT = 1500;
    public static final int MAX_SITE_TITLE = 40;

    /** The computer's unique id, or null before one is assigned. */
    public static UUID id(CompoundTag os) {
        return os.hasUUID("uid") ? os.getUUID("uid") : null;
    }

    /** Assign a unique id if there is none yet; true when one was assigned. */
    public static boolean ensureId(CompoundTag os) {
        // An existing id is kept. A new one is only in the tag, so the caller must save it.
        if (os.hasUUID("uid")) {
            return false;
        }
        os.putUUID("uid", UUID.randomUUID());
        return true;
    }

    public static int accent(CompoundTag os) {
        return Math.floorMod(os.getInt("accent"), ACCENTS);
    }

    /** Index of a saved picture used as wallpaper, or -1 for the built-ins. */
    public static int wallPicture(CompoundTag os) {
        int i = os.contains("wallpic") ? os.getInt("wallpic") : -1;
        // Checked against the current valid pictures, so an index left by removed pictures reads
        // as -1.
        return i >= 0 && i < pictures(os).size() ? i : -1;
    }

    /** Saved pictures with a valid pixel payload, at most MAX_PICTURES. */
    public static List<CompoundTag> pictures(CompoundTag os) {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : os.getList("pictures", Tag.TAG_COMPOUND)) {
            CompoundTag p = (CompoundTag) t;
            // Exactly PIC_W * PIC_H = 2046 bytes. Wrong-sized entries are skipped and do not count
            // toward MAX_PICTURES.
            if (p.getByteArray("px").length != PIC_W * PIC_H) {
                continue;
            }
            out.add(p);
            if (out.size() == MAX_PICTURES) {
                break;
            }
        }
        return out;
    }

    /** Normalize a picture payload: null for a missing or wrong-sized one;
     * colors wrap into the palette and the name is trimmed to 24. */
    public static CompoundTag picture(String name, byte[] px) {
        if (px == null || px.length != PIC_W * PIC_H) {
            return null;
        }
        byte[] clean = new byte[px.length];
        for (int i = 0; i < px.length; i++) {
            // Bytes are signed, so floorMod wraps both ways: -1 becomes 15 and 17 becomes 1.
            clean[i] = (byte) Math.floorMod(px[i], PIC_COLORS);
        }
        CompoundTag t = new CompoundTag();
        String n = name == null ? "" : name.strip();
        t.putString("name", n.length() > 24 ? n.substring(0, 24) : n);
        t.putByteArray("px", clean);
        return t;
    }

    /** Normalize the saved alarm list: bounded, times wrapped, labels capped. */
    public static List<CompoundTag> alarms(CompoundTag os) {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : os.getList("alarms", Tag.TAG_COMPOUND)) {
            CompoundTag a = (CompoundTag) t;
            CompoundTag c = new CompoundTag();
            // Wrapped rather than clamped: hour 25 becomes 1 and minute -1 becomes 59.
            c.putInt("h", Math.floorMod(a.getInt("h"), 24));
            c.putInt("m", Math.floorMod(a.getInt("m"), 60));
            String l = a.getString("label").strip();
            c.putString("label", l.length() > 24 ? l.substring(0, 24) : l);
            c.putBoolean("on", a.getBoolean("on"));
            out.add(c);
            if (out.size() == MAX_ALARMS) {
                break;
            }
        }
        return out;
    }

    /** Normalize the saved calendar: bounded, ISO dates and HH:MM times only. */
    public static List<CompoundTag> events(CompoundTag os) {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : os.getList("events", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            LocalDate date;
            try {
                // An unparseable date drops the event. A parsed one is rewritten in canonical ISO
                // form.
                date = LocalDate.parse(e.getString("date"));
            } catch (DateTimeParseException ex) {
                continue;
            }
            CompoundTag c = new CompoundTag();
            c.putString("date", date.toString());
            // Either part negative makes the event untimed (-1/-1), which sorts before timed
            // events on the same day. Large values clamp to 23:59 instead of wrapping.
            boolean timed = e.getInt("h") >= 0 && e.getInt("m") >= 0;
            c.putInt("h", timed ? Math.min(23, e.getInt("h")) : -1);
            c.putInt("m", timed ? Math.min(59, e.getInt("m")) : -1);
            String l = e.getString("label").strip();
            c.putString("label", l.length() > MAX_EVENT_LABEL ? l.substring(0, MAX_EVENT_LABEL) : l);
            c.putBoolean("fired", e.getBoolean("fired"));
            out.add(c);
            // The cap applies in stored order before sorting, so the first 200 stored survive, not
            // the earliest 200.
            if (out.size() == MAX_EVENTS) {
                break;
            }
        }
        // date, then hour, then minute - ISO date strings make the lexicographic order the
        // chronological one
        out.sort(Comparator.comparing((CompoundTag tag) -> tag.getString("date"))
                .thenComparingInt(tag -> tag.getInt("h"))
                .thenComparingInt(tag -> tag.getInt("m")));
        return out;
    }

    /** The minecraft day clock (0-24000 ticks per day) mapped to a 24-hour
     * clock: the game's clock day starts at six in the morning, so shift by
     * six hours and let the wrap handle the night side. */
    public static int minuteOfDay(long dayTime) {
        // dayTime 0 gives (6000 * 60 / 1000) = 360, six in the morning. 6000 gives 720, noon.
        // 18000 gives 0, midnight.
        return (int) (((dayTime + 6000) % 24000) * 60 / 1000) % 1440;
    }

    // ---- web: local pages ----

    /** Lowercase URL slugs only - which also makes the files safe path
     * components by construction (no dot, no slash, no escape). */
    private static final Pattern PAGE = Pattern.compile("[a-z0-9_-]{1,16}");

    /** The OS state keys a backup carries. */
    public static final List<String> BACKED_UP = List.of("notes", "pictures", "programs", "alarms",
            "events", "site", "layout", "wallpaper", "wallpic", "accent", "light", "lidSleep", "rules", "autoSort",
            "lightGroups", "best", "shop", "shopName");

    public static boolean validPage(String name) {
        // Null is rejected. Names are 1 to 16 characters.
        return name != null && PAGE.matcher(name).matches();
    }

    /** Normalize the stored site: bounded title, bounded pages under valid slugs. */
    public static CompoundTag site(CompoundTag os) {
        CompoundTag in = os.getCompound("site");
        CompoundTag out = new CompoundTag();
        String title = in.getString("title").strip();
        out.putString("title", title.length() > MAX_SITE_TITLE ? title.substring(0, MAX_SITE_TITLE) : title);
        CompoundTag pages = new CompoundTag();
        for (String name : in.getCompound("pages").getAllKeys()) {
            // Pages past MAX_PAGES are dropped, and which survive follows getAllKeys order.
            // Invalid slugs never take a place.
            if (validPage(name) && pages.size() < MAX_PAGES) {
                String text = in.getCompound("pages").getString(name);
                pages.putString(name, text.length() > MAX_PAGE_TEXT ? text.substring(0, MAX_PAGE_TEXT) : text);
            }
        }
        out.put("pages", pages);
        return out;
    }

    /** Whether the site has at least one valid page. */
    public static boolean hasSite(CompoundTag os) {
        // Tested on the normalized site, so pages under invalid slugs alone do not count.
        return !site(os).getCompound("pages").isEmpty();
    }

    // ---- desktop layout ----

    public static CompoundTag layout(CompoundTag os) {
        return clean(os.getCompound("layout"));
    }

    public static void setLayout(CompoundTag os, CompoundTag layout) {
        os.put("layout", clean(layout));
    }

    /**
     * Read, normalized against every known app id and rewritten, so layout and setLayout always
     * deal in the same form.
     */
    private static CompoundTag clean(CompoundTag tag) {
        DesktopLayout layout = DesktopLayout.read(tag);
        layout.normalize(AppCatalog.allIds(), false);
        return layout.write();
    }

    // ---- lists ----

    public static ListTag list(CompoundTag os, String key) {
        return os.getList(key, Tag.TAG_COMPOUND);
    }

    /** The saved notes. */
    public static List<CompoundTag> notes(CompoundTag os) {
        List<CompoundTag> out = new ArrayList<>();
        // getList with TAG_COMPOUND only yields compounds, so the cast holds. Notes are returned
        // as stored, with no caps applied.
        for (Tag t : list(os, "notes")) {
            out.add((CompoundTag) t);
        }
        return out;
    }

    // ---- expansions (stored as a data component) ----

    /** The installed expansion cards, loaded into one stack per slot. */
    public static NonNullList<ItemStack> expansions(ItemStack computer) {
        NonNullList<ItemStack> list = NonNullList.withSize(EXPANSION_SLOTS, ItemStack.EMPTY);
        // The list is fixed at EXPANSION_SLOTS entries; slots without a card stay EMPTY, as does
        // every slot when the component is absent.
        computer.getOrDefault(ModComponents.EXPANSIONS.get(), ItemContainerContents.EMPTY).copyInto(list);
        return list;
    }

    public static void setExpansions(ItemStack computer, List<ItemStack> cards) {
        computer.set(ModComponents.EXPANSIONS.get(), ItemContainerContents.fromItems(cards));
    }

    /** Whether any of the given cards is of the given kind. */
    public static boolean hasCard(List<ItemStack> cards, ExpansionItem.Card card) {
        for (ItemStack s : cards) {
            // Empty stacks fail the instanceof test and never match.
            if (s.getItem() instanceof ExpansionItem e && e.card == card) {
                return true;
            }
        }
        return false;
    }
}
