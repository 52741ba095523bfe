/*
 * Keeps a rolling record of the input levels on three neighbouring sides of a facing block, so a
 * screen can draw them as a trace. The server-only ticker calls sample() every tick, which writes
 * each probe's reading at the shared head index and advances it. Every tenth tick it asks the
 * level to resend the block; getUpdateTag then carries the history, already put in time order by
 * ordered(), under the "scope" key. On the receiving side loadAdditional keeps a correctly sized
 * array as shown. Right-clicking on the server opens OscilloscopeMenu bound to this entity.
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
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Oscilloscope — 3 probes in (back / right side / left side).
 * It samples its three neighbours every tick into a rolling history; right-click
 * opens a live scrolling trace of all three channels.
 *
 * <p>Read-only: it never drives the grid. The sampling lives in the
 * {@link Entity}.
 */
public class OscilloscopeBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<OscilloscopeBlock> CODEC = simpleCodec(OscilloscopeBlock::new);
    /**
     * Measured in sixteenths of a block: 1 to 15 across x, 0 to 11 high, 2 to 14 across z. The
     * shape is the same whatever the facing.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 2, 15, 11, 14); // low desk bench

    public OscilloscopeBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the player who places it. For example, a player looking
        // north gives FACING south, so the back probe points north, away from the player.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING,
                context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** The three probe directions: back, right side, left side. */
    public static Direction[] probes(BlockState state) {
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // The array order fixes the channel numbers that sample() uses as c. For FACING north this
        // gives south, east and west.
        return new Direction[] {
                facing.getOpposite(), // back: channel 0
                facing.getClockWise(), // right side: channel 1
                facing.getCounterClockWise(), // left side: channel 2
        };
    }

    // ---- Block entity ---------------------------------------------------------

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means sampling runs only on the server. The type check is
        // what makes the cast to Entity in the lambda below hold.
        if (level.isClientSide || type != ModElectronics.OSCILLOSCOPE_BE.get()) return null;
        return (lvl, pos, st, entity) -> ((Entity) entity).sample();
    }

    // ---- Interaction ----------------------------------------------------------

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.sidedSuccess(level.isClientSide);
        if (level.getBlockEntity(pos) instanceof Entity be) {
            // The block position is also written into the open-menu buffer, so the client side of
            // the menu can locate the block.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new OscilloscopeMenu(id, inv, pos, be),
                    Component.translatable("container.laptopmod.oscilloscope")),
                    buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Samples the three probes each tick into a rolling 160-deep history. */
    public static class Entity extends BlockEntity {
        public static final int SAMPLES = 160; // per channel
        public static final int CHANNELS = 3;

        /**
         * Channel c owns the slice from c*SAMPLES to c*SAMPLES+159. All channels share one head
         * index, which is the next slot to write and therefore also holds the oldest sample.
         */
        final byte[] samples = new byte[SAMPLES * CHANNELS];
        int head;
        private byte[] shown; // client mirror; null until synced
        private static final int SYNC_TICKS = 10;

        public Entity(BlockPos pos, BlockState state) {
            super(ModElectronics.OSCILLOSCOPE_BE.get(), pos, state);
        }

        void sample() {
            Direction[] dirs = probes(getBlockState());
            for (int c = 0; c < CHANNELS; c++) {
                samples[c * SAMPLES + head] = (byte) FlatLogicBlock.input(level, worldPosition, dirs[c]);
            }
            // Head cycles through 0 to 159. After the write at slot 159 it wraps to 0 and starts
            // overwriting the oldest data.
            head = (head + 1) % SAMPLES;
            // Push the rolling trace to clients every SYNC_TICKS ticks (~2/s).
            if (head % SYNC_TICKS == 0 && level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
            }
        }

        /** The trace last synced from the server; null until synced. */
        public byte[] shown() { return shown; }

        // Sync the trace so remote/far screens draw it.
        @Override public CompoundTag getUpdateTag(HolderLookup.Provider reg) {
            CompoundTag tag = super.getUpdateTag(reg);
            // Sending the history already in time order means the receiver never needs head to
            // draw it.
            tag.putByteArray("scope", ordered());
            return tag;
        }

        @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }

        @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.loadAdditional(tag, reg);
            if (tag.contains("scope")) {
                byte[] v = tag.getByteArray("scope");
                // Any array that is not exactly 480 bytes leaves the previously shown trace in
                // place.
                if (v.length == SAMPLES * CHANNELS) shown = v; // ignore malformed
            }
        }

        /** The history unrolled to chronological order per channel, for drawing. */
        public byte[] ordered() {
            byte[] out = new byte[SAMPLES * CHANNELS];
            for (int c = 0; c < CHANNELS; c++) {
                for (int i = 0; i < SAMPLES; i++) {
                    // Worked example with head = 5: i = 0 reads slot 5, the oldest sample. i = 154
                    // reads slot 159, i = 155 wraps to slot 0, and i = 159 reads slot 4, the
                    // newest sample.
                    out[c * SAMPLES + i] = samples[c * SAMPLES + (head + i) % SAMPLES];
                }
            }
            return out;
        }
    }
}
