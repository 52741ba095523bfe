package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Base for apps that need the laptop's signal: without it they show an
 *  offline notice, with it they wait a short connect delay before their own
 *  screen is shown. */
public abstract class NetApp extends OsApp {

    private int connecting = -1;   // -1 = not started, n > 0 ticks left to connect, 0 = connected
    private int connectTotal;

    /** Called once the (re)connect finished — override to send the requests. */
    protected abstract void connected();

    protected abstract void renderOnline(GuiGraphics g, int mx, int my, float pt);

    protected boolean online() { return menu.signal() > 0; }

    @Override
    public void opened() {
        if (!online()) return;
        // A slower link takes longer to connect.
        connectTotal = connecting = Math.max(2, Math.min(60, Math.round(2000f / Math.max(1, menu.mbps()))));
    }

    @Override
    public void resumed() {
        // If already connected, re-fetch at once without a new delay. If the delay never started,
        // start it now. If it is mid-count, keep counting.
        if (connecting == 0 && online()) connected();
        else if (connecting < 0) opened();
    }

    @Override
    public void tick() {
        // The pre-decrement fires connected() exactly once, on the tick the count reaches 0.
        if (connecting > 0 && --connecting == 0) connected();
        // Signal just came back while this app was already on screen.
        if (connecting < 0 && online() && connectTotal == 0) opened();
    }

    /** True once this app may fetch data. */
    protected boolean ready() { return online() && connecting == 0; }

    @Override
    public final void render(GuiGraphics g, int mx, int my, float pt) {
        if (!online()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.offline"),
                    x + w / 2, y + 36, BAD);
            wrap(g, Component.translatable("os.laptopmod.offline_hint"), x + 12, y + 52, w - 24, 0xFF9AA0AA, 4);
            return;
        }
        if (connecting > 0) {
            g.drawCenteredString(font,
                    Component.translatable("os.laptopmod.connecting", menu.mbps()),
                    x + w / 2, y + 38, 0xFFE6E6E6);
            // Progress is the share of the delay already spent. With 20 total and 5 left, the bar
            // is 0.75 full. max(1, ...) guards the division.
            bar(g, x + w / 2 - 60, y + 52, 120, 6, 1f - (float) connecting / Math.max(1, connectTotal), ACCENT);
            return;
        }
        renderOnline(g, mx, my, pt);
    }
}
