// Stand-in for Minecraft's TextColor (net.minecraft.network.chat): an RGB text colour, named when it is a legacy colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    public int getValue() { return value; }

    /** "red" for a legacy colour, "#RRGGBB" otherwise (the JSON form). */
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    /** Reads the JSON form back; null when it is neither a colour name nor #RRGGBB. */
    public static TextColor parseColor(String s) {
        if (s.startsWith("#")) {
            try { return fromRgb(Integer.parseInt(s.substring(1), 16)); } catch (NumberFormatException e) { return null; }
        }
        ChatFormatting f = ChatFormatting.getByName(s);
        return f == null ? null : fromLegacyFormat(f);
    }

    @Override
    public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }

    @Override
    public int hashCode() { return value; }

    @Override
    public String toString() { return serialize(); }
}
