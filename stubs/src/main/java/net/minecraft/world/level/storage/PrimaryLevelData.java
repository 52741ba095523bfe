// Stand-in for Minecraft's PrimaryLevelData (net.minecraft.world.level.storage): the world's time and weather.
package net.minecraft.world.level.storage;

/**
 * The clear-weather, rain and thunder counters and thundering have no setter here, so stay 0 and
 * false.
 */
public class PrimaryLevelData implements ServerLevelData {
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;

    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dayTime; }
    @Override public boolean isRaining() { return raining; }
    @Override public boolean isThundering() { return thundering; }
    @Override public int getClearWeatherTime() { return clearWeatherTime; }
    @Override public int getRainTime() { return rainTime; }
    @Override public int getThunderTime() { return thunderTime; }
    @Override public void setRaining(boolean raining) { this.raining = raining; }
    @Override public void setGameTime(long time) { gameTime = time; }
    @Override public void setDayTime(long time) { dayTime = time; }
}
