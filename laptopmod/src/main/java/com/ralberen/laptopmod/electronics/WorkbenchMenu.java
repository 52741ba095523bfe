/*
 * Lets a player pick an 8-bit truth-table code with buttons and etch Custom IC items carrying it
 * from a PCB, four transistors and two resistors. The ingredient and output slots live in a
 * container owned by the menu rather than the block, so removed hands their contents back to the
 * player on the server. The code sits in one data slot and changes only through clickMenuButton.
 * Etching reads that code to check that the output stack matches and to stamp new ICs.
 */
package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModElectronics;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Custom IC workbench. Four slots — PCB, transistors×4, resistors×2,
 * output — and eight toggles that build a truth-table code. "Etch"
 * consumes the materials and places a Custom IC carrying that table in
 * the output slot.
 */
public class WorkbenchMenu extends AbstractContainerMenu {
    public static final int PCB = 0, TRANSISTORS = 1, RESISTORS = 2, OUT = 3, SLOTS = 4;
    public static final int TRANSISTOR_COST = 4, RESISTOR_COST = 2;
    /**
     * Ids 0..7 toggle table bits, ids from PRESET upward load a named preset, CLEAR zeroes the
     * code and ETCH crafts.
     */
    public static final int ETCH = 200, CLEAR = 201, PRESET = 100;

    private final BlockPos pos;
    private final SimpleContainer items = new SimpleContainer(SLOTS);
    private final DataSlot table = DataSlot.standalone();

    public WorkbenchMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos());
    }

    public WorkbenchMenu(int id, Inventory inv, BlockPos pos) {
        super(ModElectronics.WORKBENCH_MENU.get(), id);
        this.pos = pos;
        addSlot(only(PCB, 8, 92, ModElectronics.BLANK_PCB.get()));
        addSlot(only(TRANSISTORS, 30, 92, ModElectronics.TRANSISTOR.get()));
        addSlot(only(RESISTORS, 52, 92, ModElectronics.RESISTOR.get()));
        addSlot(new Slot(items, OUT, 142, 92) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        // Menu slots 4..30 map to inventory slots 9..35, and slots 31..39 map to the hotbar 0..8;
        // e.g. r=1, c=2 is inventory slot 20, drawn at (44, 158).
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 140 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 198));
        addDataSlot(table);
    }

    private Slot only(int index, int x, int y, Item item) {
        return new Slot(items, index, x, y) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(item); }
        };
    }

    /**
     * Masks to the low 8 bits, one per toggle, so the code lies in 0..255.
     */
    public int table() { return table.get() & 0xFF; }

    public boolean canEtch() {
        ItemStack out = items.getItem(OUT);
        // New ICs can stack onto the output only if it already holds ICs with the same code and is
        // below its max stack size.
        boolean room = out.isEmpty()
                || (out.getCount() < out.getMaxStackSize()
                    && CustomIcBlock.table(out) == table());
        return room && !items.getItem(PCB).isEmpty()
                && items.getItem(TRANSISTORS).getCount() >= TRANSISTOR_COST
                && items.getItem(RESISTORS).getCount() >= RESISTOR_COST;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // ids 0..7 toggle one bit of the truth table
        if (id >= 0 && id < 8) {
            // XOR flips just bit id; e.g. code 5 (bits 0 and 2) with id 1 becomes 5 ^ 2 = 7.
            table.set(table() ^ (1 << id));
            return true;
        }
        // Preset ids start at 100, so id 102 loads the table of NAMES[2].
        if (id >= PRESET && id < PRESET + CustomIcBlock.Presets.NAMES.length) {
            table.set(CustomIcBlock.Presets.table(CustomIcBlock.Presets.NAMES[id - PRESET]));
            return true;
        }
        if (id == CLEAR) { table.set(0); return true; }
        if (id != ETCH) return false;
        if (!canEtch()) return false;
        // Materials are taken only after canEtch has confirmed every count and room in the output.
        items.removeItem(PCB, 1);
        items.removeItem(TRANSISTORS, TRANSISTOR_COST);
        items.removeItem(RESISTORS, RESISTOR_COST);
        ItemStack out = items.getItem(OUT);
        if (out.isEmpty()) {
            ItemStack ic = new ItemStack(ModElectronics.CUSTOM_IC.get());
            // The new IC stores the current code as a data component, which canEtch later compares
            // against.
            ic.set(ModComponents.IC_TABLE.get(), table());
            items.setItem(OUT, ic);
        } else {
            out.grow(1);
        }
        player.level().playSound(null, pos, SoundEvents.SMITHING_TABLE_USE,
                SoundSource.BLOCKS, 0.6f, 1.6f);
        // Sends the changed slots to the client right away rather than at the next tick.
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // A shift-click from a bench slot goes to the player inventory, filled from the hotbar
        // end. From the inventory, each ingredient goes only to its own slot, and anything else
        // stays where it is.
        if (index < SLOTS) {
            if (!moveItemStackTo(stack, SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (stack.is(ModElectronics.BLANK_PCB.get())) {
            if (!moveItemStackTo(stack, PCB, PCB + 1, false)) return ItemStack.EMPTY;
        } else if (stack.is(ModElectronics.TRANSISTOR.get())) {
            if (!moveItemStackTo(stack, TRANSISTORS, TRANSISTORS + 1, false)) return ItemStack.EMPTY;
        } else if (stack.is(ModElectronics.RESISTOR.get())) {
            if (!moveItemStackTo(stack, RESISTORS, RESISTORS + 1, false)) return ItemStack.EMPTY;
        } else return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returns the pre-move copy when something moved, and EMPTY when nothing did.
        return before;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Only the server returns the items, so the client's copy is not handed back a second
        // time.
        if (!player.level().isClientSide) clearContainer(player, items);
    }

    @Override
    public boolean stillValid(Player player) {
        return player.level().getBlockState(pos).is(ModElectronics.WORKBENCH.get())
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
