/*
 * Pixel editor for palette pictures: the canvas is one byte per cell holding a palette index,
 * drawn scaled by OsTheme.drawPicture, with a sidebar for colors, tools, browsing, naming, saving
 * and deleting. The picture list comes from "paint_get"; current indexes into it, or is -1 for an
 * unsaved new picture. A press on the canvas starts a stroke or a flood fill, drags extend the
 * stroke cell to cell, and release ends it. Save sends index, name and pixels with "paint_save".
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.client.os.OsTheme;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Pictures are 62x33 palette grids, 3 px cells on screen. The whole picture is
 * sent on every save click.
 */
public class PaintApp extends OsApp {
    private static final int W = 62;
    private static final int H = 33;
    private static final int SCALE = 3;

    private enum Tool {PEN, FILL, ERASE}

    private final List<CompoundTag> pictures = new ArrayList<>();
    /**
     * Row-major pixels at index y * W + x, each a palette index; erasing and clearing write 0.
     */
    private byte[] px = new byte[W * H];
    /**
     * Selected palette index, set from the "c:<i>" swatch areas.
     */
    private int color = 1;
    private int current = -1;
    private Tool tool = Tool.PEN;
    private String name = "";
    private EditBox nameBox;
    private boolean dirty;
    /**
     * Cell index of the last stroke point, or -1 when no stroke is in progress; mouseDragged draws
     * only while this is set.
     */
    private int strokeFrom = -1;

    // Never uses the light theme, whatever the computer is set to.
    @Override
    public boolean lightTheme() {
        return false;
    }

    /**
     * Sidebar left edge, just right of the 186 px wide canvas (62 * 3) and its border.
     */
    private static final int SIDE_X = 190;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.paint");
    }

    @Override
    public void opened() {
        request("paint_get");
    }

    @Override
    public void init() {
        nameBox = widget(new EditBox(font, x + SIDE_X, y + 62, w - SIDE_X, 11,
                Component.translatable("os.laptopmod.paint.name")));
        nameBox.setHint(Component.translatable("os.laptopmod.paint.name"));
        nameBox.setMaxLength(24);
        nameBox.setValue(name);
        nameBox.setResponder(t -> {
            name = t;
            // Any responder call marks the picture unsaved.
            dirty = true;
        });
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "paint_get" -> {
                pictures.clear();
                for (Tag t : data.getList("pictures", 10)) pictures.add((CompoundTag) t);
                // Pulls current back to the last picture if the list shrank, or to -1 if it is
                // empty.
                if (current >= pictures.size()) current = pictures.size() - 1;
            }
            case "paint_save" -> {
                // When toastAnswer reports success for a new picture, current becomes
                // pictures.size(), the index after the last known picture; dirty is cleared either
                // way.
                if (toastAnswer(data) && current < 0) current = pictures.size();
                dirty = false;
            }
        }
    }

    private void load(int i) {
        current = i;
        CompoundTag p = pictures.get(i);
        // The copy keeps canvas edits out of the stored tag until they are saved.
        px = p.getByteArray("px").clone();
        name = p.getString("name");
        // nameBox is null until init has run.
        if (nameBox != null) nameBox.setValue(name);
        dirty = false;
    }

    private void fill(int sx, int sy, byte to) {
        byte from = px[sy * W + sx];
        // This return is needed: with equal colors the painted cells would still match from and be
        // queued again forever.
        if (from == to) return;
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        todo.add(new int[]{sx, sy});
        while (!todo.isEmpty()) {
            int[] p = todo.poll();
            int i = p[1] * W + p[0];
            // Bounds are checked before px[i] is read, so an index computed for an off-canvas
            // neighbour is never used; recolored cells no longer match from, which ends the
            // spread.
            if (p[0] < 0 || p[1] < 0 || p[0] >= W || p[1] >= H || px[i] != from) continue;
            px[i] = to;
            todo.add(new int[]{p[0] + 1, p[1]});
            todo.add(new int[]{p[0] - 1, p[1]});
            todo.add(new int[]{p[0], p[1] + 1});
            todo.add(new int[]{p[0], p[1] - 1});
        }
    }

    private int cell(double mx, double my) {
        if (mx < x || my < y) return -1;
        // Negative offsets are rejected first because the int cast truncates toward zero, so an
        // offset of -2 would land in column 0; mx = x + 7 gives column 2.
        int cx = (int) ((mx - x) / SCALE), cy = (int) ((my - y) / SCALE);
        return cx < W && cy < H ? cy * W + cx : -1;
    }

    private void stroke(int from, int to, int button) {
        // The right button (1) or the erase tool paints 0, otherwise the selected color.
        byte c = (byte) (button == 1 || tool == Tool.ERASE ? 0 : color);
        int x0 = from % W, y0 = from / W, x1 = to % W, y1 = to / W;
        // Steps along the longer axis one cell at a time and rounds the other, so drag positions
        // join without gaps; from (0,0) to (4,2) n is 4 and the cells are (0,0), (1,1), (2,1),
        // (3,2), (4,2).
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            // n == 0 is a single cell and avoids dividing by zero.
            int sx = n == 0 ? x1 : x0 + Math.round((float) ((x1 - x0) * i) / n);
            int sy = n == 0 ? y1 : y0 + Math.round((float) ((y1 - y0) * i) / n);
            px[sy * W + sx] = c;
        }
        dirty = true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Only the left and right buttons continue a stroke that a canvas press began.
        if (strokeFrom < 0 || button != 0 && button != 1) return false;
        int to = cell(mx, my);
        // Leaving the canvas keeps strokeFrom, so re-entering draws a line from the last cell
        // inside.
        if (to < 0) return true;
        stroke(strokeFrom, to, button);
        strokeFrom = to;
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // The release counts as handled only if it ended a stroke.
        boolean was = strokeFrom >= 0;
        strokeFrom = -1;
        return was;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(x - 1, y - 1, x + W * SCALE + 1, y + H * SCALE + 1, 0xFF3A3E48);
        OsTheme.drawPicture(g, px, W, H, x, y, W * SCALE, H * SCALE);

        int sx = x + SIDE_X;
        // palette, 8 per row
        for (int i = 0; i < OsTheme.PALETTE.length; i++) {
            // Swatches sit 8 per row in 6 x 7 slots; index 10 is column 2, row 1, at sx + 13, y +
            // 8.
            int bx = sx + (i % 8) * 6 + 1, by = y + (i / 8) * 7 + 1;
            g.fill(bx, by, bx + 5, by + 6, OsTheme.PALETTE[i]);
            if (i == color) g.renderOutline(bx - 1, by - 1, 7, 8, 0xFFFFFFFF);
            area("c:" + i, bx, by, 5, 6);
        }
        // tools
        int tw = 17;
        for (Tool t : Tool.values()) {
            int bx = sx + t.ordinal() * (tw + 1);
            // The active tool is a plain accent block with a smaller label and no click area; the
            // others are buttons with id "t:" plus the enum name, which clicked turns back with
            // Tool.valueOf.
            if (t == tool) g.fill(bx, y + 16, bx + tw, y + 28, ACCENT);
            else button(g, "t:" + t.name(), bx, y + 16, tw, 12,
                    Component.translatable("os.laptopmod.paint.tool." + t.name().toLowerCase()), mx, my);
            if (t == tool) small(g, Component.translatable("os.laptopmod.paint.tool." + t.name().toLowerCase()),
                    bx + 2, y + 19, 0xFFE6E6E6, 0.7f);
        }
        // pictures
        Component pic = current < 0 ? Component.translatable("os.laptopmod.paint.new_picture")
                : Component.literal((current + 1) + "/" + pictures.size() + " " + pictures.get(current).getString("name"));
        // The label between the arrows reads position, count and name, e.g. "2/5 " plus the name
        // for current 1 of 5 pictures.
        button(g, "prev", sx, y + 31, 10, 12, Component.literal("<"), mx, my, !pictures.isEmpty());
        fit(g, pic, sx + 12, y + 33, w - SIDE_X - 24, 0xFFE6E6E6);
        button(g, "next", x + w - 10, y + 31, 10, 12, Component.literal(">"), mx, my, !pictures.isEmpty());

        button(g, "new", sx, y + 46, 26, 12, Component.translatable("os.laptopmod.paint.new"), mx, my);
        button(g, "clear", sx + 28, y + 46, w - SIDE_X - 28, 12, Component.translatable("os.laptopmod.paint.clear"), mx, my);
        // Save is enabled when there are changes or the picture is new.
        button(g, "save", sx, y + 76, w - SIDE_X, 12, Component.translatable("os.laptopmod.save"), mx, my, dirty || current < 0);
        button(g, "delete", sx, y + 90, w - SIDE_X, 12, Component.translatable("os.laptopmod.delete"), mx, my, current >= 0);
    }

    @Override
    protected boolean click(double mx, double my, int mouseButton) {
        int at = cell(mx, my);
        if (at < 0) return false;
        // Fill takes only the left button; a right press with the fill tool falls through to a
        // stroke that paints 0, and a fill press sets no strokeFrom, so dragging afterwards draws
        // nothing.
        if (tool == Tool.FILL && mouseButton == 0) {
            fill(at % W, at / W, (byte) color);
            dirty = true;
        } else if (mouseButton == 0 || mouseButton == 1) {
            stroke(at, at, mouseButton);
            strokeFrom = at;
        }
        return true;
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "prev" -> {
                // floorMod wraps the index: prev from 0 goes to the last picture, and from -1 with
                // 3 pictures prev gives 1 while next gives 0.
                if (!pictures.isEmpty()) load(Math.floorMod(current - 1, pictures.size()));
            }
            case "next" -> {
                if (!pictures.isEmpty()) load(Math.floorMod(current + 1, pictures.size()));
            }
            case "new" -> {
                // Starts an unsaved picture without touching the list; Save stays enabled through
                // current < 0.
                current = -1;
                px = new byte[W * H];
                name = "";
                if (nameBox != null) nameBox.setValue("");
                dirty = false;
            }
            case "clear" -> {
                px = new byte[W * H];
                dirty = true;
            }
            case "save" -> {
                CompoundTag t = new CompoundTag();
                // Index -1 marks a new picture.
                t.putInt("index", current);
                t.putString("name", name);
                t.putByteArray("px", px);
                request("paint_save", t);
            }
            case "delete" -> {
                if (current < 0) return;
                CompoundTag t = new CompoundTag();
                t.putInt("index", current);
                request("paint_delete", t);
                // Local state resets to a blank new picture right after the request is sent.
                current = -1;
                px = new byte[W * H];
            }
            default -> {
                if (id.startsWith("c:")) color = Integer.parseInt(id.substring(2));
                else if (id.startsWith("t:")) tool = Tool.valueOf(id.substring(2));
            }
        }
    }
}
