package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.electronics.ElectricNet;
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
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;

/**
 * A box that either produces energy (SOLAR, GENERATOR) or stores it (UPS, RACK).
 * <p>
 * Storage boxes hold one battery per stacked {@link UpsRackBlock} unit and balance their charge
 * with other storage boxes on the same network. Every box with charge feeds chargers over the
 * cables and pushes into neighbouring energy capabilities. The charge level is also the
 * block's analog output signal.
 */

public class PowerBoxBlock extends BaseEntityBlock implements CableDevice {
    public enum Kind {
        SOLAR,
        UPS,
        RACK,
        GENERATOR
    }

    /**
     * Decoding always builds a tier-1 UPS, because kind and tier are not part of the codec.
     */
    public static final MapCodec<PowerBoxBlock> CODEC = simpleCodec(p -> new PowerBoxBlock(p, Kind.UPS));

    private static final VoxelShape SOLAR = Block.box(0, 0, 0, 16, 7, 16);
    private static final VoxelShape UPS = Block.box(2, 0, 2, 14, 9, 14);
    private static final VoxelShape RACK = Block.box(0, 0, 0, 16, 16, 16);
    /**
     * Capacity of one UPS battery unit.
     */
    public static final int UPS_CAPACITY = 150_000;
    /**
     * Base output per tick of a tier-1 solar panel in full sun.
     */
    public static final int SOLAR_PEAK = 30;
    public static final int SOLAR_CAPACITY = 20_000;

    /**
     * Each tier above the first multiplies solar output and buffer by 1.2; tiers are clamped to 1..5.
     */
    public static double solarFactor(int tier) {
        // Tier 3 gives 1.2^2 = 1.44, so a solar buffer of 28_800. Tier 5 gives 1.2^4 = 2.0736.
        return Math.pow(1.2, Math.max(1, Math.min(5, tier)) - 1);
    }

    public final Kind kind;
    public final int tier;

    public PowerBoxBlock(Properties properties, Kind kind) {
        this(properties, kind, 1);
    }

    public PowerBoxBlock(Properties properties, Kind kind, int tier) {
        super(properties);
        this.kind = kind;
        this.tier = tier;
    }

    public boolean producer() {
        return kind == Kind.SOLAR || kind == Kind.GENERATOR;
    }

    public int bufferSize() {
        return kind == Kind.SOLAR
                ? (int) Math.round(SOLAR_CAPACITY * solarFactor(tier))
                : UPS_CAPACITY;
    }

    /**
     * The peak output a tiered solar panel reports; zero for every other kind.
     */
    public int peakOutput() {
        // Tier 1 reports 30 * 1.5 = 45. Tier 5 reports round(30 * 2.0736 * 1.5) = 93.
        return kind == Kind.SOLAR ? (int) Math.round(SOLAR_PEAK * solarFactor(tier) * 1.5) : 0;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return kind == Kind.SOLAR ? SOLAR : kind == Kind.RACK ? RACK : UPS;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PowerBoxEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks; the client gets no ticker.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.POWER_BOX.get(),
                (lvl, pos, st, be) -> PowerBoxEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Integer division scales to 0..15, e.g. 75_000 of 150_000 gives 7. The max avoids
        // dividing by a zero capacity.
        return level.getBlockEntity(pos) instanceof PowerBoxEntity be
                ? be.energy.getEnergyStored() * 15 / Math.max(1, be.energy.getMaxEnergyStored())
                : 0;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        DeviceNet.changed(level, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        DeviceNet.changed(level, state, newState);
        super.onRemove(state, level, pos, newState, moved);
    }

    public static class PowerBoxEntity extends BlockEntity {
        /**
         * The lowest transfer rate per operation; bigger boxes move a fortieth of their capacity.
         */
        private static final int PUSH = 2000;
        /**
         * The most a storage box accepts in one receive call.
         */
        private static final int RECEIVE = PUSH * 5;

        /**
         * Energy made in the last tick, and the charger load summed over the current and the last second.
         */
        public int made;
        private int load;
        public int lastLoad;
        public int overloadSeconds;

        /**
         * A charger fed by this box reports the energy it was sent.
         */
        public void noteLoad(int watts) {
            if (watts > 0) {
                // Zero or negative reports are ignored, so the load never shrinks within a second.
                load += watts;
            }
        }

        /**
         * Storage boxes within this radius on the same network balance their charge.
         */
        public static final int LINK_RADIUS = 4;
        /**
         * At most 8_000 moves per balancing transfer, and a box balances every LINK_INTERVAL
         * ticks.
         */
        private static final int LINK_RATE = PUSH * 4;
        private static final int LINK_INTERVAL = 10;

        public final Storage energy = new Storage();

        /**
         * One look per pack stacked into the rack.
         */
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

        /**
         * The peak output of the panel, or zero for other kinds.
         */
        public int peak() {
            return getBlockState().getBlock() instanceof PowerBoxBlock b ? b.peakOutput() : 0;
        }

        int rate() {
            // One UPS battery moves 150_000 / 40 = 3_750. A tier-1 solar buffer of 20_000 would
            // give 500, so it uses PUSH instead.
            return Math.max(PUSH, capacity() / 40);
        }

        /**
         * Number of battery units stacked in a rack; 1 for boxes without that property.
         */
        public int units() {
            var state = getBlockState();
            return state.hasProperty(UpsRackBlock.UNITS)
                    ? state.getValue(UpsRackBlock.UNITS)
                    : 1;
        }

        /**
         * A rack with three units holds 450_000. A block that is not a PowerBoxBlock falls back to
         * one battery.
         */
        int capacity() {
            // A producer uses its own buffer size; a UPS holds a whole battery per stacked unit.
            return getBlockState().getBlock() instanceof PowerBoxBlock b
                    ? b.producer() ? b.bufferSize() : UPS_CAPACITY * units()
                    : UPS_CAPACITY;
        }

        /**
         * Spread charge: this box hands energy to storage boxes that are less full, relative to their capacity.
         */
        private void link(Level level, BlockPos pos) {
            int mine = capacity();
            // Balancing only ever pushes outward, so an empty or zero-capacity box does nothing
            // and the fuller box does the work.
            if (mine <= 0 || energy.getEnergyStored() <= 0) {
                return;
            }

            // Boxes nearby on the same network, plus every box reached over the cables.
            var others = new ArrayList<>(DeviceNet.around(level, pos, LINK_RADIUS, PowerBoxEntity.class));
            // Boxes in range but on another network are dropped before the cable walk adds its own
            // finds.
            others.removeIf(o -> !DeviceNet.sameNetwork(level, pos, o.getBlockPos()));
            DeviceNet.walk(level, pos, p -> {
                var be = level.getBlockEntity(p);
                // A box found both by radius and over the cables is kept once, so it is not filled
                // twice in one pass.
                if (be instanceof PowerBoxEntity o && !others.contains(o)) {
                    others.add(o);
                }
            }, p -> {
            });

            for (var other : others) {
                if (other == this || other.producer()) {
                    continue; // Producers are not filled by balancing
                }
                int theirs = other.capacity();
                if (theirs <= 0) {
                    continue;
                }

                // Fill both to the same charge fraction; only ever move energy away from here.
                long diff = (long) energy.getEnergyStored() * theirs
                        - (long) other.energy.getEnergyStored() * mine;
                if (diff <= 0) {
                    continue;
                }
                // Moving x evens the charge fractions when x = diff / (mine + theirs). Two
                // single-unit UPS boxes holding 100_000 and 0 give 1.5e10 / 300_000 = 50_000,
                // which is capped to LINK_RATE, 8_000. The products above are long because 150_000
                // * 150_000 does not fit in an int.
                int amount = (int) Math.min(LINK_RATE, Math.min(diff / (mine + theirs), energy.getEnergyStored()));
                if (amount <= 0) {
                    continue;
                }

                int before = other.energy.getEnergyStored();
                // set clamps at the receiving box's capacity, so the increase can be smaller than
                // amount.
                other.energy.set(before + amount);
                energy.drain(other.energy.getEnergyStored() - before); // Only what the other box actually took.
                other.setChanged();
            }
        }

        /**
         * Sends energy along the cables to chargers, and from a producer also to storage boxes.
         * Energy sent to chargers counts as load.
         */
        private void feedCables(Level level, BlockPos pos) {
            DeviceNet.walk(level, pos, p -> {
                // The walk goes on after the box runs dry, but every later device is skipped.
                if (energy.getEnergyStored() <= 0) {
                    return;
                }
                var be = level.getBlockEntity(p);
                if (be instanceof ChargerBlockEntity
                        || (producer() && be instanceof PowerBoxEntity o && !o.producer())) {
                    // Asked with a null side, unlike the per-face push in serverTick.
                    var target = level.getCapability(Capabilities.EnergyStorage.BLOCK, p, null);
                    if (target != null && target.canReceive()) {
                        // Capped by this box's rate and its charge. The target may accept less,
                        // and only the accepted amount is drained.
                        int sent = target.receiveEnergy(Math.min(rate(), energy.getEnergyStored()), false);
                        if (sent > 0) {
                            energy.drain(sent);
                            if (be instanceof ChargerBlockEntity) {
                                noteLoad(sent);
                            }
                        }
                    }
                }
            }, p -> {
            });
        }

        @Override
        protected void collectImplicitComponents(DataComponentMap.Builder components) {
            super.collectImplicitComponents(components);
            // Only a storage box keeps its charge when broken (it becomes an item).
            if (!producer() && energy.getEnergyStored() > 0) {
                components.set(ModComponents.ENERGY.get(), energy.getEnergyStored());
            }
        }

        @Override
        protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
            super.applyImplicitComponents(input);
            var stored = input.get(ModComponents.ENERGY.get());
            // With no component the loaded charge stays. A present one is clamped to the current
            // capacity.
            if (stored != null) {
                energy.set(stored);
            }
        }

        /**
         * What the panel makes this tick: only under open sky, in daytime and without rain,
         * following the sun angle and scaled by the tier.
         */
        protected int produce(Level level, BlockPos pos, BlockState state) {
            double factor = state.getBlock() instanceof PowerBoxBlock b ? solarFactor(b.tier) : 1d;
            if (!solar() || !level.canSeeSky(pos.above()) || !level.isDay() || level.isRaining()) {
                return 0;
            }
            // Never less than 4 in daylight, at most SOLAR_PEAK at noon.
            double sun = Math.max(4, SOLAR_PEAK * Math.max(0.2, Math.cos(level.getSunAngle(1f))));
            return (int) Math.round(sun * factor);
        }

        public static void serverTick(Level level, BlockPos pos, BlockState state, PowerBoxEntity be) {
            if (level.getGameTime() % 20L == 0L) {
                // Every 20 ticks the summed charger load becomes lastLoad and a new second starts.
                be.lastLoad = be.load;
                be.load = 0;
                ElectricNet.check(level, pos, be);
            }
            boolean producer = be.producer();

            // Storage boxes balance their charge, staggered by position.
            if (!producer && (level.getGameTime() + pos.asLong()) % LINK_INTERVAL == 0) {
                // The sum can be negative for a negative position key, but the remainder still
                // reaches zero once per interval.
                be.link(level, pos);
            }

            int made = producer ? be.produce(level, pos, state) : 0;
            if (made > 0) {
                be.energy.make(made);
            }

            // Zero for storage boxes and for a panel that made nothing this tick.
            be.made = made;

            if (be.energy.getEnergyStored() <= 0) {
                return;
            }

            // Feed over the cables every 5 ticks, staggered by position.
            if ((level.getGameTime() + pos.asLong()) % 5L == 0L) {
                be.feedCables(level, pos);
            }

            for (var d : Direction.values()) {
                // The neighbour is asked from its own side, the face that touches this box.
                var target = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.relative(d), d.getOpposite());
                if (target != null && target.canReceive()) {
                    int sent = target.receiveEnergy(Math.min(be.rate(), be.energy.getEnergyStored()), false);
                    if (sent > 0) {
                        be.energy.drain(sent);
                    }
                    // Stops at once when the box is empty, so the remaining faces get nothing this
                    // tick.
                    if (be.energy.getEnergyStored() <= 0) {
                        return;
                    }
                }
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("energy", energy.getEnergyStored());
            // For an empty list no looks tag is written at all.
            if (!unitLooks.isEmpty()) {
                var list = new ListTag();
                for (var look : unitLooks) {
                    list.add(StringTag.valueOf(look));
                }
                tag.put("looks", list);
            }
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // A missing energy tag reads as 0. The value is clamped to the current capacity.
            energy.set(tag.getInt("energy"));
            // Cleared first, so loading replaces the list instead of appending to it.
            unitLooks.clear();
            if (tag.contains("looks")) {
                var list = tag.getList("looks", Tag.TAG_STRING);
                for (int i = 0; i < list.size(); i++) {
                    unitLooks.add(list.getString(i));
                }
            }
        }

        public class Storage extends EnergyStorage {
            Storage() {
                // Capacity and rates are taken from the box by the overrides below.
                super(UPS_CAPACITY, PUSH, PUSH);
            }

            @Override
            public int getMaxEnergyStored() {
                // Capacity follows the block state, so it changes when rack units are added or
                // removed.
                return capacity();
            }

            @Override
            public boolean canReceive() {
                // Producers only give energy out.
                return !producer();
            }

            /**
             * Bounded by the free space and by RECEIVE per call; producers accept nothing.
             */
            @Override
            public int receiveEnergy(int toReceive, boolean simulate) {
                if (producer()) {
                    return 0;
                }
                // The outer max keeps the result at zero when the charge is above a capacity that
                // has since shrunk. At most RECEIVE, 10_000, per call.
                int received = Math.max(0, Math.min(getMaxEnergyStored() - energy, Math.min(RECEIVE, toReceive)));
                if (!simulate && received > 0) {
                    energy += received;
                    setChanged();
                }
                return received;
            }

            @Override
            public int extractEnergy(int toExtract, boolean simulate) {
                // Bounded by the box's transfer rate, not just what it holds.
                int extracted = Math.max(0, Math.min(energy, Math.min(PowerBoxEntity.this.rate(), toExtract)));
                if (!simulate && extracted > 0) {
                    energy -= extracted;
                    setChanged();
                }
                return extracted;
            }

            /**
             * Adds produced energy, capped at the capacity.
             */
            public void make(int amount) {
                // Only the upper end is capped here.
                energy = Math.min(getMaxEnergyStored(), energy + amount);
                setChanged();
            }

            void set(int value) {
                // Every stored value passes through here, clamped to 0..capacity. This method does
                // not call setChanged.
                energy = Math.max(0, Math.min(getMaxEnergyStored(), value));
            }

            /**
             * Adds energy, clamped to the capacity.
             */
            void add(int amount) {
                set(energy + amount);
                setChanged();
            }

            /**
             * Removes energy, never going below zero.
             */
            public void drain(int amount) {
                set(energy - amount);
                setChanged();
            }
        }
    }
}
