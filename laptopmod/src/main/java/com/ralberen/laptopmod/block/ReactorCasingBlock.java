package com.ralberen.laptopmod.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The shell of the fission reactor. Twenty-six casings (or reactor glass) around a reactor
 * generator form it ({@link GeneratorBlock}); cables conduct through the casing, and pipes on a
 * casing reach the reactor core's fuel slot and coolant tank ({@link #core}).
 */
public class ReactorCasingBlock extends Block {
    public static final MapCodec<ReactorCasingBlock> CODEC = simpleCodec(ReactorCasingBlock::new);

    public ReactorCasingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * The reactor core this casing belongs to: a reactor generator within the 3×3×3 around it, or
     * null when there is none.
     */
    @Nullable
    public static GeneratorBlock.GeneratorEntity core(Level level, BlockPos pos) {
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
            if (level.getBlockEntity(p) instanceof GeneratorBlock.GeneratorEntity g
                    && g.type() == GeneratorBlock.Type.REACTOR) return g;
        }
        return null;
    }

    // The casing conducts, so adding or removing one changes the cable network.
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
}
