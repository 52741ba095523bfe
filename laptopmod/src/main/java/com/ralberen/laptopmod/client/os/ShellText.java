package com.ralberen.laptopmod.client.os;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Text drawing helpers for the shell's own chrome.
 */
final class ShellText {

    private ShellText() {
    }

    /** Draws {@code t} scaled at {@code x,y} with shadow, centred on {@code x} if {@code centre}. */
    static void scaled(GuiGraphics g, Component t, int x, int y, int color, float scale,
            boolean centre) {
        Font font = OsFont.get();
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1f);
        // The centring offset is in unscaled units. Because it is applied inside the scale, the
        // text stays centred on x at any scale.
        g.drawString(font, t, centre ? -font.width(t) / 2 : 0, 0, color, true);
        g.pose().popPose();
    }

    /** Draws left-aligned, shrinking to {@code maxW} if the text is too wide. */
    static void fit(GuiGraphics g, Component t, int x, int y, int maxW, int color) {
        Font font = OsFont.get();
        int tw = font.width(t);
        if (tw <= maxW) {
            g.drawString(font, t, x, y, color, false);
            return;
        }
        // Example: maxW 72 and tw 96 give s = 0.75.
        float s = (float) maxW / tw;
        g.pose().pushPose();
        // Shifts down by half the lost line height, so shrunk text stays vertically centred on the
        // original line.
        g.pose().translate(x, y + (1 - s) * font.lineHeight / 2f, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }
}
