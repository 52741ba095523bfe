// Stand-in for Minecraft's WorldBorder (net.minecraft.world.level.border): the square edge of the world (the
// default border: 59,999,968 blocks wide, centred on 0,0).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final double HALF = 5.9999968E7 / 2;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > -HALF && pos.getX() < HALF && pos.getZ() + 1 > -HALF && pos.getZ() < HALF;
    }
}
