package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.gadget.NasBlock;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.os.RemoteAccess;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModGadgets;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for the NAS, the camera and handheld remote access. */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class GadgetGameTests {

    /**
     * Lays a 10 by 8 stone floor at y 0 of the test area, so the mock player and the blocks placed
     * at y 1 have ground under them.
     */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 10; x++)
            for (int z = 0; z < 8; z++)
                h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    /**
     * Places a NAS with the given POWERED state and fills every slot with drives. Without drives
     * its capacity is 0 and it stores nothing.
     */
    private static NasBlock.Entity nas(GameTestHelper h, BlockPos at, boolean powered) {
        h.setBlock(at, ModGadgets.NAS.get().defaultBlockState().setValue(NasBlock.POWERED, powered));
        NasBlock.Entity n = (NasBlock.Entity) h.getBlockEntity(at);
        fillDrives(n);
        return n;
    }

    /** The drive item of the given type and variant. */
    private static net.minecraft.world.item.ItemStack drive(
            com.ralberen.laptopmod.item.DriveType type, int variant) {
        // Throws when no registered drive has this type and variant, which fails the calling test.
        return new net.minecraft.world.item.ItemStack(ModItems.ALL_DRIVES.stream()
                .filter(d -> d.get().driveType == type && d.get().variant == variant)
                .findFirst().orElseThrow().get());
    }

    /**
     * Each loop ends only once install refuses, that is once no slot of that kind is free.
     */
    private static void fillDrives(NasBlock.Entity n) {
        // Fill every free bay and NVMe slot with variant 2 drives.
        while (n.install(drive(com.ralberen.laptopmod.item.DriveType.HDD, 2)));
        while (n.install(drive(com.ralberen.laptopmod.item.DriveType.NVME, 2)));
    }

    @GameTest(template = "empty")
    public static void nasAddAndRemove(GameTestHelper h) {
        NasBlock.Entity n = nas(h, new BlockPos(1, 1, 1), true);
        h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT), 100, false) == 100,
                "100 iron fit");
        h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT), 28, false) == 28,
                "more of the same type joins it");
        // 100 + 28 = 128 items, still counted as one type.
        h.assertTrue(n.contents().size() == 1 && n.used() == 128,
                "one type, 128 items: " + n.used());

        // A simulated insert reports the 5 that would fit but leaves the count at 128.
        h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(Items.GOLD_INGOT), 5, true) == 5
                && n.used() == 128, "simulate changes nothing");
        // 128 - 30 = 98 iron left.
        h.assertTrue(n.extract(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT), 30, false) == 30
                && n.used() == 98, "30 taken out");
        h.assertTrue(n.extract(new net.minecraft.world.item.ItemStack(Items.DIAMOND), 5, false) == 0,
                "nothing that is not there");
        // Taking more than there is takes what there is.
        h.assertTrue(n.extract(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT), 1000, false)
                == 98 && n.contents().isEmpty(), "taking all removes the type");

        // Fill it to the brim by count.
        h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(Items.COBBLESTONE),
                        n.capacity() + 50, false) == n.capacity(), "fills to the capacity");
        h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(Items.DIRT), 1, false) == 0,
                "full means full");
        // Empty it again for the distinct types below.
        n.extract(new net.minecraft.world.item.ItemStack(Items.COBBLESTONE), n.capacity(), false);

        // The distinct types: one more and it refuses
        List<Item> all = BuiltInRegistries.ITEM.stream()
                .filter(i -> i != Items.AIR && LaptopStorage.storable(new net.minecraft.world.item.ItemStack(i)))
                .limit(n.maxTypes() + 1).toList();
        // This needs the registry to hold at least maxTypes + 1 storable items. all.get(maxTypes)
        // is the one type past the limit.
        for (int i = 0; i < n.maxTypes(); i++)
            h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(all.get(i)), 1, false) == 1,
                    "type " + i + " fits");
        h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(all.get(n.maxTypes())), 1, false) == 0,
                "one type too many");
        // Adding to a type already stored needs no new type, so it is accepted at the limit.
        h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(all.get(0)), 1, false) == 1,
                "a known type still fits");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void nasSavesItsItems(GameTestHelper h) {
        // The NAS is unpowered, yet a direct insert still stores items. Only the machine handler
        // is closed.
        NasBlock.Entity n = nas(h, new BlockPos(1, 1, 1), false);
        n.insert(new net.minecraft.world.item.ItemStack(Items.REDSTONE), 640, false);
        n.insert(new net.minecraft.world.item.ItemStack(Items.COPPER_INGOT), 3, false);

        net.minecraft.nbt.CompoundTag saved = n.saveWithoutMetadata(h.getLevel().registryAccess());
        // This second NAS has drives but no items, so all 643 items (640 + 3, two types) must come
        // from the saved tag.
        NasBlock.Entity m = nas(h, new BlockPos(3, 1, 1), false);
        m.loadWithComponents(saved, h.getLevel().registryAccess());
        h.assertTrue(m.used() == 643 && m.contents().size() == 2, "loaded back: " + m.used());
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void nasHopperAccess(GameTestHelper h) {
        // An unpowered storage is closed to machines — an item pipeline must not vanish into it
        NasBlock.Entity off = nas(h, new BlockPos(1, 1, 1), false);
        net.neoforged.neoforge.items.IItemHandler hOff = off.handler();
        net.minecraft.world.item.ItemStack in = new net.minecraft.world.item.ItemStack(Items.IRON_INGOT, 10);
        // insertItem returns what it did not take, so a count of 10 means all 10 were refused.
        h.assertTrue(hOff.insertItem(0, in, false).getCount() == 10, "an unpowered NAS refuses items");
        // Put something in by hand, then make sure a machine cannot take it out either.
        off.insert(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT), 10, false);
        h.assertTrue(hOff.extractItem(0, 5, false).isEmpty(), "and hands nothing out");

        NasBlock.Entity on = nas(h, new BlockPos(3, 1, 1), true);
        net.neoforged.neoforge.items.IItemHandler hOn = on.handler();
        // Empty: only the free slot is there
        h.assertTrue(hOn.getSlots() == 1, "empty: one free slot");
        // Slot 0 is the free slot here. After this insert it shows iron, and slot 1 becomes the
        // free slot.
        h.assertTrue(hOn.insertItem(0, new net.minecraft.world.item.ItemStack(Items.IRON_INGOT, 64), false)
                .isEmpty(), "takes a stack");
        // Iron sent to the free slot joins the stored iron type instead of adding a second type
        // slot.
        h.assertTrue(hOn.insertItem(1, new net.minecraft.world.item.ItemStack(Items.IRON_INGOT, 64), false)
                .isEmpty(), "and another");
        // The NAS shows each stored type as a slot holding up to a stack,
        // plus one free slot for a type that is not there yet.
        h.assertTrue(hOn.getSlots() == 2 && hOn.getStackInSlot(0).getCount() == 64,
                "one type slot (shows a stack) + a free one");
        // And takes it out the same way — a stack per pull, not the whole thing at once.
        net.minecraft.world.item.ItemStack out = hOn.extractItem(0, 64, false);
        // 128 - 64 = 64 iron stay in the NAS.
        h.assertTrue(out.getCount() == 64 && on.used() == 64, "hands out a stack at a time");
        h.succeed();
    }

    /** A mock player with a new UUID, standing at {@code at}. */
    private static net.minecraft.server.level.ServerPlayer freshPlayer(GameTestHelper h, BlockPos at) {
        net.minecraft.server.level.ServerPlayer p = h.makeMockServerPlayerInLevel();
        // A random UUID keeps this player apart from other mock players in the per-player world
        // data, so its used list holds only the laptop added here.
        p.setUUID(java.util.UUID.randomUUID());
        // Move the mock player to the given spot.
        p.setPos(net.minecraft.world.phys.Vec3.atCenterOf(h.absolutePos(at)));
        return p;
    }

    /** A Wi-Fi laptop the player owns. */
    private static net.minecraft.world.item.ItemStack ownedWifiLaptop(
            java.util.UUID owner) {
        net.minecraft.world.item.ItemStack laptop =
                com.ralberen.laptopmod.registry.ModCreativeTabs.loadedComputer(
                        com.ralberen.laptopmod.item.ComputerKind.LAPTOP, 1);
        // One Wi-Fi card is the laptop's only expansion.
        com.ralberen.laptopmod.os.OsData.setExpansions(laptop, java.util.List.of(new net.minecraft.world.item.ItemStack(
                ModItems.CARDS.get(com.ralberen.laptopmod.item.ExpansionItem.Card.WIFI).get())));
        // The OS tag is read, given the owner and written back with set, so the owner is stored on
        // the stack.
        net.minecraft.nbt.CompoundTag os = com.ralberen.laptopmod.os.OsData.get(laptop);
        os.putUUID("owner", owner);
        com.ralberen.laptopmod.os.OsData.set(laptop, os);
        return laptop;
    }

    /** A handheld reaches a used computer through a router's Wi-Fi; the plain check still needs range. */
    @GameTest(template = "empty")
    public static void handheldRemoteAccess(GameTestHelper h) {
        floor(h);
        net.minecraft.server.level.ServerPlayer p = freshPlayer(h, new BlockPos(1, 1, 1));
        com.ralberen.laptopmod.os.OsWorldData w = com.ralberen.laptopmod.os.OsWorldData.get(p.server);

        // The house network: a router, paid, switched on, and a laptop with a Wi-Fi card in it
        BlockPos at = new BlockPos(6, 1, 3);
        h.setBlock(new BlockPos(6, 1, 5), ModBlocks.ROUTER.get());
        RouterBlock.RouterEntity r = (RouterBlock.RouterEntity) h.getBlockEntity(new BlockPos(6, 1, 5));
        // Paid for 24000 ticks from now, so the router stays paid for the whole test.
        r.paidUntil = h.getLevel().getGameTime() + 24000L;
        r.powered = true;
        h.setBlock(at, ModBlocks.placedBlock(com.ralberen.laptopmod.item.ComputerKind.LAPTOP));
        LaptopBlockEntity be = (LaptopBlockEntity) h.getBlockEntity(at);
        be.setComputer(ownedWifiLaptop(p.getUUID()));
        // Records the laptop, by dimension and world position, as used by this player. It becomes
        // index 0 of the used list.
        w.used(p.getUUID(), net.minecraft.core.GlobalPos.of(
                h.getLevel().dimension(), h.absolutePos(at)));

        // The router's Wi-Fi reaches the hand, and that alone opens the handheld's doors
        h.assertTrue(RemoteAccess.handheldOnline(p), "the router's Wi-Fi reaches the player");
        // The player stands at (1,1,1) and the laptop at (6,1,3), so the plain check fails on
        // range.
        h.assertTrue(RemoteAccess.check(p, true, 0).fail()
                == RemoteAccess.Fail.TOO_FAR, "the key alone needs range or a laptop");
        // Index 0 is the laptop recorded above. The true argument is the config switch that the
        // DISABLED case turns off.
        RemoteAccess.Check c = RemoteAccess.checkHandheld(p, 0, true, 0);
        h.assertTrue(c.fail() == RemoteAccess.Fail.OK && c.computer() == be,
                "the phone's Wi-Fi is enough: " + c.fail());

        // The index and the config are still checked
        h.assertTrue(RemoteAccess.checkHandheld(p, 1, true, 0).fail()
                == RemoteAccess.Fail.NONE_USED, "no second computer in the list");
        // Index -1 is refused the same way as an index past the end.
        h.assertTrue(RemoteAccess.checkHandheld(p, -1, true, 0).fail()
                == RemoteAccess.Fail.NONE_USED, "a bad index is refused");
        h.assertTrue(RemoteAccess.checkHandheld(p, 0, false, 0).fail()
                == RemoteAccess.Fail.DISABLED, "the config still rules");

        h.succeed();
    }

    /** Each NAS size places with its bays and NVMe slots, takes drives only where they fit,
     *  fills to their size and gives a drive back once empty. */
    @GameTest(template = "empty")
    public static void nasSizes(GameTestHelper h) {
        // Each pair is {HDD bays, NVMe slots} and is passed to NasBlock.id to pick the block.
        int[][] shape = {{2, 0}, {6, 0}, {16, 0}, {16, 2}};
        for (int[] e : shape) {
            // Every size goes to the same spot and replaces the last one. It is placed through
            // setBlock rather than nas(), so it starts without drives.
            BlockPos at = new BlockPos(1, 1, 1);
            h.setBlock(at, ModGadgets.NAS_SIZES.get(NasBlock.id(e[0], e[1])).get()
                    .defaultBlockState().setValue(NasBlock.POWERED, true));
            NasBlock.Entity n = (NasBlock.Entity) h.getBlockEntity(at);

            h.assertTrue(n.bays() == e[0] && n.nvme() == e[1]
                    && n.slots() == e[0] + e[1], "places " + e[0] + "+" + e[1]);
            h.assertTrue(n.capacity() == 0 && n.insert(
                    new net.minecraft.world.item.ItemStack(Items.IRON_INGOT), 1, false) == 0, "no drives, no space");

            // The drives to put in
            net.minecraft.world.item.ItemStack hdd = drive(
                    com.ralberen.laptopmod.item.DriveType.HDD, 3);
            net.minecraft.world.item.ItemStack nvme = drive(
                    com.ralberen.laptopmod.item.DriveType.NVME, 7);
            int hddItems = ((com.ralberen.laptopmod.item.DriveItem) hdd.getItem()).items();
            int nvmeItems = ((com.ralberen.laptopmod.item.DriveItem) nvme.getItem()).items();

            // NVMe belongs only in the NVMe slots
            h.assertTrue(!n.install(nvme) == (e[1] == 0), "NVMe goes only in an NVMe slot");
            for (int i = 0; i < e[0]; i++)
                h.assertTrue(n.install(hdd), "bay " + i);
            h.assertTrue(!n.install(hdd), "no bay left");

            // Every bay holds an HDD, plus at most the one NVMe. For {16, 2} that is 16 * hddItems
            // + nvmeItems.
            int want = hddItems * e[0] + (e[1] > 0 ? nvmeItems : 0);
            h.assertTrue(n.capacity() == want, "capacity " + n.capacity()
                    + " is the sum of its drives " + want);
            // 16 types per installed drive. For {16, 2} there are 17 drives, so 272 types.
            h.assertTrue(n.maxTypes() == n.driveCount()
                    * 16, "types follow the drives");

            // Full: it takes exactly the drives' size, and not one more
            h.assertTrue(n.insert(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT),
                    want + 5, false) == want, "fills to the drives' size");
            // A drive cannot come out while the items would not fit in the rest
            h.assertTrue(n.removeLast().isEmpty(), "a drive cannot come out while the items would not fit");

            // But an empty NAS gives its drives back
            n.extract(new net.minecraft.world.item.ItemStack(Items.IRON_INGOT), want, false);
            // With no items left the last drive comes out, and capacity falls below want.
            h.assertTrue(!n.removeLast().isEmpty() && n.capacity() < want,
                    "empty NAS: the last drive comes out and the size drops");
        }
        h.succeed();
    }

    /** The three camera versions are three blocks, and the entity knows which it is. */
    @GameTest(template = "empty")
    public static void cameraVersions(GameTestHelper h) {
        h.assertTrue(ModBlocks.CAMERA.get().tier == 0, "480p is tier 0");
        // CAMERA is tier 0, and CAMERA_TIERS index i is tier i + 1.
        h.assertTrue(ModBlocks.CAMERA_TIERS.get(0).get().tier == 1, "720p is tier 1");
        h.assertTrue(ModBlocks.CAMERA_TIERS.get(1).get().tier == 2, "1080p is tier 2");

        BlockPos at = new BlockPos(1, 1, 1);
        h.setBlock(at, ModBlocks.CAMERA_TIERS.get(1).get().defaultBlockState());
        CameraBlock.CameraEntity cam = (CameraBlock.CameraEntity) h.getBlockEntity(at);
        h.assertTrue(cam.tier() == 2, "the entity knows its version");
        h.succeed();
    }
}
