// Stand-in for Minecraft's ServerLevelData (net.minecraft.world.level.storage): the server's writable time and
// weather counters.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    int getClearWeatherTime();
    int getRainTime();
    int getThunderTime();
    void setRaining(boolean raining);
    void setGameTime(long time);
    void setDayTime(long time);
}
