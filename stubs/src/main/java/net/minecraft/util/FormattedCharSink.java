// Stand-in for Minecraft's FormattedCharSink (net.minecraft.util): receives styled characters one code point at a time.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** False stops the walk. */
    boolean accept(int position, Style style, int codePoint);
}
