/*
 * Exercises the mod's power and network features the way a player would. Each test places blocks,
 * holds items, clicks with or without sneaking and advances ticks through the HostTest helpers. It
 * then checks block states, block entities, open menus and the newest chat message. `box`,
 * `lastContents`, `args` and `drops` turn what the level and player hold into values that can be
 * compared directly. `onlineLaptop` builds a paid, powered router beside a booted laptop and is
 * shared by the P4, P17 and P19 tests. The level and player are shared between tests, so `reset`
 * turns sneaking and rain back off after each one.
 */
package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.*;

import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.CableBlockEntity;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.block.PrivateNetworkBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.block.UpsRackBlock;
import com.ralberen.laptopmod.client.Keys;
import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.gadget.DisplayBlock;
import com.ralberen.laptopmod.item.CableCoverItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.InternetCardItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.TerminalMenu;
import com.ralberen.laptopmod.net.GadgetPayload;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.netinfra.InfraBlock;
import com.ralberen.laptopmod.netinfra.NetAddress;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModGadgets;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModNetwork;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The power and network jobs (P1-P19), each started as a player starts it. */
class PowerNetworkJobsTest extends HostTest {
    /**
     * Runs after every test. p1 ends while still sneaking, and a sneaking click is handled
     * differently (it places instead of using). Rain stops solar output, as p9 shows. Clearing
     * both keeps one test's leftovers from changing another test's clicks or panel readings.
     */
    @AfterEach
    void reset() {
        player().setShiftKeyDown(false);
        level().getLevelData().setRaining(false);
    }

    /**
     * Casts whatever block entity sits at `pos`, so it only works where the block holds a
     * `PowerBoxEntity`. The tests use it for generators, UPS units, racks and solar panels alike
     * to read `energy`, `made` and `lastLoad`.
     */
    private static PowerBoxBlock.PowerBoxEntity box(BlockPos pos) {
        return (PowerBoxBlock.PowerBoxEntity) level().getBlockEntity(pos);
    }

    /** The last message the player got: its key, then its arguments. */
    private static TranslatableContents lastContents() {
        // Reads the entry at index `size - 1`, so at least one message must have arrived. The cast
        // assumes that message is translatable, as every status reply checked here is.
        var m = player().messages;
        return (TranslatableContents) m.get(m.size() - 1).text().getContents();
    }

    /**
     * Flattens a message's arguments for comparison with plain lists. A component with
     * translatable contents becomes its key, any other component becomes its string, and numbers
     * stay as they are. For example, the private-network status comes out as `List.of(3, 5,
     * "message.laptopmod.private_network.internet_yes")`.
     */
    private static List<Object> args(TranslatableContents c) {
        List<Object> out = new ArrayList<>();
        for (Object a : c.getArgs())
            out.add(a instanceof Component k ? k.getContents() instanceof TranslatableContents t ? t.getKey() : k.getString() : a);
        return out;
    }

    /** Picks up (removes) the item entities around {@code pos}. */
    private static List<ItemStack> drops(BlockPos pos) {
        List<ItemStack> out = new ArrayList<>();
        // The block's unit box inflated by 1.5 on every side gives a 4×4×4 region centred on
        // `pos`. Each entity found is discarded, so a second call sees only items dropped since
        // the first. That is why tests call `drops` once to clear old items before the action they
        // check.
        for (ItemEntity e : level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.5))) {
            out.add(e.getItem());
            e.discard();
        }
        return out;
    }

    /** Noon: the sun at its highest. */
    private static void noon() {
        level().setDayTime(6000);
    }

    // ---------------------------------------------------------------- P1

    @Test
    void p1_layCableNetwork() {
        // A UPS, a light cable, a heavy cable and another light cable are laid east in a row, with
        // no device on the run yet.
        BlockPos ups = area().offset(2, 0, 6);
        place(ModItems.UPS.get(), ups);
        place(ModItems.CABLE.get(), ups.offset(1, 0, 0));
        place(ModElectronics.HEAVY_CABLE.get(), ups.offset(2, 0, 0));
        place(ModItems.CABLE.get(), ups.offset(3, 0, 0));
        // The device callback calls `fail`, so the walk must report no position at all before the
        // camera is placed.
        DeviceNet.walk(level(), ups, p -> fail("no device yet: " + p), t -> {});
        place(ModItems.CAMERA.get(), ups.offset(4, 0, 0));
        BlockState mid = level().getBlockState(ups.offset(2, 0, 0));
        // The heavy cable in the middle has cable neighbours only to the east and west. It must
        // show stubs on exactly its two X-axis sides and none up, down, north or south.
        for (Direction d : Direction.values())
            assertEquals(d.getAxis() == Direction.Axis.X, mid.getValue(CableBlock.SIDES.get(d)), "stub " + d);
        DeviceNet.Line line = DeviceNet.line(level(), ups);
        assertTrue(line.touches());
        assertEquals(16, line.minAmps(), "the weakest cable on the run");
        List<BlockPos> found = new ArrayList<>();
        // A second walk, after the camera is placed one block past the last cable, collects every
        // device the run reaches.
        DeviceNet.walk(level(), ups, found::add, t -> {});
        assertTrue(found.contains(ups.offset(4, 0, 0)), "the camera is on the run: " + found);

        // a switchable ceiling lamp takes its cable only from above (its mount side)
        BlockPos lamp = ups.offset(0, 0, 4);
        // Picks the lamp whose design id is "ceiling_panel". The `get()` throws if no such lamp is
        // registered, which would fail the test at once.
        place(ModBlocks.LAMPS.stream().filter(l -> l.get().design.id().equals("ceiling_panel")).findFirst().get().get(), lamp);
        level().setBlock(lamp.offset(1, 0, 0).below(), Blocks.STONE.defaultBlockState(), 3);
        place(ModItems.CABLE.get(), lamp.east());
        // The cable placed against the lamp's east side must not bend toward it, because the lamp
        // accepts a cable only from its mount side above.
        assertFalse(level().getBlockState(lamp.east()).getValue(CableBlock.SIDES.get(Direction.WEST)), "no stub into the lamp's side");
        hold(new ItemStack(ModItems.CABLE.get()));
        player().setShiftKeyDown(true); // sneaking, so the click places rather than switches the lamp
        // With a cable in hand, clicking the lamp's top face while sneaking places the cable at
        // `lamp.above()`. Its downward side must then connect into the lamp.
        useOn(lamp, Direction.UP);
        assertTrue(level().getBlockState(lamp.above()).getValue(CableBlock.SIDES.get(Direction.DOWN)), "a stub into its mount side");
    }

    @Test
    void p1_walkStopsAfter1024Conductors() {
        // Five full 16×16 layers give 1,280 cables. The UPS sits on top of the corner (0,4,0), and
        // the camera on top of the opposite corner (15,4,15). The camera touches the network only
        // through that far cable.
        BlockPos o = area();
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    level().setBlock(o.offset(x, y, z), ModBlocks.CABLE.get().defaultBlockState(), 3);
        level().setBlock(o.offset(0, 5, 0), ModBlocks.UPS.get().defaultBlockState(), 3);
        place(ModItems.CAMERA.get(), o.offset(15, 5, 15));
        List<BlockPos> found = new ArrayList<>();
        DeviceNet.walk(level(), o.offset(0, 5, 0), found::add, t -> {});
        // The walk from the UPS must give up before it reaches the opposite corner of the block,
        // so the camera is never reported.
        assertFalse(found.contains(o.offset(15, 5, 15)), "1,280 conductors: the far end is never reached");
    }

    // ---------------------------------------------------------------- P2

    @Test
    void p2_coverAndReskinCableFaces() {
        BlockPos c = area().offset(8, 1, 2);
        level().setBlock(c.below(), Blocks.STONE.defaultBlockState(), 3);
        // The cable sits on stone so it has ground beneath it before the cover plates are added.
        place(ModItems.CABLE.get(), c);
        CableBlockEntity be = (CableBlockEntity) level().getBlockEntity(c);
        // Two covers, clicked onto the top and north faces: each click uses one, leaving the hand
        // empty.
        hold(new ItemStack(ModItems.CABLE_COVER.get(), 2));
        useOn(c, Direction.UP);
        useOn(c, Direction.NORTH);
        assertEquals(CableCoverItem.DEFAULT_LOOK, be.cover(Direction.UP));
        assertTrue(player().getMainHandItem().isEmpty(), "one cover per plate");

        // Clicking an already covered face with a block item changes that plate's look to the
        // block's default state and does not use up the stack.
        ItemStack planks = hold(new ItemStack(Items.OAK_PLANKS, 5));
        useOn(c, Direction.UP);
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), be.cover(Direction.UP), "re-skinned");
        assertEquals(5, planks.getCount(), "the planks are kept");

        // a cable is no look: the plate stays as it was
        hold(new ItemStack(ModItems.CABLE.get()));
        // A cable item is not taken as a look. This click leaves the top plate oak and puts
        // something at `c.above()`, which the next line clears so later mining aims at `c` itself.
        useOn(c, Direction.UP);
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), be.cover(Direction.UP));
        level().setBlock(c.above(), Blocks.AIR.defaultBlockState(), 3);
        hold(ItemStack.EMPTY);

        // mining while aiming at the north plate takes only that plate
        drops(c);
        // With the view still aimed at the north plate, mining removes just that plate. The cable
        // block stays, and exactly one cover item drops carrying the default look.
        player().gameMode.destroyBlock(c);
        assertTrue(level().getBlockState(c).getBlock() instanceof CableBlock, "the cable stays");
        assertNull(be.cover(Direction.NORTH));
        List<ItemStack> plate = drops(c);
        assertEquals(1, plate.size());
        assertEquals(CableCoverItem.DEFAULT_LOOK, CableCoverItem.look(plate.get(0)));

        // breaking the cable itself (aiming away) drops its remaining plate with the look, and the cable
        player().moveTo(player().getX(), player().getY(), player().getZ(), 0, -90);
        player().gameMode.destroyBlock(c);
        player().moveTo(player().getX(), player().getY(), player().getZ(), 0, 0);
        List<ItemStack> all = drops(c);
        assertTrue(all.stream().anyMatch(s -> s.is(ModItems.CABLE_COVER.get())
                && CableCoverItem.look(s).equals(Blocks.OAK_PLANKS.defaultBlockState())), "the plate: " + all);
        assertTrue(all.stream().anyMatch(s -> s.is(ModItems.CABLE.get())), "the cable: " + all);
    }

    // ---------------------------------------------------------------- P3

    @Test
    void p3_privateNetworkGatesTheInternet() {
        BlockPos gate = area().offset(8, 0, 8);
        // The player faces the gate while placing it, so its front (the public side) ends up
        // facing north.
        place(ModItems.PRIVATE_NETWORK.get(), gate);
        // its front (public side) faces the player, north
        assertEquals(Direction.NORTH, level().getBlockState(gate).getValue(PrivateNetworkBlock.FACING));
        // Three cables run north (−z) and three run south (+z) from the gate.
        for (int i = 1; i <= 3; i++) {
            place(ModItems.CABLE.get(), gate.offset(0, 0, i));
            place(ModItems.CABLE.get(), gate.offset(0, 0, -i));
        }
        // Three cameras line the south run (behind the gate) and five line the north run (in
        // front). The status reports them as 3 then 5.
        place(ModItems.CAMERA.get(), gate.offset(1, 0, 1));
        place(ModItems.CAMERA.get(), gate.offset(-1, 0, 1));
        place(ModItems.CAMERA.get(), gate.offset(1, 0, 2));
        for (int i = 1; i <= 3; i++) place(ModItems.CAMERA.get(), gate.offset(1, 0, -i));
        place(ModItems.CAMERA.get(), gate.offset(-1, 0, -1));
        place(ModItems.CAMERA.get(), gate.offset(-1, 0, -2));

        // A plain click only reports the device counts and internet state. A sneaking click, two
        // steps later, is what turns the internet off.
        use(gate, false);
        assertEquals("message.laptopmod.private_network.status", lastContents().getKey());
        assertEquals(List.of(3, 5, "message.laptopmod.private_network.internet_yes"), args(lastContents()));
        assertTrue(level().getBlockState(gate).getValue(PrivateNetworkBlock.INTERNET), "a plain click never toggles");
        // The camera at (+1,0,+1) is on the south run, behind the gate, so it counts as private.
        assertTrue(DeviceNet.isPrivate(level(), gate.offset(1, 0, 1)), "the devices behind it are private");

        use(gate, true);
        assertEquals("message.laptopmod.private_network.internet_off", lastContents().getKey());
        assertFalse(PrivateNetworkBlock.passesInternet(level(), gate));
    }

    // ---------------------------------------------------------------- P4

    @Test
    void p4_terminalTalliesTheNetwork() {
        BlockPos o = area().offset(2, 0, 6);
        // Solar output depends on the sun, and the expected 30 per panel holds at noon.
        noon();
        place(ModItems.SOLAR_PANEL.get(), o);
        // The cable run starts east of the first panel. The second panel and the UPS sit beside
        // the run one block south, and the terminal at x+5 reaches all three through it.
        cables(o.offset(1, 0, 0), 4);
        place(ModItems.SOLAR_PANEL.get(), o.offset(2, 0, 1));
        place(ups(50_000), o.offset(3, 0, 1));
        place(ModItems.TERMINAL.get(), o.offset(5, 0, 0));
        tick(2);
        use(o.offset(5, 0, 0), false);
        TerminalMenu menu = (TerminalMenu) mc().player.containerMenu;
        // The menu is read only after twelve more ticks, so its tallies have been filled in by
        // then.
        tick(12);
        assertEquals(2, menu.solarPanels());
        assertEquals(2, menu.producers());
        assertEquals(1, menu.upsUnits());
        assertEquals(60, menu.made(), "two panels making 30 each at noon");
        // The total capacity equals a single UPS's full 150,000, the same full charge the P10
        // comparator reading is measured against.
        assertEquals(150_000, menu.capacity());
        mc().player.closeContainer();

        // a laptop's own scan: a keyboard 3 blocks and a 24-inch monitor 2 blocks away
        BlockPos pc = area().offset(8, 0, 3);
        // Takes the first 24-inch spec. Its `index()` selects the matching monitor item from
        // `ALL_MONITORS`.
        var monitor = MonitorSpecs.ALL.stream().filter(m -> m.inches() == 24).findFirst().get();
        place(ModItems.KEYBOARD.get(), pc.offset(3, 0, 0));
        place(ModItems.ALL_MONITORS.get(monitor.index()).get(), pc.offset(0, 0, 2));
        onlineLaptop(pc);
        var laptop = (LaptopMenu) mc().player.containerMenu;
        tick(10);
        assertEquals(monitor, laptop.extMonitor());
        // The monitor is reported separately as `extMonitor`, so only the keyboard counts as a
        // device. The UPS and router that `onlineLaptop` places west of the laptop are not
        // counted.
        assertEquals(1, laptop.devices(), "the keyboard, no cable");
    }

    // ---------------------------------------------------------------- P5 / P13

    @Test
    void p13_p5_routerSubscriptionDrawsGridPower() {
        BlockPos router = area().offset(8, 0, 8);
        place(ModBlocks.ROUTER.get(), router);
        // Five emeralds, paid with a sneaking click: the whole stack goes in and buys one day per
        // emerald, reported as (5, 5L).
        hold(new ItemStack(Items.EMERALD, 5));
        use(router, true);
        assertEquals("message.laptopmod.router.paid", lastContents().getKey());
        assertEquals(List.of(5, 5L), args(lastContents()), "5 emeralds, 5 days");
        assertTrue(player().getMainHandItem().isEmpty(), "sneaking pays the whole stack");
        var entity = (RouterBlock.RouterEntity) level().getBlockEntity(router);
        assertTrue(entity.paid());

        // no power box at all (NONE): paid but unpowered
        tick(21);
        use(router, false);
        assertEquals("message.laptopmod.router.no_power", lastContents().getKey());
        assertEquals(20, args(lastContents()).get(1));

        // a UPS that cannot pay the 20 FE a second (STARVED) loses nothing
        place(ups(10), router.east());
        tick(20);
        assertEquals(10, box(router.east()).energy.getEnergyStored());
        assertFalse(entity.powered());

        // one that can (OK): 20 FE taken a second, counted as its load
        box(router.east()).energy.make(990);
        tick(20);
        assertTrue(entity.active());
        assertEquals(980, box(router.east()).energy.getEnergyStored());
        tick(20);
        assertEquals(20, box(router.east()).lastLoad);
    }

    // ---------------------------------------------------------------- P6

    @Test
    void p6_generatorsBurnFuelAndBiomass() {
        BlockPos g = area().offset(8, 0, 8);
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.FUEL).get(), g);
        // Dirt is refused, so the click falls through to the generator's status line rather than
        // inserting anything.
        hold(new ItemStack(Items.DIRT));
        use(g, false);
        assertEquals("message.laptopmod.generator.fuel", lastContents().getKey(), "dirt is no fuel: the status line");
        hold(new ItemStack(Items.COAL, 3));
        use(g, false);
        assertTrue(player().getMainHandItem().isEmpty(), "the coal went in");
        tick(1);
        assertTrue(level().getBlockState(g).getValue(GeneratorBlock.LIT));
        // The 40,000 buffer is full after 1,000 ticks at 40 FE. The extra 100 ticks only make sure
        // of that.
        tick(1100);
        assertEquals(40_000, box(g).energy.getEnergyStored(), "1,000 ticks of 40 FE fill the buffer");
        // By tick 1,700 the first coal's 1,600 ticks are spent. The buffer is still full, so the
        // status shows 0 made and 2 coal waiting.
        tick(600);
        hold(ItemStack.EMPTY);
        use(g, false);
        assertEquals(0, args(lastContents()).get(0), "full: nothing made");
        assertEquals(2, args(lastContents()).get(1), "the first coal (1,600 ticks) is spent, the next waits for room");
        // An empty UPS to the east draws from the generator's buffer. Room opens up, the second
        // coal starts burning at 40 FE a tick, and one coal is left in the slot.
        place(ups(0), g.east());
        tick(40);
        use(g, false);
        assertEquals(List.of(40, 1), args(lastContents()).subList(0, 2), "room made: the next coal burns");
        // Sneaking with an empty hand takes the remaining coal back. The inventory is then cleared
        // so the pickaxe is the only item held when the block is broken.
        use(g, true);
        assertEquals(1, player().getInventory().countItem(Items.COAL), "sneaking with an empty hand takes the fuel slot");
        player().getInventory().clearContent();
        hold(new ItemStack(Items.DIAMOND_PICKAXE));
        player().gameMode.destroyBlock(g);
        assertTrue(drops(g).stream().anyMatch(s -> s.is(ModItems.GENERATORS.get(GeneratorBlock.Type.FUEL).get())), "the block drops");

        // wheat composts at 0.65: 260 ticks of 20 FE
        BlockPos bio = g.offset(0, 0, 3);
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.BIO).get(), bio);
        hold(new ItemStack(Items.WHEAT));
        use(bio, false);
        tick(300);
        // After 300 ticks the buffer holds exactly 260 × 20 = 5,200, so the wheat burned out
        // before 300 ticks and nothing further was made.
        assertEquals(260 * 20, box(bio).energy.getEnergyStored());
    }

    // ---------------------------------------------------------------- P7

    @Test
    void p7_ambientGenerators() {
        BlockPos o = area();
        level().setDayTime(6000);
        // The wind generator stands 16 blocks up on stone. The second one gets stone two blocks
        // above it, which counts as a roof.
        BlockPos wind = o.offset(4, 16, 4);
        level().setBlock(wind.below(), Blocks.STONE.defaultBlockState(), 3);
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.WIND).get(), wind);
        BlockPos roofed = o.offset(8, 0, 4);
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.WIND).get(), roofed);
        level().setBlock(roofed.above(2), Blocks.STONE.defaultBlockState(), 3);
        // water wheel in flowing water on all six sides; a lava generator in six lava sources
        BlockPos water = o.offset(3, 2, 10), lava = o.offset(8, 2, 10);
        level().setBlock(water.below(), Blocks.STONE.defaultBlockState(), 3);
        level().setBlock(lava.below(), Blocks.STONE.defaultBlockState(), 3);
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.WATER).get(), water);
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.LAVA).get(), lava);
        for (Direction d : Direction.values()) {
            // Level 1 makes the water flowing rather than a source, while the lava keeps its
            // default state, a source. Both surround their generator on all six sides.
            level().setBlock(water.relative(d), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1), 3);
            level().setBlock(lava.relative(d), Blocks.LAVA.defaultBlockState(), 3);
        }
        // a thermoelectric generator on each side of a running desktop tower
        BlockPos tower = o.offset(12, 0, 2);
        // The UPS north of the tower powers it. The loaded desktop goes in by clicking the top of
        // the block below, with a monitor two blocks south and a thermoelectric generator two
        // blocks east and two blocks west.
        place(ups(1_000_000), tower.offset(0, 0, -1));
        hold(ModCreativeTabs.loadedComputer(ComputerKind.DESKTOP, 1));
        useOn(tower.below(), Direction.UP);
        place(ModItems.ALL_MONITORS.get(0).get(), tower.offset(0, 0, 2));
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.TEG).get(), tower.offset(2, 0, 0));
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.TEG).get(), tower.offset(-2, 0, 0));
        tick(61);
        int made = box(wind).made;
        // Wind output is checked only within the range 14 to 22, not as one exact figure.
        assertTrue(made >= 14 && made <= 22, "wind at y 80: " + made);
        assertEquals(0, box(roofed).made, "under a roof");
        use(roofed, false);
        assertEquals(0, args(lastContents()).get(0), "the status shows made 0");
        assertEquals(30, box(water).made, "six flowing neighbours");
        assertEquals(72, box(lava).made, "six lava neighbours outside an ultra-warm dimension");
        var desk = (LaptopBlockEntity) level().getBlockEntity(tower);
        assertTrue(desk.isRunning(), "the tower runs");
        // The expected output of each thermoelectric generator: the tower's heat halved between
        // the two, scaled by `TEG_RECOVERY`, divided by 20 and rounded. Requiring it to be above
        // zero keeps both side checks from passing trivially.
        long share = Math.round(LaptopStorage.heat(desk.parts()) / 2.0 * GeneratorBlock.TEG_RECOVERY / 20);
        assertTrue(share > 0);
        assertEquals(share, box(tower.offset(2, 0, 0)).made, "a quarter of the tower's heat, shared by two");
        assertEquals(share, box(tower.offset(-2, 0, 0)).made);
    }

    // ---------------------------------------------------------------- P10

    @Test
    void p10_upsBatteriesShareCharge() {
        // Two UPS units three blocks apart, joined by two cables, start at 100,000 and 20,000.
        BlockPos a = area().offset(2, 0, 6), b = a.offset(3, 0, 0);
        place(ups(100_000), a);
        cables(a.offset(1, 0, 0), 2);
        place(ups(20_000), b);
        assertEquals(100_000, box(a).energy.getEnergyStored(), "the item's charge comes along");
        tick(10);
        // Within 10 ticks one pass moves 8,000 from the fuller box: 100,000 → 92,000 and 20,000 →
        // 28,000.
        assertEquals(92_000, box(a).energy.getEnergyStored(), "8,000 a pass");
        assertEquals(28_000, box(b).energy.getEnergyStored());

        // 28,000 + 47,000 gives 75,000, half the 150,000 capacity, which reads as a comparator
        // signal of 7.
        box(b).energy.make(47_000);
        assertEquals(7, level().getBlockState(b).getAnalogOutputSignal(level(), b), "75,000 of 150,000");

        // a UPS keeps its charge when broken
        int stored = box(a).energy.getEnergyStored();
        hold(new ItemStack(Items.DIAMOND_PICKAXE));
        // Breaking with a pickaxe drops exactly one UPS item, and its `ENERGY` component carries
        // the charge stored just before.
        player().gameMode.destroyBlock(a);
        List<ItemStack> got = drops(a);
        assertEquals(1, got.size());
        assertEquals(stored, got.get(0).get(ModComponents.ENERGY.get()));
    }

    @Test
    void p10_boxesBehindAPrivateNetworkDoNotLink() {
        // Each UPS hangs off its own side of the gate through one cable. After a second of ticks
        // neither charge has moved, because the gate splits them into separate networks.
        BlockPos gate = area().offset(8, 0, 8);
        place(ModItems.PRIVATE_NETWORK.get(), gate);
        place(ModItems.CABLE.get(), gate.offset(0, 0, 1));
        place(ups(100_000), gate.offset(0, 0, 2));
        place(ModItems.CABLE.get(), gate.offset(0, 0, -1));
        place(ups(20_000), gate.offset(0, 0, -2));
        tick(20);
        assertEquals(100_000, box(gate.offset(0, 0, 2)).energy.getEnergyStored(), "4 blocks apart, but another network");
        assertEquals(20_000, box(gate.offset(0, 0, -2)).energy.getEnergyStored());
    }

    // ---------------------------------------------------------------- P11

    @Test
    void p11_mountUpsUnitsInARack() {
        BlockPos r = area().offset(8, 0, 8);
        place(ModItems.UPS_RACK.get(), r);
        // Mounting a plain UPS item sets `UNITS` to 1 and `LOOK` to 0, and its 50,000 charge moves
        // into the rack's store.
        hold(ups(50_000));
        use(r, false);
        BlockState s = level().getBlockState(r);
        assertEquals(1, s.getValue(UpsRackBlock.UNITS));
        assertEquals(0, s.getValue(UpsRackBlock.LOOK));
        assertEquals(50_000, box(r).energy.getEnergyStored());
        // The first UPS variant, charged 50,001, becomes the second unit. The rack holds two, so a
        // third is refused.
        ItemStack red = new ItemStack(ModItems.UPS_VARIANT_ITEMS.get(0).get());
        red.set(ModComponents.ENERGY.get(), 50_001);
        hold(red);
        use(r, false);
        assertEquals(2, level().getBlockState(r).getValue(UpsRackBlock.UNITS));
        hold(ups(1));
        use(r, false);
        assertEquals(2, level().getBlockState(r).getValue(UpsRackBlock.UNITS), "a third unit does not fit");
        drops(r);
        level().setBlock(r.above(), Blocks.AIR.defaultBlockState(), 3);
        level().setBlock(r.north(), Blocks.AIR.defaultBlockState(), 3);

        hold(ItemStack.EMPTY);
        // A sneaking click with an empty hand pops one unit back out. The last mounted unit (the
        // variant) comes out with 50,000 of the pooled 100,001.
        use(r, true);
        assertEquals(1, level().getBlockState(r).getValue(UpsRackBlock.UNITS));
        List<ItemStack> popped = drops(r);
        assertEquals(1, popped.size());
        assertTrue(popped.get(0).is(ModItems.UPS_VARIANT_ITEMS.get(0).get()), "it keeps its look");
        assertEquals(50_000, popped.get(0).get(ModComponents.ENERGY.get()));

        // breaking the rack releases the last unit with the rest of the charge, and the rack
        hold(new ItemStack(Items.DIAMOND_PICKAXE));
        // Breaking the rack drops the remaining plain UPS with the rest of the pool, 100,001 −
        // 50,000 = 50,001. The rack item itself drops with no `ENERGY` component.
        player().gameMode.destroyBlock(r);
        List<ItemStack> left = drops(r);
        assertEquals(2, left.size(), "" + left);
        assertTrue(left.stream().anyMatch(i -> i.is(ModItems.UPS.get()) && i.get(ModComponents.ENERGY.get()) == 50_001));
        assertTrue(left.stream().anyMatch(i -> i.is(ModItems.UPS_RACK.get()) && i.get(ModComponents.ENERGY.get()) == null));
    }

    // ---------------------------------------------------------------- P12

    @Test
    void p12_gridConnectionBillsItsOwner() {
        BlockPos g = area().offset(8, 0, 8);
        // Books 10,000 into the player's bank account so the grid connection has a balance to
        // bill, then sets the day time to 13,000.
        BankData bank = BankData.get(level().getServer());
        bank.book(player().getUUID(), player().getGameProfile().getName(), 10_000, 1, "test", "");
        level().setDayTime(13_000);
        place(ModItems.GENERATORS.get(GeneratorBlock.Type.GRID).get(), g);
        // An empty UPS to the east takes the grid connection's output, so it keeps running.
        place(ups(0), g.east());
        GeneratorBlock.GeneratorEntity gen = (GeneratorBlock.GeneratorEntity) level().getBlockEntity(g);
        // Waits up to 40 ticks for the first charge, then takes the bill and balance as the
        // baseline.
        for (int i = 0; i < 40 && gen.billed() == 0; i++) tick(1);
        long billed = gen.billed(), balance = bank.existing(player().getUUID()).balance;
        tick(100);
        // 100 ticks × 400 FE = 40,000 FE = 0.04 MFE, and at 200 ¢ per MFE that comes to 8 ¢. The
        // account must fall by the same 8.
        assertEquals(8, gen.billed() - billed, "100 ticks of 400 FE at 200 ¢/MFE");
        assertEquals(balance - 8, bank.existing(player().getUUID()).balance);
        use(g, false);
        assertEquals("message.laptopmod.generator.grid", lastContents().getKey());
        assertEquals(Money.format(200), args(lastContents()).get(1));

        // the account empties: cut off, nothing made, until the balance is positive again
        bank.book(player().getUUID(), player().getGameProfile().getName(), -bank.existing(player().getUUID()).balance, 1, "test", "");
        tick(40);
        assertTrue(gen.cutOff());
        assertEquals(0, box(g).made);
        bank.book(player().getUUID(), player().getGameProfile().getName(), 500, 1, "test", "");
        tick(40);
        assertFalse(gen.cutOff(), "a positive balance reconnects");

        BlockPos unowned = g.offset(-3, 0, 0);
        // Set with `setBlock` rather than placed by the player, this connection reports
        // grid_unowned and makes nothing.
        level().setBlock(unowned, ModBlocks.GENERATORS.get(GeneratorBlock.Type.GRID).get().defaultBlockState(), 3);
        tick(2);
        assertEquals(0, box(unowned).made);
        use(unowned, false);
        assertEquals("message.laptopmod.generator.grid_unowned", lastContents().getKey());
    }

    // ---------------------------------------------------------------- P8

    @Test
    void p8_reactorRunsDryIntoScramAndRestarts() {
        // A 3×3 casing floor plus a ring of eight casings around the reactor core. There is no
        // roof yet.
        BlockPos o = area().offset(6, 0, 4), core = o.offset(1, 1, 1);
        ItemLike casing = ModItems.REACTOR_CASING.get(), reactor = ModItems.GENERATORS.get(GeneratorBlock.Type.REACTOR).get();
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) place(casing, o.offset(x, 0, z));
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) place(x == 1 && z == 1 ? reactor : casing, o.offset(x, 1, z));
        tick(40);
        useOn(core, Direction.UP);
        assertEquals("message.laptopmod.generator.reactor_unformed", lastContents().getKey(), "the roof is missing");
        // The unformed status reports 17, matching the 9 floor and 8 ring casings in place, short
        // of the 26 the shell needs.
        assertEquals(List.of(17), args(lastContents()));
        hold(new ItemStack(ModItems.FUEL_CELL.get()));
        useOn(core, Direction.UP);
        assertTrue(player().getMainHandItem().isEmpty(), "the cell went in");

        // coolant: eight buckets fill the tank, a ninth is kept
        BlockPos spare = o.offset(6, 0, 0);
        place(reactor, spare);
        for (int i = 0; i < 9; i++) {
            hold(new ItemStack(Items.WATER_BUCKET));
            useOn(spare, Direction.UP);
        }
        assertTrue(player().getMainHandItem().is(Items.WATER_BUCKET), "the ninth bucket stays full");
        assertEquals(8_000, ((GeneratorBlock.GeneratorEntity) level().getBlockEntity(spare)).coolant.getFluidAmount());

        // Clicking the top of each middle-layer block places a roof casing above it. Sneaking
        // makes the click on the core place the casing instead of using the core.
        player().setShiftKeyDown(true); // sneaking, so the roof casing over the core is placed, not used on it
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) {
            hold(new ItemStack(casing));
            useOn(o.offset(x, 1, z), Direction.UP);
        }
        player().setShiftKeyDown(false);
        GeneratorBlock.GeneratorEntity gen = (GeneratorBlock.GeneratorEntity) level().getBlockEntity(core);
        for (int i = 0; i < 40 && !gen.formed(); i++) tick(1);
        assertTrue(gen.formed(), "26 casings form the shell");
        // dry, the core heats 3 a tick: SCRAM after 334 running ticks at 1,000
        for (int i = 0; i < 400 && gen.heat() < GeneratorBlock.MAX_HEAT; i++) tick(1);
        assertEquals(334 * GeneratorBlock.REACTOR_OUTPUT, gen.energy.getEnergyStored(), "1,200 FE a running tick");
        assertEquals("message.laptopmod.generator.reactor_scram", ((TranslatableContents) gen.status().getContents()).getKey());
        // 399 ticks after SCRAM the core is still cooling and makes nothing. Two ticks later it
        // has cooled to 200 and makes one tick's output again.
        tick(399);
        assertEquals(0, gen.made, "still cooling: " + gen.heat());
        tick(2);
        assertEquals(GeneratorBlock.REACTOR_OUTPUT, gen.made, "cooled to 200: it runs again");
    }

    // ---------------------------------------------------------------- P9

    @Test
    void p9_solarPanelTier3() {
        BlockPos o = area().offset(5, 0, 3);
        noon();
        // Item index 1 of the solar tiers is tier 3 (the panel the test name refers to). It feeds
        // a terminal three blocks east over two cables.
        place(ModItems.SOLAR_TIER_ITEMS.get(1).get(), o);
        cables(o.offset(1, 0, 0), 2);
        place(ModItems.TERMINAL.get(), o.offset(3, 0, 0));
        use(o.offset(3, 0, 0), false);
        TerminalMenu menu = (TerminalMenu) mc().player.containerMenu;
        tick(11);
        assertEquals(43, menu.made(), "round(30 x 1.44)");
        // 30 × 1.44 = 43.2, shown as 43, and the peak is 1.5 × 43.2 = 64.8, shown as 65.
        assertEquals(65, menu.peak(), "1.5 x the noon output");
        level().getLevelData().setRaining(true);
        tick(10);
        assertEquals(0, menu.made(), "rain");
        level().getLevelData().setRaining(false);
        level().setBlock(o.above(2), Blocks.STONE.defaultBlockState(), 3);
        tick(10);
        assertEquals(0, menu.made(), "under a roof");
        level().setBlock(o.above(2), Blocks.AIR.defaultBlockState(), 3);
        // 700 ticks at 43 a tick would make 30,100, more than enough to fill the 28,800 tier-3
        // buffer.
        tick(700);
        assertEquals(28_800, box(o).energy.getEnergyStored(), "the tier-3 buffer");
    }

    // ---------------------------------------------------------------- P14

    @Test
    void p14_modemCyclesComputersInRange() {
        BlockPos o = area();
        // A UPS feeds the modem through one cable. The router beside the UPS is paid with one
        // emerald, and three loaded laptops are placed at x 6, 8 and 10 on row z 6.
        BlockPos ups = o.offset(0, 0, 2), modem = o.offset(2, 0, 2);
        place(ups(100_000), ups);
        place(ModItems.CABLE.get(), o.offset(1, 0, 2));
        place(ModItems.MODEM.get(), modem);
        place(ModBlocks.ROUTER.get(), o.offset(0, 0, 3));
        hold(new ItemStack(Items.EMERALD));
        use(o.offset(0, 0, 3), false);
        for (BlockPos c : List.of(o.offset(6, 0, 6), o.offset(8, 0, 6), o.offset(10, 0, 6))) {
            hold(ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));
            useOn(c.below(), Direction.UP);
        }
        hold(ItemStack.EMPTY);
        tick(21);
        // After 21 ticks a plain click on the modem moves its selection. The reply gives selection
        // 2 of 3 and, from the fourth argument on, the chosen computer's x, y and z, which must be
        // the laptop at x+8.
        use(modem, false);
        assertEquals("message.laptopmod.modem_selected", lastContents().getKey());
        List<Object> a = args(lastContents());
        assertEquals(List.of(2, 3), a.subList(0, 2), "the second of three");
        assertEquals(List.of(o.getX() + 8, o.getY(), o.getZ() + 6), a.subList(3, 6), "the second nearest");

        // A sneaking click opens the selected computer's screen on the client.
        use(modem, true);
        assertInstanceOf(LaptopScreen.class, mc().screen, "sneaking opens the selected computer");
        mc().player.closeContainer();

        // another chunk with its own power, but no router there
        BlockPos far = o.offset(14, 0, 12);
        place(ups(100_000), far.offset(-2, 0, 0));
        place(ModItems.CABLE.get(), far.offset(-1, 0, 0));
        place(ModItems.MODEM.get(), far);
        tick(21);
        use(far, false);
        assertEquals("message.laptopmod.modem_no_transmitter", lastContents().getKey());
    }

    // ---------------------------------------------------------------- P15

    @Test
    void p15_internetCardLinksAServer() {
        BlockPos o = area().offset(4, 0, 4), server = o, modem = o.offset(4, 0, 0);
        // The server goes in by clicking the top of the block below it. Clicking the server with a
        // blank internet card then links the card instead of opening a screen.
        hold(ModCreativeTabs.loadedComputer(ComputerKind.SERVER, 1));
        useOn(server.below(), Direction.UP);
        ItemStack card = hold(new ItemStack(ModItems.INTERNET_CARD.get()));
        useOn(server, Direction.NORTH);
        assertNull(mc().screen, "the card links rather than opening the server");
        assertEquals("message.laptopmod.internet_card.linked", lastContents().getKey());
        var link = InternetCardItem.server(card);
        assertNotNull(link);
        assertEquals(server, link.pos());
        assertTrue(card.getItem().isFoil(card), "a linked card glints");
        List<Component> tip = new ArrayList<>();
        card.getItem().appendHoverText(card, Item.TooltipContext.EMPTY, tip, TooltipFlag.NORMAL);
        assertEquals(List.of(server.getX(), server.getY(), server.getZ(), "overworld"),
                args((TranslatableContents) tip.get(1).getContents()));

        // in a powered modem: the server is not running
        place(ups(100_000), modem.offset(2, 0, 0));
        place(ModItems.CABLE.get(), modem.offset(1, 0, 0));
        place(ModItems.MODEM.get(), modem);
        hold(card);
        useOn(modem, Direction.NORTH);
        assertEquals("message.laptopmod.modem_card_server_off", lastContents().getKey());
        hold(new ItemStack(ModItems.INTERNET_CARD.get()));
        useOn(modem, Direction.NORTH);
        assertEquals("message.laptopmod.modem_card_unlinked", lastContents().getKey());
        drops(modem);
    }

    // ---------------------------------------------------------------- P16

    @Test
    void p16_switchAndFibreCarryTheInternet() {
        BlockPos o = area().offset(1, 0, 6);
        // UPS, cable, switch, four fibre blocks, router and a second UPS are laid in one eastward
        // line. The router is paid, and 21 ticks pass before the route is traced.
        place(ups(100_000), o);
        place(ModItems.CABLE.get(), o.offset(1, 0, 0));
        place(ModNetwork.INFRA.get(InfraBlock.Kind.SWITCH).get(), o.offset(2, 0, 0));
        for (int i = 3; i <= 6; i++) place(ModNetwork.FIBER.get(), o.offset(i, 0, 0));
        place(ModBlocks.ROUTER.get(), o.offset(7, 0, 0));
        place(ups(100_000), o.offset(8, 0, 0));
        hold(new ItemStack(Items.EMERALD));
        use(o.offset(7, 0, 0), false);
        hold(ItemStack.EMPTY);
        tick(21);
        // Tracing from the cable next to the first UPS finds a router-sourced route of two hops,
        // the second over fibre, at 1000 Mbps.
        var r = Backbone.route(level(), o.offset(1, 0, 0));
        assertNotNull(r, "a route over the fibre");
        assertEquals(Backbone.Source.ROUTER, r.kind());
        assertEquals(2, r.hops().size());
        assertEquals("fiber", r.hops().get(1).via());
        assertEquals(1000, r.mbps());

        // A sneaking click on the switch sets VLAN 2, and the cable joined to it then reports VLAN
        // 2.
        use(o.offset(2, 0, 0), true);
        assertEquals("message.laptopmod.network_switch.set", lastContents().getKey());
        assertEquals(List.of(2), args(lastContents()));
        assertEquals(2, Backbone.vlan(level(), o.offset(1, 0, 0)));

        // an antenna under a roof
        BlockPos antenna = o.offset(4, 0, 4);
        // An antenna with stone two blocks above it has no sky view, and a plain click reports
        // that.
        place(ModNetwork.INFRA.get(InfraBlock.Kind.ANTENNA).get(), antenna);
        level().setBlock(antenna.above(2), Blocks.STONE.defaultBlockState(), 3);
        use(antenna, false);
        assertEquals("message.laptopmod.infra.no_sky", lastContents().getKey());
    }

    // ---------------------------------------------------------------- P17

    /** A tier-3 laptop with a Wi-Fi card and the console app, placed at {@code at} near a paid, powered router, opened and booted. */
    private static BlockPos onlineLaptop(BlockPos at) {
        // The UPS goes three blocks west and the router two blocks west of the laptop. The router
        // is paid with one emerald clicked on its north face.
        ItemStack pc = laptop("console");
        place(ups(1_000_000), at.offset(-3, 0, 0));
        place(ModBlocks.ROUTER.get(), at.offset(-2, 0, 0));
        hold(new ItemStack(Items.EMERALD));
        useOn(at.offset(-2, 0, 0), Direction.NORTH);
        place(pc, at);
        hold(ItemStack.EMPTY);
        // An empty-handed click opens the laptop. The loop waits up to 1,000 ticks for the
        // server-side menu to report a boot, then runs 25 more ticks. The position is returned so
        // callers can keep using it.
        useOn(at, Direction.NORTH);
        LaptopMenu menu = (LaptopMenu) player().containerMenu;
        for (int i = 0; i < 1000 && !menu.booted(); i++) tick(1);
        tick(25);
        assertTrue(menu.booted(), "the laptop booted");
        return at;
    }

    /** Types a line into the open computer's console, as the console app sends it; returns the printed lines. */
    private static String console(String line) {
        // Sends the line as the console app's "console_exec" request and returns the printed
        // output as one string, so callers search it for translation keys and values.
        return send("console_exec", tag("line", line), "console_exec").toString();
    }

    @Test
    void p17_registerAndResolveDnsNames() {
        BlockPos pc = onlineLaptop(area().offset(8, 0, 3));
        // The name takes its suffix from the laptop position's hash, masked to at most three hex
        // digits.
        String name = "site" + Integer.toHexString(pc.hashCode() & 0xfff);
        // The name is registered with a capital "My" and looked up with a lowercase "my". The
        // output must show the lowercased name, and the lookup must return the laptop's address
        // from `NetAddress.ip` on its VLAN.
        String added = console("dns add My" + name);
        assertTrue(added.contains("os.laptopmod.console.dns.added") && added.contains(name.toLowerCase()), added);
        String found = console("dns my" + name);
        String ip = NetAddress.ip(pc, Backbone.vlan(level(), pc));
        assertTrue(found.contains("os.laptopmod.console.dns.lookup") && found.contains(ip), found + " / " + ip);
        // An IP-style string is rejected as a bad name.
        String bad = console("dns add 10.0.0.1");
        assertTrue(bad.contains("os.laptopmod.console.dns.bad_name"), bad);
    }

    // ---------------------------------------------------------------- P18

    @Test
    void p18_requestSpamIsThrottled() throws InterruptedException {
        BlockPos sign = area().offset(8, 0, 2);
        place(ModGadgets.SIGN.get(), sign);
        var display = (DisplayBlock.Entity) level().getBlockEntity(sign);
        // The first 100 "warm" saves drain the limiter. The 2.1-second sleep lets it refill to its
        // burst before the measured run.
        spam(sign, "warm");
        Thread.sleep(2_100); // the bucket refills to its burst of 80
        long start = System.nanoTime();
        spam(sign, "n");
        double seconds = (System.nanoTime() - start) / 1e9;
        int passed = Integer.parseInt(display.line(0).substring(1)) + 1;
        // 80 at once, plus the 40 a second that refill while the burst is sent
        assertTrue(passed >= 80 && passed <= 80 + Math.ceil(seconds * 40) && passed < 100,
                passed + " of 100 saves went through in " + seconds + " s");
    }

    /** The display edit screen's save, sent 100 times at once. */
    private static void spam(BlockPos sign, String text) {
        // Each save carries the sign's packed position and a one-line list. All 100 are sent from
        // the client without waiting between them.
        for (int i = 0; i < 100; i++) {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", sign.asLong());
            ListTag lines = new ListTag();
            lines.add(StringTag.valueOf(text + i));
            t.put("lines", lines);
            PacketDistributor.sendToServer(new GadgetPayload("display_save", t));
        }
    }

    // ---------------------------------------------------------------- P19

    @Test
    void p19_remoteAccessHotkey() {
        // After the laptop is opened and closed, the remote-access key must reopen it from close
        // by.
        BlockPos pc = onlineLaptop(area().offset(8, 0, 3));
        mc().player.closeContainer();
        tick(2);
        Keys.REMOTE_ACCESS.press();
        tick(2);
        assertInstanceOf(LaptopScreen.class, mc().screen, "the computer opens from the key");
        mc().player.closeContainer();
        tick(2);
        // 100 blocks away, with no laptop carried
        double x = player().getX(), y = player().getY(), z = player().getZ();
        // From 100 blocks away the key opens nothing and reports the 64-block limit. The player is
        // moved back before the checks so later tests start where this one did.
        player().moveTo(x + 100, y, z, 0, 0);
        Keys.REMOTE_ACCESS.press();
        tick(2);
        player().moveTo(x, y, z, 0, 0);
        assertNull(mc().screen);
        assertEquals("message.laptopmod.remote.too_far", lastContents().getKey());
        assertEquals(List.of(64), args(lastContents()));
    }
}
