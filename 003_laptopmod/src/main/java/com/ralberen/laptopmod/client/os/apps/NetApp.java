package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Base for apps that need a signal: they show an offline screen without one
 * and a connection progress bar (length scales with the modem speed) before
 * the real UI appears.
 */
public abstract class NetApp extends OsApp {
    /**
     * -1 means no countdown has started, above 0 means ticks left, and 0 means connected.
     */
    private int connecting = -1;
    private int connectTotal;

    protected boolean online() {
        return menu.signal() > 0;
    }

    protected abstract void renderOnline(GuiGraphics g, int mx, int my, float partialTick);

    protected abstract void connected();

    @Override
    public void opened() {
        // Offline leaves connecting at -1, so tick() restarts this once a signal appears. Example:
        // 100 mbps gives 20 ticks, 10 mbps gives 200 clamped to 60, 1500 mbps gives 1 clamped to
        // 2.
        if (!online()) return;
        // Duration in ticks, scaled by the connection speed: faster modems finish sooner.
        // Clamped to 2..60 ticks.
        connectTotal = connecting =
                Math.max(2, Math.min(60, Math.round(2000f / Math.max(1, menu.mbps()))));
    }

    @Override
    public void tick() {
        // connected() fires once, on the tick the count reaches 0.
        if (connecting > 0 && --connecting == 0) connected();
        // opened() ran while offline: start the connection sequence once a signal appears.
        if (connecting < 0 && online() && connectTotal == 0) opened();
    }

    protected boolean ready() {
        return online() && connecting == 0;
    }

    /**
     * Final so every subclass gets the offline and connecting screens; subclasses draw through
     * renderOnline.
     */
    @Override
    public final void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (!online()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.offline"), x + w / 2, y + 36, 0xFFFF7070);
            wrap(g, Component.translatable("os.laptopmod.offline_hint"), x + 12, y + 52, w - 24, 0xFF9AA0AA, 4);
            return;
        }
        if (connecting > 0) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.connecting", menu.mbps()), x + w / 2, y + 38, 0xFFE6E6E6);
            // Fill fraction is elapsed over total, e.g. 15 of 20 ticks left gives 0.25.
            bar(g, x + w / 2 - 60, y + 52, 120, 6,
                    1f - (float) connecting / Math.max(1, connectTotal), 0xFF4A9AE0);
            return;
        }
        renderOnline(g, mx, my, partialTick);
    }
}
