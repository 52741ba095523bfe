/*
 * Turns on the menu's showExpansions flag while the app is open and turns it off again when the
 * app is removed. While open, it draws a two-column device page from the open menu's state. The
 * left column frames the expansion slots at shell-relative positions and lists every card with an
 * installed marker. The right column shows readouts from the GPU tier and the network signal.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.menu.LaptopMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Shows the expansion slots, the installed cards and live hardware
 * readouts taken from the open menu.
 */
public class DevicesApp extends OsApp {

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.devices");
    }

    @Override
    public void init() {
        menu.showExpansions = true;
    }

    @Override
    public void removed() {
        menu.showExpansions = false;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // --- left: expansion slots ---
        text(g, Component.translatable("os.laptopmod.devices.slots"), x, y, 0xFFE6E6E6);
        var shellLeft = shell.left();
        var shellTop = shell.top();
        // Slot positions are offsets from the shell's top-left corner, so the frames move with the
        // shell.
        for (var pos : LaptopMenu.EXPANSION_POS) {
            int sx = shellLeft + pos[0];
            int sy = shellTop + pos[1];
            // The three overlapping fills make a bevelled 18x18 frame. The dark fill leaves grey
            // on the right and bottom edges, and the inner grey fill leaves dark on the top and
            // left edges.
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF8B8B8B);
            g.fill(sx - 1, sy - 1, sx + 16, sy + 16, 0xFF373737);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF8B8B8B);
        }
        small(g, Component.translatable("os.laptopmod.devices.drop"),
                x, y + 50, 0xFF9AA0AA, 0.7f);

        // The card list starts 62 pixels down, with one 10-pixel row per card constant.
        int iy = y + 62;
        for (var card : ExpansionItem.Card.values()) {
            boolean installed = menu.hasCard(card);
            g.fill(x, iy + 2, x + 4, iy + 6,
                    installed ? GOOD : 0xFF50545C);
            // The 110-pixel name width keeps the text (x+7 to x+117) clear of the right panel,
            // which starts at x+120.
            fit(g, Component.translatable("os.laptopmod.devices." + card.id),
                    x + 7, iy, 110, installed ? 0xFFE6E6E6 : 0xFF9AA0AA);
            iy += 10;
        }

        // --- right: live hardware readouts ---
        int rx = x + 124;
        // A translucent panel runs from 4 pixels left of the readout column to the app's right and
        // bottom edges.
        g.fill(rx - 4, y - 1, x + w, y + h, 0xC0101218);
        text(g, Component.translatable("os.laptopmod.devices.hardware"), rx, y, 0xFFE6E6E6);

        int tier = menu.gpuTier();
        fit(g, Component.translatable("os.laptopmod.devices.gpu", tier),
                rx, y + 12, w - 128, 0xFF9AA0AA);
        // Tier 3 or higher gives 4, tier 2 gives 3, and anything lower, including 0, gives 2.
        int maxQ = tier >= 3 ? 4 : tier >= 2 ? 3 : 2;
        fit(g, Component.translatable("os.laptopmod.devices.games", maxQ),
                rx, y + 22, w - 128, 0xFF9AA0AA);

        int bars = menu.signal();
        int mbps = menu.mbps();
        // A signal of 0 or less shows the offline text in BAD; otherwise the bar count and speed
        // show in GOOD.
        fit(g, bars > 0
                ? Component.translatable("os.laptopmod.signal", bars, mbps)
                : Component.translatable("os.laptopmod.offline"),
                rx, y + 34, w - 128, bars > 0 ? GOOD : BAD);

        wrap(g, Component.translatable("os.laptopmod.devices.speed_hint"),
                rx, y + 46, w - 128, 0xFF9AA0AA, 6);
    }
}
