package com.ralberen.laptopmod.gadget;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.item.DriveItem;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.StoredStack;
import com.ralberen.laptopmod.registry.ModGadgets;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * NAS server: a rack of SATA bays and optional NVMe slots holding {@link DriveItem}s. The installed drives set the item
 * capacity and the number of distinct item types the rack can store; it runs only while powered through its cable network.
 * The block's shape is derived from the bay count, and a drive can only be pulled while the remaining drives still hold
 * everything stored.
 */
public class NasBlock extends DeviceBlock implements EntityBlock, CableDevice {
	public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
	public static final int TYPES = 64;
	public static final int CAPACITY = 16384;
	public static final int WATTS = 12;
	public static final int ITEMS_PER_BAY = 4096;
	/** Distinct types a single drive brings to the memory bank; each drive in the rack adds this much to {@link #maxTypes()}. */
	public static final int TYPES_PER_BAY = 16;
	/** The variants as {SATA bays, NVMe slots}. */
	public static final int[][] VARIANTS = { {2, 0}, {6, 0}, {8, 0}, {10, 0}, {12, 0}, {14, 0}, {16, 0}, {16, 2} };

	public final int bays; // SATA bays [0, bays); NVMe bays [bays, bays+nvme)
	public final int nvme;

	public NasBlock(BlockBehaviour.Properties properties) { this(properties, 4, 0); }

	/** Registry id of a variant; the plain 4-bay NAS is just "nas". */
	public static String id(int bays, int nvme) {
		// For example, id(16, 2) gives "nas_16_nvme" and id(8, 0) gives "nas_8".
		return bays == 4 && nvme == 0 ? "nas" : "nas_" + bays + (nvme > 0 ? "_nvme" : "");
	}

	/** Number of bay columns on the front face for a given bay count. */
	public static int columns(int bays) { return bays <= 4 ? 1 : bays <= 10 ? 2 : 4; }
	/**
	 * Ceiling division: 14 bays in 4 columns gives (14+3)/4 = 4 rows.
	 */
	public static int rows(int bays) { return (bays + columns(bays) - 1) / columns(bays); }
	/** Left edge of the shape in pixels; the right edge mirrors it. */
	public static int boxX0(int bays) { return columns(bays) == 1 ? 3 : columns(bays) == 2 ? 1 : 0; }
	/** Shape height in pixels: 3 per bay row plus one more row when NVMe slots are present. */
	public static int boxHeight(int bays, int nvme) { return rows(bays) * 3 + (nvme > 0 ? 3 : 0); }

	public NasBlock(BlockBehaviour.Properties properties, int bays, int nvme) {
		// For 16 bays with NVMe: x runs 0..16, height is 4*3+3 = 15, and z runs 1..15.
		super(properties, boxX0(bays), 0, 1, 16 - boxX0(bays), boxHeight(bays, nvme), 15);
		this.bays = bays;
		this.nvme = nvme;
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
	}

	public int slots() { return bays + nvme; }

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		// Decoding always uses the 4-bay constructor.
		return simpleCodec(NasBlock::new);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// Drops drives and stored items only when the block itself changes, not on FACING or POWERED updates.
		if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof Entity e) {
			for (int i = 0; i < e.slots(); i++) Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), e.drive(i));
			for (StoredStack s : e.stacks) {
				int max = Math.max(1, s.item().getMaxStackSize());
				for (int left = s.count(); left > 0; left -= max)
					Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s.item().copyWithCount(Math.min(left, max)));
			}
		}
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, POWERED);
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new Entity(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Ticks only on the server and only for this rack's block entity type.
		return level.isClientSide || type != ModGadgets.NAS_BE.get() ? null : (l, p, s, be) -> ((Entity) be).serverTick();
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		if (!(stack.getItem() instanceof DriveItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof Entity e) {
			// Only one drive is installed per click. In creative the held stack is left unchanged.
			if (e.install(stack.copyWithCount(1))) {
				if (!player.getAbilities().instabuild) stack.shrink(1);
				player.displayClientMessage(Component.translatable("message.laptopmod.nas.drive_in", e.capacity()), true);
			} else player.displayClientMessage(Component.translatable("message.laptopmod.nas.drive_no"), true);
		}
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}

	/** Read the rack (used/capacity, types, power); shift+right-click pulls the last drive if the rest can still hold
	 *  everything stored. */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		if (!level.isClientSide && player.isShiftKeyDown() && level.getBlockEntity(pos) instanceof Entity e) {
			ItemStack out = e.removeLast();
			if (out.isEmpty()) player.displayClientMessage(Component.translatable("message.laptopmod.nas.drive_stuck"), true);
			else if (!player.getInventory().add(out)) player.drop(out, false);
			// Only reached on the server.
			return InteractionResult.sidedSuccess(false);
		}
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof Entity e)
			player.displayClientMessage(Component.translatable("message.laptopmod.nas.state",
					e.used(), e.capacity(), e.stacks.size(), e.maxTypes(),
					Component.translatable(e.powered() ? "message.laptopmod.nas.online" : "message.laptopmod.nas.offline")), true);
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	/** Storage node: holds the installed drives and the stored stacks, bounded by the drives' items and types. */
	public static class Entity extends BlockEntity {
		final java.util.List<StoredStack> stacks = new java.util.ArrayList<>();

		public Entity(BlockPos pos, BlockState state) { super(ModGadgets.NAS_BE.get(), pos, state); }

		public boolean powered() { return getBlockState().getValue(POWERED); }

		// The rack shape (bays/nvme/slots) lives on the block, so one Entity serves all variants.
		// NVMe slots come after the SATA ones.
		private NasBlock kind() { return getBlockState().getBlock() instanceof NasBlock n ? n : null; }
		private final java.util.List<ItemStack> drives = new java.util.ArrayList<>();
		/**
		 * Falls back to the 4-bay layout if the state no longer belongs to a NasBlock.
		 */
		private int slotCount() { NasBlock n = kind(); return n == null ? 4 : n.slots(); }
		public int slots() { return slotCount(); }
		public int driveCount() { int c = 0; for (ItemStack d : drives) if (!d.isEmpty()) c++; return c; }
		/**
		 * drives can be shorter than slots() on a fresh rack, so out-of-range slots read as empty.
		 */
		public ItemStack drive(int slot) { return slot < drives.size() ? drives.get(slot) : ItemStack.EMPTY; }
		/** Lower slots are the bays (SATA), the rest are NVMe — a drive fits the slot type matching its own kind. */
		private boolean suits(int slot, ItemStack d) {
			if (!(d.getItem() instanceof DriveItem di)) return false;
			boolean nvmeSlot = slot >= bays();
			// A SATA drive only fits below bays() and an NVMe drive only fits at or above it.
			return nvmeSlot == (di.driveType == DriveType.NVME);
		}
		public boolean install(ItemStack drive) {
			while (drives.size() < slotCount()) drives.add(ItemStack.EMPTY);
			for (int i = 0; i < drives.size(); i++) if (drives.get(i).isEmpty() && suits(i, drive)) {
				drives.set(i, drive.copyWithCount(1));
				setChanged();
				return true;
			}
			return false;
		}
		/** Pull the last installed drive — but only if what's stored still fits WITHOUT it, so no items are lost. */
		public ItemStack removeLast() {
			for (int i = drives.size() - 1; i >= 0; i--) {
				ItemStack d = drives.get(i);
				if (d.isEmpty()) continue;
				// would removing this drive force loss? by items OR by types the smaller memory bank couldn't track.
				int left = capacity() - ((DriveItem) d.getItem()).items();
				// Refuses if the stored items would exceed the remaining capacity, or if the
				// stored types would exceed what one fewer drive allows. With 2 drives and 20
				// types stored, (2-1)*16 = 16 < 20, so nothing is pulled.
				if (used() > left || stacks.size() > (driveCount() - 1) * TYPES_PER_BAY) return ItemStack.EMPTY;
				drives.set(i, ItemStack.EMPTY);
				setChanged();
				return d;
			}
			return ItemStack.EMPTY;
		}
		/**
		 * Summed as a long and clamped, so many large drives can't overflow to a negative
		 * capacity.
		 */
		public int capacity() { long c = 0; for (ItemStack d : drives) if (d.getItem() instanceof DriveItem di) c += di.items(); return (int) Math.min(Integer.MAX_VALUE, c); }
		/** The distinct-stack cap: each installed drive adds {@value #TYPES_PER_BAY} types. */
		public int maxTypes() { return driveCount() * TYPES_PER_BAY; }
		public int bays() { NasBlock n = kind(); return n == null ? 4 : n.bays; }
		public int nvme() { NasBlock n = kind(); return n == null ? 0 : n.nvme; }
		public int watts() {
			int w = 4; // base draw of the chassis
			for (ItemStack d : drives) if (d.getItem() instanceof DriveItem di) w += di.watts();
			return w;
		}
		public int used() {
			long n = 0;
			for (StoredStack s : stacks) n += s.count();
			return (int) Math.min(Integer.MAX_VALUE, n);
		}
		/**
		 * Returns a copy, so callers cannot change the stored list.
		 */
		public List<StoredStack> contents() { return List.copyOf(stacks); }

		public int insert(ItemStack item, int count, boolean simulate) {
			if (item.isEmpty() || count <= 0 || !LaptopStorage.storable(item)) return 0;
			// Uses a single-count key so matching compares item and components, not amount.
			ItemStack key = LaptopStorage.normalize(item.copyWithCount(1));
			// used() can be above capacity(), for example after drives fail to parse on load. The
			// max keeps room at 0 rather than negative, so nothing is accepted.
			int room = Math.max(0, capacity() - used());
			int n = Math.min(count, room);
			if (n <= 0) return 0;
			for (int i = 0; i < stacks.size(); i++) {
				StoredStack s = stacks.get(i);
				// Adding to a type already stored never counts against maxTypes(); only a new type
				// is checked below.
				if (ItemStack.isSameItemSameComponents(s.item(), key)) {
					if (!simulate) {
						stacks.set(i, new StoredStack(s.item(), s.count() + n));
						setChanged();
					}
					return n;
				}
			}
			if (stacks.size() >= maxTypes()) return 0;
			if (!simulate) {
				stacks.add(new StoredStack(key, n));
				setChanged();
			}
			return n;
		}

		public int extract(ItemStack item, int count, boolean simulate) {
			ItemStack key = LaptopStorage.normalize(item.copyWithCount(1));
			for (int i = 0; i < stacks.size(); i++) {
				StoredStack s = stacks.get(i);
				if (!ItemStack.isSameItemSameComponents(s.item(), key)) continue;
				int n = Math.min(count, s.count());
				if (!simulate) {
					// A drained type is removed rather than kept at 0, so it frees its type slot
					// and stacks never holds zero counts.
					if (n == s.count()) stacks.remove(i);
					else stacks.set(i, new StoredStack(s.item(), s.count() - n));
					setChanged();
				}
				return n;
			}
			return 0;
		}

		void serverTick() {
			// Runs once every 20 ticks, with the phase taken from the position so racks don't all
			// tick together. floorMod keeps the phase in [0, 20) even when asLong() is negative:
			// -7 gives 13, where % would give -7 and never match.
			if (level == null || level.getGameTime() % 20 != Math.floorMod(worldPosition.asLong(), 20)) return;
			// Once per second, staggered by position: draw this rack's power from its cable network.
			boolean on = GridPower.drawCabled(level, worldPosition, watts(), 20) > 0;
			// Flag 3 notifies neighbours and sends the new state to clients.
			if (on != powered()) level.setBlock(worldPosition, getBlockState().setValue(POWERED, on), 3);
		}

		/** Pipe interface: each stored type is a slot, plus one free slot for inserts; works only while powered. */
		public IItemHandler handler() {
			return new IItemHandler() {
				// The extra last slot lets pipes offer new types. insertItem ignores the slot
				// index.
				public int getSlots() { return stacks.size() + 1; }
				// Reports at most one vanilla stack per type, so callers never see an oversized
				// ItemStack.
				public ItemStack getStackInSlot(int slot) { if (slot >= stacks.size()) return ItemStack.EMPTY; var s = stacks.get(slot); return s.item().copyWithCount(Math.min(s.count(), s.item().getMaxStackSize())); }
				public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
					if (!powered() || stack.isEmpty()) return stack;
					int n = insert(stack, stack.getCount(), simulate);
					// Returns the part that didn't fit, or EMPTY when all of it was taken.
					return n >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - n);
				}
				public ItemStack extractItem(int slot, int amount, boolean simulate) {
					if (!powered() || slot >= stacks.size() || amount <= 0) return ItemStack.EMPTY;
					var s = stacks.get(slot);
					// Pulls at most one vanilla stack per call, however many are stored.
					int n = extract(s.item(), Math.min(amount, s.item().getMaxStackSize()), simulate);
					return n <= 0 ? ItemStack.EMPTY : s.item().copyWithCount(n);
				}
				public int getSlotLimit(int slot) { return 64; }
				public boolean isItemValid(int slot, ItemStack stack) { return LaptopStorage.storable(stack); }
			};
		}

		@Override
		protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
			super.saveAdditional(tag, registries);
			ListTag dl = new ListTag();
			// Empty slots are saved as empty compounds so slot positions survive a reload.
			for (ItemStack d : drives) dl.add(d.isEmpty() ? new CompoundTag() : d.save(registries));
			tag.put("drives", dl);
			tag.put("stacks", StoredStack.LIST_CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stacks).getOrThrow());
		}

		@Override
		protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
			super.loadAdditional(tag, registries);
			drives.clear();
			// 10 is the NBT compound tag id. Empty compounds come back as empty slots.
			for (Tag t : tag.getList("drives", 10)) {
				var c = (CompoundTag) t;
				drives.add(c.isEmpty() ? ItemStack.EMPTY : ItemStack.parse(registries, c).orElse(ItemStack.EMPTY));
			}
			stacks.clear();
			// 9 is the NBT list tag id. Entries with an empty item or a count below 1 are dropped
			// on load.
			if (tag.contains("stacks", 9)) StoredStack.LIST_CODEC.parse(
					registries.createSerializationContext(NbtOps.INSTANCE), tag.get("stacks")).result()
					.ifPresent(l -> l.stream().filter(s -> !s.item().isEmpty() && s.count() > 0).forEach(stacks::add));
		}
	}
}
