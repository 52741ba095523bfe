// Stand-in for Minecraft's IntArrayTag (net.minecraft.nbt): an int array value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * set, add and remove are not overridden in this stub, so they throw
 * UnsupportedOperationException; the game's version edits the array.
 */
public final class IntArrayTag extends CollectionTag<IntTag> {
    private final int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public IntArrayTag(List<Integer> values) {
        this.data = values.stream().mapToInt(Integer::intValue).toArray();
    }

    public int[] getAsIntArray() { return data; }

    @Override public byte getId() { return TAG_INT_ARRAY; }

    @Override public byte getElementType() { return TAG_INT; }

    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override public int size() { return data.length; }

    @Override public IntTag get(int i) { return IntTag.valueOf(data[i]); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]);
        return b.append(']').toString();
    }
}
