package com.ralberen.laptopmod.client.os;

import com.ralberen.laptopmod.menu.LaptopMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Base class of LaptopOS apps. Each app renders one panel using the drawing primitives below,
 * which handle scaling and button registration: register buttons during {@link #render} and
 * react in {@link #clicked}.
 */
public abstract class OsApp {
    public static final int TEXT = 0xFFE6E6E6;
    public static final int DIM = 0xFF9AA0AA;
    public static final int ACCENT = 0xFF4A9AE0;
    public static final int GOOD = 0xFF55DD77;
    public static final int BAD = 0xFFFF7070;
    public static final int WARN = 0xFFF0C040;
    public static final int PANEL = 0xC0101218;
    public static final int ROW = 0x40FFFFFF;
    public static final int ROW_SELECTED = 0x804A9AE0;

    protected OsShell shell;
    protected LaptopMenu menu;
    protected Font font;
    protected int x;
    protected int y;
    protected int w;
    protected int h;
    private record Btn(String id, int x, int y, int w, int h) {}
    /**
     * Hit areas from the current frame. beginFrame clears them, so clicks only reach what the last
     * render registered.
     */
    private final List<Btn> buttons = new ArrayList<>();

    /** Binds the app to its shell and panel bounds. */
    final void attach(OsShell shell, int x, int y, int w, int h) {
        this.shell = shell;
        this.menu = shell.menu();
        this.font = OsFont.get();
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public abstract Component title();

    public void init() {}

    /** Called when the user opens this app. */
    public void opened() {}

    /** Renders the app's content. */
    public abstract void render(GuiGraphics g, int mouseX, int mouseY, float partial);

    /** A button or area registered during the last render was clicked. */
    protected void clicked(String id, int mouseButton) {}

    /** Handles a click that hit no registered button. Return true to consume the event. */
    protected boolean click(double mouseX, double mouseY, int button) {
        return false;
    }

    public final boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Walks newest first so a button registered later, and drawn on top, wins where areas
        // overlap.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Btn b = buttons.get(i);
            if (mouseX >= b.x && mouseX < b.x + b.w && mouseY >= b.y && mouseY < b.y + b.h) {
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                        .forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6F, 0.25F));
                clicked(b.id, button);
                return true;
            }
        }
        // Only reached when no registered area contains the point.
        return click(mouseX, mouseY, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** Whether the app wants keyboard input. */
    public boolean wantsKeys() {
        return false;
    }

    /** Called every client tick; default does nothing. */
    public void tick() {}

    /** Data pushed from the server. */
    public void onData(String action, CompoundTag data) {}

    public void removed() {}

    final void beginFrame() {
        // Must run before each render so buttons from the previous frame stop taking clicks.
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
     * Apply the convention of the server's OS action replies: an optional {@code msg} is shown as
     * a toast. Returns the {@code ok} flag.
     */
    protected boolean toastAnswer(CompoundTag data) {
        // A reply without ok counts as failure, since getBoolean gives false for a missing key.
        boolean ok = data.getBoolean("ok");
        if (data.contains("msg")) toast(shell.parse(data.getString("msg")), ok);
        return ok;
    }

    /** Draws a button and returns whether the mouse hovers it. */
    protected boolean button(GuiGraphics g, String id, int bx, int by, int bw, int bh,
            Component label, int mouseX, int mouseY) {
        return button(g, id, bx, by, bw, bh, label, mouseX, mouseY, true);
    }

    /**
     * Draws a flat button with a label that scales down to fit, registers the hit area unless
     * disabled, and returns whether the mouse hovers it.
     */
    protected boolean button(GuiGraphics g, String id, int bx, int by, int bw, int bh,
            Component label, int mouseX, int mouseY, boolean enabled) {
        // A disabled button never reports hover.
        boolean hover = enabled && mouseX >= bx && mouseX < bx + bw
                && mouseY >= by && mouseY < by + bh;
        g.fill(bx, by, bx + bw, by + bh, !enabled ? 0xFF30333C : hover ? 0xFF5AAAF0 : 0xFF3A4458);
        g.fill(bx, by, bx + bw, by + 1, 0x30FFFFFF);
        int tw = font.width(label);
        // Labels too wide are scaled to fill bw - 2 and left-aligned; a 60-pixel label in a
        // 32-wide button gets s = 0.5.
        if (tw > bw - 2) {
            float s = (float) (bw - 2) / tw;
            g.pose().pushPose();
            g.pose().translate(bx + 1, by + (bh - font.lineHeight * s) / 2f + 1, 0);
            g.pose().scale(s, s, 1f);
            g.drawString(font, label, 0, 0, enabled ? TEXT : DIM, false);
            g.pose().popPose();
        } else {
            g.drawString(font, label, bx + (bw - tw) / 2, by + (bh - 8) / 2,
                    enabled ? TEXT : DIM, false);
        }
        // Disabled buttons get no hit area, so clicks on them fall through to click().
        if (enabled) buttons.add(new Btn(id, bx, by, bw, bh));
        return hover;
    }

    /** Registers a clickable area without drawing. */
    protected void area(String id, int ax, int ay, int aw, int ah) {
        buttons.add(new Btn(id, ax, ay, aw, ah));
    }

    protected void text(GuiGraphics g, Component t, int tx, int ty, int color) {
        // Text that would cross the panel's right edge is fitted to the width left.
        if (tx + font.width(t) > x + w) {
            fit(g, t, tx, ty, x + w - tx, color);
        } else {
            g.drawString(font, t, tx, ty, color, false);
        }
    }

    protected void text(GuiGraphics g, String t, int tx, int ty, int color) {
        text(g, Component.literal(t), tx, ty, color);
    }

    /** Draws scaled text, shrunk further if it would pass the panel's right edge. */
    protected void small(GuiGraphics g, Component t, int tx, int ty, int color, float scale) {
        small(g, t, tx, ty, color, scale, x + w - tx);
    }

    /** Draws scaled text, shrunk further (down to half size) if it would exceed maxW pixels. */
    protected void small(GuiGraphics g, Component t, int tx, int ty, int color, float scale, int maxW) {
        int tw = font.width(t);
        // tw > 0 keeps empty text from dividing by zero. Scale never drops below 0.5, so long text
        // can still overflow: tw 100 with maxW 40 gives 0.5, drawing 50 pixels.
        if (tw * scale > maxW && tw > 0) scale = Math.max(0.5F, maxW / (float) tw);
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }

    /** Draws text at baseline size, scaled down only if it exceeds maxW pixels. */
    protected void fit(GuiGraphics g, Component t, int tx, int ty, int maxW, int color) {
        int tw = font.width(t);
        if (tw <= maxW) {
            g.drawString(font, t, tx, ty, color, false);
        } else {
            // The same 0.5 floor applies, so text over twice maxW still overflows.
            small(g, t, tx, ty, color, Math.max(0.5F, maxW / (float) tw));
        }
    }

    /**
     * Draws a wrapped paragraph and returns the y coordinate after the last drawn line.
     */
    protected int wrap(GuiGraphics g, Component t, int tx, int ty, int maxW, int color, int maxLines) {
        int lines = 0;
        // Flattening to a plain string drops styling; lines are a fixed 9 pixels apart.
        for (var line : font.split(FormattedText.of(t.getString()), maxW)) {
            // Stops after maxLines lines; maxLines 0 draws nothing and returns ty unchanged.
            if (lines++ >= maxLines) break;
            g.drawString(font, line, tx, ty, color, false);
            ty += 9;
        }
        return ty;
    }

    /** A level / progress bar: track, fill and a top highlight. */
    protected void bar(GuiGraphics g, int bx, int by, int bw, int bh, float ratio, int color) {
        g.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF3A3E4A);
        g.fill(bx, by, bx + bw, by + bh, 0xFF1C1E26);
        // Ratio is clamped to 0..1; bw 50 at 0.33 fills Math.round(16.5) = 17 pixels.
        int fill = Math.round(bw * Math.max(0f, Math.min(1f, ratio)));
        g.fill(bx, by, bx + fill, by + bh, color);
        // The highlight is a third of the bar height, but at least 1 pixel.
        g.fill(bx, by, bx + fill, by + Math.max(1, bh / 3), 0x40FFFFFF);
    }

    protected void item(GuiGraphics g, ItemStack stack, int ix, int iy) {
        g.renderItem(stack, ix, iy);
    }

    /** Rebuilds an item sent in NBT form; EMPTY without a level or if the parse fails. */
    protected ItemStack readItem(CompoundTag tag) {
        // Parsing needs the level's registry access, so nothing can be rebuilt without a level.
        var level = Minecraft.getInstance().level;
        if (level == null) return ItemStack.EMPTY;
        return ItemStack.parse(level.registryAccess(), tag).orElse(ItemStack.EMPTY);
    }

    protected boolean inside(double mouseX, double mouseY, int ax, int ay, int aw, int ah) {
        return mouseX >= ax && mouseX < ax + aw && mouseY >= ay && mouseY < ay + ah;
    }

    /**
     * Draws a slim vertical scrollbar for a list showing {@code visible} of {@code total} items
     * starting at {@code first}. No-op when it all fits.
     */
    protected void scrollBar(GuiGraphics g, int sx, int sy, int sh, int first, int visible, int total) {
        if (total <= visible) return;
        g.fill(sx, sy, sx + 3, sy + sh, 0xFF101218);
        // Thumb height is proportional but at least 8: sh 100, visible 10, total 40 gives 25, and
        // first 30 then puts it at sy + 75.
        int hh = Math.max(8, sh * visible / total);
        int hy = sy + Math.round((sh - hh) * (first / (float) Math.max(1, total - visible)));
        g.fill(sx, hy, sx + 3, hy + hh, 0xFF8090B0);
    }
}
