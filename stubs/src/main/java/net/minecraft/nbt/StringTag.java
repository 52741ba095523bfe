// Stand-in for Minecraft's StringTag (net.minecraft.nbt): a string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String data) {
        return data.isEmpty() ? EMPTY : new StringTag(data);
    }

    @Override public byte getId() { return TAG_STRING; }

    @Override public StringTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    @Override public String getAsString() { return data; }

    @Override public String toString() { return quoteAndEscape(data); }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    @Override public int hashCode() { return data.hashCode(); }

    /** SNBT quoting: double quotes unless the text holds a double quote, backslash-escaped. */
    public static String quoteAndEscape(String s) {
        // Picks the quote from whether each kind appears anywhere; Minecraft picks from whichever
        // quote comes first, so text like "a' quotes differently.
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder b = new StringBuilder().append(q);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == q) b.append('\\');
            b.append(c);
        }
        return b.append(q).toString();
    }
}
