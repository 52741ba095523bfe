/*
 * Base class for the apps drawn inside the laptop shell: attach gives an app its shell, menu, font
 * and screen rectangle, and subclasses draw themselves in render using the helpers here. The
 * button and area helpers draw controls and record their hit rectangles in a list, which
 * beginFrame clears; beginFrame must run before each render pass, or rectangles pile up across
 * frames. mouseClicked tests a click against the rectangles recorded by the last render and passes
 * the id to clicked, falling back to click when none matches. Requests and toasts are forwarded to
 * the shell.
 */
package com.ralberen.laptopmod.client.os;

import com.ralberen.laptopmod.menu.LaptopMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

public abstract class OsApp {

    /**
     * Opaque ARGB colours (alpha byte FF); button uses TEXT for enabled labels and DIM for
     * disabled ones.
     */
    public static final int TEXT = 0xFFE6E6E6;
    public static final int DIM = 0xFF9AA0AA;
    public static final int ACCENT = 0xFF4A9AE0;
    public static final int GOOD = 0xFF55DD77;
    public static final int BAD = 0xFFFF7070;
    public static final int WARN = 0xFFF0C040;

    /**
     * Partly transparent ARGB colours, so these backgrounds blend with whatever was drawn beneath
     * them.
     */
    public static final int PANEL = 0xC0101218;
    public static final int ROW = 0x40FFFFFF;
    public static final int ROW_SELECTED = 0x804A9AE0;

    protected OsShell shell;
    protected LaptopMenu menu;
    protected Font font;
    /**
     * The app's screen rectangle, set only by attach; it stays zero until then.
     */
    protected int x, y, w, h;

    /**
     * Hit rectangle recorded while drawing, inclusive on its left and top edges and exclusive on
     * its right and bottom edges.
     */
    private record Btn(String id, int x, int y, int w, int h) {}

    /**
     * Rectangles in drawing order, so later entries lie on top of earlier ones.
     */
    private final List<Btn> buttons = new ArrayList<>();

    /**
     * Must run before any helper that touches shell or font, since both stay null until then.
     */
    final void attach(OsShell shell, int x, int y, int w, int h) {
        this.shell = shell;
        this.menu = shell.menu();
        this.font = Minecraft.getInstance().font;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public abstract Component title();

    public void init() {
    }

    public void opened() {
    }

    public abstract void render(GuiGraphics g, int mx, int my, float partialTick);

    protected void clicked(String id, int button) {
    }

    protected boolean click(double mx, double my, int button) {
        return false;
    }

    public final boolean mouseClicked(double mx, double my, int button) {
        // Walks backwards so the rectangle drawn last, which lies on top, wins where rectangles
        // overlap; only that one id is dispatched.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Btn b = buttons.get(i);

            if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
                // The UI click sound plays at pitch 1.6 and volume 0.25, and only when a recorded
                // rectangle was hit.
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6F, 0.25F));
                clicked(b.id, button);
                return true;
            }
        }
        return click(mx, my, button);
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean wantsKeys() {
        return false;
    }

    public void tick() {
    }

    public void onData(String action, CompoundTag data) {
    }

    public void removed() {
    }

    final void beginFrame() {
        buttons.clear();
    }

    protected <T extends AbstractWidget> T widget(T widget) {
        return shell.addWidget(widget);
    }

    protected void request(String action) {
        shell.request(action, new CompoundTag());
    }

    protected void request(String action, CompoundTag data) {
        shell.request(action, data);
    }

    protected void toast(Component message, boolean ok) {
        shell.toast(message, ok);
    }

    /**
     * CompoundTag.getBoolean yields false when "ok" is absent; a toast appears only if "msg" is
     * present, and the flag is returned either way.
     */
    protected boolean toastAnswer(CompoundTag data) {
        boolean ok = data.getBoolean("ok");

        if (data.contains("msg"))
            toast(shell.parse(data.getString("msg")), ok);

        return ok;
    }

    protected boolean button(GuiGraphics g, String id, int bx, int by, int bw, int bh,
            Component label, int mx, int my) {
        return button(g, id, bx, by, bw, bh, label, mx, my, true);
    }

    protected boolean button(GuiGraphics g, String id, int bx, int by, int bw, int bh,
            Component label, int mx, int my, boolean enabled) {
        // Hover only counts for enabled buttons, so a disabled button never reports true.
        boolean over = enabled && mx >= bx && mx < bx + bw && my >= by && my < by + bh;

        g.fill(bx, by, bx + bw, by + bh, !enabled ? 0xFF30333C : over ? 0xFF5AAAF0 : 0xFF3A4458);
        g.fill(bx, by, bx + bw, by + 1, 0x30FFFFFF);

        int tw = font.width(label);

        // Example: a 60 px label in a 40 px button gives k = 38/60 ≈ 0.63, drawn from bx + 1 and
        // vertically centred on the scaled line height.
        if (tw > bw - 2) // draw oversized labels at a scale that lets them fit inside the button
        {
            float k = (bw - 2.0F) / tw;

            g.pose().pushPose();
            g.pose().translate(bx + 1, by + (bh - font.lineHeight * k) / 2 + 1, 0);
            g.pose().scale(k, k, 1.0F);
            g.drawString(font, label, 0, 0, enabled ? TEXT : DIM, false);
            g.pose().popPose();
        } else {
            // Centres on an assumed 8 px glyph height.
            g.drawString(font, label, bx + (bw - tw) / 2, by + (bh - 8) / 2,
                    enabled ? TEXT : DIM, false);
        }

        // Disabled buttons record no rectangle, so clicks on them reach whatever lies beneath or
        // fall through to click.
        if (enabled)
            buttons.add(new Btn(id, bx, by, bw, bh));

        return over;
    }

    /**
     * Invisible click region; unlike button, it is always recorded.
     */
    protected void area(String id, int ax, int ay, int aw, int ah) {
        buttons.add(new Btn(id, ax, ay, aw, ah));
    }

    protected void text(GuiGraphics g, Component t, int tx, int ty, int color) {
        g.drawString(font, t, tx, ty, color, false);
    }

    protected void text(GuiGraphics g, String t, int tx, int ty, int color) {
        g.drawString(font, t, tx, ty, color, false);
    }

    protected void small(GuiGraphics g, Component t, int tx, int ty, int color, float scale) {
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(scale, scale, 1.0F);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }

    protected void fit(GuiGraphics g, Component t, int tx, int ty, int maxW, int color) {
        int tw = font.width(t);

        if (tw <= maxW)
            g.drawString(font, t, tx, ty, color, false);
        else
            small(g, t, tx, ty, color, Math.max(0.5F, maxW / (float) tw));
    }

    protected int wrap(GuiGraphics g, Component t, int tx, int ty, int maxW, int color, int maxLines) {
        int lines = 0;

        // Splits the plain string, so styling inside t is lost; lines are 9 px apart.
        for (var line : font.split(net.minecraft.network.chat.FormattedText.of(t.getString()), maxW)) {
            // Draws at most maxLines lines; the return value is the y just below the last line
            // drawn, or ty unchanged when maxLines is 0.
            if (lines++ >= maxLines)
                break;
            g.drawString(font, line, tx, ty, color, false);
            ty += 9;
        }
        return ty;
    }

    protected void bar(GuiGraphics g, int bx, int by, int bw, int bh, float amount, int color) {
        g.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF3A3E4A);
        g.fill(bx, by, bx + bw, by + bh, 0xFF1C1E26);

        // amount is clamped to 0..1 and the width rounded; for example bw 50 and amount 0.33 give
        // 16.5, which rounds to 17 px.
        int fill = Math.round(bw * Math.max(0, Math.min(1, amount)));

        g.fill(bx, by, bx + fill, by + bh, color);
        // Highlight strip over the top third of the filled part, at least 1 px tall.
        g.fill(bx, by, bx + fill, by + Math.max(1, bh / 3), ROW);
    }

    protected void item(GuiGraphics g, net.minecraft.world.item.ItemStack stack, int ix, int iy) {
        g.renderItem(stack, ix, iy);
    }

    protected ItemStack readItem(CompoundTag tag) {
        ClientLevel level = Minecraft.getInstance().level;

        // Yields an empty stack when no level is loaded or the tag does not parse.
        return level == null
                ? ItemStack.EMPTY
                : ItemStack.parse(level.registryAccess(), tag).orElse(ItemStack.EMPTY);
    }

    protected boolean inside(double mx, double my, int ax, int ay, int aw, int ah) {
        // Uses the same half-open edges as the hit test in mouseClicked.
        return mx >= ax && mx < ax + aw && my >= ay && my < ay + ah;
    }

    protected void scrollBar(GuiGraphics g, int sx, int sy, int sh, int first, int visible, int total) {
        // Nothing is drawn when every entry fits.
        if (total <= visible)
            return;

        g.fill(sx, sy, sx + 3, sy + sh, 0xFF101218);

        // The thumb is proportional but at least 8 px. Example: sh 100, visible 10, total 40 gives
        // hh 25; first 15 gives hy = sy + round(75 · 15/30) = sy + 38.
        int hh = Math.max(8, sh * visible / total);
        int hy = sy + Math.round((sh - hh) * (first / (float) Math.max(1, total - visible)));

        g.fill(sx, hy, sx + 3, hy + hh, 0xFF8090B0);
    }
}
