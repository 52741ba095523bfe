// Stand-in for Minecraft's Heightmap (net.minecraft.world.level.levelgen): the kinds of column height a level reports.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /** The stand-in level answers every kind with the top non-air block of the column. */
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING }
}
