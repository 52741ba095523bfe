// Stand-in for Minecraft's AbstractContainerMenu (net.minecraft.world.inventory): slots, clicks, data slots and sync to the client twin.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Stub of Minecraft's container menu. Slots, data slots, the carried stack and the click handling
 * are kept here. Vanilla syncs through a ContainerSynchronizer that sends packets and notifies
 * ContainerListeners; this stub has neither. Instead, a server menu writes straight into the
 * client menu object linked by setRemote.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;
    public static final int QUICKCRAFT_HEADER_START = 0;
    public static final int QUICKCRAFT_HEADER_CONTINUE = 1;
    public static final int QUICKCRAFT_HEADER_END = 2;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    /** Slot stacks as last sent to the client twin. */
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack lastCarried = ItemStack.EMPTY;
    private ItemStack carried = ItemStack.EMPTY;
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    /**
     * In this stub the value only changes when a slot update brings one in. Vanilla also raises it
     * on the server through incrementStateId, which is not done here.
     */
    private int stateId;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();
    /** Host side: the client-side menu this server menu keeps in step (null on the client). */
    @Nullable
    private AbstractContainerMenu remote;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    // ---- building ----

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    // ---- sync to the client twin ----

    /** Host side: links the client menu made from this menu's type (ServerPlayer.openMenu). */
    public void setRemote(@Nullable AbstractContainerMenu clientMenu) {
        this.remote = clientMenu;
    }

    /** Sends changed slot stacks, the carried stack and changed data slots to the client twin. */
    public void broadcastChanges() {
        sync(false);
    }

    /** Sends every slot, the carried stack and every data slot to the client twin. */
    public void sendAllDataToRemote() {
        sync(true);
    }

    /**
     * Each changed stack is copied twice: one copy is kept as the last-sent state and the other
     * goes to the client menu, so the two sides never share a mutable stack. Vanilla instead hands
     * these changes to its synchronizer as packets.
     */
    private void sync(boolean all) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (all || !ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                if (remote != null) remote.setItem(i, stateId, copy.copy());
            }
        }
        if (all || !ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (remote != null) remote.setCarried(carried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot d = dataSlots.get(i);
            if ((d.checkAndClearUpdateFlag() || all) && remote != null) remote.setData(i, d.get());
        }
    }

    /** Client side: a slot update from the server (skipped when the slot already holds that stack). */
    public void setItem(int slotId, int stateId, ItemStack stack) {
        // Out-of-range ids are ignored, and an equal stack is not set again. Vanilla's setItem
        // sets the slot without these checks, so a bad id throws there.
        if (slotId < 0 || slotId >= slots.size()) return;
        this.stateId = stateId;
        Slot slot = slots.get(slotId);
        if (!ItemStack.matches(slot.getItem(), stack)) slot.set(stack);
    }

    /** Client side: a data slot update; the value travels as a short, as in the vanilla packet. */
    public void setData(int id, int value) {
        // Bad ids are ignored here, while vanilla looks up the data slot unchecked. In vanilla the
        // short truncation comes from the packet that carries the value.
        if (id >= 0 && id < dataSlots.size()) dataSlots.get(id).set((short) value);
    }

    // ---- closing ----

    public void removed(Player player) {
        if (!carried.isEmpty() && !player.level().isClientSide) {
            if (player.isAlive() && !player.isRemoved()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
        }
        carried = ItemStack.EMPTY;
    }

    /** Moves a container's contents back to the player (dropped if the player is gone). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            if (s.isEmpty()) continue;
            if (player.isAlive() && !player.isRemoved()) player.getInventory().placeItemBackInInventory(s);
            else player.drop(s, false);
        }
    }

    // ---- moving stacks ----

    /**
     * Moves the stack into slots [start, end): first onto equal stacks, then into one empty slot.
     * The stack shrinks by what moved; true if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack there = slot.getItem();
                if (there.isEmpty() || !ItemStack.isSameItemSameComponents(stack, there)) continue;
                int room = slot.getMaxStackSize(there) - there.getCount();
                if (room <= 0) continue;
                int k = Math.min(room, stack.getCount());
                stack.shrink(k);
                there.grow(k);
                slot.setChanged();
                moved = true;
            }
        }
        if (!stack.isEmpty()) {
            for (int n = 0; n < end - start; n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                if (!slot.getItem().isEmpty() || !slot.mayPlace(stack)) continue;
                int k = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                if (k <= 0) continue;
                slot.setByPlayer(stack.split(k));
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }

    // ---- clicks ----

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Exceptions from doClick propagate as they are. Vanilla wraps this call and rethrows any
        // exception as a crash report.
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inv = player.getInventory();
        if (clickType == ClickType.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
            return;
        }
        if (quickcraftStatus != 0) {
            resetQuickCraft();
            return;
        }
        switch (clickType) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> swap(slots.get(slotId), inv, button, player);
            case CLONE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (player.hasInfiniteMaterials() && carried.isEmpty() && slot.hasItem()) {
                    setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
                }
            }
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                int n = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack taken = slot.safeTake(n, Integer.MAX_VALUE, player);
                if (!taken.isEmpty()) player.drop(taken, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || carried.isEmpty()) return;
                Slot clickedSlot = slots.get(slotId);
                if (clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
                // Partial stacks first, then full ones.
                for (int pass = 0; pass < 2; pass++) {
                    for (int n = 0; n < slots.size(); n++) {
                        if (carried.getCount() >= carried.getMaxStackSize()) return;
                        Slot s = slots.get(button == 0 ? n : slots.size() - 1 - n);
                        if (!s.hasItem() || !canItemQuickReplace(s, carried, true) || !s.mayPickup(player)
                                || !canTakeItemForPickAll(carried, s)) continue;
                        ItemStack there = s.getItem();
                        if (pass == 0 && there.getCount() == there.getMaxStackSize()) continue;
                        ItemStack got = s.safeTake(there.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(got.getCount());
                    }
                }
            }
            default -> {
            }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (button != 0 && button != 1) return;
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (carried.isEmpty()) return;
            if (button == 0) {
                player.drop(carried, true);
                setCarried(ItemStack.EMPTY);
            } else {
                player.drop(carried.split(1), true);
            }
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    setCarried(taken);
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack held = carried;
                    setCarried(here);
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                slot.tryRemove(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player)
                        .ifPresent(taken -> {
                            carried.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
            }
        }
        slot.setChanged();
    }

    private void swap(Slot slot, Inventory inv, int button, Player player) {
        ItemStack hot = inv.getItem(button);
        ItemStack here = slot.getItem();
        if (hot.isEmpty() && here.isEmpty()) return;
        if (hot.isEmpty()) {
            if (slot.mayPickup(player)) {
                inv.setItem(button, here);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, here);
            }
        } else if (here.isEmpty()) {
            if (slot.mayPlace(hot)) {
                int max = slot.getMaxStackSize(hot);
                if (hot.getCount() > max) {
                    slot.setByPlayer(hot.split(max));
                } else {
                    inv.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(hot);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(hot)) {
            int max = slot.getMaxStackSize(hot);
            if (hot.getCount() > max) {
                slot.setByPlayer(hot.split(max));
                slot.onTake(player, here);
                if (!inv.add(here)) player.drop(here, true);
            } else {
                inv.setItem(button, here);
                slot.setByPlayer(hot);
                slot.onTake(player, here);
            }
        }
    }

    /** Drag-splitting: start (collect type), continue (add slots), end (spread the carried stack). */
    private void quickCraft(int slotId, int button, Player player) {
        int before = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(button);
        if ((before != QUICKCRAFT_HEADER_CONTINUE || quickcraftStatus != QUICKCRAFT_HEADER_END) && before != quickcraftStatus) {
            resetQuickCraft();
        } else if (carried.isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_START) {
            quickcraftType = getQuickcraftType(button);
            if (isValidQuickcraftType(quickcraftType, player)) {
                quickcraftStatus = QUICKCRAFT_HEADER_CONTINUE;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_CONTINUE) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carried.getCount() > quickcraftSlots.size())
                    && canDragTo(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_END) {
            if (quickcraftSlots.size() == 1) {
                int only = quickcraftSlots.iterator().next().index;
                int type = quickcraftType;
                resetQuickCraft();
                doClick(only, type, ClickType.PICKUP, player);
                return;
            }
            if (!quickcraftSlots.isEmpty()) {
                ItemStack model = carried.copy();
                int left = carried.getCount();
                for (Slot s : quickcraftSlots) {
                    if (!canItemQuickReplace(s, carried, true) || !s.mayPlace(carried)
                            || (quickcraftType != QUICKCRAFT_TYPE_CLONE && carried.getCount() < quickcraftSlots.size())
                            || !canDragTo(s)) continue;
                    int had = s.hasItem() ? s.getItem().getCount() : 0;
                    int cap = Math.min(model.getMaxStackSize(), s.getMaxStackSize(model));
                    int now = Math.min(getQuickCraftPlaceCount(quickcraftSlots, quickcraftType, model) + had, cap);
                    left -= now - had;
                    s.setByPlayer(model.copyWithCount(now));
                }
                model.setCount(left);
                setCarried(model);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    public static int getQuickcraftType(int mask) {
        return mask >> 2 & 3;
    }

    public static int getQuickcraftHeader(int mask) {
        return mask & 3;
    }

    public static boolean isValidQuickcraftType(int type, Player player) {
        return type == QUICKCRAFT_TYPE_CHARITABLE || type == QUICKCRAFT_TYPE_GREEDY
                || type == QUICKCRAFT_TYPE_CLONE && player.hasInfiniteMaterials();
    }

    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean sizeMatters) {
        if (slot == null || !slot.hasItem()) return true;
        return ItemStack.isSameItemSameComponents(stack, slot.getItem())
                && slot.getItem().getCount() + (sizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
    }

    public static int getQuickCraftPlaceCount(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) {
            case QUICKCRAFT_TYPE_CHARITABLE -> stack.getCount() / slots.size();
            case QUICKCRAFT_TYPE_GREEDY -> 1;
            case QUICKCRAFT_TYPE_CLONE -> stack.getMaxStackSize();
            default -> stack.getCount();
        };
    }
}
