// Stand-in for Minecraft's LootParams (net.minecraft.world.level.storage.loot): what a block's drops are asked with.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LootParams {
    /** Host side: the level and block entity of a block's drops (the stand-in's loot tables ask for nothing more). */
    public static class Builder {
        private final ServerLevel level;
        @Nullable public BlockEntity blockEntity;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }

        /** Host side: the block entity of the block whose drops are asked for. */
        public Builder withBlockEntity(@Nullable BlockEntity be) {
            this.blockEntity = be;
            return this;
        }
    }
}
