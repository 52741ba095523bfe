/*
 * Exposes a running, unused computer's file storage as an item handler whose slots are its
 * non-empty files plus one trailing slot for insertion. Every call re-reads the file list from the
 * computer item, so slot numbers shift whenever a file empties. Inserts fill a matching file or an
 * empty one within the computer's total item capacity. On a cabled server, the overflow is offered
 * to each other server found on the cable network. Extraction is refused while the computer has a
 * password or locked files, but insertion is not.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.security.SecurityData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * 把开机且无人使用的电脑的文件存储作为 IItemHandler 暴露给自动化。
 * 服务器放不下的物品会继续分给同一线缆网络上的其他服务器。
 */
public class ComputerItemHandler implements IItemHandler {
    private final LaptopBlockEntity be;

    public ComputerItemHandler(LaptopBlockEntity be) {
        this.be = be;
    }

    private boolean available() {
        // Unavailable means no level, the client side, a player using the computer, or a computer
        // that is not running; every method then behaves as if the handler were empty.
        return be.getLevel() != null && !be.getLevel().isClientSide && !be.inUse() && be.isRunning();
    }

    /** 设了开机密码或文件上锁时不允许取出。 */
    private boolean lockedOut() {
        return OsData.hasPassword(be.getComputer())
                || SecurityData.filesLocked(be.getComputer());
    }

    private List<ItemStack> files() {
        return LaptopStorage.readStorage(be.getComputer());
    }

    private void write(List<ItemStack> files) {
        LaptopStorage.writeStorage(be.getComputer(), files);
        be.markComputerChanged();
    }

    private static List<Integer> used(List<ItemStack> files) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) if (!files.get(i).isEmpty()) out.add(i);
        return out; // 非空文件的下标
    }

    private int capacity() {
        return OsData.fileCapacity(be.getComputer(),
                LaptopStorage.readParts(be.getComputer()));
    }

    @Override
    public int getSlots() {
        // 每个非空文件一格，再多一格用于放入；不可用时报 0 格。
        return available() ? used(files()).size() + 1 : 0;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        if (!available()) return ItemStack.EMPTY;
        List<ItemStack> files = files();
        List<Integer> used = used(files);
        // The copy keeps callers from changing stored files through the returned stack.
        return slot < used.size() ? files.get(used.get(slot)).copy() : ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // The slot argument is ignored; items go wherever insertLocal finds room.
        ItemStack left = insertLocal(stack, simulate);
        // Overflow only spills when this block is a cable device holding a server computer.
        if (!left.isEmpty() && be.getBlockState().getBlock() instanceof CableDevice
                && be.getLevel() != null && be.getComputer().getItem() instanceof ComputerItem item
                && item.kind == ComputerKind.SERVER) {
            return spillToNetwork(left, simulate);
        }
        return left;
    }

    private ItemStack spillToNetwork(ItemStack stack, boolean simulate) {
        // A one-element array lets the walk callback replace the leftover stack.
        ItemStack[] left = new ItemStack[]{stack};
        DeviceNet.walk(be.getLevel(), be.getBlockPos(), p -> {
            // Once everything is placed, the remaining positions are skipped; the second callback
            // does nothing.
            if (left[0].isEmpty()) return;
            if (!(be.getLevel().getBlockEntity(p) instanceof LaptopBlockEntity other) || other == be) return;
            Item item = other.getComputer().getItem();
            if (!(item instanceof ComputerItem ci) || ci.kind != ComputerKind.SERVER) return;
            left[0] = new ComputerItemHandler(other).insertLocal(left[0], simulate);
        }, p -> {});
        return left[0];
    }

    private ItemStack insertLocal(ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !available() || !LaptopStorage.storable(stack)) return stack;
        // The untouched original is kept so that rejected or partial inserts hand back the
        // caller's own stack rather than the normalized one.
        final ItemStack original = stack;
        stack = LaptopStorage.normalize(stack);
        List<ItemStack> files = files();
        int usedItems = 0;
        for (ItemStack f : files) usedItems += f.getCount();
        // Capacity counts items across all files: with capacity 256, 250 stored and 10 offered,
        // room is 6 and a stack of 4 comes back.
        int room = Math.min(stack.getCount(), capacity() - usedItems);
        if (room <= 0) return original;

        int target = -1;
        int empty = -1;
        // One pass finds the first matching file for pileable stacks and remembers the first empty
        // file in case none matches.
        for (int i = 0; i < files.size(); i++) {
            ItemStack f = files.get(i);
            if (f.isEmpty()) {
                if (empty < 0) empty = i;
            } else if (LaptopStorage.piles(stack)
                    && ItemStack.isSameItemSameComponents(f, stack)) {
                target = i;
                break;
            }
        }
        if (target < 0) {
            if (!LaptopStorage.piles(stack)) room = 1; // 不能堆叠的只放一个
            // A new file needs an empty entry or a list still shorter than slotsFor(capacity);
            // otherwise nothing is taken.
            if (empty < 0 && files.size() >= LaptopStorage.slotsFor(capacity())) return original;
            if (!simulate) {
                if (empty >= 0) files.set(empty, stack.copyWithCount(room));
                else files.add(stack.copyWithCount(room));
            }
        } else if (!simulate) {
            files.get(target).grow(room);
        }
        // Simulation runs the same checks but never writes, so it reports the leftover without
        // changing storage.
        if (!simulate) write(files);
        return room >= stack.getCount() ? ItemStack.EMPTY
                : original.copyWithCount(original.getCount() - room);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || !available() || lockedOut()) return ItemStack.EMPTY;
        List<ItemStack> files = files();
        List<Integer> used = used(files);
        if (slot >= used.size()) return ItemStack.EMPTY;
        ItemStack entry = files.get(used.get(slot));
        // The amount is also capped at the item's max stack size: asking for 100 from a file of
        // 300 cobblestone returns 64.
        int n = Math.min(Math.min(amount, entry.getCount()), entry.getMaxStackSize());
        ItemStack out = entry.copyWithCount(n);
        if (!simulate) {
            // A file shrunk to zero drops out of the used list on the next call, shifting later
            // slot numbers down by one.
            entry.shrink(n);
            write(files);
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Reports the whole capacity, never below 64, since one file may hold more than a normal
        // stack.
        return Math.max(64, capacity());
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return LaptopStorage.storable(stack);
    }
}
