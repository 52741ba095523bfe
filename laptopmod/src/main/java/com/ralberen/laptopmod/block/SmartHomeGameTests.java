/*
 * Game tests for smart-home blocks, each built on an empty template. The first powers a hub from a
 * UPS over cables and checks that a leak rule switches a redstone controller on when water sits on
 * the sensor and off again through its else actions once it dries. The others check that a plug
 * actuator cuts a cable line, that a lock guards and then opens a door, and that joined blinds
 * open together. The hub test runs in stages through runAfterDelay, so its checks rely on the hub
 * ticking between stages.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModSmartHome;
import com.ralberen.laptopmod.smarthome.ActuatorBlock;
import com.ralberen.laptopmod.smarthome.BlindsBlock;
import com.ralberen.laptopmod.smarthome.HomeRules;
import com.ralberen.laptopmod.smarthome.HubBlock;
import com.ralberen.laptopmod.smarthome.SensorBlock;
import com.ralberen.laptopmod.smarthome.SmartDevices;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 智能家居测试：hub 经电线吃 UPS 的电、规则跟随传感器开关 redstone controller、
 * 插座断线、门锁守门、百叶窗联动。
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class SmartHomeGameTests {

    /**
     * A 9 by 5 stone floor at y=0, so blocks placed at y=1 have ground under them.
     */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 9; x++)
            for (int z = 0; z < 5; z++)
                h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void hubRuleFollowsSensor(GameTestHelper h) {
        floor(h);
        // z=1: [ups·0][cable·1][cable·2][cable·3]      [controller·6]
        // z=2:                 [hub·2]
        // z=3:                                [sensor·5]
        BlockPos ups = new BlockPos(0, 1, 1);
        BlockPos hub = new BlockPos(2, 1, 2);
        BlockPos sensor = new BlockPos(5, 1, 3);
        BlockPos ctrl = new BlockPos(6, 1, 1);
        h.setBlock(ups, ModBlocks.UPS.get());
        for (int x = 1; x <= 3; x++)
            h.setBlock(new BlockPos(x, 1, 1), ModBlocks.CABLE.get());
        PowerBoxBlock.PowerBoxEntity box = (PowerBoxBlock.PowerBoxEntity) h.getBlockEntity(ups);
        box.energy.set(100_000);           // 充足电量，确保整个测试期间有电
        h.setBlock(hub, ModSmartHome.HUB.get());
        h.setBlock(sensor, ModSmartHome.SENSORS.get(SensorBlock.Kind.LEAK).get());
        h.setBlock(ctrl, ModBlocks.REDSTONE_CONTROLLER.get());

        CompoundTag on = new CompoundTag(), off = new CompoundTag(), rule = new CompoundTag();
        // The on action names the controller by its absolute packed position, since the hub finds
        // devices by world position.
        on.putInt("t", 1); on.putLong("dev", h.absolutePos(ctrl).asLong()); on.putString("cmd", "on");
        // off copies every key of on and then replaces only cmd.
        off.merge(on);                      off.putString("cmd", "off");
        rule.putString("name", "leak"); rule.putBoolean("on", true);
        // The trigger names the sensor by its absolute position, like the action target, and trig
        // and op are left at 0.
        rule.putInt("trig", 0); rule.putLong("dev", h.absolutePos(sensor).asLong()); rule.putInt("op", 0);
        ListTag then = new ListTag(), other = new ListTag();
        then.add(on); other.add(off);
        // The then list should run while the rule holds and the else list once it stops holding,
        // as the later stages check.
        rule.put("then", then); rule.put("else", other);
        HubBlock.HubEntity entity = (HubBlock.HubEntity) h.getBlockEntity(hub);
        // The rule is parsed from the tag by HomeRules.rule and added straight to the hub entity's
        // list.
        entity.rules().add(HomeRules.rule(rule));

        // hub 应由 UPS 经电线供电；干燥时规则该让控制器关
        h.runAfterDelay(30, () -> {
            // Thirty ticks give the hub time to draw from the UPS through the three cables.
            h.assertTrue(entity.powered(), "the hub should be fed over its cable");
            h.assertFalse(h.getBlockState(ctrl).getValue(RedstoneControllerBlock.POWERED), "dry: the controller stays off");
            // 湿起来：传感器上方放水，规则该把控制器打开
            for (Direction d : Direction.Plane.HORIZONTAL)
                h.setBlock(sensor.above().relative(d), Blocks.GLASS);
            // The glass ring placed just before keeps this water source over the sensor from
            // spreading sideways.
            h.setBlock(sensor.above(), Blocks.WATER);
            h.runAfterDelay(30, () -> {
                h.assertTrue(h.getBlockState(ctrl).getValue(RedstoneControllerBlock.POWERED), "wet: the rule should switch the controller on");
                // Firing the rule should leave a log entry whose key is "rule".
                h.assertTrue(entity.log().stream().anyMatch(e -> e.getString("key").equals("rule")), "the rule should be in the log");
                // 抹干：else 分支关
                h.setBlock(sensor.above(), Blocks.AIR);
                // succeedWhen keeps retrying the check each tick until it passes or the 300-tick
                // timeout fails the test.
                h.succeedWhen(() -> h.assertFalse(h.getBlockState(ctrl).getValue(RedstoneControllerBlock.POWERED),
                        "dry again: the else action switches it off"));
            });
        });
    }

    @GameTest(template = "empty", timeoutTicks = 60)
    public static void plugCutsLine(GameTestHelper h) {
        // [ups·0][cable·1][plug·2][cable·3]
        BlockPos ups = new BlockPos(0, 1, 1), plug = new BlockPos(2, 1, 1), end = new BlockPos(3, 1, 1);
        h.setBlock(ups, ModBlocks.UPS.get());
        h.setBlock(new BlockPos(1, 1, 1), ModBlocks.CABLE.get());
        h.setBlock(plug, ModSmartHome.ACTUATORS.get(ActuatorBlock.Kind.PLUG).get());
        h.setBlock(end, ModBlocks.CABLE.get());
        // 等 2 tick 后检查
        h.runAfterDelay(2, () -> {
            // boxes searches from the far cable at x=3, so a size of 1 means the UPS at x=0 is
            // found through the plug.
            h.assertTrue(GridPower.boxes(h.getLevel(), h.absolutePos(end), false).size() == 1,
                    "on: the UPS is reached through the plug");
            // Switching the plug off breaks the path, so the same search from x=3 finds no box.
            ActuatorBlock.set(h.getLevel(), h.absolutePos(plug), false);
            h.assertTrue(GridPower.boxes(h.getLevel(), h.absolutePos(end), false).isEmpty(),
                    "off: the line is cut");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void lockGuardsDoor(GameTestHelper h) {
        floor(h);
        // 门在 (2,1,2)，锁在 (3,2,2)
        BlockPos door = new BlockPos(2, 1, 2), lock = new BlockPos(3, 2, 2);
        h.setBlock(door, Blocks.OAK_DOOR.defaultBlockState());
        h.setBlock(door.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        // The lock is placed with ON set to true, its locked state.
        h.setBlock(lock, ModSmartHome.ACTUATORS.get(ActuatorBlock.Kind.LOCK).get().defaultBlockState().setValue(ActuatorBlock.ON, true));
        // 锁住时门的上半扇也受保护
        h.assertTrue(ActuatorBlock.guarded(h.getLevel(), h.absolutePos(door.above())), "the locked lock guards the door");

        // open 锁：锁开，门开
        SmartDevices.run(h.getLevel(), h.absolutePos(lock), "open", Component.literal("test"), "");
        // Running "open" on the lock through SmartDevices should both clear ON and open the door
        // beside it.
        h.assertFalse(h.getBlockState(lock).getValue(ActuatorBlock.ON), "open unlocks the lock");
        h.assertTrue(h.getBlockState(door).getValue(DoorBlock.OPEN), "open opens the door");
        // guarded is now checked on the lower door half, which an unlocked lock no longer
        // protects.
        h.assertFalse(ActuatorBlock.guarded(h.getLevel(), h.absolutePos(door)), "an unlocked lock guards nothing");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void blindsMoveTogether(GameTestHelper h) {
        // 一片 2x3 朝北的百叶窗
        BlockState blind = ModSmartHome.BLINDS.get().defaultBlockState().setValue(BlindsBlock.FACING, Direction.NORTH);
        // Six blinds form a 2 by 3 wall at z=1, all facing north.
        for (int y = 1; y <= 3; y++)
            for (int x = 1; x <= 2; x++)
                h.setBlock(new BlockPos(x, y, 1), blind);
        // Only the top-left blind is set, and the loop below expects all six to follow.
        BlindsBlock.set(h.getLevel(), h.absolutePos(new BlockPos(1, 3, 1)), true);
        for (int y = 1; y <= 3; y++)
            for (int x = 1; x <= 2; x++)
                h.assertTrue(h.getBlockState(new BlockPos(x, y, 1)).getValue(BlindsBlock.OPEN), "every joined blind should open");
        h.succeed();
    }
}
