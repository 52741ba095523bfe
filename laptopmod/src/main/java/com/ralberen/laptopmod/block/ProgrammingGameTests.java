package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.LaptopMod;
import com.ralberen.laptopmod.mcu.EepromItem;
import com.ralberen.laptopmod.mcu.McuBlock;
import com.ralberen.laptopmod.mcu.RobotBlock;
import com.ralberen.laptopmod.mcu.Script;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModProgramming;
import com.ralberen.laptopmod.registry.ModSmartHome;
import com.ralberen.laptopmod.smarthome.SensorBlock;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the programmable board, the robot and the drone: the script compiler, the
 * board's redstone pins and named devices, and robot movement, digging, placing and charging.
 */
@GameTestHolder("laptopmod")
@PrefixGameTestTemplate(false)
public final class ProgrammingGameTests {
    /** A 9x5 stone floor at y 0. */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 5; z++) {
                h.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
            }
        }
    }

    private static McuBlock.McuEntity board(GameTestHelper h, BlockPos at, String source) {
        h.setBlock(at, ModProgramming.MCU.get().defaultBlockState()
                .setValue(McuBlock.FACING, Direction.NORTH));
        var e = (McuBlock.McuEntity) h.getBlockEntity(at);
        // Without an EEPROM in the board the upload is refused.
        h.assertFalse(e.upload("test", source), "upload needs an EEPROM in the board");
        var chip = new ItemStack(ModProgramming.EEPROM.get());
        // Writing the program to a chip and inserting the chip supplies what the refused upload
        // above lacked.
        EepromItem.write(chip, "test", source);
        e.insert(chip);
        return e;
    }

    /**
     * Both language files ship at least six examples, and every one of them compiles.
     */
    @GameTest(template = "empty")
    public static void examplesCompile(GameTestHelper h) {
        // Each language file is checked on its own, and each must carry six examples itself.
        for (var code : new String[]{"en_us", "tr_tr"}) {
            try (var in = LaptopMod.class.getResourceAsStream(
                    "/assets/laptopmod/lang/" + code + ".json")) {
                h.assertTrue(in != null, "lang file " + code);
                var lang = new Gson().<Map<String, String>>fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}
                                .getType());
                int n = 0;
                for (var e : lang.entrySet()) {
                    // Only keys with the example prefix and the .src suffix count as example
                    // sources.
                    if (e.getKey().startsWith("os.laptopmod.ide.ex.") && e.getKey().endsWith(".src")) {
                        n++;
                        try {
                            Script.compile(e.getValue());
                        } catch (Script.Error err) {
                            // Reports the language, key, line and error key of the failing
                            // example.
                            h.fail(code + " " + e.getKey() + " line " + err.line + ": " + err.key);
                        }
                    }
                }
                h.assertTrue(n >= 6, "examples found: " + n);
            }
            catch (IOException ex) {
                h.fail(ex.toString());
            }
        }
        h.succeed();
    }

    /**
     * Common beginner mistakes fail to compile with the expected error key: = instead of ==,
     * a stray end, an unclosed loop and more.
     */
    @GameTest(template = "empty")
    public static void compileErrors(GameTestHelper h) {
        // Each pair is a source and the error key it must raise.
        for (String[] bad : new String[][]{
                {"loop\n  wait 1\n", "no_end"},
                {"x = 1\nif x = 2\nend", "use_eq"},
                {"end", "end_alone"},
                {"out up, 3", "bad_side"},
                {"print \"a", "string_open"},
                {"x = foo(1)", "no_function"}}) {
            try {
                Script.compile(bad[0]);
                // This failure is not a Script.Error, so the catch below does not swallow it.
                h.fail("should not compile: " + bad[0]);
            } catch (Script.Error e) {
                h.assertTrue(e.key.equals(bad[1]), "for " + bad[0] + " got " + e.key);
            }
        }
        h.succeed();
    }

    /**
     * A looping program keeps writing its front pin from the signal on its left pin.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void boardDrivesPins(GameTestHelper h) {
        floor(h);
        BlockPos at = new BlockPos(3, 1, 2);
        // With the board facing north, front is north and left is west. An unpowered left pin
        // gives 15 * 1, and a powered one gives 0.
        var e = board(h, at, "loop\n  out front, 15 * not (in(left) > 0)\n  wait 1\nend");
        h.setBlock(at.north(), Blocks.REDSTONE_LAMP);
        h.runAfterDelay(10, () -> {
            // Both statuses are accepted, since the loop spends part of its ticks in wait 1.
            h.assertTrue(e.status().equals("running") || e.status().equals("waiting"),
                    "status " + e.status() + " " + e.error());
            h.assertTrue(h.getBlockState(at.north()).getValue(RedstoneLampBlock.LIT),
                    "left off: the front lamp lights");
            // Powering the left pin should switch the front lamp off.
            h.setBlock(at.west(), Blocks.REDSTONE_BLOCK);
            h.runAfterDelay(10, () -> {
                h.assertFalse(h.getBlockState(at.north()).getValue(RedstoneLampBlock.LIT),
                        "left on: the front lamp goes out");
                h.succeed();
            });
        });
    }

    /**
     * The board reads a named sensor and switches a named redstone controller, then stops with
     * an error at the line that divides by zero.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void boardUsesDevices(GameTestHelper h) {
        floor(h);
        BlockPos at = new BlockPos(1, 1, 1);
        BlockPos sensor = new BlockPos(4, 1, 3);
        BlockPos ctrl = new BlockPos(6, 1, 1);
        // A light sensor named "Sun".
        h.setBlock(sensor, ModSmartHome.SENSORS.get(SensorBlock.Kind.LIGHT).get());
        var s = (SensorBlock.SensorEntity) h.getBlockEntity(sensor);
        s.setCustomName(Component.literal("Sun"));
        // A redstone controller named "Door"; the board switches it on.
        h.setBlock(ctrl, ModBlocks.REDSTONE_CONTROLLER.get());
        var c = (NamedDeviceEntity) h.getBlockEntity(ctrl);
        c.setCustomName(Component.literal("Door"));
        // The sixth line divides by zero on purpose.
        var e = board(h, at, "wait 15\nif read(\"sun\") >= 0\n  set \"DOOR\", \"on\"\nend"
                + "\nprint \"done\"\nx = 1 / 0");
        h.runAfterDelay(40, () -> {
            h.assertTrue(h.getBlockState(ctrl).getValue(RedstoneControllerBlock.POWERED),
                    "the board should switch the controller on");
            h.assertTrue(e.console().contains("done"), "console " + e.console());
            h.assertTrue(e.status().equals("error") && e.error() != null
                            && e.error().key.equals("div_zero") && e.error().line == 6,
                    "should stop at line 6 with div_zero: " + e.status());
            h.succeed();
        });
    }

    /** A robot or drone facing north, with energy and an EEPROM holding the program. */
    private static RobotBlock.RobotEntity robot(GameTestHelper h, BlockPos at,
                                                boolean drone, String source) {
        var block = drone ? ModProgramming.DRONE.get() : ModProgramming.ROBOT.get();
        h.setBlock(at, block.defaultBlockState().setValue(RobotBlock.FACING, Direction.NORTH));
        var e = (RobotBlock.RobotEntity) h.getBlockEntity(at);
        e.setEnergy(10_000);
        var chip = new ItemStack(ModProgramming.EEPROM.get());
        EepromItem.write(chip, "test", source);
        e.insert(chip);
        return e;
    }

    private static RobotBlock.RobotEntity robotAt(GameTestHelper h, BlockPos p) {
        // The robot moves to a new block, so its entity is looked up at the expected position. The
        // result is null when no robot stands there.
        return h.getLevel().getBlockEntity(h.absolutePos(p)) instanceof RobotBlock.RobotEntity r
                ? r : null;
    }

    /**
     * A robot digs the stone in front of it, moves into the gap, keeps the drop, prints its
     * item count and turns right, paying energy for it.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void robotDigsAndMoves(GameTestHelper h) {
        floor(h);
        BlockPos start = new BlockPos(2, 1, 3);
        BlockPos ahead = start.north();
        h.setBlock(ahead, Blocks.STONE);
        robot(h, start, false, "dig()\nforward()\nprint count()\nturnright()");
        // The checks are retried every tick until they all pass or the test times out.
        h.succeedWhen(() -> {
            // The robot stands where the stone was, the stone is cobblestone in its inventory.
            var r = robotAt(h, ahead);
            h.assertTrue(r != null, "the robot should stand where the stone was");
            h.assertTrue(h.getBlockState(start).isAir(), "its old place is empty");
            h.assertTrue(r.items.countItem(Items.COBBLESTONE) == 1, "it carries the cobblestone");
            // count() prints 1 for the single cobblestone.
            h.assertTrue(r.console().contains("1"), "console " + r.console());
            // Turning right from north faces east.
            h.assertTrue(h.getBlockState(ahead).getValue(RobotBlock.FACING) == Direction.EAST,
                    "it turned right");
            h.assertTrue(r.energy() < 10_000, "moving and digging cost energy");
        });
    }

    /**
     * A robot places a plank from its second slot and charges from the UPS beside it.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void robotPlacesAndCharges(GameTestHelper h) {
        floor(h);
        BlockPos at = new BlockPos(3, 1, 3);
        // A charged UPS on the robot's right hand side.
        BlockPos ups = at.east();
        h.setBlock(ups, ModBlocks.UPS.get());
        var box = (PowerBoxBlock.PowerBoxEntity) h.getBlockEntity(ups);
        // 100_000 is below one battery of 150_000, so set does not clamp it.
        box.energy.set(100_000);
        // The robot places a plank in front of it while the UPS charges it.
        var r = robot(h, at, false, "select(2)\nplace()");
        r.items.setItem(1, new ItemStack(Items.OAK_PLANKS, 3));
        // Lowered after robot() set 10_000, so any rise can only come from the UPS.
        r.setEnergy(1_000);
        h.succeedWhen(() -> {
            h.assertTrue(h.getBlockState(at.north()).is(Blocks.OAK_PLANKS),
                    "the planks should be placed in front");
            h.assertTrue(r.items.getItem(1).getCount() == 2, "one plank used");
            h.assertTrue(r.energy() > 1_000,
                    "it should charge from the UPS next to it: " + r.energy());
        });
    }

    /** A drone cannot dig. */
    @GameTest(template = "empty", timeoutTicks = 40)
    public static void droneCannotDig(GameTestHelper h) {
        BlockPos at = new BlockPos(2, 2, 2);
        var d = robot(h, at, true, "dig()");
        h.succeedWhen(() -> {
            h.assertTrue(d.status().equals("error") && d.error() != null
                    && d.error().key.equals("robot_only"), "status " + d.status());
            // And it is a camera the Camera app can show.
            h.assertTrue(d instanceof CameraView,
                    "a drone is a camera for the Camera app");
        });
    }
}
