/*
 * Shows a list of diagnostics lines in a centered, fixed-size panel that does not pause the game.
 * open() installs the screen. init() word-wraps each line into rows, and only the first row of a
 * line keeps its status. render() draws a verdict headline counted from the unwrapped lines, the
 * slice of rows starting at scroll, and a scrollbar when the rows overflow. The scroll offset is
 * shared by init, mouseScrolled and render, and is clamped to 0..maxScroll() whenever the rows are
 * rebuilt or the wheel moves.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.diag.Diagnostics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Scrollable report window for diagnostics results. Pure view: the caller
 * hands over the line list.
 */
public final class DiagnosticsScreen extends Screen {

    /**
     * Panel size in pixels. HEAD and FOOT are the heights reserved for the title and verdict and
     * for the Done button, and LINE is the row height, so (190 - 34 - 26) / 10 gives 13 visible
     * rows.
     */
    private static final int W = 270;
    private static final int H = 190;
    private static final int HEAD = 34;
    private static final int FOOT = 26;
    private static final int LINE = 10;
    /**
     * Full-alpha ARGB colors, picked per status by color() and by the verdict headline.
     */
    private static final int OK = 0xFF55DD77;
    private static final int FAIL = 0xFFFF6060;
    private static final int WARN = 0xFFFFD040;
    private static final int INFO = 0xFFA8B0C0;
    private static final int TEXT = 0xFFE8E8E8;

    /** One displayed row: status is null on the wrapped continuation lines. */
    private record Row(Diagnostics.Status status, FormattedCharSequence text) {}

    /**
     * The unwrapped source lines are kept because render recounts the verdict from them every
     * frame, while rows is only rebuilt in init.
     */
    private final List<Diagnostics.Line> lines;
    private final List<Row> rows = new ArrayList<>();
    private int left, top;
    /**
     * Index of the first row drawn, kept between 0 and maxScroll().
     */
    private int scroll;

    private DiagnosticsScreen(Component title, List<Diagnostics.Line> lines) {
        super(title);
        this.lines = lines;
    }

    public static void open(Component title, List<Diagnostics.Line> lines) {
        Minecraft.getInstance().setScreen(new DiagnosticsScreen(title, lines));
    }

    @Override
    protected void init() {
        // The panel is centered on the current screen size, and init runs again after a resize, so
        // left, top and rows are all recomputed.
        left = (this.width - W) / 2;
        top = (this.height - H) / 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + W - 76, top + H - FOOT + 4, 70, 18).build());
        // The clear is needed because init can run more than once; without it every line would be
        // appended again.
        rows.clear();
        for (Diagnostics.Line l : lines) {
            boolean first = true;
            // W - 44 leaves room for the glyph column at left + 10 (text starts at left + 24) and
            // for the scrollbar at the right edge.
            for (FormattedCharSequence part : font.split(l.text(), W - 44)) {
                rows.add(new Row(first ? l.status() : null, part));
                first = false; // only the first row carries the status glyph
            }
        }
        // Re-clamps the kept offset against the rebuilt row list.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private int visibleRows() {
        return (H - HEAD - FOOT) / LINE;
    }

    private int maxScroll() {
        // For example, 20 rows with 13 visible allow scroll 0..7; with 13 rows or fewer the result
        // is 0.
        return Math.max(0, rows.size() - visibleRows());
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The sign of the wheel delta is used, not its size, so each notch moves two rows; wheel
        // up (positive sy) moves toward row 0.
        scroll = Mth.clamp(scroll - (int) Math.signum(sy) * 2, 0, maxScroll());
        return true;
    }

    /**
     * The case labels are the enum constants, while each result is the same-named int color field
     * of this class.
     */
    private static int color(Diagnostics.Status s) {
        return switch (s) {
            case OK -> OK;
            case FAIL -> FAIL;
            case WARN -> WARN;
            case INFO -> INFO;
        };
    }

    private static String glyph(Diagnostics.Status s) {
        return switch (s) {
            case OK -> "\u2714";
            case FAIL -> "\u2718";
            case WARN -> "!";
            case INFO -> "\u2022";
        };
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        // The panel is drawn here, so the background is drawn once and the Done button lies on top.
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, 0xFF5A6070);
        g.fill(left, top, left + W, top + H, 0xFF14161C);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, title, left + 8, top + 7, 0xFFFFFFFF, false);

        // Headline verdict: any confirmed fault wins, then warnings.
        int bad = 0, warn = 0, checks = 0;
        // INFO lines are not counted as checks. For example, 3 OK, 1 WARN and 2 INFO give checks =
        // 4 and warn = 1, so summary_warn is shown in WARN color.
        for (Diagnostics.Line l : lines) {
            if (l.status() == Diagnostics.Status.INFO) continue;
            checks++;
            if (l.status() == Diagnostics.Status.FAIL) bad++;
            else if (l.status() == Diagnostics.Status.WARN) warn++;
        }
        Component summary = bad > 0
                ? Component.translatable("gui.laptopmod.diag.summary_bad", bad, checks)
                : warn > 0
                ? Component.translatable("gui.laptopmod.diag.summary_warn", warn)
                : checks > 0
                ? Component.translatable("gui.laptopmod.diag.summary_ok", checks)
                : Component.translatable("gui.laptopmod.diag.summary_none");
        // The color follows the same precedence as the summary text: fault, then warning, then OK,
        // then INFO when there are no checks.
        g.drawString(font, summary, left + 8, top + 20,
                bad > 0 ? FAIL : warn > 0 ? WARN : checks > 0 ? OK : INFO, false);
        g.fill(left + 4, top + HEAD - 3, left + W - 4, top + HEAD - 2, 0xFF3A3E4A);

        int y = top + HEAD;
        // end stops at the list size, so with 20 rows and scroll 7 the rows drawn are 7 to 19.
        int end = Math.min(rows.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            Row r = rows.get(i);
            // Continuation rows have a null status and get no glyph; a switch on a null enum
            // throws, so this check also guards color() and glyph().
            if (r.status() != null) {
                g.drawString(font, glyph(r.status()), left + 10, y, color(r.status()), false);
            }
            g.drawString(font, r.text(), left + 24, y, TEXT, false);
            y += LINE;
        }
        if (maxScroll() > 0) { // simple scrollbar
            int trackTop = top + HEAD, trackH = visibleRows() * LINE;
            // The bar height is the visible fraction of the track, with a minimum of 12 px: trackH
            // 130, 13 visible and 20 rows give 130 * 13 / 20 = 84. rows.size() is nonzero here
            // because maxScroll() > 0.
            int barH = Math.max(12, trackH * visibleRows() / rows.size());
            // The bar moves through the free track in proportion to scroll; scroll 7 of max 7 puts
            // it at trackTop + 46, touching the bottom. Dividing by maxScroll() cannot divide by
            // zero inside this branch.
            int barY = trackTop + (trackH - barH) * scroll / maxScroll();
            g.fill(left + W - 8, trackTop, left + W - 4, trackTop + trackH, 0xFF22252E);
            g.fill(left + W - 8, barY, left + W - 4, barY + barH, 0xFF7A8296);
        }
    }
}
