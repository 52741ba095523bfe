/*
 * Game tests for the notification log kept in NBT, the paths that post into it, and the rules that
 * decide whether a player may open a computer remotely. The log tests call NotificationLog's
 * static helpers on bare CompoundTags. The later tests place laptops, a router or a UPS on a stone
 * floor and check the computer's log from callbacks scheduled after a delay. The remote tests make
 * a mock player and change one condition at a time, so that each assertion brings out a single
 * RemoteAccess.Fail value. Every test ends with succeed, and the timed ones call it from their
 * last callback.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.os.NotificationLog;
import com.ralberen.laptopmod.os.Notifications;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.os.OsWorldData;
import com.ralberen.laptopmod.os.RemoteAccess;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The notification log, the wiring to it and the remote rules.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class NoticeGameTests {

    // Messages in the log are stored as translatable JSON.
    private static String json(String key) {
        // The result is used only as the stored msg string, and the tests check it only for a
        // substring of the key.
        return Component.Serializer.toJson(Component.translatable(key), RegistryAccess.EMPTY);
    }

    /**
     * Covers x 0..9 and z 0..7 at y 0, so blocks the tests place at y 1 stand on stone.
     */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 10; x++) {
            for (int z = 0; z < 8; z++) h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
        }
    }

    @GameTest(template = "empty")
    public static void logIsCappedAndNewestFirst(GameTestHelper h) {
        CompoundTag log = new CompoundTag();
        // Each entry has an empty key and a throttle window of 0, so none is held back. Sixty
        // entries at times 0..59 go in before the cap applies.
        for (int i = 0; i < 60; i++) {
            NotificationLog.add(log, i, "mail", json("a.b"), 0, "", 0);
        }
        List<CompoundTag> list = NotificationLog.entries(log);
        // With a cap of 50, times 0..9 are dropped, so the oldest kept entry has t 10 and the
        // newest has t 59.
        h.assertTrue(list.size() == 50, "capped at 50, got " + list.size());
        h.assertTrue(list.get(0).getLong("t") == 59L, "newest first");
        h.assertTrue(list.get(list.size() - 1).getLong("t") == 10L, "the oldest ten were dropped");
        long distinct = list.stream().map(e -> e.getLong("id")).distinct().count();
        h.assertTrue(distinct == list.size(), "ids are unique");
        h.assertTrue(NotificationLog.unread(log) == 50, "all of them are unread");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void logThrottles(GameTestHelper h) {
        CompoundTag log = new CompoundTag();
        // Key "heat" with a 1200-tick window. The first post, at 1000, is accepted and starts the
        // window.
        h.assertTrue(NotificationLog.add(log, 1000L, "settings", json("x"),
                2, "heat", 1200) != null, "the first one goes in");
        h.assertTrue(NotificationLog.add(log, 1500L, "settings", json("x"),
                2, "heat", 1200) == null, "500 ticks later it is throttled");
        // 2199 is 1199 ticks after 1000, so it is still inside the window. The rejected post at
        // 1500 did not restart the window.
        h.assertTrue(NotificationLog.add(log, 2199L, "settings", json("x"),
                2, "heat", 1200) == null,
                "still throttled just before the minute is up");
        // 2200 is exactly 1200 ticks on, so a gap equal to the window is accepted.
        h.assertTrue(NotificationLog.add(log, 2200L, "settings", json("x"),
                2, "heat", 1200) != null, "a minute on it goes in");
        h.assertTrue(NotificationLog.add(log, 2201L, "energy", json("y"),
                1, "power", 1200) != null, "another key is not held back");
        // An empty key turns throttling off even with a non-zero window, so both "mail" posts go
        // in.
        h.assertTrue(NotificationLog.add(log, 2202L, "mail", json("z"),
                0, "", 1200) != null, "no key, no throttle");
        h.assertTrue(NotificationLog.add(log, 2203L, "mail", json("z"),
                0, "", 1200) != null, "no key, no throttle (again)");
        // The clock went backwards — do not throttle.
        h.assertTrue(NotificationLog.add(log, 100L, "settings", json("x"),
                2, "heat", 1200) != null,
                "a clock that went backwards does not throttle");
        // Accepted posts were at 1000, 2200, 2201, 2202, 2203 and 100, which makes six. The four
        // rejected ones left no trace.
        h.assertTrue(NotificationLog.entries(log).size() == 6,
                "six entries, got " + NotificationLog.entries(log).size());
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void logReadAndClear(GameTestHelper h) {
        CompoundTag log = new CompoundTag();
        // Times 0..3 with no throttle. Entries come back newest first, so index 0 is time 3 and
        // index 1 is time 2.
        for (int i = 0; i < 4; i++) NotificationLog.add(log, i, "bank", json("m"), 0, "", 0);
        List<CompoundTag> list = NotificationLog.entries(log);
        long second = list.get(1).getLong("id");
        long newest = list.get(0).getLong("id");

        h.assertTrue(NotificationLog.unread(log) == 4, "four unread");
        // markRead reports true only when an entry actually changes from unread to read.
        h.assertTrue(NotificationLog.markRead(log, second), "one is marked read");
        h.assertFalse(NotificationLog.markRead(log, second), "marking it again changes nothing");
        h.assertFalse(NotificationLog.markRead(log, 9999L), "an unknown id changes nothing");
        h.assertTrue(NotificationLog.unread(log) == 3, "three unread");

        // markAllRead counts only the entries it changes: 3 here, because one was already read.
        h.assertTrue(NotificationLog.markAllRead(log) == 3 && NotificationLog.unread(log) == 0,
                "all read");

        // clear returns how many entries it removed.
        h.assertTrue(NotificationLog.clear(log) == 4 && NotificationLog.entries(log).isEmpty(),
                "cleared");
        NotificationLog.add(log, 10L, "bank", json("m"), 0, "", 0);
        // The id counter survives clear, so a new entry gets an id above any id issued before.
        h.assertTrue(NotificationLog.entries(log).get(0).getLong("id") > newest,
                "an id is not reused after clearing");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void logSavesWithTheComputer(GameTestHelper h) {
        // A bare laptop item with no parts is enough to carry OS data.
        ItemStack laptop = ModItems.computer(ComputerKind.LAPTOP, 1);
        CompoundTag os = OsData.get(laptop);
        CompoundTag log = Notifications.log(os);

        NotificationLog.add(log, 5L, "security",
                json("os.laptopmod.notify.heat"), 2, "k", 100);
        NotificationLog.add(log, 6L, "mail",
                json("os.laptopmod.notify.empty"), 0, "", 0);
        NotificationLog.markRead(log,
                NotificationLog.entries(log).get(1).getLong("id")); // the older one

        // The log is put back into the OS tag and the OS tag back onto the stack before reading.
        // The round trip therefore does not depend on either tag being shared with the item.
        Notifications.putLog(os, log);
        OsData.set(laptop, os);

        // Read it back.
        CompoundTag back = Notifications.log(OsData.get(laptop));
        List<CompoundTag> list = NotificationLog.entries(back);
        h.assertTrue(list.size() == 2, "two entries came back");
        // Severity 0 is written for the info post and 2 for the critical one, and the read flag
        // survives the round trip.
        h.assertTrue(list.get(0).getString("app").equals("mail")
                && list.get(0).getByte("sev") == 0 && !list.get(0).getBoolean("read"),
                "the newest: mail, info, unread");
        h.assertTrue(list.get(1).getString("app").equals("security")
                && list.get(1).getByte("sev") == 2 && list.get(1).getBoolean("read"),
                "the older: security, critical, read");
        // The key is kept as a translation, untouched.
        h.assertTrue(list.get(1).getString("msg").contains("os.laptopmod.notify.heat"),
                "the text is kept as a translatable component");
        // key and t are stored as given: "k" and game time 5.
        h.assertTrue(list.get(1).getString("key").equals("k") && list.get(1).getLong("t") == 5L,
                "key and game time are kept");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void postingAndWorldData(GameTestHelper h) {
        floor(h);
        BlockPos at = new BlockPos(2, 1, 2);
        h.setBlock(at, ModBlocks.placedBlock(ComputerKind.LAPTOP));
        LaptopBlockEntity be = (LaptopBlockEntity) h.getBlockEntity(at);
        // A loaded computer, so the block entity has a computer with an OS log to write into.
        be.setComputer(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));

        // To a placed laptop: written into the log of its computer.
        h.assertTrue(Notifications.post(be, "settings",
                Component.translatable("os.laptopmod.notify.heat", "pc"),
                Notifications.Severity.CRITICAL, "t", 1200), "posted");
        // The same key "t" within its 1200-tick window is refused, and post reports this as false.
        h.assertFalse(Notifications.post(be, "settings",
                Component.translatable("os.laptopmod.notify.heat", "pc"),
                Notifications.Severity.CRITICAL, "t", 1200), "the repeat is throttled");
        // The overload without a key or window is not throttled against the earlier post.
        h.assertTrue(Notifications.post(be, "energy",
                Component.translatable("os.laptopmod.notify.no_power", "pc"),
                Notifications.Severity.WARNING), "another message goes in");

        CompoundTag log = Notifications.log(OsData.get(be.getComputer()));
        h.assertTrue(NotificationLog.entries(log).size() == 2, "two entries in the computer's log");

        // To somebody who is not here: into that player's log in the world.
        MinecraftServer server = h.getLevel().getServer();
        OsWorldData world = OsWorldData.get(server);
        // A random id matches no online player and no entry left by another test.
        UUID player = UUID.randomUUID();
        h.assertTrue(Notifications.post(server, player, "bank",
                Component.translatable("os.laptopmod.notify.bank", "$1", "x"),
                Notifications.Severity.INFO), "posted to a player who is not online");
        // A null player id posts nothing and returns false.
        h.assertFalse(Notifications.post(server, null, "bank", Component.empty(),
                Notifications.Severity.INFO), "nobody, nothing");
        h.assertTrue(NotificationLog.entries(world.noticeLog(player)).size() == 1,
                "one entry in the player's log");

        // The computer used last is remembered — and comes back after a save.
        world.used(player, GlobalPos.of(h.getLevel().dimension(), h.absolutePos(at)));
        // Saving and loading through NBT with the server's registry access must keep both the
        // per-player log and the recent-computer list.
        CompoundTag saved = world.save(new CompoundTag(), server.registryAccess());
        OsWorldData loaded = OsWorldData.load(saved, server.registryAccess());
        List<CompoundTag> back = NotificationLog.entries(loaded.noticeLog(player));
        h.assertTrue(back.size() == 1 && back.get(0).getString("app").equals("bank"),
                "the player's log came back from NBT");
        h.assertTrue(loaded.recentComputers(player).size() == 1
                && loaded.recentComputers(player).get(0).pos().equals(h.absolutePos(at)),
                "the computer used last came back");

        // Only the last few, newest first.
        for (int i = 0; i < 7; i++) {
            // Seven further positions, i = 0..6, are recorded after the first one, eight in all.
            // The list keeps four, and the last one recorded, i = 6, comes first.
            world.used(player, GlobalPos.of(h.getLevel().dimension(),
                    h.absolutePos(new BlockPos(i, 1, 6))));
        }
        h.assertTrue(world.recentComputers(player).size() == 4,
                "only the last few computers are remembered");
        h.assertTrue(world.recentComputers(player).get(0).pos()
                .equals(h.absolutePos(new BlockPos(6, 1, 6))), "the newest first");
        h.succeed();
    }

    // --- the empty battery is reported once ------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void emptyBatteryIsLogged(GameTestHelper h) {
        // Same setup as above: a loaded laptop on a floor, so it can start running by the first
        // check.
        floor(h);
        BlockPos at = new BlockPos(2, 1, 2);
        h.setBlock(at, ModBlocks.placedBlock(ComputerKind.LAPTOP));
        LaptopBlockEntity be = (LaptopBlockEntity) h.getBlockEntity(at);
        be.setComputer(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));

        // At tick 50 the laptop must already run. Only then is the charge taken away, so the stop
        // comes from an empty battery and not from a failed start.
        h.runAfterDelay(50, () -> {
            h.assertTrue(be.isRunning(), "the loaded laptop runs");
            // Drain the battery.
            ItemStack computer = be.getComputer();
            NonNullList<ItemStack> parts = LaptopStorage.readParts(computer);
            // Index 4 of the stored parts is taken here as the battery. Setting its charge to 0
            // only takes effect once the parts are written back onto the computer.
            BatteryItem.setCharge(parts.get(4), 0);
            LaptopStorage.writeParts(computer, parts);
        });
        h.runAfterDelay(110, () -> {
            List<CompoundTag> list = NotificationLog.entries(
                    Notifications.log(OsData.get(be.getComputer())));
            // About 60 ticks pass after the drain, yet only one entry with key stop_battery may
            // exist, so the stop is reported once and not on every tick.
            h.assertTrue(list.size() == 1 && list.get(0).getString("key").equals("stop_battery"),
                    "the empty battery is logged once: " + list);
            h.assertTrue(list.get(0).getByte("sev") == 2
                    && list.get(0).getString("app").equals("energy"),
                    "critical, under the energy app");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 250)
    public static void upsRunningLowIsLogged(GameTestHelper h) {
        floor(h);
        BlockPos laptop = new BlockPos(2, 1, 2);
        BlockPos ups = new BlockPos(4, 1, 2);
        h.setBlock(laptop, ModBlocks.placedBlock(ComputerKind.LAPTOP));
        h.setBlock(ups, (Block) ModBlocks.UPS.get());
        LaptopBlockEntity be = (LaptopBlockEntity) h.getBlockEntity(laptop);
        be.setComputer(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));
        PowerBoxBlock.PowerBoxEntity box = (PowerBoxBlock.PowerBoxEntity)
                h.getBlockEntity(ups);
        // Energy is set directly on the UPS entity, with no block powering it.
        box.energy.set(100000); // full so far — nothing to report

        h.runAfterDelay(60, () -> {
            h.assertTrue(NotificationLog.entries(
                    Notifications.log(OsData.get(be.getComputer()))).isEmpty(),
                    "a full UPS says nothing");
            // The log is checked empty first. Only then is the UPS dropped to 1000, so any entry
            // found later belongs to the low level.
            box.energy.set(1000); // running low
        });
        h.runAfterDelay(120, () -> {
            List<CompoundTag> list = NotificationLog.entries(
                    Notifications.log(OsData.get(be.getComputer())));
            // Exactly one ups_low entry, even though the level stays low for about 60 ticks.
            h.assertTrue(list.size() == 1 && list.get(0).getString("key").equals("ups_low"),
                    "the low UPS is logged once: " + list);
            h.succeed();
        });
    }

    // --- remote management: the rules -----------------------------------------------------

    private static ServerPlayer freshPlayer(GameTestHelper h) {
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        // A fresh random UUID gives the player no recent computers in the world data, which the
        // NONE_USED check depends on.
        p.setUUID(UUID.randomUUID());
        p.setPos(Vec3.atCenterOf(h.absolutePos(new BlockPos(1, 1, 1))));
        return p;
    }

    /** A laptop running its OS with a Wi-Fi card, owned by {@code owner} if one is given. */
    private static ItemStack wifiLaptop(UUID owner) {
        ItemStack laptop = ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1);
        // The expansion list becomes just the Wi-Fi card.
        OsData.setExpansions(laptop, List.of(
                new ItemStack((ItemLike) ModItems.CARDS.get(ExpansionItem.Card.WIFI).get())));
        if (owner != null) {
            CompoundTag os = OsData.get(laptop);
            // The owner goes under "owner" in the OS tag. A null owner leaves the laptop unowned.
            os.putUUID("owner", owner);
            OsData.set(laptop, os);
        }
        return laptop;
    }

    private static void router(GameTestHelper h, BlockPos at) {
        h.setBlock(at, (Block) ModBlocks.ROUTER.get());
        RouterBlock.RouterEntity r = (RouterBlock.RouterEntity) h.getBlockEntity(at);
        // The fields are set directly on the entity, so the router counts as paid and powered
        // without any payment or power source.
        r.paidUntil = h.getLevel().getGameTime() + 24000L; // paid for a day
        r.powered = true;
    }

    @GameTest(template = "empty")
    public static void remoteAccessChecks(GameTestHelper h) {
        floor(h);
        ServerPlayer p = freshPlayer(h);
        OsWorldData world = OsWorldData.get(p.server);
        BlockPos at = new BlockPos(6, 1, 3);
        router(h, new BlockPos(6, 1, 5));
        h.setBlock(at, ModBlocks.placedBlock(ComputerKind.LAPTOP));
        LaptopBlockEntity be = (LaptopBlockEntity) h.getBlockEntity(at);
        GlobalPos where = GlobalPos.of(h.getLevel().dimension(), h.absolutePos(at));

        // Passing false gives DISABLED before anything else is looked at, even though no computer
        // has been used yet.
        h.assertTrue(RemoteAccess.check(p, false, 64).fail() == RemoteAccess.Fail.DISABLED,
                "switched off in the config");
        h.assertTrue(RemoteAccess.check(p, true, 64).fail() == RemoteAccess.Fail.NONE_USED,
                "no computer used yet");

        // Recording a position two million blocks out makes it the one the check looks at. Its
        // chunk is not loaded, so the check stops at UNLOADED.
        world.used(p.getUUID(), GlobalPos.of(h.getLevel().dimension(), new BlockPos(2000000, 70, 2000000)));
        h.assertTrue(RemoteAccess.check(p, true, 64).fail() == RemoteAccess.Fail.UNLOADED,
                "its chunk is not loaded");

        // The relative position (0, 1, 0) is loaded but empty, so nothing stands there to open.
        world.used(p.getUUID(), GlobalPos.of(h.getLevel().dimension(), h.absolutePos(new BlockPos(0, 1, 0))));
        h.assertTrue(RemoteAccess.check(p, true, 64).fail() == RemoteAccess.Fail.MISSING,
                "nothing stands there any more");

        world.used(p.getUUID(), where);
        be.setComputer(wifiLaptop(UUID.randomUUID())); // somebody else's
        // The computer is now found, but the random owner does not match the player.
        h.assertTrue(RemoteAccess.check(p, true, 64).fail() == RemoteAccess.Fail.NOT_OWNER,
                "somebody else's computer");

        // An owned but empty chassis shows that ownership is checked before whether the computer
        // runs.
        be.setComputer(ModItems.computer(ComputerKind.LAPTOP, 1)); // an empty chassis
        CompoundTag os = OsData.get(be.getComputer());
        os.putUUID("owner", p.getUUID());
        OsData.set(be.getComputer(), os);
        h.assertTrue(RemoteAccess.check(p, true, 64).fail() == RemoteAccess.Fail.NOT_RUNNING,
                "an empty chassis does not run");

        // A running laptop without internet.
        ItemStack mine = ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1);
        os = OsData.get(mine);
        os.putUUID("owner", p.getUUID());
        OsData.set(mine, os);
        be.setComputer(mine);
        // Running and owned, but with no Wi-Fi card, so it has no internet despite the router two
        // blocks away.
        h.assertTrue(RemoteAccess.check(p, true, 64).fail() == RemoteAccess.Fail.NO_INTERNET,
                "running, but offline");

        be.setComputer(wifiLaptop(p.getUUID()));
        // While a menu is open the computer is BUSY. menuClosed must follow, or every later check
        // here would also fail as BUSY.
        be.menuOpened();
        h.assertTrue(RemoteAccess.check(p, true, 64).fail() == RemoteAccess.Fail.BUSY,
                "somebody has it open");
        be.menuClosed();

        // The player at (1, 1, 1) and the laptop at (6, 1, 3) are about five blocks apart, so a
        // range of 0 fails and 64 passes.
        h.assertTrue(RemoteAccess.check(p, true, 0).fail() == RemoteAccess.Fail.TOO_FAR,
                "out of range and no laptop on the player");

        RemoteAccess.Check ok = RemoteAccess.check(p, true, 64);
        // Besides OK, the check hands back the very block entity that was placed.
        h.assertTrue(ok.fail() == RemoteAccess.Fail.OK && ok.computer() == be, "in range it opens");

        // A travelling laptop stands in for the distance ...
        p.getInventory().add(wifiLaptop(null)); // online, unowned
        h.assertTrue(RemoteAccess.carriesOnlineLaptop(p), "the laptop on the player is online next to the router");
        // An online laptop in the inventory makes the distance check pass even at range 0.
        h.assertTrue(RemoteAccess.check(p, true, 0).fail() == RemoteAccess.Fail.OK,
                "a laptop with internet is enough");
        // ... but not for the switch ...
        h.assertFalse(RemoteAccess.check(p, false, 0).fail() == RemoteAccess.Fail.OK,
                "but not when the config says no");
        // ... and one without a Wi-Fi card is not the internet.
        p.getInventory().clearContent();
        // The inventory is cleared first, so only this laptop without a Wi-Fi card is carried.
        p.getInventory().add(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));
        h.assertFalse(RemoteAccess.carriesOnlineLaptop(p), "a laptop without a Wi-Fi card is offline");
        h.assertTrue(RemoteAccess.check(p, true, 0).fail() == RemoteAccess.Fail.TOO_FAR,
                "so it does not help");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void carriedLaptopOrder(GameTestHelper h) {
        ServerPlayer p = freshPlayer(h);
        p.getInventory().clearContent();
        // -1 means no laptop is carried. Non-negative results are inventory slot numbers, -2 is
        // the main hand and -3 the off hand.
        h.assertTrue(RemoteAccess.carriedLaptop(p) == -1, "nothing carried");

        // A desktop item in slot 5 does not count.
        p.getInventory().setItem(5, ModItems.computer(ComputerKind.DESKTOP, 1));
        h.assertTrue(RemoteAccess.carriedLaptop(p) == -1, "a desktop is not a laptop");

        p.getInventory().setItem(20, ModItems.computer(ComputerKind.LAPTOP, 1));
        h.assertTrue(RemoteAccess.carriedLaptop(p) == 20, "the one in the inventory");

        p.getInventory().setItem(7, ModItems.computer(ComputerKind.LAPTOP, 1)); // put it on the hotbar
        // If slot 7 happens to be selected, selection moves to slot 8, so slot 7 counts as a
        // hotbar slot and not as the main hand.
        p.getInventory().selected = p.getInventory().selected == 7 ? 8 : p.getInventory().selected;
        // Slot 7 wins over slot 20, so the hotbar is searched before the rest of the inventory.
        h.assertTrue(RemoteAccess.carriedLaptop(p) == 7, "the hotbar before the inventory");

        p.getInventory().offhand.set(0, ModItems.computer(ComputerKind.LAPTOP, 1));
        // Order so far: off hand, then hotbar, then inventory.
        h.assertTrue(RemoteAccess.carriedLaptop(p) == -3, "the off hand before the hotbar");

        p.getInventory().setItem(p.getInventory().selected, ModItems.computer(ComputerKind.LAPTOP, 1));
        // A laptop in the selected slot beats all the others, so it comes back as -2 rather than
        // as its slot number.
        h.assertTrue(RemoteAccess.carriedLaptop(p) == -2, "the main hand first");
        h.succeed();
    }
}
