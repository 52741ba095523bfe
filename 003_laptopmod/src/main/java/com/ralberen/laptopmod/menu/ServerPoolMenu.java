package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.ComputerItemHandler;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.MonitorBlock;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.net.ServerListPayload;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModMenus;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * View into the union of every networked server's storage, one page of 9 rows at a time.
 * The aggregate is 81 ghost (display-only) slots the client never edits; the real slots
 * are the player's inventory. Clicks on pool slots insert into / extract from the backing
 * servers on the server side.
 */
public class ServerPoolMenu extends AbstractContainerMenu {
  /**
   * The pool is a 9 by 9 grid, so pool slots are menu indices 0 to 80 and the player's slots start
   * at 81.
   */
  public static final int PAGE_SIZE = 81;
  public static final int PLAYER_START = PAGE_SIZE;
  /**
   * This is an exclusive bound. Slots 81 to 116 are the 27 main-inventory slots followed by the 9
   * hotbar slots.
   */
  public static final int END = PLAYER_START + 36;
  public static final int GRID_X = 72;
  public static final int GRID_Y = 18;
  /** Pool grid is always 9 columns wide; only the row count scrolls. */
  public static final int GRID_W = 9 * 18;
  public static final int GRID_H = 9 * 18;
  /**
   * Here 18 + 162 + 16 = 196, and the hotbar sits 58 pixels lower at 254.
   */
  public static final int INV_Y = GRID_Y + GRID_H + 16;
  public static final int HOTBAR_Y = INV_Y + 58;
  /** Max items a right shift-click moves in one go. */
  public static final int QUICK_TAKE = 10;

  private final BlockPos pos;
  private final Player player;
  /** False = opened from a Monitor; true = opened from a server. */
  private final boolean fromComputer;
  /** "Back" request from a server screen: reopen the opening computer's screen. */
  public static final int BACK_BUTTON = 9000;

  /** Display-only: stack sizes report the whole supply, pickup/place is always denied. */
  private final SimpleContainer pool = new SimpleContainer(PAGE_SIZE) {
    // Merged counts can exceed any normal stack size, so the container reports no cap.
    @Override public int getMaxStackSize() { return Integer.MAX_VALUE; }
    @Override public int getMaxStackSize(ItemStack stack) { return Integer.MAX_VALUE; }
  };
  private int ticks = 1_000_000; // forces a scan on the first broadcast
  /**
   * Assigning this value to ticks makes the next broadcast rescan, as long as POOL_SCAN_TICKS is
   * at most 1,000,001.
   */
  private static final int RESCAN = 1_000_000;

  private boolean skipBoot; // monitor already powered, or opening server already awake: no boot animation
  /** The networked servers, client-side: sent whenever the list changes. */
  private List<ServerListPayload.Entry> servers = List.of();

  public List<ServerListPayload.Entry> servers() {
    return servers;
  }

  public void setServers(List<ServerListPayload.Entry> servers) {
    this.servers = servers;
  }
  /**
   * This holds fresh merged copies sorted by LaptopStorage.BY_COUNT. It is rebuilt only when the
   * storage sources change.
   */
  private List<ItemStack> aggregated = List.of();
  // The source objects the last aggregation was derived from, one per server: its stack
  // component, or the list of its two storage components. Compared by identity so an
  // unchanged network skips the merge.
  private List<Object> mergedFrom = List.of();
  private boolean gridDirty = true;

  /**
   * Starting at -1 means the first broadcast always fills the grid.
   */
  private int shownPage = -1;

  /**
   * This counts rows, not pages. The grid shows the 81 aggregate entries starting at index page *
   * 9.
   */
  private final DataSlot page = DataSlot.standalone();
  private final DataSlot visible = DataSlot.standalone();   // distinct stacks matching the query
  private final DataSlot boot = DataSlot.standalone();       // animation 0 → bootTotal
  private final DataSlot bootTotal = DataSlot.standalone(); // 0 = off entirely

  /** Lowercased search text; empty = everything is shown. */
  private String query = "";
  /** Aggregate indices matching {@link #query}, or null when the view is the raw aggregate. */
  private int[] view;
  private boolean viewDirty;

  /**
   * Client side: the field order must match the writes in open(pos, fromComputer).
   */
  public ServerPoolMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
    this(id, inv, buf.readBlockPos(), buf.readBoolean());
  }

  public ServerPoolMenu(int id, Inventory inv, BlockPos pos) {
    this(id, inv, pos, false);
  }

  public ServerPoolMenu(int id, Inventory inv, BlockPos pos, boolean fromComputer) {
    super(ModMenus.SERVER_POOL.get(), id);
    this.pos = pos;
    this.player = inv.player;
    this.fromComputer = fromComputer;
    // Slot order is the pool first, then main inventory (container slots 9 to 35), then the hotbar
    // (0 to 8). PLAYER_START and END depend on this order.
    for (int i = 0; i < PAGE_SIZE; i++) addSlot(new PoolSlot(i));
    for (int r = 0; r < 3; r++)
      for (int c = 0; c < 9; c++)
        addSlot(new Slot(inv, c + r * 9 + 9, GRID_X + c * 18, INV_Y + r * 18));
    for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, GRID_X + c * 18, HOTBAR_Y));
    addDataSlot(page);
    addDataSlot(visible);
    addDataSlot(boot);
    addDataSlot(bootTotal);
    if (!player.level().isClientSide) {
      BlockState monitor = player.level().getBlockState(pos);
      // When opened from a server, the block at pos has no POWERED property, so this starts false.
      skipBoot = monitor.hasProperty(MonitorBlock.POWERED)
          && monitor.getValue(MonitorBlock.POWERED);
      // Wake the network; when opened from a server and a server on it is already awake,
      // skip the boot animation.
      for (LaptopBlockEntity c : DeviceNet.computersFor(player.level(), pos)) {
        // isAwake is read before wake(), so it reflects the state from before this menu opened.
        if (fromComputer && isServer(c) && c.isAwake()) skipBoot = true;
        c.wake();
      }
    }
  }

  public static void open(ServerPlayer player, BlockPos monitorPos) {
    open(player, monitorPos, false);
  }

  /**
   * The buffer writes must stay in the order the buf constructor reads them.
   */
  public static void open(ServerPlayer player, BlockPos pos, boolean fromComputer) {
    player.openMenu(
        new SimpleMenuProvider(
            (id, inv, p) -> new ServerPoolMenu(id, inv, pos, fromComputer),
            Component.translatable("container.laptopmod.server_pool")),
        buf -> {
          buf.writeBlockPos(pos);
          buf.writeBoolean(fromComputer);
        });
  }

  /** The servers on the network at {@code pos}, excluding one standing at {@code pos}. */
  public static List<LaptopBlockEntity> serversFor(Level level, BlockPos pos) {
    List<LaptopBlockEntity> out = new ArrayList<>();
    for (LaptopBlockEntity c : DeviceNet.computersFor(level, pos)) {
      if (isServer(c) && !c.getBlockPos().equals(pos)) out.add(c);
    }
    return out;
  }

  private static boolean isServer(LaptopBlockEntity c) {
    return c.getComputer().getItem() instanceof ComputerItem item
        && item.kind == ComputerKind.SERVER;
  }

  public boolean fromComputer() {
    return fromComputer;
  }

  public int scroll() {
    return page.get();
  }

  public int visibleSlots() {
    return visible.get();
  }

  public int rows() {
    // Rounds up, so 10 visible stacks take 2 rows.
    return (visibleSlots() + 8) / 9;
  }

  public int maxScroll() {
    // Nine rows are on screen. For example, 100 stacks make 12 rows, so the last reachable first
    // row is 3.
    return Math.max(0, rows() - 9);
  }

  /** 0 = off; otherwise ticks for the network's servers to boot. */
  public int bootTotal() {
    return bootTotal.get();
  }

  public int bootProgress() {
    return boot.get();
  }

  public boolean booted() {
    // Stays false while bootTotal is 0, meaning no server is running, so pool clicks and inventory
    // shift-clicks are refused.
    return bootTotal() > 0 && bootProgress() >= bootTotal();
  }

  /** Set the search filter (trimmed, lowercased, at most 64 chars). Empty shows everything. */
  public void setQuery(String text) {
    String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    if (q.length() > 64) q = q.substring(0, 64);
    // An unchanged query keeps the current scroll position.
    if (q.equals(query)) return;
    query = q;
    page.set(0); // the matching set changed: start again from the first page
    viewDirty = true;
  }

  /** Build the matching-index view from the aggregate: name/registry-id substring hit. */
  private void refreshView() {
    if (query.isEmpty()) {
      // A null view means the aggregate index is used directly.
      view = null;
    } else {
      List<Integer> hits = new ArrayList<>();
      for (int i = 0; i < aggregated.size(); i++) {
        ItemStack s = aggregated.get(i);
        // Built per item per refresh, but refreshView only runs on query or aggregate changes.
        String name = s.getHoverName().getString().toLowerCase(Locale.ROOT);
        // Registry ids are lowercase, so they compare directly with the lowercased query.
        String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        if (name.contains(query) || id.contains(query)) hits.add(i);
      }
      view = hits.stream().mapToInt(Integer::intValue).toArray();
    }
    viewDirty = false;
    // The matching set may have changed, so the visible page must be refilled.
    gridDirty = true;
  }

  @Override
  public void broadcastChanges() {
    if (!player.level().isClientSide) {
      // Re-scan cadence is configurable.
      if (++ticks >= Config.POOL_SCAN_TICKS.get()) {
        ticks = 0;
        scan();
      }
      // This runs after a scan, so a new aggregate is filtered in the same broadcast.
      if (viewDirty) refreshView();
      int total = bootTotal.get();
      if (total > 0) {
        // Already-warm network: no boot animation.
        if (skipBoot) boot.set(total);
        else if (boot.get() < total) boot.set(boot.get() + 1);
      } else {
        // With no running servers the animation resets, so it replays when a server starts running
        // again.
        boot.set(0);
      }
      if (page.get() > maxScroll()) page.set(maxScroll());
      int total2 = view == null ? aggregated.size() : view.length;
      visible.set(total2);
      // Push items only when the aggregate, the view or the page changes.
      if (gridDirty || shownPage != page.get()) {
        gridDirty = false;
        shownPage = page.get();
        // For example, row 3 shows aggregate entries 27 to 107.
        int base = page.get() * 9;
        for (int i = 0; i < PAGE_SIZE; i++) {
          int idx = base + i;
          ItemStack s = ItemStack.EMPTY;
          if (idx < total2) {
            // The copy keeps the displayed stack from sharing an object with the aggregate entry.
            s = aggregated.get(view == null ? idx : view[idx]).copy();
          }
          pool.setItem(i, s);
        }
      }
    }
    // Runs after the pool is refilled, so the new contents sync in this same call.
    super.broadcastChanges();
  }

  /** Scan every networked server, update the server list and boot time, and merge their storage. */
  private void scan() {
    Level level = player.level();
    List<ServerListPayload.Entry> found = new ArrayList<>();
    List<ItemStack> computers = new ArrayList<>();
    List<Object> sources = new ArrayList<>();
    // Boot ticks scale with the monitor's refresh rate; 1.0 when not opened at a monitor.
    double hz = level.getBlockState(pos).getBlock()
            instanceof MonitorBlock m
        ? ComputerStatus.screenSpeed(m.spec.refreshHz()) : 1.0;
    long bootSum = 0;
    int running = 0;
    for (LaptopBlockEntity c : DeviceNet.computersFor(level, pos)) {
      // Same test as isServer.
      if (!(c.getComputer().getItem() instanceof ComputerItem item
          && item.kind == ComputerKind.SERVER)) continue;
      computers.add(c.getComputer());
      // sources stays index-aligned with computers. A change in scan order alone forces a
      // re-merge.
      sources.add(filesOf(c.getComputer()));
      c.wake();
      // Boot time is the mean over the running servers.
      if (c.isRunning()) {
        bootSum += ComputerStatus.bootTicks(
            ComputerKind.SERVER, c.parts(), hz);
        running++;
      }
      // The cap is applied in scan order, before the position sort below.
      if (found.size() < 200) { // at most 200 entries are sent
        found.add(new ServerListPayload.Entry(c.getBlockPos(),
            LaptopStorage.usedItems(c.getComputer()), LaptopStorage.capacity(c.parts()),
            c.isRunning()));
      }
    }
    // Rounded mean with a floor of 1, so any running server gives a positive total. For example,
    // 25 / 2 = 12.5 rounds to 13.
    bootTotal.set(running == 0 ? 0
        : (int) Math.max(1, Math.round((double) bootSum / running)));
    // Sort by position so the order does not depend on the scan order.
    found.sort((a, b) -> Long.compare(a.pos().asLong(), b.pos().asLong()));
    if (!found.equals(servers)) { // send only when the list changed
      servers = found;
      if (player instanceof ServerPlayer sp) {
        // containerId lets the client match the payload to this open menu.
        PacketDistributor.sendToPlayer(sp,
            new ServerListPayload(containerId, found));
      }
    }
    // Compare the source objects first so a steady-state rescan costs no merge work.
    if (!sameObjects(sources, mergedFrom)) {
      mergedFrom = sources;
      aggregated = mergeStorage(computers);
      viewDirty = true; // the aggregate changed; rebuild the view
      gridDirty = true;
    }
  }

  /** The storage source behind a computer: its stack component if present, otherwise its
   *  two storage components. */
  private static Object filesOf(ItemStack computer) {
    Object stacks = computer.get(ModComponents.STACKS.get());
    // Arrays.asList accepts null elements, unlike List.of, so a missing component is allowed.
    return stacks != null ? stacks
        : Arrays.asList(
            computer.get(ModComponents.STORAGE.get()),
            computer.get(ModComponents.STORAGE_B.get()));
  }

  /** Identity equality of two source lists; list entries are compared element by element. */
  private static boolean sameObjects(List<Object> a, List<Object> b) {
    if (a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) {
      Object x = a.get(i);
      Object y = b.get(i);
      if (x == y) continue;
      // filesOf builds a new list each scan, so the outer identity never matches and the elements
      // are compared instead.
      if (x instanceof List<?> lx && y instanceof List<?> ly && lx.size() == ly.size()) {
        boolean same = true;
        for (int k = 0; k < lx.size(); k++) same &= lx.get(k) == ly.get(k);
        if (same) continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Union {@code computers}' stored items into a list sorted by count. The result stacks
   * are fresh copies, so growing them never touches a computer's stored stacks.
   */
  private static List<ItemStack> mergeStorage(List<ItemStack> computers) {
    // Hash-bucketed so each stack is only compared against stacks with the same hash.
    Map<Integer, List<ItemStack>> byHash = new HashMap<>();
    List<ItemStack> merged = new ArrayList<>();
    for (ItemStack computer : computers) {
      for (ItemStack s : LaptopStorage.readStorage(computer)) {
        if (s.isEmpty()) continue;
        List<ItemStack> bucket =
            byHash.computeIfAbsent(ItemStack.hashItemAndComponents(s), k -> new ArrayList<>());
        ItemStack match = null;
        for (ItemStack m : bucket) {
          // Equal hashes can still be different items, so every bucket entry gets the full
          // comparison.
          if (ItemStack.isSameItemSameComponents(m, s)) {
            match = m;
            break;
          }
        }
        if (match != null) {
          // The merged count may exceed the item's max stack size. It is a display total.
          match.grow(s.getCount());
        } else {
          ItemStack copy = s.copy();
          bucket.add(copy);
          merged.add(copy);
        }
      }
    }
    merged.sort(LaptopStorage.BY_COUNT);
    return merged;
  }

  /** Feed {@code stack} into the network's servers. Returns what did not fit. */
  private ItemStack insertIntoNetwork(ItemStack stack) {
    if (stack.isEmpty()) return ItemStack.EMPTY;
    ItemStack remaining = stack;
    for (LaptopBlockEntity c : DeviceNet.computersFor(player.level(), pos)) {
      if (remaining.isEmpty()) break;
      if (!(c.getComputer().getItem() instanceof ComputerItem item
          && item.kind == ComputerKind.SERVER)) continue;
      // The handler returns what it did not take, and the next server gets that remainder.
      remaining = new ComputerItemHandler(c).insertItem(0, remaining, false);
    }
    return remaining;
  }

  /** Hand out up to {@code amount} of {@code template} from the network's servers. */
  private ItemStack extractFromNetwork(ItemStack template, int amount) {
    if (amount <= 0) return ItemStack.EMPTY;
    ItemStack result = ItemStack.EMPTY;
    for (LaptopBlockEntity c : DeviceNet.computersFor(player.level(), pos)) {
      if (result.getCount() >= amount) break;
      if (!(c.getComputer().getItem() instanceof ComputerItem item
          && item.kind == ComputerKind.SERVER)) continue;
      ComputerItemHandler handler = new ComputerItemHandler(c);
      for (int slot = 0; slot < handler.getSlots() && result.getCount() < amount; slot++) {
        ItemStack existing = handler.getStackInSlot(slot);
        if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, template)) continue;
        // Asks only for the shortfall. The first non-empty result becomes the returned stack.
        ItemStack got = handler.extractItem(slot, amount - result.getCount(), false);
        if (!got.isEmpty()) {
          if (result.isEmpty()) result = got;
          else result.grow(got.getCount());
        }
      }
    }
    return result;
  }

  /**
   * Pickup click on a pool slot. With an empty cursor, take a stack (half the shown count
   * for right-click) from the network; otherwise insert the cursor (one item for
   * right-click) and keep what did not fit on the cursor.
   */
  private void handlePoolClick(int slotIndex, int button) {
    ItemStack cursor = getCarried();
    if (cursor.isEmpty()) {
      ItemStack shown = pool.getItem(slotIndex);
      if (shown.isEmpty()) return;
      // Right-click takes half rounded up (shown 7 gives 4). Left-click takes up to the item's own
      // max stack size.
      int amount = button == 1 ? (shown.getCount() + 1) / 2 : shown.getMaxStackSize();
      ItemStack got = extractFromNetwork(shown, amount);
      if (!got.isEmpty()) setCarried(got);
    } else {
      // Placing from the cursor: insert into the servers, keep the leftover on the cursor.
      ItemStack toInsert = button == 1 ? cursor.copyWithCount(1) : cursor.copy();
      ItemStack leftover = insertIntoNetwork(toInsert);
      int inserted = toInsert.getCount() - leftover.getCount();
      if (inserted > 0) {
        cursor.shrink(inserted);
        // The cursor is shrunk in place, and setCarried publishes the result or EMPTY.
        setCarried(cursor.isEmpty() ? ItemStack.EMPTY : cursor);
      }
    }
  }

  @Override
  public void clicked(int slotId, int button, ClickType clickType, Player player) {
    // Pool slots handle pickup and shift-clicks here, on the server only and once booted.
    if (slotId >= 0 && slotId < PAGE_SIZE
        && (clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE)) {
      // The client makes no prediction. The server result is synced back to it.
      if (player.level().isClientSide || !booted()) return;
      if (clickType == ClickType.PICKUP) {
        handlePoolClick(slotId, button);
      } else {
        // Shift-click: straight into the player's inventory.
        takeToInventory(slotId, button == 1 ? QUICK_TAKE : pool.getItem(slotId).getMaxStackSize());
      }
      // Forces a rescan so the grid shows the new counts.
      ticks = RESCAN; // rescan on the next broadcast
      return;
    }
    super.clicked(slotId, button, clickType, player);
  }

  /**
   * Pull {@code amount} of whatever stack sits at pool {@code index} straight into the
   * player's main inventory + hotbar. Anything that does not fit goes back into the network.
   */
  private void takeToInventory(int index, int amount) {
    ItemStack shown = pool.getItem(index);
    if (shown.isEmpty()) return;
    ItemStack got = extractFromNetwork(shown, Math.min(amount, shown.getCount()));
    // PLAYER_START..END spans main inventory + hotbar.
    while (!got.isEmpty() && moveItemStackTo(got, PLAYER_START, END, true)) {
      // repeat while items still move
    }
    if (!got.isEmpty()) insertIntoNetwork(got); // inventory full: the rest goes back
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // Only inventory slots feed the network, and only once booted.
    if (index < PLAYER_START || !booted()) return ItemStack.EMPTY;
    Slot slot = slots.get(index);
    if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
    ItemStack stack = slot.getItem();
    // A copy is inserted so the slot is only shrunk by the amount actually taken.
    ItemStack leftover = insertIntoNetwork(stack.copy());
    int moved = stack.getCount() - leftover.getCount();
    if (moved <= 0) return ItemStack.EMPTY;
    stack.shrink(moved);
    slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
    slot.setChanged();
    ticks = RESCAN;
    // Returning EMPTY ends the shift-click repeat loop in AbstractContainerMenu.
    return ItemStack.EMPTY; // slot state already updated server-side
  }

  @Override
  public boolean clickMenuButton(Player player, int id) {
    // This is checked first because 9000 also falls in the id >= 100 jump range.
    if (id == BACK_BUTTON) {
      // Go back only while the opening computer is still there.
      if (fromComputer && player instanceof ServerPlayer sp
          && player.level().getBlockEntity(pos) instanceof LaptopBlockEntity be
          && be.getComputer().getItem() instanceof ComputerItem item) {
        LaptopMenu.open(sp, pos, item, true);
      }
      // Counts as handled even when nothing was reopened.
      return true;
    }
    // Ids: 0 scrolls up one row, 1 scrolls down one row, and 100 + n jumps to row n. For example,
    // 105 targets row 5, capped at maxScroll.
    int target = id == 0 ? page.get() - 1 : id == 1 ? page.get() + 1 : id >= 100 ? id - 100 : -1;
    // Unknown ids are rejected. Id 0 at row 0 gives -1, which clamps to 0 and then returns false
    // below.
    if (target < 0 && id != 0) return false;
    target = Math.max(0, Math.min(maxScroll(), target));
    if (target == page.get()) return false;
    page.set(target);
    return true;
  }

  /**
   * Valid while the opening computer (within 64 blocks) or monitor (within 8 blocks) is
   * still there.
   */
  @Override
  public boolean stillValid(Player player) {
    if (fromComputer) {
      // Distance is measured to the block centre and compared squared, so 64 * 64 means 64 blocks.
      return player.level().getBlockEntity(pos) instanceof LaptopBlockEntity be
          && be.getComputer().getItem() instanceof ComputerItem
          && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64 * 64;
    }
    // Valid within 8 blocks of a block that is still a MonitorBlock.
    return player.level().getBlockState(pos).getBlock() instanceof MonitorBlock
        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 8 * 8;
  }

  private class PoolSlot extends Slot {
    PoolSlot(int i) {
      // Index 10, for example, lands at column 1, row 1, which is (90, 36).
      super(
          ServerPoolMenu.this.pool,
          i,
          GRID_X + (i % 9) * 18,
          GRID_Y + (i / 9) * 18);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
      return false; // display-only: inserting happens server-side in clicked()
    }

    @Override
    public boolean mayPickup(Player player) {
      return false; // extracted server-side in clicked()
    }

    @Override
    public boolean isActive() {
      // Inactive slots are neither drawn nor clickable.
      return booted(); // not operable until the servers have booted
    }
  }
}
