// Stand-in for Minecraft's Font (net.minecraft.client.gui): fixed-width text metrics (6 px a character, 9 px a line).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /** Advance of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    /** Read reflectively by the mod's desktop font (it wraps this lookup). */
    private final Function<ResourceLocation, FontSet> fonts;

    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.fonts = fonts;
    }

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The characters of a sequence as a plain string. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((i, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest prefix (or, with tail, suffix) of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int n = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        if (count <= n) return text;
        return tail ? text.substring(text.offsetByCodePoints(text.length(), -n))
                : text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** Word-wraps text into lines no wider than maxWidth (long words are broken); honours line breaks. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, style));
        return out;
    }

    static List<String> wrap(String s, int maxWidth) {
        int per = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            int start = 0;
            while (start <= para.length()) {
                String rest = para.substring(start);
                if (rest.length() <= per) {
                    lines.add(rest);
                    break;
                }
                int cut = rest.lastIndexOf(' ', per);
                if (cut <= 0) {
                    lines.add(rest.substring(0, per));
                    start += per;
                } else {
                    lines.add(rest.substring(0, cut));
                    start += cut + 1;
                }
            }
        }
        return lines;
    }

    /** World-space text: pure rendering, nothing drawn headless; returns the end x. */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode { NORMAL, POLYGON_OFFSET }
}
