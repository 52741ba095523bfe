// Stand-in for Jade's BlockAccessor (snownee.jade.api): the looked-at block, its entity and the server data tag.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAccessor {
    Level getLevel();

    BlockState getBlockState();

    Block getBlock();

    BlockEntity getBlockEntity();

    /** What the server data providers wrote (empty before any arrived). */
    CompoundTag getServerData();
}
