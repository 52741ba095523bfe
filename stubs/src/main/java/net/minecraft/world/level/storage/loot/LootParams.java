// Stand-in for Minecraft's LootParams (net.minecraft.world.level.storage.loot): what a block's drops are asked with.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LootParams {
    /** Host side: the level, position, block entity, breaker and tool of a block's drops. */
    public static class Builder {
        private final ServerLevel level;
        public BlockPos pos;
        @Nullable public BlockEntity blockEntity;
        @Nullable public Entity entity;
        public ItemStack tool = ItemStack.EMPTY;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }

        /** Host side: fills the block-drop parameters in one call. */
        public Builder block(BlockPos pos, @Nullable BlockEntity be, @Nullable Entity entity, ItemStack tool) {
            this.pos = pos;
            this.blockEntity = be;
            this.entity = entity;
            this.tool = tool;
            return this;
        }
    }
}
