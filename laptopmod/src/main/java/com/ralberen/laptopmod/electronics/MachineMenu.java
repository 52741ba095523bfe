package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.registry.ModElectronics;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Shared chip-fab machine menu, dispatched by the block type marshalled
 * through the extra-data hook. Slot layout is per machine: two recipe inputs
 * and two outputs, or a gauge-only air filter with no slots. The progress
 * bar, the problem warning and the clean-air state are synced
 * {@link DataSlot}s computed on the server.
 */
public class MachineMenu extends AbstractContainerMenu {
    // On the client there is no block entity; the menu is built with null.
    private final BlockPos pos;
    public final MachineBlock.Type type;
    @Nullable
    private final MachineBlock.Entity be;

    /**
     * Both sides add these in the same order, which is how values are matched up. Vanilla syncs
     * data slots as shorts, so values must fit in 16 bits.
     */
    private final DataSlot progress = DataSlot.standalone();
    private final DataSlot total = DataSlot.standalone();
    /** {@link MachineBlock.Entity#problem} — 0 ok, 1 unpowered, 2 no output space. */
    private final DataSlot problem = DataSlot.standalone();
    private final DataSlot clean = DataSlot.standalone();

    /** Client constructor: the buffer carries {@code [pos][type ordinal]}. */
    public MachineMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads in the order MachineBlock.useWithoutItem writes.
        this(id, inv, buf.readBlockPos(), MachineBlock.Type.values()[buf.readVarInt()], null);
    }

    public MachineMenu(int id, Inventory inv, BlockPos pos, MachineBlock.Type type, @Nullable MachineBlock.Entity be) {
        super(ModElectronics.MACHINE_MENU.get(), id);
        this.pos = pos;
        this.type = type;
        this.be = be;

        // The client uses a blank container of the same size. Slot contents arrive through menu
        // sync by index.
        Container items = be != null ? be.items : new SimpleContainer(MachineBlock.Entity.SLOTS);
        // Machine slots come first, so menu indices 0..3 equal container indices IN_A..OUT_B.
        if (type != MachineBlock.Type.AIR_FILTER) {
            addSlot(input(items, MachineBlock.Entity.IN_A, 44, 35));
            addSlot(input(items, MachineBlock.Entity.IN_B, 44, 57));
            addSlot(output(items, MachineBlock.Entity.OUT_A, 116, 35));
            addSlot(output(items, MachineBlock.Entity.OUT_B, 116, 57));
        }
        for (int r = 0; r < 3; r++) {
            // Player main inventory uses inventory indices 9..35, followed by the hotbar 0..8.
            // That gives 36 player slots starting at machineSlots().
            for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 96 + r * 18));
        }
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 154));

        addDataSlot(progress);
        addDataSlot(total);
        addDataSlot(problem);
        addDataSlot(clean);
    }

    private Slot input(Container c, int index, int x, int y) {
        return new Slot(c, index, x, y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return MachineRecipes.accepts(type, index, stack);
            }
        };
    }

    private Slot output(Container c, int index, int x, int y) {
        return new Slot(c, index, x, y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false; // output-only
            }
        };
    }

    private int machineSlots() {
        return type == MachineBlock.Type.AIR_FILTER ? 0 : MachineBlock.Entity.SLOTS;
    }

    @Override
    public void broadcastChanges() {
        // be is null only on the client, so this copying runs on the server alone.
        if (be != null) {
            progress.set(be.progress);
            total.set(be.total);
            problem.set(be.problem);
            clean.set(MachineBlock.cleanAir(be.getLevel(), pos) ? 1 : 0);
        }
        super.broadcastChanges();
    }

    // --- client-side accessors for the screen (synced slots → local fields) ---

    /** Craft progress 0..1 (0 when idle). */
    public float progress() {
        // For example, 100 / 400 gives 0.25.
        return total.get() <= 0 ? 0f : (float) progress.get() / total.get();
    }

    /** A problem code — see {@link MachineBlock.Entity#problem}. */
    public int problem() {
        return problem.get();
    }

    /** Is the air within {@link MachineRecipes#FILTER_RANGE} clean? */
    public boolean cleanAir() {
        return clean.get() != 0;
    }

    /** Is the machine working: a recipe is present and no problem is reported. */
    public boolean working() {
        // The filter branch never sets total, so this is always false for an air filter.
        return total.get() > 0 && problem.get() == 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int n = machineSlots();

        if (index < n) { // machine → player
            // The move goes to the player slots from the end backward, so the hotbar fills first.
            // A failed move leaves the source as it was.
            if (!moveItemStackTo(stack, n, n + 36, true)) return ItemStack.EMPTY;
        } else {
            // Menu and container indices agree for IN_A and IN_B, so they can be used as target
            // menu slots.
            if (n > 0 && MachineRecipes.accepts(type, MachineBlock.Entity.IN_A, stack)) {
                if (!moveItemStackTo(stack, MachineBlock.Entity.IN_A, MachineBlock.Entity.IN_A + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (n > 0 && MachineRecipes.accepts(type, MachineBlock.Entity.IN_B, stack)) {
                if (!moveItemStackTo(stack, MachineBlock.Entity.IN_B, MachineBlock.Entity.IN_B + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY; // shift-clicks never shuffle within the player inventory
            }
        }
        // moveItemStackTo shrank the stack in place, and this writes the result back to the slot.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        // The limit 64.0 is squared distance, which is 8 blocks from the block centre.
        return player.level().getBlockState(pos).getBlock() instanceof MachineBlock
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
