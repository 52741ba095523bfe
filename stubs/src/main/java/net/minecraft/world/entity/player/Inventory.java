// Stand-in for Minecraft's Inventory (net.minecraft.world.entity.player): 36 main slots, 4 armour, 1 off hand.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items;
    public final NonNullList<ItemStack> armor;
    public final NonNullList<ItemStack> offhand;
    private final List<NonNullList<ItemStack>> compartments;
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this(player, NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY), NonNullList.withSize(4, ItemStack.EMPTY),
                NonNullList.withSize(1, ItemStack.EMPTY));
    }

    /** Host side: an inventory for the client twin, holding the very same stack lists as the shared one. */
    public Inventory(Player player, Inventory shared) {
        this(player, shared.items, shared.armor, shared.offhand);
        this.selected = shared.selected;
    }

    private Inventory(Player player, NonNullList<ItemStack> items, NonNullList<ItemStack> armor,
                      NonNullList<ItemStack> offhand) {
        this.player = player;
        this.items = items;
        this.armor = armor;
        this.offhand = offhand;
        this.compartments = List.of(items, armor, offhand);
    }

    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.translatable("container.inventory");
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return getName();
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Adds as much of the stack as fits (the stack shrinks); true when all of it went in. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    /** As add(stack), trying the given slot first (-1 for none). */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) mergeInto(slot, stack);
        if (!stack.isEmpty()) mergeInto(selected, stack);
        if (!stack.isEmpty()) mergeInto(SLOT_OFFHAND, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) mergeInto(i, stack);
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            int n = Math.min(stack.getCount(), getMaxStackSize(stack));
            items.set(free, stack.split(n));
        }
        setChanged();
        // This stub returns true only when the whole stack fit, while vanilla returns true once
        // any of it went in. Vanilla also empties a creative player's leftover and puts a damaged
        // stack straight into a free slot.
        return stack.isEmpty();
    }

    /** Moves part of the stack onto a same-item stack in the given slot. */
    private void mergeInto(int slot, ItemStack stack) {
        ItemStack there = getItem(slot);
        if (there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack)) return;
        int room = getMaxStackSize(there) - there.getCount();
        int n = Math.min(room, stack.getCount());
        if (n > 0) {
            there.grow(n);
            stack.shrink(n);
        }
    }

    /** Puts the stack into the inventory; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    /**
     * This stub ignores sendPacket; vanilla sends a slot update to the server player's client for
     * each slot it fills.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < INVENTORY_SIZE) return items;
        if (slot < INVENTORY_SIZE + 4) return armor;
        return offhand;
    }

    private int indexFor(int slot) {
        if (slot < INVENTORY_SIZE) return slot;
        if (slot < INVENTORY_SIZE + 4) return slot - INVENTORY_SIZE;
        return slot - INVENTORY_SIZE - 4;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return listFor(slot).get(indexFor(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        if (s.isEmpty()) listFor(slot).set(indexFor(slot), ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        ItemStack s = getItem(slot);
        listFor(slot).set(indexFor(slot), ItemStack.EMPTY);
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        listFor(slot).set(indexFor(slot), stack);
        setChanged();
    }

    public int countItem(Item item) {
        int n = 0;
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (s.is(item)) n += s.getCount();
        return n;
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    /**
     * This stub has an empty body; vanilla counts each change in a timesChanged counter.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.EMPTY);
        setChanged();
    }
}
