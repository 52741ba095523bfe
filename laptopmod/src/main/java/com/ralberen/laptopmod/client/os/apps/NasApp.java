/*
 * Shows the NAS boxes and the computer-disk entries returned by a "nas_list" request, and lets the
 * player move items between them with the mouse. Each "nas_list" reply replaces the cached lists
 * and totals in onData. render then draws three usage panels and two scrollable item lists,
 * reading both lists through the selected box index and the two scroll offsets. A press is
 * recorded by click, turned into a drag by mouseDragged once the cursor moves far enough, and
 * settled by mouseReleased, which may send "nas_take" or "nas_put". The list is requested again
 * whenever the app is opened or resumed.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** NAS: browse a storage box next to the computer's own disk and move items
 *  between the two lists by clicking or dragging. The left button moves up to
 *  64, the right button moves one. */
public class NasApp extends OsApp {

    /**
     * ROW is the pixel height of one list row and TOP_H the height of the panel strip; render,
     * rowAt and mouseReleased all place the lists at y + TOP_H + 10.
     */
    private static final int ROW = 18, ROWS = 4, TOP_H = 30, LIST_Y = TOP_H + 4;
    /** Below this many pixels the press is a click (qty 1 / 64), not a drag. */
    private static final int DRAG_MIN = 3;

    /**
     * Each box compound carries "pos", "powered", "capacity", "used", "drives", "slots" and an
     * "items" list; each files entry has an "item" compound and a "count".
     */
    private final List<CompoundTag> boxes = new ArrayList<>();
    private final List<CompoundTag> files = new ArrayList<>();
    /**
     * box indexes boxes; scrollL is the first visible row of the box list (column 0) and scrollR
     * that of files (column 1).
     */
    private int box, scrollL, scrollR;
    private int pcCapacity, pcUsed;
    private int servers, serverCapacity, serverUsed;
    /**
     * Stays false until the first "nas_list" reply; until then render shows the loading text and
     * click ignores presses.
     */
    private boolean loaded;

    // Pointer state machine: the press itself moves nothing (releasing without
    // a drag transfers the stack), and only turns into a drag once the cursor
    // travels DRAG_MIN.
    private int pressCol = -1, pressRow, pressButton;
    /**
     * pressX/pressY hold where the press began, for the drag threshold; mouseX/mouseY hold the
     * latest cursor position, used to draw the carried stack.
     */
    private double pressX, pressY, mouseX, mouseY;
    private boolean dragging;

    @Override public Component title() { return Component.translatable("os.laptopmod.app.nas"); }
    @Override public void opened() { request("nas_list"); }
    @Override public void resumed() { opened(); }

    @Override
    public void onData(String action, CompoundTag d) {
        switch (action) {
            case "nas_list" -> {
                loaded = true;
                boxes.clear();
                // The list is read with TAG_COMPOUND, so every element can be cast to CompoundTag.
                for (Tag t : d.getList("boxes", Tag.TAG_COMPOUND)) boxes.add((CompoundTag) t);
                files.clear();
                for (Tag t : d.getList("files", Tag.TAG_COMPOUND)) files.add((CompoundTag) t);
                pcCapacity = d.getInt("pcCapacity");
                pcUsed = d.getInt("pcUsed");
                servers = d.getInt("servers");
                serverCapacity = d.getInt("serverCapacity");
                serverUsed = d.getInt("serverUsed");
                // Keeps the selection in range when the box count shrinks. For example, box 2 with
                // a reply of two boxes resets to 0; with no boxes it also becomes 0, and render
                // shows the empty notice.
                if (box >= boxes.size()) box = 0;
            }
            case "nas_put", "nas_take" -> toastAnswer(d);
            default -> {}
        }
    }

    /**
     * Builds a fresh list from the selected box's "items" on each call, or an empty list when box
     * is out of range. Callers therefore always see the latest reply.
     */
    private List<CompoundTag> boxItems() {
        List<CompoundTag> out = new ArrayList<>();
        if (box < boxes.size())
            for (Tag t : boxes.get(box).getList("items", Tag.TAG_COMPOUND))
                out.add((CompoundTag) t);
        return out;
    }

    // ── Layout ───────────────────────────────────────────────────────────────
    // Both columns are half the body.
    private int half() { return (w - 4) / 2; }

    private int colX(int col) { return col == 0 ? x : x + half() + 4; }

    // ── NAS stats panels ─────────────────────────────────────────────────────

    private static String short_(long n) {
        // Shortens counts by truncating, for example: 999 → "999", 1500 → "1.5k", 19_999 → "19k",
        // 3_000_000 → "3M".
        return n >= 1_000_000 ? n / 1_000_000 + "M"
                : n >= 10_000 ? n / 1_000 + "k"
                : n >= 1_000 ? String.format("%.1fk", n / 1_000.0f) : String.valueOf(n);
    }

    /**
     * Draws a background, a 1-pixel tint line on top, the title, a usage bar and "used / cap". The
     * fill fraction is 0 when cap <= 0, so nothing divides by zero. `on` false dims the text.
     */
    private void panel(GuiGraphics g, int px, int pw, Component title, long used, long cap,
                       boolean on, int tint) {
        g.fill(px, y, px + pw, y + TOP_H, 0xC0101218);
        g.fill(px, y, px + pw, y + 1, tint);
        fit(g, title, px + 3, y + 3, pw - 6, on ? 0xFFE6E6E6 : 0xFF9AA0AA);
        bar(g, px + 3, y + 14, pw - 6, 4, cap <= 0 ? 0 : (float) used / cap, tint);
        small(g, Component.literal(short_(used) + " / " + short_(cap)),
                px + 3, y + 21, on ? 0xFF9AA0AA : 0xFF707580, 0.8f, pw - 6);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The cursor is stored every frame, so the carried stack follows it even between drag
        // events.
        mouseX = mx;
        mouseY = my;
        if (!loaded) { text(g, Component.translatable("os.laptopmod.loading"), x, y, 0xFF9AA0AA); return; }
        if (boxes.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.nas.none"), x + 4, y + 20, w - 8, 0xFF9AA0AA, 4);
            return;
        }

        CompoundTag b = boxes.get(box);
        BlockPos p = BlockPos.of(b.getLong("pos"));
        boolean on = b.getBoolean("powered");
        int cap = b.getInt("capacity");
        // Three panels of width pw with 6-pixel gaps; w = 204 gives pw = 64 and panels at x, x +
        // 70 and x + 140.
        int pw = (w - 12) / 3;
        int nx = x, cx = x + pw + 6, sx = x + 2 * (pw + 6);

        // ── NAS box panel ────────────────────────────────────────────────────
        panel(g, nx + 11, pw - 11,
                Component.translatable("os.laptopmod.nas.box", box + 1, boxes.size(),
                        p.getX() + " " + p.getY() + " " + p.getZ()),
                b.getInt("used"), cap, on, on ? ACCENT : BAD);
        // The box panel was drawn 11 pixels to the right, leaving this 10-pixel strip for the
        // prev/next buttons. These are enabled only when more than one box exists.
        g.fill(nx, y, nx + 10, y + TOP_H, 0xC0101218);
        button(g, "prev", nx, y, 10, 14, Component.literal("<"), mx, my, boxes.size() > 1);
        button(g, "next", nx, y + 16, 10, 14, Component.literal(">"), mx, my, boxes.size() > 1);

        // Which drives are plugged in, out of how many slots.
        int bays = b.getInt("bays"), nvme = b.getInt("nvme");
        // Picks the "no drives" text when the drive count is 0; otherwise it shows drives out of
        // slots.
        Component kind = Component.translatable(b.getInt("drives") == 0
                ? "os.laptopmod.nas.no_drives" : "os.laptopmod.nas.drives",
                b.getInt("drives"), b.getInt("slots"));
        small(g, kind, nx + 14, y + 21, on ? GOOD : BAD, 0.7f, pw - 16);

        // ── Computer disk panel ──────────────────────────────────────────────
        panel(g, cx, pw, Component.translatable("os.laptopmod.nas.on_computer"),
                pcUsed, pcCapacity, true, 0xFF55AAEE);

        // ── Backup server panel ──────────────────────────────────────────────
        panel(g, sx, pw,
                Component.translatable("os.laptopmod.nas.servers", servers),
                serverUsed, serverCapacity, servers > 0, 0xFFE0A040);

        // Connector strips between the panels turn green when the box is powered and when any
        // backup server exists.
        g.fill(nx + pw, y + 15, cx, y + 17, on ? 0xFF55DD77 : 0xFF553030);
        g.fill(cx + pw, y + 15, sx, y + 17, servers > 0 ? 0xFF55DD77 : 0xFF404450);

        // While dragging, outline the panel of the other side.
        if (dragging) {
            // Outlines the drop panel for the carried stack: dragging from files (column 1) marks
            // the NAS panel, and dragging from the box marks the computer panel.
            if (pressCol == 1) g.renderOutline(nx, y, pw, TOP_H, GOOD);
            else g.renderOutline(cx, y, pw, TOP_H, GOOD);
        }

        // ── Two item lists ───────────────────────────────────────────────────
        text(g, Component.translatable("os.laptopmod.nas.on_nas"), x, y + TOP_H + 1, 0xFF9AA0AA);
        text(g, Component.translatable("os.laptopmod.nas.on_computer"), colX(1), y + TOP_H + 1, 0xFF9AA0AA);
        int ly = y + TOP_H + 10;
        list(g, boxItems(), 0, ly, scrollL, mx, my);
        list(g, files, 1, ly, scrollR, mx, my);

        // The carried stack follows the cursor on top of everything.
        if (dragging) {
            // The source entry is found again from the current scroll plus pressRow. If a newer
            // reply shortened the list, the size check skips drawing it.
            List<CompoundTag> src = pressCol == 0 ? boxItems() : files;
            int idx = (pressCol == 0 ? scrollL : scrollR) + pressRow;
            if (idx < src.size()) {
                ItemStack stack = readItem(src.get(idx).getCompound("item"));
                g.pose().pushPose();
                // Lifts the carried stack to z 200 so it draws above the list items.
                g.pose().translate(0, 0, 200);
                item(g, stack, (int) mouseX - 8, (int) mouseY - 8);
                // The label shows what a release would move: 1 for the right button, 64 otherwise.
                small(g, Component.literal(pressButton == 1 ? "x1" : "x64"),
                        (int) mouseX + 4, (int) mouseY + 4, 0xFFE6E6E6, 0.8f);
                g.pose().popPose();
            }
        }
    }

    /**
     * Number of rows that fit below the panels, at least 1; for example, h = 120 gives (120 − 40)
     * / 18 = 4.
     */
    private int visibleRows() { return Math.max(1, (h - TOP_H - 10) / ROW); }

    private void list(GuiGraphics g, List<CompoundTag> list, int col, int ly, int scroll, int mx, int my) {
        int cx = colX(col), cw = half();
        int rows = visibleRows();
        g.fill(cx, ly, cx + cw, ly + rows * ROW, 0xC0101218);
        // Tint a list the carried stack would drop into.
        boolean target = dragging && pressCol != col
                && inside(mx, my, cx, ly, cw, rows * ROW);
        if (target) g.fill(cx, ly, cx + cw, ly + rows * ROW, 0x3055DD77);

        for (int r = 0; r < rows && scroll + r < list.size(); r++) {
            CompoundTag e = list.get(scroll + r);
            int ry = ly + r * ROW;
            // pressRow is a visible row, not a list index, so the dimmed "held" row stays at the
            // same screen position.
            boolean held = dragging && pressCol == col && pressRow == r;
            // The hover highlight is off while dragging, and its width cw − 3 excludes the
            // scrollbar strip.
            if (!dragging && inside(mx, my, cx, ry, cw - 3, ROW))
                g.fill(cx, ry, cx + cw - 3, ry + ROW, ROW_SELECTED);
            ItemStack stack = readItem(e.getCompound("item"));
            if (held) g.fill(cx, ry, cx + cw - 3, ry + ROW, OsApp.ROW);
            item(g, stack, cx + 1, ry + 1);
            fit(g, stack.getHoverName(), cx + 19, ry + 2, cw - 24, held ? 0xFF9AA0AA : 0xFFE6E6E6);
            small(g, Component.literal("x" + e.getInt("count")), cx + 19, ry + 11, 0xFF9AA0AA, 0.7f);
        }
        scrollBar(g, cx + cw - 3, ly, rows * ROW, scroll, rows, list.size());
    }

    /** Row under a point, as {column, row index}; null outside a list. */
    private int[] rowAt(double mx, double my) {
        // Uses the same list top as render and excludes the 3-pixel scrollbar. The row is (my −
        // ly) / ROW; for example, my = ly + 40 gives row 2. The list size is not checked here.
        int ly = y + TOP_H + 10;
        if (my < ly || my >= ly + visibleRows() * ROW) return null;
        for (int col = 0; col < 2; col++)
            if (mx >= colX(col) && mx < colX(col) + half() - 3)
                return new int[]{ col, (int) ((my - ly) / ROW) };
        return null;
    }

    private List<CompoundTag> listOf(int col) { return col == 0 ? boxItems() : files; }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    protected boolean click(double mx, double my, int mb) {
        // Only the left (0) and right (1) buttons start a press; other buttons return false.
        if (!loaded || boxes.isEmpty() || (mb != 0 && mb != 1)) return false;
        int[] at = rowAt(mx, my);
        if (at == null) return false;
        int idx = (at[0] == 0 ? scrollL : scrollR) + at[1];
        // Presses on empty rows below the last entry are rejected, so pressCol stays −1 and
        // release does nothing.
        if (idx >= listOf(at[0]).size()) return false;
        pressCol = at[0];
        pressRow = at[1];
        pressButton = mb;
        pressX = mx;
        pressY = my;
        dragging = false;
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int mb, double dx, double dy) {
        if (pressCol < 0) return false;
        mouseX = mx;
        mouseY = my;
        // Becomes a drag once the straight-line distance reaches 3: moving (2, 2) is about 2.83
        // and still a click, while (3, 0) is a drag. It never reverts during the same press.
        if (!dragging && Math.hypot(mx - pressX, my - pressY) >= DRAG_MIN) dragging = true;
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int mb) {
        if (pressCol < 0) return false;
        int col = pressCol, count = pressButton == 1 ? 1 : 64;
        int idx = (col == 0 ? scrollL : scrollR) + pressRow;
        boolean drag = dragging;
        // Press state is cleared before any early return, so the next release can't act on this
        // press again.
        pressCol = -1;
        dragging = false;

        List<CompoundTag> list = listOf(col);
        // The list is re-read at release, since a newer reply may have removed the entry.
        if (idx >= list.size() || box >= boxes.size()) return true;

        // A plain click always moves the stack; a drag only moves it when it is
        // dropped on the other list or on the other side's panel.
        if (drag) {
            int pw = (w - 12) / 3;
            int ly = y + TOP_H + 10;
            // Valid drops are the other column's whole list area, or the other side's panel: the
            // panel at x for column 1, and at x + pw + 6 for column 0.
            boolean overOtherList = inside(mx, my, colX(1 - col), ly, half(), visibleRows() * ROW);
            boolean overPanel = inside(mx, my, col == 1 ? x : x + pw + 6, y, pw, TOP_H);
            if (!overOtherList && !overPanel) return true;
        }

        // The request sends the selected box's position, the entry's item compound and the count.
        // Column 0 takes from the box; column 1 puts into it.
        CompoundTag t = new CompoundTag();
        t.putLong("pos", boxes.get(box).getLong("pos"));
        t.put("item", list.get(idx).getCompound("item"));
        t.putInt("count", count);
        request(col == 0 ? "nas_take" : "nas_put", t);
        return true;
    }

    @Override
    protected void clicked(String id, int mb) {
        if (id.equals("prev") || id.equals("next")) {
            // floorMod wraps around; for example, "prev" on box 0 of 3 gives box 2. Only scrollL
            // resets, because only the box list changes.
            box = Math.floorMod(box + (id.equals("next") ? 1 : -1), boxes.size());
            scrollL = 0;
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Wheel up (delta > 0) gives d = −1, moving the list up one row.
        int d = -(int) Math.signum(delta);
        int rows = visibleRows();
        // The left half of the full width scrolls the box list. Scroll is clamped to 0..size −
        // rows; for example, 10 items and 4 rows give 0..6.
        if (mx < x + w / 2)
            scrollL = Math.max(0, Math.min(Math.max(0, boxItems().size() - rows), scrollL + d));
        else
            scrollR = Math.max(0, Math.min(Math.max(0, files.size() - rows), scrollR + d));
        return true;
    }
}
