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

/**
 * The robot's menu: a single slot for a drone or a 4×4 grid for other robots, followed by the
 * player's own inventory. The robot's energy, status, current line and selected program ride along
 * through {@link ContainerData}.
 *
 * <p>Two buttons sit on the menu itself — <em>start</em> and <em>stop</em>.
 */
public class RobotMenu extends AbstractContainerMenu {

    /** Statuses, in the order {@link #data} carries them. */
    public static final List<String> STATUS = List.of(
            "empty", "blank", "running", "waiting", "done", "stopped", "error", "paused");

    /**
     * Button ids passed to clickMenuButton; the screen must send these same numbers.
     */
    public static final int START = 0;
    public static final int STOP = 1;

    private final BlockPos pos;
    @Nullable private final RobotBlock.RobotEntity be;
    private final ContainerData data;

    /** A drone has a single slot; any other robot has sixteen. */
    public final boolean drone;

    /**
     * Client side: only the position travels, so there is no block entity and slots and data fall
     * back to local placeholders filled by sync.
     */
    public RobotMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), null);
    }

    public RobotMenu(int id, Inventory inv, BlockPos pos, @Nullable RobotBlock.RobotEntity be) {
        super(ModProgramming.ROBOT_MENU.get(), id);
        this.pos = pos;
        this.be = be;
        // Both sides decide drone from the block at pos, so they build the same slot layout only
        // while both see the same block there.
        this.drone = inv.player.level().getBlockState(pos).getBlock() instanceof RobotBlock robot
                && robot.kind == RobotBlock.Kind.DRONE;

        // The client's placeholder always has 16 slots; a drone menu uses only index 0 of it.
        Container items = be != null ? be.items : new SimpleContainer(RobotBlock.SLOTS);
        if (drone) {
            addSlot(new Slot(items, 0, 8, 18));
        } else {
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    addSlot(new Slot(items, col + row * 4, 8 + col * 18, 18 + row * 18));
                }
            }
        }

        // The player's own inventory — the usual 3×9 plus the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9..35 are the three main rows; 0..8 are the hotbar, added last
                // at y 162.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 104 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, 162));
        }

        // [0] energy/10 to keep it small for syncing, [1] capacity/10,
        // [2] status index, [3] current line, [4] selected slot
        this.data = be == null ? new SimpleContainerData(5) : new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    // Divided by 10 for syncing and multiplied back in energy(), so the last digit
                    // is lost: 12345 shows as 12340.
                    case 0 -> be.energy() / 10;
                    case 1 -> be.kind().capacity / 10;
                    // indexOf gives -1 for a status missing from STATUS; status() then reads it as
                    // "empty".
                    case 2 -> STATUS.indexOf(be.status());
                    case 3 -> be.error() != null ? be.error().line : be.line();
                    default -> be.selected();
                };
            }

            @Override
            public void set(int index, int value) {}

            @Override
            public int getCount() {
                return 5;
            }
        };
        addDataSlots(data);
    }

    /** Charge as 0..1, for the screen's gauge. */
    public float charge() {
        // Zero capacity gives 0 rather than dividing by zero; 500 of 1000 gives 0.5.
        return data.get(1) <= 0 ? 0 : data.get(0) / (float) data.get(1);
    }

    public int energy() {
        return data.get(0) * 10;
    }

    public String status() {
        int index = data.get(2);
        return index >= 0 && index < STATUS.size() ? STATUS.get(index) : "empty";
    }

    /** The error's line if there is an error, otherwise the current line. */
    public int line() {
        return data.get(3);
    }

    public int selected() {
        return data.get(4);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server has a block entity, so on the client every click is refused here.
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

        // The robot's slots come first (1 or 16), then the player's 36.
        int brain = drone ? 1 : RobotBlock.SLOTS;
        if (index < brain) {
            // out of the robot — into the player's inventory, hotbar first
            if (!moveItemStackTo(stack, brain, brain + 36, true)) return ItemStack.EMPTY;
        } else if (brain > 0) {
            // into the robot
            if (!moveItemStackTo(stack, 0, brain, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning a copy of the original stack signals that something moved; EMPTY signals that
        // nothing did.
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 squared, so the player must be within 8 blocks of the block's centre.
        return player.level().getBlockState(pos).getBlock() instanceof RobotBlock
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64
                && (be == null || !be.isRemoved());
    }
}
