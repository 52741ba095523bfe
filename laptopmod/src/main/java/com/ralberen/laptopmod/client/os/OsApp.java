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
import net.minecraft.network.chat.FormattedText;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Base for replacement-OS pages. An app owns one content area: the shell calls
 * {@link #render} every frame, forwards clicks and keys, and may place vanilla
 * widgets via {@link #widget}. Apps talk to the server through {@link #request}
 * and {@link #onData}.
 */
public abstract class OsApp {

    public static final int TEXT = 0xFFE6E6E6;
    public static final int DIM = 0xFF9AA0AA;

    /**
     * Not final: OsTheme.apply overwrites these status tones, using their channel-inverted values
     * in the light theme.
     */
    public static int GOOD = 0xFF55DD77;
    public static int BAD = 0xFFFF7070;
    public static int WARN = 0xFFF0C040;

    public static final int PANEL = 0xC0101218;
    public static final int ROW = 0x40FFFFFF;
    /**
     * Not final: OsTheme.apply rewrites this along with ROW_SELECTED whenever the theme changes.
     */
    public static int ACCENT = 0xFF4A9AE0;
    /** Selected-row wash: the theme accent at 50% alpha. Set by {@link OsTheme#apply}. */
    public static int ROW_SELECTED = 0x804A9AE0;

    protected OsShell shell;
    protected LaptopMenu menu;
    protected Font font;
    protected int x;
    protected int y;
    protected int w;
    protected int h;

    /** A clickable region laid down during {@link #render}. */
    private record Btn(String id, int x, int y, int w, int h) {}

    /**
     * Hit map for the current frame. It is rebuilt during render, so clicks are tested against the
     * layout drawn last.
     */
    private final List<Btn> buttons = new ArrayList<>();

    /** Binds the app to the shell and its content area; called by the shell. */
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

    /** Called once when the app is first opened. */
    public void init() {
    }

    /** Called when the app is opened. */
    public void opened() {
    }

    /**
     * Called when the app returns to the foreground after another app had it
     * open. Defaults to {@link #opened}.
     */
    public void resumed() {
        opened();
    }

    /** Whether this app is drawn light. Defaults to light. */
    public boolean lightTheme() {
        return true;
    }

    /** Whether the shell should show its back button for this app. */
    public boolean canGoBack() {
        return false;
    }

    /** Step back one level within the app. */
    public void back() {
    }

    /**
     * Focuses a text field so the player can type straight away. Defaults to the
     * shell's first field.
     */
    public void focusSearch() {
        shell.focusFirstField();
    }

    /** Draws the page; {@code mx}/{@code my} are the mouse coordinates used by {@link #button}. */
    public abstract void render(GuiGraphics g, int mx, int my, float partialTick);

    /** A {@link #button} or {@link #area} was clicked; override to react. */
    protected void clicked(String id, int button) {
    }

    /** Raw click for hit-testing that {@link #area} cannot express. */
    protected boolean click(double mx, double my, int button) {
        return false;
    }

    /**
     * Tests the registered buttons and areas first. Only if none is hit does the raw click() hook
     * get the event.
     */
    public final boolean mouseClicked(double mx, double my, int button) {
        // Top-most control first: later buttons are drawn above earlier ones.
        for (int i = buttons.size() - 1; i >= 0; i--) {
            Btn b = buttons.get(i);
            // Half-open bounds exclude the right and bottom edges, so two buttons sharing an edge
            // never both match.
            if (mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.6F, 0.25F));
                clicked(b.id, button);
                return true;
            }
        }
        return click(mx, my, button);
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        return false;
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        return false;
    }

    public boolean keyPressed(int key, int scan, int mods) {
        return false;
    }

    /** While true, the shell keeps the content keyboard focused for typing. */
    public boolean wantsKeys() {
        return false;
    }

    public void tick() {
    }

    /** Server reply for a request sent by this app. */
    public void onData(String action, CompoundTag data) {
    }

    /** Called when the app is closed. */
    public void removed() {
    }

    // ---------- services ----------

    /** Clears the previous frame's hit map. */
    final void beginFrame() {
        // Must run before each render. Otherwise every frame appends another copy of each button
        // and stale regions stay clickable.
        buttons.clear();
    }

    /** Places a vanilla widget inside this app. */
    protected <T extends AbstractWidget> T widget(T widget) {
        return shell.addWidget(widget);
    }

    /** Sends a request to the server. */
    protected void request(String action) {
        shell.request(action, new CompoundTag());
    }

    protected void request(String action, CompoundTag data) {
        shell.request(action, data);
    }

    /** Raises a toast. */
    protected void toast(Component message, boolean ok) {
        shell.toast(message, ok);
    }

    /** Toasts the reply's message, if any, and returns its ok flag. */
    protected boolean toastAnswer(CompoundTag data) {
        // A reply without "ok" reads as false, so it toasts as a failure.
        boolean ok = data.getBoolean("ok");
        if (data.contains("msg")) toast(shell.parse(data.getString("msg")), ok);
        return ok;
    }

    // ---------- drawing helpers ----------

    /**
     * Draws a button and registers it for clicks when enabled. Returns whether
     * the pointer is over it.
     */
    protected boolean button(GuiGraphics g, String id, int bx, int by, int bw, int bh,
            Component label, int mx, int my) {
        return button(g, id, bx, by, bw, bh, label, mx, my, true);
    }

    protected boolean button(GuiGraphics g, String id, int bx, int by, int bw, int bh,
            Component label, int mx, int my, boolean enabled) {
        // A disabled button never reports hover, so it is never highlighted.
        boolean over = enabled && mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        g.fill(bx, by, bx + bw, by + bh,
                !enabled ? 0xFF30333C : over ? 0xFF5AAAF0 : 0xFF3A4458);
        g.fill(bx, by, bx + bw, by + 1, 0x30FFFFFF);
        // Labels too wide for the button are scaled down to fit.
        int tw = font.width(label);
        if (tw > bw - 2) {
            // Keeps a 1 px margin on each side. Example: bw 40 and tw 76 give s = 38 / 76 = 0.5.
            float s = (float) (bw - 2) / tw;
            g.pose().pushPose();
            // Vertical centring uses the scaled line height, so the shrunk label stays in the
            // button's middle.
            g.pose().translate(bx + 1, by + (bh - font.lineHeight * s) / 2f + 1, 0);
            g.pose().scale(s, s, 1f);
            g.drawString(font, label, 0, 0, enabled ? TEXT : DIM, false);
            g.pose().popPose();
        } else {
            // Centred on an assumed 8 px glyph height, not font.lineHeight.
            g.drawString(font, label, bx + (bw - tw) / 2, by + (bh - 8) / 2,
                    enabled ? TEXT : DIM, false);
        }
        // Disabled buttons are drawn but not registered, so clicks on them fall through to
        // click().
        if (enabled) buttons.add(new Btn(id, bx, by, bw, bh));
        return over;
    }

    /** Registers a clickable region drawn some other way. */
    protected void area(String id, int ax, int ay, int aw, int ah) {
        // Registered in call order. Where regions overlap, the one added later wins.
        buttons.add(new Btn(id, ax, ay, aw, ah));
    }

    protected void text(GuiGraphics g, Component t, int tx, int ty, int color) {
        // Text that would run past the content area's right edge is shrunk to fit.
        if (tx + font.width(t) > x + w)
            fit(g, t, tx, ty, x + w - tx, color);
        else
            g.drawString(font, t, tx, ty, color, false);
    }

    protected void text(GuiGraphics g, String t, int tx, int ty, int color) {
        text(g, Component.literal(t), tx, ty, color);
    }

    /**
     * Draws text at the given scale, shrunk further (to at least half size) if it
     * is wider than the rest of the content area.
     */
    protected void small(GuiGraphics g, Component t, int tx, int ty, int color, float scale) {
        small(g, t, tx, ty, color, scale, x + w - tx);
    }

    protected void small(GuiGraphics g, Component t, int tx, int ty, int color, float scale, int maxW) {
        int tw = font.width(t);
        // The tw > 0 check prevents dividing by zero. The 0.5 floor means very long text can still
        // exceed maxW: maxW 30 and tw 100 draw 50 px wide.
        if (tw * scale > maxW && tw > 0) scale = Math.max(0.5f, (float) maxW / tw);
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }

    /** Draws text left-aligned, shrunk (to at least half size) if wider than {@code maxW}. */
    protected void fit(GuiGraphics g, Component t, int tx, int ty, int maxW, int color) {
        int tw = font.width(t);
        if (tw <= maxW) g.drawString(font, t, tx, ty, color, false);
        else small(g, t, tx, ty, color, Math.max(0.5f, (float) maxW / tw));
    }

    /**
     * Draws text wrapped to {@code maxW}, at most {@code maxLines} lines. Returns
     * the y below the last line.
     */
    protected int wrap(GuiGraphics g, Component t, int tx, int ty, int maxW, int color, int maxLines) {
        int lines = 0;
        for (FormattedCharSequence line : font.split(FormattedText.of(t.getString()), maxW)) {
            // Stops after maxLines lines. Each drawn line advances 9 px, so empty text returns ty
            // unchanged.
            if (lines++ >= maxLines) break;
            g.drawString(font, line, tx, ty, color, false);
            ty += 9;
        }
        return ty;
    }

    /** Fills {@code frac} (0-1) of a {@code bw}-wide bar at {@code bx,by}. */
    protected void bar(GuiGraphics g, int bx, int by, int bw, int bh, float frac, int color) {
        // One-pixel border around the track.
        g.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF3A3E4A);
        g.fill(bx, by, bx + bw, by + bh, 0xFF1C1E26);
        // frac is clamped to 0–1 before scaling. Example: bw 50 and frac 0.5 fill 25 px.
        int fill = Math.round(bw * Math.max(0f, Math.min(1f, frac)));
        g.fill(bx, by, bx + fill, by + bh, color);
        // Highlight over the top third of the filled part.
        g.fill(bx, by, bx + fill, by + Math.max(1, bh / 3), 0x40FFFFFF);
    }

    /** Renders an item icon. */
    protected void item(GuiGraphics g, ItemStack stack, int ix, int iy) {
        g.renderItem(stack, ix, iy);
    }

    protected ItemStack readItem(CompoundTag tag) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level loaded, or if the tag does not parse, this yields an empty stack.
        if (level == null) return ItemStack.EMPTY;
        return ItemStack.parse(level.registryAccess(), tag).orElse(ItemStack.EMPTY);
    }

    /** Whether a mouse position is over an area laid out by the caller. */
    protected boolean inside(double mx, double my, int ax, int ay, int aw, int ah) {
        return mx >= ax && mx < ax + aw && my >= ay && my < ay + ah;
    }

    /** Scrollbar for a list of {@code total} rows showing {@code visible} from {@code first}. */
    protected void scrollBar(GuiGraphics g, int sx, int sy, int sh, int first, int visible, int total) {
        // Nothing is drawn when every row fits.
        if (total <= visible) return;
        g.fill(sx, sy, sx + 3, sy + sh, 0xFF101218);
        // The thumb is at least 8 px tall. Example: sh 80, visible 10 and total 40 give 20; first
        // 30 puts it at sy + 60, the bottom.
        int hh = Math.max(8, sh * visible / total);
        int hy = sy + Math.round((sh - hh) * (first / (float) Math.max(1, total - visible)));
        g.fill(sx, hy, sx + 3, hy + hh, 0xFF8090B0);
    }
}
