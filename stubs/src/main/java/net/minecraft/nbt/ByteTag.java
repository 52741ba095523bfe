// Stand-in for Minecraft's ByteTag (net.minecraft.nbt): a byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * Always new in this stub; the game returns a cached tag per byte value.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    public static final ByteTag ZERO = valueOf((byte) 0);
    public static final ByteTag ONE = valueOf((byte) 1);

    public static ByteTag valueOf(boolean b) { return b ? ONE : ZERO; }

    @Override public byte getId() { return TAG_BYTE; }

    @Override public ByteTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }

    @Override public Number getAsNumber() { return data; }

    @Override public String toString() { return data + "b"; }
}
