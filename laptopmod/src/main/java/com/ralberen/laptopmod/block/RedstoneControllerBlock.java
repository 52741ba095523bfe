package com.ralberen.laptopmod.block;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A nameable redstone source switched from outside: by a computer's devices app or console, a
 * smart-home hub rule or a microcontroller script ({@link #set}). While POWERED it gives full
 * power on every side.
 */
public class RedstoneControllerBlock extends DeviceBlock implements EntityBlock, CableDevice {
    public static final MapCodec<RedstoneControllerBlock> CODEC = simpleCodec(RedstoneControllerBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public RedstoneControllerBlock(Properties properties) {
        super(properties, 2, 0, 2, 14, 6, 14);
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWERED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The plain named device: the controller keeps nothing but its name.
        return new NamedDeviceEntity(pos, state);
    }

    /**
     * Switches the controller at {@code pos}. Returns whether there was one to switch.
     */
    public static boolean set(Level level, BlockPos pos, boolean on) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof RedstoneControllerBlock)) return false;
        // Only a real change writes the block, which also updates the neighbours it powers.
        if (state.getValue(POWERED) != on) {
            level.setBlock(pos, state.setValue(POWERED, on), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.3F, on ? 0.9F : 0.7F);
        }
        return true;
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return state.getValue(POWERED) ? 15 : 0;
    }
}
