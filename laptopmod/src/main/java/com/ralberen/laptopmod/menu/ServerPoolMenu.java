package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.block.ComputerItemHandler;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.MonitorBlock;
import com.ralberen.laptopmod.block.PeripheralBlock;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.net.ServerListPayload;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A 9x9 grid aggregating the files of every server computer on the deskset
 * network. The network is rescanned every few ticks and files are fetched or
 * returned on demand. The pool is only usable once the servers have booted.
 */
public class ServerPoolMenu extends AbstractContainerMenu {
    public static final int PAGE_SIZE = 81; // 9x9 visible cells
    public static final int PLAYER_START = PAGE_SIZE;
    public static final int END = PLAYER_START + 36;
    public static final int GRID_X = 72, GRID_Y = 18, GRID_W = 162, GRID_H = 162;
    public static final int INV_Y = 196, HOTBAR_Y = 254;

    private final BlockPos pos;
    private final net.minecraft.world.entity.player.Player player;
    private final boolean fromComputer;
    // Button id that returns to the computer this pool was opened from.
    public static final int BACK_BUTTON = 9000;
    /**
     * The cells show merged totals, so the stack limit is lifted to let counts above the normal
     * stack size display whole.
     */
    private final SimpleContainer pool = new SimpleContainer(PAGE_SIZE) {
        @Override public int getMaxStackSize() { return Integer.MAX_VALUE; }
        @Override public int getMaxStackSize(ItemStack stack) { return Integer.MAX_VALUE; }
    };

    /**
     * Starting at RESCAN makes the first broadcastChanges run scan() at once, whatever
     * POOL_SCAN_TICKS is. Assigning RESCAN elsewhere forces the same immediate scan.
     */
    private int ticks = 1_000_000;
    private static final int RESCAN = 1_000_000; // forces a scan on the next tick
    private boolean skipBoot;
    private List<ServerListPayload.Entry> servers = List.of(); // servers shown in the list
    private List<ItemStack> aggregated = List.of();
    // Identity of each server computer's item arrays at the last merge — lets
    // us rescan cheaply and only re-merge when some file actually changed.
    private List<Object> mergedFrom = List.of();
    private boolean gridDirty = true; // repaint the slots even without scrolling
    private int shownPage = -1;
    private final DataSlot page = DataSlot.standalone();     // first full row shown
    private final DataSlot visible = DataSlot.standalone();  // stacks matching the query
    private final DataSlot boot = DataSlot.standalone();     // boot ticks elapsed
    private final DataSlot bootTotal = DataSlot.standalone(); // average boot ticks of the running servers
    private final DataSlot filter = DataSlot.standalone();    // selected server row, -1
    private BlockPos filterPos;            // null = aggregate every server
    public static final int FILTER_BUTTON = 5000; // + row index toggles that server's filter
    private String query = "";             // lowercase search text
    private int[] view;                    // aggregated indices matching the query
    private boolean viewDirty;
    public static final int QUICK_TAKE = 10; // shift+right-click pool slot: take this many

    // Client / server constructors.
    public ServerPoolMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // This reads the fields in the order open() writes them: position, then the boolean.
        this(id, inv, buf.readBlockPos(), buf.readBoolean());
    }

    public ServerPoolMenu(int id, Inventory inv, BlockPos pos) { this(id, inv, pos, false); }

    public ServerPoolMenu(int id, Inventory inv, BlockPos pos, boolean fromComputer) {
        super(ModMenus.SERVER_POOL.get(), id);
        this.pos = pos;
        this.player = inv.player;
        this.fromComputer = fromComputer;

        // The slot indices follow from this order: pool 0..80, main inventory 81..107, hotbar
        // 108..116. PLAYER_START and END depend on it.
        for (int i = 0; i < PAGE_SIZE; i++) addSlot(new PoolSlot(i));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, GRID_X + c * 18, INV_Y + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inv, c, GRID_X + c * 18, HOTBAR_Y));

        // The client and server constructors add these data slots in the same order, so the values
        // line up. Reordering them on one path only would mix up page, boot and filter.
        addDataSlot(page);
        addDataSlot(visible);
        addDataSlot(boot);
        addDataSlot(bootTotal);
        addDataSlot(filter);
        filter.set(-1);

        if (!player.level().isClientSide) {
            // Powered monitors skip the boot animation. The aggregation itself
            // is deferred to the first scan so opening stays cheap.
            BlockState monitor = player.level().getBlockState(pos);
            skipBoot = monitor.hasProperty(MonitorBlock.POWERED) && monitor.getValue(MonitorBlock.POWERED);
            for (LaptopBlockEntity c : DeviceNet.computersFor(player.level(), pos)) {
                // A pool opened from a computer skips the animation when a server there is already
                // awake.
                if (fromComputer && isServer(c) && c.isAwake()) skipBoot = true; // unit keeps running
                c.wake(); // its contents feed the pool
            }
        }
    }

    // ---- open helpers ------------------------------------------------------

    public static void open(ServerPlayer player, BlockPos monitorPos) { open(player, monitorPos, false); }

    /** @param monitorPos the deskset part or computer the pool belongs to
     * @param fromComputer true when opened from inside a server computer's screen */
    public static void open(ServerPlayer player, BlockPos monitorPos, boolean fromComputer) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ServerPoolMenu(id, inv, monitorPos, fromComputer),
                Component.translatable("container.laptopmod.server_pool")),
                buf -> { buf.writeBlockPos(monitorPos); buf.writeBoolean(fromComputer); });
    }

    // ---- state -------------------------------------------------------------

    /** Every server computer on the deskset network except the one at {@code monitorPos}. */
    public static List<LaptopBlockEntity> serversFor(Level level, BlockPos monitorPos) {
        List<LaptopBlockEntity> out = new ArrayList<>();
        for (LaptopBlockEntity c : DeviceNet.computersFor(level, monitorPos))
            if (isServer(c) && !c.getBlockPos().equals(monitorPos)) // skip self if opened from it
                out.add(c);
        return out;
    }

    private static boolean isServer(LaptopBlockEntity c) {
        return c.getComputer().getItem() instanceof ComputerItem item
                && item.kind == ComputerKind.SERVER;
    }

    public boolean fromComputer() { return fromComputer; }

    /** Selected server row, or -1 when the pool shows every server merged. */
    public int filter() { return (short) filter.get(); }

    /** Whether {@code server}'s files are part of the shown aggregate. */
    private boolean shown(LaptopBlockEntity server) {
        return filterPos == null || filterPos.equals(server.getBlockPos());
    }

    public List<ServerListPayload.Entry> servers() { return servers; }

    /** Replaces the server list the screen reads. */
    public void setServers(List<ServerListPayload.Entry> servers) { this.servers = servers; }

    public int scroll() { return page.get(); }
    public int visibleSlots() { return visible.get(); }
    /**
     * A partial row counts as a whole row. For example, 82 visible stacks give (82 + 8) / 9 = 10
     * rows, and maxScroll is 1. page counts rows, and the first shown stack is page * 9.
     */
    public int rows() { return (visibleSlots() + 8) / 9; }
    public int maxScroll() { return Math.max(0, rows() - 9); }
    /** Ticks the boot takes before the pool is usable. */
    public int bootTotal() { return bootTotal.get(); }
    /** Boot ticks elapsed so far, 0..{@link #bootTotal()}. */
    public int bootProgress() { return boot.get(); }
    /**
     * With no running servers bootTotal is 0, so the pool never counts as booted. Its slots stay
     * inactive and clicks on it do nothing.
     */
    public boolean booted() { return bootTotal.get() > 0 && boot.get() >= bootTotal.get(); }

    /** Case-insensitive name/id filter; resets scroll and refreshes the view on the next tick. */
    public void setQuery(String text) {
        // Input is trimmed, lowercased and capped at 64 characters. null counts as empty, and an
        // unchanged query keeps the current page.
        String q = text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
        if (q.length() > 64) q = q.substring(0, 64);
        if (q.equals(query)) return;
        query = q;
        page.set(0);
        viewDirty = true;
    }

    /** Recompute the filtered view leaving the aggregate intact. */
    private void refreshView() {
        if (query.isEmpty()) {
            view = null;
        } else {
            List<Integer> hits = new ArrayList<>();
            for (int i = 0; i < aggregated.size(); i++) {
                ItemStack s = aggregated.get(i);
                String name = s.getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
                String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
                if (name.contains(query) || id.contains(query)) hits.add(i);
            }
            view = hits.stream().mapToInt(Integer::intValue).toArray();
        }
        viewDirty = false;
        gridDirty = true;
    }

    @Override
    public void broadcastChanges() {
        if (!player.level().isClientSide) {
            if (++ticks >= com.ralberen.laptopmod.Config.POOL_SCAN_TICKS.get()) {
                ticks = 0;
                scan();
            }
            if (viewDirty) refreshView();
            // skipBoot jumps straight to a full boot. Otherwise boot advances one step per
            // broadcast. When nothing is running, progress resets to 0, so the boot starts over
            // once a server comes back.
            if (bootTotal.get() > 0) {
                if (skipBoot) boot.set(bootTotal.get());
                else if (boot.get() < bootTotal.get()) boot.set(boot.get() + 1);
            } else boot.set(0);
            // The page is clamped after the contents shrink, for example after a narrower query or
            // a removed server.
            if (page.get() > maxScroll()) page.set(maxScroll());
            int total = view == null ? aggregated.size() : view.length;
            visible.set(total);
            // Only repaint the slots when the contents or the page actually
            // changed — otherwise 81 needless syncs fly to the client per tick.
            if (gridDirty || shownPage != page.get()) {
                gridDirty = false;
                shownPage = page.get();
                int base = page.get() * 9;
                for (int i = 0; i < PAGE_SIZE; i++) {
                    int idx = base + i;
                    ItemStack s = ItemStack.EMPTY;
                    // The slot gets a copy, so nothing done to the displayed stack can change the
                    // aggregate.
                    if (idx < total) s = aggregated.get(view == null ? idx : view[idx]).copy();
                    pool.setItem(i, s);
                }
            }
        }
        super.broadcastChanges();
    }

    private void scan() {
        Level level = player.level();
        List<ServerListPayload.Entry> found = new ArrayList<>();
        List<ItemStack> computers = new ArrayList<>();
        List<Object> sources = new ArrayList<>();
        // Boot time depends on the monitor's refresh rate.
        double hz = level.getBlockState(pos).getBlock() instanceof MonitorBlock m
                ? ComputerStatus.screenSpeed(m.spec.refreshHz()) : 1.0;
        long bootSum = 0;
        int running = 0;
        boolean filterFound = false;
        for (LaptopBlockEntity c : DeviceNet.computersFor(level, pos)) {
            if (!(c.getComputer().getItem() instanceof ComputerItem item)
                    || item.kind != ComputerKind.SERVER)
                continue;
            if (shown(c)) {
                computers.add(c.getComputer());
                sources.add(filesOf(c.getComputer()));
            }
            // This checks every server on the network, not only the shown ones, so a selected
            // server that is still present keeps its selection.
            filterFound |= filterPos != null && filterPos.equals(c.getBlockPos());
            c.wake(); // servers feed the pool whenever they're reachable
            if (c.isRunning()) { // only running servers count toward the boot time
                bootSum += ComputerStatus.bootTicks(ComputerKind.SERVER, c.parts(), hz);
                running++;
            }
            // The list holds at most 200 rows, which matches the FILTER_BUTTON range.
            if (found.size() < 200)
                found.add(new ServerListPayload.Entry(c.getBlockPos(),
                        LaptopStorage.usedItems(c.getComputer()),
                        LaptopStorage.capacity(c.parts()), c.isRunning()));
        }
        // This is the average boot time, rounded and at least 1. For example, 250 boot ticks over
        // 2 running servers gives 125. If every boot takes 0 ticks, the total is still 1, so
        // booted() can become true.
        bootTotal.set(running == 0 ? 0 : (int) Math.max(1, Math.round((double) bootSum / running)));
        // Rows are sorted by packed position so a row index keeps pointing at the same server
        // between scans. The filter buttons and filter.set use these indices.
        found.sort((a, b) -> Long.compare(a.pos().asLong(), b.pos().asLong())); // stable rows
        // Drop a stale selection (server no longer on the network) and fall
        // back to the aggregate.
        if (filterPos != null && !filterFound) {
            filterPos = null;
            mergedFrom = List.of(new Object()); // differs from any scan, so this scan re-merges
            ticks = RESCAN; // rescan at once with every server shown
        }
        int index = -1;
        for (int i = 0; filterPos != null && i < found.size(); i++)
            if (found.get(i).pos().equals(filterPos)) index = i;
        filter.set(index);
        if (!found.equals(servers)) {
            servers = found;
            if (player instanceof ServerPlayer sp)
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                        new ServerListPayload(containerId, found));
        }
        // Re-merge only when a server's files actually changed (compared by
        // array identity).
        if (!sameObjects(sources, mergedFrom)) {
            mergedFrom = sources;
            aggregated = mergeStorage(computers);
            viewDirty = true;
            gridDirty = true;
        }
    }

    /** File snapshot of a server: its stack list component, or the two storage
     * components. Compared by identity, so an unchanged server compares equal
     * without copying anything. */
    private static Object filesOf(ItemStack computer) {
        Object stacks = computer.get(ModComponents.STACKS.get());
        if (stacks != null) return stacks;
        return java.util.Arrays.asList(computer.get(ModComponents.STORAGE.get()),
                computer.get(ModComponents.STORAGE_B.get()));
    }

    /** Element-wise identity equality of two snapshot lists. */
    private static boolean sameObjects(List<Object> a, List<Object> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Object x = a.get(i), y = b.get(i);
            if (x == y) continue;
            // filesOf builds a new two-element list on every scan, so two such lists are never the
            // same object. Their storage components are compared one by one instead, and a null
            // component matches a null component.
            if (x instanceof List<?> lx && y instanceof List<?> ly && lx.size() == ly.size()) {
                boolean same = true;
                for (int k = 0; k < lx.size(); k++) same &= lx.get(k) == ly.get(k);
                if (same) continue;
            }
            return false;
        }
        return true;
    }

    /** Merge the stored stacks of all the given server computer stacks,
     * combining identical items; the fullest stack leads. */
    private static List<ItemStack> mergeStorage(List<ItemStack> computers) {
        // Stacks are bucketed by hash, and the exact comparison below then separates distinct
        // items that share a hash.
        Map<Integer, List<ItemStack>> byHash = new HashMap<>();
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack computer : computers) {
            for (ItemStack s : LaptopStorage.readStorage(computer)) {
                if (s.isEmpty()) continue;
                List<ItemStack> bucket = byHash.computeIfAbsent(
                        ItemStack.hashItemAndComponents(s), k -> new ArrayList<>());
                ItemStack match = null;
                for (ItemStack m : bucket)
                    if (ItemStack.isSameItemSameComponents(m, s)) { match = m; break; }
                if (match != null) {
                    match.grow(s.getCount());
                } else {
                    // The merge grows its own copies, so the servers' stored stacks are never
                    // modified.
                    ItemStack copy = s.copy();
                    bucket.add(copy);
                    merged.add(copy);
                }
            }
        }
        merged.sort(LaptopStorage.BY_COUNT);
        return merged;
    }

    // ---- pool <-> players --------------------------------------------------

    private ItemStack insertIntoNetwork(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack remaining = stack;
        for (LaptopBlockEntity c : DeviceNet.computersFor(player.level(), pos)) {
            if (remaining.isEmpty()) break;
            if (!(c.getComputer().getItem() instanceof ComputerItem item)
                    || item.kind != ComputerKind.SERVER || !shown(c))
                continue;
            // With a filter selected, only that server accepts items. Otherwise each server takes
            // what it can, and the rest moves on to the next.
            remaining = new ComputerItemHandler(c).insertItem(0, remaining, false);
        }
        return remaining;
    }

    private ItemStack extractFromNetwork(ItemStack template, int amount) {
        if (amount <= 0) return ItemStack.EMPTY;
        ItemStack result = ItemStack.EMPTY;
        for (LaptopBlockEntity c : DeviceNet.computersFor(player.level(), pos)) {
            if (result.getCount() >= amount) break;
            if (!(c.getComputer().getItem() instanceof ComputerItem item)
                    || item.kind != ComputerKind.SERVER || !shown(c))
                continue;
            ComputerItemHandler handler = new ComputerItemHandler(c);
            for (int slot = 0; slot < handler.getSlots() && result.getCount() < amount; slot++) {
                ItemStack existing = handler.getStackInSlot(slot);
                if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, template)) {
                    // Only the shortfall is requested. The result can still be smaller than amount
                    // when the shown servers hold less.
                    ItemStack got = handler.extractItem(slot, amount - result.getCount(), false);
                    if (!got.isEmpty()) {
                        if (result.isEmpty()) result = got;
                        else result.grow(got.getCount());
                    }
                }
            }
        }
        return result;
    }

    private void handlePoolClick(int slotIndex, int button) {
        ItemStack cursor = getCarried();
        if (cursor.isEmpty()) {
            ItemStack shown = pool.getItem(slotIndex);
            if (shown.isEmpty()) return;
            // A right click takes half, rounded up, so 5 gives 3. A left click asks for one full
            // stack, even when the cell shows more.
            int amount = button == 1 ? (shown.getCount() + 1) / 2 : shown.getMaxStackSize();
            ItemStack got = extractFromNetwork(shown, amount);
            if (!got.isEmpty()) setCarried(got);
        } else {
            // Insert what was dragged in cursor, keep the remainder there.
            ItemStack toInsert = button == 1 ? cursor.copyWithCount(1) : cursor.copy();
            ItemStack leftover = insertIntoNetwork(toInsert);
            int inserted = toInsert.getCount() - leftover.getCount();
            if (inserted > 0) {
                cursor.shrink(inserted);
                setCarried(cursor.isEmpty() ? ItemStack.EMPTY : cursor);
            }
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType,
                        net.minecraft.world.entity.player.Player player) {
        // Pool slots behave as their own container: pick up and insert items.
        if (slotId >= 0 && slotId < PAGE_SIZE
                && (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE)) {
            // Only the server moves items. The client returns without changes and receives the
            // result through the normal sync.
            if (!player.level().isClientSide && booted()) {
                if (clickType == ClickType.PICKUP) handlePoolClick(slotId, button);
                else takeToInventory(slotId, button == 1 ? QUICK_TAKE
                        : pool.getItem(slotId).getMaxStackSize());
                ticks = RESCAN; // refresh the pool on the next tick
            }
            // Returning here keeps vanilla handling away from pool slots, whose contents are
            // display copies only.
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /** Pull up to {@code amount} of the pool slot straight into the player's inventory. */
    private void takeToInventory(int index, int amount) {
        ItemStack shown = pool.getItem(index);
        if (shown.isEmpty()) return;
        ItemStack got = extractFromNetwork(shown, Math.min(amount, shown.getCount()));
        // moveItemStackTo is repeated until the stack is gone or nothing more fits. Because it
        // runs in reverse, it starts at the end of the hotbar.
        while (!got.isEmpty() && moveItemStackTo(got, PLAYER_START, END, true)) { }
        // Items that do not fit in the player's inventory are offered back to the network.
        if (!got.isEmpty()) insertIntoNetwork(got); // inventory full: back to the network
    }

    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        // Pool slots are handled in clicked(). Player slots move into the network only once it is
        // booted.
        if (index < PLAYER_START || !booted()) return ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack leftover = insertIntoNetwork(stack.copy());
        int moved = stack.getCount() - leftover.getCount();
        if (moved <= 0) return ItemStack.EMPTY;
        stack.shrink(moved);
        slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
        slot.setChanged();
        ticks = RESCAN;
        // The result is always EMPTY, so the vanilla shift-click loop stops after one pass.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        if (id == BACK_BUTTON) {
            // Return to the computer this pool was opened from.
            if (fromComputer && player instanceof ServerPlayer sp
                    && player.level().getBlockEntity(pos) instanceof LaptopBlockEntity be
                    && be.getComputer().getItem() instanceof ComputerItem item)
                com.ralberen.laptopmod.menu.LaptopMenu.open(sp, pos, item, true);
            return true;
        }
        // Server row: toggle its filter and rescan immediately.
        if (id >= FILTER_BUTTON && id < FILTER_BUTTON + 200) {
            int i = id - FILTER_BUTTON;
            if (i >= servers.size()) return false;
            BlockPos picked = servers.get(i).pos();
            // Picking the selected row again clears the filter and returns to the full aggregate.
            filterPos = picked.equals(filterPos) ? null : picked;
            filter.set(filterPos == null ? -1 : i);
            mergedFrom = List.of(); // force a re-merge of the new selection
            page.set(0);
            ticks = RESCAN;
            return true;
        }
        // Ids: 0 scrolls up a row, 1 scrolls down a row, and 100 or more jumps to row id - 100.
        // Any other id gives -1 and is rejected.
        int target = id == 0 ? page.get() - 1
                : id == 1 ? page.get() + 1
                : id >= 100 ? id - 100
                : -1;
        // Id 0 on row 0 gives -1 and is allowed through. The clamp turns it into 0, which equals
        // the current page, so it returns false.
        if (target < 0 && id != 0) return false;
        target = Math.max(0, Math.min(maxScroll(), target));
        if (target == page.get()) return false;
        page.set(target);
        return true;
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        // The limit is a squared distance: 64 * 64 allows 64 blocks here, while the deskset case
        // below allows 8.
        if (fromComputer) { // opened from a computer screen: alive while it's in the level
            return player.level().getBlockEntity(pos) instanceof LaptopBlockEntity be
                    && be.getComputer().getItem() instanceof ComputerItem
                    && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64 * 64;
        }
        Block b = player.level().getBlockState(pos).getBlock();
        return (b instanceof MonitorBlock || b instanceof PeripheralBlock
                || b instanceof com.ralberen.laptopmod.block.DeskSetBlock)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    private class PoolSlot extends Slot {
        PoolSlot(int position) {
            super(pool, position, GRID_X + (position % 9) * 18, GRID_Y + (position / 9) * 18);
        }

        /**
         * Refusing place and pickup keeps the vanilla transfer paths off the pool. All movement
         * goes through clicked().
         */
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(net.minecraft.world.entity.player.Player player) { return false; }
        /**
         * The grid stays hidden and unclickable until the boot finishes.
         */
        @Override public boolean isActive() { return booted(); }
    }
}
