package com.ralberen.laptopmod.electronics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A flat logic chip lying on a block, like a repeater. FACING is the front, where the output
 * leaves; redstone comes in on the left, right and back. A change of input schedules an
 * evaluation {@link #DELAY} ticks later, which applies {@link #output} and updates the block in
 * front.
 */
public abstract class FlatLogicBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** Ticks from an input change to the new output. */
    public static final int DELAY = 2;
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 16);

    protected FlatLogicBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    /** The output points the way the player looks, away from them. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** Needs a sturdy block underneath. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below re-checks support; without it the chip turns to air.
        return direction == Direction.DOWN && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    // --- sides ---

    public static Direction left(BlockState state) {
        return state.getValue(FACING).getCounterClockWise();
    }

    public static Direction right(BlockState state) {
        return state.getValue(FACING).getClockWise();
    }

    public static Direction back(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    /** The redstone strength (0-15) arriving at {@code pos} from its neighbour on side {@code dir}. */
    public static int input(Level level, BlockPos pos, Direction dir) {
        BlockPos from = pos.relative(dir);
        int signal = level.getSignal(from, dir);
        if (signal >= 15) return signal;
        // Dust lying next to the chip counts with its own power, as it does for a repeater.
        BlockState state = level.getBlockState(from);
        return Math.max(signal, state.is(Blocks.REDSTONE_WIRE) ? state.getValue(RedStoneWireBlock.POWER) : 0);
    }

    /** Whether any redstone arrives from side {@code dir}. */
    public static boolean on(Level level, BlockPos pos, Direction dir) {
        return input(level, pos, dir) > 0;
    }

    // --- evaluation ---

    /** The state this chip should be in for its current inputs. */
    protected abstract BlockState output(BlockState state, Level level, BlockPos pos);

    /** The strength sent out of the front; full while POWERED. */
    protected int strength(BlockState state) {
        return state.getValue(POWERED) ? 15 : 0;
    }

    /** Tells the block in front, and the blocks around it, that the output changed. */
    protected void updateFront(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos front = pos.relative(facing);
        level.neighborChanged(front, this, pos);
        // The face pointing back at the chip is skipped.
        level.updateNeighborsAtExceptFromFacing(front, this, facing.getOpposite());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        // A new chip evaluates once, so it answers inputs that were there before it.
        if (!level.isClientSide && !oldState.is(this)) level.scheduleTick(pos, this, DELAY);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        // The block in front loses this chip's output.
        if (!moved && !state.is(newState.getBlock())) updateFront(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, block, from, moving);
        // Only an input change that would change the state is scheduled, and never twice.
        if (!level.isClientSide && !level.getBlockTicks().hasScheduledTick(pos, this)
                && output(state, level, pos) != state) {
            level.scheduleTick(pos, this, DELAY);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState next = output(state, level, pos);
        // States are shared per property combination, so reference inequality means a change.
        if (next != state) {
            // Only clients are told here; the front is updated by hand.
            level.setBlock(pos, next, Block.UPDATE_CLIENTS);
            updateFront(level, pos, next);
        }
    }

    // --- the output ---

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // side is the direction from the reading block toward this one, so the block in front
        // asks with the opposite of FACING.
        return side == state.getValue(FACING).getOpposite() ? strength(state) : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Strong power, so the output passes through a solid block in front.
        return getSignal(state, level, pos, side);
    }
}
