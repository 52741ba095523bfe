/*
 * Serves the device apps and console: energy statistics, redstone controllers, lamps with named
 * groups, and camera aiming. Reachable controllers and lamps are collected fresh on every request.
 * Nearby devices around menu.origin() come first, then devices on the network walked from
 * placedPos. A set request acts only on a position found in that fresh map. Each app handler that
 * changes a controller or lamp ends by sending the refreshed list. Light groups are kept in the OS
 * tag under "lightGroups" and are cleaned up before they are stored.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.block.PowerStats;
import com.ralberen.laptopmod.block.RedstoneControllerBlock;
import com.ralberen.laptopmod.block.TerminalBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

final class DevicesOs extends OsContext {
    DevicesOs(OsContext c) { super(c); }

    // ---- energy ----------------------------------------------------------------------------
    void energy() {
        BlockPos src = energySource();
        // With no source the reply is an empty tag with found=false, so the client can tell "no
        // stats" apart from zero readings.
        CompoundTag t = src == null ? new CompoundTag() : PowerStats.of(level, src).toTag();
        t.putBoolean("found", src != null);
        reply("energy", t);
    }

    BlockPos energySource() {
        // This machine's own device network if it is on one, otherwise the nearest
        // terminal within 16 blocks.
        BlockPos own = menu.placedPos();
        boolean onNet = false;
        if (own != null) {
            // The one-element array lets the lambda record the result, since a captured local must
            // be effectively final. The walk's second callback reports whether a network was
            // found.
            boolean[] found = {false};
            DeviceNet.walk(level, own, p -> {}, f -> found[0] = f);
            onNet = found[0];
        }
        if (onNet) return own;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Picks the terminal with the smallest squared distance to the origin; comparing squared
        // distances gives the same order as real distances.
        for (TerminalBlock.TerminalEntity t : DeviceNet.around(level, menu.origin(), 16, TerminalBlock.TerminalEntity.class)) {
            double d = t.getBlockPos().distSqr(menu.origin());
            if (d < bestD) { bestD = d; best = t.getBlockPos(); }
        }
        return best; // null when nothing is in range
    }

    // ---- redstone controllers -------------------------------------------------------------
    /** Controllers within 32 blocks of the viewer, merged with the network it is plugged into. */
    Map<BlockPos, NamedDeviceEntity> controllers() {
        Map<BlockPos, NamedDeviceEntity> out = new LinkedHashMap<>();
        for (NamedDeviceEntity d : DeviceNet.around(level, menu.origin(), ComputerOs.DEVICE_RANGE,
                NamedDeviceEntity.class)) {
            // Keeps only controllers whose squared distance is within DEVICE_RANGE squared. For
            // example, with a range of 32, one at offset (30, 20, 0) has distSqr 1300, which is
            // above 1024, so it is dropped.
            if (d.getBlockState().getBlock() instanceof RedstoneControllerBlock
                    && d.getBlockPos().distSqr(menu.origin())
                            <= ComputerOs.DEVICE_RANGE * ComputerOs.DEVICE_RANGE)
                out.put(d.getBlockPos().immutable(), d);
        }
        if (menu.placedPos() != null) {
            DeviceNet.walk(level, menu.placedPos(), p -> {
                // putIfAbsent keeps the nearby entry when both found it; network-only
                // controllers still get their row.
                if (level.getBlockEntity(p) instanceof NamedDeviceEntity d
                        && d.getBlockState().getBlock() instanceof RedstoneControllerBlock)
                    out.putIfAbsent(p.immutable(), d);
            }, f -> {});
        }
        return out;
    }

    void redstoneList() {
        ListTag list = new ListTag();
        controllers().forEach((pos, d) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("pos", pos.asLong());
            e.putString("name", d.displayName().getString());
            e.putBoolean("on", d.getBlockState().getValue(RedstoneControllerBlock.POWERED));
            list.add(e);
        });
        CompoundTag reply = new CompoundTag();
        reply.put("controllers", list);
        reply("redstone_list", reply);
    }

    void redstoneSet(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        // A position that is no longer reachable is ignored, but the list is still sent back.
        if (controllers().containsKey(pos)) RedstoneControllerBlock.set(level, pos, in.getBoolean("on"));
        redstoneList();
    }

    void consoleRedstone(String[] args) {
        // Console numbering follows the map's insertion order, nearby controllers first and then
        // network-only ones, so the numbers can shift when devices are added or removed.
        List<Map.Entry<BlockPos, NamedDeviceEntity>> all = new ArrayList<>(controllers().entrySet());
        if (args.length < 2) {
            if (all.isEmpty()) say("redstone.none");
            for (int i = 0; i < all.size(); i++) {
                boolean on = all.get(i).getValue().getBlockState().getValue(RedstoneControllerBlock.POWERED);
                say(Component.literal("#" + (i + 1) + " ").withStyle(ChatFormatting.AQUA)
                        .append(all.get(i).getValue().displayName()).append(" ")
                        .append(Component.translatable(on ? "os.laptopmod.console.on" : "os.laptopmod.console.off")
                                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
            }
            return;
        }
        // Indices given by the player are 1-based: "2" selects the second entry.
        int idx = Integer.parseInt(args[1]) - 1;
        if (idx < 0 || idx >= all.size()) { fail("redstone.no_such", args[1]); return; }
        boolean now = all.get(idx).getValue().getBlockState().getValue(RedstoneControllerBlock.POWERED);
        // A third argument of "on" or "1" switches the controller on, and any other value switches
        // it off. With no third argument the current state is toggled.
        boolean next = args.length > 2 ? args[2].equalsIgnoreCase("on") || args[2].equals("1") : !now;
        RedstoneControllerBlock.set(level, all.get(idx).getKey(), next);
        say(Component.translatable("os.laptopmod.console.redstone.set", all.get(idx).getValue().displayName(),
                Component.translatable(next ? "os.laptopmod.console.on" : "os.laptopmod.console.off")));
    }

    // ---- lights: names, wanted state and groups ---------------------------------------------
    /** Lamps within 32 blocks, nearest first, then those on the network this machine is plugged into. */
    Map<BlockPos, LampBlock.LampEntity> lamps() {
        Map<BlockPos, LampBlock.LampEntity> out = new LinkedHashMap<>();
        BlockPos center = menu.origin();
        List<LampBlock.LampEntity> near = DeviceNet.around(level, center, ComputerOs.DEVICE_RANGE,
                LampBlock.LampEntity.class);
        // Sorting before insertion makes the LinkedHashMap list the nearest lamps first.
        near.sort(Comparator.comparingDouble(l -> l.getBlockPos().distSqr(center)));
        for (LampBlock.LampEntity l : near)
            if (l.getBlockPos().distSqr(center) <= ComputerOs.DEVICE_RANGE * ComputerOs.DEVICE_RANGE)
                out.put(l.getBlockPos().immutable(), l);
        if (menu.placedPos() != null) {
            DeviceNet.walk(level, menu.placedPos(), p -> {
                // putIfAbsent keeps the nearby entry when both found it
                if (level.getBlockEntity(p) instanceof LampBlock.LampEntity l) out.putIfAbsent(p.immutable(), l);
            }, f -> {});
        }
        return out;
    }

    ListTag lightGroups() {
        // Type 10 selects compound entries; when the key is missing the result is an empty list.
        return os().getList("lightGroups", 10);
    }

    void lightsList() {
        ListTag list = new ListTag();
        lamps().forEach((pos, l) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("pos", pos.asLong());
            e.putString("name", l.displayName().getString());
            // "on" is the state the lamp wants and "lit" is the block's actual state; the two can
            // differ.
            e.putBoolean("on", l.wanted());
            e.putBoolean("lit", l.getBlockState().getValue(LampBlock.LIT));
            e.putInt("watts", l.design().watts());
            list.add(e);
        });
        CompoundTag reply = new CompoundTag();
        reply.put("lamps", list);
        // The groups are copied so the reply does not share a list object with the OS tag.
        reply.put("groups", lightGroups().copy());
        reply("lights_list", reply);
    }

    void lightsSet(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        if (lamps().containsKey(pos)) LampBlock.set(level, pos, in.getBoolean("on"));
        lightsList();
    }

    void lightsAll(CompoundTag in) {
        boolean on = in.getBoolean("on");
        for (BlockPos pos : lamps().keySet()) LampBlock.set(level, pos, on);
        lightsList();
    }

    void lightsGroup(CompoundTag in) {
        ListTag groups = lightGroups();
        int idx = in.getInt("index");
        if (idx >= 0 && idx < groups.size()) {
            Map<BlockPos, LampBlock.LampEntity> reachable = lamps();
            boolean on = in.getBoolean("on");
            // Group members that are not reachable right now are skipped but stay in the stored
            // group.
            for (long p : groups.getCompound(idx).getLongArray("lamps")) {
                BlockPos pos = BlockPos.of(p);
                if (reachable.containsKey(pos)) LampBlock.set(level, pos, on);
            }
        }
        lightsList();
    }

    void lightsRename(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        LampBlock.LampEntity lamp = lamps().get(pos);
        // Unknown positions are ignored. The name is trimmed and then cut to 24 characters.
        if (lamp != null) lamp.rename(clip(in.getString("name").trim(), 24));
        lightsList();
    }

    void lightsGroups(CompoundTag in) {
        ListTag clean = new ListTag();
        for (Tag raw : in.getList("groups", 10)) {
            // Groups beyond MAX_LIGHT_GROUPS are dropped, not rejected.
            if (clean.size() >= ComputerOs.MAX_LIGHT_GROUPS) break;
            // The cast holds because getList with type 10 only yields compound tags.
            CompoundTag g = (CompoundTag) raw;
            CompoundTag c = new CompoundTag();
            String name = clip(g.getString("name").trim(), ComputerOs.MAX_LIGHT_NAME);
            // An empty or all-blank name is stored as "?".
            c.putString("name", name.isEmpty() ? "?" : name);
            // Duplicates are removed before the limit applies, so with a limit of 2 the list [a,
            // a, b] keeps [a, b].
            long[] members = Arrays.stream(g.getLongArray("lamps"))
                    .distinct().limit(ComputerOs.MAX_GROUP_LAMPS).toArray();
            c.putLongArray("lamps", members);
            clean.add(c);
        }
        CompoundTag os = os();
        os.put("lightGroups", clean);
        saveOs(os);
        lightsList();
    }

    void cameraMove(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        // Ignores unloaded positions and positions more than 80 blocks from the player (squared
        // distance over 6400). This is checked before the block entity is looked up.
        if (!level.isLoaded(pos) || pos.distSqr(player.blockPosition()) > 80 * 80.0) return;
        // Unpowered cameras ignore the request.
        if (level.getBlockEntity(pos) instanceof CameraBlock.CameraEntity cam && cam.powered())
            cam.aim(in.getFloat("pan"), in.getFloat("tilt"));
    }

}
