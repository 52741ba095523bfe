/*
 * Game tests for charging over cable and for bank amounts. chargesOverCable builds a UPS joined by
 * three cables to a charger block, loads the charger with a laptop whose battery is empty, and
 * after 200 ticks checks the charge against a figure derived from the charger's watts. Two tests
 * run it for the charging stand at 180 W and the charger at 120 W. A separate test checks item
 * prices, the cash breakdown of an amount and parsing of typed amounts.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModCreativeTabs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for charging over cable and for bank prices and cash.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class LaptopGameTests {
    /**
     * Starts from a fully loaded laptop and sets the part at index 4 to zero charge through
     * BatteryItem, then writes the parts back into the item; charge reads the same index.
     */
    private static ItemStack emptyLaptop() {
        ItemStack laptop = ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 1);
        NonNullList<ItemStack> parts = LaptopStorage.readParts(laptop);
        BatteryItem.setCharge(parts.get(4), 0);
        LaptopStorage.writeParts(laptop, parts);
        return laptop;
    }

    private static int charge(ItemStack laptop) {
        return BatteryItem.getCharge(LaptopStorage.readParts(laptop).get(4));
    }

    /** UPS, three cables, charger: after 10 s the battery charge must be
     *  close to what the charger's rate delivers in that time. */
    private static void chargesOverCable(GameTestHelper h, Block charger, int watts) {
        BlockPos ups = new BlockPos(0, 1, 1);
        BlockPos at = new BlockPos(4, 1, 1);
        h.setBlock(ups, ModBlocks.UPS.get());
        for (int x = 1; x <= 3; x++) {
            h.setBlock(new BlockPos(x, 1, 1), ModBlocks.CABLE.get());
        }
        h.setBlock(at, charger);
        var box = (PowerBoxBlock.PowerBoxEntity) h.getBlockEntity(ups);
        // The UPS is given 100,000 units of stored energy before the charger receives the laptop.
        box.energy.set(100_000);
        var be = (ChargerBlockEntity) h.getBlockEntity(at);
        be.setLaptop(emptyLaptop());
        h.runAfterDelay(200, () -> {
            int c = charge(be.getLaptop());
            // 200 ticks are 10 s. 180 W expects 180 * 10 * 100 / 1800 = 100 and 120 W expects
            // 66, with tolerances of 22 and 15.
            int expected = watts * 10 * 100 / 1800;
            // GameTestHelper.fail throws, so succeed is reached only when the charge is positive
            // and within tolerance; a zero charge gets its own message.
            if (c <= 0) {
                h.fail("the charger got no energy over the cable (charge 0)");
            }
            if (Math.abs(c - expected) > expected / 5 + 2) {
                h.fail("charge " + c + " after 10 s, expected about " + expected);
            }
            h.succeed();
        });
    }

    /**
     * The 300-tick timeout leaves 100 ticks after the check at tick 200.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void standChargesOverCable(GameTestHelper h) {
        chargesOverCable(h, ModBlocks.CHARGING_STAND.get(), 180);
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void padChargesOverCable(GameTestHelper h) {
        chargesOverCable(h, ModBlocks.CHARGER.get(), 120);
    }

    /** The traded-item table prices by type, cash comes out as the
     *  fewest pieces that add up exactly, and account input
     *  parses dollars and cents. */
    @GameTest(template = "empty")
    public static void bankPricesAndCash(GameTestHelper h) {
        h.assertTrue(Money.valueOf(new ItemStack(Items.DIAMOND)) == 250, "diamond");
        h.assertTrue(Money.valueOf(new ItemStack(Items.NETHERITE_INGOT)) == 500, "netherite ingot");
        h.assertTrue(Money.valueOf(new ItemStack(Items.COAL)) == 2, "coal");
        h.assertTrue(Money.valueOf(new ItemStack(Items.DIRT)) == 0, "dirt");
        // A diamond block prices at 0 although a diamond prices at 250, so prices go by exact item
        // type.
        h.assertTrue(Money.valueOf(new ItemStack(Items.DIAMOND_BLOCK)) == 0, "diamond block");

        // Amounts are in cents, as parse shows ("12.50" gives 1,250), so this is 123.86 dollars;
        // only the total and a count of 10 pieces are checked.
        List<ItemStack> cash = Money.cash(12_386L);
        long sum = 0;
        int pieces = 0;
        for (ItemStack s : cash) {
            sum += (long) Money.valueOf(s) * s.getCount();
            pieces += s.getCount();
        }
        h.assertTrue(sum == 12_386, "cash adds up to " + sum);
        h.assertTrue(pieces == 10, "fewest pieces, got " + pieces);

        // Commas and a dollar sign are accepted, while more than two decimal places make parse
        // return -1.
        h.assertTrue(Money.parse("12.50") == 1_250
                && Money.parse("$1,000") == 100_000
                && Money.parse("1.234") == -1,
                "parse");
        h.setBlock(BlockPos.ZERO.above(), Blocks.AIR);
        h.succeed();
    }
}
