package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceNet;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A step-up transformer placed in a cable line. It conducts like a cable, and a line that holds
 * one runs at {@link ElectricNet#HIGH_VOLTS} instead of {@link ElectricNet#LINE_VOLTS}, so the
 * same watts draw fewer amps.
 */
public class TransformerBlock extends Block implements CableDevice {
    public static final MapCodec<TransformerBlock> CODEC = simpleCodec(TransformerBlock::new);

    public TransformerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    // The transformer is part of the line, so adding or removing one changes it.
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
