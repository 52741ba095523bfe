// Stand-in for Minecraft's LevelData (net.minecraft.world.level.storage): time and weather of a level.
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();
    long getDayTime();
    boolean isRaining();
    boolean isThundering();
}
