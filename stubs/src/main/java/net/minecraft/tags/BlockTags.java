// Stand-in for Minecraft's BlockTags (net.minecraft.tags): the block tags the mod and the stand-in's pickaxe name.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * This stub declares only these five block tag keys, unlike Minecraft's BlockTags, which declares
 * many more.
 */
public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> CAMPFIRES = vanilla("campfires");
    public static final TagKey<Block> CROPS = vanilla("crops");
    public static final TagKey<Block> FIRE = vanilla("fire");
    public static final TagKey<Block> ICE = vanilla("ice");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = vanilla("mineable/pickaxe");

    private static TagKey<Block> vanilla(String path) { return create(ResourceLocation.withDefaultNamespace(path)); }

    public static TagKey<Block> create(ResourceLocation id) { return TagKey.create(Registries.BLOCK, id); }
}
