/*
 * Item handler over a placed computer's stored files, rereading and rewriting the list through
 * LaptopStorage on every call. Slots are the nonempty entries in order plus one trailing free
 * slot, and every operation reports nothing on the client or while the computer is in use or not
 * running. Inserts go into the local store, limited by total item capacity and by entry count. For
 * a server computer on a cable device block, what is left is passed along the cable network to
 * other server computers.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * 놓인 계산기의 저장고를 아이템 핸들러로 내보낸다.
 * 매번 저장된 files 를 읽고 쓴다.
 */
public class ComputerItemHandler implements IItemHandler {
	private final LaptopBlockEntity be;

	public ComputerItemHandler(LaptopBlockEntity be) {
		this.be = be;
	}

	private boolean available() {
		return be.getLevel() != null && !be.getLevel().isClientSide
				&& !be.inUse() && be.isRunning();
	}

	private List<ItemStack> files() {
		return LaptopStorage.readStorage(be.getComputer());
	}

	private void write(List<ItemStack> files) {
		LaptopStorage.writeStorage(be.getComputer(), files);
		be.markComputerChanged();
	}

	/** 비어 있지 않은 항목들의 실제 인덱스 */
	private static List<Integer> used(List<ItemStack> files) {
		var out = new ArrayList<Integer>();
		for (int i = 0; i < files.size(); i++)
			if (!files.get(i).isEmpty())
				out.add(i);
		return out;
	}

	/** 부품으로 정해지는 저장 용량(아이템 수) */
	private int capacity() {
		return LaptopStorage.capacity(LaptopStorage.readParts(be.getComputer()));
	}

	@Override
	public int getSlots() {
		// Files [A, empty, B] give used [0, 2] and 3 slots; the last slot always reads empty so
		// inserts have a target.
		return available() ? used(files()).size() + 1 : 0;
	}

	@Override
	public ItemStack getStackInSlot(int slot) {
		if (!available())
			return ItemStack.EMPTY;
		List<ItemStack> files = files();
		var used = used(files);
		// Slot numbers map through the used list, so slot 1 above is file index 2.
		return slot < used.size() ? files.get(used.get(slot)).copy() : ItemStack.EMPTY;
	}

	@Override
	public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
		var left = insertLocal(stack, simulate);
		// 서버 계산기는 남은 것을 케이블로 이어진 다른 서버 계산기로 넘긴다.
		// 끝까지 남은 것만 반환한다
		if (!left.isEmpty() && be.getBlockState().getBlock() instanceof CableDevice
				&& be.getLevel() != null
				&& be.getComputer().getItem() instanceof ComputerItem item
				&& item.kind == ComputerKind.SERVER) {
			return spillToNetwork(left, simulate);
		}
		return left;
	}

	private ItemStack spillToNetwork(ItemStack stack, boolean simulate) {
		// One-element array so the walk callback can replace the remainder.
		var left = new ItemStack[] {stack};
		DeviceNet.walk(be.getLevel(), be.getBlockPos(), p -> {
			if (left[0].isEmpty())
				return;
			var peer = be.getLevel().getBlockEntity(p);
			if (peer instanceof LaptopBlockEntity lbe && lbe != be
					&& lbe.getComputer().getItem() instanceof ComputerItem item
					&& item.kind == ComputerKind.SERVER) {
				// Peers only insert locally, so spilling never chains from one peer onward.
				left[0] = new ComputerItemHandler(lbe).insertLocal(left[0], simulate);
			}
		}, p -> {});
		return left[0];
	}

	private ItemStack insertLocal(ItemStack stack, boolean simulate) {
		if (stack.isEmpty() || !available() || stack.getItem() instanceof ComputerItem)
			return stack;
		List<ItemStack> files = files();
		int usedItems = 0;
		for (var f : files)
			usedItems += f.getCount();
		// Room is bounded by total count, not entries: capacity 256 with 250 stored and 16 offered
		// leaves room 6, and 10 come back.
		int room = Math.min(stack.getCount(), capacity() - usedItems);
		if (room <= 0)
			return stack;
		int target = -1;
		int empty = -1;
		for (int i = 0; i < files.size(); i++) {
			var f = files.get(i);
			if (f.isEmpty()) {
				if (empty < 0)
					empty = i;
			} else if (LaptopStorage.piles(stack) && ItemStack.isSameItemSameComponents(f, stack)) {
				target = i;
				break;
			}
		}
		if (target < 0) {
			// 쌓이지 않는 물건은 한 항목에 하나씩만 놓는다
			if (!LaptopStorage.piles(stack))
				room = 1;
			// With no gap to reuse and the entry count already at the limit for this capacity,
			// nothing is taken.
			if (empty < 0 && files.size() >= LaptopStorage.slotsFor(capacity()))
				return stack;
			if (!simulate) {
				if (empty >= 0)
					files.set(empty, stack.copyWithCount(room));
				else
					files.add(stack.copyWithCount(room));
			}
		} else if (!simulate) {
			files.get(target).grow(room);
		}
		if (!simulate)
			write(files);
		// Returns the untaken part, or empty when all of it fit.
		return room >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - room);
	}

	@Override
	public ItemStack extractItem(int slot, int amount, boolean simulate) {
		if (amount <= 0 || !available())
			return ItemStack.EMPTY;
		List<ItemStack> files = files();
		var used = used(files);
		if (slot >= used.size())
			return ItemStack.EMPTY;
		var entry = files.get(used.get(slot));
		// 스택 최대치까지만 뺀다
		int n = Math.min(Math.min(amount, entry.getCount()), entry.getMaxStackSize());
		var out = entry.copyWithCount(n);
		if (!simulate) {
			entry.shrink(n);
			write(files);
		}
		return out;
	}

	@Override
	public int getSlotLimit(int slot) {
		// Never below 64, even when capacity is smaller.
		return Math.max(64, capacity());
	}

	@Override
	public boolean isItemValid(int slot, ItemStack stack) {
		return !(stack.getItem() instanceof ComputerItem);
	}
}
