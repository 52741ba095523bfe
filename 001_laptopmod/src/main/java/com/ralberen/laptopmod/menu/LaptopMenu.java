package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.DriveItem;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorCategory;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartSpecs;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.item.PowerSaverItem;
import com.ralberen.laptopmod.net.OsChannel;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.ComputerOs;
import com.ralberen.laptopmod.os.FileSorter;
import com.ralberen.laptopmod.os.NetLink;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.os.OsWorldData;
import com.ralberen.laptopmod.registry.ModMenus;
import com.ralberen.laptopmod.security.SecurityData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Storage lives on an embedded {@link SimpleContainer} (not the Data Component)
 * so vanilla networks it to the shift-clicking client automatically.
 */
public class LaptopMenu extends AbstractContainerMenu implements OsChannel {
	/**
	 * Menu slot layout: parts 0-21, file page 22-75, inventory 76-102, hotbar 103-111, cards
	 * 112-114. The add order in the constructor must match these constants.
	 */
	public static final int PART_SLOTS = 22;
	public static final int STORAGE_SLOTS = 32000;
	public static final int PAGE_SIZE = 54;
	private static final int STORAGE_START = PART_SLOTS;
	private static final int PLAYER_START = STORAGE_START + PAGE_SIZE;
	private static final int HOTBAR_START = PLAYER_START + 27;
	private static final int END = HOTBAR_START + 9;

	public static final int EXPANSION_START = END;
	public static final int EXPANSION_SLOTS = 3;
	public static final int[][] EXPANSION_POS = {{40, 46}, {64, 46}, {88, 46}};

	/** Fast-sort quick-takes at most this many from a shift-clicked file slot. */
	public static final int QUICK_TAKE = 10;

	/** Part slot positions by slot index. */
	public static final int[][] PART_POS = {
			/* 0 mb  */ {10, 24},
			/* 1 cpu1*/ {28, 24}, /* 2 cpu2*/ {46, 24},
			/* 3 scr */ {28, 76},
			/* 4 bat */ {10, 76},
			/* 5-8 ram */
			{76, 24}, {94, 24}, {112, 24}, {130, 24},
			/* 9,10 storage */ {76, 50}, {94, 50},
			/* 11-13 gpu*/ {10, 50}, {28, 50}, {46, 50},
			/* 14,15 m2*/ {76, 76}, {94, 76},
			/* 16,17 cooler*/ {120, 76}, {138, 76},
			/* 18,19 storage*/ {112, 50}, {130, 50},
			/* 20 psu2*/ {28, 76},
			/* 21 saver (slot, some chassis)*/ {28, 76}};
	/** File grid origin for the standard GUI width. */
	public static final int GRID_X = 80;
	public static final int GRID_Y = 20;

	/** The server GUI is wider; the desk content shifts right by half the
	 *  widening. */
	public static int guiWidth(ComputerKind kind) { return kind == ComputerKind.SERVER ? 344 : 256; }
	/**
	 * 0 on the 256-wide GUI and (344 - 256) / 2 = 44 on a server.
	 */
	public static int deskOffset(ComputerKind kind) { return (guiWidth(kind) - 256) / 2; }

	/** Grid column origin, moved right on the wider server GUI. */
	public static int gridX(ComputerKind kind) { return kind == ComputerKind.SERVER ? GRID_X + 88 : GRID_X; }

	/** Inventory slot x origin: centered on (shifted) GUI. */
	public static int invX(ComputerKind kind) { return (guiWidth(kind) - 9 * 18) / 2; }

	public static int[] partPos(ComputerKind kind, int idx) {
		// On laptops slot 3, the screen, sits at {28, 76}, so the saver moves beside it.
		if (idx == 21 && kind == ComputerKind.LAPTOP)
			return new int[] {46, 76};
		return PART_POS[idx];
	}
	public static final int INV_X = 48;
	public static final int INV_Y = 154;
	public static final int HOTBAR_Y = 212;

	/** Status codes from {@link #status()}; 0 means ready. */
	public static final int OK = 0, NO_MOTHERBOARD = 1, NO_CPU = 2, NO_SCREEN = 3, NO_BATTERY = 4, NO_GPU = 5,
			OVERLOAD = 6, NO_COOLER = 7, OVERHEAT = 8, NO_POWER = 9;

	private final SimpleContainer parts = new SimpleContainer(PART_SLOTS);
	private final SimpleContainer expansions = new SimpleContainer(EXPANSION_SLOTS);
	/** The whole file heap; the grid shows one page of it at a time. */
	private final SimpleContainer storage = new StackContainer(STORAGE_SLOTS);
	private final Player player;
	private final InteractionHand hand;
	private final BlockPos pos;
	private final boolean remote;
	private final ComputerKind kind;
	private final int chassisTier;
	private final boolean clientSide;
	public boolean remote() { return remote; }

	private final DataSlot page = DataSlot.standalone();
	private final DataSlot boot = DataSlot.standalone();
	private final DataSlot bootTotal = DataSlot.standalone();
	private final DataSlot visible = DataSlot.standalone();
	private final DataSlot used = DataSlot.standalone();
	/** Upper 16 bits of the used item count; {@code used} holds the lower 16. */
	private final DataSlot usedHigh = DataSlot.standalone();
	private final DataSlot ext = DataSlot.standalone();
	private final DataSlot inputs = DataSlot.standalone();
	private final DataSlot grid = DataSlot.standalone();
	private final DataSlot signal = DataSlot.standalone();
	/** Extra cooling reported by the placed block. */
	private final DataSlot dcCool = DataSlot.standalone();
	private final DataSlot speed = DataSlot.standalone();
	/** 0 open, 1 locked, 2 unlocked this session. */
	private final DataSlot lock = DataSlot.standalone();
	private final DataSlot appSpace = DataSlot.standalone();
	private boolean hasPassword;
	private boolean unlocked;
	/** Computer is mid-resume: animation skipped in {@code broadcastChanges}. */
	private boolean resume;
	/** The desktop's power button asked for sleep. */
	private boolean sleepRequested;
	private boolean shutdownRequested;
	/** Live uplink, recomputed ~1Hz. */
	private NetLink link = NetLink.OFFLINE;
	private int netTicks = 20;
	/** Client view state: desktop shown, expansion and part panels toggled. */
	public boolean osView, showExpansions, showParts;
	/** Latest answer per action from the server, kept so a screen can still
	 *  read earlier answers. */
	private final Map<String, CompoundTag> osInbox = new HashMap<>();
	private BiConsumer<String, CompoundTag> osListener;
	/** Live filter, synced back from the Files search box. */
	private String query = "";
	/** Filtered view as heap indices; {@code null} = unfiltered. */
	private int[] view;
	/** The filter view needs rebuilding in {@code broadcastChanges}, not on the
	 *  packet thread. Set on query and container changes. */
	private boolean viewDirty;

	/** Drain left over between seconds, and the tick counter for draining. */
	private int drainRemainder, drainTicks;
	/** One past the highest non-empty file slot, and the total item count:
	 *  scans stop at highWater instead of walking every empty slot. */
	private int highWater;
	private int usedTotal;
	/** Bumped on every parts change: part scans are skipped while it's
	 *  unchanged. */
	private int partsVersion;
	private int cachedVersion = -1;
	private List<ItemStack> cachedParts = List.of();
	private int cachedStatus;
	private int cachedCapacity;
	/** External monitor and block cooling the cached values were built with. */
	private int cachedExt = -1, cachedCool = -1;

	/** Passive blocks are re-scanned a few times a second, not every tick. */
	private int extTicks = 9;
	/** Last screen-booted verdict reported to the watching block (server). */
	private boolean screenReported;
	/** Depth of batches whose saves defer to the end (see saveSoon/save). */
	private int batch;
	/** A save was requested mid-batch; written once when the batch closes. */
	private boolean pendingSave;

	/**
	 * write must mirror read field by field. The leading boolean says whether a block position or
	 * a hand follows, and the kind goes by enum ordinal.
	 */
	private record Init(InteractionHand hand, BlockPos pos, ComputerKind kind, int tier, boolean remote) {
		static Init read(RegistryFriendlyByteBuf buf) {
			boolean block = buf.readBoolean();
			InteractionHand hand = block ? null : buf.readEnum(InteractionHand.class);
			BlockPos pos = block ? buf.readBlockPos() : null;
			return new Init(hand, pos, ComputerKind.values()[buf.readVarInt()], buf.readVarInt(),
					buf.readBoolean());
		}

		void write(RegistryFriendlyByteBuf buf) {
			buf.writeBoolean(pos != null);
			if (pos != null) buf.writeBlockPos(pos);
			else buf.writeEnum(hand);
			buf.writeVarInt(kind.ordinal());
			buf.writeVarInt(tier);
			buf.writeBoolean(remote);
		}
	}

	public static void open(ServerPlayer player, InteractionHand hand, ComputerItem item) {
		open(player, new Init(hand, null, item.kind, item.tier, false));
	}

	/** Opens a placed computer, in reach of the player. */
	public static void open(ServerPlayer player, BlockPos pos, ComputerItem item) {
		open(player, pos, item, false);
	}

	public static void open(ServerPlayer player, BlockPos pos, ComputerItem item, boolean remote) {
		open(player, new Init(null, pos, item.kind, item.tier, remote));
	}

	private static void open(ServerPlayer player, Init init) {
		player.openMenu(new SimpleMenuProvider(
				(id, inv, p) -> new LaptopMenu(id, inv, init),
				Component.translatable("container.laptopmod." + init.kind.id)), init::write);
	}

	public LaptopMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		this(id, inv, Init.read(buf));
	}

	private LaptopMenu(int id, Inventory inv, Init init) {
		super(ModMenus.LAPTOP.get(), id);
		this.player = inv.player;
		this.clientSide = player.level().isClientSide;
		this.hand = init.hand;
		this.pos = init.pos;
		this.remote = init.remote;
		this.kind = init.kind;
		chassisTier = init.tier;
		// This listener is added before the slots are filled, on both sides, so the first load
		// already invalidates the part cache.
		parts.addListener(c -> partsVersion++);

		if (!clientSide) {
			if (laptopBlock() != null) {
				laptopBlock().setOpen(true); laptopBlock().menuOpened();
			}
			ItemStack laptop = laptop();
			NonNullList<ItemStack> partStacks = LaptopStorage.readParts(laptop);
			List<ItemStack> storedFiles = LaptopStorage.readStorage(laptop);
			// The containers are filled before the save listeners are attached, so loading does
			// not write the item back.
			for (int i = 0; i < PART_SLOTS; i++)
				parts.setItem(i, partStacks.get(i));
			for (int i = 0; i < storedFiles.size(); i++)
				storage.setItem(i, storedFiles.get(i));
			List<ItemStack> cards = OsData.expansions(laptop);
			// Assumes OsData.expansions returns at least EXPANSION_SLOTS entries.
			for (int i = 0; i < EXPANSION_SLOTS; i++)
				expansions.setItem(i, cards.get(i));
			wakeUp(laptop);
			sortFiles();
			recount();

			parts.addListener(c -> { saveSoon(); viewDirty = true; });
			storage.addListener(c -> { filesDirty = true; recount(); saveSoon(); viewDirty = true; });
			expansions.addListener(c -> { saveSoon(); netTicks = 20; });
			// Only laptops have a screen slot. A screen loaded into another kind is handed back to
			// the player, and setChanged saves that.
			if (kind != ComputerKind.LAPTOP && !parts.getItem(3).isEmpty()) {
				inv.placeItemBackInInventory(parts.removeItemNoUpdate(3)); // no screen
				parts.setChanged();
			}
		}

		for (int i = 0; i < PART_SLOTS; i++) {
			// Drive-bay slots are matched before the fixed ranges, so any index storageOrdinal
			// claims is STORAGE. Slot 21 has no part type; mayPlace handles it on its own.
			PartType type = i == 21 ? null : i == 20 ? kind.powerType()
					: LaptopStorage.storageOrdinal(i) >= 0 ? PartType.STORAGE
					: i == 0 ? PartType.MOTHERBOARD
					: (i >= 1 && i < 3) ? PartType.CPU
					: i == 3 ? PartType.SCREEN : i == 4 ? kind.powerType()
					: i >= 5 && i < 9 ? PartType.RAM : i >= 9 && i < 11 ? PartType.STORAGE
					: i >= 11 && i < 14 ? PartType.GPU : i >= 14 && i < 16 ? PartType.STORAGE
					: PartType.COOLER;
			int[] at = partPos(kind, i);
			addSlot(new PartSlot(i, type, at[0], at[1]));
		}
		for (int i = 0; i < PAGE_SIZE; i++)
			addSlot(new StorageSlot(i));

		// The hotbar slot holding an in-hand computer can't be touched.
		int lockedHotbar = hand == InteractionHand.MAIN_HAND ? inv.selected : -1;
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 9; c++)
				addSlot(new Slot(inv, c + r * 9 + 9, invX(kind) + c * 18, INV_Y + r * 18));
		for (int c = 0; c < 9; c++) {
			int x = invX(kind) + c * 18;
			addSlot(c == lockedHotbar ? new LockedSlot(inv, c, x, HOTBAR_Y) : new Slot(inv, c, x, HOTBAR_Y));
		}

		// Data slots sync by position, so this order has to be the same on both sides.
		addDataSlot(page);
		addDataSlot(boot);
		addDataSlot(bootTotal);
		addDataSlot(visible);
		addDataSlot(used);
		addDataSlot(ext);
		addDataSlot(inputs);
		addDataSlot(grid);
		addDataSlot(signal);
		addDataSlot(speed);
		addDataSlot(lock);
		addDataSlot(appSpace);
		addDataSlot(dcCool);
		addDataSlot(usedHigh);

		// Cards are added last so that their slots start at END.
		for (int i = 0; i < EXPANSION_SLOTS; i++)
			addSlot(new ExpansionSlot(i, EXPANSION_POS[i][0] + deskOffset(kind), EXPANSION_POS[i][1]));
	}

	/** Claims an unowned computer for this player, and resumes a session that
	 *  was left on or asleep. */
	private void wakeUp(ItemStack laptop) {
		if (!(laptop.getItem() instanceof ComputerItem)) {
			return;
		}
		var os = OsData.get(laptop);
		boolean changed = false;
		if (OsData.owner(os) == null) {
			os.putUUID("owner", player.getUUID());
			os.putString("ownerName", player.getGameProfile().getName());
			changed = true;
		}
		// A computer left on or asleep resumes without the boot animation.
		if (OsData.sleeping(os) || OsData.on(os)) resume = true;
		if (OsData.sleeping(os)) { os.putBoolean("sleeping", false); changed = true; }
		if (changed) OsData.set(laptop, os);
		hasPassword = OsData.hasPassword(os);
		unlocked = OsData.sessionUnlocked(os);
		appSpace.set(AppCatalog.space(kind, os));
		if (pos != null && player.getServer() != null)
			OsWorldData.get(player.getServer()).registerComputer(
					OsData.owner(os), player.level(), pos);
	}

	// -- OsChannel: one handler for placed and in-hand computers --

	@Override
	public void handleOs(String action, CompoundTag data) {
		// Requests only act on the server, and only while the menu is still valid.
		if (!(player instanceof ServerPlayer sp) || !stillValid(sp)) return;
		ComputerOs.handle(this, sp, action, data);
	}

	public void sendOs(String action, CompoundTag data) {
		if (player instanceof ServerPlayer sp)
			PacketDistributor.sendToPlayer(sp, new OsPayload(containerId, action, data), new CustomPacketPayload[0]);
	}

	@Override
	public void receiveOs(String action, CompoundTag data) {
		osInbox.put(action, data);
		if (osListener != null) osListener.accept(action, data);
	}

	public CompoundTag osAnswer(String action) { return osInbox.get(action); }

	public void setOsListener(BiConsumer<String, CompoundTag> listener) {
		osListener = listener;
	}

	/** The running computer (block item or hand item). */
	public ItemStack computerStack() { return laptop(); }

	/** Null in hand mode. */
	public BlockPos placedPos() { return pos; }

	/** Network origin: the block, or the player's position in hand mode. */
	public BlockPos origin() { return pos != null ? pos : player.blockPosition(); }
	public List<ItemStack> installedParts() { return partList(); }
	public List<ItemStack> cards() {
		List<ItemStack> out = new ArrayList<>(EXPANSION_SLOTS);
		for (int i = 0; i < EXPANSION_SLOTS; i++) out.add(expansions.getItem(i));
		return out;
	}
	public boolean hasCard(ExpansionItem.Card card) {
		return OsData.hasCard(cards(), card);
	}

	/** The live uplink (see {@link NetLink}). */
	public NetLink link() { return link; }
	public int signal() { return signal.get(); }
	public int mbps() { return speed.get() & 0xFFFF; }
	public boolean locked() { return lock.get() == 1; }
	/**
	 * Reads the synced lock slot, so it also works on the client: 1 or 2 both mean a password is
	 * set.
	 */
	public boolean hasPassword() { return lock.get() != 0; }
	public void setUnlocked(boolean ok) {
		unlocked = ok;
		hasPassword = OsData.hasPassword(laptop());
		lock.set(hasPassword ? (ok ? 2 : 1) : 0);
	}

	public void osChanged() {
		hasPassword = OsData.hasPassword(laptop());
		appSpace.set(AppCatalog.space(kind, OsData.get(laptop())));
		if (laptopBlock() != null) laptopBlock().markComputerChanged();
	}

	/** Boot screen handling: tells the watching block whether the screen is up. */
	private void reportBoot(boolean ok) {
		screenReported = ok;
		if (laptopBlock() != null) laptopBlock().bootedMenu(ok);
	}

	/** The desktop's power button: power down for real, or sleep. Either way
	 *  the menu closes. */
	public void powerOff(boolean sleep) {
		this.sleepRequested = sleep;
		this.shutdownRequested = !sleep;
		if (player instanceof ServerPlayer sp) sp.closeContainer();
	}

	/** Best GPU tier among the GPU slots. */
	public int gpuTier() {
		int t = 0;
		for (int k = 0; k < 3; k++) t = Math.max(t, tierOf(11 + k, PartType.GPU));
		return t;
	}

	/** Copies of every stored file stack. */
	public List<ItemStack> fileTypes() {
		List<ItemStack> out = new ArrayList<>();
		for (int i = 0; i < highWater; i++)
			if (!storage.getItem(i).isEmpty()) out.add(storage.getItem(i).copy());
		return out;
	}

	/** Rewrites the whole file list as one unit; rejected if the result
	 *  doesn't fit. Saves once when done. */
	public boolean editFiles(Consumer<List<ItemStack>> edit) {
		List<ItemStack> files = new ArrayList<>(highWater);
		for (int i = 0; i < highWater; i++) files.add(storage.getItem(i).copy());
		edit.accept(files);
		files.removeIf(ItemStack::isEmpty);
		long total = 0;
		for (var s : files) total += s.getCount();
		// The edit is checked before any slot is touched, so a rejected edit leaves the heap
		// untouched. The total is a long so that many large piles can't overflow.
		if (files.size() > STORAGE_SLOTS || total > fileCapacity()) return false;
		batch++;
		try {
			int old = highWater;
			// Running to the larger of the old and new length clears trailing slots the edit
			// removed.
			for (int i = 0; i < Math.max(old, files.size()); i++) {
				var next = i < files.size() ? files.get(i) : ItemStack.EMPTY;
				if (!ItemStack.matches(storage.getItem(i), next)) storage.setItem(i, next);
			}
			filesDirty = true;
			tidyFiles(true);
		} finally {
			// The batch is closed in finally, so a thrown edit still writes any save it deferred.
			if (--batch == 0 && pendingSave) { pendingSave = false; save(); }
		}
		return true;
	}

	/** Runs file-sorter rules against this computer's files, edits applied
	 *  in place. */
	public int runRules(List<CompoundTag> rules, Map<BlockPos, Component> targets) {
		List<ItemStack> files = new ArrayList<>(highWater);
		for (int i = 0; i < highWater; i++) files.add(storage.getItem(i).copy());
		int moved = FileSorter.run(player.level(), rules, files, targets);
		if (moved <= 0) return 0;
		batch++;
		try {
			for (int i = 0; i < files.size(); i++)
				if (!ItemStack.matches(storage.getItem(i), files.get(i))) storage.setItem(i, files.get(i));
			tidyFiles(true);
		} finally {
			if (--batch == 0 && pendingSave) { pendingSave = false; save(); }
		}
		return moved;
	}

	private boolean cabled() {
		LaptopBlockEntity be = laptopBlock();
		return be != null && be.getBlockState().getBlock() instanceof CableDevice;
	}

	private ItemStack laptop() {
		if (pos != null)
			return laptopBlock() != null ? laptopBlock().getComputer() : ItemStack.EMPTY;
		return player.getItemInHand(hand);
	}

	private LaptopBlockEntity laptopBlock() {
		return pos != null && player.level().getBlockEntity(pos) instanceof LaptopBlockEntity be ? be : null;
	}
	public boolean isHeld() { return pos == null; }
	public ComputerKind kind() { return kind; }
	public int scroll() { return page.get(); }

	/** Installed parts, cached together with the derived status and capacity. */
	private List<ItemStack> partList() {
		// Memoized until the slots, the external monitor or the block cooling
		// change; status() is probed repeatedly without a part changing.
		if (cachedVersion != partsVersion
				|| cachedExt != ext.get() || cachedCool != dcCool.get()) {
			cachedExt = ext.get();
			cachedCool = dcCool.get();
			List<ItemStack> copy = new ArrayList<>(PART_SLOTS);
			for (int i = 0; i < PART_SLOTS; i++) copy.add(parts.getItem(i));
			cachedParts = copy;
			cachedStatus = ComputerStatus.status(kind, copy,
					extMonitor() == null ? 0 : extMonitor().tier(), dcCool.get());
			cachedCapacity = LaptopStorage.capacity(copy);
			cachedVersion = partsVersion;
		}
		return cachedParts;
	}

	/** Tier of the seated motherboard, 0 if none. */
	public int mbTier() { return tierOf(0, PartType.MOTHERBOARD); }

	/** Laptops take the better of their own screen and an external monitor;
	 *  other kinds use the external monitor alone. */
	public int screenTier() {
		int placed = extMonitor() == null ? 0 : extMonitor().tier();
		return kind == ComputerKind.LAPTOP ? Math.max(ComputerStatus.screenTier(partList()), placed) : placed;
	}

	/** Panel refresh - boot speed scales with it. */
	private int screenHz() {
		int own = kind == ComputerKind.LAPTOP ? ComputerStatus.screenHz(partList()) : 0;
		return Math.max(own, extMonitor() == null ? 0 : extMonitor().refreshHz());
	}

	/** The external monitor found by the block's device scan, if any. */
	public MonitorSpecs.Monitor extMonitor() {
		int e = ext.get();
		// ext is 0 for none, otherwise a 1-based index into MonitorSpecs.ALL. ext 3 is ALL.get(2),
		// and any out-of-range value reads as no monitor.
		return e > 0 && e <= MonitorSpecs.ALL.size() ? MonitorSpecs.ALL.get(e - 1) : null;
	}

	/** The monitor feeding the desktop: built-in slot beats the station port;
	 *  desktops only ever show the station's. */
	private MonitorSpecs.Monitor perkMonitor() {
		var slot = kind == ComputerKind.LAPTOP ? ComputerStatus.slotMonitor(partList()) : null;
		return slot != null ? slot : extMonitor();
	}

	/** Whether the feeding monitor belongs to the given category. */
	private boolean hasPerk(MonitorCategory c) {
		var m = perkMonitor();
		return m != null && m.category() == c;
	}

	private int tierOf(int idx, PartType type) {
		return parts.getItem(idx).getItem() instanceof PartItem p && fitsSlotType(p, type) ? p.tier : 0;
	}

	/** Exact slot type, or a monitor in the screen slot; the part must also
	 *  fit this kind of computer. */
	private boolean fitsSlotType(PartItem p, PartType slotType) {
		boolean typeOk = p.type == slotType
				|| (slotType == PartType.SCREEN && p.type == PartType.MONITOR);
		return typeOk && p.fits(kind);
	}

	public ItemStack batteryStack() { return parts.getItem(4); }

	/** Capacity with one slot excluded (for removal checks). */
	private int capacityWithout(int excluded) {
		List<ItemStack> copy = new ArrayList<>(PART_SLOTS);
		for (int i = 0; i < PART_SLOTS; i++) copy.add(i == excluded ? ItemStack.EMPTY : parts.getItem(i));
		return LaptopStorage.capacity(copy);
	}

	public int ramLimit() { return LaptopStorage.ramLimit(partList()); }
	public int storageCapacity() { return LaptopStorage.storageCapacity(partList()); }
	public int cpuLimit() { return LaptopStorage.cpuLimit(partList()); }
	/** Slot counts of the seated motherboard; 0 without one. */
	public int boardRamSlots() { return mbTier() == 0 ? 0 : PartSpecs.boardRamSlots(kind, mbTier()); }
	public int boardStorageSlots() { return mbTier() == 0 ? 0 : PartSpecs.boardStorageSlots(kind, mbTier()); }
	public int boardM2Slots() { return mbTier() == 0 ? 0 : PartSpecs.boardM2Slots(kind, mbTier()); }
	public int boardGpuSlots() { return mbTier() == 0 ? 0 : PartSpecs.boardGpuSlots(kind, mbTier()); }
	public int boardCpuSlots() { return mbTier() == 0 ? 0 : PartSpecs.boardCpuSlots(kind, mbTier()); }
	public int boardCoolerSlots() { return mbTier() == 0 ? 0 : PartSpecs.boardCoolerSlots(kind, mbTier()); }
	public int boardPsuSlots() { return mbTier() == 0 ? 0 : PartSpecs.boardPsuSlots(kind, mbTier()); }

	public int saverPercent() { return LaptopStorage.saverPercent(partList()); }
	public int rawWatts() { return LaptopStorage.rawWatts(partList()); }
	public int capacity() { partList(); return cachedCapacity; }
	/** Reserved for programs - not available to files. */
	public int appSpace() { return appSpace.get(); }
	/**
	 * Never negative: capacity 100 with 120 reserved for apps gives 0.
	 */
	public int fileCapacity() { return Math.max(0, capacity() - appSpace()); }
	public int devices() { return inputs.get(); }
	public int slotCount() { return LaptopStorage.slotsFor(fileCapacity()); }
	public int visibleSlots() { return visible.get(); }
	public int usedItems() { return (usedHigh.get() << 16) | (used.get() & 0xFFFF); }
	private void recount() {
		long n = 0;
		int last = 0;
		// usedTotal is clamped into an int. highWater drops to one past the last non-empty slot.
		for (int i = 0; i < highWater; i++) {
			ItemStack s = storage.getItem(i);
			if (!s.isEmpty()) { n += s.getCount(); last = i + 1; }
		}
		highWater = last;
		usedTotal = (int) Math.min(Integer.MAX_VALUE, n);
	}
	/** File slots actually holding a type — capacity binds on this. */
	private int storedTypes() {
		int n = 0;
		for (int i = 0; i < highWater; i++)
			if (!storage.getItem(i).isEmpty()) n++;
		return n;
	}

	/**
	 * Rows round up: 10 visible slots need 2 rows. The page shows 6 rows, so 10 rows give a
	 * maxScroll of 4.
	 */
	public int rows() { return (visibleSlots() + 8) / 9; }
	public int maxScroll() { return Math.max(0, rows() - 6); }

	/** 0 = ok; nonzero names what is missing or wrong. */
	public int status() {
		partList();
		// A part fault wins over grid power. Only non-laptops need grid state 1.
		if (cachedStatus != 0) return cachedStatus;
		if (kind != ComputerKind.LAPTOP && grid.get() != 1) return NO_POWER;
		return cachedStatus;
	}

	public int watts() { return LaptopStorage.watts(partList()); }
	public int heat() { return LaptopStorage.heat(partList()); }
	public int cooling() { return LaptopStorage.cooling(partList()) + dcCool.get(); }
	public int psuRating() { return ComputerStatus.psuRating(partList()); }
	public boolean powered() { return status() == 0; }
	public int bootTotal() { return bootTotal.get(); }
	public int bootProgress() { return boot.get(); }
	/**
	 * A zero total never counts as booted.
	 */
	public boolean booted() { return powered() && bootTotal.get() > 0 && boot.get() >= bootTotal.get(); }

	/** Server files can't be moved in or out from this menu. */
	public boolean filesReadOnly() { return kind == ComputerKind.SERVER; }
	public boolean filesVisible() { return booted(); }
	/** Servers outside the OS view always show their parts; in the OS view
	 *  the parts panel is toggled; otherwise parts show only while unpowered. */
	public boolean partsShown() {
		if (kind == ComputerKind.SERVER && !osView) return true;
		return osView ? showParts : !powered();
	}

	/** Whether this kind of computer has the part slot at all. */
	public boolean partSlotExists(int idx) {
		if (idx == 3) return kind == ComputerKind.LAPTOP;
		if (idx == 21) return PowerSaverItem.fits(kind);
		if (idx == 20) return kind != ComputerKind.LAPTOP
				&& PartSpecs.maxPsuSlots(kind) > 1;
		int drive = LaptopStorage.storageOrdinal(idx);
		if (drive >= 0) return drive < PartSpecs.maxStorageSlots(kind);
		if (idx >= 1 && idx < 3) return idx - 1 < PartSpecs.maxCpuSlots(kind);
		// Indices 16 and up here are only the cooler bays, since 20 and 21 are handled above.
		if (idx >= 16)
			return kind != ComputerKind.LAPTOP && idx - 16 < PartSpecs.maxCoolerSlots(kind);
		if (idx >= 14 && idx < 16) return kind == ComputerKind.DESKTOP;
		if (idx >= 5 && idx < 9) return idx - 5 < PartSpecs.maxRamSlots(kind);
		if (idx >= 11 && idx < 14) return idx - 11 < PartSpecs.maxGpuSlots(kind);
		return true;
	}

	/** Whether the slot exists and the seated motherboard provides it. */
	public boolean partSlotEnabled(int idx) {
		if (!partSlotExists(idx)) return false;
		// The board slot is always usable.
		if (idx == 0) return true;
		int mb = mbTier();
		if (mb == 0) return false;
		if (idx == 21) return true;
		if (idx == 20) return PartSpecs.boardPsuSlots(kind, mb) > 1;
		if (LaptopStorage.storageOrdinal(idx) >= 0)
			return LaptopStorage.storageOrdinal(idx) < PartSpecs.boardStorageSlots(kind, mb);
		if (idx >= 1 && idx < 3) return idx - 1 < PartSpecs.boardCpuSlots(kind, mb);
		if (idx >= 16) return idx - 16 < PartSpecs.boardCoolerSlots(kind, mb);
		if (idx >= 14) return idx - 14 < PartSpecs.boardM2Slots(kind, mb);
		if (idx >= 11) return idx - 11 < PartSpecs.boardGpuSlots(kind, mb);
		// The screen and battery need only a board.
		if (idx < 5) return true; // screen, battery
		if (idx < 9) return idx - 5 < PartSpecs.boardRamSlots(kind, mb);
		return LaptopStorage.storageOrdinal(idx) < PartSpecs.boardStorageSlots(kind, mb);
	}

	/** A board fits only within the chassis tier, and only if every installed
	 *  part is within its tier and sits in a slot the board provides. */
	private boolean boardAccepts(int boardTier) {
		if (boardTier > chassisTier) return false;
		// Starts at 1 to skip the board slot itself.
		for (int i = 1; i < PART_SLOTS; i++) {
			if (parts.getItem(i).getItem() instanceof PowerSaverItem saver
					&& saver.tier > boardTier) return false;
			if (parts.getItem(i).getItem() instanceof PartItem p) {
				if (p.tier > boardTier) return false;
				// Parts in slots the board lacks block the swap.
				if (i == 20 && PartSpecs.boardPsuSlots(kind, boardTier) < 2) return false;
				if (i >= 1 && i < 3 && i - 1 >= PartSpecs.boardCpuSlots(kind, boardTier)) return false;
				if (i >= 5 && i < 9 && i - 5 >= PartSpecs.boardRamSlots(kind, boardTier)) return false;
				// storageOrdinal is negative for non-drive slots, so this check passes them.
				if (LaptopStorage.storageOrdinal(i) >= PartSpecs.boardStorageSlots(kind, boardTier)) return false;
				if (i >= 11 && i < 14 && i - 11 >= PartSpecs.boardGpuSlots(kind, boardTier)) return false;
				if (i >= 14 && i < 16 && i - 14 >= PartSpecs.boardM2Slots(kind, boardTier)) return false;
				// Limited to 16-17 so the PSU and saver slots aren't read as coolers.
				if (i >= 16 && i < 18 && i - 16 >= PartSpecs.boardCoolerSlots(kind, boardTier)) return false;
			}
		}
		return true;
	}

	private boolean canRemove(int idx) {
		// Only CPU, RAM and drive slots change capacity. Removal is refused if the files would no
		// longer fit.
		boolean affectsCapacity = (idx >= 1 && idx < 3) || (idx >= 5 && idx < 16)
				|| LaptopStorage.storageOrdinal(idx) >= 0;
		if (affectsCapacity) {
			int newCap = capacityWithout(idx) - appSpace();
			if (usedItems() > newCap) return false;
			// Counting types needs the whole heap, which only the server holds, so the client
			// checks item count alone.
			if (!clientSide && storedTypes() > LaptopStorage.slotsFor(newCap)) return false;
		}
		return true;
	}

	private boolean filesDirty = true;

	/** Defers the save until the current batch closes, so one interaction
	 *  writes the computer once. Outside a batch it's immediate. */
	private void saveSoon() {
		// Outside a batch every change saves at once.
		if (batch > 0) pendingSave = true;
		else save();
	}

	private void save() {
		ItemStack laptop = laptop();
		if (!(laptop.getItem() instanceof ComputerItem)) return;
		List<ItemStack> p = new ArrayList<>(PART_SLOTS);
		for (int i = 0; i < PART_SLOTS; i++) p.add(parts.getItem(i));
		List<ItemStack> s = new ArrayList<>(highWater);
		for (int i = 0; i < highWater; i++) s.add(storage.getItem(i));
		LaptopStorage.writeParts(laptop, p);
		LaptopStorage.writeStorage(laptop, s);
		OsData.setExpansions(laptop, cards());
		// Block-placed laptops hold their inventory in the block entity.
		if (laptopBlock() != null) laptopBlock().markComputerChanged();
	}

	/** Packs the files to the front of the heap, ordered by
	 *  {@link LaptopStorage#BY_COUNT}. */
	private void sortFiles() {
		List<ItemStack> all = new ArrayList<>();
		for (int i = 0; i < highWater; i++) if (!storage.getItem(i).isEmpty()) all.add(storage.getItem(i));
		all.sort(LaptopStorage.BY_COUNT);
		NonNullList<ItemStack> items = storage.getItems();
		boolean changed = false;
		for (int i = 0; i < highWater; i++) {
			ItemStack next = i < all.size() ? all.get(i) : ItemStack.EMPTY;
			// Identity comparison works because the sorted list holds the same stack objects. An
			// already ordered heap writes nothing and fires no listener.
			if (items.get(i) != next) { items.set(i, next); changed = true; }
		}
		// The list was edited behind setItem, so one setChanged runs the storage listeners once:
		// recount, save and view refresh.
		if (changed) storage.setChanged();
	}

	/** Folds stacks of the same item and components together; only stacks
	 *  {@link LaptopStorage#piles} allows are merged. */
	private void mergeStacks() {
		Map<Integer, List<Integer>> byHash = new HashMap<>();
		boolean changed = false;
		for (int i = 0; i < highWater; i++) {
			ItemStack s = storage.getItem(i);
			// Items piles refuses are never folded together.
			if (s.isEmpty() || !LaptopStorage.piles(s)) continue;
			// Bucket by hash, then compare within the bucket.
			List<Integer> same = byHash.computeIfAbsent(
					ItemStack.hashItemAndComponents(s), k -> new ArrayList<>());
			boolean merged = false;
			for (int j : same) {
				if (ItemStack.isSameItemSameComponents(storage.getItem(j), s)) {
					storage.getItem(j).grow(s.getCount());
					// Later duplicates fold into the first matching slot and leave their own slot
					// empty.
					storage.setItem(i, ItemStack.EMPTY);
					changed = true;
					merged = true;
					break;
				}
			}
			if (!merged) same.add(i);
		}
		if (changed) storage.setChanged();
	}

	// -- Filter --

	/** Replaces the filter text. Any change resets to the first page so a
	 *  query that no longer matches can never strand the view past its end. */
	public void setQuery(String text) {
		// The query is trimmed, lower-cased and cut to 64 characters. An unchanged query keeps the
		// current page.
		String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		if (q.length() > 64) q = q.substring(0, 64);
		if (q.equals(query)) return;
		query = q;
		page.set(0);
		viewDirty = true;
	}

	/** Whitespace = AND. Plain tokens match name or id; a CODING monitor adds
	 *  {@code >N} / {@code <N} count terms. N comes from untrusted input, so
	 *  it is parsed defensively. */
	private boolean matches(ItemStack s, String[] tokens) {
		String name = s.getHoverName().getString().toLowerCase(Locale.ROOT);
		String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
		boolean coding = hasPerk(MonitorCategory.CODING);
		for (String t : tokens) {
			if (coding && t.length() > 1 && (t.charAt(0) == '>' || t.charAt(0) == '<')) {
				try {
					// ">5" keeps stacks above 5. ">x" fails to parse and is matched as the literal
					// text ">x".
					int n = Integer.parseInt(t.substring(1));
					if (t.charAt(0) == '>' ? s.getCount() > n : s.getCount() < n) continue;
					return false;
				} catch (NumberFormatException ignored) {
					// Malformed counts fall back to a plain name/id token.
				}
			}
			if (!name.contains(t) && !id.contains(t)) return false;
		}
		return true;
	}

	private void refreshView() {
		if (query.isEmpty()) {
			view = null;
		} else {
			// The query is already trimmed, so splitting never yields an empty leading token.
			String[] tokens = query.split("\\s+");
			List<Integer> hits = new ArrayList<>();
			for (int i = 0; i < highWater; i++) {
				ItemStack s = storage.getItem(i);
				if (!s.isEmpty() && matches(s, tokens)) hits.add(i);
			}
			view = hits.stream().mapToInt(Integer::intValue).toArray();
		}
		viewDirty = false;
	}

	// -- Per-tick --

	@Override
	public void broadcastChanges() {
		if (!clientSide) {
			// Side devices re-scan a few times a second.
			if (pos != null && ++extTicks >= 10) {
				extTicks = 0;
				LaptopBlockEntity be = laptopBlock();
				DeviceNet.Scan seen = be == null ? DeviceNet.Scan.EMPTY : be.devices();
				// Stored as index + 1, so that 0 can mean no monitor (see extMonitor).
				ext.set(seen.monitor() == null ? 0 : seen.monitor().index() + 1);
				inputs.set(seen.inputs());
				grid.set(be == null ? 0 : be.grid());
				// Container data slots travel as 16-bit values, so block cooling is capped at
				// 30000 to keep it in range on the client.
				dcCool.set(be == null ? 0 : Math.min(30000, be.dcCooling()));
			}
			if (viewDirty) refreshView();
			List<ItemStack> now = partList();
			// Uplink truth changes when blocks move or parts swap (~1Hz).
			if (++netTicks >= 20) {
				netTicks = 0;
				link = NetLink.of(player.level(), origin(), cabled(), now, cards());
				signal.set(link.signal());
				speed.set(Math.min(0xFFFF, link.mbps()));
			}
			lock.set(hasPassword ? (unlocked ? 2 : 1) : 0);
			// Resuming from standby restores the session instantly.
			if (status() == 0) {
				// Speed factor: 1.1 with a SYSTEM monitor, plus 5% for each of the two low input
				// bits, times the screen-refresh factor. SYSTEM with inputs 3 gives 1.1 × 1.1 =
				// 1.21 × screenSpeed.
				bootTotal.set(ComputerStatus.bootTicks(kind, now,
						(hasPerk(MonitorCategory.SYSTEM) ? 1.1 : 1.0)
								* (1.0 + 0.05 * Integer.bitCount(inputs.get() & 3))
								* ComputerStatus.screenSpeed(screenHz())));
				// A resumed session skips the animation by starting at the full total.
				if (resume) { boot.set(bootTotal.get()); resume = false; }
				if (boot.get() < bootTotal.get()) boot.set(boot.get() + 1);
				if (!screenReported && booted()) reportBoot(true);
			} else {
				if (screenReported) reportBoot(false);
				resume = false;
				boot.set(0);
				bootTotal.set(0);
			}

			// Laptop battery, drained once per second.
			if (kind == ComputerKind.LAPTOP && powered() && ++drainTicks >= 20) {
				drainTicks = 0;
				// 100 drain units per watt each second and 1800 units per charge point, with the
				// rest carried over. At 25 W: 2500 drains 1 and keeps 700; 3200 drains 1 and keeps
				// 1400; 3900 drains 2 and keeps 300.
				drainRemainder += watts() * 100;
				int drained = drainRemainder / 1800;
				drainRemainder %= 1800;
				ItemStack battery = batteryStack();
				BatteryItem.setCharge(battery, BatteryItem.getCharge(battery) - drained);
				// Goes through the parts listeners, so the new charge is saved and the part cache
				// is rebuilt.
				parts.setChanged();
			}

			visible.set(view == null ? slotCount() : view.length);
			used.set(usedTotal & 0xFFFF);
			usedHigh.set(usedTotal >>> 16);
			// A shrinking file count or filter can leave the page past the end, so it is pulled
			// back to the last valid page.
			if (page.get() > maxScroll()) page.set(maxScroll());
		}

		super.broadcastChanges();
	}

	// -- Menu buttons --

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// Button 0 is previous, 1 is next, and 100+n jumps to page n (id 103 is page 3). Any other
		// id is refused. Previous from page 0 gives -1, which is clamped back to 0 and then
		// ignored as no change.
		int target = id == 0 ? page.get() - 1 : id == 1 ? page.get() + 1
				: id >= 100 ? id - 100 : -1;
		if (target < 0 && id != 0) return false;
		target = Math.max(0, Math.min(maxScroll(), target));
		if (target == page.get()) return false;
		page.set(target);
		return true;
	}

	// -- Slot behavior --

	@Override
	public void clicked(int slotId, int button, ClickType clickType, Player player) {
		// The client leaves the fast-take on file slots to the server.
		if (clientSide) {
			// The server does the fast-take. If the client ran it here it would predict an
			// ordinary shift-click, moving a whole stack.
			if (clickType == ClickType.QUICK_MOVE && button == 1
					&& slotId >= STORAGE_START && slotId < PLAYER_START) return;
			super.clicked(slotId, button, clickType, player);
			return;
		}
		// Every change inside one click is saved once, when the outermost batch closes.
		batch++;
		try {
			// Fast-take: a right shift-click pulls QUICK_TAKE items from a
			// file slot into the inventory.
			if (clickType == ClickType.QUICK_MOVE && button == 1
					&& slotId >= STORAGE_START && slotId < PLAYER_START) {
				Slot slot = slots.get(slotId);
				if (slot.hasItem() && slot.mayPickup(player)) takeToInventory(slot, QUICK_TAKE);
				tidyFiles(true);
				return;
			}
			super.clicked(slotId, button, clickType, player);
			// Quick-craft header 2 ends a drag.
			tidyFiles(clickType != ClickType.QUICK_CRAFT
					|| getQuickcraftHeader(button) == 2);
		} finally {
			if (--batch == 0 && pendingSave) { pendingSave = false; save(); }
		}
	}

	/** Merges duplicates after every change; re-sorting waits until the
	 *  interaction is complete (e.g. a drag has ended). */
	private void tidyFiles(boolean sort) {
		// filesDirty is set by the storage listener. It stays set after a merge-only pass, so the
		// sort still runs at the end of the interaction.
		if (!filesDirty) return;
		mergeStacks();
		if (!sort) return;
		sortFiles();
		filesDirty = false;
	}

	// -- Lifecycle --

	@Override
	public void removed(Player player) {
		// The heap is packed before the save so the item stores no gaps.
		super.removed(player);
		if (!player.level().isClientSide) {
			sortFiles();
			save();
			// Persist the session state on close.
			ItemStack laptop = laptop();
			if (laptop.getItem() instanceof ComputerItem) {
				var os = OsData.get(laptop);
				// A laptop closed without lid sleep, and without asking for sleep, powers off.
				boolean lidOff = kind == ComputerKind.LAPTOP
						&& !OsData.lidSleep(os) && !sleepRequested;
				boolean on = booted() && !shutdownRequested && !lidOff;
				boolean open = on && (unlocked || !hasPassword);
				// Laptops close into sleep while on; other kinds only when asked.
				boolean asleep = on && (sleepRequested || kind == ComputerKind.LAPTOP);
				// Only actual transitions touch the item (and its network sync).
				if (on != OsData.on(os)
						|| open != OsData.sessionUnlocked(os)
						|| asleep != OsData.sleeping(os)) {
					if (on) os.putBoolean("on", true); else os.remove("on");
					if (open) os.putBoolean("unlocked", true); else os.remove("unlocked");
					if (asleep) os.putBoolean("sleeping", true); else os.remove("sleeping");
					OsData.set(laptop, os);
					if (laptopBlock() != null) laptopBlock().markComputerChanged();
				}
			}
			if (screenReported) reportBoot(false);
			if (laptopBlock() != null) { laptopBlock().setOpen(false); laptopBlock().menuClosed(); }
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// 64 is 8 blocks squared, measured from the block centre. Remote menus skip the distance
		// check.
		if (pos != null && !remote
				&& player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64)
			return false;
		return laptop().getItem() instanceof ComputerItem;
	}

	/** Shift-click routing between parts, files, cards and the player
	 *  inventory. */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = slots.get(index);
		if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		// Password lock: only inventory-side transfers pass.
		if (locked() && (index < PLAYER_START || index >= END))
			return ItemStack.EMPTY;
		if (index >= EXPANSION_START) {
			// Cards out: straight to the inventory.
			ItemStack original = stack.copy();
			if (moveItemStackTo(stack, PLAYER_START, END, true)) {
				slot.setChanged();
				return original;
			}
			return ItemStack.EMPTY;
		}
		if (index < PLAYER_START) {
			// Takes up to one stack out into the inventory.
			takeToInventory(slot, stack.getMaxStackSize());
			return ItemStack.EMPTY;
		}

		if (locked()) return ItemStack.EMPTY;
		if (stack.getItem() instanceof ExpansionItem) {
			ItemStack original = stack.copy();
			for (int i = EXPANSION_START;
					i < EXPANSION_START + EXPANSION_SLOTS && !stack.isEmpty(); i++) {
				Slot target = slots.get(i);
				if (!target.hasItem() && target.mayPlace(stack)) {
					// Cards go in one per empty slot. A card kind already installed is refused by
					// mayPlace.
					target.setByPlayer(stack.split(1));
					target.setChanged();
				}
			}
			// Even one placed card counts: the rest of the stack doesn't move on.
			if (stack.getCount() != original.getCount()) { slot.setChanged(); return ItemStack.EMPTY; }
		}
		ItemStack original = stack.copy();
		// Parts are tried first, and anything not placed falls through to the files.
		boolean moved = (stack.getItem() instanceof PartItem || stack.getItem() instanceof PowerSaverItem) && moveItemStackTo(stack, 0, PART_SLOTS, false);
		if (!moved && (filesReadOnly() || !moveItemStackTo(stack, STORAGE_START, PLAYER_START, false)))
			return ItemStack.EMPTY;
		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		// Nothing moved: EMPTY keeps vanilla from repeating the click.
		if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
		slot.onTake(player, stack);
		return original;
	}

	/** Moves up to {@code amount} items from the slot into the player
	 *  inventory. */
	private void takeToInventory(Slot slot, int amount) {
		ItemStack stack = slot.getItem();
		int take = Math.min(stack.getCount(), amount);
		if (take <= 0) return;
		ItemStack moving = stack.copyWithCount(take);
		while (!moving.isEmpty() && moveItemStackTo(moving, PLAYER_START, END, true));
		int moved = take - moving.getCount();
		if (moved <= 0) return;
		// Only what actually landed in the inventory leaves the file slot. Asking for 10 with room
		// for 4 shrinks the pile by 4.
		stack.shrink(moved);
		slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
		slot.setChanged();
	}

	// -- Slot kinds --

	private class StackContainer extends SimpleContainer {
		StackContainer(int size) { super(size); }
		@Override
		public void setItem(int slot, ItemStack stack) {
			// highWater only grows here. recount is what shrinks it, and it only walks up to the
			// old value.
			if (!stack.isEmpty() && slot >= highWater) highWater = slot + 1;
			super.setItem(slot, stack);
		}
		/** File slots hold stacks of any size. */
		@Override public int getMaxStackSize() { return Integer.MAX_VALUE; }
		@Override public int getMaxStackSize(ItemStack stack) { return Integer.MAX_VALUE; }
	}

	private class PartSlot extends Slot {
		private final int idx;
		private final PartType type;

		PartSlot(int idx, PartType type, int x, int y) {
			super(LaptopMenu.this.parts, idx, x, y);
			this.idx = idx;
			this.type = type;
		}

		// On the client, part slots are inactive while the parts are hidden.
		@Override
		public boolean isActive() { return partSlotExists(idx) && (!clientSide || partsShown()); }

		@Override
		public boolean mayPlace(ItemStack stack) {
			if (!partSlotExists(idx) || locked()) return false;
			if (idx == 21)
				return stack.getItem() instanceof PowerSaverItem saver
						&& PowerSaverItem.fits(kind)
						&& mbTier() > 0 && saver.tier <= mbTier();
			if (!(stack.getItem() instanceof PartItem p) || !fitsSlotType(p, type)) return false;
			// A new board is accepted only if everything installed still fits.
			if (type == PartType.MOTHERBOARD) return boardAccepts(p.tier);
			int mb = mbTier();
			// A part needs a seated board of at least its own tier.
			if (mb == 0 || p.tier > mb) return false; // needs a board of at least this tier
			return switch (type) {
				case RAM -> idx - 5 < PartSpecs.boardRamSlots(kind, mb);
				case GPU -> idx - 11 < PartSpecs.boardGpuSlots(kind, mb);
				case CPU -> idx - 1 < PartSpecs.boardCpuSlots(kind, mb);
				case COOLER -> idx - 16 < PartSpecs.boardCoolerSlots(kind, mb);
				case PSU -> LaptopStorage.psuOrdinal(idx) < PartSpecs.boardPsuSlots(kind, mb);
				// Slots 14-15 are M.2 and take NVMe only; desktops keep NVMe
				// out of the other drive bays.
				case STORAGE -> idx < 14 || idx >= 16
						? LaptopStorage.storageOrdinal(idx) < PartSpecs.boardStorageSlots(kind, mb)
						&& !(kind == ComputerKind.DESKTOP
						&& p instanceof DriveItem drive
						&& drive.driveType == DriveType.NVME)
						: p instanceof DriveItem d
						&& d.driveType == DriveType.NVME
						&& idx - 14 < PartSpecs.boardM2Slots(kind, mb);
				default -> true;
			};
		}

		@Override
		public boolean mayPickup(Player player) {
			return !locked() && canRemove(idx);
		}

		@Override
		public int getMaxStackSize() { return 1; }
	}

	/** One slot of the 54-slot page; the server maps it to a file heap entry
	 *  through the scroll page and, when active, the filter view. */
	private class StorageSlot extends Slot {
		private final int position;

		StorageSlot(int position) {
			super(LaptopMenu.this.storage, position,
					gridX(kind) + position % 9 * 18, GRID_Y + position / 9 * 18);
			this.position = position;
		}

		private int entry() {
			// The client holds just the page, so its entries are local
			// positions; the server resolves page × row-width plus its
			// filter view.
			if (clientSide) return position;
			// The page counts rows of 9, so page 2, position 5 resolves to heap entry 23, or to
			// the 23rd filter hit while a query is active.
			int i = page.get() * 9 + position;
			if (view == null) return i < STORAGE_SLOTS ? i : -1;
			return i < view.length ? view[i] : -1;
		}

		private boolean shown() {
			// Hidden past the visible count or before boot, so empty slots beyond capacity aren't
			// drop targets.
			return page.get() * 9 + position < visible.get() && filesVisible();
		}

		private boolean usable() {
			return shown() && booted() && !filesReadOnly() && !locked();
		}

		@Override
		public ItemStack getItem() {
			int e = entry();
			return e < 0 ? ItemStack.EMPTY : storage.getItem(e);
		}

		@Override
		public void set(ItemStack stack) {
			int e = entry();
			if (e >= 0) storage.setItem(e, LaptopStorage.normalize(stack));
			setChanged();
		}

		@Override
		public ItemStack remove(int amount) {
			int e = entry();
			if (e < 0) return ItemStack.EMPTY;
			ItemStack current = storage.getItem(e);
			// A pickup from a file pile is capped at the item's normal stack size, and at least 1.
			// remove(500) on 500 cobblestone hands out 64.
			return storage.removeItem(e, Math.min(amount, Math.max(1, current.getMaxStackSize())));
		}

		@Override
		public int getMaxStackSize(ItemStack stack) {
			// Bounded by the free file capacity, not by a stack size.
			int free = fileCapacity() - usedItems() + getItem().getCount();
			return Math.max(0, free);
		}

		// Hidden while the client shows the desktop.
		@Override
		public boolean isActive() { return shown() && (!clientSide || !osView); }

		@Override
		public boolean mayPlace(ItemStack stack) {
			if (!usable() || !LaptopStorage.storable(stack)) return false;
			ItemStack here = getItem();
			// The placed stack is normalized first, so it compares the way it will be stored.
			return here.isEmpty() || ItemStack.isSameItemSameComponents(here, LaptopStorage.normalize(stack));
		}

		@Override public boolean mayPickup(Player player) {
			// The file lock is checked on the server only, where the computer item is read.
			return usable() && (clientSide || !SecurityData.filesLocked(laptop()));
		}
	}

	private class ExpansionSlot extends Slot {
		private final int idx;

		ExpansionSlot(int idx, int x, int y) {
			super(LaptopMenu.this.expansions, idx, x, y);
			this.idx = idx;
		}

		// Closed desktop: no phantom drop targets over the monitor.
		@Override public boolean isActive() { return !clientSide || (osView && showExpansions); }

		@Override public boolean mayPlace(ItemStack stack) {
			if (locked() || !(stack.getItem() instanceof ExpansionItem card)) return false;
			// A card kind can sit in only one of the three slots.
			for (int i = 0; i < EXPANSION_SLOTS; i++)
				if (i != idx && expansions.getItem(i).getItem() instanceof ExpansionItem other
						&& other.card == card.card) return false;
			return true;
		}

		@Override public boolean mayPickup(Player player) { return !locked(); }
		@Override public int getMaxStackSize() { return 1; }
	}

	/** Hotbar slot backing the in-hand laptop: visible, never draggable. */
	private static class LockedSlot extends Slot {
		LockedSlot(Container container, int index, int x, int y) {
			super(container, index, x, y);
		}

		@Override public boolean mayPickup(Player player) { return false; }
		@Override public boolean mayPlace(ItemStack stack) { return false; }
	}
}
