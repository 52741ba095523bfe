package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.DriveItem;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorCategory;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartSpecs;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.registry.ModMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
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

/**
 * Menu slot layout: parts 0-17, the storage page 18-71, player inventory 72-98, hotbar 99-107, so
 * END is 108. quickMoveStack and clicked rely on these ranges.
 */
public class LaptopMenu extends AbstractContainerMenu {
    public static final int PART_SLOTS = 18;
    public static final int STORAGE_SLOTS = 32000;
    public static final int PAGE_SIZE = 54;

    private static final int STORAGE_START = 18;
    private static final int PLAYER_START = STORAGE_START + PAGE_SIZE;
    private static final int HOTBAR_START = PLAYER_START + 27;
    private static final int END = HOTBAR_START + 9;

    public static final int QUICK_TAKE = 10;

    /** Screen positions of the part slots. */
    public static final int[][] PART_POS = {
            {10, 20},  {34, 20},  {10, 140}, {58, 20},
            {10, 44},  {10, 68},  {10, 92},  {58, 92},
            {34, 140}, {34, 68},  {34, 92},  {34, 44},
            {58, 44},  {58, 68},  {34, 116}, {58, 116},
            {10, 116}, {58, 140}
    };
    public static final int GRID_X = 84;
    public static final int GRID_Y = 18;

    // Values returned by status().
    public static final int OK = 0;
    public static final int NO_MOTHERBOARD = 1;
    public static final int NO_CPU = 2;
    public static final int NO_SCREEN = 3;
    public static final int NO_BATTERY = 4;
    public static final int NO_GPU = 5;
    public static final int OVERLOAD = 6;
    public static final int NO_COOLER = 7;
    public static final int OVERHEAT = 8;
    public static final int NO_POWER = 9;

    private final SimpleContainer parts = new SimpleContainer(PART_SLOTS);
    private final SimpleContainer storage = new StackContainer(STORAGE_SLOTS);
    private final Player player;
    private final InteractionHand hand; // the hand holding the laptop, or null for a placed one
    private final BlockPos pos;         // non-null when the laptop is placed as a block
    private final boolean remote;       // opened from a distance; skips the reach check
    private final ComputerKind kind;
    private final int chassisTier;
    private final boolean clientSide;

    private final DataSlot page = DataSlot.standalone();
    private final DataSlot boot = DataSlot.standalone();
    private final DataSlot bootTotal = DataSlot.standalone();
    private final DataSlot visible = DataSlot.standalone();
    private final DataSlot used = DataSlot.standalone();
    private final DataSlot ext = DataSlot.standalone();    // placed-monitor index + 1, 0 when none
    private final DataSlot inputs = DataSlot.standalone(); // connected input devices
    private final DataSlot grid = DataSlot.standalone();   // 1 when connected to the grid

    private String query = "";
    private int[] view;
    private boolean viewDirty;

    private int drainRemainder;
    private int drainTicks;

    /**
     * StackContainer.setItem raises this and recount() lowers it. Every scan (save, sort, merge,
     * filter, count) stops here, so a non-empty stack must never sit at or past it.
     */
    private int highWater;  // storage[0..highWater) is the only region ever non-empty
    private int usedTotal;  // total stored item count

    private int partsVersion;
    private int cachedVersion = -1;
    private List<ItemStack> cachedParts = List.of();
    private int cachedStatus;
    private int cachedCapacity;
    private int cachedExt = -1;   // re-derive the monitor spec only when the id changes
    private int extTicks;         // server-side poll counter for the device scan

    /**
     * Open parameters, written to the open packet so the client builds the
     * same menu: the block position for a placed computer, the hand otherwise.
     */
    private record Init(InteractionHand hand, BlockPos pos, ComputerKind kind, int tier, boolean remote) {
        /**
         * Must read fields in exactly the order write() emits them: block flag, then pos or hand,
         * kind ordinal, tier, remote. Reordering ComputerKind changes the ordinals on the wire.
         */
        static Init read(RegistryFriendlyByteBuf buf) {
            boolean block = buf.readBoolean();
            InteractionHand hand = block ? null : buf.readEnum(InteractionHand.class);
            BlockPos pos = block ? buf.readBlockPos() : null;
            return new Init(hand, pos, ComputerKind.values()[buf.readVarInt()],
                    buf.readVarInt(), buf.readBoolean());
        }

        void write(RegistryFriendlyByteBuf buf) {
            buf.writeBoolean(pos != null);
            if (pos != null) buf.writeBlockPos(pos); else buf.writeEnum(hand);
            buf.writeVarInt(kind.ordinal());
            buf.writeVarInt(tier);
            buf.writeBoolean(remote);
        }
    }

    public static void open(ServerPlayer player, InteractionHand hand, ComputerItem item) {
        open(player, new Init(hand, null, item.kind, item.tier, false));
    }

    public static void open(ServerPlayer player, BlockPos pos, ComputerItem item) {
        open(player, pos, item, false);
    }

    /**
     * @param remote when true the menu stays valid regardless of the
     *               player's distance from the block.
     */
    public static void open(ServerPlayer player, BlockPos pos, ComputerItem item, boolean remote) {
        open(player, new Init(null, pos, item.kind, item.tier, remote));
    }

    private static void open(ServerPlayer player, Init init) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new LaptopMenu(id, inv, init),
                Component.translatable("container.laptopmod." + init.kind.id)
        ), init::write);
    }

    public LaptopMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, Init.read(buf));
    }

    private LaptopMenu(int id, Inventory inv, Init init) {
        super(ModMenus.LAPTOP.get(), id);
        this.player = inv.player;
        this.clientSide = player.level().isClientSide;
        this.hand = init.hand();
        this.pos = init.pos();
        this.remote = init.remote();
        this.kind = init.kind();
        this.chassisTier = init.tier();

        // Registered on both sides, and before the load below, so loading bumps partsVersion and
        // the part cache is rebuilt. On the client it also fires when synced slot updates arrive.
        this.parts.addListener(c -> partsVersion++);

        if (!clientSide) {
            if (laptopBlock() != null) {
                laptopBlock().setOpen(true);
                laptopBlock().menuOpened();
            }
            ItemStack laptop = laptop();
            NonNullList<ItemStack> p = LaptopStorage.readParts(laptop);
            List<ItemStack> s = LaptopStorage.readStorage(laptop);
            for (int i = 0; i < PART_SLOTS; i++) this.parts.setItem(i, p.get(i));
            for (int i = 0; i < s.size(); i++) this.storage.setItem(i, s.get(i));
            // The load's setItem calls have already raised highWater. Sorting first packs the
            // files to the front, and recount then trims highWater and sets usedTotal.
            sortFiles();
            recount();

            // Attached only after the load, sort and recount, so filling the containers does not
            // write back to the stack.
            parts.addListener(c -> {
                save();
                viewDirty = true; // part changes can alter the slot count
            });
            storage.addListener(c -> {
                recount();
                save();
                viewDirty = true;
            });

            // Only laptops have a screen slot: return anything left in it to the inventory.
            if (kind != ComputerKind.LAPTOP && !parts.getItem(3).isEmpty()) {
                // setChanged fires the listeners above, so the removed screen part is saved
                // immediately.
                inv.placeItemBackInInventory(parts.removeItemNoUpdate(3));
                parts.setChanged();
            }
        }

        for (int i = 0; i < PART_SLOTS; i++) {
            // Slot types: 0 board, 1-2 CPU, 3 screen, 4 power, 5-8 RAM, 9-10 storage, 11-13 GPU,
            // 14-15 M.2 storage, 16-17 cooler. partSlotExists, partSlotEnabled, boardAccepts and
            // PartSlot.mayPlace all assume this mapping.
            PartType type = i == 0 ? PartType.MOTHERBOARD
                    : i < 3 ? PartType.CPU
                    : i == 3 ? PartType.SCREEN
                    : i == 4 ? kind.powerType()
                    : i < 9 ? PartType.RAM
                    : i < 11 ? PartType.STORAGE
                    : i < 14 ? PartType.GPU
                    : i < 16 ? PartType.STORAGE
                    : PartType.COOLER;
            addSlot(new PartSlot(i, type, PART_POS[i][0], PART_POS[i][1]));
        }

        for (int i = 0; i < PAGE_SIZE; i++) {
            addSlot(new StorageSlot(i));
        }

        // Only a main-hand laptop sits in a hotbar slot; for the offhand or a placed block nothing
        // is locked (-1).
        int lockedHotbar = hand == InteractionHand.MAIN_HAND ? inv.selected : -1;

        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, 84 + c * 18, 142 + r * 18));
        for (int c = 0; c < 9; c++) {
            // The hotbar slot holding the open laptop is locked so it can't be moved.
            int x = 84 + c * 18;
            addSlot(c == lockedHotbar ? new LockedSlot(inv, c, x, 200) : new Slot(inv, c, x, 200));
        }

        // Client and server register these in the same order, and that order is how values are
        // matched when synced.
        addDataSlot(page);
        addDataSlot(boot);
        addDataSlot(bootTotal);
        addDataSlot(visible);
        addDataSlot(used);
        addDataSlot(ext);
        addDataSlot(inputs);
        addDataSlot(grid);
    }

    /** The computer being worked on — the held stack, or the laptop block's contents. */
    private ItemStack laptop() {
        if (pos != null) {
            return laptopBlock() != null ? laptopBlock().getComputer() : ItemStack.EMPTY;
        }
        return player.getItemInHand(hand);
    }

    private LaptopBlockEntity laptopBlock() {
        return pos != null && player.level().getBlockEntity(pos) instanceof LaptopBlockEntity be ? be : null;
    }

    public boolean isHeld() {
        return pos == null;
    }

    public ComputerKind kind() {
        return kind;
    }

    public int scroll() {
        return page.get();
    }

    // Derived part state, cached against partsVersion and the placed monitor:
    // recompute only when a slot or the monitor actually changed.
    private List<ItemStack> partList() {
        // Status depends on the placed monitor's tier, so a monitor change must invalidate the
        // cache even when no slot changed.
        if (cachedVersion != partsVersion || cachedExt != ext.get()) {
            cachedExt = ext.get();
            List<ItemStack> copy = new ArrayList<>(PART_SLOTS);
            for (int i = 0; i < PART_SLOTS; i++) copy.add(parts.getItem(i));
            cachedParts = copy;
            cachedStatus = ComputerStatus.status(kind, copy, extMonitor() == null ? 0 : extMonitor().tier());
            cachedCapacity = LaptopStorage.capacity(copy);
            cachedVersion = partsVersion;
        }
        return cachedParts;
    }

    public int mbTier() {
        return tierOf(0, PartType.MOTHERBOARD);
    }

    public int screenTier() {
        int placed = extMonitor() == null ? 0 : extMonitor().tier();
        return kind == ComputerKind.LAPTOP ? Math.max(ComputerStatus.screenTier(partList()), placed) : placed;
    }

    /** The screen's actual panel rate: a laptop's slot screen, max'd with the placed monitor. */
    private int screenHz() {
        int own = kind == ComputerKind.LAPTOP ? ComputerStatus.screenHz(partList()) : 0;
        return Math.max(own, extMonitor() == null ? 0 : extMonitor().refreshHz());
    }

    /** The placed monitor connected to this computer, or null. */
    public MonitorSpecs.Monitor extMonitor() {
        int e = ext.get();
        // ext holds the index plus 1, so 0 and out-of-range values both mean no monitor.
        return e > 0 && e <= MonitorSpecs.ALL.size() ? MonitorSpecs.ALL.get(e - 1) : null;
    }

    /** The screen whose perk applies: a laptop's slot, or the placed workstation monitor. */
    private MonitorSpecs.Monitor perkMonitor() {
        MonitorSpecs.Monitor slot = kind == ComputerKind.LAPTOP ? ComputerStatus.slotMonitor(partList()) : null;
        return slot != null ? slot : extMonitor();
    }

    private boolean hasPerk(MonitorCategory category) {
        MonitorSpecs.Monitor m = perkMonitor();
        return m != null && m.category() == category;
    }

    private int tierOf(int idx, PartType type) {
        return parts.getItem(idx).getItem() instanceof PartItem p && fitsSlotType(p, type) ? p.tier : 0;
    }

    /**
     * The part matches the slot type (the screen slot also takes monitors)
     * and fits this chassis.
     */
    private boolean fitsSlotType(PartItem p, PartType slotType) {
        boolean typeOk = p.type == slotType || (slotType == PartType.SCREEN && p.type == PartType.MONITOR);
        return typeOk && p.fits(kind);
    }

    public ItemStack batteryStack() {
        return parts.getItem(4);
    }

    public int capacity() {
        partList();
        return cachedCapacity;
    }

    public int devices() {
        return inputs.get();
    }

    private int capacityWithout(int excluded) {
        List<ItemStack> copy = new ArrayList<>(PART_SLOTS);
        for (int i = 0; i < PART_SLOTS; i++) copy.add(i == excluded ? ItemStack.EMPTY : parts.getItem(i));
        return LaptopStorage.capacity(copy);
    }

    public int ramLimit() { return LaptopStorage.ramLimit(partList()); }
    public int storageCapacity() { return LaptopStorage.storageCapacity(partList()); }
    public int cpuLimit() { return LaptopStorage.cpuLimit(partList()); }

    public int boardRamSlots() { return mbTier() == 0 ? 0 : PartSpecs.boardRamSlots(kind, mbTier()); }

    public int boardStorageSlots() { return mbTier() == 0 ? 0 : PartSpecs.boardStorageSlots(kind, mbTier()); }

    public int boardM2Slots() { return mbTier() == 0 ? 0 : PartSpecs.boardM2Slots(kind, mbTier()); }

    public int boardGpuSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardGpuSlots(kind, mbTier());
    }

    public int boardCpuSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardCpuSlots(kind, mbTier());
    }

    public int boardCoolerSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardCoolerSlots(kind, mbTier());
    }
    public int slotCount() { return LaptopStorage.slotsFor(capacity()); }

    public int visibleSlots() { return visible.get(); }

    public int usedItems() { return used.get(); }

    /**
     * Recompute the total stored count and shrink highWater to just past the
     * last occupied slot.
     */
    private void recount() {
        long n = 0;
        int last = 0;
        for (int i = 0; i < highWater; i++) {
            ItemStack s = storage.getItem(i);
            if (!s.isEmpty()) { n += s.getCount(); last = i + 1; }
        }
        highWater = last;
        // Counts are summed in a long and clamped, because unlimited stacks can exceed int range.
        usedTotal = (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Occupied slots. */
    private int storedTypes() {
        int n = 0;
        for (int i = 0; i < highWater; i++) if (!storage.getItem(i).isEmpty()) n++;
        return n;
    }

    /**
     * Ceiling division into rows of 9; for example 10 slots give (10 + 8) / 9 = 2 rows. maxScroll
     * keeps 6 rows (one 54-slot page) in view.
     */
    public int rows() { return (visibleSlots() + 8) / 9; }

    public int maxScroll() {
        return Math.max(0, rows() - 6);
    }

    /**
     * The part status; a workstation that isn't connected to the grid
     * reports NO_POWER once its parts are fine.
     */
    public int status() {
        partList();
        if (cachedStatus != OK) return cachedStatus;
        // NO_POWER is reported only when the parts themselves are fine, so part faults take
        // precedence.
        if (kind != ComputerKind.LAPTOP && grid.get() != 1) return NO_POWER;
        return cachedStatus;
    }

    public int watts() { return LaptopStorage.watts(partList()); }

    public int heat() { return LaptopStorage.heat(partList()); }

    public int cooling() { return LaptopStorage.cooling(partList()); }

    public int psuRating() { return ComputerStatus.psuRating(partList()); }

    public boolean powered() {
        return status() == OK;
    }

    public int bootTotal() { return bootTotal.get(); }

    public int bootProgress() { return boot.get(); }

    public boolean booted() {
        // bootTotal is 0 whenever the machine is unpowered. Requiring it above 0 stops the initial
        // 0 >= 0 from counting as booted.
        return powered() && bootTotal.get() > 0 && boot.get() >= bootTotal.get();
    }

    /** Whether a slot exists at all in this machine chassis. */
    public boolean partSlotExists(int idx) {
        if (idx == 3) return kind == ComputerKind.LAPTOP; // only laptops have a built-in screen slot
        // Laptops keep only the first storage position.
        if (kind == ComputerKind.LAPTOP && LaptopStorage.storageOrdinal(idx) >= 1) return false;
        if (idx >= 1 && idx < 3) return idx - 1 < PartSpecs.maxCpuSlots(kind);
        if (idx >= 16) return kind != ComputerKind.LAPTOP && idx - 16 < PartSpecs.maxCoolerSlots(kind);
        if (idx >= 14 && idx < 16) return kind == ComputerKind.DESKTOP;
        if (idx >= 5 && idx < 9) return idx - 5 < PartSpecs.maxRamSlots(kind);
        if (idx >= 11 && idx < 14) return idx - 11 < PartSpecs.maxGpuSlots(kind);
        return true;
    }

    /** Whether a slot works right now: exists, and the installed board provides it. */
    public boolean partSlotEnabled(int idx) {
        if (!partSlotExists(idx)) return false;
        // The board slot must stay open even with no board installed; otherwise none could ever be
        // fitted.
        if (idx == 0) return true; // always installable — that's how a board goes in
        int mb = mbTier();
        if (mb == 0) return false;
        if (idx < 3) return idx - 1 < PartSpecs.boardCpuSlots(kind, mb);
        if (idx >= 16) return idx - 16 < PartSpecs.boardCoolerSlots(kind, mb);
        // The checks run from the highest range down, so each one only sees indices below the
        // ranges already handled.
        if (idx >= 14) return idx - 14 < PartSpecs.boardM2Slots(kind, mb);
        if (idx >= 11) return idx - 11 < PartSpecs.boardGpuSlots(kind, mb);
        if (idx < 5) return true; // fixed slots
        if (idx < 9) return idx - 5 < PartSpecs.boardRamSlots(kind, mb);
        return LaptopStorage.storageOrdinal(idx) < PartSpecs.boardStorageSlots(kind, mb);
    }

    /**
     * Whether the installed parts stay legal on a motherboard of this tier
     * in this chassis.
     */
    private boolean boardAccepts(int boardTier) {
        if (boardTier > chassisTier) return false;

        // Starts at 1: the board slot itself is the one being replaced.
        for (int i = 1; i < PART_SLOTS; i++) {
            if (parts.getItem(i).getItem() instanceof PartItem p) {
                if (p.tier > boardTier) return false;
                if (i < 3 && i - 1 >= PartSpecs.boardCpuSlots(kind, boardTier)) return false;
                if (i >= 5 && i < 9 && i - 5 >= PartSpecs.boardRamSlots(kind, boardTier)) return false;
                if (LaptopStorage.storageOrdinal(i) >= PartSpecs.boardStorageSlots(kind, boardTier)) return false;
                if (i >= 11 && i < 14 && i - 11 >= PartSpecs.boardGpuSlots(kind, boardTier)) return false;
                if (i >= 14 && i < 16 && i - 14 >= PartSpecs.boardM2Slots(kind, boardTier)) return false;
                if (i >= 16 && i - 16 >= PartSpecs.boardCoolerSlots(kind, boardTier)) return false;
            }
        }
        return true;
    }

    /**
     * Removing a part that lowers the capacity is allowed only when the
     * stored items still fit; the slot count is checked on the server only.
     */
    private boolean canRemove(int idx) {
        // CPU (1-2) and RAM, storage and GPU slots (5-15) count toward capacity; the board,
        // screen, power and coolers do not.
        boolean affectsCapacity = (idx >= 1 && idx < 3) || (idx >= 5 && idx < 16);
        if (affectsCapacity) {
            int newCap = capacityWithout(idx);
            if (usedItems() > newCap) return false;
            // The client's storage holds only the synced page, so counting occupied slots there
            // would be wrong. The item total comes from the synced used slot, so it can be checked
            // on both sides.
            if (!clientSide && storedTypes() > LaptopStorage.slotsFor(newCap)) return false;
        }
        return true;
    }

    private void save() {
        ItemStack laptop = laptop();
        // Nothing is written once the held or placed stack is no longer a computer.
        if (!(laptop.getItem() instanceof ComputerItem)) return;
        List<ItemStack> p = new ArrayList<>(PART_SLOTS);
        for (int i = 0; i < PART_SLOTS; i++) p.add(parts.getItem(i));
        List<ItemStack> s = new ArrayList<>(highWater);
        for (int i = 0; i < highWater; i++) s.add(storage.getItem(i));
        LaptopStorage.writeParts(laptop, p);
        LaptopStorage.writeStorage(laptop, s);
        if (laptopBlock() != null) laptopBlock().markComputerChanged();
    }

    /**
     * Pack files to the front, ordered by LaptopStorage.BY_COUNT, sweeping
     * only the occupied region.
     */
    private void sortFiles() {
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < highWater; i++) {
            if (!storage.getItem(i).isEmpty()) all.add(storage.getItem(i));
        }
        all.sort(LaptopStorage.BY_COUNT);
        // Writes go straight into the backing list, so highWater stays put. The single setChanged
        // afterwards fires the listener, whose recount then trims highWater to the packed length.
        NonNullList<ItemStack> items = storage.getItems();
        boolean changed = false;
        for (int i = 0; i < highWater; i++) {
            ItemStack next = i < all.size() ? all.get(i) : ItemStack.EMPTY;
            // The check is by reference, so a slot that already holds the same stack object is
            // left alone and an unchanged order fires no listener.
            if (items.get(i) != next) {
                items.set(i, next);
                changed = true;
            }
        }
        if (changed) storage.setChanged();
    }

    /**
     * Fold stacks of the same item and components that may pile into the
     * first such stack, scanning the occupied region only.
     */
    private void mergeStacks() {
        Map<Integer, List<Integer>> byHash = new HashMap<>();
        boolean changed = false;
        for (int i = 0; i < highWater; i++) {
            ItemStack s = storage.getItem(i);
            if (s.isEmpty() || !LaptopStorage.piles(s)) continue;
            // Buckets by hash. The equality check below still runs because different items can
            // share a hash.
            List<Integer> same = byHash.computeIfAbsent(ItemStack.hashItemAndComponents(s), k -> new ArrayList<>());
            boolean merged = false;
            for (int j : same) {
                if (!ItemStack.isSameItemSameComponents(storage.getItem(j), s)) continue;
                storage.getItem(j).grow(s.getCount());
                // This leaves gaps; clicked() calls sortFiles straight afterwards to pack them.
                storage.setItem(i, ItemStack.EMPTY);
                changed = true;
                merged = true;
                break;
            }
            if (!merged) same.add(i);
        }
        if (changed) storage.setChanged();
    }

    /**
     * The filter box: whitespace-separated terms, each matched against the
     * item name or id; coding monitors add {@code >N} / {@code <N} count
     * bounds. Terms AND together.
     */
    public void setQuery(String text) {
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // Queries are capped at 64 characters.
        if (q.length() > 64) q = q.substring(0, 64);
        // An unchanged query returns early so the page is not reset on every keystroke that makes
        // no change.
        if (q.equals(query)) return;
        query = q;
        page.set(0);
        viewDirty = true; // recompute server-side against the authoritative contents
    }

    private boolean matches(ItemStack s, String[] tokens) {
        String name = s.getHoverName().getString().toLowerCase(Locale.ROOT);
        String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        boolean coding = hasPerk(MonitorCategory.CODING);
        for (String t : tokens) {
            // A lone ">" or "<" is too short and is matched as text. For ">5", a stack of 6 passes
            // and a stack of 5 fails; both bounds are strict.
            if (coding && t.length() > 1 && (t.charAt(0) == '>' || t.charAt(0) == '<')) {
                try {
                    int n = Integer.parseInt(t.substring(1));
                    if (t.charAt(0) == '>' ? s.getCount() > n : s.getCount() < n) continue;
                    return false;
                } catch (NumberFormatException ignored) { /* treat as a name token */ }
            }
            if (!name.contains(t) && !id.contains(t)) return false;
        }
        return true;
    }

    private void refreshView() {
        if (query.isEmpty()) {
            view = null;
        } else {
            // view holds storage indices of matching stacks in storage order, and null means no
            // filter is applied.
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

    /** Server-side battery drain and boot counter, synced to the screen via data slots. */
    @Override
    public void broadcastChanges() {
        if (!clientSide) {
            // Poll the connected devices and grid state every 10 ticks.
            if (pos != null && ++extTicks >= 10) {
                extTicks = 0;
                LaptopBlockEntity be = laptopBlock();
                DeviceNet.Scan seen = be == null ? DeviceNet.Scan.EMPTY : be.devices();
                ext.set(seen.monitor() == null ? 0 : seen.monitor().index() + 1);
                inputs.set(seen.inputs());
                grid.set(be == null ? 0 : be.grid());
            }

            if (viewDirty) refreshView();

            List<ItemStack> now = partList();
            if (status() == OK) {
                // For example, a SYSTEM monitor with both low input bits set gives 1.1 × 1.1 =
                // 1.21 times the screen speed. bootTotal is recomputed each tick, so part changes
                // move the target while boot keeps counting up by 1.
                double compute = (hasPerk(MonitorCategory.SYSTEM) ? 1.1 : 1.0)
                        // each of the two low input bits adds 5%
                        * (1.0 + 0.05 * Integer.bitCount(inputs.get() & 3))
                        // scaled by the screen's refresh rate
                        * ComputerStatus.screenSpeed(screenHz());
                bootTotal.set(ComputerStatus.bootTicks(kind, now, compute));
                if (boot.get() < bootTotal.get()) boot.set(boot.get() + 1);
            } else {
                boot.set(0);
                bootTotal.set(0);
            }

            if (kind == ComputerKind.LAPTOP && powered() && ++drainTicks >= 20) {
                drainTicks = 0;
                // Drain watts x 100 / 1800 charge every 20 ticks, carrying
                // the remainder so the rounding is exact.
                drainRemainder += watts() * 100;
                // For example, at 45 W: 4500 gives 2 drained with 900 carried, then 5400 gives 3
                // with 0 carried. That is exactly 5 charge per 40 ticks.
                int drained = drainRemainder / 1800;
                drainRemainder %= 1800;
                ItemStack battery = batteryStack();
                BatteryItem.setCharge(battery, BatteryItem.getCharge(battery) - drained);
                // This fires the part listeners: the charge is saved, partsVersion is bumped, and
                // status is recomputed, so an emptied battery can switch the machine off.
                parts.setChanged();
            }

            visible.set(view == null ? slotCount() : view.length);
            used.set(usedTotal);
            // Runs after visible is updated, so a shrinking list or a new filter pulls the scroll
            // back into range.
            if (page.get() > maxScroll()) page.set(maxScroll());
        }
        super.broadcastChanges();
    }

    /** Client -> server scroll requests: 0 = previous page, 1 = next page, 100+N = absolute. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // page counts rows of 9, not 54-slot pages.
        int target = id == 0 ? page.get() - 1
                : id == 1 ? page.get() + 1
                : id >= 100 ? id - 100
                : -1;
        // id 0 is let through even when the page is already 0; it clamps to 0 and returns false.
        // Any other id that maps to -1 is rejected.
        if (target < 0 && id != 0) return false;
        target = Math.max(0, Math.min(maxScroll(), target));
        if (target == page.get()) return false;
        page.set(target);
        return true;
    }

    /**
     * Quick-take: a shift right-click over a file moves up to QUICK_TAKE
     * items to the player inventory.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_MOVE && button == 1
                && slotId >= STORAGE_START && slotId < PLAYER_START) {
            // Quick-take is handled only on the server; the client changes nothing and waits for
            // the synced result.
            if (clientSide) return;
            Slot slot = this.slots.get(slotId);
            if (slot.hasItem() && slot.mayPickup(player)) {
                takeToInventory(slot, QUICK_TAKE);
            }
            sortFiles();
            return;
        }
        super.clicked(slotId, button, clickType, player);
        if (!clientSide) {
            mergeStacks(); // fold matching stacks back together
            // During a drag, sort only once it ends.
            if (clickType != ClickType.QUICK_CRAFT || getQuickcraftHeader(button) == 2) {
                sortFiles(); // files moved/left — keep the list ordered
            }
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            // Packs the files before the final save so the stored list has no gaps.
            sortFiles();
            save();
            if (laptopBlock() != null) {
                laptopBlock().setOpen(false);
                laptopBlock().menuClosed();
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (pos != null && !remote
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
            return false;
        }
        // Closes the menu once the held or placed stack is no longer a computer, for example when
        // it has been moved out of the hand.
        return laptop().getItem() instanceof ComputerItem;
    }

    /**
     * Shift-click: part and storage slots empty into the player inventory;
     * inventory stacks go to the part slots if they are parts, else to storage.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();

        if (index < PLAYER_START) {
            // Storage stacks can exceed a normal stack, so a shift-click takes at most one
            // item-sized stack. Returning EMPTY stops the vanilla shift-click loop from repeating.
            takeToInventory(slot, stack.getMaxStackSize());
            return ItemStack.EMPTY;
        }

        ItemStack original = stack.copy();
        // Parts try the part slots first and fall back to storage. StorageSlot.getMaxStackSize
        // limits how much storage accepts.
        boolean moved = stack.getItem() instanceof PartItem
                && moveItemStackTo(stack, 0, PART_SLOTS, false);
        if (!moved && !moveItemStackTo(stack, STORAGE_START, PLAYER_START, false)) {
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    /**
     * Move up to {@code amount} of a slot's stack to the player inventory.
     */
    private void takeToInventory(Slot slot, int amount) {
        ItemStack stack = slot.getItem();
        // The requested amount is clamped to what the slot holds; an empty slot or a non-positive
        // amount does nothing.
        int take = Math.min(stack.getCount(), amount);
        if (take <= 0) return;
        ItemStack moving = stack.copyWithCount(take);
        // Works on a copy; the reverse scan from END fills the hotbar first. Only what actually
        // landed is removed from the slot below.
        while (!moving.isEmpty() && moveItemStackTo(moving, PLAYER_START, END, true)) {
            // keep moving until nothing more fits
        }
        int moved = take - moving.getCount();
        if (moved <= 0) return;
        stack.shrink(moved);
        slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
        slot.setChanged();
    }

    /** Storage without a stack size limit, tracking the highest occupied slot. */
    private class StackContainer extends SimpleContainer {
        StackContainer(int size) {
            super(size);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Empty stacks never raise highWater; only recount lowers it.
            if (!stack.isEmpty() && slot >= highWater) {
                highWater = slot + 1;
            }
            super.setItem(slot, stack);
        }

        @Override
        public int getMaxStackSize() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The part slots. Only a part of the slot's type that fits this chassis
     * can be installed; the motherboard gates the components it hosts.
     */
    private class PartSlot extends Slot {
        private final int idx;
        private final PartType type;

        PartSlot(int idx, PartType type, int x, int y) {
            super(parts, idx, x, y);
            this.idx = idx;
            this.type = type;
        }

        @Override
        public boolean isActive() {
            return partSlotExists(idx);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (!partSlotExists(idx)) return false;
            if (!(stack.getItem() instanceof PartItem p) || !fitsSlotType(p, type)) return false;
            if (type == PartType.MOTHERBOARD) return boardAccepts(p.tier);
            int mb = mbTier();
            if (mb == 0 || p.tier > mb) return false;
            return switch (type) {
                case RAM -> idx - 5 < PartSpecs.boardRamSlots(kind, mb);
                case GPU -> idx - 11 < PartSpecs.boardGpuSlots(kind, mb);
                case CPU -> idx - 1 < PartSpecs.boardCpuSlots(kind, mb);
                case COOLER -> idx - 16 < PartSpecs.boardCoolerSlots(kind, mb);
                // Slots 14-15 take NVMe drives only, and only up to the board's M.2 count.
                case STORAGE -> idx >= 14
                        ? p instanceof DriveItem d
                        && d.driveType == DriveType.NVME
                        && idx - 14 < PartSpecs.boardM2Slots(kind, mb)
                        : LaptopStorage.storageOrdinal(idx) < PartSpecs.boardStorageSlots(kind, mb)
                        // Desktops take NVMe drives only in the M.2 slots.
                        && !(kind == ComputerKind.DESKTOP && p instanceof DriveItem drive
                        && drive.driveType == DriveType.NVME);
                default -> true;
            };
        }

        @Override
        public boolean mayPickup(Player player) {
            return canRemove(idx);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Which file fills this page slot. Without a query it is positional;
     * with one it follows the result list under the current page.
     */
    private class StorageSlot extends Slot {
        private final int position;

        StorageSlot(int position) {
            super(storage, position, 84 + position % 9 * 18, 18 + position / 9 * 18);
            this.position = position;
        }

        private int entry() {
            if (clientSide) return position;
            // Adds the row offset, then either the position itself or a filtered index. The client
            // skips this and maps each page slot straight to storage index 0-53, which is what the
            // server syncs into it.
            int i = page.get() * 9 + position;
            if (view == null) {
                return i < STORAGE_SLOTS ? i : -1;
            }
            return i < view.length ? view[i] : -1;
        }

        private boolean usable() {
            // Slots past the visible count, and all slots before boot finishes, are hidden and
            // locked.
            return page.get() * 9 + position < visible.get() && booted();
        }

        @Override
        public ItemStack getItem() {
            int e = entry();
            return e < 0 ? ItemStack.EMPTY : storage.getItem(e);
        }

        @Override
        public void set(ItemStack stack) {
            int e = entry();
            if (e >= 0) storage.setItem(e, stack);
            setChanged();
        }

        @Override
        public ItemStack remove(int amount) {
            int e = entry();
            if (e < 0) return ItemStack.EMPTY;
            ItemStack current = storage.getItem(e);
            // Hands out at most one normal stack of the item per removal, at least 1, however
            // large the stored stack is.
            return storage.removeItem(e, Math.min(amount, Math.max(1, current.getMaxStackSize())));
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Cap the slot to the remaining storage capacity.
            int free = capacity() - used.get() + getItem().getCount();
            return Math.max(0, free);
        }

        @Override
        public boolean isActive() {
            return usable();
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Computers cannot be stored inside a computer.
            if (!usable() || stack.getItem() instanceof ComputerItem) return false;
            ItemStack here = getItem();
            // Stacks only with an identical item and components, so each slot holds one kind.
            return here.isEmpty() || ItemStack.isSameItemSameComponents(here, stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return usable();
        }
    }

    /** Hotbar slot holding the open laptop; locked. */
    private static class LockedSlot extends Slot {
        LockedSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
