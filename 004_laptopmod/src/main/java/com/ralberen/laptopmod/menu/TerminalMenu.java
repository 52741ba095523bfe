/*
 * Menu for a terminal block that walks the device network reachable from the terminal's position
 * and shows totals on the client. On the server, every tenth broadcastChanges call runs scan,
 * which counts solar panels, UPS units, chargers, computers and devices, sums energy and watts,
 * and writes the results into fourteen standalone data slots that the menu sync carries to the
 * client. Counts are clamped to 16 bits. Stored and capacity energy each span two slots, split by
 * putWide and rejoined by wide. The server list travels separately as a ServerListPayload, sent
 * only when it differs from the last list.
 */
package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.block.ChargerBlockEntity;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.PowerBoxBlock;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.net.ServerListPayload;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds no item slots; all of its state reaches the client through the data slots or the server
 * list.
 */
public class TerminalMenu extends AbstractContainerMenu {

    // Data slot indices, each slot holding 16 bits; STORED and CAPACITY span two slots.
    public static final int SOLAR = 0, MADE = 1, UPS = 2, STORED = 3, CAPACITY = 5; // FE, two slots
    public static final int CHARGERS = 7, CHARGING = 8, CHARGE_RATE = 9;
    public static final int COMPUTERS = 10, RUNNING = 11, WATTS = 12, DEVICES = 13;
    /**
     * FIELDS is both the slot count and the size of scan's counts array, so every index above must
     * stay below it; CAPACITY uses slots 5 and 6.
     */
    public static final int FIELDS = 14;

    private final BlockPos pos;
    private final DataSlot[] data = new DataSlot[FIELDS];
    private final Player player;
    /**
     * Starts at 99 so the first server-side broadcastChanges pushes it to 100 and scans at once,
     * instead of waiting ten calls.
     */
    private int ticks = 99;
    /**
     * Last server list sent or received; it starts empty, so a network with no servers never sends
     * a payload.
     */
    private List<ServerListPayload.Entry> servers = List.of();

    /**
     * Builds the menu from the opening buffer, which carries only the terminal's position.
     */
    public TerminalMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos());
    }

    public TerminalMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.TERMINAL.get(), id);
        this.pos = pos;
        this.player = inv.player;
        // Registers the slots in index order so both sides agree on which slot holds which field.
        for (int i = 0; i < FIELDS; i++) addDataSlot(data[i] = DataSlot.standalone());
    }

    /**
     * Rejoins a value split by putWide, with the low 16 bits from field and the high bits from
     * field+1. For 100000 the slots hold 34464 and 1, and 34464 | 1 << 16 gives 100000 again.
     */
    private int wide(int field) {
        return (data[field].get() & 0xFFFF) | ((data[field + 1].get() & 0xFFFF) << 16);
    }

    /**
     * Clamps to 0..Integer.MAX_VALUE before splitting, so the high slot never exceeds 0x7FFF and
     * wide never returns a negative number; a negative sum reads as 0.
     */
    private void putWide(int field, long value) {
        int v = (int) Math.min(Integer.MAX_VALUE, Math.max(0, value));
        data[field].set(v & 0xFFFF);
        data[field + 1].set(v >>> 16);
    }

    /**
     * Each getter masks to the low 16 bits, giving a value from 0 to 65535.
     */
    public int solarPanels() { return data[SOLAR].get() & 0xFFFF; }
    public int made() { return data[MADE].get() & 0xFFFF; }
    public int upsUnits() { return data[UPS].get() & 0xFFFF; }
    public int stored() { return wide(STORED); }
    public int capacity() { return wide(CAPACITY); }
    public int chargers() { return data[CHARGERS].get() & 0xFFFF; }
    public int charging() { return data[CHARGING].get() & 0xFFFF; }
    public int chargeRate() { return data[CHARGE_RATE].get() & 0xFFFF; }
    public int computers() { return data[COMPUTERS].get() & 0xFFFF; }
    public int running() { return data[RUNNING].get() & 0xFFFF; }
    public int watts() { return data[WATTS].get() & 0xFFFF; }
    public int devices() { return data[DEVICES].get() & 0xFFFF; }

    public List<ServerListPayload.Entry> servers() { return servers; }

    public void setServers(List<ServerListPayload.Entry> servers) { this.servers = servers; }

    @Override
    public void broadcastChanges() {
        // Scans only on the server; the client just receives the slot values.
        if (!player.level().isClientSide && ++ticks >= 10) {
            ticks = 0;
            scan();
        }
        super.broadcastChanges();
    }

    private void scan() {
        Level level = player.level();
        // Indexed by the same field constants as data; these arrays and the one-element watts
        // array let the lambda update totals it could not update as plain captured locals.
        int[] counts = new int[FIELDS];
        long[] sums = new long[3]; // FE made, FE stored, FE capacity
        int[] watts = {0};
        List<ServerListPayload.Entry> found = new ArrayList<>();
        DeviceNet.walk(level, pos, p -> {
            // Every position the walk visits counts as a device, whatever its block entity.
            counts[DEVICES]++;
            BlockEntity be = level.getBlockEntity(p);
            if (be instanceof PowerBoxBlock.PowerBoxEntity power) {
                // Solar boxes add their output to the made total; other power boxes count their
                // units and add their stored and maximum energy.
                if (power.solar()) {
                    counts[SOLAR]++;
                    sums[0] += power.made;
                } else {
                    counts[UPS] += power.units();
                    sums[1] += power.energy.getEnergyStored();
                    sums[2] += power.energy.getMaxEnergyStored();
                }
            } else if (be instanceof ChargerBlockEntity charger) {
                counts[CHARGERS]++;
                // Only chargers with a positive rate count as charging, and only their rates are
                // summed.
                if (charger.rate > 0) {
                    counts[CHARGING]++;
                    counts[CHARGE_RATE] += charger.rate;
                }
            } else if (be instanceof LaptopBlockEntity computer) {
                Item held = computer.getComputer().getItem();
                // A laptop entity holding something other than a ComputerItem is not counted as a
                // computer.
                if (held instanceof ComputerItem item) {
                    counts[COMPUTERS]++;
                    boolean running = computer.isRunning();
                    if (running) {
                        counts[RUNNING]++;
                        // Only running computers add to the watts total.
                        watts[0] += computer.gridWatts();
                    }
                    // List every server in the network, up to the payload's cap.
                    if (item.kind == ComputerKind.SERVER && found.size() < ServerListPayload.MAX_ENTRIES) {
                        var parts = LaptopStorage.readParts(computer.getComputer());
                        // Copies the walk's position with immutable so the stored entry does not
                        // change if the walk reuses that position object.
                        found.add(new ServerListPayload.Entry(p.immutable(),
                                LaptopStorage.usedItems(computer.getComputer()),
                                LaptopStorage.capacity(parts), running));
                    }
                }
            }
        }, v -> { });
        // Clamps each plain count to 0xFFFF so it fits one slot; 70000 devices would show as
        // 65535.
        for (int f : new int[] {SOLAR, UPS, CHARGERS, CHARGING, COMPUTERS, RUNNING, DEVICES})
            data[f].set(Math.min(0xFFFF, counts[f]));
        data[MADE].set((int) Math.min(0xFFFF, sums[0]));
        data[CHARGE_RATE].set(Math.min(0xFFFF, counts[CHARGE_RATE]));
        data[WATTS].set(Math.min(0xFFFF, watts[0]));
        // Energy sums can exceed 16 bits, so they go through putWide.
        putWide(STORED, sums[1]);
        putWide(CAPACITY, sums[2]);
        // Resend the server list only when it changed.
        if (!found.equals(servers)) {
            servers = found;
            // Only a ServerPlayer can be sent a packet; the payload carries containerId so the
            // client can ignore it if another menu is open.
            if (player instanceof ServerPlayer sp) {
                PacketDistributor.sendToPlayer(sp, new ServerListPayload(containerId, found));
            }
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the terminal block is gone or the player is more than 8 blocks (64
        // squared) from its centre.
        return player.level().getBlockState(pos).is((Block) ModBlocks.TERMINAL.get())
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
