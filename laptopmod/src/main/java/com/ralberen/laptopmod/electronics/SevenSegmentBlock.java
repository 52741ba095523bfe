/*
 * Shows the redstone strength arriving at its back face as a digit. output() derives the state
 * from that input, setting DIGIT to the strength and POWERED to whether it is above zero. The
 * block reports itself as no signal source and returns 0 on every side, so it never drives
 * neighbours.
 */
package com.ralberen.laptopmod.electronics;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Seven-segment digit: shows the signal strength read on its back face as
 * DIGIT, lit while that signal is nonzero. It emits no redstone itself.
 */
public class SevenSegmentBlock extends FlatLogicBlock {
    /**
     * Range 0 to 15 matches redstone strength, so any input maps straight to a digit.
     */
    public static final IntegerProperty DIGIT = IntegerProperty.create("digit", 0, 15);

    public SevenSegmentBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false)
                .setValue(DIGIT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(SevenSegmentBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties, including FACING and POWERED used in the constructor, must be
        // kept before DIGIT is added.
        super.createBlockStateDefinition(builder);
        builder.add(DIGIT);
    }

    @Override
    protected BlockState output(BlockState state, Level level, BlockPos pos) {
        // For example, a back signal of 7 gives DIGIT 7, lit; a signal of 0 gives DIGIT 0, unlit.
        int s = input(level, pos, back(state));
        return state.setValue(DIGIT, s).setValue(POWERED, s > 0);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos,
                            Direction side) {
        return 0;
    }
}
