/*
 * Game tests that build small networks on a stone floor and check what Backbone.route finds
 * starting from a cable. Each test lays cable, powered infrastructure blocks set up through
 * infra(), fiber runs and a paid, powered router. It then routes from the first cable and asserts
 * the route's source, hops, link types and speed. Two tests change a setting after a first check
 * and call DeviceNet.changed before routing again, so that the second route is computed with the
 * new setting.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.netinfra.InfraBlock;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The backbone: fiber and copper, switches, the VLAN split, antenna
 *  channels, and the speed a route is capped at. */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class NetworkGameTests {
    /**
     * Covers x 0..9 and z 0..7 at y 0, so every block the tests place at y 1 stands on stone.
     */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 10; x++)
            for (int z = 0; z < 8; z++)
                h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    /**
     * Places the block of the given kind, forces it powered and applies the setting. The tests
     * pass a VLAN number for switches and a channel for antennas, and keep the returned entity
     * when they want to change that setting later.
     */
    private static InfraBlock.InfraEntity infra(GameTestHelper h, BlockPos at, InfraBlock.Kind kind, int setting) {
        h.setBlock(at, ModNetwork.INFRA.get(kind).get());
        InfraBlock.InfraEntity e = (InfraBlock.InfraEntity) h.getBlockEntity(at);
        e.forcePowered(true);
        e.setSetting(setting);
        return e;
    }

    /** A powered router paid up for one day. */
    private static void router(GameTestHelper h, BlockPos at) {
        h.setBlock(at, ModBlocks.ROUTER.get());
        RouterBlock.RouterEntity r = (RouterBlock.RouterEntity) h.getBlockEntity(at);
        // 24_000 ticks past the current game time is the one day of paid service.
        r.paidUntil = h.getLevel().getGameTime() + 24_000;
        r.powered = true;
    }

    @GameTest(template = "empty")
    public static void fiberCarriesInternet(GameTestHelper h) {
        floor(h);
        h.setBlock(new BlockPos(1, 1, 1), ModBlocks.CABLE.get());
        h.setBlock(new BlockPos(2, 1, 1), ModBlocks.CABLE.get());
        infra(h, new BlockPos(3, 1, 1), InfraBlock.Kind.SWITCH, 1);
        for (int x = 4; x <= 7; x++)
            h.setBlock(new BlockPos(x, 1, 1), ModNetwork.FIBER.get());
        router(h, new BlockPos(8, 1, 1));

        // The helper works in coordinates relative to the test structure, so the start cable is
        // converted to an absolute position before routing.
        Backbone.Route r = Backbone.route(h.getLevel(), h.absolutePos(new BlockPos(1, 1, 1)));
        if (r == null) { h.fail("no route over the fiber"); return; }
        h.assertTrue(r.kind() == Backbone.Source.ROUTER, "the source is the router");
        h.assertTrue(r.source().equals(h.absolutePos(new BlockPos(8, 1, 1))), "the route ends at the router");
        // The hops are the switch first and then the router, so index 1 names the link that
        // reaches the router.
        h.assertTrue(r.hops().size() == 2 && r.hops().get(1).via().equals("fiber"),
                "switch, then the router over fiber: " + r.hops());
        // Copper cable still sits at x 1 and 2 ahead of the switch, and the test expects that
        // copper to set the 1000 Mbit/s limit even though fiber carries the rest of the path.
        h.assertTrue(r.mbps() == 1_000, "copper caps the speed at 1000 Mbit/s, got " + r.mbps());
        h.succeed();
    }

    /** Two switches on different VLANs must not give each other the Internet. */
    @GameTest(template = "empty")
    public static void vlanSplitsTheBackbone(GameTestHelper h) {
        floor(h);
        h.setBlock(new BlockPos(1, 1, 1), ModBlocks.CABLE.get());
        infra(h, new BlockPos(2, 1, 1), InfraBlock.Kind.SWITCH, 2);
        for (int x = 3; x <= 5; x++)
            h.setBlock(new BlockPos(x, 1, 1), ModNetwork.FIBER.get());
        InfraBlock.InfraEntity far = infra(h, new BlockPos(6, 1, 1), InfraBlock.Kind.SWITCH, 3);
        h.setBlock(new BlockPos(7, 1, 1), ModBlocks.CABLE.get());
        router(h, new BlockPos(8, 1, 1));

        BlockPos origin = h.absolutePos(new BlockPos(1, 1, 1));
        // The cable touches the switch at x 2, which is set to 2, so that is the VLAN reported for
        // it.
        h.assertTrue(Backbone.vlan(h.getLevel(), origin) == 2, "the cable is on VLAN 2");
        // The far switch on VLAN 3 sits between the fiber and the router's cable, so no route may
        // pass through it.
        h.assertTrue(Backbone.route(h.getLevel(), origin) == null, "VLAN 3 must not pass VLAN 2 traffic");

        far.setSetting(2);          // put both switches on VLAN 2
        // Called after the setting change and before routing again, so the second lookup uses the
        // new VLAN.
        DeviceNet.changed(h.getLevel());
        Backbone.Route r = Backbone.route(h.getLevel(), origin);
        // With both switches on VLAN 2, three hops are expected: the switch at x 2, the switch at
        // x 6, then the router.
        h.assertTrue(r != null && r.hops().size() == 3, "both switches on VLAN 2: switch, switch, router");
        h.succeed();
    }

    /** Two antennas link over radio only on the same channel, and radio caps
     *  the speed. */
    @GameTest(template = "empty")
    public static void antennasLinkOnTheirChannel(GameTestHelper h) {
        floor(h);
        h.setBlock(new BlockPos(1, 1, 1), ModBlocks.CABLE.get());
        infra(h, new BlockPos(2, 1, 1), InfraBlock.Kind.ANTENNA, 5);
        // The second antenna is five blocks away along z with nothing between the two, so only a
        // radio link can join the halves.
        InfraBlock.InfraEntity b = infra(h, new BlockPos(2, 1, 6), InfraBlock.Kind.ANTENNA, 6);
        h.setBlock(new BlockPos(3, 1, 6), ModBlocks.CABLE.get());
        router(h, new BlockPos(4, 1, 6));

        BlockPos origin = h.absolutePos(new BlockPos(1, 1, 1));
        // The antennas start on channels 5 and 6, so no route should exist yet.
        h.assertTrue(Backbone.route(h.getLevel(), origin) == null, "channels 5 and 6 must not link");
        b.setSetting(5);
        // Called after the channel change and before routing again.
        DeviceNet.changed(h.getLevel());
        Backbone.Route r = Backbone.route(h.getLevel(), origin);
        h.assertTrue(r != null && r.hops().get(1).via().equals("radio"),
                "linked over radio: " + (r == null ? "no route" : r.hops()));
        // A failed assertion throws, so by this line r is not null.
        h.assertTrue(r.mbps() <= 500, "radio caps the speed");
        h.succeed();
    }
}
