/*
 * Every tenth broadcastChanges call on the server scans the power network at pos and packs the
 * results into a block of 20 DataSlots, which the accessors unpack on the client. Counts take one
 * slot and are clamped to 0xFFFF when written. Totals take two slots that together carry a value
 * clamped to 0..2^31-1. The device list travels separately in a DeviceListPayload, is sent only
 * when it differs from the last one, and is stored client-side through setDevices. The menu has no
 * item slots and stays open while the terminal block is within 8 blocks.
 */
package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.block.NetworkDevices;
import com.ralberen.laptopmod.block.PowerStats;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.net.DeviceListPayload;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Power-only view of the network. Holds no slots and overrides {@link #quickMoveStack}
 * to nothing: the Terminal only reports power statistics and the device list.
 */
public class TerminalMenu extends AbstractContainerMenu {
  // Indices into one block of 20 DataSlots; wide values take two slots.
  public static final int PRODUCERS = 0;
  /**
   * MADE occupies indices 1 and 2, so the next single field starts at 3.
   */
  public static final int MADE = 1;            // wide  [2]
  public static final int UPS = 3;
  /**
   * STORED uses 4 and 5, and CAPACITY uses 6 and 7.
   */
  public static final int STORED = 4, CAPACITY = 6;
  public static final int CHARGERS = 8, CHARGING = 9, CHARGE_RATE = 10;
  public static final int COMPUTERS = 11, RUNNING = 12;
  /**
   * WATTS is also wide and fills 13 and 14, which is why DEVICES starts at 15.
   */
  public static final int WATTS = 13;
  public static final int DEVICES = 15;
  public static final int PEAK = 16;           // wide  [2]
  public static final int SOLAR = 18;          // solar panels
  public static final int EXPORT = 19;         // 0/1: this terminal's exporting flag
  /**
   * FIELDS matches the length of the data array.
   */
  public static final int FIELDS = 20;

  private final BlockPos pos;
  /** One slot per value, two for wide values. */
  private final DataSlot[] data = new DataSlot[20];
  private final Player player;
  /**
   * Starting at 99 means the first server broadcast increments the counter to 100, which is at
   * least 10, so the first scan happens at once.
   */
  private int ticks = 99;

  /** The network's devices, client-side; see {@link DeviceListPayload}. */
  private List<DeviceListPayload.Entry> deviceList = List.of();

  public List<DeviceListPayload.Entry> deviceList() {
    return deviceList;
  }

  public void setDevices(List<DeviceListPayload.Entry> devices) {
    deviceList = devices;
  }

  public TerminalMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
    this(id, inv, buf.readBlockPos());
  }

  public TerminalMenu(int id, Inventory inv, BlockPos pos) {
    super(ModMenus.TERMINAL.get(), id);
    this.pos = pos;
    this.player = inv.player;
    for (int i = 0; i < data.length; i++) addDataSlot(data[i] = DataSlot.standalone());
  }

  /**
   * Worked example: 70000 is stored as a low slot of 4464 and a high slot of 1, and 4464 | (1 <<
   * 16) reads back as 70000. Masking each half drops any sign bits a slot value may carry.
   */
  private int wide(int field) {
    // 31-bit value split over two 16-bit slots, low half first.
    return (data[field].get() & 0xFFFF) | ((data[field + 1].get() & 0xFFFF) << 16);
  }

  private void putWide(int field, long v) {
    // Clamping turns a negative value into 0 and caps large totals at 2^31-1, so the high half is
    // at most 0x7FFF and wide() never yields a negative int.
    v = Math.max(0L, Math.min(v, (1L << 31) - 1));
    data[field].set((int) (v & 0xFFFF));
    data[field + 1].set((int) (v >>> 16));
  }

  public int producers() {
    return data[PRODUCERS].get() & 0xFFFF;
  }

  public int solarPanels() {
    return data[SOLAR].get() & 0xFFFF;
  }

  /** Whether the terminal at this position is exporting. */
  public boolean exporting() {
    // The value is only ever 0 or 1, written by scan.
    return data[EXPORT].get() != 0;
  }

  public int made() {
    return wide(MADE);
  }

  public int peak() {
    return wide(PEAK);
  }

  public int upsUnits() {
    return data[UPS].get() & 0xFFFF;
  }

  public int stored() {
    return wide(STORED);
  }

  public int capacity() {
    return wide(CAPACITY);
  }

  public int chargers() {
    return data[CHARGERS].get() & 0xFFFF;
  }

  public int charging() {
    return data[CHARGING].get() & 0xFFFF;
  }

  public int chargeRate() {
    return data[CHARGE_RATE].get() & 0xFFFF;
  }

  public int computers() {
    return data[COMPUTERS].get() & 0xFFFF;
  }

  public int running() {
    return data[RUNNING].get() & 0xFFFF;
  }

  public int watts() {
    return wide(WATTS);
  }

  public int devices() {
    return data[DEVICES].get() & 0xFFFF;
  }

  @Override
  public void broadcastChanges() {
    // Rescan every 10 broadcasts, server-side only.
    if (!player.level().isClientSide && ++ticks >= 10) {
      ticks = 0;
      scan();
    }
    super.broadcastChanges();
  }

  private void scan() {
    Level level = player.level();
    PowerStats st = PowerStats.of(level, pos);
    // 16-bit fields saturate rather than wrap.
    data[PRODUCERS].set(Math.min(0xFFFF, st.producers()));
    data[SOLAR].set(Math.min(0xFFFF, st.solarPanels));
    data[UPS].set(Math.min(0xFFFF, st.upsUnits));
    data[CHARGERS].set(Math.min(0xFFFF, st.chargers));
    data[CHARGING].set(Math.min(0xFFFF, st.charging));
    data[CHARGE_RATE].set(Math.min(0xFFFF, st.chargeRate));
    data[COMPUTERS].set(Math.min(0xFFFF, st.computers));
    data[RUNNING].set(Math.min(0xFFFF, st.running));
    data[DEVICES].set(Math.min(0xFFFF, st.devices));
    // The flag is 0 when the block at pos is not a TerminalEntity.
    data[EXPORT].set(level.getBlockEntity(pos) instanceof TerminalBlock.TerminalEntity t && t.exporting() ? 1 : 0);
    putWide(MADE, st.made);
    putWide(PEAK, st.peak);
    putWide(WATTS, st.watts);
    putWide(STORED, st.stored);
    putWide(CAPACITY, st.capacity);
    // The device list is only sent when it changed.
    List<DeviceListPayload.Entry> found = NetworkDevices.of(level, pos);
    // List equality compares the entries, so an unchanged network sends no packet.
    if (!found.equals(deviceList)) {
      deviceList = found;
      if (player instanceof ServerPlayer sp) {
        PacketDistributor.sendToPlayer(sp,
            new DeviceListPayload(containerId, found));
      }
    }
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    return ItemStack.EMPTY; // no slots, no shift-click transfers
  }

  @Override
  public boolean stillValid(Player player) {
    // Both the block type and a squared distance of at most 64 are checked, measured to the block
    // centre.
    return player.level().getBlockState(pos).is(ModBlocks.TERMINAL.get())
        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 8 * 8;
  }
}
