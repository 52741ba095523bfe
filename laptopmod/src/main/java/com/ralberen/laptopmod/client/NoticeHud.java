/*
 * Keeps a short static queue of toast cards, filled by add(), aged by tick() (called each client
 * tick from Keys) and drawn by render(). Ages are counted in those ticks. A card therefore lives
 * the configured seconds times 20, plus SLIDE_TICKS for sliding in and SLIDE_TICKS for sliding
 * out. tick() removes expired cards and add() trims the queue to MAX_CARDS. WatchHud is told of
 * every incoming notice, even when the toast itself is filtered out.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.ClientConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Slide-in toasts for notifications as they arrive, anchored to a configurable
 * screen corner.
 */
public final class NoticeHud {

    /** Simultaneous toasts; further arrivals evict the oldest. */
    public static final int MAX_CARDS = 3;

    private static final int W = 160;
    private static final int H = 26;
    private static final int GAP = 3;
    private static final int MARGIN = 6;
    private static final int SLIDE_TICKS = 7;

    private static final List<Card> CARDS = new ArrayList<>();
    /**
     * Counts tick() calls, and each card records this value when added. Ages therefore come from
     * this counter, not from game time.
     */
    private static int ticks;

    private NoticeHud() {}

    private record Card(String app, Component text, int severity, int born) {}

    public static void add(String app, Component text, int severity) {
        // The watch sees every notice, whatever the toast settings.
        WatchHud.note(text);
        // Severity is compared with the ordinal of the configured minimum. With the minimum at
        // ordinal 1, a severity-0 notice gets no card and no sound.
        if (!ClientConfig.HUD_NOTIFICATIONS.get()
                || severity < ClientConfig.HUD_MIN_SEVERITY.get().ordinal()) {
            return;
        }
        CARDS.add(new Card(app, text, severity, ticks));
        while (CARDS.size() > MAX_CARDS) CARDS.remove(0);
        if (ClientConfig.NOTIFICATION_SOUND.get()) {
            // Severity 2 plays the chime at pitch 0.8, while lower severities play it at 1.6.
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_CHIME.value(), severity >= 2 ? 0.8F : 1.6F));
        }
    }

    public static void tick() {
        ticks++;
        // For example, HUD_SECONDS of 5 gives 5 * 20 + 7 * 2 = 114 ticks.
        int life = ClientConfig.HUD_SECONDS.get() * 20 + SLIDE_TICKS * 2;
        // Because of the >=, a card is removed on the tick its age reaches exactly life.
        CARDS.removeIf(c -> ticks - c.born() >= life);
    }

    public static void clear() {
        CARDS.clear();
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (CARDS.isEmpty() || mc.player == null) return;
        if (mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;
        // Toasts are hidden while the laptop or notice screen is open, but they keep ageing
        // underneath.
        if (mc.screen instanceof LaptopScreen || mc.screen instanceof NoticeScreen) return;

        Font font = mc.font;
        ClientConfig.Corner corner = ClientConfig.HUD_CORNER.get();
        boolean right = corner == ClientConfig.Corner.TOP_RIGHT
                || corner == ClientConfig.Corner.BOTTOM_RIGHT;
        boolean top = corner == ClientConfig.Corner.TOP_RIGHT
                || corner == ClientConfig.Corner.TOP_LEFT;
        int life = ClientConfig.HUD_SECONDS.get() * 20 + SLIDE_TICKS * 2;
        // Adding the partial tick lets the slide move smoothly between ticks.
        float now = ticks + delta.getGameTimeDeltaPartialTick(false);
        int sw = g.guiWidth();
        int sh = g.guiHeight();

        for (int i = 0; i < CARDS.size(); i++) {
            Card c = CARDS.get(i);
            float age = now - c.born();
            // Slide in, hold, slide out.
            float shown = age < SLIDE_TICKS ? 1F - age / SLIDE_TICKS
                    : age > life - SLIDE_TICKS ? (age - (life - SLIDE_TICKS)) / SLIDE_TICKS
                    : 0F;
            shown = Math.max(0F, Math.min(1F, shown)); // 0 = on screen, 1 = off-edge
            shown *= shown;                            // ease in/out
            // With life 114 and age 3.5, shown is 1 - 3.5 / 7 = 0.5, which squares to 0.25. The
            // slide is then round(0.25 * 166) = 42 pixels from the resting spot.
            int slide = Math.round(shown * (W + MARGIN));

            // Right-hand corners push a sliding card to the right, left-hand corners push it to
            // the left.
            int x = right ? sw - MARGIN - W + slide : MARGIN - slide;
            // The index stacks cards 29 px apart away from the corner: downward for top corners,
            // upward for bottom ones.
            int y = top ? MARGIN + i * (H + GAP) : sh - MARGIN - H - i * (H + GAP);

            g.fill(x, y, x + W, y + H, 0xE6101218);
            g.fill(x, y, x + 3, y + H, NoticeList.color(c.severity()));
            g.fill(x + 3, y, x + W, y + 1, 0x30FFFFFF);
            g.blit(NoticeList.icon(c.app()), x + 7, y + 5, 16, 16, 0, 0, 16, 16, 16, 16);

            // Text wraps to 134 px, and only the first two lines are drawn. A single line sits
            // lower, at y + 9, so it looks centred.
            List<FormattedCharSequence> lines =
                    font.split(c.text(), W - 26);
            int lineY = y + (lines.size() > 1 ? 4 : 9);
            for (int k = 0; k < Math.min(2, lines.size()); k++) {
                g.drawString(font, lines.get(k), x + 27, lineY + k * 9, 0xFFFFFFFF, false);
            }
        }
    }
}
