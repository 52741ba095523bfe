// Stand-in for NeoForge's ItemHandlerHelper: inserting a stack into a handler's slots.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Tries every slot in order; returns what is left. */
    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.isEmpty()) return stack;
        for (int i = 0; i < dest.getSlots() && !stack.isEmpty(); i++) {
            stack = dest.insertItem(i, stack, simulate);
        }
        return stack;
    }

    /** Fills slots already holding the same item first, then empty slots; returns what is left. */
    public static ItemStack insertItemStacked(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.isEmpty()) return stack;
        if (!stack.isStackable()) return insertItem(dest, stack, simulate);
        for (int i = 0; i < dest.getSlots() && !stack.isEmpty(); i++) {
            if (ItemStack.isSameItemSameComponents(dest.getStackInSlot(i), stack)) {
                stack = dest.insertItem(i, stack, simulate);
            }
        }
        for (int i = 0; i < dest.getSlots() && !stack.isEmpty(); i++) {
            if (dest.getStackInSlot(i).isEmpty()) {
                stack = dest.insertItem(i, stack, simulate);
            }
        }
        return stack;
    }
}
