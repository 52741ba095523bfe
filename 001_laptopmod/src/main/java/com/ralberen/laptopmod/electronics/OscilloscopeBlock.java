/*
 * Adds a horizontally facing probe block whose entity records redstone inputs on the server. Each
 * server tick, the entity reads the three faces returned by probes() through FlatLogicBlock.input
 * and writes one byte per channel into a shared ring buffer. A right-click opens an
 * OscilloscopeMenu tied to that entity and sends the block position to the client. The menu then
 * pulls chronological copies through ordered(). probes() fixes the channel order that both
 * sampling and display rely on.
 */
package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.registry.ModElectronics;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Three-channel timing probe: reads the inputs on its three non-front faces
 * into a server-side ring buffer every tick and streams the ordered samples
 * to viewers while the sweep runs — HOLD (the menu button) freezes the
 * picture.
 */
public class OscilloscopeBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<OscilloscopeBlock> CODEC = simpleCodec(OscilloscopeBlock::new);
    /**
     * Box bounds are in sixteenths of a block: x 1 to 15, y 0 to 11, z 2 to 14.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 2, 15, 11, 14);

    public OscilloscopeBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the reverse of the placer's look direction, so the front points back at the
        // player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Probed faces matching the trace order: channel A, B, C. */
    public static Direction[] probes(BlockState state) {
        // For example, facing north gives channel A south, channel B east (clockwise of north) and
        // channel C west.
        Direction facing = state.getValue(FACING);
        return new Direction[]{facing.getOpposite(), facing.getClockWise(),
                facing.getCounterClockWise()};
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
        // Only the server gets a ticker, and only for the oscilloscope entity type, so clients
        // never sample.
        if (!level.isClientSide && type == ModElectronics.OSCILLOSCOPE_BE.get()) {
            return (l, p, s, be) -> ((Entity) be).sample();
        }
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The menu opens only on the server; the extra-data callback writes the position for the
        // client-side menu to read.
        if (player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof Entity be) {
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new OscilloscopeMenu(id, inv, pos, be),
                    Component.translatable("container.laptopmod.oscilloscope")),
                    buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Ring buffer of the last 160 ticks per channel (8 seconds at 20 t/s).
     *  Samples are kept server-side. */
    public static class Entity extends BlockEntity {
        /**
         * 160 samples at 20 ticks per second cover 8 seconds.
         */
        public static final int SAMPLES = 160;
        public static final int CHANNELS = 3;

        /**
         * Channel-major layout: channel c occupies indices c*160 through c*160+159, and head is
         * the next slot written, shared by all three channels.
         */
        final byte[] samples = new byte[CHANNELS * SAMPLES];
        int head;

        public Entity(BlockPos pos, BlockState state) {
            super(ModElectronics.OSCILLOSCOPE_BE.get(), pos, state);
        }

        void sample() {
            Direction[] probes = probes(getBlockState());
            for (int c = 0; c < CHANNELS; c++) {
                // All three channels are written at the same head, so their samples stay aligned
                // in time.
                samples[c * SAMPLES + head] = (byte) FlatLogicBlock.input(level, worldPosition, probes[c]);
            }
            // head wraps from 159 back to 0, overwriting the oldest sample.
            head = (head + 1) % SAMPLES;
        }

        /** Samples oldest-first, channel-major, ready for the viewer. */
        public byte[] ordered() {
            // A fresh array is returned on each call, so later ticks do not change what a caller
            // already holds.
            byte[] out = new byte[CHANNELS * SAMPLES];
            for (int c = 0; c < CHANNELS; c++) {
                for (int i = 0; i < SAMPLES; i++) {
                    // Reading starts at head, the oldest slot. With head = 10, i = 0 reads slot
                    // 10, i = 149 reads slot 159, i = 150 reads slot 0, and i = 159 reads slot 9,
                    // the newest.
                    out[c * SAMPLES + i] = samples[c * SAMPLES + (head + i) % SAMPLES];
                }
            }
            return out;
        }
    }
}
