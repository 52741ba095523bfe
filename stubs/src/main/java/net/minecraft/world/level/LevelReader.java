// Stand-in for Minecraft's LevelReader (net.minecraft.world.level): read access to a level's blocks, chunks,
// biome, light and sky.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    LevelChunk getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    int getSeaLevel();

    /** Y just above the column's top block (the minimum build height for an empty column). */
    int getHeight(Heightmap.Types type, int x, int z);

    boolean canSeeSky(BlockPos pos);

    int getMaxLocalRawBrightness(BlockPos pos);
}
