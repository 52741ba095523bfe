// Stand-in for Minecraft's Fluid (net.minecraft.world.level.material): a fluid kind (empty, water, lava; source or
// flowing), with the block that holds it.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final boolean source;
    private final Supplier<Fluid> sourceFluid;
    private final Supplier<Fluid> flowingFluid;
    private final Supplier<BlockState> legacyBlock;
    private final FluidState defaultState;
    private final FluidState[] flowing = new FluidState[16];

    /**
     * Host side: {@code sourceFluid}/{@code flowingFluid} are the two kinds of one fluid (both null for empty);
     * {@code legacyBlock} is the block holding its source (null: air).
     */
    public Fluid(boolean source, Supplier<Fluid> sourceFluid, Supplier<Fluid> flowingFluid, Supplier<BlockState> legacyBlock) {
        this.source = source;
        this.sourceFluid = sourceFluid;
        this.flowingFluid = flowingFluid;
        this.legacyBlock = legacyBlock;
        this.defaultState = new FluidState(this, source ? 8 : 0, false);
    }

    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSource(FluidState state) { return source; }
    public boolean isSame(Fluid other) { return this == other || sourceFluid != null && sourceFluid.get() == other.getSource(); }
    public Fluid getSource() { return sourceFluid == null ? this : sourceFluid.get(); }
    public Fluid getFlowing() { return flowingFluid == null ? this : flowingFluid.get(); }

    /** The flowing state with an amount 1-8 (falling fluid counts as 8). */
    public FluidState getFlowing(int amount, boolean falling) {
        Fluid f = getFlowing();
        int i = (falling ? 8 : 0) + Math.max(1, Math.min(8, amount)) - 1;
        if (f.flowing[i] == null) f.flowing[i] = new FluidState(f, Math.max(1, Math.min(8, amount)), falling);
        return f.flowing[i];
    }

    BlockState createLegacyBlock(FluidState state) {
        if (legacyBlock == null) return Blocks.AIR.defaultBlockState();
        BlockState block = legacyBlock.get();
        int level = state.isSource() ? 0 : state.isFalling() ? 8 : 8 - state.getAmount();
        return block.hasProperty(LiquidBlock.LEVEL) ? block.setValue(LiquidBlock.LEVEL, level) : block;
    }
}
