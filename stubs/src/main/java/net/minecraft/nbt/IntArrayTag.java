// Stand-in for Minecraft's IntArrayTag (net.minecraft.nbt): a int array value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public IntArrayTag(List<? extends Number> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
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

    @Override public IntTag set(int i, IntTag tag) {
        int old = data[i];
        data[i] = tag.getAsInt();
        return IntTag.valueOf(old);
    }

    @Override public void add(int i, IntTag tag) {
        int[] n = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, i, n, i + 1, data.length - i);
        n[i] = tag.getAsInt();
        data = n;
    }

    @Override public IntTag remove(int i) {
        int old = data[i];
        int[] n = new int[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return IntTag.valueOf(old);
    }

    @Override public boolean setTag(int i, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        data[i] = n.getAsInt();
        return true;
    }

    @Override public boolean addTag(int i, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        add(i, IntTag.valueOf(n.getAsInt()));
        return true;
    }

    @Override public void clear() { data = new int[0]; }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i > 0 ? "," : "").append(data[i]);
        return b.append(']').toString();
    }
}
