/*
 * Fibre cable block that keeps six boolean side properties in step with which neighbours are fibre
 * or a FiberPort block. Placement works out all six sides at once, and a neighbour change
 * recomputes only the side that faces it. The outline is the centre cube plus one arm per
 * connected side, cached per instance by a 6-bit side mask. Placing and removing the block both
 * report the old and new states to DeviceNet.
 */
package com.ralberen.laptopmod.netinfra;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Thin fibre cable. Connects to other fibre and to any block implementing {@link FiberPort};
 * placing or removing it notifies the device network.
 */
public class FiberBlock extends Block {

    public static final MapCodec<FiberBlock> CODEC = simpleCodec(FiberBlock::new);
    /**
     * Uses the same BooleanProperty objects as CableBlock, so both cable kinds share side property
     * names.
     */
    private static final Map<Direction, BooleanProperty> SIDES = CableBlock.SIDES;
    /**
     * A 2×2×2-pixel cube at the block centre, spanning pixels 7 to 9 of 16.
     */
    private static final VoxelShape CORE = Block.box(7, 7, 7, 9, 9, 9);
    /**
     * Each arm runs from a face of the core out to the block edge, so the core plus an arm spans
     * the full 16 pixels on that axis.
     */
    private static final Map<Direction, VoxelShape> ARMS = Map.of(
            Direction.NORTH, Block.box(7, 7, 0, 9, 9, 7),  Direction.SOUTH, Block.box(7, 7, 9, 9, 9, 16),
            Direction.WEST,  Block.box(0, 7, 7, 7, 9, 9),  Direction.EAST,  Block.box(9, 7, 7, 16, 9, 9),
            Direction.DOWN,  Block.box(7, 0, 7, 9, 7, 9),  Direction.UP,    Block.box(7, 9, 7, 9, 16, 9));

    /** Shape cache indexed by a 6-bit mask of connected sides. */
    private final VoxelShape[] shapes = new VoxelShape[64];

    public FiberBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The super constructor has already built stateDefinition through
        // createBlockStateDefinition, so all six side properties exist on this state.
        BlockState state = stateDefinition.any();
        for (BooleanProperty p : SIDES.values()) state = state.setValue(p, false);
        registerDefaultState(state);
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Each direction's property must be registered here, because setValue elsewhere throws for
        // a property the state doesn't have.
        for (Direction d : Direction.values()) builder.add(SIDES.get(d));
    }

    /** What a fibre arm can plug into: other fibre, or any fibre port. */
    public static boolean plugsInto(BlockState neighbor) {
        // Checks the neighbour's block class. FiberPort is a marker implemented by block classes,
        // so any such block accepts an arm.
        return neighbor.getBlock() instanceof FiberBlock || neighbor.getBlock() instanceof FiberPort;
    }

    private BlockState connections(LevelReader level, BlockPos pos, BlockState state) {
        for (Direction d : Direction.values()) {
            // Each side is set from the block currently at the neighbouring position.
            state = state.setValue(SIDES.get(d), plugsInto(level.getBlockState(pos.relative(d))));
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connections(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the side facing the changed neighbour is recomputed; the other five keep their
        // values.
        return state.setValue(SIDES.get(direction), plugsInto(neighborState));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int key = 0;
        // Bits follow get3DDataValue (DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5). With UP and
        // NORTH connected, key = 2 | 4 = 6.
        for (Direction d : Direction.values()) if (state.getValue(SIDES.get(d))) key |= 1 << d.get3DDataValue();
        VoxelShape shape = shapes[key];
        // Each mask's shape is built on first use and then reused from the 64-slot array.
        if (shape == null) {
            shape = CORE;
            for (Direction d : Direction.values()) {
                if ((key & (1 << d.get3DDataValue())) != 0) shape = Shapes.or(shape, ARMS.get(d));
            }
            shapes[key] = shape;
        }
        return shape;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Runs after the base placement handling, passing both the previous and the new state.
        DeviceNet.changed(level, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The outgoing state is reported before the base removal handling runs.
        DeviceNet.changed(level, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
