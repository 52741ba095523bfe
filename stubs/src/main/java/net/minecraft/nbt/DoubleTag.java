// Stand-in for Minecraft's DoubleTag (net.minecraft.nbt): a double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    /**
     * Always new in this stub; the game returns its shared ZERO for 0.0.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override public byte getId() { return TAG_DOUBLE; }

    @Override public DoubleTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }

    @Override public long getAsLong() { return (long) Math.floor(data); }

    @Override public int getAsInt() { return (int) Math.floor(data); }

    @Override public Number getAsNumber() { return data; }

    @Override public String toString() { return data + "d"; }
}
