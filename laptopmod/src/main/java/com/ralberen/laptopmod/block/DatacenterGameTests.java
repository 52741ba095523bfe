/*
 * Game test that builds a one-row data hall on a stone floor and checks the controller's power,
 * device counts, cooling efficiency and pooled cooling after a delay.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.datacenter.DcBlock;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModDatacenter;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** 机房控制器的游戏测试。 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class DatacenterGameTests {

    /**
     * 一排：UPS · 控制器 · 散热 · 散热 · 机架，后方共用线缆。
     * 控制器应由 UPS 供电，并把两台散热器的冷却汇成一池。
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void controllerPoolsCooling(GameTestHelper h) {
        // A 7×3 stone floor at y 0 gives every device and cable something to stand on.
        for (int x = 0; x < 7; x++)
            for (int z = 0; z < 3; z++) h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);

        // The cable runs x 1–5 along z 1, directly behind the device row at z 0, so all five
        // devices sit on one network.
        for (int x = 1; x <= 5; x++) // 一根线缆贯穿整排
            h.setBlock(new BlockPos(x, 1, 1), (Block) ModBlocks.CABLE.get());
        // The UPS is the only power source; before any ticks run it is charged directly through
        // its energy storage with ten offers of 1,000,000 FE each.
        h.setBlock(new BlockPos(1, 1, 0), (Block) ModBlocks.UPS.get()); // 唯一电源
        h.setBlock(new BlockPos(2, 1, 0), (Block) ModDatacenter.BLOCKS.get(DcBlock.Kind.CONTROLLER).get());
        h.setBlock(new BlockPos(3, 1, 0), (Block) ModDatacenter.BLOCKS.get(DcBlock.Kind.COOLER).get());
        h.setBlock(new BlockPos(4, 1, 0), (Block) ModDatacenter.BLOCKS.get(DcBlock.Kind.COOLER).get());
        h.setBlock(new BlockPos(5, 1, 0), (Block) ModDatacenter.BLOCKS.get(DcBlock.Kind.RACK).get());

        // 给 UPS 充电
        if (h.getBlockEntity(new BlockPos(1, 1, 0)) instanceof PowerBoxBlock.PowerBoxEntity ups)
            for (int i = 0; i < 10; i++) ups.energy.receiveEnergy(1_000_000, false);

        // The cast makes the test fail outright if the controller's block entity is not there.
        var c = (DcBlock.ControllerEntity) h.getBlockEntity(new BlockPos(2, 1, 0));
        // Checks run after 25 ticks, inside the 60-tick timeout, giving the controller time to
        // draw power and scan the network.
        h.runAfterDelay(25, () -> {
            h.assertTrue(c.powered(), "the controller should power up from the UPS");
            h.assertTrue(c.coolers() == 2, "it should see both coolers, got " + c.coolers());
            h.assertTrue(c.racks() == 1, "it should see the one rack, got " + c.racks());
            h.assertTrue(c.servers() == 0, "there are no servers here, got " + c.servers());
            h.assertTrue(c.coolEff() == 100, "no servers means full aisle efficiency, got " + c.coolEff());
            // 6,000 is the total cooling the test expects from the two coolers at 100% efficiency
            // with no servers present.
            h.assertTrue(c.coolPool() == 6_000, "pool is both coolers at full efficiency, got " + c.coolPool());
            h.assertTrue(h.getBlockState(new BlockPos(2, 1, 0)).getValue(DcBlock.POWERED),
                    "a powered controller is lit");
            h.succeed();
        });
    }
}
