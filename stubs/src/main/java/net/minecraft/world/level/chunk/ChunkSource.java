// Stand-in for Minecraft's ChunkSource (net.minecraft.world.level.chunk): gives a level's loaded chunks.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    @Nullable
    public LevelChunk getChunkNow(int x, int z) { return level.hasChunk(x, z) ? new LevelChunk(level, new ChunkPos(x, z)) : null; }
}
