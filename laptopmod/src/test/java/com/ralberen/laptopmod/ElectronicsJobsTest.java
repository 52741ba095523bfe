/*
 * Drives the mod's electronics, power, machine, IDE, microcontroller and robot features end to end
 * inside the HostTest world. Each test places blocks, right-clicks them as the player, clicks
 * screen widgets and advances game ticks, then reads block states, menu data, chat messages or IDE
 * answers. Shared helpers turn ticked signals into run lengths, find widgets by translation key or
 * label, shift-click slots, draw grid power, write EEPROMs and send IDE actions from an open
 * laptop. The tests share one player and one client, so the after-each reset clears sneaking,
 * menus, screens, inventory and messages between them.
 */
package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.diag.Diagnostics;
import com.ralberen.laptopmod.net.DiagnosticsPayload;
import net.neoforged.neoforge.capabilities.Capabilities;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.client.DiagnosticsScreen;
import com.ralberen.laptopmod.client.RobotScreen;
import com.ralberen.laptopmod.client.WorkbenchScreen;
import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.electronics.BreakerBlock;
import com.ralberen.laptopmod.electronics.ClockBlock;
import com.ralberen.laptopmod.electronics.CounterBlock;
import com.ralberen.laptopmod.electronics.CustomIcBlock;
import com.ralberen.laptopmod.electronics.ElectricNet;
import com.ralberen.laptopmod.electronics.FlatLogicBlock;
import com.ralberen.laptopmod.electronics.GateBlock;
import com.ralberen.laptopmod.electronics.MachineBlock;
import com.ralberen.laptopmod.electronics.MachineMenu;
import com.ralberen.laptopmod.electronics.MachineRecipes;
import com.ralberen.laptopmod.electronics.OscilloscopeMenu;
import com.ralberen.laptopmod.electronics.SevenSegmentBlock;
import com.ralberen.laptopmod.electronics.SignalSourceBlock;
import com.ralberen.laptopmod.electronics.SignalSourceMenu;
import com.ralberen.laptopmod.electronics.WorkbenchMenu;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.mcu.EepromItem;
import com.ralberen.laptopmod.mcu.McuBlock;
import com.ralberen.laptopmod.mcu.RobotBlock;
import com.ralberen.laptopmod.mcu.RobotMenu;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.ralberen.laptopmod.registry.ModHardware;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.registry.ModProgramming;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The electronics and programming jobs (M1-M18), each started as a player does: blocks placed
 * and right-clicked, screens clicked, the IDE's actions sent from an open laptop.
 */
class ElectronicsJobsTest extends HostTest {

    /**
     * Runs after every test: the player, client screen and chat log are shared, so sneaking, an
     * open menu or screen, leftover items or old messages would leak into the next test's useOn,
     * stackOf and lastMessage calls.
     */
    @AfterEach
    void reset() {
        player().setShiftKeyDown(false);
        player().closeContainer();
        if (mc().screen != null) mc().setScreen(null);
        player().getInventory().clearContent();
        player().messages.clear();
    }

    // ---------------------------------------------------------------- M1-M4: logic chips

    @Test
    void m1_muxPassesTheRightInputWhileBackIsOn() {
        // Placed facing south: back is north, right is west, left is east; the lamp sits in front.
        BlockPos p = area().offset(8, 0, 8);
        // Default placement faces south (yaw 0), so the chip's back input is the north block and
        // its right input the west block; both get a redstone block.
        place(ModElectronics.GATES.get(GateBlock.Kind.MUX).get(), p);
        set(p.south(), Blocks.REDSTONE_LAMP);
        set(p.north(), Blocks.REDSTONE_BLOCK);
        set(p.west(), Blocks.REDSTONE_BLOCK);
        // A few ticks let the chip evaluate and the lamp react before any state is read.
        tick(6);
        assertTrue(level().getBlockState(p).getValue(FlatLogicBlock.POWERED), "back on selects the powered right input");
        assertTrue(level().getBlockState(p.south()).getValue(RedstoneLampBlock.LIT), "the lamp in front lights");
        set(p.west(), Blocks.AIR);
        tick(6);
        // Back stays powered while the right input is removed, so the output must follow that
        // input down.
        assertFalse(level().getBlockState(p).getValue(FlatLogicBlock.POWERED), "without the right input the output drops");
    }

    @Test
    void m2_tFlipFlopTogglesOnEachRiseAndThePulseChipFiresOnce() {
        BlockPos p = area().offset(4, 0, 8);
        place(ModElectronics.GATES.get(GateBlock.Kind.T_FLIPFLOP).get(), p);
        // One digit per cycle, sampled after each full rise and fall; starting low, three rising
        // edges give 1, 0, 1.
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            set(p.north(), Blocks.REDSTONE_BLOCK);
            tick(4);
            set(p.north(), Blocks.AIR);
            tick(4);
            q.append(on(p) ? 1 : 0);
        }
        assertEquals("101", q.toString(), "Q toggles on each rising edge and holds while the input falls");

        // The pulse chip sits six blocks east, clear of the flip-flop's redstone blocks.
        BlockPos pulse = p.offset(6, 0, 0);
        place(ModElectronics.GATES.get(GateBlock.Kind.PULSE).get(), pulse);
        // Lets the freshly placed pulse chip settle, so the rising input is the only change it
        // reacts to.
        tick(4);
        set(pulse.north(), Blocks.REDSTONE_BLOCK);
        StringBuilder out = new StringBuilder();
        // Sampled once per tick: 011000 means low on the first tick after the rise, high for two,
        // then low while the input stays high.
        for (int i = 0; i < 6; i++) {
            tick(1);
            out.append(on(pulse) ? 1 : 0);
        }
        assertEquals("011000", out.toString(), "high for one evaluation, falling at the re-evaluation 2 ticks later");
    }

    @Test
    void m3_clockCyclesItsPeriodAndIsHeldFromTheBack() {
        BlockPos p = area().offset(8, 0, 8);
        place(ModElectronics.CLOCK.get(), p);
        // The period is stored as an index, not as ticks; a placed clock starts at index 1.
        assertEquals(1, level().getBlockState(p).getValue(ClockBlock.PERIOD), "default index 1, 8 ticks");
        // One use steps the period to 16 ticks; the message arguments are that count and 20 / 16 =
        // 1.25 cycles a second at 20 ticks a second.
        useOn(p, Direction.UP);
        assertEquals("message.laptopmod.clock.period[16, 1.25]", lastMessage());
        // Over 42 ticks a 16-tick period leaves at least three complete runs once runs() cuts the
        // partial first and last, and each must be 8 long.
        assertRuns(8, runs(p, 42), "16-tick period: 8 ticks high, 8 low");

        // Held: low, and no tick stays scheduled; released, it runs again.
        set(p.north(), Blocks.REDSTONE_BLOCK);
        // Twelve ticks exceed one 8-tick half-period, so a clock still running would have changed
        // state.
        tick(12);
        assertFalse(on(p));
        // Checks the tick scheduler itself, so a held clock that kept rescheduling fails even if
        // its output looks low.
        assertFalse(level().getBlockTicks().hasScheduledTick(p, ModElectronics.CLOCK.get()), "a held clock stops ticking");
        set(p.north(), Blocks.AIR);
        // After release, 34 ticks hold three complete 8-tick runs plus the partial runs cut at
        // each end.
        assertRuns(8, runs(p, 34), "running again");
    }

    @Test
    void m4_counterCountsEdgesAndTheDisplayShowsTheCount() {
        BlockPos p = area().offset(8, 0, 8);
        place(ModElectronics.COUNTER.get(), p);
        place(ModElectronics.SEVEN_SEGMENT.get(), p.south());
        // Seven rising edges on the north input; the display in front (south) reads the counter's
        // output strength.
        pulses(p.north(), 7);
        assertEquals(7, level().getBlockState(p).getValue(CounterBlock.COUNT));
        assertEquals(7, level().getBlockState(p.south()).getValue(SevenSegmentBlock.DIGIT), "the display reads strength 7");
        assertTrue(level().getBlockState(p.south()).getValue(SevenSegmentBlock.POWERED), "and is lit");
        // 7 + 8 = 15, the top of the 0 to 15 count.
        pulses(p.north(), 8);
        assertEquals(15, level().getBlockState(p).getValue(CounterBlock.COUNT));
        // The 16th edge wraps 15 to 0, and a strength of 0 leaves the display unpowered.
        pulses(p.north(), 1);
        assertEquals(0, level().getBlockState(p).getValue(CounterBlock.COUNT), "the 16th edge wraps to 0");
        assertFalse(level().getBlockState(p.south()).getValue(SevenSegmentBlock.POWERED), "a 0 leaves the display dark");

        // A reset arriving with a clock edge wins.
        pulses(p.north(), 2);
        set(p.east(), Blocks.REDSTONE_BLOCK);
        set(p.north(), Blocks.REDSTONE_BLOCK);
        // Reset (east) and clock (north) rise in the same tick; the count staying 0 rather than 1
        // shows the reset takes precedence.
        tick(4);
        assertEquals(0, level().getBlockState(p).getValue(CounterBlock.COUNT));
        set(p.east(), Blocks.AIR);
        // The clock stays high after the reset drops, so there is no new rising edge and the count
        // must not move.
        tick(4);
        assertEquals(0, level().getBlockState(p).getValue(CounterBlock.COUNT), "a clock held through the reset does not count");
    }

    // ---------------------------------------------------------------- M5: workbench and custom IC

    @Test
    void m5_workbenchEtchesAPresetTableIntoAChip() {
        BlockPos o = area();
        BlockPos bench = o.offset(8, 0, 4);
        place(ModElectronics.WORKBENCH.get(), bench);
        // Two PCBs, seven transistors and four resistors in inventory slots 9 to 11: enough for
        // one etch, after which the transistors fall short.
        player().getInventory().setItem(9, new ItemStack(ModElectronics.BLANK_PCB.get(), 2));
        player().getInventory().setItem(10, new ItemStack(ModElectronics.TRANSISTOR.get(), 7));
        player().getInventory().setItem(11, new ItemStack(ModElectronics.RESISTOR.get(), 4));
        useOn(bench, Direction.NORTH);
        WorkbenchMenu menu = ((WorkbenchScreen) mc().screen).getMenu();
        // Menu indexes SLOTS to SLOTS + 2 are shift-clicked to move those three stacks into the
        // bench.
        for (int i = 0; i < 3; i++) shiftClick(WorkbenchMenu.SLOTS + i);

        // A preset fills the 8-entry table as a bitmask: and3 gives 128, only bit 7 set, which
        // bits() prints as 00000001 with bit 0 first.
        click(widget("gui.laptopmod.workbench.preset.and3.short"));
        assertEquals(128, menu.table());
        assertEquals("00000001", CustomIcBlock.bits(menu.table()));
        click(widget("gui.laptopmod.workbench.clear"));
        assertEquals(0, menu.table(), "Clear empties the table");
        // Majority gives 232, binary 11101000: bits 3, 5, 6 and 7, exactly the three-bit input
        // indexes holding two or more ones.
        click(widget("gui.laptopmod.workbench.preset.majority.short"));
        assertEquals(232, menu.table());
        tick(1);
        click(widget("gui.laptopmod.workbench.etch"));
        // The etched chip in OUT carries the chosen table, read back with CustomIcBlock.table.
        assertEquals(232, CustomIcBlock.table(menu.slots.get(WorkbenchMenu.OUT).getItem()), "a custom IC with the table");

        // 3 transistors left: Etch goes inactive and the server refuses without using anything.
        tick(1);
        // After one etch 3 of the 7 transistors remain, and the Etch button must be inactive.
        assertFalse(widget("gui.laptopmod.workbench.etch").active);
        // Sends the etch button id straight to the server past the inactive button; PCB and output
        // counts both staying 1 show nothing was used or made.
        mc().gameMode.handleInventoryButtonClick(menu.containerId, WorkbenchMenu.ETCH);
        assertEquals(1, menu.slots.get(WorkbenchMenu.PCB).getItem().getCount());
        assertEquals(1, menu.slots.get(WorkbenchMenu.OUT).getItem().getCount());

        // Moves the chip to the inventory and closes the screen, so stackOf can find it and place
        // can set it down.
        shiftClick(WorkbenchMenu.OUT);
        mc().screen.onClose();
        ItemStack ic = stackOf(ModElectronics.CUSTOM_IC.get());
        BlockPos chip = o.offset(8, 0, 10);
        // Facing south as in m1, west and east are the right and left inputs; two of three inputs
        // on satisfies majority.
        place(ic, chip);
        set(chip.east(), Blocks.REDSTONE_BLOCK);
        set(chip.west(), Blocks.REDSTONE_BLOCK);
        tick(4);
        // The placed block copies the item's table into its TABLE state.
        assertEquals(232, level().getBlockState(chip).getValue(CustomIcBlock.TABLE));
        assertTrue(on(chip), "majority: left and right on give an output");
    }

    // ---------------------------------------------------------------- M6-M8: instruments

    @Test
    void m6_signalGeneratorSquareWaveAndItsButtons() {
        BlockPos p = area().offset(8, 0, 4);
        place(ModElectronics.SIGNAL_GENERATOR.get(), p);
        // The generator faces the player (north); its output is the face opposite, south.
        set(p.south(), Blocks.REDSTONE_LAMP);
        // Twenty ticks let the generator settle before sampling starts.
        tick(20);
        StringBuilder wave = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            tick(1);
            int lv = level().getBlockState(p).getValue(SignalSourceBlock.LEVEL);
            // The level held in the generator's state must match the strength the block to the
            // south receives from its north side.
            assertEquals(lv, FlatLogicBlock.input(level(), p.south(), Direction.NORTH), "the output face carries the level");
            // Level 15 is written as 1 and any other level as its digit, so a square wave becomes
            // a plain 0/1 string.
            wave.append(lv == 15 ? 1 : lv);
        }
        // 40 samples of a 20-tick period hold four changes; after cutting the partial ends three
        // complete 10-tick runs remain.
        assertEquals(List.of(10, 10, 10), runs(wave.toString()), "10 ticks at 15, 10 at 0: " + wave);

        useOn(p, Direction.NORTH);
        SignalSourceMenu menu = (SignalSourceMenu) ((AbstractContainerScreen<?>) mc().screen).getMenu();
        tick(1);
        // Defaults are period 20, duty 50 and amplitude 15, read after a tick lets the menu data
        // reach the client.
        assertEquals(List.of(20, 50, 15), List.of(menu.period(), menu.duty(), menu.amplitude()));
        click(labelled("÷2"));
        click(labelled("×2"));
        tick(1);
        // ÷2 then ×2 takes 20 to 10 and back to 20.
        assertEquals(20, menu.period(), "20 halved is 10, doubled 20 again");
        AbstractWidget down = labelled("-");
        // Seventeen presses of - take the period from 20 to 20 − 17 = 3 before halving.
        for (int i = 0; i < 17; i++) click(down);
        click(labelled("÷2"));
        tick(1);
        // Integer halving gives 3 / 2 = 1, which the generator's lower limit raises to 2.
        assertEquals(2, menu.period(), "3 halved is 1, clamped up to 2");
    }

    @Test
    void m7_oscilloscopeShowsThreeProbesAndHolds() {
        BlockPos p = area().offset(8, 0, 4);
        place(ModElectronics.OSCILLOSCOPE.get(), p);
        // A generator behind the scope (south), its output turned to the scope; a steady 15 on the right (east).
        place(ModElectronics.SIGNAL_GENERATOR.get(), p.south(), 180);
        set(p.east(), Blocks.REDSTONE_BLOCK);
        // The generator behind the scope feeds one probe and the redstone block on the east
        // another; nothing is placed on the west.
        useOn(p, Direction.NORTH);
        OscilloscopeMenu menu = (OscilloscopeMenu) ((AbstractContainerScreen<?>) mc().screen).getMenu();
        // After 200 ticks traces() holds three channels of 160 samples, at indexes 0 to 159, 160
        // to 319 and 320 to 479.
        tick(200);
        byte[] t = menu.traces();
        int high = 0;
        for (int i = 0; i < 160; i++) if (t[i] == 15) high++;
        // A 20-tick square wave at 50% duty is high for half of 160 samples: 80.
        assertEquals(80, high, "channel 1: a 20-tick square wave over 160 samples");
        for (int i = 160; i < 320; i++) assertEquals(15, t[i], "channel 2: a flat line at 15");
        for (int i = 320; i < 480; i++) assertEquals(0, t[i], "channel 3: nothing on the left");

        // Hold freezes the traces; the button's label switches to the Run key, which widget() must
        // find or the test fails.
        click(widget("gui.laptopmod.scope.hold"));
        tick(2);
        assertTrue(menu.held());
        assertNotNull(widget("gui.laptopmod.scope.run"), "the button now reads Run");
        // A copy is kept so the check 30 ticks later compares against the earlier contents even if
        // traces() returns the same array.
        byte[] frozen = menu.traces().clone();
        tick(30);
        assertTrue(Arrays.equals(frozen, menu.traces()), "the frame is frozen");
    }

    @Test
    void m8_multimeterSummaryInChatAndReportOnScreen() {
        BlockPos p = area().offset(8, 0, 4);
        // A switchable lamp with no cable and no power box gives the multimeter failing checks to
        // report.
        place(switchableLamp(), p);
        hold(new ItemStack(ModElectronics.MULTIMETER.get()));
        // Sneaking with the multimeter sends a summary to chat; the plain use further down opens
        // the full report instead.
        player().setShiftKeyDown(true);
        useOn(p, Direction.NORTH);
        List<String> chat = player().messages.stream().map(m -> m.text().getString()).toList();
        // A dark lamp with no cable: 4 checks, 3 of them failed; only the problem lines follow.
        assertEquals("message.laptopmod.multimeter.summary_bad[1, 4]", tr(player().messages.get(1).text()), "chat " + chat);
        // Chat is read by position: index 1 holds the summary, and from index 2 on come only the
        // problem lines, each prefixed by its status mark.
        assertEquals(List.of("✘ " + Component.translatable("diag.laptopmod.cable.none").getString(),
                "✘ " + Component.translatable("diag.laptopmod.power.none_cable", 20).getString(),
                "✘ " + Component.translatable("diag.laptopmod.lamp.dark", 15).getString(),
                "• " + Component.translatable("message.laptopmod.multimeter.no_line").getString()), chat.subList(2, chat.size()));

        player().setShiftKeyDown(false);
        useOn(p, Direction.NORTH);
        // receive() lets the report sent to the client arrive, so the diagnostics screen is open
        // when checked.
        receive();
        assertInstanceOf(DiagnosticsScreen.class, mc().screen, "a plain click shows the full report");
        assertEquals("message.laptopmod.multimeter.head", ((TranslatableContents) mc().screen.getTitle().getContents()).getKey());
        var screen = mc().screen;
        // Picks a point 100 and 150 pixels into a 270 by 190 area centred on the screen, scaled to
        // the rendered image's pixels by GuiGraphics.SCALE.
        int x = (screen.width - 270) / 2 + 100, y = (screen.height - 190) / 2 + 150;
        assertEquals(0xFF14161C, mc().renderFrame(0, 0).image().getRGB(x * GuiGraphics.SCALE, y * GuiGraphics.SCALE),
                "the report's panel is drawn over one background, not washed over by a second");

        // A report of 60 lines travels as 48; 13 rows show and the wheel moves 2 rows a step.
        List<Diagnostics.Line> lines = new java.util.ArrayList<>();
        // Sixty INFO lines sent directly as a payload; the screen's lines field, read through
        // field(), holds only 48 of them.
        for (int i = 0; i < 60; i++) lines.add(new Diagnostics.Line(Diagnostics.Status.INFO, Component.literal("line " + i)));
        PacketDistributor.sendToPlayer(player(), new DiagnosticsPayload(Component.literal("Big"), lines));
        receive();
        assertEquals(48, ((List<?>) field(mc().screen, "lines")).size());
        // One wheel step down (vertical -1) must advance the scroll field by 2 rows.
        mc().screen.mouseScrolled(0, 0, 0, -1);
        assertEquals(2, field(mc().screen, "scroll"));
    }

    // ---------------------------------------------------------------- M9: overload and transformer

    @Test
    void m9_overloadedLineWarnsAndDrainsUntilATransformerRaisesTheVoltage() {
        BlockPos o = area();
        // Power box at x+2 and cables at x+3 to x+5, so the load at end draws through three
        // cables.
        BlockPos ups = o.offset(2, 0, 4), end = o.offset(5, 0, 4);
        // A power box starting with 140,000 stored, as the drain bound below assumes; its entity
        // is kept to watch the stored energy.
        place(ups(140_000), ups);
        for (int i = 1; i <= 3; i++) place(ModBlocks.CABLE.get(), ups.offset(i, 0, 0));
        var box = (PowerBoxBlock.PowerBoxEntity) level().getBlockEntity(ups);
        // A 4,600 W load at the end of the 16 A line: 20 A at 230 V (from the start of a load window, so the
        // first warning sees a whole second of it).
        while (level().getGameTime() % 20 != 0) tick(1);
        // 4,600 W / 230 V = 20 A, over the 16 A rating; the warning carries 20.0 and 16.
        draw(end, 4_600, 60);
        assertEquals("message.laptopmod.net.overload[20.0, 16]", lastMessage());
        // The bound subtracts 13,800 and a further 460, which is 10% of 4,600, so the extra drain
        // of an overloaded check must show.
        assertTrue(box.energy.getEnergyStored() <= 140_000 - 13_800 - 460, "10% of the watts drained per overloaded check");

        player().messages.clear();
        set(ups.offset(2, 0, 0), Blocks.AIR);
        // The middle cable is swapped for a transformer, raising the line to 400 V.
        place(ModElectronics.TRANSFORMER.get(), ups.offset(2, 0, 0));
        draw(end, 4_600, 60);
        var s = ElectricNet.stats(level(), end);
        // At 400 V the same 4,600 W is 4,600 / 400 = 11.5 A, under 16, so nothing is overloaded.
        assertEquals(400, s.volts());
        assertEquals(11.5, s.amps(), 0.01);
        assertFalse(s.overloaded());
        assertTrue(player().messages.isEmpty(), "no warning at 400 V");

        // An unmetered line (no cable: a load right at the box) is never overloaded.
        BlockPos lone = o.offset(2, 0, 10);
        place(ups(140_000), lone);
        // 9,000 W is about 39 A at 230 V, yet with the load right beside the box there is no cable
        // to rate.
        draw(lone.east(), 9_000, 45);
        var alone = (PowerBoxBlock.PowerBoxEntity) level().getBlockEntity(lone);
        // lastLoad > 0 shows the draw reached the box, so the silence is not from a missing
        // supply.
        assertTrue(alone.lastLoad > 0 && player().messages.isEmpty());
        assertEquals(0, alone.overloadSeconds);

        // With cableBurn set, the 5th overloaded check in a row burns one cable away.
        Config.CABLE_BURN.set(true);
        try {
            BlockPos hot = o.offset(2, 0, 13);
            place(ups(140_000), hot);
            for (int i = 1; i <= 3; i++) place(ModBlocks.CABLE.get(), hot.offset(i, 0, 0));
            // 130 ticks span six 20-tick checks, enough to reach a fifth overloaded check in a
            // row.
            draw(hot.offset(3, 0, 0), 4_600, 130);
            // Counts how many of the three cable positions still hold a cable.
            long left = java.util.stream.IntStream.rangeClosed(1, 3)
                    .filter(i -> level().getBlockState(hot.offset(i, 0, 0)).is(ModBlocks.CABLE.get())).count();
            assertEquals(2, left, "one cable burnt");
        } finally {
            Config.CABLE_BURN.set(false);
        }
    }

    @Test
    void m10_breakerTripsOpenCutsTheLineAndClosesByHand() {
        // Line layout: power box, cable, 16 A breaker, then the cable carrying the load.
        BlockPos ups = area().offset(2, 0, 6), breaker = ups.offset(2, 0, 0), end = ups.offset(3, 0, 0);
        place(ups(140_000), ups);
        place(ModBlocks.CABLE.get(), ups.east());
        place(ModElectronics.BREAKER_16.get(), breaker);
        place(ModBlocks.CABLE.get(), end);
        // 5 kW drawn past the 16 A breaker: about 21.7 A at 230 V.
        for (int i = 0; i < 200 && level().getBlockState(breaker).getValue(BreakerBlock.CLOSED); i++) draw(end, 5_000, 1);
        // The loop above draws 5,000 W a tick, 5,000 / 230 ≈ 21.7 A, and stops once the breaker
        // opens or after 200 ticks.
        assertFalse(level().getBlockState(breaker).getValue(BreakerBlock.CLOSED), "tripped within 200 ticks");
        // GridPower.boxes finds no power box from the far side of an open breaker.
        assertTrue(GridPower.boxes(level(), end).isEmpty(), "an open breaker cuts the line");
        use(breaker, false);
        assertTrue(level().getBlockState(breaker).getValue(BreakerBlock.CLOSED), "closed again by hand");
        assertFalse(GridPower.boxes(level(), end).isEmpty(), "the line conducts again");
    }

    // ---------------------------------------------------------------- M11-M12: machines

    @Test
    void m11_dicerCutsALogicWaferThenReportsAFullOutput() {
        BlockPos p = area().offset(8, 0, 4);
        // The box east of the dicer holds 1,000,000, enough to keep it powered throughout.
        place(ups(1_000_000), p.east());
        place(ModElectronics.MACHINES.get(MachineBlock.Type.WAFER_DICER).get(), p);
        // A logic wafer in slot 9 and a memory wafer in slot 10; shiftClick(4) loads the logic
        // wafer now and shiftClick(5) the memory wafer later.
        player().getInventory().setItem(9, new ItemStack(MachineRecipes.item("patterned_wafer_logic")));
        player().getInventory().setItem(10, new ItemStack(MachineRecipes.item("patterned_wafer_memory")));
        useOn(p, Direction.NORTH);
        MachineMenu menu = (MachineMenu) ((AbstractContainerScreen<?>) mc().screen).getMenu();
        shiftClick(4);
        tick(80);
        // At 80 of 160 powered ticks progress is near 0.5; the 0.4 to 0.6 window allows a tick or
        // two of start-up.
        assertTrue(menu.working() && menu.progress() > 0.4f && menu.progress() < 0.6f, "half way through 160 powered ticks");
        // 80 + 85 = 165 ticks pass the 160 needed, leaving 12 transistors in slot 2 and 4 diodes
        // in slot 3.
        tick(85);
        assertTrue(MachineRecipes.is(menu.slots.get(2).getItem(), "transistor") && menu.slots.get(2).getItem().getCount() == 12);
        assertTrue(MachineRecipes.is(menu.slots.get(3).getItem(), "diode") && menu.slots.get(3).getItem().getCount() == 4);

        // The memory chips fit neither output: problem 2, no progress.
        shiftClick(5);
        tick(30);
        // Problem code 2 is asserted as output full; progress stays 0 and the memory wafer waits
        // in slot 0.
        assertEquals(2, menu.problem(), "output full");
        assertEquals(0f, menu.progress());
        assertEquals(1, menu.slots.get(0).getItem().getCount(), "the wafer waits");

        // A hopper's side of it: outputs come out from below only, nothing goes in from below.
        var below = level().getCapability(Capabilities.ItemHandler.BLOCK, p, Direction.DOWN);
        // Item handlers are fetched per face: DOWN for the bottom and NORTH for a side.
        var side = level().getCapability(Capabilities.ItemHandler.BLOCK, p, Direction.NORTH);
        // A simulated extract from the side gives nothing, so outputs leave only from below.
        assertTrue(side.extractItem(3, 4, true).isEmpty());
        // A real extract takes the 4 diodes out from below.
        assertEquals(4, below.extractItem(3, 4, false).getCount(), "the diodes are taken out below");
        ItemStack wafer = new ItemStack(MachineRecipes.item("patterned_wafer_cpu"));
        // insertItem returns what it could not take; getting the whole single wafer back means the
        // bottom refuses input.
        assertEquals(1, below.insertItem(0, wafer, true).getCount(), "nothing goes in from below");
    }

    @Test
    void m12_recyclerSalvagesAKeyboardAndThePrinterPrintsAMouse() {
        BlockPos p = area().offset(6, 0, 4);
        place(ups(1_000_000), p.east());
        place(ModElectronics.MACHINES.get(MachineBlock.Type.RECYCLER).get(), p);
        BlockPos printer = p.offset(2, 0, 0);
        place(ModElectronics.MACHINES.get(MachineBlock.Type.PRINTER_3D).get(), printer);

        player().getInventory().setItem(9, new ItemStack(ModItems.KEYBOARD.get()));
        // A loaded laptop is offered from slot 10 to show that the recycler refuses a computer
        // holding parts.
        player().getInventory().setItem(10, ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1));
        useOn(p, Direction.NORTH);
        MachineMenu menu = (MachineMenu) ((AbstractContainerScreen<?>) mc().screen).getMenu();
        shiftClick(5);
        // The computer still in inventory slot 10 after the shift-click shows it was not moved
        // into the machine.
        assertFalse(player().getInventory().getItem(10).isEmpty(), "a computer with parts is refused");
        shiftClick(4);
        tick(MachineRecipes.RECYCLE_TICKS + 5);
        // keyboard = 3 buttons + 2 wires + 1 board: half of the two most used come back.
        assertTrue(menu.slots.get(2).getItem().is(Items.STONE_BUTTON) && menu.slots.get(2).getItem().getCount() == 1);
        assertTrue(MachineRecipes.is(menu.slots.get(3).getItem(), "copper_wire") && menu.slots.get(3).getItem().getCount() == 1);
        assertTrue(menu.slots.get(0).getItem().isEmpty(), "the keyboard is used up");
        mc().screen.onClose();

        // mouse = 2 buttons + 1 wire + 1 board: 4 filament, 240 ticks; the template stays.
        player().getInventory().setItem(9, new ItemStack(ModHardware.FILAMENT.get(), 5));
        player().getInventory().setItem(10, new ItemStack(ModItems.MOUSE.get()));
        useOn(printer, Direction.NORTH);
        menu = (MachineMenu) ((AbstractContainerScreen<?>) mc().screen).getMenu();
        // shiftClick(4) and shiftClick(5) move the filament and the mouse in; the mouse must land
        // in template slot 1.
        shiftClick(4);
        shiftClick(5);
        tick(5);
        assertTrue(menu.slots.get(1).getItem().is(ModItems.MOUSE.get()), "the mouse is the template");
        // Four filament times PRINT_TICKS_PER_FILAMENT covers the whole print, leaving 5 − 4 = 1
        // filament in slot 0.
        tick(4 * MachineRecipes.PRINT_TICKS_PER_FILAMENT);
        assertTrue(menu.slots.get(2).getItem().is(ModItems.MOUSE.get()), "a printed mouse");
        assertEquals(1, menu.slots.get(0).getItem().getCount(), "4 of 5 filament used");
        // print returns null for an item with no print recipe, here a desktop CPU part.
        assertNull(MachineRecipes.print(level(), ModItems.part(ComputerKind.DESKTOP, com.ralberen.laptopmod.item.PartType.CPU, 1)),
                "a CPU is not printable");
    }

    // ---------------------------------------------------------------- M13-M14: the IDE

    @Test
    void m13_ideChecksSavesAndDeletesPrograms() {
        // ide() places and boots a laptop with the IDE and returns the client menu whose OS
        // answers the IDE actions fill.
        LaptopMenu menu = ide(area().offset(8, 0, 1));
        // ide_check compiles without saving; the error case uses = in an if on its second line and
        // gets use_eq at 2.
        assertEquals("true os.laptopmod.ide.ok[2]", ideAction("ide_check", "src", "var x = 1\nout front, 15"));
        assertEquals("false os.laptopmod.ide.st.error_at[2, translation{key='os.laptopmod.ide.err.use_eq', args=[]}]",
                ideAction("ide_check", "src", "x = 1\nif x = 2\nend"));

        // The name is trimmed from " Blink " to Blink; index -1, parsed as an int by tag(), adds a
        // new entry, as the list afterwards shows.
        assertEquals("true os.laptopmod.ide.saved[Blink]", ideAction("ide_save", "name", " Blink ", "src", "out front, 15", "index", "-1"));
        ideAction("ide_save", "name", "Two", "src", "wait 1", "index", "-1");
        assertEquals(List.of("Blink", "Two"), programs(menu));
        // Deleting index 0 removes the first entry, Blink, leaving Two.
        ideAction("ide_delete", "index", "0");
        assertEquals(List.of("Two"), programs(menu));
        // Read on the server menu's computer stack, proving the list is kept in the computer's OS
        // data under programs.
        assertEquals(List.of("Two"), OsData.get(((LaptopMenu) player().containerMenu).computerStack())
                .getList("programs", Tag.TAG_COMPOUND).stream().map(t -> ((CompoundTag) t).getString("name")).toList(),
                "kept in the computer's OS data");
    }

    @Test
    void m14_ideFlashesABlankEepromInTheFiles() {
        LaptopMenu menu = ide(area().offset(8, 0, 1));
        // With no EEPROM in the laptop's files the flash fails with no_eeprom and no args.
        assertEquals("false os.laptopmod.ide.no_eeprom[]", ideAction("ide_flash", "name", "Blink", "src", "out front, 15"));
        player().getInventory().setItem(9, new ItemStack(ModProgramming.EEPROM.get()));
        // Quick-moves menu slot 22 + PAGE_SIZE, where the EEPROM from inventory slot 9 is
        // expected, so the flash has a blank chip to find.
        mc().gameMode.handleInventoryMouseClick(menu.containerId, 22 + LaptopMenu.PAGE_SIZE, 0,
                net.minecraft.world.inventory.ClickType.QUICK_MOVE, mc().player);
        // A program that does not compile is not written.
        assertTrue(ideAction("ide_flash", "name", "Bad", "src", "if x = 2\nend").startsWith("false os.laptopmod.ide.st.error_at[1"));
        // The failed compile left the chip blank, so this flash writes Blink to it; ide_list then
        // counts one written chip.
        assertEquals("true os.laptopmod.ide.flashed[Blink]", ideAction("ide_flash", "name", "Blink", "src", "out front, 15"));
        ItemStack chip = ((LaptopMenu) player().containerMenu).fileTypes().get(0);
        assertEquals(new EepromItem.Program("Blink", "out front, 15"), EepromItem.program(chip));
        assertTrue(chip.getItem().isFoil(chip), "a written chip glints");
        assertEquals(1, menu.osAnswer("ide_list").getInt("written"));
    }

    // ---------------------------------------------------------------- M15-M17: microcontrollers

    @Test
    void m15_boardRunsTheProgramOfAnInsertedChip() {
        BlockPos p = area().offset(8, 0, 4);
        // The loop holds front at 15 for 10 ticks and 0 for 10, so the front pin (south) shows
        // complete 10-tick runs.
        McuBlock.McuEntity board = board(ModProgramming.MCU.get(), p, "Blink",
                "loop\n  out front, 15\n  wait 10\n  out front, 0\n  wait 10\nend");
        // Inserting a chip sends the board's status message.
        assertEquals("message.laptopmod.mcu.status", lastKey());
        assertEquals(List.of(10, 10, 10), runs(() -> pin(p, Direction.SOUTH) == 15, 42), "the front pin toggles every 10 ticks");

        // A chip of another player's board is refused.
        ServerPlayer other = otherPlayer("Other");
        // A second player uses a blank EEPROM on the first player's board; the refusal names the
        // owner.
        ItemStack chip = new ItemStack(ModProgramming.EEPROM.get());
        other.setItemInHand(InteractionHand.MAIN_HAND, chip);
        other.gameMode.useItemOn(other, level(), chip, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(p), Direction.NORTH, p, false));
        assertEquals("message.laptopmod.mcu.not_yours[" + player().getGameProfile().getName() + "]",
                tr(other.messages.get(other.messages.size() - 1).text()));
        // The second player is removed from the server so later tests see only the main player.
        level().getServer().getPlayerList().remove(other);

        // Sneak-right-click pulls the chip: the program stops and the pins go to 0.
        player().setShiftKeyDown(true);
        // Sneak-use with an empty hand, left by board(), pulls the chip back out.
        useOn(p, Direction.NORTH);
        assertEquals("empty", board.status());
        assertEquals(0, pin(p, Direction.SOUTH));
        assertNotNull(stackOf(ModProgramming.EEPROM.get()), "the chip is back in the inventory");
    }

    @Test
    void m16_ideUploadsRunsAndDebugsABoard() {
        BlockPos o = area();
        // The laptop is set up and closed so the boards can be placed, then reopen() returns a
        // fresh client menu.
        ide(o.offset(8, 0, 1));
        player().closeContainer();
        BlockPos empty = o.offset(4, 0, 6), p = o.offset(8, 0, 6);
        // One board with no chip at empty, and one at p given a blank EEPROM (source null) for
        // uploads to write.
        place(ModProgramming.MCU.get(), empty);
        McuBlock.McuEntity board = board(ModProgramming.MCU.get(), p, "blank", null);
        LaptopMenu menu = reopen(o.offset(8, 0, 1));

        // pos() adds the board's packed position; uploading to the chipless board fails with
        // no_chip.
        assertEquals("false os.laptopmod.ide.no_chip[]", ideAction("ide_upload", pos(empty, "name", "Count", "src", "print 1")));
        // Counts up, printing n each pass with a 5-tick wait, so after 12 ticks n has grown and
        // the console ends with its value.
        String count = "var n = 0\nloop\n  n = n + 1\n  print n\n  wait 5\nend";
        assertEquals("true os.laptopmod.ide.uploaded[Count, translation{key='block.laptopmod.microcontroller', args=[]}]",
                ideAction("ide_upload", pos(p, "name", "Count", "src", count)));
        tick(12);
        ideAction("ide_debug", pos(p, "op", "pause"));
        tick(2);
        // controller() returns this board's row from the laptop's ide_list answer, read two ticks
        // after pausing.
        CompoundTag row = controller(menu, p);
        assertEquals("paused", row.getString("status"));
        assertEquals("Count", row.getString("prog"));
        assertEquals(0, row.getInt("depth"));
        // n is read from the VM, or -1 when it is not a Long, so the row's variable text and last
        // console line are checked against the live value.
        long n = board.vm().variables().get("n") instanceof Long l ? l : -1;
        assertEquals("n = " + n, row.getList("vars", Tag.TAG_STRING).getString(0), "the variables column");
        assertEquals(String.valueOf(n), lastOf(row.getList("console", Tag.TAG_STRING)));
        ideAction("ide_debug", pos(p, "op", "step"));
        tick(2);
        // One step runs and the board stays paused.
        assertEquals("paused", board.status(), "one step, still paused");
        ideAction("ide_debug", pos(p, "op", "resume"));
        tick(12);
        assertTrue(board.vm().variables().get("n") instanceof Long l && l > n, "runs on after resume");

        // The same position tag is reused, with run false to stop and then run true to restart.
        var run = pos(p);
        run.putBoolean("run", false);
        ideAction("ide_run", run);
        assertEquals("stopped", controller(menu, p).getString("status"));
        run.putBoolean("run", true);
        ideAction("ide_run", run);
        assertEquals("running", board.status(), "restarted");
    }

    @Test
    void m17_boardsMessageEachOtherAndSwitchNamedDevices() {
        BlockPos o = area();
        // The IDE's Sender and Receiver examples: the sender's left pin (east) is powered.
        BlockPos s = o.offset(4, 0, 4), r = o.offset(10, 0, 4);
        // src() loads the IDE example's source text from the language entries under its example
        // key.
        board(ModProgramming.MCU.get(), s, "Sender", src("sender"));
        set(s.east(), Blocks.REDSTONE_BLOCK);
        McuBlock.McuEntity receiver = board(ModProgramming.MCU.get(), r, "Receiver", src("receiver"));
        tick(30);
        // After 30 ticks the sender's level 15 has reached the receiver, which outputs it on its
        // front (south) and prints got 15.
        assertEquals(15, pin(r, Direction.SOUTH), "the level arrives on the receiver's front");
        assertTrue(receiver.console().contains("got 15"), "console " + receiver.console());

        // A board switches the nearest lamp named "lamp"; "open" is no lamp command.
        BlockPos lamp = o.offset(4, 0, 10);
        place(switchableLamp(), lamp);
        ((NamedDeviceEntity) level().getBlockEntity(lamp)).setCustomName(Component.literal("Lamp"));
        // The lamp is named Lamp while the program asks for lamp; the assertion expects the lookup
        // to find it anyway.
        McuBlock.McuEntity board = board(ModProgramming.MCU.get(), o.offset(8, 0, 10), "Lamp",
                "set \"lamp\", \"on\"\nwait 2\nset \"lamp\", \"open\"");
        // The first command switches the lamp on; after the 2-tick wait, open stops the board with
        // bad_cmd on the program's third line.
        tick(5);
        assertTrue(((LampBlock.LampEntity) level().getBlockEntity(lamp)).wanted(), "the lamp is switched on");
        assertEquals("error 3 bad_cmd", board.status() + " " + board.error().line + " " + board.error().key);
    }

    // ---------------------------------------------------------------- M18: robots

    @Test
    void m18_robotStartedFromItsScreenStepsForwardAndStops() {
        BlockPos p = area().offset(8, 0, 4);
        // forward() runs first; with no energy it cannot move, and the loop then keeps the robot
        // waiting.
        var robot = (RobotBlock.RobotEntity) board(ModProgramming.ROBOT.get(), p, "Step", "forward()\nloop\n  wait 5\nend");
        tick(3);
        assertEquals(p, robot.getBlockPos(), "without energy it cannot move");
        // 1,000 FE lets a restart from the screen make one step.
        robot.setEnergy(1_000);

        useOn(p, Direction.NORTH);
        RobotMenu menu = ((RobotScreen) mc().screen).getMenu();
        tick(1);
        assertEquals(1_000, menu.energy());
        // Start from the robot screen runs the program again, so forward() now has energy.
        click(widget("os.laptopmod.ide.start"));
        tick(2);
        // Moving replaces the block: the robot entity now sits at p.south() and p is air, so the
        // old block's menu closes.
        var moved = (RobotBlock.RobotEntity) level().getBlockEntity(p.south());
        assertNotNull(moved, "one block forward");
        assertTrue(level().getBlockState(p).isAir());
        // 1,000 − 975 = 25 FE for one step.
        assertEquals(975, moved.energy(), "a step costs 25 FE");
        assertNull(mc().screen, "the menu of the old block closes");

        // Opens the moved robot; 9 ticks later it is inside the loop's wait 5.
        useOn(p.south(), Direction.NORTH);
        tick(9);
        assertEquals("waiting", ((RobotScreen) mc().screen).getMenu().status());
        click(widget("os.laptopmod.ide.stop"));
        tick(1);
        assertEquals("stopped", ((RobotScreen) mc().screen).getMenu().status());
        // saved and loaded again, each stack stays in its slot
        moved.items.setItem(2, new ItemStack(Items.OAK_PLANKS, 5));
        // Round-trips the entity through save and load with the level's registry access; slot 2
        // must still hold the planks.
        moved.loadWithComponents(moved.saveWithoutMetadata(level().registryAccess()), level().registryAccess());
        assertTrue(moved.items.getItem(2).is(Items.OAK_PLANKS), "the plank is still in slot 2");
    }

    /** The IDE's Tunnel and Delivery examples do on a robot what their comments say. */
    @Test
    void examplesTunnelAndDeliveryRunOnARobot() {
        BlockPos o = area();
        BlockPos p = o.offset(8, 0, 1);
        // A stone wall 12 deep and two high in front (south) of the robot.
        for (int z = 1; z <= 12; z++) for (int y = 0; y < 2; y++) set(p.offset(0, y, z), Blocks.STONE);
        var robot = robot(p, 20_000, "Tunnel", src("tunnel"));
        // 600 ticks let the Tunnel example dig and return home.
        tick(600);
        for (int z = 1; z <= 10; z++) {
            assertTrue(level().getBlockState(p.offset(0, 0, z)).isAir() && level().getBlockState(p.offset(0, 1, z)).isAir(),
                    "two high at " + z);
        }
        // Stone still at 11 shows the tunnel stops at ten.
        assertTrue(level().getBlockState(p.offset(0, 0, 11)).is(Blocks.STONE), "ten long");
        // Re-read from p, because the robot that walked back home is a new block entity there.
        robot = (RobotBlock.RobotEntity) level().getBlockEntity(p);
        assertEquals("done", robot.status(), "and back home");
        // Ten positions two high give 20 cobblestone.
        assertEquals(20, robot.items.countItem(Items.COBBLESTONE));

        // Delivery: robots stand in for the chests (the stand-in host has no vanilla chest).
        BlockPos c = o.offset(3, 0, 8);
        // Robots south of c and four blocks north of it act as the source and target containers.
        place(ModProgramming.ROBOT.get(), c.south());
        place(ModProgramming.ROBOT.get(), c.offset(0, 0, -4));
        var from = (RobotBlock.RobotEntity) level().getBlockEntity(c.south());
        var to = (RobotBlock.RobotEntity) level().getBlockEntity(c.offset(0, 0, -4));
        from.items.setItem(0, new ItemStack(Items.DIRT, 20));
        // The Delivery robot at c moves the 20 dirt from the south robot to the far one.
        robot(c, 20_000, "Delivery", src("delivery"));
        tick(400);
        // All 20 arrive in two rounds, 16 + 4, and the source ends empty.
        assertEquals(20, to.items.countItem(Items.DIRT), "16, then the last 4 on the second round");
        assertTrue(from.items.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** Places a block item on the floor at {@code pos} as the player, looking along {@code yaw} (0 = south). */
    private static void place(ItemLike item, BlockPos pos, float yaw) {
        place(new ItemStack(item), pos, yaw);
    }

    /**
     * Sets the yaw for one placement and resets it to 0, so every other place call faces the
     * default.
     */
    private static void place(ItemStack stack, BlockPos pos, float yaw) {
        player().setYRot(yaw);
        place(stack, pos);
        player().setYRot(0);
    }

    /**
     * Flag 3 both notifies neighbours and sends the change to clients, so redstone inputs see the
     * new block.
     */
    private static void set(BlockPos p, Block b) {
        level().setBlock(p, b.defaultBlockState(), 3);
    }

    /**
     * Reads POWERED, the output state shared by flat logic blocks.
     */
    private static boolean on(BlockPos p) {
        return level().getBlockState(p).getValue(FlatLogicBlock.POWERED);
    }

    /** Rising edges on {@code input}: a redstone block set and removed. */
    private static void pulses(BlockPos input, int n) {
        // Four ticks high and four low per edge give a chip time to react to both changes.
        for (int i = 0; i < n; i++) {
            set(input, Blocks.REDSTONE_BLOCK);
            tick(4);
            set(input, Blocks.AIR);
            tick(4);
        }
    }

    /** Lengths of the complete runs of equal output seen over {@code ticks} ticks (the first and last are cut). */
    private static List<Integer> runs(BlockPos p, int ticks) {
        return runs(() -> on(p), ticks);
    }

    /**
     * Samples the signal once after each tick into a 0/1 string for splitting.
     */
    private static List<Integer> runs(java.util.function.BooleanSupplier signal, int ticks) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ticks; i++) {
            tick(1);
            sb.append(signal.getAsBoolean() ? 1 : 0);
        }
        return runs(sb.toString());
    }

    /**
     * Drops the first and last runs, which may have begun before or ended after sampling; two or
     * fewer runs leave none.
     */
    private static List<Integer> runs(String s) {
        List<Integer> all = runLengths(s);
        return all.size() <= 2 ? List.of() : all.subList(1, all.size() - 1);
    }

    /**
     * Needs at least three complete runs, every one of the given length.
     */
    private static void assertRuns(int length, List<Integer> runs, String what) {
        assertTrue(runs.size() >= 3 && runs.stream().allMatch(r -> r == length), what + ": " + runs);
    }

    /**
     * Splits a string into equal-character run lengths, e.g. "0011101" gives [2, 3, 1, 1], which
     * runs() trims to [3, 1]; the loop goes one past the end to flush the last run, and an empty
     * string gives an empty list.
     */
    private static List<Integer> runLengths(String s) {
        List<Integer> out = new java.util.ArrayList<>();
        int n = 1;
        for (int i = 1; i <= s.length(); i++) {
            if (i < s.length() && s.charAt(i) == s.charAt(i - 1)) n++;
            else {
                out.add(n);
                n = 1;
            }
        }
        return out;
    }

    /** A translatable component as key[args]; plain text as is. */
    private static String tr(Component c) {
        // e.g. the clock message becomes message.laptopmod.clock.period[16, 1.25].
        return c.getContents() instanceof TranslatableContents t ? t.getKey() + Arrays.toString(t.getArgs()) : c.getString();
    }

    /**
     * Key and args of the newest message in the player's chat log.
     */
    private static String lastMessage() {
        return tr(player().messages.get(player().messages.size() - 1).text());
    }

    /** The open screen's widget labelled with the translation {@code key}. */
    private static AbstractWidget widget(String key) {
        // Matches only widgets labelled by a translatable component with this key; throwing when
        // none matches makes each call an existence check too.
        for (var c : mc().screen.children())
            if (c instanceof AbstractWidget w && w.getMessage().getContents() instanceof TranslatableContents t
                    && t.getKey().equals(key)) return w;
        throw new AssertionError("no widget " + key + " on " + mc().screen);
    }

    /** The open screen's first widget with this plain label. */
    private static AbstractWidget labelled(String text) {
        // Compares the label's rendered string, for literal labels such as ÷2.
        for (var c : mc().screen.children())
            if (c instanceof AbstractWidget w && w.getMessage().getString().equals(text)) return w;
        throw new AssertionError("no widget " + text);
    }

    /** Clicks the middle of a widget of the open screen, as the mouse does. */
    private static void click(AbstractWidget w) {
        // Press then release at the centre with button 0, the left button.
        double x = w.getX() + w.getWidth() / 2.0, y = w.getY() + w.getHeight() / 2.0;
        mc().screen.mouseClicked(x, y, 0);
        mc().screen.mouseReleased(x, y, 0);
    }

    /** Shift-clicks a slot of the open container screen with the mouse. */
    private static void shiftClick(int slot) {
        var screen = (AbstractContainerScreen<?>) mc().screen;
        var s = screen.getMenu().slots.get(slot);
        // The key 340 is held for the click so the screen treats it as a shift-click; finally
        // releases it even if the click throws.
        InputConstants.setKeyDown(340, true);
        try {
            // Slot x and y are relative to the GUI's top-left; +8 aims at the middle of a 16-pixel
            // slot.
            screen.mouseClicked(screen.getGuiLeft() + s.x + 8, screen.getGuiTop() + s.y + 8, 0);
        } finally {
            InputConstants.setKeyDown(340, false);
        }
    }

    /** The first stack of this item in the player's inventory. */
    private static ItemStack stackOf(net.minecraft.world.item.Item item) {
        var inv = player().getInventory();
        // Returns the inventory's own stack, or null when none matches.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) return inv.getItem(i);
        return null;
    }

    /** A device's load: drawn from the grid at {@code at} every tick, as powered devices do. */
    private static void draw(BlockPos at, int watts, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // One draw before each tick, so the grid sees a steady load for the whole span.
            GridPower.draw(level(), at, watts, 1);
            tick(1);
        }
    }

    /**
     * First lamp block whose design is switchable; throws if no design is.
     */
    private static Block switchableLamp() {
        return ModBlocks.LAMPS.stream().map(d -> (Block) d.get()).filter(l -> ((LampBlock) l).design.switchable()).findFirst().orElseThrow();
    }

    private static String src(String example) {
        return Language.getInstance().getOrDefault("os.laptopmod.ide.ex." + example + ".src");
    }

    private static ItemStack chip(String name, String source) {
        ItemStack chip = new ItemStack(ModProgramming.EEPROM.get());
        // A null source leaves the EEPROM blank.
        if (source != null) EepromItem.write(chip, name, source);
        return chip;
    }

    /** Places a board or robot at {@code p} (facing south) and right-clicks it with an EEPROM (blank when source is null). */
    private static McuBlock.McuEntity board(Block block, BlockPos p, String name, String source) {
        // Places at the default yaw (south), uses the chip on the north face, then empties the
        // hand so later uses are bare-handed.
        place(block, p);
        hold(chip(name, source));
        useOn(p, Direction.NORTH);
        hold(ItemStack.EMPTY);
        return (McuBlock.McuEntity) level().getBlockEntity(p);
    }

    /** Places a robot at {@code p} (facing south), gives it energy and right-clicks it with a written EEPROM. */
    private static RobotBlock.RobotEntity robot(BlockPos p, int energy, String name, String source) {
        place(ModProgramming.ROBOT.get(), p);
        ((RobotBlock.RobotEntity) level().getBlockEntity(p)).setEnergy(energy);
        hold(chip(name, source));
        useOn(p, Direction.NORTH);
        hold(ItemStack.EMPTY);
        return (RobotBlock.RobotEntity) level().getBlockEntity(p);
    }

    /** The strength a board sends out of its face toward {@code d}. */
    private static int pin(BlockPos p, Direction d) {
        // The board's output toward d is read as the input its neighbour there sees from the
        // opposite side.
        return FlatLogicBlock.input(level(), p.relative(d), d.getOpposite());
    }

    /** A tier-3 laptop with the IDE installed, placed at {@code at} and booted; returns the client's menu. */
    private static LaptopMenu ide(BlockPos at) {
        place(laptopNoWifi("ide"), at);
        return reopen(at);
    }

    /**
     * Waits up to 1000 ticks for the server menu to boot, failing if it never does, then returns
     * the client menu whose osAnswer the IDE helpers read.
     */
    private static LaptopMenu reopen(BlockPos at) {
        useOn(at, Direction.NORTH);
        var server = (LaptopMenu) player().containerMenu;
        for (int i = 0; i < 1000 && !server.booted(); i++) tick(1);
        assertTrue(server.booted(), "the laptop booted");
        return (LaptopMenu) mc().player.containerMenu;
    }

    /**
     * Boards are addressed by their position packed into a long, the same value controller()
     * matches.
     */
    private static CompoundTag pos(BlockPos p, String... kv) {
        CompoundTag t = tag(kv);
        t.putLong("pos", p.asLong());
        return t;
    }

    /**
     * Takes key-value pairs; only index is stored as an int, every other value as a string.
     */
    private static CompoundTag tag(String... kv) {
        CompoundTag t = new CompoundTag();
        for (int k = 0; k < kv.length; k += 2) {
            if (kv[k].equals("index")) t.putInt("index", Integer.parseInt(kv[k + 1]));
            else t.putString(kv[k], kv[k + 1]);
        }
        return t;
    }

    /**
     * Builds the data tag from pairs and sends it like any other IDE action.
     */
    private static String ideAction(String action, String... kv) {
        return ideAction(action, tag(kv));
    }

    /** Sends an IDE action from the open laptop, as the IDE app does; returns its answer as "ok key[args]". */
    private static String ideAction(String action, CompoundTag data) {
        var menu = (LaptopMenu) mc().player.containerMenu;
        // Sent on the client menu's container id; receive() lets the server's reply reach the
        // client before ide_msg is read.
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, action, data));
        receive();
        CompoundTag msg = menu.osAnswer("ide_msg");
        // Null when no ide_msg answer exists; otherwise the ok flag plus the message JSON parsed
        // back and shown by tr(), e.g. true os.laptopmod.ide.saved[Blink].
        return msg == null ? null
                : msg.getBoolean("ok") + " " + tr(Component.Serializer.fromJson(msg.getString("msg"), level().registryAccess()));
    }

    /**
     * Names of the saved programs from ide_list, in stored order.
     */
    private static List<String> programs(LaptopMenu menu) {
        return menu.osAnswer("ide_list").getList("programs", Tag.TAG_COMPOUND).stream()
                .map(t -> ((CompoundTag) t).getString("name")).toList();
    }

    /**
     * Scans the controllers in ide_list for the row whose pos equals this block's packed position,
     * throwing if none does.
     */
    private static CompoundTag controller(LaptopMenu menu, BlockPos p) {
        for (Tag t : menu.osAnswer("ide_list").getList("controllers", Tag.TAG_COMPOUND))
            if (((CompoundTag) t).getLong("pos") == p.asLong()) return (CompoundTag) t;
        throw new AssertionError("board not listed");
    }

    /**
     * Last string in the list, or null when the list is empty.
     */
    private static String lastOf(ListTag list) {
        return list.isEmpty() ? null : list.getString(list.size() - 1);
    }
}
