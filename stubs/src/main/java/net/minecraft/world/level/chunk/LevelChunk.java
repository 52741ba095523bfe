// Stand-in for Minecraft's LevelChunk (net.minecraft.world.level.chunk): a 16x16 column of a level, a view over
// the level's storage.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** The block entities in this column, by position (a live, read-only view). */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(level.chunkBlockEntities(pos.x, pos.z));
    }

    @Override @Nullable public BlockEntity getBlockEntity(BlockPos p) { return level.getBlockEntity(p); }
    @Override public BlockState getBlockState(BlockPos p) { return level.getBlockState(p); }
}
