/*
 * Shows the expansion-card screen, with the menu's expansion slots visible only while the app is
 * open: init sets menu.showExpansions and removed clears it. render draws slot frames at the
 * menu's expansion positions and one line per card type, marked installed or not through
 * menu.hasCard. A side column shows the GPU tier, the game count derived from it, and the signal
 * state.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.menu.LaptopMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Expansion cards: the laptop's expansion slots (shown while this app is
 *  open), the installed cards and a hardware summary. */
public class DevicesApp extends OsApp {
    @Override public Component title() { return Component.translatable("os.laptopmod.app.devices"); }

    @Override public void init() { menu.showExpansions = true; }

    @Override public void removed() { menu.showExpansions = false; }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        text(g, Component.translatable("os.laptopmod.devices.slots"), x, y, 0xFFE6E6E6);
        int gl = shell.left(), gt = shell.top();
        // Positions are relative to the shell's left and top rather than the app area, so the
        // frames line up with the menu's slot coordinates.
        for (int[] p : LaptopMenu.EXPANSION_POS) {
            // Three overlapping fills form a bevelled 18-pixel frame around each 16-pixel slot: an
            // outer square, a darker top-left edge, then the inner square over it.
            g.fill(gl + p[0] - 1, gt + p[1] - 1, gl + p[0] + 17, gt + p[1] + 17, 0xFF8B8B8B);
            g.fill(gl + p[0] - 1, gt + p[1] - 1, gl + p[0] + 16, gt + p[1] + 16, 0xFF373737);
            g.fill(gl + p[0], gt + p[1], gl + p[0] + 16, gt + p[1] + 16, 0xFF8B8B8B);
        }
        small(g, Component.translatable("os.laptopmod.devices.drop"), x, y + 50, 0xFF9AA0AA, 0.7F);

        int ry = y + 62;
        for (ExpansionItem.Card card : ExpansionItem.Card.values()) {
            boolean installed = menu.hasCard(card);
            g.fill(x, ry + 2, x + 4, ry + 6, installed ? 0xFF55DD77 : 0xFF50545C);
            fit(g, Component.translatable("os.laptopmod.devices." + card.id),
                    x + 7, ry, 110, installed ? 0xFFE6E6E6 : 0xFF9AA0AA);
            ry += 10;
        }

        // Hardware summary column.
        int hx = x + 124;
        g.fill(hx - 4, y - 1, x + w, y + h, 0xC0101218);
        text(g, Component.translatable("os.laptopmod.devices.hardware"), hx, y, 0xFFE6E6E6);
        int gpu = menu.gpuTier();
        fit(g, Component.translatable("os.laptopmod.devices.gpu", gpu), hx, y + 12, w - 128, 0xFF9AA0AA);
        // A tier of 3 or more gives 4, tier 2 gives 3, and anything lower gives 2.
        fit(g, Component.translatable("os.laptopmod.devices.games", gpu >= 3 ? 4 : gpu >= 2 ? 3 : 2),
                hx, y + 22, w - 128, 0xFF9AA0AA);
        int bars = menu.signal();
        // With zero bars the offline text replaces the bar count and speed.
        fit(g, bars > 0 ? Component.translatable("os.laptopmod.signal", bars, menu.mbps())
                : Component.translatable("os.laptopmod.offline"), hx, y + 34, w - 128,
                bars > 0 ? 0xFF55DD77 : 0xFFFF7070);
        wrap(g, Component.translatable("os.laptopmod.devices.speed_hint"), hx, y + 46, w - 128, 0xFF9AA0AA, 6);
    }
}
