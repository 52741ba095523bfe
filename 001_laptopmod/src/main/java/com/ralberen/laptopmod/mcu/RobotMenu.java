/*
 * Builds the inventory screen for a robot block, where the server passes the block entity and the
 * client reads only the block position from the network buffer. Without an entity, the cargo slots
 * sit on an empty 16-slot container and the five readout values come from a SimpleContainerData.
 * The menu's slot and data sync then fills both from the server. The accessor methods turn those
 * five ints back into charge, energy, status, line and selected slot. Start and stop buttons reach
 * the entity only on the side that holds one.
 */
package com.ralberen.laptopmod.mcu;

import com.ralberen.laptopmod.registry.ModProgramming;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The robot's inventory page (16 cargo slots, none on a drone, plus the player's) and a readout
 *  of the program's state. */
public class RobotMenu extends AbstractContainerMenu {

    /** Button ids the page sends back. */
    public static final int START = 0, STOP = 1;
    /** Robot statuses in the order the readout expects. */
    public static final List<String> STATUS = List.of("empty", "blank", "running", "waiting", "done", "stopped", "error");

    private final BlockPos pos;
    @Nullable private final RobotBlock.RobotEntity be;
    /**
     * Five synced ints: energy/10, capacity/10, status index, current line (or the error's line
     * when an error is set) and selected slot.
     */
    private final ContainerData data;
    /** Drone: no cargo slots. */
    public final boolean drone;

    /**
     * Client-side constructor: with no block entity, every value shown comes through the menu
     * sync.
     */
    public RobotMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null);
    }

    public RobotMenu(int id, Inventory inv, BlockPos pos, @Nullable RobotBlock.RobotEntity be) {
        super(ModProgramming.ROBOT_MENU.get(), id);
        this.pos = pos;
        this.be = be;
        // Read from the block state in the player's own level, so both sides compute the same slot
        // layout without syncing the flag.
        drone = inv.player.level().getBlockState(pos).getBlock() instanceof RobotBlock r
                && r.kind == RobotBlock.Kind.DRONE;
        Container items = be != null ? be.items : new SimpleContainer(16);
        if (!drone) {
            // the 16 cargo slots, in four rows (no slots at all on a drone)
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 4; c++) addSlot(new Slot(items, c + r * 4, 8 + c * 18, 18 + r * 18));
        }
        // player inventory + hotbar
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 104 + r * 18));
        // Player slots start at menu index 16, or at 0 on a drone, which is the split
        // quickMoveStack relies on.
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 162));

        // Energy and capacity are sent divided by 10, so energy() loses the last digit: 1234 reads
        // back as 1230.
        data = be == null ? new SimpleContainerData(5) : new ContainerData() {
            @Override public int get(int i) {
                return switch (i) {
                    case 0 -> be.energy() / 10;
                    case 1 -> be.kind().capacity / 10;
                    case 2 -> STATUS.indexOf(be.status());
                    case 3 -> be.error() != null ? be.error().line : be.line();
                    default -> be.selected();
                };
            }
            // Writes are ignored because on this side every value is read live from the entity.
            @Override public void set(int i, int v) { }
            @Override public int getCount() { return 5; }
        };
        addDataSlots(data);
    }

    /** Battery charge, 0–1. */
    public float charge() { int cap = data.get(1); return cap <= 0 ? 0 : (float) data.get(0) / cap; }
    public int energy() { return data.get(0) * 10; }
    /**
     * An unknown status gives indexOf -1, which this maps to "empty".
     */
    public String status() { int i = data.get(2); return i >= 0 && i < STATUS.size() ? STATUS.get(i) : "empty"; }
    public int line() { return data.get(3); }
    /** The robot's selected slot. */
    public int selected() { return data.get(4); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client be is null, so the button is refused there.
        if (be == null || !be.mayUse(player)) return false;
        if (id == START) be.restart();
        else if (id == STOP) be.stopProgram();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // n is the cargo slot count, and the 36 player slots occupy n to n+35.
        int n = drone ? 0 : 16;
        if (index < n) {
            // Cargo goes into the player slots, filled from the end first.
            if (!moveItemStackTo(stack, n, n + 36, true)) return ItemStack.EMPTY;
        } else if (n <= 0 || !moveItemStackTo(stack, 0, n, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // The returned copy of the original stack tells the caller that something moved.
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 squared, so the player must stay within 8 blocks of the block centre.
        return player.level().getBlockState(pos).getBlock() instanceof RobotBlock
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64
                && (be == null || !be.isRemoved());
    }
}
