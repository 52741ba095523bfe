// Stand-in for Minecraft's SimpleContainer (net.minecraft.world): a list-backed Container.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack out = ContainerHelper.removeItem(items, slot, amount);
        if (!out.isEmpty()) setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items.get(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Adds as much of the stack as fits; returns what is left. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (ItemStack.isSameItemSameComponents(s, rest)) {
                int move = Math.min(rest.getCount(), getMaxStackSize(s) - s.getCount());
                if (move > 0) {
                    s.grow(move);
                    rest.shrink(move);
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                // The whole remainder goes into the first empty slot as it is, with no cap at the
                // max stack size; Minecraft places it through setItem, which caps it.
                items.set(i, rest.copyAndClear());
            }
        }
        // Listeners are told even when nothing was added, whereas Minecraft calls setChanged only
        // when some items actually move.
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /** The non-empty stacks as a list of item tags (no slot numbers). */
    public net.minecraft.nbt.ListTag createTag(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (ItemStack s : items) if (!s.isEmpty()) list.add(s.save(registries));
        return list;
    }

    /** Clears, then adds each saved stack in turn. */
    public void fromTag(net.minecraft.nbt.ListTag list, net.minecraft.core.HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            ItemStack.parse(registries, list.getCompound(i)).ifPresent(this::addItem);
        }
    }

    @Override
    public void setChanged() {
        if (listeners != null) for (ContainerListener l : List.copyOf(listeners)) l.containerChanged(this);
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY);
        setChanged();
    }
}
