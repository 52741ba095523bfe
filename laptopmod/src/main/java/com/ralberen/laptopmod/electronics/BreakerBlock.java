package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceNet;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A circuit breaker between cables. Closed it conducts like a cable; once a second it checks the
 * current on its line ({@link ElectricNet#stats}) and trips open when that is over its rating,
 * cutting the line. Right-click closes it again (or opens it by hand).
 */
public class BreakerBlock extends Block implements CableDevice {
    /** True while the breaker conducts. */
    public static final BooleanProperty CLOSED = BooleanProperty.create("closed");
    /** Ticks between current checks. */
    private static final int CHECK_TICKS = 20;

    /** Rated current in amps. */
    public final int amps;

    public BreakerBlock(BlockBehaviour.Properties properties, int amps) {
        super(properties);
        this.amps = amps;
        registerDefaultState(stateDefinition.any().setValue(CLOSED, true));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec rebuilds the block with this breaker's rating.
        return simpleCodec(p -> new BreakerBlock(p, amps));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CLOSED);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // Opening or closing changes the line, though the block stays the same.
        if (oldState.is(this) && oldState.getValue(CLOSED) != state.getValue(CLOSED)) DeviceNet.changed(level);
        else DeviceNet.changed(level, oldState, state);
        // A closed breaker watches its line.
        if (!level.isClientSide && state.getValue(CLOSED) && !level.getBlockTicks().hasScheduledTick(pos, this))
            level.scheduleTick(pos, this, CHECK_TICKS);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        DeviceNet.changed(level, state, newState);
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // An open breaker stops checking until it is closed again.
        if (!state.getValue(CLOSED)) return;
        // The line's current from the last second's load of its power boxes.
        if (ElectricNet.stats(level, pos).amps() > amps) {
            level.setBlock(pos, state.setValue(CLOSED, false), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 1f, 1.4f);
            return;
        }
        level.scheduleTick(pos, this, CHECK_TICKS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            boolean closed = !state.getValue(CLOSED);
            level.setBlock(pos, state.setValue(CLOSED, closed), Block.UPDATE_ALL);
            level.playSound(null, pos, closed ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 1f, 1.4f);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
