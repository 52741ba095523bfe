/*
 * Parameter panel for a block that is either a signal generator or a supply node, chosen by
 * menu.kind(). init adds -/+ and ÷2/×2 buttons whose ids go to the menu through menuButton.
 * renderBg draws a scope screen with the menu's values: a square wave for the generator, or a flat
 * level line for the supply. renderLabels writes the matching values next to each button row.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.electronics.SignalSourceBlock;
import com.ralberen.laptopmod.electronics.SignalSourceMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Parameter panel shared by the signal generator and supply node — one GUI,
 *  fields and buttons depend on the mode. */
public class SignalSourceScreen extends PanelScreen<SignalSourceMenu> {

    private static final int SCREEN_X = 8, SCREEN_Y = 18, SCREEN_W = 160, SCREEN_H = 40;

    public SignalSourceScreen(SignalSourceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 120, 1000);
    }

    private boolean generator() {
        return menu.kind() == SignalSourceBlock.Kind.GENERATOR;
    }

    @Override
    protected void init() {
        super.init();
        // The first button row sits 2px above the first label, which renderLabels draws at
        // SCREEN_Y + SCREEN_H + 8.
        int y = SCREEN_Y + SCREEN_H + 6;
        if (generator()) {
            // Ids 0 and 1 step the top (period) row and 6 and 7 halve and double it; ids 2–5 are
            // the -/+ pairs for the duty and amplitude rows.
            row(y, 0, 1, 6, 7);
            row(y + 16, 2, 3, -1, -1);
            row(y + 32, 4, 5, -1, -1);
        } else {
            // The supply has one -/+ row (ids 8 and 9), level with the supply label 16px down.
            row(y + 16, 8, 9, -1, -1);
        }
    }

    /** Adds a row of -/+ buttons and, when the ids are not negative, ÷2/×2 buttons. */
    private void row(int y, int down, int up, int half, int dbl) {
        // The four 16px buttons sit 18px apart, ending 2px past the right edge of the screen area.
        menuButton(Component.literal("-"), SCREEN_X + SCREEN_W - 68, y, 16, 13, down);
        menuButton(Component.literal("+"), SCREEN_X + SCREEN_W - 50, y, 16, 13, up);
        if (half >= 0) menuButton(Component.literal("÷2"), SCREEN_X + SCREEN_W - 32, y, 16, 13, half);
        if (dbl >= 0) menuButton(Component.literal("×2"), SCREEN_X + SCREEN_W - 14, y, 16, 13, dbl);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        super.renderBg(g, partialTick, mouseX, mouseY);
        int x = leftPos + SCREEN_X, y = topPos + SCREEN_Y;
        g.fill(x - 1, y - 1, x + SCREEN_W + 1, y + SCREEN_H + 1, 0xFF0A0C10);
        g.fill(x, y, x + SCREEN_W, y + SCREEN_H, 0xFF0E2016);
        for (int gx = 0; gx < SCREEN_W; gx += 20) {
            g.fill(x + gx, y, x + gx + 1, y + SCREEN_H, 0x2040FF80);
        }
        g.fill(x, y + SCREEN_H / 2, x + SCREEN_W, y + SCREEN_H / 2 + 1, 0x2040FF80);
        int trace = 0xFF60FF90;
        if (generator()) {
            // Square wave: two periods across the screen, high for the duty share.
            int period = Math.max(2, menu.period());
            // Clamping keeps both levels visible: period 20 at 50% duty is high for 10 ticks; 0%
            // becomes 1 tick and 100% becomes 19.
            int high = Math.max(1, Math.min(period - 1, period * menu.duty() / 100));
            int amp = menu.amplitude();
            // Amplitude 0–15 maps onto the 34px between a 3px top and bottom margin: 15 reaches
            // the top margin, and 0 puts the high level on the baseline.
            int top = y + SCREEN_H - 3 - (SCREEN_H - 6) * amp / 15;
            int bottom = y + SCREEN_H - 3;
            int prev = -1;
            for (int gx = 0; gx < SCREEN_W; gx++) {
                // Maps each pixel onto two periods across 160px; the long product avoids overflow
                // when the period is large.
                int tick = (int) ((long) gx * period * 2 / SCREEN_W) % period;
                int level = tick < high ? top : bottom;
                // When the level changes between columns, a vertical segment joins the two,
                // forming the square edge.
                if (prev >= 0 && prev != level) {
                    g.fill(x + gx, Math.min(prev, level), x + gx + 1, Math.max(prev, level) + 1, trace);
                }
                g.fill(x + gx, level, x + gx + 1, level + 1, trace);
                prev = level;
            }
        } else {
            // The supply level uses the same 0–15 scaling as the generator amplitude.
            int level = y + SCREEN_H - 3 - (SCREEN_H - 6) * menu.supply() / 15;
            g.fill(x, level, x + SCREEN_W, level + 1, trace);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFE6E8EE, false);
        int y = SCREEN_Y + SCREEN_H + 8;
        if (generator()) {
            // The second value is 20 divided by the period, to two decimals: a period of 8 shows
            // "2.50".
            Component period = Component.translatable("gui.laptopmod.siggen.period",
                    menu.period(), String.format(java.util.Locale.ROOT, "%.2f", 20.0 / Math.max(1, menu.period())));
            // Labels wider than 90px are shrunk to fit beside the buttons: a 120px label gets s =
            // 0.75.
            float s = Math.min(1f, 90f / Math.max(1, font.width(period)));
            g.pose().pushPose();
            // The (1 − s) × 4 offset keeps a shrunken label centred on its row: 1px down at s =
            // 0.75.
            g.pose().translate(SCREEN_X, y + (1f - s) * 4, 0);
            g.pose().scale(s, s, 1f);
            g.drawString(font, period, 0, 0, 0xFFE6E8EE, false);
            g.pose().popPose();
            g.drawString(font, Component.translatable("gui.laptopmod.siggen.duty", menu.duty()),
                    SCREEN_X, y + 16, 0xFFE6E8EE, false);
            g.drawString(font, Component.translatable("gui.laptopmod.siggen.amplitude", menu.amplitude()),
                    SCREEN_X, y + 32, 0xFFE6E8EE, false);
        } else {
            g.drawString(font, Component.translatable("gui.laptopmod.supply.level", menu.supply()),
                    SCREEN_X, y + 16, 0xFFE6E8EE, false);
            g.drawString(font, Component.translatable("gui.laptopmod.supply.hint"),
                    SCREEN_X, y + 32, 0xFF9AA0AA, false);
        }
    }
}
