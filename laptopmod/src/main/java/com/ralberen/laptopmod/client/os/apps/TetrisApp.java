/*
 * Falling-block puzzle on a 10×20 grid. reset() builds an empty grid and spawn() takes the queued
 * next piece. Gravity in tick() and the moves in input() both test a new position with fits()
 * before applying it. A piece that cannot move down is written into the grid by lock(), which
 * clears full rows, scores them and spawns the next piece. A spawn that does not fit sets over,
 * which stops tick() and hides the falling piece. render() lazily starts the first game.
 */
package com.ralberen.laptopmod.client.os.apps;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TetrisApp extends GameApp {
    private static final int COLS = 10;
    private static final int ROWS = 20;
    private static final int CELL = 5;
    // pieces: arrays of cell offsets relative to a centre cell
    private static final int[][][] PIECES = {
            {{0, 0}, {1, 0}, {-1, 0}, {2, 0}},      // I
            {{0, 0}, {1, 0}, {0, 1}, {1, 1}},       // O
            {{0, 0}, {-1, 0}, {1, 0}, {0, 1}},      // T
            {{0, 0}, {-1, 0}, {1, 0}, {1, 1}},      // J
            {{0, 0}, {-1, 0}, {1, 0}, {-1, 1}},     // L
            {{0, 0}, {1, 0}, {0, 1}, {-1, 1}},      // S
            {{0, 0}, {-1, 0}, {0, 1}, {1, 1}},      // Z
    };
    /**
     * Indexed in the same order as the piece table; grid stores index + 1 so that 0 can mean
     * empty.
     */
    private static final int[] COLORS = {
            0xFF40E0E0, 0xFFF0D040, 0xFFB070F0, 0xFFF09030,
            0xFF4A70E0, 0xFF55DD77, 0xFFE04040,
    };
    private int[][] grid;       // [col][row], 0 empty, else colour index+1
    private int[][] cells;      // current piece cell offsets
    /**
     * Indices into the piece table: the falling piece and the previewed one.
     */
    private int piece, next;
    /**
     * Grid position of the piece's centre cell; cells holds the offsets from it.
     */
    private int px, py;
    private int ticks, lines;
    private final Random random = new Random();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.blocks");
    }

    @Override
    protected String id() {
        return "blocks";
    }

    @Override
    protected void reset() {
        grid = new int[COLS][ROWS];
        lines = 0;
        next = random.nextInt(PIECES.length);
        spawn();
    }

    private void spawn() {
        piece = next;
        next = random.nextInt(PIECES.length);
        cells = new int[4][2];
        // Copies each offset so that rotating the falling piece never alters the shared piece
        // table.
        for (int i = 0; i < 4; i++) cells[i] = PIECES[piece][i].clone();
        px = 4;
        py = 0;
        if (!fits(cells, px, py)) over = true;
    }

    private boolean fits(int[][] c, int ox, int oy) {
        for (int[] p : c) {
            int gx = ox + p[0];
            int gy = oy + p[1];
            // Cells above the top (gy < 0) are allowed, so freshly rotated pieces may poke out of
            // the board; only the sides and the floor bound them.
            if (gx < 0 || gx >= COLS || gy >= ROWS) return false;
            if (gy >= 0 && grid[gx][gy] != 0) return false;
        }
        return true;
    }

    private void lock() {
        for (int[] p : cells) {
            int gx = px + p[0];
            int gy = py + p[1];
            if (gy >= 0) grid[gx][gy] = piece + 1;
        }
        int cleared = 0;
        // Scans from the bottom. After a full row is removed, everything above shifts down one row
        // and y++ re-tests the same index, which now holds the row that was above it.
        for (int y = ROWS - 1; y >= 0; y--) {
            boolean full = true;
            for (int x = 0; x < COLS; x++) full &= grid[x][y] != 0;
            if (full) {
                cleared++;
                for (int yy = y; yy > 0; yy--) {
                    for (int x = 0; x < COLS; x++) grid[x][yy] = grid[x][yy - 1];
                }
                for (int x = 0; x < COLS; x++) grid[x][0] = 0;
                y++;
            }
        }
        lines += cleared;
        // At most 4 rows can be full, because rows are only cleared here and the 4 new cells span
        // at most 4 rows, so the index stays in range. Two rows score 300.
        addScore(new int[]{0, 100, 300, 500, 800}[cleared]);
        spawn();
    }

    @Override
    protected void input(int key) {
        switch (key) {
            case 0 -> {
                if (fits(cells, px - 1, py)) px--;
            }
            case 1 -> {
                if (fits(cells, px + 1, py)) px++;
            }
            case 2 -> {
                // The square piece (index 1) is not rotated.
                if (piece == 1) return;
                int[][] turned = new int[4][2];
                for (int i = 0; i < 4; i++) {
                    // Maps (x, y) to (-y, x) about the centre cell; with y pointing down this
                    // turns right into down, so {1, 0} becomes {0, 1}, a clockwise turn on screen.
                    turned[i] = new int[]{-cells[i][1], cells[i][0]};
                }
                // Tries the rotation in place and then shifted 1 and 2 columns either way. If none
                // fits, the rotation is dropped.
                for (int kick : new int[]{0, -1, 1, -2, 2}) {
                    if (fits(turned, px + kick, py)) {
                        cells = turned;
                        px += kick;
                        return;
                    }
                }
            }
            case 3 -> {
                if (fits(cells, px, py + 1)) {
                    py++;
                    // A soft drop scores 1 per row; when blocked it locks at once instead of
                    // waiting for gravity.
                    addScore(1);
                } else lock();
            }
            case 4 -> {
                while (fits(cells, px, py + 1)) {
                    py++;
                    // A hard drop scores 2 per row fallen, then locks.
                    addScore(2);
                }
                lock();
            }
        }
    }

    @Override
    public void tick() {
        if (over || grid == null) return;
        // Gravity period in ticks, shortening by one every 5 lines: 16 at 0 lines, 11 at 25, and
        // bottoming out at 3 from 65 lines.
        int speed = Math.max(3, 16 - lines / 5);
        if (++ticks < speed) return;
        ticks = 0;
        if (fits(cells, px, py + 1)) py++;
        else lock();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // tick() does nothing while grid is null, so the first game starts on the first frame
        // drawn.
        if (grid == null) reset();
        int bw = COLS * CELL;
        int bh = ROWS * CELL;
        int bx = x + 4;
        int by = y + 2;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF3A3E4A);
        g.fill(bx, by, bx + bw, by + bh, 0xFF0C0E14);
        for (int gx = 0; gx < COLS; gx++) {
            for (int gy = 0; gy < ROWS; gy++) {
                if (grid[gx][gy] != 0) cell(g, bx + gx * CELL, by + gy * CELL, COLORS[grid[gx][gy] - 1]);
            }
        }
        if (!over) {
            for (int[] p : cells) {
                // Skips cells still above the board so they are not drawn over the frame.
                if (py + p[1] >= 0) cell(g, bx + (px + p[0]) * CELL, by + (py + p[1]) * CELL, COLORS[piece]);
            }
        }
        overlay(g, bx - 1, by - 1, bw + 2, bh + 2);
        // hud
        int hx = bx + bw + 10;
        hud(g, hx, y, mx, my);
        text(g, Component.translatable("os.laptopmod.game.lines", lines), hx, y + 22, 0xFFE6E6E6);
        text(g, Component.translatable("os.laptopmod.game.next"), hx, y + 36, 0xFF9AA0AA);
        for (int[] p : PIECES[next]) {
            // The preview uses the unrotated table offsets, centred near hx + 10.
            cell(g, hx + 10 + p[0] * CELL, y + 48 + p[1] * CELL, COLORS[next]);
        }
        wrap(g, Component.translatable("os.laptopmod.game.blocks_help"), hx + 60, y + 36, w - (hx + 60 - x) - 2, 0xFF9AA0AA, 6);
    }

    private static void cell(GuiGraphics g, int cx, int cy, int color) {
        // Fills CELL - 1 pixels, leaving a 1 px gap between neighbouring blocks.
        g.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, color);
        // Translucent white strip along the top edge as a highlight.
        g.fill(cx, cy, cx + CELL - 1, cy + 1, 0x50FFFFFF);
    }
}
