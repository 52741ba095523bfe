// Stand-in for Minecraft's LiquidBlock (net.minecraft.world.level.block): a block holding a fluid; LEVEL 0 is the
// source, 1-7 flowing (amount 8-LEVEL), 8+ falling. The stand-in does not make fluids flow.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    private final Fluid fluid;

    /**
     * Vanilla's constructor takes a FlowingFluid, while this one accepts any Fluid.
     */
    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
        registerDefaultState(defaultBlockState().setValue(LEVEL, 0));
    }

    /**
     * Vanilla's codec also encodes the fluid; this one keeps the fluid of the block that built the
     * codec.
     */
    @Override protected MapCodec<? extends Block> codec() { return simpleCodec(p -> new LiquidBlock(fluid, p)); }

    @Override
    protected FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        return level == 0 ? fluid.defaultFluidState() : fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.empty(); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LEVEL); }
}
