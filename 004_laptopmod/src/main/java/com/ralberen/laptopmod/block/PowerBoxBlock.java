/*
 * Defines a power block whose entity holds one energy buffer and does all its work in server
 * ticks. A solar box fills itself from daylight and takes in no energy from other blocks. Other
 * boxes, once every ten ticks, move charge toward equal fill fractions with boxes within four
 * blocks or on the cable network. Every fifth tick a charged box sends energy along cables into
 * chargers (and, for solar, into non-solar boxes), and every tick it offers each of its six
 * neighbours up to 2,000. Capacity is read live from the block kind and, for racks, the UNITS
 * state, so the buffer's limit moves with the state.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModComponents;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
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
 * Power block in three kinds, all backed by one energy buffer:
 * <p>
 *  - SOLAR: daylight generator that feeds chargers and other boxes.
 *  - UPS:   a battery that takes energy in and pushes it to adjacent receivers.
 *  - RACK:  a mount whose capacity grows with each UPS unit it holds.
 * <p>
 * Non-solar boxes even out their charge with nearby and cable-linked boxes.
 */
public class PowerBoxBlock extends BaseEntityBlock implements CableDevice {
    public enum Kind { SOLAR, UPS, RACK }

    /**
     * Decoding yields a UPS-kind box built from the properties alone.
     */
    public static final MapCodec<PowerBoxBlock> CODEC =
            simpleCodec(p -> new PowerBoxBlock(p, Kind.UPS));

    /**
     * Shapes are in sixteenths of a block: solar is a slab 7 high, UPS a centred 12x12 case 9
     * high, rack a full cube.
     */
    private static final VoxelShape SOLAR = Block.box(0, 0, 0, 16, 7, 16);
    private static final VoxelShape UPS = Block.box(2, 0, 2, 14, 9, 14);
    private static final VoxelShape RACK = Block.box(0, 0, 0, 16, 16, 16);
    /**
     * Per-unit capacity: a UPS holds this much and a rack holds it times its UNITS value, so a
     * two-unit rack stores 300,000.
     */
    public static final int UPS_CAPACITY = 150_000;

    public final Kind kind;

    public PowerBoxBlock(Properties props, Kind kind) {
        super(props);
        this.kind = kind;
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return kind == Kind.SOLAR ? SOLAR : kind == Kind.RACK ? RACK : UPS;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PowerBoxEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks run on the server only, and createTickerHelper gives a ticker only when the type
        // matches POWER_BOX.
        return level.isClientSide ? null
                : createTickerHelper(type, ModBlockEntities.POWER_BOX.get(), PowerBoxEntity::serverTick);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof PowerBoxEntity be) {
            // Scales fill to 0..15 by integer division, e.g. 75,000 of 150,000 gives 7; max(1)
            // keeps a rack with no units (capacity 0) from dividing by zero, so it gives 0.
            return be.energy.getEnergyStored() * 15 / Math.max(1, be.energy.getMaxEnergyStored());
        }
        return 0;
    }

    public static class PowerBoxEntity extends BlockEntity {
        private static final int SOLAR_PEAK = 30;       // energy made per tick at noon
        private static final int SOLAR_CAPACITY = 20_000;
        private static final int PUSH = 2_000;          // max energy per transfer
        public static final int LINK_RADIUS = 4;
        private static final int LINK_RATE = 8_000;     // max energy moved to one box per link pass
        private static final int LINK_INTERVAL = 10;    // ticks between link passes

        /**
         * The buffer's limit and receive rules read this entity's block state on every call.
         */
        public final Storage energy = new Storage();
        /** this tick's generation. */
        public int made;

        // One look per mounted unit, in the order the units were added.
        public final java.util.List<String> unitLooks = new java.util.ArrayList<>();

        public PowerBoxEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.POWER_BOX.get(), pos, state);
        }

        public boolean solar() {
            // Reads the current block rather than a stored flag, so racks and UPS boxes always
            // count as non-solar.
            return getBlockState().getBlock() instanceof PowerBoxBlock b && b.kind == Kind.SOLAR;
        }

        /** UPS units in a rack (0..2); other boxes count as 1. */
        public int units() {
            BlockState s = getBlockState();
            // A rack with 0 units gives 0 here, which makes its capacity 0.
            return s.hasProperty(UpsRackBlock.UNITS) ? s.getValue(UpsRackBlock.UNITS) : 1;
        }

        int capacity() {
            // Examples: solar 20,000; UPS 150,000; rack with 2 units 300,000, with none 0.
            return solar() ? SOLAR_CAPACITY : UPS_CAPACITY * units();
        }

        /** Even the energy out across reachable boxes, in proportion to their capacity. */
        private void link(Level level, BlockPos pos) {
            int cap = capacity();
            // Nothing to share from an empty box or a rack with no units.
            if (cap <= 0 || energy.getEnergyStored() <= 0) return;
            // Starts from boxes within LINK_RADIUS; boxes reached over cable are added only if not
            // already listed.
            java.util.List<PowerBoxEntity> boxes = new java.util.ArrayList<>(
                    DeviceNet.around(level, pos, LINK_RADIUS, PowerBoxEntity.class));
            // reach boxes across the cable too
            DeviceNet.walk(level, pos, p -> {
                if (level.getBlockEntity(p) instanceof PowerBoxEntity b && !boxes.contains(b)) boxes.add(b);
            }, p -> {});
            for (PowerBoxEntity b : boxes) {
                // Solar boxes are never filled by linking, and this box skips itself if it is in
                // the list.
                if (b == this || b.solar()) continue;
                int oc = b.capacity();
                if (oc <= 0) continue;
                // Cross-multiplied fill comparison in long arithmetic: diff > 0 exactly when this
                // box's fill fraction exceeds b's, and products like 300,000 x 300,000 overflow
                // int.
                long diff = (long) energy.getEnergyStored() * oc - (long) b.energy.getEnergyStored() * cap;
                if (diff <= 0) continue;
                // diff / (cap + oc) is the amount that makes both fill fractions equal, capped at
                // LINK_RATE and at what is stored. Example: two UPS boxes at 90,000 and 30,000 of
                // 150,000 give diff 9e9, and 9e9 / 300,000 = 30,000, capped to 8,000.
                int move = (int) Math.min(LINK_RATE, Math.min(diff / (cap + oc), energy.getEnergyStored()));
                if (move <= 0) continue;
                // set clamps to b's capacity, so only what b actually took is drained here; set
                // does not mark b changed, hence setChanged below.
                int before = b.energy.getEnergyStored();
                b.energy.set(before + move);
                energy.drain(b.energy.getEnergyStored() - before);
                b.setChanged();
            }
        }

        // Push energy over the cable network into chargers; a solar panel also
        // feeds non-solar boxes.
        private void feedCables(Level level, BlockPos pos) {
            DeviceNet.walk(level, pos, pp -> {
                // Once this box is empty, each further visited position is skipped.
                if (energy.getEnergyStored() <= 0) return;
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(pp);
                // Chargers always qualify; non-solar boxes only when this box is solar, so UPS
                // boxes do not feed each other here and share through link instead.
                if (be instanceof ChargerBlockEntity
                        || (solar() && be instanceof PowerBoxEntity other && !other.solar())) {
                    // A null side asks for the block's unsided capability.
                    net.neoforged.neoforge.energy.IEnergyStorage dev = level.getCapability(
                            net.neoforged.neoforge.capabilities.Capabilities.EnergyStorage.BLOCK, pp, null);
                    if (dev != null && dev.canReceive()) {
                        // Offers at most PUSH and drains only what the receiver reports taking.
                        int sent = dev.receiveEnergy(Math.min(PUSH, energy.getEnergyStored()), false);
                        if (sent > 0) energy.drain(sent);
                    }
                }
            }, pp -> {});
        }

        // The charge rides as a data component so it survives break and place.
        // Solar panels never keep it.
        @Override
        protected void collectImplicitComponents(DataComponentMap.Builder builder) {
            super.collectImplicitComponents(builder);
            // Zero charge writes nothing, so an empty box's item carries no ENERGY component.
            if (!solar() && energy.getEnergyStored() > 0) {
                builder.set(ModComponents.ENERGY.get(), energy.getEnergyStored());
            }
        }

        @Override
        protected void applyImplicitComponents(DataComponentInput input) {
            super.applyImplicitComponents(input);
            Integer v = input.get(ModComponents.ENERGY.get());
            // set clamps to this box's capacity, so charge above it is cut on placement.
            if (v != null) energy.set(v);
        }

        public static void serverTick(Level level, BlockPos pos, BlockState state, PowerBoxEntity be) {
            boolean sol = be.solar();
            // Adding the position to the game time spreads different boxes' link passes across the
            // ten-tick cycle instead of one shared tick.
            if (!sol && (level.getGameTime() + pos.asLong()) % LINK_INTERVAL == 0) be.link(level, pos);
            // Generate only under open, dry daytime sky.
            if (sol && level.canSeeSky(pos.above()) && level.isDay() && !level.isRaining()) {
                // follow the sun's arc: cos(angle) peaks at noon; output never
                // drops below 4 while generating.
                double arc = Math.max(0.2, Math.cos(level.getSunAngle(1.0F)));
                // Example: at noon cos is 1, giving 30 per tick; lower in the sky arc stops at
                // 0.2, giving 6.
                int out = (int) Math.max(4, SOLAR_PEAK * arc);
                // make clamps at capacity, so output past 20,000 stored is lost.
                be.energy.make(out);
                be.made = out;
            } else {
                be.made = 0;
            }

            // An empty box skips both cable feeding and neighbour pushes.
            if (be.energy.getEnergyStored() <= 0) return;

            // Cable feeding runs once per five ticks, offset by position like link.
            if ((level.getGameTime() + pos.asLong()) % 5 == 0) be.feedCables(level, pos);

            // push energy into adjacent receivers
            for (Direction d : Direction.values()) {
                // Each neighbour is asked for its capability on the face that touches this box.
                net.neoforged.neoforge.energy.IEnergyStorage dev = level.getCapability(
                        Capabilities.EnergyStorage.BLOCK, pos.relative(d), d.getOpposite());
                if (dev == null || !dev.canReceive()) continue;
                // Each neighbour may take up to PUSH per tick; the loop returns as soon as the
                // buffer is empty.
                int sent = dev.receiveEnergy(Math.min(PUSH, be.energy.getEnergyStored()), false);
                if (sent > 0) be.energy.drain(sent);
                if (be.energy.getEnergyStored() <= 0) return;
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.saveAdditional(tag, reg);
            // Energy is always written, looks only when present; loading treats a missing list as
            // none.
            tag.putInt("energy", energy.getEnergyStored());
            if (!unitLooks.isEmpty()) {
                net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
                for (String s : unitLooks) l.add(net.minecraft.nbt.StringTag.valueOf(s));
                tag.put("looks", l);
            }
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.loadAdditional(tag, reg);
            // set clamps against capacity(), which reads the block state this entity was loaded
            // with.
            energy.set(tag.getInt("energy"));
            // Cleared first so a reload does not append to looks already held.
            unitLooks.clear();
            if (tag.contains("looks")) {
                // Type 8 is the NBT string tag, matching the StringTag entries saved above.
                net.minecraft.nbt.ListTag l = tag.getList("looks", 8);
                for (int i = 0; i < l.size(); i++) unitLooks.add(l.getString(i));
            }
        }

        /**
         * Energy buffer whose limit follows the owning entity: getMaxEnergyStored supersedes the
         * capacity given to super, while PUSH caps each receive and extract call.
         */
        public class Storage extends EnergyStorage {
            Storage() {
                super(UPS_CAPACITY, PUSH, PUSH);
            }

            @Override
            public int getMaxEnergyStored() {
                return capacity();
            }

            @Override
            public boolean canReceive() {
                // Solar panels report they cannot receive, so cable feeding and neighbour pushes
                // pass them by.
                return !solar();
            }

            @Override
            public int receiveEnergy(int toReceive, boolean simulate) {
                if (solar()) return 0;
                // Takes the least of free room, maxReceive and the request; e.g. 149,000 stored of
                // 150,000 and a 2,000 offer accepts 1,000.
                int n = Math.min(getMaxEnergyStored() - energy, Math.min(maxReceive, toReceive));
                if (!simulate && n > 0) {
                    energy += n;
                    setChanged();
                }
                return n;
            }

            @Override
            public int extractEnergy(int toExtract, boolean simulate) {
                // Gives the least of what is stored, maxExtract and the request.
                int n = Math.min(energy, Math.min(maxExtract, toExtract));
                if (!simulate && n > 0) {
                    energy -= n;
                    setChanged();
                }
                return n;
            }

            void make(int n) {
                energy = Math.min(getMaxEnergyStored(), energy + n);
                setChanged();
            }

            void set(int v) {
                // Clamps to 0..capacity and does not mark the entity changed; add and drain call
                // this and then mark it.
                energy = Math.max(0, Math.min(getMaxEnergyStored(), v));
            }

            void add(int v) {
                set(energy + v);
                setChanged();
            }

            void drain(int v) {
                set(energy - v);
                setChanged();
            }
        }
    }
}
