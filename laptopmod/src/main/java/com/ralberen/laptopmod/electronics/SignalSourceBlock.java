/*
 * Adds bench instruments whose kind is fixed per block instance. A server ticker advances the
 * entity's phase and computes an output level, writing it into the LEVEL state property only when
 * it changes. The redstone signal methods read LEVEL from the state, and only toward the output
 * side. Player settings reach the entity through set(), which clamps them; saving writes them to
 * NBT and loading passes them through set() again.
 */
package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.registry.ModElectronics;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bench instruments: a signal generator driving one redstone output with a
 * square wave (period/duty/amplitude), and a bench supply holding a constant
 * level. Neighbors in front are notified only when the output level changes.
 */
public class SignalSourceBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public enum Kind { GENERATOR, SUPPLY }

    /**
     * The level currently emitted, kept in the block state so the signal methods can read it
     * without the entity.
     */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    private static final VoxelShape SHAPE = Block.box(1, 0, 2, 15, 9, 14);

    public final Kind kind;

    public SignalSourceBlock(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LEVEL, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block with this instance's kind.
        return simpleCodec(p -> new SignalSourceBlock(p, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LEVEL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * The output side is the reverse of FACING; facing north outputs to the south.
     */
    public static Direction output(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // side is the direction from the querying neighbour to this block. With output south, the
        // south neighbour asks with side north and gets LEVEL; every other side gets 0.
        return side == output(state).getOpposite() ? state.getValue(LEVEL) : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The direct signal equals the weak one, so the block on the output side is strongly
        // powered and passes the level on.
        return getSignal(state, level, pos, side);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the server ticks, so LEVEL changes only on the server and reaches clients through
        // the block update.
        if (!level.isClientSide && type == ModElectronics.SIGNAL_SOURCE_BE.get()) {
            return (l, p, s, be) -> ((Entity) be).tick();
        }
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof Entity be) {
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new SignalSourceMenu(id, inv, pos, kind, be),
                    Component.translatable("container.laptopmod."
                            + (kind == Kind.GENERATOR ? "signal_generator" : "bench_supply"))),
                    buf -> {
                        // Position first, then kind ordinal; anything reading this buffer must
                        // take them in that order.
                        buf.writeBlockPos(pos);
                        buf.writeVarInt(kind.ordinal());
                    });
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Square wave period ticks (20 t/s), duty %, amplitude, and the steady
     *  supply level — all player-dialed through the paired menu. */
    public static class Entity extends BlockEntity {
        public int period = 20;
        public int duty = 50;
        public int amplitude = 15;
        public int supply = 15;
        /**
         * Counts ticks within one cycle, from 0 to period-1.
         */
        private int phase;

        public Entity(BlockPos pos, BlockState state) {
            super(ModElectronics.SIGNAL_SOURCE_BE.get(), pos, state);
        }

        public Kind kind() {
            // Falls back to GENERATOR if the block at this position is not a SignalSourceBlock.
            return getBlockState().getBlock() instanceof SignalSourceBlock b
                    ? b.kind : Kind.GENERATOR;
        }

        public int level() {
            if (kind() == Kind.SUPPLY) {
                return supply;
            }
            // High time is clamped to between 1 and period-1 ticks, so each cycle has at least one
            // high and one low tick. Period 20 at duty 50 gives 10; period 2 at duty 5 gives 0,
            // raised to 1; period 3 at duty 95 gives 2.
            int high = Math.max(1, Math.min(period - 1, period * duty / 100));
            return phase < high ? amplitude : 0;
        }

        void tick() {
            // The phase moves before the level is read; the floor of 2 keeps the modulus nonzero
            // even if period was set below 2 without set().
            phase = (phase + 1) % Math.max(2, period);
            int out = level();
            BlockState state = getBlockState();
            // Nothing happens when the level is unchanged, so a steady supply causes no updates.
            if (state.getValue(SignalSourceBlock.LEVEL) != out) {
                // Flag 2 sends the change to clients without a neighbour update, so the
                // output-side block and its surroundings are notified by hand below.
                level.setBlock(worldPosition, state.setValue(SignalSourceBlock.LEVEL, out), 2);
                BlockPos front = worldPosition.relative(output(state));
                level.neighborChanged(front, state.getBlock(), worldPosition);
                // Notifies the neighbours of the output-side block, except the one back toward
                // this block, so things beyond it see the strong power change.
                level.updateNeighborsAtExceptFromFacing(front, state.getBlock(), output(state).getOpposite());
            }
        }

        /**
         * Clamps every setting: period 2 to 200, duty 5 to 95, amplitude 1 to 15, supply 0 to 15.
         * For example, period 500 becomes 200 and amplitude 0 becomes 1.
         */
        public void set(int period, int duty, int amplitude, int supply) {
            this.period = Math.max(2, Math.min(200, period));
            this.duty = Math.max(5, Math.min(95, duty));
            this.amplitude = Math.max(1, Math.min(15, amplitude));
            this.supply = Math.max(0, Math.min(15, supply));
            setChanged();
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("period", period);
            tag.putInt("duty", duty);
            tag.putInt("amplitude", amplitude);
            tag.putInt("supply", supply);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // Settings load only when "period" is present. They pass through set(), so stored
            // values are clamped again; a missing key reads as 0 and clamps, e.g. duty to 5 and
            // amplitude to 1.
            if (tag.contains("period")) {
                set(tag.getInt("period"), tag.getInt("duty"), tag.getInt("amplitude"), tag.getInt("supply"));
            }
        }
    }
}
