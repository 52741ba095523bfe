package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.DesktopLayout;
import com.ralberen.laptopmod.os.OsData;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class DesktopGameTests {
    private static CompoundTag app(String id) {
        var t = new CompoundTag();
        t.putString("app", id);
        return t;
    }

    private static CompoundTag folder(String name, String... ids) {
        var t = new CompoundTag();
        t.putString("name", name);
        var apps = new ListTag();
        for (var id : ids) apps.add(StringTag.valueOf(id));
        t.put("apps", apps);
        return t;
    }

    private static java.util.List<String> order(DesktopLayout l) {
        return l.items.stream().map(i -> i.folder() ? "[" + String.join(",", i.apps) + "]" : i.app).toList();
    }

    /** The arrangement saved on a computer comes back exactly as placed. */
    @GameTest(template = "empty")
    public static void layoutSavesAndLoads(GameTestHelper h) {
        var laptop = com.ralberen.laptopmod.registry.ModItems.computer(
                com.ralberen.laptopmod.item.ComputerKind.LAPTOP, 1);
        // build one by hand: app, folder (named "Work"), app, pins, recent
        var in = new CompoundTag();
        var items = new ListTag();
        items.add(app("settings"));
        items.add(folder("Work", "mail", "notes", "bank"));
        items.add(app("files"));
        in.put("items", items);
        var pins = new ListTag();
        pins.add(StringTag.valueOf("notes"));
        pins.add(StringTag.valueOf("files"));
        in.put("pins", pins);
        var recent = new ListTag();
        recent.add(StringTag.valueOf("mail"));
        in.put("recent", recent);

        var os = OsData.get(laptop);
        OsData.setLayout(os, in);
        OsData.set(laptop, os);

        var back = DesktopLayout.read(OsData.layout(OsData.get(laptop)));
        h.assertTrue(order(back).equals(
                List.of("settings", "[mail,notes,bank]", "files")),
                "order and folder kept: " + order(back));
        h.assertTrue(back.items.get(1).name.equals("Work"), "the folder keeps its name");
        h.assertTrue(back.pins.equals(List.of("notes", "files")), "pins kept: " + back.pins);
        h.assertTrue(back.recent.equals(List.of("mail")), "recent kept: " + back.recent);
        h.succeed();
    }

    /** Broken saved data is cleaned instead of crashing: duplicates and unknown
     *  apps drop, folders of one dissolve, folder names are made short and
     *  printable and only real apps stay pinned. */
    @GameTest(template = "empty")
    public static void badLayoutIsCleaned(GameTestHelper h) {
        var in = new CompoundTag();
        var items = new ListTag();
        items.add(app("settings"));
        items.add(app("settings"));                 // duplicate
        items.add(app("no_such_app"));              // unknown
        items.add(folder("x", "mail"));             // folder of one: dissolves
        items.add(folder("empty"));                 // folder of none: dropped
        items.add(folder("Mixed\u0007name that is much too long", "notes", "mail", "ghost", "notes"));
        items.add(new CompoundTag());               // no app id at all
        in.put("items", items);
        var pins = new ListTag();
        for (int i = 0; i < 20; i++) pins.add(StringTag.valueOf(i % 2 == 0 ? "files" : "ghost" + i));
        in.put("pins", pins);
        in.put("recent", IntTag.valueOf(5));        // wrong type

        var os = new CompoundTag();
        OsData.setLayout(os, in);
        var l = DesktopLayout.read(OsData.layout(os));
        h.assertTrue(order(l).equals(List.of("settings", "mail", "notes")),
                "cleaned order: " + order(l));
        var name = DesktopLayout.cleanName("Mixed\u0007name that is much too long");
        h.assertTrue(name.length() <= 16 && name.indexOf(7) < 0, "folder names are short and printable: '" + name + "'");
        h.assertTrue(l.pins.equals(List.of("files")), "pins deduplicated and checked: " + l.pins);
        h.assertTrue(l.recent.isEmpty(), "a recent list of the wrong type is empty");

        // an unusable layout tag reads as empty instead of failing
        var junk = new CompoundTag();
        junk.putString("items", "nope");
        junk.putInt("pins", 3);
        h.assertTrue(DesktopLayout.read(junk).items.isEmpty()
                && DesktopLayout.read(junk).pins.isEmpty(), "junk reads as empty");
        var osJunk = new CompoundTag();
        osJunk.putString("layout", "junk");
        h.assertTrue(DesktopLayout.read(OsData.layout(osJunk)).items.isEmpty(),
                "a layout of the wrong type reads as empty");
        h.succeed();
    }

    /** Apps installed later get a home at the end of the arrangement; apps
     *  removed are taken out of the arrangement and the recent list. */
    @GameTest(template = "empty")
    public static void newAndMissingApps(GameTestHelper h) {
        var l = new DesktopLayout();
        l.items.add(DesktopLayout.Item.app("settings"));
        l.items.add(DesktopLayout.Item.folder("F", List.of("mail", "notes")));
        l.items.add(DesktopLayout.Item.app("files"));
        l.pins.add("mail");
        l.recent.add("notes");
        // store is new (no icon yet); notes is gone, so mail's folder dissolves
        l.normalize(List.of("files", "settings", "store", "mail"), true);
        h.assertTrue(order(l).equals(List.of("settings", "mail", "files", "store")),
                "dissolved folder, new app last: " + order(l));
        h.assertTrue(l.pins.equals(List.of("mail")) && l.recent.isEmpty(),
                "pins kept, the missing app left the recent list");
        h.succeed();
    }

    /** Arranging: move, merge, take out of a folder, and the pins/recent
     *  book-keeping. */
    @GameTest(template = "empty")
    public static void arrangingIcons(GameTestHelper h) {
        var l = new DesktopLayout();
        for (var id : List.of("a", "b", "c", "d")) l.items.add(DesktopLayout.Item.app(id));
        l.move(0, 2, true);
        h.assertTrue(order(l).equals(List.of("b", "c", "a", "d")), "moved: " + order(l));
        l.move(3, 0, false);
        h.assertTrue(order(l).equals(List.of("d", "b", "c", "a")), "moved to the front: " + order(l));
        l.move(0, 4, false);
        h.assertTrue(order(l).equals(List.of("b", "c", "a", "d")), "moved to the end: " + order(l));

        // dropping an app onto an app makes a folder where the target was
        h.assertTrue(l.merge(0, 1), "an app dropped onto another makes a folder");
        h.assertTrue(order(l).equals(List.of("[c,b]", "a", "d")), "folder where the target was: " + order(l));
        // dropping an app onto a folder puts it in
        h.assertTrue(l.merge(1, 0), "an app dropped onto a folder goes in");
        h.assertTrue(order(l).equals(List.of("[c,b,a]", "d")), order(l).toString());
        // a folder is never dropped onto an app
        h.assertFalse(l.merge(0, 1), "a folder is not dropped onto an app");
        // take one out: the folder keeps the rest
        h.assertTrue(l.takeOut(0, "b"), "an app comes out of the folder");
        h.assertTrue(order(l).equals(List.of("[c,a]", "d")), order(l).toString());
        // take out the second one: a folder of one dissolves
        h.assertTrue(l.takeOut(0, "c"), "the second one comes out");
        h.assertTrue(order(l).equals(List.of("a", "d")), "a folder with one app dissolves: " + order(l));
        // an app can be put in at a given position
        l.insertApp(1, "c");
        h.assertTrue(order(l).equals(List.of("a", "c", "d")), order(l).toString());

        // pins: toggle, capped at six; recent: newest first, capped too
        for (int i = 0; i < 8; i++) l.togglePin("p" + i);
        h.assertTrue(l.pins.size() == 6, "pins are capped");
        h.assertFalse(l.togglePin("p0"), "pinned again = unpinned");
        for (int i = 0; i < 6; i++) l.touch("r" + i);
        h.assertTrue(l.recent.size() == 4 && l.recent.get(0).equals("r5"), "recent: newest first, 4 kept");
        l.touch("r3");
        h.assertTrue(l.recent.get(0).equals("r3") && l.recent.stream().distinct().count() == l.recent.size(),
                "an app opened again moves to the front");
        h.assertTrue(AppCatalog.allIds().size() == 42, "42 apps can have an icon, got " + AppCatalog.allIds().size());
        h.succeed();
    }

    /** Best scores: only real scores on games you actually played count, the
     *  best one is kept, implausible numbers are clamped, and a computer gets
     *  one in-game identity on first start that never changes. */
    @GameTest(template = "empty")
    public static void bestScoresAndId(GameTestHelper h) {
        var laptop = com.ralberen.laptopmod.registry.ModItems.computer(
                com.ralberen.laptopmod.item.ComputerKind.LAPTOP, 1);
        var os = OsData.get(laptop);
        h.assertTrue(OsData.id(os) == null, "a new computer has no id yet");
        h.assertTrue(OsData.ensureId(os), "the first start gives an id");
        var id = OsData.id(os);
        h.assertTrue(!OsData.ensureId(os) && id.equals(OsData.id(os)), "the id does not change once made");

        h.assertTrue(OsData.recordScore(os, "snake", 40), "a first score is kept");
        h.assertTrue(!OsData.recordScore(os, "snake", 30), "a lower score is not kept");
        h.assertTrue(OsData.recordScore(os, "snake", 55), "a better score is kept");
        h.assertTrue(!OsData.recordScore(os, "nope", 99), "an unknown game is refused");
        h.assertTrue(OsData.recordScore(os, "2048", Integer.MAX_VALUE), "a huge score is kept");
        OsData.set(laptop, os);
        var best = OsData.bestScores(OsData.get(laptop));
        h.assertTrue(best.getInt("snake") == 55, "snake best 55, got " + best.getInt("snake"));
        h.assertTrue(best.getInt("2048") == 100_000_000, "scores are clamped, got " + best.getInt("2048"));
        h.assertTrue(!best.contains("nope") && !best.contains("mines"), "only played, known games are listed");
        h.assertTrue(id.equals(OsData.id(OsData.get(laptop))), "the id travels with the item");

        // bad saved scores read safe: unknown games and negatives are dropped
        var bad = new CompoundTag();
        var junk = new CompoundTag();
        junk.putInt("snake", -5);
        junk.putInt("hack", 7);
        bad.put("best", junk);
        h.assertTrue(OsData.bestScores(bad).isEmpty(), "bad saved scores are dropped");
        h.succeed();
    }

    /** Chat channel names are cleaned, old messages drop and the number of
     *  rooms is bounded. */
    @GameTest(template = "empty")
    public static void chatChannels(GameTestHelper h) {
        var chat = new com.ralberen.laptopmod.os.ChatData();
        h.assertTrue("my_room".equals(com.ralberen.laptopmod.os.ChatData.channelName("#My Room")), "names are cleaned");
        h.assertTrue(com.ralberen.laptopmod.os.ChatData.channelName("!!!") == null, "a name with nothing usable is refused");
        h.assertTrue(chat.channels().contains("general"), "general always exists");
        for (int i = 0; i < 120; i++) chat.post("general", "Ann", "m" + i, i);
        var msgs = chat.messages("general");
        h.assertTrue(msgs.size() == 100 && msgs.get(msgs.size() - 1).text().equals("m119"),
                "only the newest messages stay");
        h.assertFalse(chat.post("general", "Ann", "   ", 0), "blank messages are refused");
        // the room count is capped
        int made = 0;
        for (int i = 0; i < 40; i++) if (chat.post("room" + i, "Ann", "hi", 0)) made++;
        h.assertTrue(chat.channels().size() == 16, "channel limit, made " + made);
        h.succeed();
    }

    /** The clock's alarms are clamped to five and a valid time of day; pictures
     *  keep only palette colours. */
    @GameTest(template = "empty")
    public static void alarmsAndPictures(GameTestHelper h) {
        var os = new CompoundTag();
        var alarms = new ListTag();
        for (int i = 0; i < 8; i++) {
            var a = new CompoundTag();
            a.putInt("h", 25 + i);            // out of range
            a.putInt("m", -1);
            a.putString("label", "x".repeat(40));
            a.putBoolean("on", true);
            alarms.add(a);
        }
        os.put("alarms", alarms);
        var read = OsData.alarms(os);
        h.assertTrue(read.size() == 5, "at most five alarms");
        h.assertTrue(read.get(0).getInt("h") == 1 && read.get(0).getInt("m") == 59
                && read.get(0).getString("label").length() == 24, "hours, minutes and labels are brought into range");
        h.assertTrue(OsData.minuteOfDay(0) == 360 && OsData.minuteOfDay(18000) == 0
                && OsData.minuteOfDay(6000) == 720, "the game day starts at 06:00");
        h.assertTrue(OsData.picture("a", new byte[5]) == null, "a picture of the wrong size is refused");
        var px = new byte[2046];
        px[0] = 40;
        h.assertTrue(OsData.picture("a", px).getByteArray("px")[0] == 8, "colours are kept to the palette");
        h.succeed();
    }

    /** Sites are clamped (sane page names and sizes); backups keep only three
     *  per player and never carry credentials; attachments may only leave an
     *  inbox once taken. */
    @GameTest(template = "empty")
    public static void sitesAndBackups(GameTestHelper h) {
        var os = new CompoundTag();
        var site = new CompoundTag();
        site.putString("title", "t".repeat(80));
        var pages = new CompoundTag();
        for (int i = 0; i < 10; i++) pages.putString("p" + i, "x".repeat(3000));
        pages.putString("Bad Name!", "no");          // not a page name
        site.put("pages", pages);
        os.put("site", site);
        var clean = OsData.site(os);
        h.assertTrue(clean.getString("title").length() == 40, "title cut");
        h.assertTrue(clean.getCompound("pages").size() == 6, "page count limited");
        h.assertFalse(clean.getCompound("pages").contains("Bad Name!"), "bad page names dropped");
        h.assertTrue(clean.getCompound("pages").getString("p0").length() == 1500, "page text cut");

        for (String k : java.util.List.of("owner", "ownerName", "password", "salt", "sec",
                "apps", "uid", "mining")) {
            h.assertFalse(com.ralberen.laptopmod.os.OsData.BACKED_UP.contains(k), "a backup must not hold " + k);
        }

        var data = new com.ralberen.laptopmod.os.BackupData();
        var p = java.util.UUID.randomUUID();
        int added = 0;
        for (int i = 0; i < 5; i++) if (data.add(p, new CompoundTag())) added++;
        h.assertTrue(added == 3, "three backups per player");

        var mail = new CompoundTag();
        mail.put("item", new CompoundTag());
        h.assertTrue(com.ralberen.laptopmod.os.OsWorldData.untakenAttachment(mail),
                "an attachment not yet taken holds the mail");
        mail.putBoolean("taken", true);
        h.assertFalse(com.ralberen.laptopmod.os.OsWorldData.untakenAttachment(mail), "taken: it may go");
        h.succeed();
    }
}
