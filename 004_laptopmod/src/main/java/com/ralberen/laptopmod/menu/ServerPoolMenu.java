package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.block.ComputerItemHandler;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.MonitorBlock;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.net.ServerListPayload;
import com.ralberen.laptopmod.registry.ModMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Virtual pool of the aggregated storage of all *server* computers connected to this monitor.
 * The 81 pool slots are never stored anywhere: they only display the network's items (a window of 81
 * over potentially many types) and route interaction back to it (take → extract from the servers,
 * put/shift → insert into the servers).
 *
 * <p>BY_COUNT sort means an item type can move slots between refreshes; carried-item interactions
 * (put) don't depend on the window, but pick-up/shift on a slot carry the slot's item — a change
 * between a frame being sent and clicked can at most take the wrong type (extraction of a missing
 * item simply returns nothing).
 */
public class ServerPoolMenu extends AbstractContainerMenu {

    public static final int PAGE_SIZE = 81;   // 9 columns x 9 rows
    public static final int PLAYER_START = PAGE_SIZE;
    /**
     * 81 pool slots, then 36 player slots (27 main, 9 hotbar), so END is 117.
     */
    public static final int END = PAGE_SIZE + 36;

    // Pool slot grid
    public static final int GRID_X = 72;
    public static final int GRID_Y = 18;
    public static final int GRID_W = 9 * 18;
    public static final int GRID_H = 9 * 18;
    public static final int INV_Y = 196;
    public static final int HOTBAR_Y = 254;
    public static final int QUICK_TAKE = 10;   // units taken on shift+right-click of a pool slot

    private final BlockPos pos;
    private final Player player;
    /**
     * A pool slot shows a merged count that can exceed any normal stack, so the container limit is
     * lifted.
     */
    private final SimpleContainer pool = new SimpleContainer(PAGE_SIZE) {
        @Override public int getMaxStackSize() { return Integer.MAX_VALUE; }
        @Override public int getMaxStackSize(ItemStack stack) { return Integer.MAX_VALUE; }
    };

    /**
     * Starts at or above 10, so the first broadcastChanges scans at once.
     */
    private int ticks = 99;
    private List<ServerListPayload.Entry> servers = List.of();
    private List<ItemStack> aggregated = List.of();   // merged server storage, BY_COUNT order
    private final DataSlot page = DataSlot.standalone();    // synced: first visible row
    private final DataSlot visible = DataSlot.standalone();  // synced: number of matching items
    // Search: client sends the query (DataSlots only sync numbers); the server recomputes the view.
    private String query = "";
    /**
     * An empty array means the query matched nothing; null means show everything.
     */
    private int[] view;          // indices into `aggregated` matching the query; null = no filter
    private boolean viewDirty;

    /** Client constructor. */
    public ServerPoolMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Reads the position written by open's buffer writer.
        this(id, inv, buf.readBlockPos());
    }

    /** Server constructor. */
    public ServerPoolMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.SERVER_POOL.get(), id);
        this.pos = pos;
        this.player = inv.player;

        for (int i = 0; i < PAGE_SIZE; i++) addSlot(new PoolSlot(i));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, GRID_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, GRID_X + col * 18, HOTBAR_Y));
        addDataSlot(page);
        addDataSlot(visible);
    }

    public static void open(ServerPlayer player, BlockPos monitorPos) {
        player.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new ServerPoolMenu(id, inv, monitorPos),
                        Component.translatable("container.laptopmod.server_pool")),
                buf -> buf.writeBlockPos(monitorPos));
    }

    // --- UI data ---

    public List<ServerListPayload.Entry> servers() { return servers; }
    public void setServers(List<ServerListPayload.Entry> list) { servers = list; }
    public int scroll() { return page.get(); }
    public int visibleSlots() { return visible.get(); }
    /**
     * Rounds up to whole rows. For example, 82 items give 10 rows and a maxScroll of 1.
     */
    public int rows() { return (visibleSlots() + 8) / 9; }
    public int maxScroll() { return Math.max(0, rows() - 9); }

    /** Sets the search filter and returns to the first page. */
    public void setQuery(String text) {
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (q.length() > 64) q = q.substring(0, 64);   // cap the length
        // An unchanged query keeps the current page. A new one resets to the first page and is
        // applied on the server's next broadcastChanges.
        if (q.equals(query)) return;
        query = q;
        page.set(0);
        viewDirty = true;
    }

    /** Rebuilds the filtered view from `aggregated`. Server side only. */
    private void refreshView() {
        if (query.isEmpty()) { view = null; viewDirty = false; return; }
        List<Integer> hit = new ArrayList<>();
        for (int i = 0; i < aggregated.size(); i++) {
            ItemStack s = aggregated.get(i);
            // Matches the lowercased display name or the registry id against the lowercased query.
            String name = s.getHoverName().getString().toLowerCase(Locale.ROOT);
            String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
            if (name.contains(query) || id.contains(query)) hit.add(i);
        }
        view = hit.stream().mapToInt(Integer::intValue).toArray();
        viewDirty = false;
    }

    // --- Sync ---

    @Override
    public void broadcastChanges() {
        if (!player.level().isClientSide) {
            // Rescans every 10 calls. Clicks set ticks to 10 so the next call rescans right away.
            if (++ticks >= 10) {
                ticks = 0;
                scan();
            }
            if (viewDirty) refreshView();
            // Keeps the page in range after the results shrink.
            if (page.get() > maxScroll()) page.set(maxScroll());
            int total = view == null ? aggregated.size() : view.length;
            visible.set(total);
            // The page counts rows. For example, page 2 shows entries 18 through 98.
            int base = page.get() * 9;
            for (int i = 0; i < PAGE_SIZE; i++) {
                int idx = base + i;
                ItemStack s = ItemStack.EMPTY;
                if (idx < total) {
                    // copy(): the pool slots never share stacks with `aggregated`.
                    s = aggregated.get(view == null ? idx : view[idx]).copy();
                }
                pool.setItem(i, s);
            }
        }
        super.broadcastChanges();
    }

    /** Rescans the network; pushes the server list to the client when it changed. */
    private void scan() {
        Level level = player.level();
        List<ServerListPayload.Entry> found = new ArrayList<>();
        List<ItemStack> computers = new ArrayList<>();
        for (LaptopBlockEntity c : DeviceNet.computersFor(level, pos)) {
            if (!(c.getComputer().getItem() instanceof ComputerItem ci) || ci.kind != ComputerKind.SERVER)
                continue;
            computers.add(c.getComputer());
            // The displayed server list stops at 200 entries, but every server's storage is still
            // merged.
            if (found.size() >= 200) continue; // storage still merges for all servers
            List<ItemStack> parts = LaptopStorage.readParts(c.getComputer());
            found.add(new ServerListPayload.Entry(c.getBlockPos(), LaptopStorage.usedItems(c.getComputer()),
                    LaptopStorage.capacity(parts), c.isRunning()));
        }
        // Sorting by position makes equals detect real changes rather than ordering differences.
        // The packet goes only to this player.
        found.sort((a, b) -> Long.compare(a.pos().asLong(), b.pos().asLong()));
        if (!found.equals(servers)) {
            servers = found;
            if (player instanceof ServerPlayer sp)
                PacketDistributor.sendToPlayer(sp, new ServerListPayload(containerId, found));
        }
        aggregated = mergeStorage(computers);
        // The old view indexes the previous `aggregated`, so it must be rebuilt.
        refreshView();
    }

    private static List<ItemStack> mergeStorage(List<ItemStack> computers) {
        // Buckets by hash, then compares exactly, since different stacks can share a hash.
        Map<Integer, List<ItemStack>> byHash = new HashMap<>();
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack computer : computers) {
            for (ItemStack s : LaptopStorage.readStorage(computer)) {
                if (s.isEmpty()) continue;
                List<ItemStack> bucket = byHash.computeIfAbsent(ItemStack.hashItemAndComponents(s), k -> new ArrayList<>());
                ItemStack match = null;
                for (ItemStack m : bucket) {
                    if (ItemStack.isSameItemSameComponents(m, s)) { match = m; break; }
                }
                if (match != null) {
                    match.grow(s.getCount());
                } else {
                    // A copy, so grow never alters the stacks read from storage.
                    ItemStack copy = s.copy();
                    bucket.add(copy);
                    merged.add(copy);
                }
            }
        }
        merged.sort(LaptopStorage.BY_COUNT);
        return merged;
    }

    // --- Interaction ---

    /** Cursor → computers (insert). Returns the leftover. Server only. */
    private ItemStack insertIntoNetwork(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack remaining = stack;
        for (LaptopBlockEntity c : DeviceNet.computersFor(player.level(), pos)) {
            if (remaining.isEmpty()) break;
            if (!(c.getComputer().getItem() instanceof ComputerItem ci) || ci.kind != ComputerKind.SERVER)
                continue;
            // Whatever one server rejects is offered to the next.
            remaining = new ComputerItemHandler(c).insertItem(0, remaining, false);
        }
        return remaining;
    }

    /** Computers → result stack, up to `amount` items of `template`'s type. Server only. */
    private ItemStack extractFromNetwork(ItemStack template, int amount) {
        if (amount <= 0) return ItemStack.EMPTY;
        ItemStack result = ItemStack.EMPTY;
        for (LaptopBlockEntity c : DeviceNet.computersFor(player.level(), pos)) {
            if (result.getCount() >= amount) break;
            if (!(c.getComputer().getItem() instanceof ComputerItem ci) || ci.kind != ComputerKind.SERVER)
                continue;
            ComputerItemHandler handler = new ComputerItemHandler(c);
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                if (result.getCount() >= amount) break;
                ItemStack existing = handler.getStackInSlot(slot);
                // Only stacks with the same item and components as the shown one are taken.
                if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, template)) continue;
                ItemStack got = handler.extractItem(slot, amount - result.getCount(), false);
                if (!got.isEmpty()) {
                    if (result.isEmpty()) result = got;
                    else result.grow(got.getCount());
                }
            }
        }
        return result;
    }

    /** Left click takes a full stack or puts the carried stack; right click takes half or puts one. Server only. */
    private void handlePoolClick(int slotIndex, int button) {
        ItemStack cursor = getCarried();
        if (cursor.isEmpty()) {
            ItemStack shown = pool.getItem(slotIndex);
            if (shown.isEmpty()) return;
            // Right click takes half the stack, like a normal slot; left click a full stack.
            int amount = button == 1 ? (shown.getCount() + 1) / 2 : shown.getMaxStackSize();
            ItemStack got = extractFromNetwork(shown, amount);
            if (!got.isEmpty()) setCarried(got);
        } else {
            ItemStack toInsert = button == 1 ? cursor.copyWithCount(1) : cursor.copy();
            ItemStack leftover = insertIntoNetwork(toInsert);
            int inserted = toInsert.getCount() - leftover.getCount();
            if (inserted > 0) {
                // Only what was accepted leaves the cursor; the rest stays carried.
                cursor.shrink(inserted);
                setCarried(cursor.isEmpty() ? ItemStack.EMPTY : cursor);
            }
        }
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Pool slots never hold items: PICKUP (cursor clicks) and QUICK_MOVE (shift-clicks) are
        // handled here; any other interaction goes to the default handling.
        if (slotId >= 0 && slotId < PAGE_SIZE
                && (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE)) {
            // The client does not predict; the server's result syncs back.
            if (player.level().isClientSide) return;
            if (clickType == ClickType.PICKUP) {
                handlePoolClick(slotId, button);
            } else {
                // shift+right takes QUICK_TAKE items, shift+left a full stack.
                takeToInventory(slotId, button == 1 ? QUICK_TAKE : pool.getItem(slotId).getMaxStackSize());
            }
            ticks = 10;
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    private void takeToInventory(int index, int amount) {
        ItemStack shown = pool.getItem(index);
        if (shown.isEmpty()) return;
        // Never asks for more than the slot shows.
        ItemStack got = extractFromNetwork(shown, Math.min(amount, shown.getCount()));
        // moveItemStackTo shrinks `got`. The loop repeats while it reports progress, filling from
        // the hotbar end.
        while (!got.isEmpty() && moveItemStackTo(got, PLAYER_START, END, true)) { /* keep filling */ }
        if (!got.isEmpty()) insertIntoNetwork(got); // no inventory room: back into the network
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Always returns EMPTY, so the caller's repeat-while-moved shift-click loop runs once.
        if (index < PAGE_SIZE) return ItemStack.EMPTY; // pool slots are display-only
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack leftover = insertIntoNetwork(stack.copy());
        int moved = stack.getCount() - leftover.getCount();
        if (moved <= 0) return ItemStack.EMPTY;
        stack.shrink(moved);
        // The slot keeps the shrunk stack, or EMPTY once all of it moved.
        slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
        slot.setChanged();
        ticks = 10;
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while the monitor block remains and the player is within 8 blocks (64 is 8
        // squared).
        return player.level().getBlockState(pos).getBlock() instanceof MonitorBlock
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    /** Display-only slot backed by the virtual pool container. */
    private class PoolSlot extends Slot {
        PoolSlot(int index) {
            // Column is index % 9 and row is index / 9. For example, slot 10 sits at (90, 36).
            super(pool, index, GRID_X + (index % 9) * 18, GRID_Y + (index / 9) * 18);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Nothing can be placed here by vanilla handling; all transfers go through clicked.
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            // Pickup is blocked, so no path takes the displayed copy itself.
            return false;
        }
    }
}
