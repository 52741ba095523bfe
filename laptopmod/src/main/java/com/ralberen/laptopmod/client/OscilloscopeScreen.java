/*
 * Shows three signal channels from menu.traces(), which holds SW samples per channel stored one
 * channel after another, so sample i of channel c is at c * SW + i. The 160x90 display is split
 * into three 30 px lanes, with a grid, a baseline and a connected trace in each. A single button
 * sends id 0, and containerTick relabels it on every tick from held(). The labels draw each
 * channel's newest sample next to its name.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.electronics.OscilloscopeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class OscilloscopeScreen extends PanelScreen<OscilloscopeMenu> {
    private static final int SX = 8;
    private static final int SY = 18;
    private static final int SW = 160;
    private static final int LANE = 30;
    /**
     * One colour per channel, indexed by channel number for both the trace and its label.
     */
    private static final int[] COLORS = {0xFFFFE060, 0xFF60D0FF, 0xFFFF70C0};

    private Button hold;

    public OscilloscopeScreen(OscilloscopeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 136, 1000);
    }

    @Override
    protected void init() {
        super.init();
        hold = menuButton(Component.translatable("gui.laptopmod.scope.hold"), imageWidth - 58, 3, 50, 12, 0);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The label names the action the button will take, so it reads "run" while the display is
        // held.
        hold.setMessage(Component.translatable(
                menu.held() ? "gui.laptopmod.scope.run" : "gui.laptopmod.scope.hold"));
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        super.renderBg(g, pt, mx, my);
        int x = leftPos + SX;
        int y = topPos + SY;
        int h = LANE * 3;
        g.fill(x - 1, y - 1, x + SW + 1, y + h + 1, 0xFF0A0C10);
        g.fill(x, y, x + SW, y + h, 0xFF08140E);
        // Vertical grid lines every 20 px counted from the right edge: x offsets 160, 140, and so
        // on down to 0, nine lines in all.
        for (int gx = SW; gx >= 0; gx -= 20) {
            g.fill(x + gx - 1, y, x + gx, y + h, 0x1840FF80);
        }
        byte[] t = menu.traces();
        for (int c = 0; c < 3; c++) {
            // Each lane leaves 3 px free at the top and bottom; for lane 0 the top is y+3 and the
            // base is y+27.
            int base = y + (c + 1) * LANE - 3;
            int top = y + c * LANE + 3;
            g.fill(x, base + 1, x + SW, base + 2, 0x30FFFFFF);
            int prev = -1;
            for (int i = 0; i < SW; i++) {
                int v = t[c * SW + i];
                // Maps value v linearly with 0 on the base and 15 on the top; with a 24 px span, v
                // = 5 lands 8 px above the base.
                int py = base - (base - top) * v / 15;
                // A vertical connector between neighbouring samples makes level changes appear as
                // solid edges; the first column has no previous point.
                if (prev >= 0 && prev != py) {
                    g.fill(x + i, Math.min(prev, py), x + i + 1, Math.max(prev, py) + 1, COLORS[c]);
                }
                g.fill(x + i, py, x + i + 1, py + 1, COLORS[c]);
                prev = py;
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Replaces the base labels, so only the title is drawn and no inventory caption.
        g.drawString(font, title, titleLabelX, titleLabelY, LIGHT, false);
        String[] names = {"gui.laptopmod.scope.ch1", "gui.laptopmod.scope.ch2", "gui.laptopmod.scope.ch3"};
        byte[] t = menu.traces();
        for (int c = 0; c < 3; c++) {
            // The last sample in a channel's block is the newest value and is passed to the label
            // text.
            int now = t[c * SW + SW - 1];
            g.pose().pushPose();
            // Labels are drawn at 70% size; translating before scaling keeps the lane offset in
            // unscaled pixels.
            g.pose().translate(10, SY + c * LANE + 2, 0);
            g.pose().scale(0.7F, 0.7F, 1);
            g.drawString(font, Component.translatable(names[c], now), 0, 0, COLORS[c], false);
            g.pose().popPose();
        }
        g.drawString(font, Component.translatable("gui.laptopmod.scope.time"), 8, 114, DIM, false);
    }
}
