/*
 * Game tests that build small setups in an empty template through the helper's relative
 * coordinates and check the resulting block states, grid readings, bank balances and machine
 * output. The gate and bank tests nest runAfterDelay callbacks so each check runs only after the
 * earlier step has had ticks to propagate. The grid and machine tests stock a UPS with 140_000
 * energy. The breaker and grower tests then let succeedWhen retry their check each tick until it
 * holds or the timeout ends the test.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.bank.Bank;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.electronics.BreakerBlock;
import com.ralberen.laptopmod.electronics.CustomIcBlock;
import com.ralberen.laptopmod.electronics.ElectricNet;
import com.ralberen.laptopmod.electronics.FlatLogicBlock;
import com.ralberen.laptopmod.electronics.GateBlock;
import com.ralberen.laptopmod.electronics.MachineBlock;
import com.ralberen.laptopmod.electronics.MachineRecipes;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModElectronics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for logic gates, the electrical grid, the bank and machines.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class ElectronicsGameTests {

    /**
     * Lays a 9 by 3 stone floor at y=0 so blocks placed at y=1 have something beneath them.
     */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 9; x++) for (int z = 0; z < 3; z++) h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    /** An AND gate with two powered inputs lights the lamp in front; removing one input turns both off. */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void andGate(GameTestHelper h) {
        floor(h);
        BlockPos gate = new BlockPos(2, 1, 1);
        // Facing north makes the gate's front the north neighbour, where the lamp goes, with its
        // two inputs on the west and east sides.
        h.setBlock(gate, ModElectronics.GATES.get(GateBlock.Kind.AND).get().defaultBlockState()
                .setValue(FlatLogicBlock.FACING, Direction.NORTH));
        h.setBlock(gate.west(), Blocks.REDSTONE_BLOCK);
        h.setBlock(gate.east(), Blocks.REDSTONE_BLOCK);
        h.setBlock(gate.north(), Blocks.REDSTONE_LAMP);
        h.runAfterDelay(6, () -> {
            h.assertTrue(h.getBlockState(gate).getValue(FlatLogicBlock.POWERED), "AND of two inputs should be on");
            h.assertTrue(h.getBlockState(gate.north()).getValue(RedstoneLampBlock.LIT),
                    "the lamp in front should light");
            // Clearing one input should drop the gate first; the lamp is checked only after a
            // further 6-tick wait, so its turn-off is not required on the same tick.
            h.setBlock(gate.east(), Blocks.AIR);
            h.runAfterDelay(6, () -> {
                h.assertFalse(h.getBlockState(gate).getValue(FlatLogicBlock.POWERED), "AND of one input should be off");
                h.runAfterDelay(6, () -> {
                    h.assertFalse(h.getBlockState(gate.north()).getValue(RedstoneLampBlock.LIT), "the lamp should go off");
                    h.succeed();
                });
            });
        });
    }

    /** Gate and IC truth tables, checked in pure code — no world. */
    @GameTest(template = "empty")
    public static void truthTables(GameTestHelper h) {
        h.assertTrue(GateBlock.eval(GateBlock.Kind.XOR, true, false, false)
                    && !GateBlock.eval(GateBlock.Kind.XOR, true, true, false), "xor");
        h.assertTrue(GateBlock.eval(GateBlock.Kind.NOR, false, false, false)
                    && !GateBlock.eval(GateBlock.Kind.NOR, true, false, false), "nor");
        h.assertTrue(GateBlock.eval(GateBlock.Kind.MUX, true, false, false)
                    && GateBlock.eval(GateBlock.Kind.MUX, false, true, true), "mux");
        // A preset is a packed truth table held in an int and passed straight to
        // CustomIcBlock.eval, so majority is true for two of three inputs and false for one.
        int maj = CustomIcBlock.Presets.table("majority");
        h.assertTrue(CustomIcBlock.eval(maj, true, true, false) && !CustomIcBlock.eval(maj, true, false, false),
                "majority IC");
        // AND3 is true only on row 7.
        h.assertTrue(CustomIcBlock.Presets.table("and3") == (1 << 7), "and3 table");
        h.succeed();
    }

    /** 5 kW at 230 V is about 21.7 A, over a 16 A cable; a transformer raises the line to 400 V and clears
     *  the overload. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void overloadAndTransformer(GameTestHelper h) {
        BlockPos ups = new BlockPos(0, 1, 1);
        BlockPos end = new BlockPos(3, 1, 1);
        h.setBlock(ups, ModBlocks.UPS.get());
        // Cables fill x=1 to 3, so the load point at x=3 is itself a cable three blocks along from
        // the UPS.
        for (int i = 1; i <= 3; i++) h.setBlock(new BlockPos(i, 1, 1), ModBlocks.CABLE.get());

        var pb = (PowerBoxBlock.PowerBoxEntity) h.getBlockEntity(ups);
        pb.energy.set(140_000);
        // Drawing on every tick keeps a steady 5_000 demand at the far end, so the stats read 45
        // ticks later reflect a settled load.
        h.onEachTick(() -> GridPower.draw(h.getLevel(), h.absolutePos(end), 5_000, 1));

        h.runAfterDelay(45, () -> {
            var s = ElectricNet.stats(h.getLevel(), h.absolutePos(end));
            // The 4_900 to 5_100 band allows a small margin around the 5_000 drawn.
            h.assertTrue(s.watts() >= 4_900 && s.watts() <= 5_100, "load " + s.watts() + " W");
            h.assertTrue(s.overloaded() && s.ratedAmps() == 16 && s.volts() == 230,
                    "overloaded at 230 V: " + s);

            // At 400 V the same 5 kW is 12.5 A.
            h.setBlock(new BlockPos(2, 1, 1), ModElectronics.TRANSFORMER.get());
            h.runAfterDelay(25, () -> {
                var t = ElectricNet.stats(h.getLevel(), h.absolutePos(end));
                h.assertTrue(t.volts() == 400 && !t.overloaded(), "fine at 400 V: " + t);
                h.succeed();
            });
        });
    }

    /** Drawing 5 kW past a 16 A breaker trips it open. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void breakerTrips(GameTestHelper h) {
        BlockPos ups = new BlockPos(0, 1, 1);
        BlockPos breaker = new BlockPos(2, 1, 1);
        BlockPos end = new BlockPos(3, 1, 1);
        h.setBlock(ups, ModBlocks.UPS.get());
        h.setBlock(new BlockPos(1, 1, 1), ModBlocks.CABLE.get());
        h.setBlock(breaker, ModElectronics.BREAKER_16.get());
        h.setBlock(end, ModBlocks.CABLE.get());

        var pb = (PowerBoxBlock.PowerBoxEntity) h.getBlockEntity(ups);
        pb.energy.set(140_000);
        // The load sits past the breaker.
        h.onEachTick(() -> GridPower.draw(h.getLevel(), h.absolutePos(end), 5_000, 1));

        // The check is retried each tick until the breaker reads open or the 200-tick timeout
        // fails the test.
        h.succeedWhen(() -> {
            var state = h.getBlockState(breaker);
            h.assertFalse(state.getValue(BreakerBlock.CLOSED),
                    "the breaker should have tripped");
        });
    }

    /** A transfer goes to the account number it names; overspending and unknown numbers are refused. */
    @GameTest(template = "empty")
    public static void bankTransferByNumber(GameTestHelper h) {
        var a = h.makeMockServerPlayerInLevel();
        var b = h.makeMockServerPlayerInLevel();
        a.setGameMode(GameType.SURVIVAL);

        var bank = BankData.get(h.getLevel().getServer());
        var from = Bank.account(a);
        var to = Bank.account(b);
        long before = to.balance;
        // The later balance check expects the sender to hold exactly 1_000 after this booking, so
        // the sender's account must start at zero.
        bank.book(a.getUUID(), "a", 1_000, 1, "test", "");

        // A null result means success; a refusal comes back as a translation key string instead.
        h.assertTrue(Bank.transfer(a, to.number, 250) == null, "transfer should go through");
        h.assertTrue(to.balance == before + 250 && from.balance == 1_000 - 250,
                "balances " + from.balance + " / " + to.balance);

        // After the 250 transfer the sender has 750 left, so 10_000 must be refused as too little
        // money.
        h.assertTrue("os.laptopmod.bank.too_little".equals(Bank.transfer(a, to.number, 10_000)), "too much");
        h.assertTrue("os.laptopmod.bank.no_account".equals(Bank.transfer(a, "1234", 1)), "no such account");
        h.succeed();
    }

    /** Silicon in a powered crystal grower becomes a silicon boule. */
    @GameTest(template = "empty", timeoutTicks = 520)
    public static void crystalGrower(GameTestHelper h) {
        BlockPos ups = new BlockPos(0, 1, 1);
        BlockPos machine = new BlockPos(1, 1, 1);
        h.setBlock(ups, ModBlocks.UPS.get());
        h.setBlock(machine, ModElectronics.MACHINES.get(MachineBlock.Type.CRYSTAL_GROWER).get());

        var pb = (PowerBoxBlock.PowerBoxEntity) h.getBlockEntity(ups);
        pb.energy.set(140_000);

        // Slot 0 takes the input and slot 2 is where the finished product is checked for.
        var be = (MachineBlock.Entity) h.getBlockEntity(machine);
        be.items.setItem(0, new ItemStack(MachineRecipes.item("silicon"), 4));

        // Polled each tick until a boule appears or the 520-tick timeout expires.
        h.succeedWhen(() -> h.assertTrue(
                MachineRecipes.is(be.items.getItem(2), "silicon_boule"), "no boule yet"));
    }
}
