// Stand-in for Minecraft's BonemealableBlock (net.minecraft.world.level.block): a block bone meal can grow.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
