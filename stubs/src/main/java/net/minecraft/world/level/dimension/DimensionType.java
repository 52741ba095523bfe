// Stand-in for Minecraft's DimensionType (net.minecraft.world.level.dimension): sky, ceiling and heat of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, false, true, -64, 384);

    /** Fraction of the day (0 at noon, 0.5 at midnight) for a day time, with vanilla's eased curve. */
    public float timeOfDay(long dayTime) {
        double d = (dayTime / 24000.0 - 0.25) % 1.0;
        if (d < 0) d += 1;
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public int moonPhase(long dayTime) { return (int) (dayTime / 24000L % 8L + 8L) % 8; }
}
