// Stand-in for Minecraft's FluidState (net.minecraft.world.level.material): the fluid in a block, with its amount.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds amount and falling itself, where Minecraft's FluidState is a state holder with level and
 * falling properties.
 */
public final class FluidState {
    private final Fluid fluid;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid fluid, int amount, boolean falling) {
        this.fluid = fluid;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() { return fluid; }
    public int getAmount() { return amount; }
    public boolean isFalling() { return falling; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return fluid.isSource(this); }
    public boolean is(TagKey<Fluid> tag) { return HostTags.contains(tag, BuiltInRegistries.FLUID.getKey(fluid)); }
    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }
}
