package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.net.DeviceListPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the cable-linked device list for the terminal: walks the network
 * ({@link DeviceNet}) and reports every device found, with live state.
 * Monitor wing blocks are skipped (they are part of their screen, not devices
 * of their own).
 */
public final class NetworkDevices {
    private NetworkDevices() {}

    /** Translation key prefix for the device lines. */
    private static final String KEY = "gui.laptopmod.terminal.dev.";

    /** Hard cap so a pathological mega-network cannot bloat a sync packet. */
    private static final int MAX = 512;

    /** A finished entry plus its group, so {@link #of} can sort by group. */
    private record Sorted(int group, DeviceListPayload.Entry entry) {}

    /**
     * The reachable devices, grouped so same-kind devices sit next to each
     * other in the client list: computers (0), power boxes and terminals (1),
     * chargers (2), networking (3), monitors and peripherals (4), lamps (5),
     * cameras and smart-home/redstone devices (6), everything else (7). Order
     * within a group follows the walk.
     */
    public static List<DeviceListPayload.Entry> of(Level level, BlockPos start) {
        List<Sorted> out = new ArrayList<>();
        DeviceNet.walk(level, start,
                p -> {
                    // Once MAX entries exist the walk still finishes, but nothing more is added.
                    if (out.size() >= MAX) return;
                    BlockState s = level.getBlockState(p);
                    Block b = s.getBlock();
                    // Wings are skipped before the cap check's count grows, so they never use up
                    // entries.
                    if (b instanceof MonitorWingBlock) return;
                    out.add(describe(level, p, s, level.getBlockEntity(p)));
                },
                q -> {});
        // List.sort is stable, so devices within one group keep their walk order.
        out.sort(java.util.Comparator.comparingInt(Sorted::group));
        List<DeviceListPayload.Entry> list = new ArrayList<>(out.size());
        for (Sorted s : out) list.add(s.entry());
        return list;
    }

    private static Component t(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    private static Sorted describe(Level level, BlockPos p, BlockState state, BlockEntity be) {
        Block b = state.getBlock();
        Component name = be instanceof NamedDeviceEntity n ? n.displayName() : b.getName();
        Component info = Component.empty();
        byte st = 0; // 0 none/idle, 1 on, 2 off, 3 alert
        int group = 7;

        // Branches are tested in order and the first match wins. Anything unmatched stays in group
        // 7 with empty info and state 0.
        if (be instanceof LaptopBlockEntity lap) {
            group = 0;
            ItemStack comp = lap.getComputer();
            // An empty computer slot keeps the block's own name.
            if (!comp.isEmpty()) name = comp.getHoverName();
            boolean on = lap.isRunning();
            st = (byte) (on ? 1 : 2);
            Component power = on ? t("on_watts", lap.gridWatts()) : t("off");
            if (lap.isServer() && !comp.isEmpty()) {
                int used = LaptopStorage.usedItems(comp);
                int cap = LaptopStorage.capacity(LaptopStorage.readParts(comp));
                info = t("server", power, used, cap, LaptopStorage.percent(used, cap));
                // Alert at 95% full or more. The long products avoid int overflow on large counts.
                // For example, used 95 and cap 100 gives 9500 >= 9500. A zero capacity never
                // alerts.
                if (cap > 0 && (long) used * 100 >= (long) cap * 95) st = 3;
            } else {
                info = comp.isEmpty() ? t("empty") : power;
            }
        } else if (be instanceof PowerBoxBlock.PowerBoxEntity pb) {
            group = 1;
            if (pb.producer()) {
                info = t("producing", pb.made, pb.peak());
                st = (byte) (pb.made > 0 ? 1 : 2);
            } else {
                int cur = pb.energy.getEnergyStored(), max = pb.energy.getMaxEnergyStored();
                int pct = LaptopStorage.percent(cur, max);
                info = t("stored", cur, max, pct);
                // A store at 10% or less is an alert, even though it may still hold energy.
                st = (byte) (pct <= 10 ? 3 : 1);
            }
        } else if (be instanceof TerminalBlock.TerminalEntity) {
            group = 1;
        } else if (be instanceof ChargerBlockEntity ch) {
            group = 2;
            info = ch.rate > 0 ? t("charging", ch.rate) : t("idle");
            st = (byte) (ch.rate > 0 ? 1 : 2);
        } else if (be instanceof RouterBlock.RouterEntity r) {
            group = 3;
            // Payment is checked before power, so an unpaid router reads unpaid whether or not it
            // is powered.
            info = !r.paid() ? t("router_unpaid")
                    : r.powered() ? t("router_paid", r.daysLeft())
                    : t("no_power");
            // The state comes from active() alone, separately from the info text chosen above.
            st = (byte) (r.active() ? 1 : 3);
        } else if (be instanceof ModemBlock.ModemBlockEntity) {
            group = 3;
            ModemBlock.Link link = ModemBlock.link(level, p);
            // The key comes from the enum name: NO_POWER gives
            // "gui.laptopmod.terminal.dev.modem_no_power". Renaming a Link constant changes the
            // key.
            info = t("modem_" + link.name().toLowerCase(java.util.Locale.ROOT));
            st = (byte) (link == ModemBlock.Link.ONLINE ? 1 : 3);
        } else if (b instanceof PrivateNetworkBlock) {
            group = 3;
        } else if (b instanceof MonitorBlock) {
            group = 4;
            boolean powered = state.getValue(MonitorBlock.POWERED);
            info = powered ? t("screen_on") : t("off");
            st = (byte) (powered ? 1 : 2);
        } else if (b instanceof PeripheralBlock) {
            group = 4;
        } else if (be instanceof LampBlock.LampEntity lamp) {
            group = 5;
            boolean lit = state.getValue(LampBlock.LIT);
            info = lit ? t("lit", lamp.design().watts())
                    : lamp.wanted() ? t("no_power") // wanted on but starved
                    : t("off");
            st = (byte) (lit ? 1 : lamp.wanted() ? 3 : 2);
        } else if (be instanceof CameraBlock.CameraEntity cam) {
            group = 6;
            info = cam.powered() ? t("recording", 4) : t("no_power");
            st = (byte) (cam.powered() ? 1 : 3);
        } else if (be instanceof com.ralberen.laptopmod.smarthome.HubBlock.HubEntity hub) {
            group = 3;
            info = hub.powered() ? t("hub", hub.rules().size()) : t("no_power");
            st = (byte) (hub.powered() ? 1 : 3);
        } else if (be instanceof com.ralberen.laptopmod.smarthome.SensorBlock.SensorEntity sen) {
            group = 6;
            // The sensor's reading is its info line.
            info = sen.reading();
            st = (byte) (sen.active() ? 1 : 2);
        } else if (b instanceof com.ralberen.laptopmod.smarthome.ActuatorBlock ac
                && be instanceof com.ralberen.laptopmod.smarthome.ActuatorBlock.ActuatorEntity dev) {
            group = 6;
            boolean on = state.getValue(com.ralberen.laptopmod.smarthome.ActuatorBlock.ON);
            // A switched-on actuator that needs power but is not fed reads "no power".
            boolean starved = on && ac.kind.needsPower() && !dev.fed();
            info = starved ? t("no_power") : on ? t("on") : t("off");
            st = (byte) (starved ? 3 : on ? 1 : 2);
        } else if (b instanceof RedstoneControllerBlock) {
            group = 6;
            boolean on = state.getValue(RedstoneControllerBlock.POWERED);
            info = on ? t("on") : t("off");
            st = (byte) (on ? 1 : 2);
        }
        // Store an immutable copy of p so the entry's position cannot change later if p is
        // mutable.
        return new Sorted(group, new DeviceListPayload.Entry(p.immutable(), BuiltInRegistries.BLOCK.getKey(b), name, info, st));
    }
}
