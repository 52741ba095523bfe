package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ComputerStatus;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A laptop block holding one full computer {@link ItemStack} — same item a
 * player carries. Open/closed state is synced and animated as a lerped lid value.
 */
public class LaptopBlockEntity extends BlockEntity {
    private static final float LID_SPEED = 0.1F;

    // Empty until first used, then filled with the default computer.
    private ItemStack computer = ItemStack.EMPTY;
    private boolean open;
    /**
     * Makes takeComputer return the stack only once per block entity instance.
     */
    private boolean taken; // computer was removed
    // client-side animation
    private float lid;
    private float lidPrev;
    private int openMenus; // transient: who's looking right now
    public static final int GRID_NONE = 0, GRID_OK = 1, GRID_STARVED = 2;

    public LaptopBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.LAPTOP.get(), pos, state);
    }

    protected LaptopBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The computer used when none is stored. */
    protected ItemStack defaultComputer() {
        return ModItems.computer(ComputerKind.LAPTOP, 1);
    }

    public ItemStack getComputer() {
        // Lazily fills an empty slot, so after this call the stored stack is whatever
        // defaultComputer returns.
        if (computer.isEmpty()) {
            computer = defaultComputer();
        }
        return computer;
    }

    public void setComputer(ItemStack stack) {
        computer = stack;
        setChanged();
    }

    /**
     * Removes the computer. Only the first call returns it; later calls
     * return an empty stack.
     */
    public ItemStack takeComputer() {
        if (taken)
            return ItemStack.EMPTY;
        taken = true;
        return getComputer();
    }

    /** Comparators read the COMPUTER's storage, so fill changes are signals. */
    public void markComputerChanged() {
        setChanged();
        // Comparators read storage fill, so neighbours get a fresh output signal on the server
        // only.
        if (level != null && !level.isClientSide)
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
    }

    // Menu sessions opened by players.
    public void menuOpened() {
        openMenus++;
    }

    public void menuClosed() {
        // Clamped at 0 so an extra close cannot make inUse report negative sessions.
        openMenus = Math.max(0, openMenus - 1);
    }

    public boolean inUse() {
        return openMenus > 0;
    }

    /** True when the computer's status is running (0). */
    public boolean isRunning() {
        return status() == 0;
    }

    public int status() {
        int base = baseStatus();
        if (base != 0)
            return base;
        // a tower needs working grid power to run
        return getBlockState().getBlock() instanceof TowerBlock && grid != GRID_OK
                ? 9 : base;
    }

    private int baseStatus() {
        ItemStack stack = getComputer();
        if (!(stack.getItem() instanceof com.ralberen.laptopmod.item.ComputerItem item) || level == null)
            return 1;
        var monitor = devices().monitor();
        return com.ralberen.laptopmod.item.ComputerStatus.status(item.kind,
                LaptopStorage.readParts(stack), monitor == null ? 0 : monitor.tier());
    }

    // ::::::::::::::::::::: power (server-side) ::::::::::::::::::::::::::::

    private int grid = GRID_NONE;
    private int gridWatts; // what this computer takes from the grid NOW

    public int grid() { return grid; }

    /** Power drawn from the grid; 0 unless the grid supplies it. */
    public int gridWatts() {
        return grid == GRID_OK ? gridWatts : 0;
    }

    private void updateGrid() {
        gridWatts = 0;
        // Only cable devices draw grid power: from adjacent boxes and from
        // boxes reachable over the cable network.
        if (level == null || !(getBlockState().getBlock() instanceof CableDevice)) {
            grid = GRID_NONE;
            return;
        }
        List<PowerBoxBlock.PowerBoxEntity> boxes = new ArrayList<>();
        for (Direction d : Direction.values())
            if (level.getBlockEntity(worldPosition.relative(d)) instanceof PowerBoxBlock.PowerBoxEntity box)
                boxes.add(box);
        // Boxes adjacent to this block and boxes reached over cable are merged. The contains check
        // stops a box from being counted twice.
        DeviceNet.walk(level, worldPosition, p -> {
            BlockEntity be = level.getBlockEntity(p);
            if (be instanceof PowerBoxBlock.PowerBoxEntity box && !boxes.contains(box))
                boxes.add(box);
        }, found -> {
        });
        if (boxes.isEmpty()) {
            grid = GRID_NONE;
            return;
        }
        // a machine that can't run draws nothing
        if (baseStatus() != 0) {
            grid = GRID_NONE;
            return;
        }
        int need = LaptopStorage.gridWatts(LaptopStorage.readParts(getComputer()));
        // Summed as a long so many full boxes cannot overflow int.
        long have = 0;
        for (var box : boxes)
            have += box.energy.getEnergyStored();
        // Starved means no energy is taken at all, not a partial draw.
        if (have < need) {
            grid = GRID_STARVED;
            return;
        }
        grid = GRID_OK;
        gridWatts = need;
        // drain non-solar boxes before solar ones
        boxes.sort((a, b) -> Boolean.compare(a.solar(), b.solar()));
        int left = need;
        // Since have >= need, this loop always brings left to 0.
        for (var box : boxes) {
            int take = Math.min(left, box.energy.getEnergyStored());
            if (take > 0)
                box.energy.drain(take);
            left -= take;
            if (left <= 0)
                break;
        }
    }

    // ::::::::::::::::::::: cable network (server-side clock) ::::::::::::::

    private com.ralberen.laptopmod.block.DeviceNet.Scan devices =
            com.ralberen.laptopmod.block.DeviceNet.Scan.EMPTY;
    /**
     * Starting at -100 forces a scan on the first server call, since now minus -100 is at least 20
     * for any game time of -80 or later.
     */
    private long devicesTime = -100;

    /** Edge devices reachable from this computer, rescanned once a second. */
    public com.ralberen.laptopmod.block.DeviceNet.Scan devices() {
        // Clients never scan. They return EMPTY unless a scan ran on this instance.
        if (level == null || level.isClientSide)
            return devices;
        long now = level.getGameTime();
        // rescan after 20 ticks, or when game time went backwards
        if (now - devicesTime >= 20 || now < devicesTime) {
            devicesTime = now;
            devices = com.ralberen.laptopmod.block.DeviceNet.scan(level, worldPosition,
                    getBlockState().getBlock() instanceof CableDevice);
        }
        return devices;
    }

    private int lastStatus = -1;
    private int checkTicks;

    public static void serverTick(Level level, BlockPos pos, BlockState state, LaptopBlockEntity be) {
        if (++be.checkTicks < 20)
            return; // status check runs once a second
        be.checkTicks = 0;
        // Grid runs before status, because status reads the grid state this just set.
        be.updateGrid();
        int status = be.status();
        if (status == be.lastStatus)
            return;
        int before = be.lastStatus;
        be.lastStatus = status;
        // Block and comparator neighbours are updated on every change, including the first
        // sighting, so redstone output follows lastStatus.
        level.updateNeighborsAt(pos, state.getBlock());
        level.updateNeighbourForOutputSignal(pos, state.getBlock());
        // lastStatus starts at -1, so the first check only records the status and announces
        // nothing.
        if (before < 0)
            return; // first sighting, loading — not a transition
        if (status == 0) {
            PeripheralBlock.announce(level, be.devices(), PeripheralBlock.Event.STARTED);
        } else if (before == 0) {
            // statuses 7 and 8 sound an alarm instead of a stop
            boolean hot = status == 8 || status == 7;
            PeripheralBlock.announce(level, be.devices(),
                    hot ? PeripheralBlock.Event.ALARM : PeripheralBlock.Event.STOPPED);
        }
    }

    /** Comparator output: 1..15 by storage fill, 0 when empty. */
    public int fillSignal() {
        ItemStack c = getComputer();
        int capacity = LaptopStorage.capacity(LaptopStorage.readParts(c));
        int used = LaptopStorage.usedItems(c);
        // Maps fill to 1..15. For example, 50 used of 100 gives 50*14/100 = 7, so 8. Full storage
        // gives 15. Overfill is capped at 15. The product is a long to avoid overflow.
        return used > 0 && capacity > 0 ? 1 + (int) Math.min(14, used * 14L / capacity) : 0;
    }

    /** Whether the last checked status was running, for redstone output. */
    public boolean runningForRedstone() {
        return lastStatus == 0;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        if (this.open == open)
            return;
        this.open = open;
        setChanged();
        if (level != null) {
            // Flag 3 notifies neighbours and sends the update to clients, which receive open
            // through getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /** Smoothed lid openness in [0,1] for the renderer. */
    public float lid(float partialTick) {
        // smoothstep: eased at both ends
        float progress = lidPrev + (lid - lidPrev) * partialTick;
        // Eased curve: progress 0.5 stays 0.5, and 0.25 becomes 0.15625.
        return progress * progress * (3.0F - 2.0F * progress);
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, LaptopBlockEntity be) {
        be.lidPrev = be.lid;
        float target = be.open ? 1.0F : 0.0F;
        // Steps of 0.1 toward the target, so a full open or close takes 10 ticks and never
        // overshoots.
        be.lid = be.lid < target ? Math.min(target, be.lid + LID_SPEED) : Math.max(target, be.lid - LID_SPEED);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!computer.isEmpty()) {
            tag.put("computer", computer.save(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        computer = tag.contains("computer")
                ? ItemStack.parse(registries, tag.getCompound("computer")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        open = tag.getBoolean("open");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Only the open flag is sent in the update tag. The stored computer is not part of it.
        tag.putBoolean("open", open);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
