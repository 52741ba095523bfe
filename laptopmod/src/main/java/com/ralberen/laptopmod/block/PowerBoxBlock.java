package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.electronics.ElectricNet;
import com.ralberen.laptopmod.os.Notifications;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModComponents;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The home end of the power system. Kinds:
 * <ul>
 *   <li>{@link Kind#SOLAR} - rooftop solar. Makes power while it can see
 *       the sky in daylight and dry weather, scaled by the sun's height.</li>
 *   <li>{@link Kind#GENERATOR} - a producer; it makes power rather than
 *       storing it for others.</li>
 *   <li>{@link Kind#UPS} and {@link Kind#RACK} - battery buffers that
 *       <b>link to other battery boxes on the same cable network</b>,
 *       moving power toward the emptier one so their fill levels even out.</li>
 * </ul>
 * Blocks with the {@link UpsRackBlock#UNITS} property multiply the battery
 * capacity by their unit count.
 */
public class PowerBoxBlock extends BaseEntityBlock implements CableDevice {
    /** The box kinds; each has its own shape. */
    public enum Kind { SOLAR, UPS, RACK, GENERATOR }

    /**
     * The codec always rebuilds a UPS of tier 1; kind and tier are not part of its data.
     */
    public static final MapCodec<PowerBoxBlock> CODEC = simpleCodec(props -> new PowerBoxBlock(props, Kind.UPS));

    /**
     * Block.box takes sixteenths of a block: the solar panel is a full-width slab 7 pixels tall.
     */
    private static final VoxelShape SOLAR = Block.box(0, 0, 0, 16, 7, 16);
    private static final VoxelShape UPS   = Block.box(2, 0, 2, 14, 9, 14);
    private static final VoxelShape RACK  = Block.box(0, 0, 0, 16, 16, 16);

    /** A single room-scale UPS battery (RF). */
    public static final int UPS_CAPACITY = 150_000;

    /** Solar output at full sun, before the tier factor. */
    public static final int SOLAR_PEAK = 30;     // RF/t at noon

    /** Solar panels have a small buffer, before the tier factor. */
    public static final int SOLAR_CAPACITY = 20_000;

    public final Kind kind;

    /** Upgrade tier 1-5; scales solar output and buffer. */
    public final int tier;

    public PowerBoxBlock(BlockBehaviour.Properties props, Kind kind) {
        this(props, kind, 1);
    }

    public PowerBoxBlock(BlockBehaviour.Properties props, Kind kind, int tier) {
        super(props);
        this.kind = kind;
        this.tier = tier;
    }

    /** Per-tier factor for solar: 1.2^(tier-1). @param tier 1-5 */
    public static double solarFactor(int tier) {
        // Tier is clamped to 1-5 first, so the factor runs from 1.0 to 1.2^4 = 2.0736; tier 3
        // gives 1.44.
        return Math.pow(1.2, Math.max(1, Math.min(5, tier)) - 1);
    }

    /** Solar panels and generators make power rather than store it. */
    public boolean producer() {
        return kind == Kind.SOLAR || kind == Kind.GENERATOR;
    }

    /** Buffer size: scaled by tier for solar, one UPS battery otherwise. */
    public int bufferSize() {
        // Tier 5 solar buffer: 20000 × 2.0736 = 41472. A generator gets the UPS size, 150000.
        return kind == Kind.SOLAR ? (int) Math.round(SOLAR_CAPACITY * solarFactor(tier)) : UPS_CAPACITY;
    }

    /** Nameplate peak output; only solar has one. */
    public int peakOutput() {
        // Half again above the noon output of produce(): tier 1 gives 30 × 1.5 = 45, tier 5 gives
        // 93.
        return kind == Kind.SOLAR ? (int) Math.round(SOLAR_PEAK * solarFactor(tier) * 1.5) : 0;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // GENERATOR has no shape of its own and uses the UPS one.
        return kind == Kind.SOLAR ? SOLAR : kind == Kind.RACK ? RACK : UPS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PowerBoxEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Client levels get no ticker, so charging, linking and warnings all run on the server.
        if (level.isClientSide) return null;
        return createTickerHelper(type, ModBlockEntities.POWER_BOX.get(),
                (lvl, pos, st, be) -> PowerBoxEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Integer division rounds down: 75000 of 150000 gives 1125000 / 150000 = 7, and only a
        // full box reads 15. Max is floored at 1 so a zero capacity can't divide by zero.
        return level.getBlockEntity(pos) instanceof PowerBoxEntity box
                ? box.energy.getEnergyStored() * 15 / Math.max(1, box.energy.getMaxEnergyStored())
                : 0;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        DeviceNet.changed(level, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs before super.onRemove, which is where the block entity gets removed.
        DeviceNet.changed(level, state, newState);
        super.onRemove(state, level, pos, newState, moved);
    }

    public static class PowerBoxEntity extends BlockEntity {
        /** Base per-tick transfer rate. */
        private static final int PUSH = 2_000;
        /** Most a box accepts in one receive call. */
        private static final int RECEIVE = 10_000;

        /** Power produced on the last tick. */
        public int made;
        /** Draw accumulated during the current second. */
        private int load;
        /** Last second's accumulated load. */
        public int lastLoad;
        public int overloadSeconds;
        /**
         * Non-positive draws are ignored, so load only grows within a second.
         */
        public void noteLoad(int watts) { if (watts > 0) load += watts; }
        /** Low-battery warning state: -1 unknown, 0 armed, 1 warned. */
        private int lowState = -1;

        /** Radius to hunt for sibling battery boxes to link. */
        public static final int LINK_RADIUS = 4;
        /** Max RF moved per link pass to each linked box. */
        private static final int LINK_RATE = 8_000;
        /** Ticks between link passes. */
        private static final int LINK_INTERVAL = 10;

        /** Warns the connected computers once when a battery falls below 10%; re-arms at 25%. */
        private void checkLow(Level level, BlockPos pos) {
            int cap = capacity();
            // Producers never warn, and a zero capacity would make the percentages meaningless.
            if (producer() || cap <= 0) return;
            // long keeps stored × 100 and stored × 10 in range for large racks.
            long stored = energy.getEnergyStored();
            // For a 150000 battery: low below 15000, and re-armed only at 37500 or more.
            boolean low = stored * 10 < cap; // < 10%
            // The first check only records the state, so a box that loads already low does not
            // warn at once.
            if (lowState < 0) { lowState = low ? 1 : 0; return; }
            if (lowState == 0 && low) {
                lowState = 1;
                for (LaptopBlockEntity c : DeviceNet.computersFor(level, pos))
                    Notifications.post(c, "energy", Component.translatable("os.laptopmod.notify.ups_low",
                            c.getComputer().getHoverName(), pos.toShortString(), stored * 100 / cap),
                            Notifications.Severity.WARNING, "ups_low", 1200);
            } else if (lowState == 1 && stored * 4 >= cap) lowState = 0; // >= 25%: re-arm (hysteresis)
        }

        public final Storage energy = new Storage();

        /** Saved look per unit - multi-unit racks only. */
        public final List<String> unitLooks = new ArrayList<>();

        public PowerBoxEntity(BlockPos pos, BlockState state) {
            this(ModBlockEntities.POWER_BOX.get(), pos, state);
        }

        protected PowerBoxEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        public boolean producer() {
            return getBlockState().getBlock() instanceof PowerBoxBlock b && b.producer();
        }

        public boolean solar() {
            return getBlockState().getBlock() instanceof PowerBoxBlock b && b.kind == Kind.SOLAR;
        }

        /** Nameplate peak (W) for the screens. */
        public int peak() {
            return getBlockState().getBlock() instanceof PowerBoxBlock b ? b.peakOutput() : 0;
        }

        /** Rate-limit by buffer size - a small box can't dump its whole charge in a tick. */
        int rate() { return Math.max(RECEIVE / 5, capacity() / 40); }

        @Override
        protected void collectImplicitComponents(DataComponentMap.Builder builder) {
            super.collectImplicitComponents(builder);
            // Battery banks keep their charge when broken; producers keep nothing.
            if (!producer() && energy.getEnergyStored() > 0)
                builder.set(ModComponents.ENERGY.get(), energy.getEnergyStored());
        }

        @Override
        protected void applyImplicitComponents(DataComponentInput input) {
            super.applyImplicitComponents(input);
            Integer saved = input.get(ModComponents.ENERGY.get());
            // set clamps to this box's capacity, so a saved charge above it is cut off.
            if (saved != null) energy.set(saved);
        }

        /** What the harvester makes: power under open, dry daytime sky; 0 otherwise. */
        protected int produce(Level level, BlockPos pos, BlockState state) {
            if (!solar()) return 0;
            if (!level.canSeeSky(pos.above()) || !level.isDay() || level.isRaining()) return 0;
            double factor = state.getBlock() instanceof PowerBoxBlock b ? solarFactor(b.tier) : 1.0;
            // getSunAngle is in radians and 0 at noon; cos falls toward the horizon and the 0.2
            // floor keeps low sun at a fifth. Tier 3 at noon: 30 × 1.44 = 43.2, rounded to 43.
            double sun = Math.max(0.2, Math.cos(level.getSunAngle(1.0f)));
            return (int) Math.round(Math.max(4, SOLAR_PEAK * sun) * factor);
        }

        public static void serverTick(Level level, BlockPos pos, BlockState state, PowerBoxEntity be) {
            // Once a second: roll the load window, run the electric check and check the battery.
            if (level.getGameTime() % 20 == 0) {
                be.lastLoad = be.load;
                be.load = 0;
                ElectricNet.check(level, pos, be);
                be.checkLow(level, pos);
            }
            boolean producer = be.producer();
            // Link sibling battery boxes so they share charge.
            if (!producer && (level.getGameTime() + pos.asLong()) % LINK_INTERVAL == 0) be.link(level, pos);
            // Producing runs before the empty check below, so an empty producer can still refill.
            int made = producer ? be.produce(level, pos, state) : 0;
            if (made > 0) be.energy.make(made);
            be.made = made;
            // With nothing stored, cable feeding and the neighbour push are both skipped.
            if (be.energy.getEnergyStored() <= 0) return;
            // Feed chargers (and, for producers, battery boxes) on the cable network.
            // Every 5 ticks limits the scan cost.
            if ((level.getGameTime() + pos.asLong()) % 5 == 0) be.feedCables(level, pos);
            // Push: any neighbour that can receive.
            for (Direction dir : Direction.values()) {
                IEnergyStorage neighbour = level.getCapability(Capabilities.EnergyStorage.BLOCK,
                        pos.relative(dir), dir.getOpposite());
                if (neighbour == null || !neighbour.canReceive()) continue;
                // Each neighbour may take up to rate() per tick, never more than is stored; only
                // what it reports taken is drained.
                int sent = neighbour.receiveEnergy(Math.min(be.rate(), be.energy.getEnergyStored()), false);
                if (sent > 0) be.energy.drain(sent);
                if (be.energy.getEnergyStored() <= 0) return;
            }
        }

        /**
         * Pushes power into chargers on this box's own cable network; a
         * producer also charges the non-producing battery boxes there.
         */
        private void feedCables(Level level, BlockPos pos) {
            DeviceNet.walk(level, pos, p -> {
                if (energy.getEnergyStored() <= 0) return;
                BlockEntity be = level.getBlockEntity(p);
                // Only chargers are fed here; a producer also feeds battery boxes that don't produce.
                if (!(be instanceof ChargerBlockEntity) && !(producer() && be instanceof PowerBoxEntity other
                        && !other.producer())) return;
                IEnergyStorage st = level.getCapability(Capabilities.EnergyStorage.BLOCK, p, null);
                if (st == null || !st.canReceive()) return;
                int got = st.receiveEnergy(Math.min(rate(), energy.getEnergyStored()), false);
                if (got > 0) {
                    energy.drain(got);
                    if (be instanceof ChargerBlockEntity) noteLoad(got); // charger draw counts as load
                }
            }, p -> {});
        }

        int capacity() {
            // A box whose block isn't a PowerBoxBlock falls back to one UPS battery.
            if (!(getBlockState().getBlock() instanceof PowerBoxBlock b)) return UPS_CAPACITY;
            // A four-unit rack holds 4 × 150000 = 600000.
            return b.producer() ? b.bufferSize() : UPS_CAPACITY * units();
        }

        /** How many units this box holds (1 unless the block has the units property). */
        public int units() {
            BlockState st = getBlockState();
            return st.hasProperty(UpsRackBlock.UNITS)
                    ? st.getValue(UpsRackBlock.UNITS) : 1;
        }

        /**
         * Evens out fill levels with the other battery boxes on the same
         * cable network: energy moves toward each emptier box, at most
         * {@link #LINK_RATE} per box per pass, and none is created.
         */
        private void link(Level level, BlockPos pos) {
            int mine = capacity();
            if (mine <= 0 || energy.getEnergyStored() <= 0) return;
            // Batteries on the same cabling share charge; independent rooms don't.
            List<PowerBoxEntity> peers = new ArrayList<>(DeviceNet.around(level, pos, LINK_RADIUS, PowerBoxEntity.class));
            // Nearby boxes on other networks are dropped; the walk then adds the rest of this
            // network, with contains keeping each peer once.
            peers.removeIf(p -> !DeviceNet.sameNetwork(level, pos, p.getBlockPos()));
            // ...including ones further along the cable network.
            DeviceNet.walk(level, pos, p -> {
                BlockEntity be = level.getBlockEntity(p);
                if (be instanceof PowerBoxEntity pb && !peers.contains(pb)) peers.add(pb);
            }, p -> {});
            for (PowerBoxEntity other : peers) {
                if (other == this || other.producer()) continue; // producers charge others, never equalise with them
                int theirs = other.capacity();
                if (theirs <= 0) continue;
                // Stored amounts are reread for each peer, so earlier transfers in this pass are
                // counted.
                long mineF = energy.getEnergyStored(), theirsF = other.energy.getEnergyStored();
                // After transfer, fills are equal when mineF/mine = theirsF/theirs.
                // amount = (mineF*theirs - theirsF*mine) / (mine+theirs), moving
                // energy toward the lower fill, never past the state they end at.
                long diff = mineF * theirs - theirsF * mine;
                // Only the fuller box sends; the emptier one sees diff ≤ 0 on its own pass, so
                // power flows one way per pair.
                if (diff <= 0) continue;
                // Two 150000 boxes holding 100000 and 20000: diff = 80000 × 150000 = 1.2e10,
                // divided by 300000 gives 40000, which LINK_RATE caps to 8000 this pass.
                int amount = (int) Math.min(LINK_RATE, Math.min(diff / (mine + theirs), mineF));
                if (amount <= 0) continue;
                int before = other.energy.getEnergyStored();
                other.energy.set(before + amount);
                // set clamps at the receiver's capacity, so the sender loses only what actually
                // arrived and no energy is created.
                energy.drain(other.energy.getEnergyStored() - before);
                other.setChanged();
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("energy", energy.getEnergyStored());
            // The list is written only when non-empty; loading clears first, so a missing tag
            // means no looks.
            if (!unitLooks.isEmpty()) {
                ListTag list = new ListTag();
                for (String id : unitLooks) list.add(StringTag.valueOf(id));
                tag.put("looks", list);
            }
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            energy.set(tag.getInt("energy"));
            unitLooks.clear();
            if (tag.contains("looks")) {
                ListTag list = tag.getList("looks", Tag.TAG_STRING);
                for (int i = 0; i < list.size(); i++) unitLooks.add(list.getString(i));
            }
        }

        /** Producers only release power; everyone else accepts it. */
        public class Storage extends EnergyStorage {
            /**
             * The super capacity and rates are overridden below: capacity comes from capacity(),
             * receive is capped at RECEIVE and extract at rate().
             */
            Storage() { super(UPS_CAPACITY, PUSH, PUSH); }

            @Override
            public int getMaxEnergyStored() { return capacity(); }

            @Override
            public boolean canReceive() { return !producer(); }

            @Override
            public int receiveEnergy(int toReceive, boolean simulate) {
                if (producer()) return 0;
                // At most 10000 per call and never past capacity; the max with 0 keeps the result
                // from going negative if stored exceeds capacity.
                int received = Math.max(0, Math.min(getMaxEnergyStored() - energy,
                        Math.min(RECEIVE, toReceive)));
                if (!simulate && received > 0) { energy += received; setChanged(); }
                return received;
            }

            @Override
            public int extractEnergy(int toExtract, boolean simulate) {
                int extracted = Math.max(0, Math.min(energy, Math.min(rate(), toExtract)));
                if (!simulate && extracted > 0) { energy -= extracted; setChanged(); }
                return extracted;
            }

            /** Internal top-up by the producer tick. */
            public void make(int amount) { energy = Math.min(getMaxEnergyStored(), energy + amount); setChanged(); }

            /**
             * Clamps to 0..capacity and does not mark the entity changed, so loading can use it.
             */
            void set(int amount) { energy = Math.max(0, Math.min(getMaxEnergyStored(), amount)); }

            void add(int amount) { set(energy + amount); setChanged(); }

            /** Removes an amount, clamped at zero. */
            public void drain(int amount) { set(energy - amount); setChanged(); }
        }
    }
}
