// Stand-in for Minecraft's Container (net.minecraft.world): a fixed-size list of item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's Container, this stub declares no stillValid(Player), startOpen or stopOpen.
 */
public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    void clearContent();

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default int countItem(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }
}
