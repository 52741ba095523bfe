package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.LaptopMod;
import com.ralberen.laptopmod.diag.Diagnostics;
import com.ralberen.laptopmod.diag.OverlayService;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.PartHealth;
import com.ralberen.laptopmod.item.PartRules;
import com.ralberen.laptopmod.item.PartSpecs;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.SetupCheck;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The built-in diagnostics, the setup checklist and the overlay against a real world. */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class DiagnosticsGameTests {

    /** A stone floor under the test area. */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 8; x++)
            for (int z = 0; z < 5; z++) h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    /** The parts of a ready-made computer of the given kind and tier. */
    private static List<ItemStack> parts(ComputerKind kind, int tier) {
        // A fresh mutable list, because the tests below set slots to empty or worn stacks in
        // place.
        return new ArrayList<>(LaptopStorage.readParts(ModCreativeTabs.loadedComputer(kind, tier)));
    }

    /** Does the text tree contain a translatable line with this key - at any depth? */
    private static boolean mentions(Component c, String key) {
        if (c == null) return false;
        // A key also counts when it sits as an argument of another translatable line or among its
        // siblings, however deep.
        if (c.getContents() instanceof TranslatableContents t) {
            if (t.getKey().equals(key)) return true;
            for (Object a : t.getArgs()) if (a instanceof Component ac && mentions(ac, key)) return true;
        }
        for (Component s : c.getSiblings()) if (mentions(s, key)) return true;
        return false;
    }

    /** The translation key of a line's text, for failure messages. */
    private static String key(@Nullable Component c) {
        // A null reason from the slot rules means the part fits, so failure messages show that
        // instead of failing on null.
        if (c == null) return "null (fits)";
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString();
    }

    private static boolean has(Diagnostics.Report r, Diagnostics.Status s, String key) {
        for (Diagnostics.Line l : r.lines())
            if (l.status() == s && mentions(l.text(), key)) return true;
        return false;
    }

    private static String dump(Diagnostics.Report r) {
        StringBuilder b = new StringBuilder();
        for (Diagnostics.Line l : r.lines()) b.append(l.status()).append(':').append(key(l.text())).append(' ');
        return b.toString();
    }

    /** The checklist row with this id, or null. */
    @Nullable
    private static SetupCheck.Row row(List<SetupCheck.Row> rows, String id) {
        for (SetupCheck.Row r : rows) if (r.id().equals(id)) return r;
        return null;
    }

    // ---------------------------- modem / router

    @GameTest(template = "empty")
    public static void modemWithoutRouterIsRed(GameTestHelper h) {
        floor(h);
        BlockPos at = new BlockPos(1, 1, 1);
        h.setBlock(at, ModBlocks.MODEM.get());
        // Diagnostics and the chunk scan take world coordinates, while the helper works in
        // positions relative to the test structure.
        BlockPos modem = h.absolutePos(at);

        // Alone: no router, not online.
        Diagnostics.Report r = Diagnostics.of(h.getLevel(), modem);
        h.assertTrue(r.known(), "a modem is a known device");
        h.assertFalse(has(r, Diagnostics.Status.OK, "diag.laptopmod.modem.online"),
                "an unconnected modem is not online: " + dump(r));
        h.assertTrue(r.count(Diagnostics.Status.FAIL) > 0 && !r.allGood(),
                "an unconnected modem has red lines: " + dump(r));
        // Other routers may already sit in this chunk; the `no router`
        // line is only checked when there is none.
        if (routersInChunk(h, modem).isEmpty()) {
            h.assertTrue(has(r, Diagnostics.Status.FAIL, "diag.laptopmod.modem.no_router"),
                    "no router in the chunk is red: " + dump(r));
        }

        // A router in the same chunk, switched on but not paid for.
        BlockPos rp = new BlockPos(2, 1, 1);
        h.setBlock(rp, ModBlocks.ROUTER.get());
        RouterBlock.RouterEntity router = (RouterBlock.RouterEntity) h.getBlockEntity(rp);
        // Powered but with no paid time, so payment is the only thing that can be wrong with this
        // router.
        router.paidUntil = 0L;
        router.powered = true;
        // The found and unpaid lines are only checked when ours is the
        // only router in the chunk.
        List<BlockPos> inChunk = routersInChunk(h, modem);
        // Block entity positions are absolute, so the relative router position is converted before
        // comparing.
        if (inChunk.size() == 1 && inChunk.get(0).equals(h.absolutePos(rp))) {
            r = Diagnostics.of(h.getLevel(), modem);
            h.assertTrue(has(r, Diagnostics.Status.OK, "diag.laptopmod.modem.router_found"),
                    "the router is found: " + dump(r));
            h.assertTrue(has(r, Diagnostics.Status.FAIL, "diag.laptopmod.modem.router_unpaid"),
                    "an unpaid router is red: " + dump(r));
        }
        h.succeed();
    }

    /** Every router block entity in the chunk of the given position. */
    private static List<BlockPos> routersInChunk(GameTestHelper h, BlockPos pos) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockEntity be
                : h.getLevel().getChunkAt(pos).getBlockEntities().values()) {
            if (be instanceof RouterBlock.RouterEntity) out.add(be.getBlockPos());
        }
        return out;
    }

    // ---------------------------- computer report = setup checklist

    @GameTest(template = "empty")
    public static void placedDesktopReportMatchesSetup(GameTestHelper h) {
        floor(h);
        BlockPos at = new BlockPos(1, 1, 1);
        h.setBlock(at, ModBlocks.placedBlock(ComputerKind.DESKTOP));
        LaptopBlockEntity be = (LaptopBlockEntity) h.getBlockEntity(at);
        be.setComputer(ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 3));

        BlockPos dev = h.absolutePos(at);
        Diagnostics.Report r = Diagnostics.of(h.getLevel(), dev);
        // A computer report is expected to stay within 48 lines.
        h.assertTrue(r.known() && r.lines().size() <= 48,
                "a computer report, at most 48 lines");
        h.assertFalse(be.isRunning(), "no monitor and no power: it does not run");
        h.assertTrue(has(r, Diagnostics.Status.FAIL, "diag.laptopmod.computer.stopped"),
                "the first line says it is stopped: " + dump(r));
        h.assertFalse(has(r, Diagnostics.Status.OK, "diag.laptopmod.computer.running"),
                "and never that it runs");

        // No monitor is red.
        h.assertTrue(has(r, Diagnostics.Status.FAIL, "gui.laptopmod.check.screen"),
                "the missing monitor is red: " + dump(r));
        // No power box: either no power source or not cabled.
        h.assertTrue(has(r, Diagnostics.Status.FAIL, "diag.laptopmod.computer.power_none")
                || has(r, Diagnostics.Status.FAIL, "diag.laptopmod.computer.not_cabled"),
                "no power box is red: " + dump(r));

        // Every other red row of the checklist has its line in the report
        // too.
        MonitorSpecs.Monitor monitor = be.devices().monitor();
        List<SetupCheck.Row> rows = SetupCheck.rows(ComputerKind.DESKTOP, be.parts(),
                monitor == null ? 0 : monitor.tier(), be.dcCooling(), -1);
        for (SetupCheck.Row row : rows) {
            // The power row is skipped here because the report splits it into the power_none and
            // not_cabled lines checked above.
            if (row.state() != SetupCheck.State.FAIL || row.id().equals("power")) continue;
            h.assertTrue(has(r, Diagnostics.Status.FAIL, "gui.laptopmod.check." + row.id()),
                    "setup row '" + row.id() + "' is red in the report too");
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void desktopWithoutCoolerIsRed(GameTestHelper h) {
        // A desktop with both cooler slots emptied.
        List<ItemStack> p = parts(ComputerKind.DESKTOP, 3);
        // Slots 16 and 17 are the two cooler slots.
        for (int k = 0; k < 2; k++) p.set(16 + k, ItemStack.EMPTY);

        List<SetupCheck.Row> rows = SetupCheck.rows(ComputerKind.DESKTOP, p, 1, 0, 1);
        SetupCheck.Row cooler = row(rows, "cooler");
        // The outcome depends on the config at run time, so both branches are valid results.
        if (Config.HEAT_ENABLED.get()) {
            // The heat model is on: no cooler is a red row, and the heat
            // cannot be told without one.
            h.assertTrue(cooler != null && cooler.state() == SetupCheck.State.FAIL,
                    "no cooler is a red row");
            SetupCheck.Row heat = row(rows, "heat");
            h.assertTrue(heat != null && heat.state() == SetupCheck.State.UNKNOWN,
                    "the heat cannot be told without a cooler");
            // The status builder must name the same problem as the checklist, here code 7 for no
            // cooler.
            h.assertTrue(ComputerStatus.status(ComputerKind.DESKTOP, p, 1) == 7,
                    "status: no cooler");
            h.assertFalse(SetupCheck.ready(rows), "not ready to boot");
            // Identity comparison: firstFailure has to return the very row found in the list.
            h.assertTrue(SetupCheck.firstFailure(rows) == cooler, "the cooler is the first problem");
        } else {
            // The heat model is off: there is no cooler row.
            h.assertTrue(cooler == null, "with the heat model off there is no cooler row");
        }
        h.succeed();
    }

    // ---------------------------- the status agrees with the checklist

    @GameTest(template = "empty")
    public static void setupCheckAgreesWithStatus(GameTestHelper h) {
        int checked = 0;
        for (ComputerKind kind : ComputerKind.values()) {
            for (int tier = 1; tier <= 5; tier++) {
                List<ItemStack> base = parts(kind, tier);
                // Monitor tier 0 is no monitor; 1 and 5 are the lowest and highest tiers.
                for (int screen : new int[] {0, 1, 5}) {
                    checked += agree(h, kind, tier, base, screen, "full");
                    // Every filled slot emptied in turn.
                    for (int i = 0; i < 22; i++) {
                        if (base.get(i).isEmpty()) continue;
                        // A new copy each time, so exactly one slot is empty per case.
                        List<ItemStack> p = new ArrayList<>(base);
                        p.set(i, ItemStack.EMPTY);
                        checked += agree(h, kind, tier, p, screen, "slot " + i + " empty");
                    }
                    // And the CPU worn all the way into the failed state.
                    List<ItemStack> broken = new ArrayList<>(base);
                    // Slot 1 is the CPU; a wear of 10000 takes it into the failed state.
                    broken.set(1, PartHealth.withWear(broken.get(1), 10000));
                    checked += agree(h, kind, tier, broken, screen, "failed CPU");
                }
            }
        }
        // Each call to agree adds one, so this counts the loadouts actually compared.
        h.assertTrue(checked > 100, "enough cases were checked: " + checked);
        h.succeed();
    }

    /** The checklist vs. the status builder for one loadout; returns 1. */
    private static int agree(GameTestHelper h, ComputerKind kind, int tier, List<ItemStack> p,
                             int screen, String what) {
        List<SetupCheck.Row> rows = SetupCheck.rows(kind, p, screen, 0, 1);
        boolean ready = SetupCheck.ready(rows);
        int status = ComputerStatus.status(kind, p, screen);
        SetupCheck.Row first = SetupCheck.firstFailure(rows);
        // The checklist is ready exactly when the status builder returns 0.
        h.assertTrue(ready == (status == 0),
                kind.id + " tier " + tier + ", " + what + ", monitor " + screen
                        + ": checklist says " + (ready ? "ready" : "not ready (" + first.id() + ")")
                        + ", status is " + status);
        return 1;
    }

    // ---------------------------- rejection reasons

    private static void expect(GameTestHelper h, @Nullable Component why, String key, String what) {
        // Only the top-level key is compared, unlike mentions, which searches nested lines.
        h.assertTrue(why != null && key(why).equals(key),
                what + ": expected " + key + ", got " + key(why));
    }

    @GameTest(template = "empty")
    public static void slotReasons(GameTestHelper h) {
        String r = "gui.laptopmod.reject.";
        // Wrong kind: a desktop CPU into a laptop.
        List<ItemStack> lap = parts(ComputerKind.LAPTOP, 3);
        expect(h, PartRules.reject(ComputerKind.LAPTOP, 3, lap, 1,
                ModItems.part(ComputerKind.DESKTOP, PartType.CPU, 3)), r + "wrong_kind",
                "a desktop CPU in a laptop");
        // No such socket (a cooler into a laptop).
        expect(h, PartRules.reject(ComputerKind.LAPTOP, 3, lap, 16, new ItemStack(Items.STONE)),
                r + "no_slot", "a laptop has no cooler socket");
        // Stone is not a part of any kind.
        expect(h, PartRules.rejectAnywhere(ComputerKind.LAPTOP, 3, lap, new ItemStack(Items.STONE)),
                r + "not_part", "stone is not a part");

        // Tier: on a tier 3 board a tier 4 CPU and a tier 1 card are both
        // refused.
        List<ItemStack> desk = parts(ComputerKind.DESKTOP, 3);
        // The board tier is read from the parts themselves and must match the tier of the
        // ready-made computer.
        int mb = PartRules.boardTier(desk);
        h.assertTrue(mb == 3, "the ready-made tier 3 desktop has a tier 3 board, got " + mb);
        // A card of the board's own tier fits.
        h.assertTrue(PartRules.reject(ComputerKind.DESKTOP, 3, desk, 11,
                        ModItems.part(ComputerKind.DESKTOP, PartType.GPU, 3)) == null,
                "a card of the board's tier fits");
        // A part above the board tier gives tier; a card below it gives tier_low.
        expect(h, PartRules.reject(ComputerKind.DESKTOP, 3, desk, 1,
                ModItems.part(ComputerKind.DESKTOP, PartType.CPU, 4)), r + "tier",
                "a tier 4 CPU on a tier 3 board");
        expect(h, PartRules.reject(ComputerKind.DESKTOP, 3, desk, 11,
                ModItems.part(ComputerKind.DESKTOP, PartType.GPU, 1)), r + "tier_low",
                "a tier 1 card on a tier 3 board");

        // Drives: an NVMe stick in a drive bay, a hard disk in an M.2 socket.
        expect(h, PartRules.reject(ComputerKind.DESKTOP, 3, desk,
                LaptopStorage.storageIndex(0), ModItems.drive(DriveType.NVME, 0)), r + "nvme_only",
                "an NVMe stick in a desktop's drive bay");
        // Slot 14 is an M.2 socket, which takes NVMe drives only.
        expect(h, PartRules.reject(ComputerKind.DESKTOP, 3, desk, 14,
                ModItems.drive(DriveType.HDD, 0)), r + "m2_nvme", "a hard disk in an M.2 socket");

        // A RAM stick into a locked slot, on the first desktop or server
        // board that has one.
        boolean found = false;
        for (ComputerKind kind : new ComputerKind[] {ComputerKind.DESKTOP, ComputerKind.SERVER}) {
            // The !found check stops both loops after the first board with a locked RAM slot.
            for (int t = 1; t <= 5 && !found; t++) {
                int n = PartSpecs.boardRamSlots(kind, t);
                if (n >= PartSpecs.maxRamSlots(kind)) continue;
                List<ItemStack> p = parts(kind, t);
                // RAM slots start at index 5, so 5 + n is the first slot past the board's own
                // count; with n = 2 that is index 7, shown as slot 3.
                expect(h, PartRules.reject(kind, t, p, 5 + n,
                        ModItems.bestRam(kind, t)), "gui.laptopmod.locked.ram",
                        kind.id + " tier " + t + " RAM slot " + (n + 1));
                found = true;
            }
        }
        // No board with locked slots is logged rather than failed, since there is then nothing to
        // check.
        if (!found) {
            LaptopMod.LOGGER.info("slotReasons: every board has all RAM slots, "
                    + "the locked-slot reason was not checked");
        }
        h.succeed();
    }

    // ---------------------------- overlay + multimeter

    /** The overlay mask per held item. */
    @GameTest(template = "empty")
    public static void overlayMask(GameTestHelper h) {
        // The mask is a bit set: 1 for the network, 2 for routers, 4 for modems; 7 = 1 + 2 + 4
        // asks for all three.
        h.assertTrue(OverlayService.mask(new ItemStack(ModElectronics.MULTIMETER.get()))
                        == 7, "the multimeter asks for all");
        h.assertTrue(OverlayService.mask(new ItemStack(ModBlocks.CABLE.get()))
                        == 1, "a cable: the network");
        h.assertTrue(OverlayService.mask(new ItemStack(ModBlocks.MODEM.get()))
                        == 4, "a modem: modems");
        h.assertTrue(OverlayService.mask(new ItemStack(ModBlocks.ROUTER.get()))
                        == 2, "a router: routers");
        h.assertTrue(OverlayService.mask(new ItemStack(Items.STONE)) == 0, "stone: nothing");
        h.assertTrue(OverlayService.mask(ItemStack.EMPTY) == 0, "an empty hand: nothing");
        h.succeed();
    }

    /** The overlay answer over a real network: origin, caps, reach. */
    @GameTest(template = "empty")
    public static void overlayAnswersAreChecked(GameTestHelper h) {
        floor(h);
        for (int x = 1; x <= 6; x++) {
            h.setBlock(new BlockPos(x, 1, 1), ModBlocks.CABLE.get());
        }
        // (3, 1, 3 - 2) is (3, 1, 1), a cable in the middle of the line from x 1 to 6.
        BlockPos cable = h.absolutePos(new BlockPos(3, 1, 3 - 2));
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            // The player stands two blocks from that cable, well inside reach.
            player.moveTo(Vec3.atCenterOf(h.absolutePos(new BlockPos(3, 1, 3))));
            // Empty hands: no origin, no answer.
            OverlayService.Result r = OverlayService.compute(player, 7, cable);
            h.assertTrue(r.origin() == null && r.network().isEmpty()
                    && r.routers().isEmpty() && r.modems().isEmpty(), "empty hands: nothing");

            // A cable held: the network of the looked-at cable, near only.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModBlocks.CABLE.get()));
            r = OverlayService.compute(player, 7, cable);
            h.assertTrue(cable.equals(r.origin()), "holding a cable: the network of the cable looked at");
            h.assertTrue(r.network().size() <= 128, "the network answer is capped");
            h.assertTrue(r.routers().isEmpty() && r.modems().isEmpty(),
                    "a cable does not ask for routers or modems");
            int reach = 40;
            // Squared distances avoid a square root; 40 * 40 = 1600.
            for (BlockPos p : r.network()) {
                h.assertTrue(p.distSqr(player.blockPosition()) <= (double) reach * reach,
                        "only devices near the player: " + p);
            }
            // A far target: refused outright.
            h.assertTrue(OverlayService.compute(player, 7,
                    cable.offset(reach + 16, 0, 0)).origin() == null, "a far target is refused");
            // A block looked at that is not part of a cable network.
            h.assertTrue(OverlayService.compute(player, 7,
                    h.absolutePos(new BlockPos(3, 0, 1))).origin() == null,
                    "a block off the cable network is no origin");

            // Asking for routers only starts no network; the multimeter
            // asks for everything.
            h.assertTrue(OverlayService.compute(player, 2, cable)
                    .origin() == null, "asking only for routers starts no network");
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModElectronics.MULTIMETER.get()));
            r = OverlayService.compute(player, 7, cable);
            h.assertTrue(cable.equals(r.origin()), "the multimeter sees the network too");
            h.assertTrue(r.routers().size() <= 16
                    && r.modems().size() <= 16, "routers and modems capped");
        } finally {
            // The mock player is removed even when an assertion throws, so it does not stay in the
            // server's player list.
            h.getLevel().getServer().getPlayerList().remove(player);
        }
        h.succeed();
    }
}
