// Stand-in for Minecraft's Fluids (net.minecraft.world.level.material): the vanilla fluids, registered by id.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers the empty fluid and the source and flowing kinds of water and lava under their ids,
 * each linked through suppliers to its pair and block.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false, null, null, null));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER.defaultBlockState()));
    public static final Fluid WATER = register("water", new Fluid(true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, () -> Blocks.WATER.defaultBlockState()));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA.defaultBlockState()));
    public static final Fluid LAVA = register("lava", new Fluid(true, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, () -> Blocks.LAVA.defaultBlockState()));

    private static Fluid register(String id, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, id, fluid); }

    private Fluids() {}
}
