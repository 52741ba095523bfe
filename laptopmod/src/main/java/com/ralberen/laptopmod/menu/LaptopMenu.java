package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorCategory;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartRules;
import com.ralberen.laptopmod.item.PartSpecs;
import com.ralberen.laptopmod.item.PartType;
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
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
 * The computer screen: part dock, a paged and searchable file archive, the player
 * inventory and the expansion-card sockets. Slot index map:
 * 
 * <pre>
 *   0..21     part slots
 *   22..75    storage page (9x6)
 *   76..102   player inventory
 *   103..111  player hotbar
 *   112..114  expansion cards
 * </pre>
 */
public class LaptopMenu extends AbstractContainerMenu implements OsChannel {
    public static final int PART_SLOTS = 22;
    public static final int STORAGE_SLOTS = 32000;
    public static final int PAGE_SIZE = 54;

    private static final int STORAGE_START = PART_SLOTS;
    private static final int PLAYER_START = STORAGE_START + PAGE_SIZE;
    private static final int HOTBAR_START = PLAYER_START + 27;
    private static final int END = HOTBAR_START + 9;

    /** The 3 expansion-card sockets start here. */
    public static final int EXPANSION_START = END;
    public static final int EXPANSION_SLOTS = 3;

    /** Card socket origins, before the chassis' horizontal offset. */
    public static final int[][] EXPANSION_POS = {{40, 46}, {64, 46}, {88, 46}};

    /** Shift+right-click take amount from storage. */
    public static final int QUICK_TAKE = 10;

    /** Slot origins, relative to the GUI. */
    public static final int[][] PART_POS = {
            {10, 24}, {28, 24}, {46, 24}, {28, 76}, {10, 76},
            {76, 24}, {94, 24}, {112, 24}, {130, 24}, {76, 50}, {94, 50},
            {10, 50}, {28, 50}, {46, 50}, {76, 76}, {94, 76}, {120, 76}, {138, 76},
            {112, 50}, {130, 50}, {28, 76}, {28, 76} // slots 3, 20 and 21 share a position
    };
    public static final int GRID_X = 80, GRID_Y = 20;
    public static final int INV_X = 48, INV_Y = 154, HOTBAR_Y = 212;

    /** Start X of the 9-slot file grid for a chassis (the server GUI is wider). */
    public static int gridX(ComputerKind kind) {
        return kind == ComputerKind.SERVER ? 168 : GRID_X;
    }

    /** Inventory block X, centred in the GUI. */
    public static int invX(ComputerKind kind) {
        // 162 is nine 18px slots, so this gives 47 on a 256px GUI and 91 on a server's 344px GUI.
        return (guiWidth(kind) - 162) / 2;
    }

    /** Part-slot origin for a chassis; the laptop places slot 21 elsewhere. */
    public static int[] partPos(ComputerKind kind, int idx) {
        // On other chassis, slot 21 shares slot 3's position, as PART_POS lists it.
        if (idx == 21 && kind == ComputerKind.LAPTOP) {
            return new int[]{46, 76};
        }
        return PART_POS[idx];
    }

    /** GUI pixel width per chassis: servers are 88px wider. */
    public static int guiWidth(ComputerKind kind) {
        return kind == ComputerKind.SERVER ? 344 : 256;
    }

    /** Horizontal offset that centres the 256-wide desktop in the GUI. */
    public static int deskOffset(ComputerKind kind) {
        // This is 0 for laptops and desktops and 44 for servers.
        return (guiWidth(kind) - 256) / 2;
    }

    /** Status codes returned by {@link #status()}. */
    public static final int OK = 0;

    public static final int NO_MOTHERBOARD = 1, NO_CPU = 2, NO_SCREEN = 3, NO_BATTERY = 4,
            NO_GPU = 5, OVERLOAD = 6, NO_COOLER = 7, OVERHEAT = 8, NO_POWER = 9;

    private final SimpleContainer parts = new SimpleContainer(PART_SLOTS);
    private final SimpleContainer expansions = new SimpleContainer(EXPANSION_SLOTS);
    /** Sparse file archive without a stack size limit. */
    private final SimpleContainer storage = new StackContainer(STORAGE_SLOTS);

    private final Player player;
    // Exactly one of {hand, pos, slot} is set (see the Init record).
    private final InteractionHand hand; // set when the computer is held in a hand
    private final int slot; // inventory index of the carried computer, else -1
    private final BlockPos pos; // non-null when the computer is a placed block
    private final boolean remote;
    private final int handheld;
    private final ComputerKind kind;
    private final int chassisTier;
    private final boolean clientSide;

    public boolean remote() {
        return remote;
    }

    /** Handheld device this menu was opened through (0 = none). */
    public int handheld() {
        return handheld;
    }
    private final DataSlot page = DataSlot.standalone();
    /** Boot progress in ticks. */
    private final DataSlot boot = DataSlot.standalone();
    /** Ticks the boot sequence takes (0 while unpowered). */
    private final DataSlot bootTotal = DataSlot.standalone();
    private final DataSlot visible = DataSlot.standalone();
    private final DataSlot used = DataSlot.standalone();

    private final DataSlot ext = DataSlot.standalone(); // 0 none, else index+1
    /** Connected input devices as a bitmask. */
    private final DataSlot inputs = DataSlot.standalone();
    /** Grid power state reported by the block (1 = powered). */
    private final DataSlot grid = DataSlot.standalone();
    /** Network signal and link speed (MB/s). */
    private final DataSlot signal = DataSlot.standalone(), speed = DataSlot.standalone();
    /** 0 no password, 1 locked, 2 unlocked this session. */
    private final DataSlot lock = DataSlot.standalone();
    /** Capacity consumed by installed apps, reported from persistent OS state. */
    private final DataSlot appSpace = DataSlot.standalone();
    /** Extra cooling supplied through the placed block. */
    private final DataSlot dcCool = DataSlot.standalone();
    /** Whether a password is set, and whether this session is unlocked. */
    private boolean hasPassword, unlocked;
    /** This boot should restore the previously saved session immediately. */
    private boolean resume;
    /** Explicit lifecycle intent for the close snapshot, never inferred from boot progress. */
    private boolean sleepRequested, shutdownRequested;
    /** Network snapshot measured on the server; the client reads it off the DataSlots. */
    private NetLink link = NetLink.OFFLINE;

    /**
     * Starting at 20 makes the first broadcastChanges measure the link immediately (++ gives 21,
     * which is at least 20).
     */
    private int netTicks = 20;

    /** Client-side shell view state (never persisted). */
    public boolean osView, showExpansions, showParts;
    /** OS message inbox: answers keyed by action, latest value wins. */
    private final Map<String, CompoundTag> osInbox = new HashMap<>();
    /** Notified whenever an answer arrives. */
    private BiConsumer<String, CompoundTag> osListener;

    private String query = "";
    private int[] view; // physical slots matching `query`, or null when unfiltered
    private boolean viewDirty;
    private int drainRemainder, drainTicks;
    /** Files occupy slots 0..highWater-1; usedTotal is the total item count. */
    private int highWater, usedTotal;
    /**
     * A cachedVersion of -1 never equals partsVersion, which starts at 0, so the first partList
     * call always computes.
     */
    private int partsVersion, cachedVersion = -1, cachedStatus, cachedCapacity;
    /** partList() caches on (version, ext monitor, dcCool). */
    private int cachedExt = -1, cachedCool = -1, cachedSpecs = -1;
    /**
     * Starting at 9 makes the first broadcastChanges scan the block immediately (++ gives 10).
     */
    private int extTicks = 9;
    private boolean screenReported;
    private int batch;
    private boolean pendingSave;

    private record Init(InteractionHand hand, int slot, BlockPos pos,
            ComputerKind kind, int tier, boolean remote, int handheld) {
        Init(InteractionHand hand, int slot, BlockPos pos,
                ComputerKind kind, int tier, boolean remote) {
            this(hand, slot, pos, kind, tier, remote, 0);
        }

        static Init read(RegistryFriendlyByteBuf buf) {
            // The read order mirrors write(): block flag; then, for a carried computer, the slot
            // flag; then exactly one of slot, hand or position. Kind is sent by ordinal, so
            // reordering ComputerKind changes what the client decodes.
            var block = buf.readBoolean();
            var inSlot = !block && buf.readBoolean();
            var hand = block || inSlot ? null : buf.readEnum(InteractionHand.class);
            var slot = inSlot ? buf.readVarInt() : -1;
            var pos = block ? buf.readBlockPos() : null; // true => placed block
            return new Init(hand, slot, pos, ComputerKind.values()[buf.readVarInt()],
                    buf.readVarInt(), buf.readBoolean(), buf.readVarInt());
        }

        void write(RegistryFriendlyByteBuf buf) {
            buf.writeBoolean(pos != null);
            if (pos != null) {
                buf.writeBlockPos(pos);
            } else {
                // With neither a position nor a slot, the hand is written, so hand must be
                // non-null in that case.
                buf.writeBoolean(slot >= 0);
                if (slot >= 0) {
                    buf.writeVarInt(slot);
                } else {
                    buf.writeEnum(hand);
                }
            }
            buf.writeVarInt(kind.ordinal());
            buf.writeVarInt(tier);
            buf.writeBoolean(remote);
            buf.writeVarInt(handheld);
        }
    }

    /** Open the UI for a computer held in a hand. */
    public static void open(ServerPlayer player, InteractionHand hand, ComputerItem item) {
        open(player, new Init(hand, -1, null, item.kind, item.tier, false));
    }

    public static void open(ServerPlayer player, int slot, ComputerItem item) {
        open(player, new Init(null, slot, null, item.kind, item.tier, false));
    }

    /** Open the UI for a placed computer. */
    public static void open(ServerPlayer player, BlockPos pos, ComputerItem item) {
        open(player, pos, item, false);
    }

    /** Open the placed computer's UI, optionally remote (no reach check). */
    public static void open(ServerPlayer player, BlockPos pos, ComputerItem item, boolean remote) {
        open(player, new Init(null, -1, pos, item.kind, item.tier, remote));
    }

    /** Open a placed computer's UI remotely through a handheld device. */
    public static void openFromHandheld(ServerPlayer player, BlockPos pos, ComputerItem item, int handheld) {
        open(player, new Init(null, -1, pos, item.kind, item.tier, true, handheld));
    }

    private static void open(ServerPlayer player, Init init) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new LaptopMenu(id, inv, init),
                Component.translatable("container.laptopmod." + init.kind().id)),
                init::write);
    }

    /** Client side: decode the buffer written by {@link #open}. */
    public LaptopMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, Init.read(buf));
    }

    private LaptopMenu(int id, Inventory inv, Init init) {
        super(ModMenus.LAPTOP.get(), id);
        this.player = inv.player;
        this.clientSide = player.level().isClientSide;
        this.hand = init.hand();
        this.slot = init.slot();
        this.pos = init.pos();
        this.remote = init.remote();
        this.handheld = init.handheld();
        this.kind = init.kind();
        this.chassisTier = init.tier();
        parts.addListener(c -> partsVersion++);

        if (!clientSide) {
            // Mark a placed computer as in use while the menu is open.
            if (laptopBlock() != null) {
                laptopBlock().setOpen(true);
                laptopBlock().menuOpened();
            }
            var laptop = laptop(); // loaded from the persistent data component
            var p = LaptopStorage.readParts(laptop);
            var s = LaptopStorage.readStorage(laptop);
            for (int i = 0; i < PART_SLOTS; i++) {
                parts.setItem(i, p.get(i));
            }
            for (int i = 0; i < s.size(); i++) {
                storage.setItem(i, s.get(i));
            }

            var cards = OsData.expansions(laptop);
            for (int i = 0; i < EXPANSION_SLOTS; i++) {
                expansions.setItem(i, cards.get(i));
            }
            // Record the owner on first use and decide whether a saved session resumes.
            wakeUp(laptop);

            // Packing first and then recounting leaves highWater at the last occupied slot. During
            // loading, StackContainer.setItem only ever raised it.
            sortFiles();
            recount();

            // The save listeners are registered only after the containers are filled. That way
            // loading them neither writes back nor marks the block changed.
            parts.addListener(c -> {
                saveSoon();
                viewDirty = true;
            });
            storage.addListener(c -> {
                filesDirty = true;
                recount();
                saveSoon();
                viewDirty = true;
            });
            expansions.addListener(c -> {
                saveSoon();
                netTicks = 20; // card set changed: re-measure the link THIS tick
            });
            // Non-laptop chassis don't use slot 3: return whatever sits there.
            if (kind != ComputerKind.LAPTOP && !parts.getItem(LaptopStorage.SCREEN).isEmpty()) {
                inv.placeItemBackInInventory(parts.removeItemNoUpdate(LaptopStorage.SCREEN));
                parts.setChanged();
            }
        }

        // -- part slots: the chassis decides each slot's type --
        for (var i = 0; i < PART_SLOTS; i++) {
            var type = PartRules.slotType(kind, i);
            var xy = partPos(kind, i);
            addSlot(new PartSlot(i, type, xy[0], xy[1]));
        }

        // -- storage grid (paged view) --
        for (var i = 0; i < PAGE_SIZE; i++) {
            addSlot(new StorageSlot(i));
        }

        // -- player inventory: the slot holding the computer is locked while open --
        var locked = slot >= 0 ? slot
                : (hand == InteractionHand.MAIN_HAND ? inv.selected : -1);
        for (var r = 0; r < 3; r++) {
            for (var c = 0; c < 9; c++) {
                // Inventory indices 9..35 are the main rows and 0..8 the hotbar, matching the
                // menu's slot map.
                var index = c + r * 9 + 9;
                var x = invX(kind) + c * 18;
                var y = INV_Y + r * 18;
                addSlot(index == locked
                        ? new LockedSlot(inv, index, x, y)
                        : new Slot(inv, index, x, y));
            }
        }
        for (var c = 0; c < 9; c++) {
            var x = invX(kind) + c * 18;
            addSlot(c == locked
                    ? new LockedSlot(inv, c, x, HOTBAR_Y)
                    : new Slot(inv, c, x, HOTBAR_Y));
        }

        // Synced values.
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

        // -- expansion-card sockets. The index run is fixed by construction
        // order (EXPANSION_START..+2): quickMoveStack relies on it. --
        for (int i = 0; i < EXPANSION_SLOTS; i++) {
            addSlot(new ExpansionSlot(this, expansions, i,
                    EXPANSION_POS[i][0] + deskOffset(kind), EXPANSION_POS[i][1]));
        }
    }

    /** Power-on bookkeeping for a freshly opened computer (server side). */
    private void wakeUp(ItemStack laptop) {
        if (!(laptop.getItem() instanceof ComputerItem)) return;
        var os = OsData.get(laptop);
        boolean dirty = false;
        // The first player to open an ownerless computer becomes its owner.
        if (OsData.owner(os) == null) {
            os.putUUID("owner", player.getUUID());
            os.putString("ownerName", player.getGameProfile().getName());
            dirty = true;
        }
        // Either flag leads the next powered tick to skip the boot sequence. The sleeping flag is
        // cleared here so it describes only the time the menu is closed.
        if (OsData.sleeping(os) || OsData.on(os)) resume = true;
        if (OsData.sleeping(os)) {
            os.putBoolean("sleeping", false);
            dirty = true;
        }
        // The stack is rewritten only when the owner or the sleep flag changed.
        if (dirty) OsData.set(laptop, os);
        hasPassword = OsData.hasPassword(os);
        unlocked = OsData.sessionUnlocked(os);
        appSpace.set(AppCatalog.space(kind, os));
        // Placed computers are registered in the world index; the owner's use is recorded too.
        if (pos != null && player.getServer() != null) {
            var world = OsWorldData.get(player.getServer());
            world.registerComputer(OsData.owner(os), player.level(), pos);
            if (player.getUUID().equals(OsData.owner(os))) {
                world.used(player.getUUID(),
                        GlobalPos.of(player.level().dimension(), pos.immutable()));
            }
        }
    }

    // -- OS messages over the menu channel --

    @Override
    public void handleOs(String type, CompoundTag data) {
        // OS requests run only on the server and only while the menu is still valid.
        if (!(player instanceof ServerPlayer sp) || !stillValid(sp)) return;
        ComputerOs.handle(this, sp, type, data);
    }

    public void sendOs(String type, CompoundTag data) {
        if (player instanceof ServerPlayer sp) {
            // containerId lets the client route the answer to this menu.
            PacketDistributor.sendToPlayer(sp, new OsPayload(containerId, type, data));
        }
    }

    @Override
    public void receiveOs(String type, CompoundTag data) {
        // The answer is stored before the listener runs, so osAnswer already returns it inside the
        // listener.
        osInbox.put(type, data);
        if (osListener != null) osListener.accept(type, data);
    }

    /** The latest answer of a type (null = not received yet). */
    public CompoundTag osAnswer(String type) {
        return osInbox.get(type);
    }

    /** Wires an open app to the inbox stream (null detaches). */
    public void setOsListener(BiConsumer<String, CompoundTag> listener) {
        this.osListener = listener;
    }

    // -- Host surface for OS services --

    /** This host's computer stack, wherever it lives (hand/inventory/block). */
    public ItemStack computerStack() {
        return laptop();
    }

    /** The placed block when this host is a block, else null. */
    public BlockPos placedPos() {
        return pos;
    }

    /** The host's position for proximity rules, usable held or placed. */
    public BlockPos origin() {
        return pos != null ? pos : player.blockPosition();
    }

    /** The installed parts in slot order (see {@link #editParts}). */
    public List<ItemStack> installedParts() {
        return partList();
    }

    /**
     * Edits the part dock: copies the list, hands it to the operator, and writes only
     * the slots that changed, saving once at the end.
     */
    public void editParts(UnaryOperator<List<ItemStack>> edit) {
        if (clientSide) return;
        var now = new ArrayList<ItemStack>(PART_SLOTS);
        for (int i = 0; i < PART_SLOTS; i++) {
            now.add(parts.getItem(i).copy());
        }
        var next = edit.apply(now);
        // A null or wrongly sized result leaves the dock unchanged.
        if (next == null || next.size() != PART_SLOTS) return;
        // Each changed slot fires the save listener. The batch collapses those into one save when
        // the outermost batch ends.
        batch++;
        try {
            for (int i = 0; i < PART_SLOTS; i++) {
                // Unchanged slots are skipped so they fire no listener.
                if (!ItemStack.matches(parts.getItem(i), next.get(i))) {
                    parts.setItem(i, next.get(i));
                }
            }
        } finally {
            if (--batch == 0 && pendingSave) {
                pendingSave = false;
                save();
            }
        }
    }

    /** True when this menu shows the placed computer at the given position. */
    public boolean shows(BlockPos at) {
        return pos != null && pos.equals(at);
    }

    /** Installed expansion cards, in socket order. */
    public List<ItemStack> cards() {
        var out = new ArrayList<ItemStack>(3);
        for (int i = 0; i < EXPANSION_SLOTS; i++) out.add(expansions.getItem(i));
        return out;
    }

    public boolean hasCard(ExpansionItem.Card card) {
        return OsData.hasCard(cards(), card);
    }

    /** The machine's current network link (server side). */
    public NetLink link() {
        return link;
    }

    /** Synced network signal. */
    public int signal() {
        return signal.get();
    }

    public int mbps() {
        return speed.get() & 0xFFFF;
    }

    /** True while this session sits behind the lock screen (both sides). */
    public boolean locked() {
        return lock.get() == 1;
    }

    public boolean hasPassword() {
        return lock.get() != 0;
    }

    /** Sets this session's unlock state and republishes the lock flag. */
    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
        // The password flag is re-read from stored data so lock reflects the current setting: 0
        // none, 1 locked, 2 unlocked.
        hasPassword = OsData.hasPassword(laptop());
        lock.set(hasPassword ? (unlocked ? 2 : 1) : 0);
    }

    /** Called when the server side changed persistent OS data. */
    public void osChanged() {
        // Re-derive from the stored component and publish to the synced fields.
        hasPassword = OsData.hasPassword(laptop());
        appSpace.set(AppCatalog.space(kind, OsData.get(laptop())));
        if (laptopBlock() != null) laptopBlock().markComputerChanged();
    }

    // -- power lifecycle (server side) --

    private void reportBoot(boolean booted) {
        screenReported = booted;
        if (laptopBlock() != null) laptopBlock().bootedMenu(booted);
    }

    /**
     * Power actions: sleep keeps the session for the next boot; shutdown forces the
     * next boot cold. Both close the menu — the side effects run from removed().
     */
    public void powerOff(boolean sleep) {
        // These flags are read in removed(), which derives the saved on/sleep state.
        sleepRequested = sleep;
        shutdownRequested = !sleep;
        if (player instanceof ServerPlayer sp) sp.closeContainer();
    }

    /** Max installed GPU tier across the GPU slots. */
    public int gpuTier() {
        int t = 0;
        // GPU sockets are part slots 11..13.
        for (int gpu = 0; gpu < LaptopStorage.MAX_GPU; gpu++) {
            t = Math.max(t, tierOf(LaptopStorage.GPU_FIRST + gpu, PartType.GPU));
        }
        return t;
    }

    // -- File access for OS apps --

    /** Occupied file stacks in slot order. */
    public List<ItemStack> fileTypes() {
        var out = new ArrayList<ItemStack>();
        for (int i = 0; i < highWater; i++) {
            if (!storage.getItem(i).isEmpty()) out.add(storage.getItem(i).copy());
        }
        return out;
    }

    /** Replaces the contents (non-empty entries, in order) — refused when capacity
     *  or the slot count would overflow; returns success. */
    public boolean editFiles(Consumer<List<ItemStack>> edit) {
        // The snapshot covers slots 0..highWater-1, including empty ones. Empties are dropped
        // afterwards, so the committed list is packed from slot 0.
        var files = new ArrayList<ItemStack>(highWater);
        for (int i = 0; i < highWater; i++) {
            files.add(storage.getItem(i).copy());
        }
        edit.accept(files);
        files.removeIf(ItemStack::isEmpty);
        // The total is summed as a long because file stacks have no size cap and could exceed an
        // int.
        long total = 0;
        for (var f : files) {
            total += f.getCount();
        }
        if (files.size() > LaptopMenu.STORAGE_SLOTS || total > fileCapacity()) return false;
        batch++;
        try {
            int old = highWater;
            // Writing up to the larger of the old and new lengths clears slots left over past the
            // new list.
            for (int i = 0; i < Math.max(old, files.size()); i++) {
                var next = i < files.size() ? files.get(i) : ItemStack.EMPTY;
                if (!ItemStack.matches(storage.getItem(i), next)) {
                    storage.setItem(i, next);
                }
            }
            filesDirty = true;
            tidyFiles(true);
        } finally {
            if (--batch == 0 && pendingSave) {
                pendingSave = false;
                save();
            }
        }
        return true;
    }

    /** Runs a FileSorter pass over a snapshot, commits it, returns moved count. */
    public int runRules(List<CompoundTag> rules, Map<BlockPos, Component> targets) {
        var files = new ArrayList<ItemStack>(highWater);
        for (int i = 0; i < highWater; i++) {
            files.add(storage.getItem(i).copy());
        }
        int moved = FileSorter.run(player.level(), rules, files, targets);
        // If nothing moved, no slot is written and nothing is saved.
        if (moved <= 0) return 0;
        batch++;
        try {
            for (int i = 0; i < files.size(); i++) {
                if (!ItemStack.matches(storage.getItem(i), files.get(i))) storage.setItem(i, files.get(i));
            }
            tidyFiles(true);
        } finally {
            if (--batch == 0 && pendingSave) {
                pendingSave = false;
                save();
            }
        }
        return moved;
    }

    /** The placed block is a cable-connected device. */
    private boolean cabled() {
        var be = laptopBlock();
        return be != null && be.getBlockState().getBlock() instanceof CableDevice;
    }

    /** The computer item wherever it lives: the in-world block, the inventory slot, or hand. */
    private ItemStack laptop() {
        if (pos != null) {
            // A broken block or an out-of-range inventory slot yields EMPTY. Callers treat a
            // non-ComputerItem result as a missing computer.
            return laptopBlock() != null ? laptopBlock().getComputer() : ItemStack.EMPTY;
        }
        return slot >= 0
                ? (slot < player.getInventory().items.size() ? player.getInventory().items.get(slot) : ItemStack.EMPTY)
                : player.getItemInHand(hand);
    }

    /** The block entity of an in-world laptop, or null when held or the block is gone. */
    private LaptopBlockEntity laptopBlock() {
        return pos != null && player.level().getBlockEntity(pos)
                instanceof LaptopBlockEntity be ? be : null;
    }

    /** True when the computer is carried rather than placed. */
    public boolean isHeld() {
        return pos == null;
    }

    /** Held in a hand rather than an inventory slot. */
    public boolean inHand() {
        return hand != null;
    }

    /** The computer chassis hosted by this menu. */
    public ComputerKind kind() {
        return kind;
    }

    /** Current file-grid page. */
    public int scroll() {
        return page.get();
    }

    // -- power & capacity, recomputed from the part slots --

    /** Installed parts in slot order, memoized on the part-container version. */
    private List<ItemStack> partList() {
        // The cache key includes the external monitor and block cooling because the status depends
        // on both, and the part specs version catches a data-pack reload; the part version alone
        // would miss those changes. The cached list holds the container's own stacks, not copies.
        if (cachedVersion != partsVersion || cachedExt != ext.get() || cachedCool != dcCool.get()
                || cachedSpecs != PartSpecs.version) {
            cachedExt = ext.get();
            cachedCool = dcCool.get();
            cachedSpecs = PartSpecs.version;
            var copy = new ArrayList<ItemStack>(PART_SLOTS);
            for (int i = 0; i < PART_SLOTS; i++) {
                copy.add(parts.getItem(i));
            }
            cachedParts = copy;
            cachedStatus = ComputerStatus.status(kind, copy,
                    extMonitor() == null ? 0 : extMonitor().tier(), dcCool.get());
            cachedCapacity = LaptopStorage.capacity(copy);
            cachedVersion = partsVersion;
        }
        return cachedParts;
    }

    private List<ItemStack> cachedParts = List.of();

    /** 0 when no motherboard is installed. */
    public int mbTier() {
        return tierOf(LaptopStorage.MOTHERBOARD, PartType.MOTHERBOARD);
    }

    public int screenTier() {
        int placed = extMonitor() == null ? 0 : extMonitor().tier();
        // Laptops use the better of their own panel and an external monitor;
        // other chassis only have the external one.
        return kind == ComputerKind.LAPTOP ? Math.max(ComputerStatus.screenTier(partList()), placed) : placed;
    }

    /** Highest refresh rate of the built-in (laptop) and external screens. */
    private int screenHz() {
        int own = kind == ComputerKind.LAPTOP ? ComputerStatus.screenHz(partList()) : 0;
        return Math.max(own, extMonitor() == null ? 0 : extMonitor().refreshHz());
    }

    /** The placed external monitor model, or null when none. */
    public MonitorSpecs.Monitor extMonitor() {
        int e = ext.get();
        // ext holds index+1, so 0 means none and out-of-range values also read as none; ext 3
        // selects ALL.get(2).
        return e > 0 && e <= MonitorSpecs.ALL.size() ? MonitorSpecs.ALL.get(e - 1) : null;
    }

    /**
     * The monitor whose category grants perks: the laptop's own screen slot if
     * filled, otherwise the external monitor.
     */
    private MonitorSpecs.Monitor perkMonitor() {
        // A filled laptop screen slot grants perks even when an external monitor is present.
        var slot = kind == ComputerKind.LAPTOP ? ComputerStatus.slotMonitor(partList()) : null;
        return slot != null ? slot : extMonitor();
    }

    private boolean hasPerk(MonitorCategory category) {
        var m = perkMonitor();
        return m != null && m.category() == category;
    }

    /** Tier of whatever sits in {@code slot} if it's the right typed part, else 0. */
    private int tierOf(int slot, PartType type) {
        return parts.getItem(slot).getItem() instanceof PartItem part && fitsSlotType(part, type)
                ? part.tier : 0;
    }

    /** A part's type and chassis fit for a slot type. */
    private boolean fitsSlotType(PartItem part, PartType slotType) {
        // A monitor counts as a fit for a SCREEN slot.
        boolean typeOk = part.type == slotType
                || (slotType == PartType.SCREEN && part.type == PartType.MONITOR);
        return typeOk && part.fits(kind);
    }

    /** The installed battery item. */
    public ItemStack batteryStack() {
        return parts.getItem(LaptopStorage.BATTERY);
    }

    public int capacity() {
        partList(); // refreshes the cache
        return cachedCapacity;
    }

    /** Capacity taken by installed apps. */
    public int appSpace() {
        return appSpace.get();
    }

    /** Capacity left for files after installed apps. */
    public int fileCapacity() {
        // Clamped at 0 when apps take more than the parts provide: capacity 100 with apps using
        // 120 leaves 0.
        return Math.max(0, capacity() - appSpace());
    }

    /** Connected input devices, as a bitmask. */
    public int devices() {
        return inputs.get();
    }

    /** Capacity with a part slot hypothetically emptied (uninstall pre-check). */
    private int capacityWithout(int excludedSlot) {
        var copy = new ArrayList<ItemStack>(PART_SLOTS);
        for (int i = 0; i < PART_SLOTS; i++) {
            copy.add(i == excludedSlot ? ItemStack.EMPTY : parts.getItem(i));
        }
        return LaptopStorage.capacity(copy);
    }

    public int ramLimit() {
        return LaptopStorage.ramLimit(partList());
    }

    public int storageCapacity() {
        return LaptopStorage.storageCapacity(partList());
    }

    /** CPU part of the capacity breakdown. */
    public int cpuLimit() {
        return LaptopStorage.cpuLimit(partList());
    }

    // -- per-board slot counts (0 without a board) --

    public int boardRamSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardRamSlots(kind, mbTier());
    }

    public int boardStorageSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardStorageSlots(kind, mbTier());
    }

    public int boardM2Slots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardM2Slots(kind, mbTier());
    }

    public int boardGpuSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardGpuSlots(kind, mbTier());
    }

    public int boardCpuSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardCpuSlots(kind, mbTier());
    }

    public int boardCoolerSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardCoolerSlots(kind, mbTier());
    }

    public int boardPsuSlots() {
        return mbTier() == 0 ? 0 : PartSpecs.boardPsuSlots(kind, mbTier());
    }

    /** Strongest installed power-saving rating. */
    public int saverPercent() {
        return LaptopStorage.saverPercent(partList());
    }

    public int rawWatts() {
        return LaptopStorage.rawWatts(partList());
    }

    public int slotCount() {
        return LaptopStorage.slotsFor(fileCapacity());
    }

    /** Slots currently shown after the search filter. */
    public int visibleSlots() {
        return visible.get();
    }

    public int usedItems() {
        // The server reads its live count: the synced slot only follows on the next broadcast,
        // and a shift-click moves stacks several times before that.
        return clientSide ? used.get() : usedTotal;
    }

    private void recount() {
        // Counts saturate at Integer.MAX_VALUE. highWater drops to one past the last occupied
        // slot: with files at 0 and 4 only, it becomes 5.
        long n = 0;
        int last = 0;
        for (int i = 0; i < highWater; i++) {
            var s = storage.getItem(i);
            if (!s.isEmpty()) {
                n += s.getCount();
                last = i + 1;
            }
        }
        highWater = last;
        usedTotal = (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Number of occupied file slots (not the total item count). */
    private int storedTypes() {
        int n = 0;
        for (int i = 0; i < highWater; i++) {
            if (!storage.getItem(i).isEmpty()) n++;
        }
        return n;
    }

    /** Rows of the file view (6 are visible at once). */
    public int rows() {
        // Rows round up: 10 visible slots need 2 rows.
        return (visibleSlots() + 8) / 9;
    }

    public int maxScroll() {
        // Six rows are on screen. For example, 100 visible slots make 12 rows, so the view can
        // scroll 6 rows.
        return Math.max(0, rows() - 6);
    }

    /** Why the computer is (not) running: {@link #OK} or one of the status codes. */
    public int status() {
        partList(); // refreshes the cached status
        if (cachedStatus != OK) return cachedStatus;
        // Desktops and servers also need grid power.
        if (kind != ComputerKind.LAPTOP && grid.get() != 1) return NO_POWER;
        return cachedStatus;
    }

    /** Grid power as the placed block reports it: 0 none, 1 fed, 2 starved. */
    public int grid() {
        return grid.get();
    }

    public int watts() {
        return LaptopStorage.watts(partList());
    }

    public int heat() {
        return LaptopStorage.heat(partList()) ;
    }

    /** Part cooling plus cooling supplied through the block. */
    public int cooling() {
        return LaptopStorage.cooling(partList()) + dcCool.get();
    }

    public int psuRating() {
        return ComputerStatus.psuRating(partList());
    }

    public boolean powered() {
        return status() == OK;
    }

    /** Ticks the boot sequence runs this session (0 = powered off). */
    public int bootTotal() {
        return bootTotal.get();
    }

    /** Boot progress ticks for the client renderer. */
    public int bootProgress() {
        return boot.get();
    }

    /** The boot sequence finished; the desktop and file grid may render. */
    public boolean booted() {
        // The bootTotal > 0 check is needed because 0 means unpowered; otherwise boot 0 >=
        // bootTotal 0 would read as booted.
        return powered() && bootTotal.get() > 0 && boot.get() >= bootTotal.get();
    }

    /** Server files are read-only here. */
    public boolean filesReadOnly() {
        return kind == ComputerKind.SERVER;
    }

    /** Files are shown once the computer has booted. */
    public boolean filesVisible() {
        return booted();
    }

    /**
     * Part dock visibility: servers show it outside the OS view; otherwise the OS
     * toggle decides, or the dock shows while unpowered.
     */
    public boolean partsShown() {
        if (kind == ComputerKind.SERVER && !osView) return true;
        return osView ? showParts : !powered();
    }

    /** Whether the slot exists at all for this chassis. */
    public boolean partSlotExists(int slot) {
        return PartRules.slotExists(kind, slot);
    }

    /** Whether the slot can accept parts now (most slots follow the board tier). */
    public boolean partSlotEnabled(int slot) {
        // The storage test runs first because storage slots may fall inside the numeric ranges
        // below. The ranges are then tested from the highest start down, so each slot meets its
        // own range first: slot 12 is GPU 1, enabled when the board has at least 2 GPU slots.
        if (!partSlotExists(slot)) return false;
        if (slot == LaptopStorage.MOTHERBOARD) return true; // motherboard always fits
        int mb = mbTier();
        if (mb == 0) return false; // everything else needs a board
        if (slot == LaptopStorage.SAVER) return true; // the PSU dock ignores the board
        if (slot == LaptopStorage.PSU_SECOND) return PartSpecs.boardPsuSlots(kind, mb) > 1;
        // the per-slot counts live in PartSpecs
        if (LaptopStorage.storageOrdinal(slot) >= 0) return LaptopStorage.storageOrdinal(slot) < PartSpecs.boardStorageSlots(kind, mb);
        if (slot >= LaptopStorage.CPU_FIRST && slot < LaptopStorage.CPU_FIRST + LaptopStorage.MAX_CPU)
            return (slot - LaptopStorage.CPU_FIRST) < PartSpecs.boardCpuSlots(kind, mb);
        if (slot >= LaptopStorage.COOLER_FIRST)
            return (slot - LaptopStorage.COOLER_FIRST) < PartSpecs.boardCoolerSlots(kind, mb);
        if (slot >= LaptopStorage.M2_FIRST)
            return (slot - LaptopStorage.M2_FIRST) < PartSpecs.boardM2Slots(kind, mb);
        if (slot >= LaptopStorage.GPU_FIRST)
            return (slot - LaptopStorage.GPU_FIRST) < PartSpecs.boardGpuSlots(kind, mb);
        // Slots 3 and 4 need only the board.
        if (slot < LaptopStorage.RAM_FIRST) return true;
        if (slot < LaptopStorage.RAM_FIRST + LaptopStorage.MAX_RAM)
            return (slot - LaptopStorage.RAM_FIRST) < PartSpecs.boardRamSlots(kind, mb);
        return LaptopStorage.storageOrdinal(slot) < PartSpecs.boardStorageSlots(kind, mb);
    }

    /** The acceptance rule a board install must also satisfy. */
    private boolean boardAccepts(int boardTier) {
        return PartRules.boardAccepts(kind, chassisTier, partList(), boardTier);
    }

    /** Cooling supplied through the placed block. */
    public int dcCooling() {
        return dcCool.get();
    }

    public boolean isClientSide() {
        return clientSide;
    }

    // -- placement rules --

    public boolean isInventorySlot(int index) {
        return index >= PLAYER_START && index < END;
    }

    /** The rejection reason for placing a stack in a part slot, or null. */
    @Nullable
    public Component placeReason(int slot, ItemStack stack) {
        if (locked()) return Component.translatable("os.laptopmod.locked");
        return PartRules.reject(kind, chassisTier, partList(), slot, stack);
    }

    /** The rejection reason for placing a stack in any part slot, or null. */
    @Nullable
    public Component placeReasonAnywhere(ItemStack stack) {
        if (locked()) return Component.translatable("os.laptopmod.locked");
        return PartRules.rejectAnywhere(kind, chassisTier, partList(), stack);
    }

    /** Uninstalling a part must never strand files. */
    private boolean canRemove(int slot) {
        boolean affectsCapacity =
                (slot >= LaptopStorage.CPU_FIRST && slot < LaptopStorage.CPU_FIRST + LaptopStorage.MAX_CPU)
                || (slot >= LaptopStorage.RAM_FIRST && slot < LaptopStorage.COOLER_FIRST)
                || LaptopStorage.storageOrdinal(slot) >= 0;
        if (affectsCapacity) {
            int newCap = capacityWithout(slot) - appSpace();
            if (usedItems() > newCap) return false;
            if (!clientSide && storedTypes() > LaptopStorage.slotsFor(newCap)) return false;
        }
        return true;
    }

    private boolean filesDirty = true;

    private void saveSoon() {
        // Inside a batch: defer the write until the batch ends (one save).
        if (batch > 0) {
            pendingSave = true;
        } else {
            save();
        }
    }

    private void save() {
        var laptop = laptop();
        // Nothing is written when the computer has gone. Only slots below highWater are stored.
        if (!(laptop.getItem() instanceof ComputerItem)) return;
        var p = new ArrayList<ItemStack>(PART_SLOTS);
        for (int i = 0; i < PART_SLOTS; i++) {
            p.add(parts.getItem(i));
        }
        var s = new ArrayList<ItemStack>(highWater);
        for (int i = 0; i < highWater; i++) {
            s.add(storage.getItem(i));
        }
        LaptopStorage.writeParts(laptop, p);
        LaptopStorage.writeStorage(laptop, s);
        OsData.setExpansions(laptop, cards());

        // A placed computer re-syncs its block after each change.
        if (laptopBlock() != null) {
            laptopBlock().markComputerChanged();
        }
    }

    /** Packs occupied file slots to the front, sorted by count. */
    private void sortFiles() {
        var all = new ArrayList<ItemStack>();
        for (int i = 0; i < highWater; i++) {
            if (!storage.getItem(i).isEmpty()) all.add(storage.getItem(i));
        }
        all.sort(LaptopStorage.BY_COUNT);
        // The list is written directly, bypassing setItem and its listener. A single setChanged at
        // the end then runs recount, which lowers highWater over the trailing empties.
        var items = storage.getItems();
        boolean changed = false;
        for (int i = 0; i < highWater; i++) {
            var next = i < all.size() ? all.get(i) : ItemStack.EMPTY;
            // This is a reference comparison: only slots whose stack object moved count as a
            // change.
            if (items.get(i) != next) {
                items.set(i, next);
                changed = true;
            }
        }
        if (changed) storage.setChanged();
    }

    /** Merges stacks of the same item and components into one slot. */
    private void mergeStacks() {
        var byHash = new HashMap<Integer, List<Integer>>();
        boolean changed = false;
        for (int i = 0; i < highWater; i++) {
            var s = storage.getItem(i);
            if (s.isEmpty() || !LaptopStorage.piles(s)) continue;
            // Stacks are bucketed by hash, then compared exactly, because different stacks can
            // share a hash. Only stacks for which LaptopStorage.piles is true are merged, always
            // into the earliest matching slot.
            var same = byHash.computeIfAbsent(ItemStack.hashItemAndComponents(s), k -> new ArrayList<>());
            boolean merged = false;
            for (int j : same) {
                if (ItemStack.isSameItemSameComponents(storage.getItem(j), s)) {
                    storage.getItem(j).grow(s.getCount());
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

    // -- file search view (slots are filtered, never moved) --

    /** Sets the search query and returns to the first page. */
    public void setQuery(String text) {
        var q = FileSearch.normalize(text);
        // An unchanged normalized query keeps the current page.
        if (q.equals(query)) return;
        query = q;
        page.set(0);
        viewDirty = true;
    }

    /** Matches by name, item id or count. */
    private boolean matches(ItemStack s, String[] tokens) {
        return FileSearch.matches(s.getHoverName().getString().toLowerCase(Locale.ROOT),
                BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), s.getCount(),
                tokens, hasPerk(MonitorCategory.CODING));
    }

    private void refreshView() {
        if (query.isEmpty()) {
            // A null view means unfiltered: view positions index the archive directly.
            view = null;
        } else {
            String[] tokens = FileSearch.tokens(query);
            var hits = new ArrayList<Integer>();
            for (int i = 0; i < highWater; i++) {
                var s = storage.getItem(i);
                if (!s.isEmpty() && matches(s, tokens)) hits.add(i);
            }
            view = hits.stream().mapToInt(Integer::intValue).toArray();
        }
        viewDirty = false;
    }

    /** Refreshes synced state; boot progresses only while powered. */
    @Override
    public void broadcastChanges() {
        if (!clientSide) {
            // External monitor, input devices, grid power and cooling: every 10 ticks.
            if (pos != null && ++extTicks >= 10) {
                extTicks = 0;
                var be = laptopBlock();
                var seen = be == null ? DeviceNet.Scan.EMPTY : be.devices();
                ext.set(seen.monitor() == null ? 0 : seen.monitor().index() + 1);
                inputs.set(seen.inputs());
                grid.set(be == null ? 0 : be.grid());
                // The cap keeps the cooling value within the range a DataSlot carries.
                dcCool.set(be == null ? 0 : Math.min(30000, be.dcCooling()));
            }
            if (viewDirty) refreshView();

            // The network link is measured once per second.
            var now = partList();
            if (++netTicks >= 20) {
                netTicks = 0;
                link = NetLink.of(player.level(), origin(), cabled(), now, cards());
                signal.set(link.signal());
                speed.set(Math.min(0xFFFF, link.mbps()));
            }
            lock.set(hasPassword ? (unlocked ? 2 : 1) : 0);

            // Booting only happens while the current parts would actually run.
            if (status() == OK) {
                bootTotal.set(ComputerStatus.bootTicks(kind, now,
                        (hasPerk(MonitorCategory.SYSTEM) ? 1.1 : 1.0)
                        * (1.0 + 0.05 * Integer.bitCount(inputs.get() & 0x3))
                        * ComputerStatus.screenSpeed(screenHz())));
                // Resume applies only on a tick when the parts can run. If that first tick is not
                // OK, resume is cleared below and the next power-up boots cold.
                if (resume) {
                    // A resumed session skips the boot sequence.
                    boot.set(bootTotal.get());
                    resume = false;
                }
                // Boot advances one tick per broadcast until it reaches bootTotal.
                if (boot.get() < bootTotal.get()) {
                    boot.set(boot.get() + 1);
                }
                // Report the finished boot to the block, whether or not a screen is open.
                if (!screenReported && booted()) reportBoot(true);
            } else {
                if (screenReported) reportBoot(false);
                resume = false;
                boot.set(0); // power loss resets the boot
                bootTotal.set(0);
            }

            // Battery drain: accumulate and apply whole units once per second.
            if (kind == ComputerKind.LAPTOP && powered() && ++drainTicks >= 20) {
                drainTicks = 0;
                drainRemainder += watts() * 100;
                int drained = drainRemainder / 1800;
                drainRemainder %= 1800;
                var battery = batteryStack();
                BatteryItem.setCharge(battery, BatteryItem.getCharge(battery) - drained);
                // This saves the battery charge. It also bumps partsVersion, so the part cache is
                // recomputed once per second while draining.
                parts.setChanged();
            }
            // Unfiltered, the view spans every slot the file capacity allows; filtered, it spans
            // only the hits.
            visible.set(view == null ? slotCount() : view.length);
            used.set(usedTotal);

            // A part swap or a narrower search may shrink the page count below
            // the current page; re-clamp it.
            if (page.get() > maxScroll()) {
                page.set(maxScroll());
            }
        }
        super.broadcastChanges();
    }

    /** Paging buttons: 0 previous page, 1 next page, 100 + n jumps to page n. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Id 0 at page 0 gives -1, which the clamp turns back into 0, an unchanged page that
        // reports false. Ids other than 0, 1 and 100+ are rejected.
        int target = (id == 0 ? page.get() - 1 : id == 1 ? page.get() + 1
                : id >= 100 ? id - 100 : -1);
        if (target < 0 && id != 0) return false;
        target = Math.max(0, Math.min(maxScroll(), target));
        if (target == page.get()) return false;
        page.set(target);
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clientSide) {
            // Storage shift+right-click is handled by the server only; the client
            // waits for the result instead of predicting it.
            if (clickType == ClickType.QUICK_MOVE && button == 1
                    && slotId >= STORAGE_START && slotId < PLAYER_START) return;
            super.clicked(slotId, button, clickType, player);
            return;
        }

        // One click is one save, however many slots it touches.
        batch++;
        try {
            // Storage shift+right-click takes a small amount into the inventory.
            if (clickType == ClickType.QUICK_MOVE && button == 1
                    && slotId >= STORAGE_START && slotId < PLAYER_START) {
                var slot = slots.get(slotId);
                if (slot.hasItem() && slot.mayPickup(player)) {
                    takeToInventory(slot, QUICK_TAKE);
                }
                // This tidies even when nothing was taken; tidyFiles returns at once unless files
                // changed.
                tidyFiles(true);
                return;
            }
            super.clicked(slotId, button, clickType, player);
            // Merge after every click; re-sort only when a drag has ended.
            tidyFiles(clickType != ClickType.QUICK_CRAFT || getQuickcraftHeader(button) == QUICKCRAFT_HEADER_END);
        } finally {
            if (--batch == 0 && pendingSave) {
                pendingSave = false;
                save();
            }
        }
    }

    private void tidyFiles(boolean sort) {
        // A merge-only pass leaves filesDirty set, so the deferred sort still runs on the next
        // sorting call.
        if (!filesDirty) return;
        mergeStacks();
        if (!sort) return;
        sortFiles();
        filesDirty = false;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) {
            // Files are packed and saved before the lifecycle flags are derived and written.
            sortFiles();
            save();
            var laptop = laptop();
            if (laptop.getItem() instanceof ComputerItem) {
                var os = OsData.get(laptop);
                // A laptop closed without lid sleep powers off; shutdown always does.
                boolean lidOff = kind == ComputerKind.LAPTOP && !OsData.lidSleep(os) && !sleepRequested;
                boolean on = booted() && !shutdownRequested && !lidOff;
                // The session stays unlocked across the close only if the machine stays on and was
                // unlocked, or has no password.
                boolean open = on && (unlocked || !hasPassword);
                // A laptop that stays on is always recorded as asleep; a desktop or server is
                // asleep only after an explicit sleep request.
                boolean asleep = on && (sleepRequested || kind == ComputerKind.LAPTOP);
                // Flags are written only when one differs. A removed key reads as false, which
                // wakeUp relies on when deciding whether to resume.
                if (on != OsData.on(os)
                        || open != OsData.sessionUnlocked(os)
                        || asleep != OsData.sleeping(os)) {
                    if (on) os.putBoolean("on", true); else os.remove("on");
                    if (open) os.putBoolean("unlocked", true); else os.remove("unlocked");
                    if (asleep) os.putBoolean("sleeping", true); else os.remove("sleeping");
                    OsData.set(laptop, os);
                    if (laptopBlock() != null) {
                        laptopBlock().markComputerChanged();
                    }
                }
            }
            if (screenReported) reportBoot(false);

            // Release the placed computer (see the constructor).
            if (laptopBlock() != null) {
                laptopBlock().setOpen(false);
                laptopBlock().menuClosed();
            }
        }
    }

    /** True while the player is within reach of a placed computer (unless remote) and the computer still exists. */
    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured from the block centre; remote sessions skip only this
        // distance check.
        if (pos != null && !remote
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
            return false;
        }
        // The menu also closes once the computer is no longer where it was opened.
        return laptop().getItem() instanceof ComputerItem;
    }

    /** Shift+click: cards go to the card sockets, anything else into storage. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        var slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        var stack = slot.getItem();
        // While locked, only player inventory slots may shift-click.
        if (locked() && (index < PLAYER_START || index >= END)) {
            return ItemStack.EMPTY;
        }

        // Only the card sockets lie at or above EXPANSION_START (see the constructor). A card is
        // uninstalled into the inventory starting from the last hotbar slot.
        if (index >= EXPANSION_START) {
            // Uninstall a card.
            var copy = stack.copy();
            if (!moveItemStackTo(stack, PLAYER_START, END, true)) return ItemStack.EMPTY;
            slot.setChanged();
            return copy;
        }

        if (index < PLAYER_START) {
            // Storage and part slots empty into the player inventory, at most one normal stack per
            // click. Returning EMPTY ends the vanilla shift-click loop after this single transfer.
            takeToInventory(slot, stack.getMaxStackSize());
            return ItemStack.EMPTY;
        }

        if (locked()) {
            return ItemStack.EMPTY;
        }

        // Expansion cards fill free card sockets first, one per socket.
        if (stack.getItem() instanceof ExpansionItem) {
            var whole = stack.copy();
            for (int i = EXPANSION_START; i < EXPANSION_START + EXPANSION_SLOTS && !stack.isEmpty(); i++) {
                var card = slots.get(i);
                if (!card.hasItem() && card.mayPlace(stack)) {
                    card.setByPlayer(stack.split(1));
                    card.setChanged();
                }
            }
            if (stack.getCount() != whole.getCount()) {
                slot.setChanged();
                return ItemStack.EMPTY;
            }
        }

        // Everything else goes into storage.
        var copy = stack.copy();

        // Server files are read-only, so a server never accepts shift-clicked files.
        // moveItemStackTo only fills storage slots that pass StorageSlot.mayPlace, and only up to
        // the free file capacity that StorageSlot.getMaxStackSize reports.
        if (filesReadOnly() || !moveItemStackTo(stack, STORAGE_START, PLAYER_START, false)) return ItemStack.EMPTY;

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns EMPTY when nothing moved, so the shift-click loop in AbstractContainerMenu stops
        // instead of retrying the same stack.
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return copy;
    }

    /** Moves up to {@code amount} items from a slot into the player inventory. */
    private void takeToInventory(Slot slot, int amount) {
        var current = slot.getItem();
        int take = Math.min(current.getCount(), amount);
        if (take <= 0) return;
        var moving = current.copyWithCount(take);
        // The move repeats while it makes progress. Only what was actually deposited leaves the
        // source: taking 10 from 25 with room for 6 leaves 19.
        while (!moving.isEmpty() && moveItemStackTo(moving, PLAYER_START, END, true)) {}
        int deposited = take - moving.getCount();
        if (deposited <= 0) return;
        current.shrink(deposited);
        slot.setByPlayer(current.isEmpty() ? ItemStack.EMPTY : current);
        slot.setChanged();
    }

    /** File container without a stack size limit; tracks highWater. */
    private class StackContainer extends SimpleContainer {
        StackContainer(int size) {
            super(size);
        }
        @Override
        public void setItem(int slot, ItemStack stack) {
            // highWater only grows here; recount lowers it after slots are cleared.
            if (!stack.isEmpty() && slot >= highWater) highWater = slot + 1;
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
    };

    private class PartSlot extends Slot {
        private final int idx;
        private final PartType type;

        PartSlot(int idx, PartType type, int x, int y) {
            super(LaptopMenu.this.parts, idx, x, y);
            this.idx = idx;
            this.type = type;
        }

        @Override
        public boolean isActive() {
            // Only the client hides slots; the server keeps existing slots active.
            return partSlotExists(idx) && (!clientSide || partsShown());
        }

        /** Parts are never placed or taken by hand. */
        @Override
        public boolean mayPlace(ItemStack stack) {
            // Parts change only through editParts; direct placing and taking are refused.
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    };

    /**
     * A slot of the paged 9x6 file view; on the server it maps to an archive slot
     * through the current page and search view.
     */
    private class StorageSlot extends Slot {
        private final int position;

        StorageSlot(int position) {
            super(LaptopMenu.this.storage, position,
                    gridX(kind) + (position % 9) * 18,
                    GRID_Y + (position / 9) * 18);
            this.position = position;
        }

        /** The backing slot for this view position, or -1 when the view runs past the end. */
        private int entry() {
            if (clientSide) {
                // The client only holds the synced page, so positions map directly.
                return position;
            }
            // The page value counts rows, not 54-slot pages. For example, page 3 with position 10
            // maps to archive slot 37 unfiltered, or to view[37] while a search is active.
            int i = page.get() * 9 + position;
            if (LaptopMenu.this.view == null) return (i < STORAGE_SLOTS) ? i : -1;
            return i < LaptopMenu.this.view.length ? LaptopMenu.this.view[i] : -1;
        }

        private boolean shown() {
            return page.get() * 9 + position < LaptopMenu.this.visible.get() && filesVisible();
        }

        private boolean usable() {
            return shown() && booted() && !filesReadOnly() && !LaptopMenu.this.locked();
        }

        @Override
        public ItemStack getItem() {
            int e = entry();
            return e < 0 ? ItemStack.EMPTY : LaptopMenu.this.storage.getItem(e);
        }

        @Override
        public void set(ItemStack stack) {
            int e = entry();
            // Stacks are normalized before storage, so mayPlace compares against the normalized
            // form.
            if (e >= 0) LaptopMenu.this.storage.setItem(e, LaptopStorage.normalize(stack));
            setChanged();
        }

        // Removal is capped at the item's normal stack size.
        @Override
        public ItemStack remove(int amount) {
            int e = entry();
            if (e < 0) return ItemStack.EMPTY;
            ItemStack current = LaptopMenu.this.storage.getItem(e);
            // Removal is capped at the item's normal stack size, and at least 1 even for items
            // whose max stack size is 0.
            return LaptopMenu.this.storage.removeItem(e, Math.min(amount, Math.max(1, current.getMaxStackSize())));
        }

        // A file slot may grow by the file capacity still free.
        @Override
        public int getMaxStackSize(ItemStack stack) {
            // A slot may hold its current count plus whatever file capacity is still free. With
            // capacity 500, 420 used and 30 here, the limit is 110.
            int free = fileCapacity() - usedItems() + getItem().getCount();
            return Math.max(0, free);
        }

        @Override
        public boolean isActive() {
            return shown() && (!clientSide || !osView);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (!usable() || !LaptopStorage.storable(stack)) return false;
            var here = getItem();
            return here.isEmpty() || ItemStack.isSameItemSameComponents(here, LaptopStorage.normalize(stack));
        }

        @Override
        public boolean mayPickup(Player player) {
            // On the server, the computer's security lock on files also blocks taking.
            return usable() && (clientSide || !SecurityData.filesLocked(LaptopMenu.this.laptop()));
        }
    };

    /** The inventory slot holding the open laptop; locked so it can't be moved. */
    private static class LockedSlot extends Slot {
        LockedSlot(Inventory container, int index, int x, int y) {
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
