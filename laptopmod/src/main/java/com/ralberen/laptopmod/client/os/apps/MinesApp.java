/*
 * Plays a 16 by 10 minefield with 22 mines, kept in boolean grids indexed by column then row.
 * Mines are placed on the first left click, so that click never hits a mine, and reveal floods
 * open the neighbours of any cell with no adjacent mines. Right clicks toggle flags, which block
 * reveal. Score rises by one per safe cell opened and by 100 on a win, reached when all 138 safe
 * cells are open; opening a mine ends the game as a loss.
 */
package com.ralberen.laptopmod.client.os.apps;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Simple single-click mine field (no chording). */
public class MinesApp extends GameApp {
    private static final int CELL = 10;
    private static final int COLS = 16;
    private static final int ROWS = 10;
    private static final int MINES = 22;
    /**
     * Indexed by the neighbour count 0..8; index 0 is never drawn because a zero count shows no
     * digit.
     */
    private static final int[] NUMBER_COLORS = {0, 0xFF6090FF, 0xFF60D060, 0xFFFF6060, 0xFFB070F0,
            0xFFE0A030, 0xFF40E0E0, 0xFFFFFFFF, 0xFFAAAAAA};

    private boolean[][] mine;
    private boolean[][] open;
    private boolean[][] flag;
    private boolean placed;
    /**
     * Counts open cells, including a mine that was hit; click compares it with the safe cell total
     * to detect a win.
     */
    private int opened;
    private int flags;

    private final Random random = new Random();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.mines");
    }

    @Override
    protected String id() {
        return "mines";
    }

    @Override
    protected void reset() {
        mine = new boolean[COLS][ROWS];
        open = new boolean[COLS][ROWS];
        flag = new boolean[COLS][ROWS];
        placed = false;
        flags = 0;
        opened = 0;
    }

    /**
     * Keys do nothing; the game is played with the mouse only.
     */
    @Override
    protected void input(int key) {
    }

    private void place(int sx, int sy) {
        // Draws again until 22 distinct cells are mined; the excluded block covers at most 9 of
        // the 160 cells, so enough remain for the loop to end.
        for (int n = 0; n < MINES; ) {
            int mx = random.nextInt(COLS);
            int my = random.nextInt(ROWS);
            // keep a 3×3 safe area around the first click
            if (!mine[mx][my] && (Math.abs(mx - sx) > 1 || Math.abs(my - sy) > 1)) {
                mine[mx][my] = true;
                n++;
            }
        }
        placed = true;
    }

    private int around(int cx, int cy) {
        // Counts mines in the 3×3 block including the cell itself; callers only ask about non-mine
        // cells, so this equals the neighbour count.
        int n = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++) {
                int ax = cx + dx;
                int ay = cy + dy;
                if (ax >= 0 && ay >= 0 && ax < COLS && ay < ROWS && mine[ax][ay]) n++;
            }
        return n;
    }

    private void reveal(int cx, int cy) {
        // Flagged cells are never opened, even by the flood fill, and open cells stop the
        // recursion, so each cell is visited once.
        if (cx < 0 || cy < 0 || cx >= COLS || cy >= ROWS || open[cx][cy] || flag[cx][cy]) return;
        open[cx][cy] = true;
        opened++;
        if (mine[cx][cy]) {
            over = true;
            return;
        }
        addScore(1);
        if (around(cx, cy) == 0)
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    if (dx != 0 || dy != 0) reveal(cx + dx, cy + dy);
    }

    @Override
    protected boolean click(double mx, double my, int button) {
        // Clicks are ignored until render has called reset, and after the game ends.
        if (over || mine == null) return false;
        int cx = (int) ((mx - x) / CELL);
        int cy = (int) ((my - y) / CELL);
        // Casting truncates toward zero, so a click 5 pixels left of the board gives cx 0; the mx
        // < x and my < y tests reject that case.
        if (mx < x || my < y || cx >= COLS || cy >= ROWS) return false;
        // Button 1 (right) toggles a flag on a closed cell and never reveals anything.
        if (button == 1) {
            if (!open[cx][cy]) {
                flag[cx][cy] = !flag[cx][cy];
                flags += flag[cx][cy] ? 1 : -1;
            }
            return true;
        }
        if (!placed) place(cx, cy);
        reveal(cx, cy);
        // Checked only when no mine was hit: 160 cells minus 22 mines means the 138th safe cell
        // opened wins.
        if (!over && opened == COLS * ROWS - MINES) {
            won = true;
            over = true;
            addScore(100);
        }
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (mine == null) reset();
        int bw = COLS * CELL;
        int bh = ROWS * CELL;
        g.fill(x - 1, y - 1, x + bw + 1, y + bh + 1, 0xFF3A3E4A);
        for (int cx = 0; cx < COLS; cx++)
            for (int cy = 0; cy < ROWS; cy++) {
                int px = x + cx * CELL;
                int py = y + cy * CELL;
                // A mine shows once opened, and every mine shows after a loss.
                boolean showMine = mine[cx][cy] && (open[cx][cy] || (over && !won));
                if (open[cx][cy] || showMine) {
                    g.fill(px, py, px + CELL - 1, py + CELL - 1, showMine ? 0xFF802020 : 0xFF2A2D36);
                    if (showMine) {
                        g.fill(px + 3, py + 3, px + 6, py + 6, 0xFF101010);
                    } else {
                        int n = around(cx, cy);
                        if (n > 0) g.drawString(font, Integer.toString(n), px + 2, py + 1, NUMBER_COLORS[n], false);
                    }
                } else {
                    boolean hover = inside(mx, my, px, py, CELL, CELL) && !over;
                    g.fill(px, py, px + CELL - 1, py + CELL - 1, hover ? 0xFF6A7488 : 0xFF4A5468);
                    g.fill(px, py, px + CELL - 1, py + 1, 0x40FFFFFF);
                    if (flag[cx][cy]) {
                        g.fill(px + 4, py + 2, px + 5, py + 8, 0xFFDDDDDD);
                        g.fill(px + 5, py + 2, px + 8, py + 5, 0xFFE04040);
                    }
                }
            }
        overlay(g, x, y, bw, bh);
        int hx = x + bw + 6;
        hud(g, hx, y, mx, my);
        // Shows 22 minus the flags placed, so it goes below zero when more cells are flagged than
        // there are mines.
        text(g, Component.translatable("os.laptopmod.game.mines", MINES - flags), hx, y + 22, 0xFFF0C040);
        wrap(g, Component.translatable("os.laptopmod.game.mines_help"), hx, y + 34, w - bw - 8, 0xFF9AA0AA, 5);
    }
}
