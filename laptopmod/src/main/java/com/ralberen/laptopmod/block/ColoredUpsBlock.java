/*
 * UPS-kind power box block with a horizontal FACING property, defaulting to north and set on
 * placement to face the placing player. Its codec rebuilds it from block properties alone, always
 * with the UPS kind.
 */
package com.ralberen.laptopmod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** 방향을 가진 색 UPS 블록 */
public class ColoredUpsBlock extends PowerBoxBlock {
	public static final MapCodec<ColoredUpsBlock> CODEC = simpleCodec(ColoredUpsBlock::new);

	public ColoredUpsBlock(Properties properties) {
		super(properties, Kind.UPS);
		registerDefaultState(stateDefinition.any()
				.setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<ColoredUpsBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(HorizontalDirectionalBlock.FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The opposite of the player's horizontal look direction, so the front faces the player.
		return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING,
				context.getHorizontalDirection().getOpposite());
	}
}
