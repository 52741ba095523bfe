package com.ralberen.laptopmod.smarthome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;

/**
 * A hub's logic: "when this, do that" rules, named scenes, and how long their names may be.
 *
 * <p>Everything here is data the SmartHome app writes and the hub runs; incoming data is
 * normalised to the limits below.
 */
public final class HomeRules {
    /** Rules and scenes a hub keeps. */
    public static final int MAX_RULES = 24;
    public static final int MAX_SCENES = 12;
    /** Light groups a hub keeps. */
    public static final int MAX_GROUPS = 16;
    /** What a rule can do per side, and what a scene can do at all. */
    public static final int MAX_ACTIONS = 3;
    public static final int MAX_SCENE_ACTIONS = 6;
    /** Longest name of a rule, scene, group or device. */
    public static final int MAX_NAME = 24;
    /** A sensor has to hold as long as asked, so the wait has a cap: ten minutes, in seconds (as the app shows it). */
    public static final int MAX_HOLD = 600;
    /** Recent firings kept. */
    public static final int MAX_LOG = 40;

    /** Triggers. */
    public static final int T_SENSOR = 0;
    public static final int T_CARD = 1;
    public static final int T_TIME = 2;
    public static final int T_WEATHER = 3;
    public static final int TRIGGERS = 4;

    /** How a sensor is compared with the value asked. */
    public static final int OP_ON = 0;
    public static final int OP_OFF = 1;
    public static final int OP_ABOVE = 2;
    public static final int OP_BELOW = 3;

    /** The cards a rule can tell apart: any, the owner, or only the others. */
    public static final int CARD_ANY = 0;
    public static final int CARD_OWNER = 1;
    public static final int CARD_STRANGER = 2;

    /** Weather a rule can tell apart. */
    public static final int RAIN = 0;
    public static final int THUNDER = 1;
    public static final int CLEAR = 2;

    /** Whether a rule runs at all. */
    public static final int W_ALWAYS = 0;
    public static final int W_DAY = 1;
    public static final int W_NIGHT = 2;
    public static final int W_ARMED = 3;
    public static final int W_DISARMED = 4;
    public static final int WHENS = 5;

    /** What a rule or scene step does: nothing, one device, a group of lamps, a scene, or the
     *  house's own alarm. */
    public static final int A_NONE = 0;
    public static final int A_DEVICE = 1;
    public static final int A_GROUP = 2;
    public static final int A_SCENE = 3;
    public static final int A_ARM = 4;
    public static final int A_DISARM = 5;
    public static final int TARGETS = 6;

    /** The commands the app offers. Anything else becomes a toggle. */
    public static final List<String> COMMANDS = List.of("on", "off", "toggle", "lock", "unlock", "open", "close", "announce");

    private HomeRules() {}

    /** Names are saved and sent; cut them to what a display can show. */
    public static String clip(String s, int max) {
        // Null reads as empty. Trimming happens before the cut, so a 30-character name keeps its
        // first 24 characters after surrounding spaces are removed.
        s = s == null ? "" : s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** One action of a rule side or a scene step — or {@code null} if it is nothing runnable. */
    public static CompoundTag action(CompoundTag a) {
        int t = a.getInt("t");
        // A missing or out-of-range type (0, or 6 and up) gives null, and actions() drops it.
        if (t <= A_NONE || t >= TARGETS) return null;
        CompoundTag out = new CompoundTag();
        out.putInt("t", t);
        if (t == A_DEVICE) out.putLong("dev", a.getLong("dev"));
        // Group and scene indices share one clamp, 0 to 15, which is the larger of the two caps
        // minus one.
        if (t == A_GROUP || t == A_SCENE) out.putInt("i", Mth.clamp(a.getInt("i"), 0, Math.max(MAX_GROUPS, MAX_SCENES) - 1));
        String cmd = a.getString("cmd");
        // Only device and group actions carry a command. An unknown or missing command becomes
        // "toggle".
        if (t == A_DEVICE || t == A_GROUP) out.putString("cmd", COMMANDS.contains(cmd) ? cmd : "toggle");
        return out;
    }

    private static ListTag actions(ListTag list, int max) {
        ListTag out = new ListTag();
        for (Tag t : list) {
            // The cap counts kept actions, so dropped ones don't use up a slot.
            if (out.size() >= max) break;
            CompoundTag a = action((CompoundTag) t);
            if (a != null) out.add(a);
        }
        return out;
    }

    /** A rule, normalised to limits the hub enforces. */
    public static CompoundTag rule(CompoundTag in) {
        CompoundTag r = new CompoundTag();
        String name = clip(in.getString("name"), MAX_NAME);
        // A name that is empty or all spaces is stored as "?".
        r.putString("name", name.isEmpty() ? "?" : name);
        r.putBoolean("on", in.getBoolean("on"));
        r.putBoolean("notify", in.getBoolean("notify"));
        // Missing keys read as 0, so a bare rule is an off sensor rule with OP_ON, running always,
        // with no hold and no actions.
        int trig = Mth.clamp(in.getInt("trig"), 0, TRIGGERS - 1);
        r.putInt("trig", trig);
        r.putLong("dev", in.getLong("dev"));
        // 0 to 3 covers OP_ON through OP_BELOW.
        r.putInt("op", Mth.clamp(in.getInt("op"), OP_ON, OP_BELOW));
        // a time trigger's value is an hour; any other is a sensor reading
        r.putInt("val", trig == T_TIME ? Mth.clamp(in.getInt("val"), 0, 23) : Mth.clamp(in.getInt("val"), -1000, 1_000_000));
        // val2 is clamped to an hour whatever the trigger.
        r.putInt("val2", Mth.clamp(in.getInt("val2"), 0, 23));
        r.putInt("when", Mth.clamp(in.getInt("when"), 0, WHENS - 1));
        r.putInt("hold", Mth.clamp(in.getInt("hold"), 0, MAX_HOLD));
        r.put("then", actions(in.getList("then", Tag.TAG_COMPOUND), MAX_ACTIONS));
        r.put("else", actions(in.getList("else", Tag.TAG_COMPOUND), MAX_ACTIONS));
        return r;
    }

    /** A scene, normalised to limits the hub enforces. */
    public static CompoundTag scene(CompoundTag in) {
        CompoundTag s = new CompoundTag();
        String name = clip(in.getString("name"), MAX_NAME);
        s.putString("name", name.isEmpty() ? "?" : name);
        s.put("acts", actions(in.getList("acts", Tag.TAG_COMPOUND), MAX_SCENE_ACTIONS));
        return s;
    }

    /** The compounds stored under a key, as a Java list. */
    public static List<CompoundTag> list(CompoundTag hub, String key) {
        List<CompoundTag> out = new ArrayList<>();
        for (Tag t : hub.getList(key, Tag.TAG_COMPOUND)) out.add((CompoundTag) t);
        return out;
    }

    public static ListTag toList(List<CompoundTag> items) {
        ListTag out = new ListTag();
        // Items are added as given; the callers in HomeOs pass copies when the source must stay
        // untouched.
        out.addAll(items);
        return out;
    }

    /** The hour a level's day is on this tick. Minecraft starts the day at six. */
    public static int hour(long dayTime) {
        // Example: dayTime 0 is hour 6. 18000 gives (18000+6000)%24000 = 0, midnight. 30000 wraps
        // to 6000 and gives hour 12.
        return (int) (((dayTime % 24000L + 6000L) % 24000L) / 1000L);
    }

    /** The minute within that hour: an hour's 1000 ticks, 60 minutes. */
    public static int minute(long dayTime) {
        // Example: dayTime 6500 gives (6500+6000)%1000 = 500, and 500*60/1000 = 30. With hour()
        // that reads 12:30.
        return (int) (((dayTime % 24000L + 6000L) % 1000L) * 60L / 1000L);
    }

    /** Whether an hour falls in a window. The start counts, the end does not; the window may go past midnight. */
    public static boolean inWindow(int hour, int from, int to) {
        if (from == to) return true;    // a window with no width is every hour, not none
        // When the window passes midnight, e.g. 22 to 6, hours 22, 23 and 0 to 5 are inside and 6
        // is not.
        return from < to ? hour >= from && hour < to : hour >= from || hour < to;
    }
}
