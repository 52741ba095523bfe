// Stand-in for Minecraft's Style (net.minecraft.network.chat): immutable colour and bold flag of a text part (unset = inherited).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final TextColor color;
    private final Boolean bold;

    private Style(TextColor color, Boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public TextColor getColor() { return color; }

    public boolean isEmpty() { return color == null && bold == null; }

    public Style withColor(TextColor c) { return new Style(c, bold); }

    public Style withColor(ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean b) { return new Style(color, b); }

    /** A colour code replaces the colour, BOLD sets bold, RESET clears everything; other style codes show nothing here. */
    public Style applyFormat(ChatFormatting f) {
        if (f == ChatFormatting.RESET) return EMPTY;
        if (f == ChatFormatting.BOLD) return withBold(true);
        return f.isColor() ? withColor(f) : this;
    }

    /** Values set here win; unset ones come from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold);
    }

    /** The bold flag as set (null: inherited), for the JSON form. */
    Boolean boldRaw() { return bold; }

    @Override
    public boolean equals(Object o) { return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold); }

    @Override
    public int hashCode() { return Objects.hash(color, bold); }

    @Override
    public String toString() { return "Style{color=" + color + ", bold=" + bold + "}"; }
}
