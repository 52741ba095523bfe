/*
 * Horizontally facing block whose box is given once in pixels for north facing and turned into
 * four precomputed shapes, one per direction, indexed by each direction's 2D data value. Placement
 * turns its front toward the player. Placing, replacing or removing it passes the old and new
 * states to DeviceNet.changed. The codec's form uses a full 16-pixel cube.
 */
package com.ralberen.laptopmod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** 방향만 잡는 단순 블록 */
public class DeviceBlock extends HorizontalDirectionalBlock {
	public static final MapCodec<DeviceBlock> CODEC = simpleCodec(
			p -> new DeviceBlock(p, 0, 0, 0, 16, 16, 16));

	/**
	 * Indexed by get2DDataValue, filled once in the constructor.
	 */
	private final VoxelShape[] shapes = new VoxelShape[4];

	public DeviceBlock(Properties properties, double x1, double y1, double z1, double x2, double y2, double z2) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
		// The box is given in pixels (0 to 16) for a NORTH facing.
		// 北 기준을 90도씩 돌려 네 면의 바운딩 박스를 만든다
		int[] order = {Direction.NORTH.get2DDataValue(), Direction.EAST.get2DDataValue(),
				Direction.SOUTH.get2DDataValue(), Direction.WEST.get2DDataValue()};
		double ax = x1, az = z1, bx = x2, bz = z2; // 北(=z 작은 쪽) 기준 좌표
		for (int step = 0; step < 4; step++) {
			shapes[order[step]] = Block.box(ax, y1, az, bx, y2, bz);
			// 한 칸씩 시계방향 회전: (x,z) → (16-z, x)
			double nax = 16 - bz, nbx = 16 - az, naz = ax, nbz = bx;
			ax = nax; bx = nbx; az = naz; bz = nbz;
		}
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
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Shape lookup is a plain array read by facing, with no per-call rotation.
		return shapes[state.getValue(FACING).get2DDataValue()];
	}

	// Placing or breaking a device forgets the remembered cable networks at once (networkCacheTicks).
	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Called after the parent's handling with the old and new states.
		DeviceNet.changed(level, oldState, state);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// Called before the parent's removal handling, with the state being removed and its
		// replacement.
		DeviceNet.changed(level, state, newState);
		super.onRemove(state, level, pos, newState, movedByPiston);
	}
}
