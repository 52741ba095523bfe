/*
 * Builds the device list a terminal shows for its cable network. of walks the network from the
 * start position with DeviceNet.walk, and describe turns each block it reaches into a group number
 * plus an entry holding a name, an info text and a status byte. The list is then sorted by group,
 * and the group numbers are dropped. Status 1 marks on, lit, online or charging devices; 2 marks
 * off or idle ones; 3 marks warnings such as no power, low storage or unpaid; and 0 means no
 * status.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.net.DeviceListPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The devices a terminal can reach over its cable network, grouped by kind for the
 * terminal's list: computers, power, chargers, networking, displays, lamps, others.
 */
public final class NetworkDevices {
    /**
     * Prefix for every translation key built by t, so t("off") becomes this prefix followed by
     * "off".
     */
    private static final String KEY = "gui.laptopmod.terminal.dev.";

    /**
     * The group is used only as the sort key and is removed before the list is returned.
     */
    private record Sorted(int group, DeviceListPayload.Entry entry) {}

    public static List<DeviceListPayload.Entry> of(Level level, BlockPos start) {
        List<Sorted> out = new ArrayList<>();
        DeviceNet.walk(level, start, p -> {
            // Caps the list at 512 entries, so any position reached after that is ignored.
            if (out.size() >= 512) return;
            BlockState state = level.getBlockState(p);
            if (state.getBlock() instanceof MonitorWingBlock) return; // wings are part of their monitor
            Sorted s = describe(level, p, state, level.getBlockEntity(p));
            out.add(s);
        }, q -> {});
        out.sort(Comparator.comparingInt(Sorted::group)); // stable: walk order is kept inside a group
        List<DeviceListPayload.Entry> list = new ArrayList<>(out.size());
        for (Sorted s : out) list.add(s.entry());
        return list;
    }

    /**
     * Shorthand for a translatable component under KEY, with the given format arguments.
     */
    private static net.minecraft.network.chat.Component t(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable(KEY + key, args);
    }

    /**
     * The branches are checked in order and the first match wins, so the block-entity checks come
     * before the block-class checks. A block that matches none of them lands in group 7 with empty
     * info and status 0.
     */
    private static Sorted describe(Level level, BlockPos p, BlockState state, BlockEntity be) {
        Block block = state.getBlock();
        // The default name comes from a NamedDeviceEntity, or else from the block itself. A
        // computer branch may replace it below.
        Component name = be instanceof NamedDeviceEntity n ? n.displayName() : block.getName();
        Component info = net.minecraft.network.chat.Component.empty();
        byte st = 0;
        int group;

        if (be instanceof LaptopBlockEntity c) {
            group = 0;
            ItemStack computer = c.getComputer();
            // A laptop holding a computer item is listed under that item's hover name.
            if (!computer.isEmpty()) name = computer.getHoverName();
            boolean on = c.isRunning();
            st = on ? (byte) 1 : (byte) 2;
            var power = on ? t("on_watts", c.gridWatts()) : t("off");
            if (c.isServer() && !computer.isEmpty()) {
                int used = LaptopStorage.usedItems(computer);
                int cap = LaptopStorage.capacity(LaptopStorage.readParts(computer));
                info = t("server", power, used, cap, LaptopStorage.percent(used, cap));
                // Flags a server at 95% full or more. The products are taken in long so that large
                // capacities cannot overflow int. For example, 95 used of 100 gives 9500 >= 9500,
                // so the status is 3. Requiring cap > 0 means a zero-capacity server is never
                // flagged.
                if (cap > 0 && used * 100L >= cap * 95L) st = 3;
            } else {
                info = computer.isEmpty() ? t("empty") : power;
            }
        } else if (be instanceof PowerBoxBlock.PowerBoxEntity box) {
            group = 1;
            if (box.producer()) {
                info = t("producing", box.made, box.peak());
                st = box.made > 0 ? (byte) 1 : (byte) 2;
            } else {
                int have = box.energy.getEnergyStored();
                int max = box.energy.getMaxEnergyStored();
                int pct = LaptopStorage.percent(have, max);
                info = t("stored", have, max, pct);
                // Flags a storage box at or below 10%. For example, a pct of 10 gives status 3,
                // while 11 gives status 1.
                st = pct <= 10 ? (byte) 3 : (byte) 1;
            }
        } else if (be instanceof TerminalBlock.TerminalEntity) {
            // A terminal is grouped with power devices and gets no info or status.
            group = 1;
        } else if (be instanceof ChargerBlockEntity charger) {
            group = 2;
            info = charger.rate > 0 ? t("charging", charger.rate) : t("idle");
            st = charger.rate > 0 ? (byte) 1 : (byte) 2;
        } else if (be instanceof RouterBlock.RouterEntity router) {
            group = 3;
            info = router.active() ? t("router_paid", router.daysLeft()) : t("router_unpaid");
            st = router.active() ? (byte) 1 : (byte) 3;
        } else if (be instanceof ModemBlock.ModemBlockEntity) {
            group = 3;
            ModemBlock.Link link = ModemBlock.link(level, p);
            // The key comes from the link's enum name in lower case, so ONLINE becomes
            // "modem_online".
            info = t("modem_" + link.name().toLowerCase(Locale.ROOT));
            st = link == ModemBlock.Link.ONLINE ? (byte) 1 : (byte) 3;
        } else if (block instanceof PrivateNetworkBlock) {
            group = 3;
        } else if (block instanceof MonitorBlock) {
            group = 4;
            boolean on = state.getValue(MonitorBlock.POWERED);
            info = on ? t("screen_on") : t("off");
            st = on ? (byte) 1 : (byte) 2;
        } else if (block instanceof PeripheralBlock) {
            group = 4;
        } else if (be instanceof LampBlock.LampEntity lamp) {
            group = 5;
            boolean lit = state.getValue(LampBlock.LIT);
            // An unlit lamp that is still wanted reports no power with status 3. An unlit lamp
            // that is not wanted is simply off with status 2.
            info = lit ? t("lit", lamp.design().watts())
                    : lamp.wanted() ? t("no_power") : t("off");
            st = lit ? (byte) 1
                    : lamp.wanted() ? (byte) 3 : (byte) 2;
        } else if (be instanceof CameraBlock.CameraEntity cam) {
            group = 6;
            info = cam.powered() ? t("recording", 4) : t("no_power");
            st = cam.powered() ? (byte) 1 : (byte) 3;
        } else if (block instanceof RedstoneControllerBlock) {
            group = 6;
            boolean on = state.getValue(RedstoneControllerBlock.POWERED);
            info = on ? t("on") : t("off");
            st = on ? (byte) 1 : (byte) 2;
        } else {
            group = 7;
        }
        // immutable() copies p if it is a mutable position, so the stored entry keeps its own
        // coordinates.
        return new Sorted(group, new DeviceListPayload.Entry(
                p.immutable(), BuiltInRegistries.BLOCK.getKey(block), name, info, st));
    }

    private NetworkDevices() {}
}
