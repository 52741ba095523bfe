package com.ralberen.laptopmod.smarthome;

import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.block.RedstoneControllerBlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Uniform command table over the whole device set.
 *
 * Devices are identified by the block at a position. A target whose chunk is
 * unloaded is skipped and reports failure.
 */
public final class SmartDevices {
    private static final List<String> SWITCH = List.of("on", "off", "toggle");
    private static final List<String> LOCK = List.of("lock", "unlock", "open", "close");
    private static final List<String> BLINDS = List.of("open", "close", "toggle");
    private static final List<String> SPEAKER = List.of("announce");

    private SmartDevices() {}

    /** Type key for a device block, or null when the position isn't one. */
    @Nullable
    public static String type(Level level, BlockPos pos) {
        return type(level.getBlockState(pos));
    }

    /** Type key for a device block state, or null when it isn't a device. */
    @Nullable
    public static String type(BlockState state) {
        Block b = state.getBlock();
        // A lamp design that can't be switched is not treated as a device.
        if (b instanceof LampBlock lamp) return lamp.design.switchable() ? "lamp" : null;
        if (b instanceof RedstoneControllerBlock) return "redstone";
        if (b instanceof CameraBlock) return "camera";
        if (b instanceof SensorBlock s) return "sensor." + s.kind.key;
        if (b instanceof ActuatorBlock a) return a.kind.key;
        if (b instanceof BlindsBlock) return "blinds";
        return null;
    }

    /** Verbs a device accepts. */
    public static List<String> commands(@Nullable String type) {
        if (type == null) return List.of();
        return switch (type) {
            // Sensor and camera types match no case and accept no verbs.
            case "lamp", "redstone", "plug", "siren", "sprinkler" -> SWITCH;
            case "lock" -> LOCK;
            case "blinds" -> BLINDS;
            case "speaker" -> SPEAKER;
            default -> List.of();
        };
    }

    /** Whether the device is currently on, active or open. */
    public static boolean isOn(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof LampBlock.LampEntity lamp) return lamp.wanted();
        if (s.getBlock() instanceof RedstoneControllerBlock) return s.getValue(RedstoneControllerBlock.POWERED);
        if (be instanceof CameraBlock.CameraEntity cam) return cam.powered();
        if (be instanceof SensorBlock.SensorEntity sensor) return sensor.active();
        if (s.getBlock() instanceof ActuatorBlock) return s.getValue(ActuatorBlock.ON);
        if (s.getBlock() instanceof BlindsBlock) return s.getValue(BlindsBlock.OPEN);
        return false;
    }

    /** Display name — a custom name when set, else the block name. */
    public static Component name(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof NamedDeviceEntity n
                ? n.displayName()
                : level.getBlockState(pos).getBlock().getName();
    }

    /**
     * Run a verb on the device at a position, checking it against its command
     * table first. Returns whether it was accepted; a device whose chunk is
     * not loaded returns false. {@code from}/{@code say} only matter for the
     * speaker's announcement.
     */
    public static boolean run(Level level, BlockPos pos, String cmd, Component from, String say) {
        // An unloaded position is refused before any block or block entity there is read.
        if (!level.isLoaded(pos)) return false;
        String type = type(level, pos);
        if (type == null || !commands(type).contains(cmd)) return false;
        boolean on = isOn(level, pos);
        boolean want = switch (cmd) {
            case "on", "lock", "open" -> true;
            case "off", "unlock", "close" -> false;
            // Only "toggle" reaches here among switch verbs, and it flips the current state. For
            // "announce" the value is computed but the speaker ignores it.
            default -> !on; // toggle
        };
        switch (type) {
            case "lamp" -> LampBlock.set(level, pos, want);
            case "redstone" -> RedstoneControllerBlock.set(level, pos, want);
            case "plug", "siren", "sprinkler" -> ActuatorBlock.set(level, pos, want);
            case "lock" -> {
                // The lock is released before the doors open, and is set again only after they
                // have closed.
                if (cmd.equals("open")) {      // unlock, then open the doors
                    ActuatorBlock.set(level, pos, false);
                    ActuatorBlock.doors(level, pos, true);
                } else if (cmd.equals("close")) {
                    ActuatorBlock.doors(level, pos, false);
                    ActuatorBlock.set(level, pos, true);
                } else {
                    ActuatorBlock.set(level, pos, want);
                }
            }
            case "blinds" -> BlindsBlock.set(level, pos, want);
            case "speaker" -> ActuatorBlock.announce(level, pos, from, say);
            default -> { return false; }
        }
        return true;
    }

    /** Summary tag for one device. */
    public static CompoundTag describe(Level level, BlockPos pos, String type) {
        CompoundTag e = new CompoundTag();
        e.putLong("pos", pos.asLong());
        e.putString("type", type);
        e.putString("name", name(level, pos).getString());
        e.putBoolean("on", isOn(level, pos));
        // Devices that draw no power are always reported as fed.
        boolean fed = true;
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof SensorBlock.SensorEntity s) {
            e.putInt("value", s.value());
            e.putInt("mode", s.mode());
            e.putString("card", s.lastCard());
        } else if (be instanceof LampBlock.LampEntity lamp) {
            fed = !lamp.wanted() || lamp.fed(); // a lamp that is switched off counts as fed
        } else if (be instanceof CameraBlock.CameraEntity cam) {
            fed = cam.powered();
        } else if (be instanceof ActuatorBlock.ActuatorEntity a
                && level.getBlockState(pos).getBlock() instanceof ActuatorBlock ab && ab.kind.needsPower()) {
            // An actuator that needs power counts as fed while it is off; when on, it must
            // actually be fed.
            fed = !level.getBlockState(pos).getValue(ActuatorBlock.ON) || a.fed();
        }
        e.putBoolean("fed", fed);
        return e;
    }

    /** Set a device's custom name; empty clears it. */
    public static boolean rename(Level level, BlockPos pos, String name) {
        BlockEntity be = level.getBlockEntity(pos);
        // Only blocks that are both named entities and known device types can be renamed; a blank
        // name clears the custom name.
        if (!(be instanceof NamedDeviceEntity n) || type(level, pos) == null) return false;
        n.setCustomName(name.isBlank() ? null : Component.literal(name));
        return true;
    }
}
