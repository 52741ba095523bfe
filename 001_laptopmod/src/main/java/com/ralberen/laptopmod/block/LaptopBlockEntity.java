package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.exchange.Mining;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.os.ComputerOs;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.os.OsWorldData;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.security.SecurityData;
import com.ralberen.laptopmod.security.SecurityOs;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LaptopBlockEntity extends BlockEntity {
    private static final float LID_SPEED = 0.1F;

    /** The computer item held by this block. Empty falls back to
     *  {@link #defaultComputer()}. */
    private ItemStack computer = ItemStack.EMPTY;
    /** Synced lid state; the client animates toward it. */
    private boolean open;
    /** Set once the computer has been handed out by takeComputer. */
    private boolean taken;

    public LaptopBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.LAPTOP.get(), pos, state);
    }

    protected LaptopBlockEntity(
            BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** What the block holds when no computer item has been set. */
    protected ItemStack defaultComputer() {
        return ModItems.computer(ComputerKind.LAPTOP, 1);
    }

    /** The held computer, falling back to the default when empty. */
    public ItemStack getComputer() {
        // Stores the default in the field, so once it is read it is saved like a set computer.
        if (computer.isEmpty()) computer = defaultComputer();
        return computer;
    }

    /** Replaces the held computer and drops the cached parts. */
    public void setComputer(ItemStack stack) {
        computer = stack;
        // Null never equals a component value, so the next parts() call re-reads.
        partsKey = null;
        setChanged();
    }

    // --- Derived views of the held item, cached -----------------------
    private ItemContainerContents partsKey;
    private List<ItemStack> partsCache = List.of();
    /**
     * -1 never matches a real tier or cooling value, so the first baseStatus call always computes.
     */
    private int statusTier = -1;
    private int statusCache;
    private int statusCool = -1;

    // --- DC facility cooling: watts supplied until a deadline.
    private int dcCooling;
    private long dcCoolingUntil;

    public void setDcCooling(int watts, long gameTime) {
        // Negative watts are stored as 0.
        dcCooling = Math.max(0, watts);
        dcCoolingUntil = gameTime;
    }

    /** The cooling watts until the deadline passes, else 0. */
    public int dcCooling() {
        // The deadline is exclusive; the argument is the end time, not a start.
        return level != null && level.getGameTime() < dcCoolingUntil
                ? dcCooling : 0;
    }

    /** The parts inside the held item, re-read only when the parts
     *  component changes. */
    public List<ItemStack> parts() {
        var now = getComputer().getOrDefault(
                ModComponents.PARTS.get(),
                ItemContainerContents.EMPTY);
        // Reference comparison: a new parts value re-reads the list, and clearing statusTier makes
        // baseStatus recompute.
        if (now != partsKey) {
            partsKey = now;
            partsCache = Collections.unmodifiableList(
                    LaptopStorage.readParts(getComputer()));
            statusTier = -1;
        }
        return partsCache;
    }

    /** Hands back the computer exactly once; later calls get an empty
     *  stack. */
    public ItemStack takeComputer() {
        // The flag is not saved, so it resets when the entity is reloaded.
        if (taken) return ItemStack.EMPTY;
        taken = true;
        return getComputer();
    }

    /** Something inside the held item changed: persist it and update
     *  comparators. */
    public void markComputerChanged() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.updateNeighbourForOutputSignal(
                    worldPosition, getBlockState().getBlock());
        }
    }

    private int openMenus;
    private int bootedMenus;
    /** Game time until which a server stays awake; persisted. */
    private long awakeUntil;

    /** Someone opened this computer's menu. */
    public void menuOpened() {
        openMenus++;
        wake();
    }

    /** A menu on this computer closed. */
    public void menuClosed() {
        // An unmatched close cannot push the count below zero.
        openMenus = Math.max(0, openMenus - 1);
    }

    public boolean inUse() {
        return openMenus > 0;
    }

    /** Tracks how many open menus are booted. */
    public void bootedMenu(boolean booted) {
        // Clamped at zero, like menuClosed.
        bootedMenus = Math.max(0, bootedMenus + (booted ? 1 : -1));
    }

    /** Lit while running and either a booted menu is open or the stored
     *  OS is on and not sleeping. */
    public boolean screenLit() {
        if (!isRunning()) return false;
        if (bootedMenus > 0) return true;
        var os = OsData.get(getComputer());
        return OsData.on(os) && !OsData.sleeping(os);
    }

    public boolean isServer() {
        return getComputer().getItem() instanceof ComputerItem item
                && item.kind == ComputerKind.SERVER;
    }

    /** Extends a server's awake window on the server side; other kinds
     *  ignore it. */
    public void wake() {
        if (level == null || level.isClientSide || !isServer()) return;
        long until = level.getGameTime()
                + ComputerStatus.awakeTicks(parts());
        // Only ever extends the deadline; setChanged runs only when it moves, so the value is
        // persisted.
        if (until > awakeUntil) {
            awakeUntil = until;
            setChanged();
        }
    }

    /** A running server is awake until its deadline; other running
     *  computers always are. */
    public boolean isAwake() {
        if (!isRunning()) return false;
        return !isServer()
                || (level != null && level.getGameTime() < awakeUntil);
    }

    /** Status 0 means running. */
    public boolean isRunning() {
        return status() == 0;
    }

    /** Whole-computer status code; a tower also needs a powered grid. */
    public int status() {
        int status = baseStatus();
        if (status != 0) return status;
        if (getBlockState().getBlock() instanceof TowerBlock) {
            // grid is the value left by the last server check.
            if (grid != GRID_OK) return 9;
        }
        return status;
    }

    /** Status from the computer's parts, monitor tier and cooling,
     *  ignoring the grid. */
    private int baseStatus() {
        ItemStack stack = getComputer();
        // No computer item or no level reports status 1.
        if (!(stack.getItem() instanceof ComputerItem item)
                || level == null) return 1;
        MonitorSpecs.Monitor near = devices().monitor();
        int tier = near == null ? 0 : near.tier();
        List<ItemStack> parts = parts();
        // Recompute only when the tier or cooling changed; parts()
        // resets the tier when the parts change.
        int cooling = dcCooling();
        if (tier != statusTier || cooling != statusCool) {
            statusCache = ComputerStatus.status(
                    item.kind, parts, tier, cooling);
            statusTier = tier;
            statusCool = cooling;
        }
        return statusCache;
    }

    // --- Grid power ----------------------------------------------------

    public static final int GRID_NONE = GridPower.NONE;
    public static final int GRID_OK = GridPower.OK;
    public static final int GRID_STARVED = GridPower.STARVED;

    private int grid = GRID_NONE;

    public int grid() { return grid; }

    /** Watts drawn from the grid on the last check. */
    private int gridWatts;

    /** The watts actually being drawn (0 when not powered). */
    public int gridWatts() { return grid == GRID_OK ? gridWatts : 0; }

    private void updateGrid() {
        // Cleared first so every early return below reports zero watts.
        gridWatts = 0;
        if (level == null
                || !(getBlockState().getBlock() instanceof CableDevice)) {
            grid = GRID_NONE;
            return;
        }
        var source = GridPower.boxes(level, worldPosition);
        if (source.isEmpty()) { grid = GRID_NONE; return; }
        // baseStatus, not status(): status() would see the previous grid result, so a tower with
        // no grid yet could never start drawing.
        if (baseStatus() != 0) {
            // Not working: nothing is drawn.
            grid = GRID_NONE;
            return;
        }
        int watts = LaptopStorage.gridWatts(parts());
        // A sleeping server draws its configured percentage, rounded up.
        if (isServer() && level.getGameTime() >= awakeUntil) {
            // Rounded up in long math: 150 W at 25 % gives (3750 + 99) / 100 = 38 W.
            watts = (int) (((long) watts
                    * Config.SERVER_SLEEP_POWER.get() + 99L) / 100);
        }
        // Each modem this computer feeds adds 30 W.
        watts += 30 * ModemBlock.fedBy(level, this);
        // Extra draw from security software.
        watts += SecurityData.extraWatts(
                SecurityData.peek(getComputer()));
        // Extra draw from mining.
        watts += Mining.extraWatts(getComputer(), parts());
        // Charge is drawn per check interval so the draw matches the
        // per-second rate.
        int result = GridPower.draw(
                source, watts, Config.COMPUTER_CHECK_TICKS.get());
        // A failed draw leaves every box untouched and gridWatts at 0.
        if (result != GridPower.OK) {
            grid = GRID_STARVED;
            return;
        }
        grid = GRID_OK;
        gridWatts = watts;
    }

    // --- Device network scan, refreshed at most once a second ---------

    private DeviceNet.Scan devices = DeviceNet.Scan.EMPTY;
    private long devicesTime = -100;

    public DeviceNet.Scan devices() {
        // Clients never scan and keep the empty scan.
        if (level == null || level.isClientSide) return devices;
        long now = level.getGameTime();
        // The second test rescans if game time went backwards. The -100 start forces a scan on the
        // first call.
        if (now - devicesTime >= 20 || now < devicesTime) {
            devicesTime = now;
            devices = DeviceNet.scan(level, worldPosition,
                    getBlockState().getBlock()
                            instanceof CableDevice);
        }
        return devices;
    }

    private int lastStatus = -1;
    private static final int SORT_TICKS = 100;
    private long lastSort;

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  LaptopBlockEntity be) {
        // floorMod spreads entities across ticks by position and stays non-negative for negative
        // positions.
        if (Math.floorMod(level.getGameTime() + pos.asLong(),
                Config.COMPUTER_CHECK_TICKS.get()) != 0) return;
        // An open menu keeps a server awake.
        if (be.inUse()) be.wake();
        be.updateGrid();
        // Running and closed: auto-sort at most every SORT_TICKS.
        int status = be.status();
        if (status == 0
                && !be.inUse()
                && level.getGameTime() - be.lastSort >= SORT_TICKS) {
            be.lastSort = level.getGameTime();
            ComputerOs.autoSort(level, be);
        }
        // Running: now and then run the security worm tick.
        if (status == 0
                && level instanceof ServerLevel sl
                && SecurityOs.wormRoll(level)) {
            SecurityOs.wormTick(sl, be);
        }
        // Running: mining tick.
        if (status == 0
                && level instanceof ServerLevel serverLevel) {
            Mining.computerTick(
                    serverLevel, be, Config.COMPUTER_CHECK_TICKS.get());
        }
        // First pass: register the computer with its owner.
        if (be.lastStatus < 0 && level.getServer() != null) {
            var os = OsData.get(be.getComputer());
            OsWorldData.get(level.getServer())
                    .registerComputer(OsData.owner(os), level, pos);
        }
        if (status == be.lastStatus) return;
        int before = be.lastStatus;
        be.lastStatus = status;
        // Redstone and comparator output follow the status.
        level.updateNeighborsAt(pos, state.getBlock());
        level.updateNeighbourForOutputSignal(pos, state.getBlock());
        // The first check after load sends no event, only the neighbour updates above.
        if (before < 0) return; // first sighting: no event
        if (status == 0) {
            PeripheralBlock.announce(level, be.devices(),
                    PeripheralBlock.Event.STARTED);
        } else if (before == 0) {
            // Stopped: turn the OS off unless a menu is open.
            if (!be.inUse()
                    && OsData.turnOff(be.getComputer()))
                be.markComputerChanged();
            // Codes 8 and 7 send ALARM; every other stop sends STOPPED.
            boolean alarm = status == 8
                    || status == 7;
            PeripheralBlock.announce(level, be.devices(),
                    alarm ? PeripheralBlock.Event.ALARM
                            : PeripheralBlock.Event.STOPPED);
        }
    }

    /** Comparator output: 0 when empty, else 1 to 15 by used file
     *  space. */
    public int fillSignal() {
        ItemStack s = getComputer();
        int capacity = OsData.fileCapacity(s, parts());
        int used = LaptopStorage.usedItems(s);
        if (used <= 0 || capacity <= 0) return 0;
        // Any use gives at least 1, and full or overfull gives 15: 50 of 100 used gives 1 + 7 = 8.
        return 1 + (int) Math.min(14, used * 14L / capacity);
    }

    /** Running state as of the last check. */
    public boolean runningForRedstone() {
        return lastStatus == 0;
    }

    // --- Lid -----------------------------------------------------------

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        if (this.open == open) return;
        this.open = open;
        setChanged();
        if (level != null) {
            // Flag 3 notifies neighbours and sends the block update, which carries the lid state
            // to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(),
                    getBlockState(), 3);
        }
    }

    private float lid;
    private float lidPrev;

    /** Lid openness interpolated between ticks and eased. */
    public float lid(float partialTick) {
        float t = lidPrev + (lid - lidPrev) * partialTick;
        // With t = 0.5 this gives 0.5; the ends stay at 0 and 1.
        return t * t * (3.0F - 2.0F * t); // smoothstep
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  LaptopBlockEntity be) {
        be.lidPrev = be.lid;
        float target = be.open ? 1.0F : 0.0F;
        // Moves 0.1 per tick and stops at the target, so a full swing takes 10 ticks.
        be.lid = be.lid < target
                ? Math.min(target, be.lid + LID_SPEED)
                : Math.max(target, be.lid - LID_SPEED);
    }

    // --- Persistence ---------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (!computer.isEmpty()) {
            tag.put("computer", computer.save(lookup));
        }
        // Written only when set; a missing key loads as 0.
        if (awakeUntil > 0) tag.putLong("awakeUntil", awakeUntil);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        computer = tag.contains("computer")
                ? ItemStack.parse(lookup, tag.getCompound("computer"))
                        .orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // This key comes from getUpdateTag; saveAdditional does not write it.
        open = tag.getBoolean("open");
        // Forces parts() to re-read the loaded item.
        partsKey = null;
        awakeUntil = tag.getLong("awakeUntil");
    }

    /** Ships the lid state to clients. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = super.getUpdateTag(lookup);
        tag.putBoolean("open", open);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
