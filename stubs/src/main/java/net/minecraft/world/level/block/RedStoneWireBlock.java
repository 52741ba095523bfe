// Stand-in for Minecraft's RedStoneWireBlock (net.minecraft.world.level.block): dust carrying power 0-15, one
// less per block (simplified: power comes from the strongest neighbouring source or wire).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unlike vanilla dust, this stub has no north/east/south/west connection properties and no
 * canSurvive check, so it needs no block beneath it and its shape stays a flat slab.
 */
public class RedStoneWireBlock extends Block {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);
    private boolean shouldSignal = true;

    public RedStoneWireBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWER, 0));
    }

    @Override protected MapCodec<? extends Block> codec() { return simpleCodec(RedStoneWireBlock::new); }
    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return SHAPE; }
    @Override protected boolean isSignalSource(BlockState state) { return shouldSignal; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        // Vanilla also gives 0 toward a side the dust is not connected to; here every side but
        // DOWN gets the power.
        return shouldSignal && dir != Direction.DOWN ? state.getValue(POWER) : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
        // Vanilla's strong power matches its weak power on every connected side; here only the
        // block below gets it.
        return shouldSignal && dir == Direction.UP ? state.getValue(POWER) : 0;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        if (!old.is(this) && !level.isClientSide()) updatePower(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moved) {
        if (!level.isClientSide()) updatePower(level, pos, state);
    }

    private void updatePower(Level level, BlockPos pos, BlockState state) {
        shouldSignal = false;
        int power = level.getBestNeighborSignal(pos);
        shouldSignal = true;
        // Vanilla also reads wire one block up or down on each side; only same-height wire counts
        // here.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState n = level.getBlockState(pos.relative(d));
            if (n.is(this)) power = Math.max(power, n.getValue(POWER) - 1);
        }
        power = Math.max(0, Math.min(15, power));
        if (state.getValue(POWER) != power && level.getBlockState(pos) == state) {
            level.setBlock(pos, state.setValue(POWER, power), UPDATE_CLIENTS);
            level.updateNeighborsAt(pos, this);
            for (Direction d : Direction.values()) level.updateNeighborsAt(pos.relative(d), this);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(POWER); }
}
