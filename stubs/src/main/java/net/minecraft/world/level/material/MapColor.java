// Stand-in for Minecraft's MapColor (net.minecraft.world.level.material): a block's colour on maps.
package net.minecraft.world.level.material;

/**
 * Colours carry no map id here, unlike Minecraft's MapColor.
 */
public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor WOOL = new MapColor(0xC7C7C7);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);
    public static final MapColor COLOR_GRAY = new MapColor(0x4C4C4C);
    public static final MapColor COLOR_GREEN = new MapColor(0x667F33);
    public static final MapColor COLOR_RED = new MapColor(0x993333);
    public static final MapColor NETHER = new MapColor(0x700200);
    public static final MapColor DIAMOND = new MapColor(0x5CDBD5);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }

    /** The colour shaded by a brightness, packed as ABGR (alpha in the top byte, red in the lowest). */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int m = brightness.modifier;
        int r = (col >> 16 & 0xFF) * m / 255, g = (col >> 8 & 0xFF) * m / 255, b = (col & 0xFF) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        /**
         * Minecraft also has a fourth, lowest level with modifier 135, absent here.
         */
        LOW(180), NORMAL(220), HIGH(255);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }
}
