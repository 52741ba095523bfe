/*
 * Each evaluation in output compares the back input with the CLOCK bit saved by the previous
 * evaluation to spot a rising edge, then stores the new count, POWERED and that input back into
 * the block state. No other field holds state, and strength reports the stored count.
 */
package com.ralberen.laptopmod.electronics;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A 4-bit up-counter: each rising edge on the back input adds one (wrapping from 15
 * to 0), and power on either side resets it to 0. POWERED = count > 0, and a
 * comparator reads the count directly (0–15).
 */
public class CounterBlock extends FlatLogicBlock {
    public static final IntegerProperty COUNT = IntegerProperty.create("count", 0, 15);

    public CounterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false)
                .setValue(COUNT, 0)
                .setValue(GateBlock.CLOCK, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(CounterBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // CLOCK is borrowed from GateBlock to remember the last back input; without it, every
        // evaluation with the input held high would count again.
        builder.add(COUNT, GateBlock.CLOCK);
    }

    @Override
    protected BlockState output(BlockState state, Level level, BlockPos pos) {
        boolean clk = on(level, pos, back(state));
        boolean reset = on(level, pos, left(state)) || on(level, pos, right(state));
        int n = state.getValue(COUNT);
        // Reset is tested first, so a powered side wins over a rising edge arriving at the same
        // moment.
        if (reset) {
            n = 0;
        } else if (clk && !state.getValue(GateBlock.CLOCK)) {
            // Addition binds tighter than the mask, so this is (n + 1) & 0xF: 15 + 1 = 16, and 16
            // & 15 = 0.
            n = n + 1 & 0xF;
        }
        // CLOCK is saved even during reset, so releasing reset while the back input is still high
        // adds nothing.
        return state.setValue(COUNT, n)
                .setValue(POWERED, n > 0)
                .setValue(GateBlock.CLOCK, clk);
    }

    /** Comparator readout: the count itself, not just on/off. */
    @Override
    protected int strength(BlockState state) {
        return state.getValue(COUNT);
    }
}
