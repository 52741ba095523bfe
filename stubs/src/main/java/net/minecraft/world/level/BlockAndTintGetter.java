// Stand-in for Minecraft's BlockAndTintGetter (net.minecraft.world.level): a block reader that colour tints ask.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {}
