/*
 * Holds the client's copy of a notice list and gives screens what they need to show it. It parses
 * one notice from a tag, counts unread rows, scrolls by whole rows, maps a mouse position to a
 * row, and draws rows with a scrollbar. Rows are a fixed ROW pixels tall. The single pixel scroll
 * offset is used by scrolled(), at() and render(), so hit-testing matches what is drawn. The
 * static colour, age and icon helpers are also used by NoticeHud.
 */
package com.ralberen.laptopmod.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Scrollable notice rows plus their wire parsing: list, scroll, hit-test, render.
 */
public final class NoticeList {

    /** One notice as the client holds it. {@code text} is parsed once on arrival. */
    public record Notice(String scope, long id, String app, Component text, long time,
                         boolean read, int severity, String source,
                         long pos, String dim) {

        /**
         * The caller's parse function turns the "msg" string into a Component. Severity is clamped
         * to 0–2, so it always indexes SEVERITY.
         */
        public static Notice read(CompoundTag t, Function<String, Component> parse) {
            return new Notice(t.getString("scope"), t.getLong("id"), t.getString("app"),
                    parse.apply(t.getString("msg")), t.getLong("t"), t.getBoolean("read"),
                    Math.max(0, Math.min(2, t.getByte("sev"))), t.getString("src"),
                    t.getLong("pos"), t.getString("dim"));
        }

        public String key() {
            // Joins with colons the same four fields that NoticeScreen sends to mark a notice
            // read.
            return scope + ":" + dim + ":" + pos + ":" + id;
        }
    }

    public static final int ROW = 17;

    private static final int[] SEVERITY = {0xFF4A9AE0, 0xFFE0B040, 0xFFE05050};
    private List<Notice> items = new ArrayList<>();
    private int scroll;

    public void set(List<Notice> list) {
        // The given list is stored as is, not copied.
        items = list;
    }

    public List<Notice> items() {
        return items;
    }

    public int unread() {
        int n = 0;
        for (Notice i : items) if (!i.read()) n++;
        return n;
    }

    /** Severity accent colour shared by the list and the live toasts. */
    public static int color(int severity) {
        return SEVERITY[Math.max(0, Math.min(2, severity))];
    }

    /** Relative age, from the client's game time. */
    public static Component ago(long time) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, the age is 0 and shows as "now". Times in the future also clamp to 0.
        long age = level == null ? 0 : Math.max(0, level.getGameTime() - time);
        // 1200 ticks is one minute at 20 ticks per second. An age of 90000 ticks is 75 minutes,
        // which falls in the hour bucket as 1.
        long minutes = age / 1200L;
        if (minutes < 1) return Component.translatable("os.laptopmod.notify.ago.now");
        if (minutes < 60) return Component.translatable("os.laptopmod.notify.ago.min", minutes);
        if (minutes < 60 * 24) {
            return Component.translatable("os.laptopmod.notify.ago.hour", minutes / 60);
        }
        return Component.translatable("os.laptopmod.notify.ago.day", minutes / (60 * 24));
    }

    private int maxScroll(int h) {
        // For example, 10 rows take 170 px; in a 128 px viewport that allows a scroll of up to 42.
        return Math.max(0, items.size() * ROW - h);
    }

    /** Scrolls by one row; reports whether the scroll position changed. */
    public boolean scrolled(double delta, int h) {
        int before = scroll;
        // signum makes any wheel delta move exactly one row, and a positive delta moves toward the
        // top. The result is clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(h), scroll - (int) Math.signum(delta) * ROW));
        return scroll != before;
    }

    /** The row under a mouse position inside the list viewport, or null. */
    public Notice at(int x, int y, int w, int h, double mx, double my) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return null;
        // With y = 22, scroll 17 and my = 40, the row is (40 - 22 + 17) / 17 = 2.
        int i = (int) (my - y + scroll) / ROW;
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    public void render(GuiGraphics g, Font font, int x, int y, int w, int h,
                       int mx, int my, boolean showSource) {
        // Re-clamped on every frame, because set() may have swapped in a shorter list.
        scroll = Math.max(0, Math.min(maxScroll(h), scroll));
        g.enableScissor(x, y, x + w, y + h);
        // Text starting at x + 17 then ends at x + w - 7, clear of the unread dot at x + w - 5.
        int textW = w - 4 - 14 - 6;
        for (int i = 0; i < items.size(); i++) {
            int ry = y + i * ROW - scroll;
            // Rows entirely outside the viewport are skipped, and the scissor clips rows that are
            // only partly visible.
            if (ry + ROW <= y || ry >= y + h) continue;
            Notice n = items.get(i);
            // Hover is limited to the visible part of the row, so a clipped portion does not
            // highlight.
            boolean over = mx >= x && mx < x + w && my >= Math.max(y, ry)
                    && my < Math.min(y + h, ry + ROW);
            g.fill(x, ry, x + w, ry + ROW - 1,
                    over ? 0xFF2C3446 : n.read() ? 0xFF181C26 : 0xFF222A3A);
            g.fill(x, ry, x + 2, ry + ROW - 1, color(n.severity()));
            g.blit(icon(n.app()), x + 4, ry + 3, 10, 10, 0, 0, 16, 16, 16, 16);
            if (!n.read()) g.fill(x + w - 5, ry + 2, x + w - 2, ry + 5, 0xFFFFFFFF);
            drawFit(g, font, n.text(), x + 17, ry + 2, textW,
                    n.read() ? 0xFFA0A8B8 : 0xFFFFFFFF, 1);
            Component age = ago(n.time());
            Component line = showSource && !n.source().isEmpty()
                    ? Component.literal(n.source() + " - ").append(age) : age;
            drawFit(g, font, line, x + 17, ry + 10, textW, 0xFF7A8296, 0.75F);
        }
        g.disableScissor();
        if (maxScroll(h) > 0) {
            // The thumb height is proportional to how much of the list fits. With h = 128 and 10
            // rows it is 128 * 128 / 170 = 96, and never under 6.
            int bh = Math.max(6, h * h / (items.size() * ROW));
            // The thumb moves over the free track, h - bh, in step with scroll / maxScroll.
            int by = y + Math.round((h - bh) * ((float) scroll / maxScroll(h)));
            g.fill(x + w - 2, y, x + w, y + h, 0xFF101218);
            g.fill(x + w - 2, by, x + w, by + bh, 0xFF8090B0);
        }
    }

    /** Draws text at {@code scale}, shrunk further when it would overflow. */
    private static void drawFit(GuiGraphics g, Font font, Component t, int x, int y,
                                int maxW, int color, float scale) {
        // The scale never exceeds the one requested. Text 200 px wide in a 134 px slot is drawn at
        // 0.67.
        float s = Math.min(scale, (float) maxW / Math.max(1, font.width(t)));
        g.pose().pushPose();
        // Shifts the text down by half the height lost from its 9 px line, so shrunk text stays
        // vertically centred.
        g.pose().translate(x, y + (9F * (1 - s)) / 2, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }

    public static ResourceLocation icon(String app) {
        // The app string goes directly into the texture path under textures/gui/os/.
        return ResourceLocation.fromNamespaceAndPath("laptopmod", "textures/gui/os/" + app + ".png");
    }
}
