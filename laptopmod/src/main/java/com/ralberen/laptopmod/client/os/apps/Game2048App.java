/*
 * Plays 2048 on the keyboard and scoring hooks of GameApp. reset fills a fresh board with two
 * spawned tiles. Each arrow move reads every row or column through get, in the orientation of that
 * direction, and slide compresses and merges it toward index 0. set writes it back, and a tile
 * spawns only if something moved. The game ends on the 2048 tile or when canMove finds no empty
 * cell and no equal neighbour. render draws tiles as powers of two, with the shared overlay and
 * status panel.
 */
package com.ralberen.laptopmod.client.os.apps;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** 2048 on a 4×4 grid: cells store exponents (0 = empty, 3 = 8). */
public class Game2048App extends GameApp {
    private static final int SIZE = 4;
    private static final int CELL = 24;
    /**
     * The array is indexed by exponent; exponents above 12 reuse the last colour.
     */
    private static final int[] COLORS = {
            0xFF3A3E4A, 0xFFEEE4DA, 0xFFEDE0C8, 0xFFF2B179, 0xFFF59563, 0xFFF67C5F,
            0xFFF65E3B, 0xFFEDCF72, 0xFFEDCC61, 0xFFEDC850, 0xFFEDC53F, 0xFFEDC22E,
            0xFF3C3A32};

    private int[][] board;
    private final Random random = new Random();

    @Override public Component title() { return Component.translatable("os.laptopmod.app.g2048"); }

    @Override protected String id() { return "2048"; }

    @Override protected void reset() {
        board = new int[SIZE][SIZE];
        spawn();
        spawn();
    }

    /**
     * Picks a uniformly random empty cell by counting the empties, drawing an index, and counting
     * down while scanning.
     */
    private void spawn() {
        int empty = 0;
        for (int[] row : board) for (int v : row) if (v == 0) empty++;
        if (empty == 0) return;
        int pick = random.nextInt(empty);
        for (int r = 0; r < SIZE; r++) for (int c = 0; c < SIZE; c++) {
            // pick-- hits zero at exactly one empty cell; after that it is negative and no other
            // cell matches. One spawn in ten is exponent 2 (a 4), the rest exponent 1 (a 2).
            if (board[r][c] == 0 && pick-- == 0) board[r][c] = random.nextInt(10) == 0 ? 2 : 1;
        }
    }

    /** Slide-and-merge one line toward index 0; returns true if it moved. */
    private boolean slide(int[] line) {
        int[] out = new int[SIZE];
        int n = 0;
        boolean merged = false;
        for (int v : line) {
            if (v == 0) continue;
            // merged stops a tile that just merged from merging again in the same move: [1,1,2,0]
            // gives out [2,2,0,0] and scores 4, instead of collapsing into one 3.
            if (n > 0 && out[n - 1] == v && !merged) {
                out[n - 1]++;
                addScore(1 << out[n - 1]);
                // Exponent 11 is the 2048 tile.
                if (out[n - 1] == 11) won = true;
                merged = true;
            } else {
                out[n++] = v;
                merged = false;
            }
        }
        // Comparing before the copy-back reports whether this line changed.
        boolean moved = !Arrays.equals(out, line);
        System.arraycopy(out, 0, line, 0, SIZE);
        return moved;
    }

    @Override protected void input(int key) {
        // ACTION, and any key above DOWN, does nothing here.
        if (key > DOWN) return;
        boolean moved = false;
        for (int i = 0; i < SIZE; i++) {
            int[] line = new int[SIZE];
            for (int j = 0; j < SIZE; j++) line[j] = get(key, i, j);
            moved |= slide(line);
            for (int j = 0; j < SIZE; j++) set(key, i, j, line[j]);
        }
        if (moved) spawn();
        // A win also sets over, so play stops once 2048 is reached.
        if (won || !canMove()) over = true;
    }

    // Orientations: slide-to-0 of each mapped row.
    private int get(int key, int i, int j) {
        // Each case maps cell j of line i so that index 0 is the edge the tiles move toward. For
        // RIGHT, j = 0 is column 3; for DOWN, column i is read from the bottom up. set mirrors
        // this mapping.
        return switch (key) {
            case LEFT -> board[i][j];
            case RIGHT -> board[i][SIZE - 1 - j];
            case UP -> board[j][i];
            default -> board[SIZE - 1 - j][i];
        };
    }

    private void set(int key, int i, int j, int v) {
        switch (key) {
            case LEFT -> board[i][j] = v;
            case RIGHT -> board[i][SIZE - 1 - j] = v;
            case UP -> board[j][i] = v;
            default -> board[SIZE - 1 - j][i] = v;
        }
    }

    /**
     * Checking only the right and lower neighbours still covers every adjacent pair once.
     */
    private boolean canMove() {
        for (int r = 0; r < SIZE; r++) for (int c = 0; c < SIZE; c++) {
            if (board[r][c] == 0) return true;
            if (c + 1 < SIZE && board[r][c] == board[r][c + 1]) return true;
            if (r + 1 < SIZE && board[r][c] == board[r + 1][c]) return true;
        }
        return false;
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Guards against drawing before any reset has created the board.
        if (board == null) reset();
        // Four 24-pixel cells plus 2 give a 98-pixel board; each tile is filled 22 pixels square,
        // leaving a 2-pixel gap.
        int bw = SIZE * CELL + 2;
        int bx = x + 4, by = y + 2;
        g.fill(bx - 2, by - 2, bx + bw, by + bw, 0xFF5A5E6A);
        for (int r = 0; r < SIZE; r++) for (int c = 0; c < SIZE; c++) {
            int v = board[r][c];
            int px = bx + c * CELL, py = by + r * CELL;
            g.fill(px, py, px + CELL - 2, py + CELL - 2, COLORS[Math.min(v, COLORS.length - 1)]);
            if (v > 0) {
                String s = Integer.toString(1 << v);
                // Four-digit values draw at 0.6 scale and three-digit values at 0.8, so the text
                // fits the 22-pixel tile.
                float sc = s.length() > 3 ? 0.6f : s.length() > 2 ? 0.8f : 1f;
                g.pose().pushPose();
                g.pose().translate(px + (CELL - 2) / 2f - font.width(s) * sc / 2, py + (CELL - 2) / 2f - 4 * sc, 0);
                g.pose().scale(sc, sc, 1f);
                // Exponents 1 and 2 use a darker text colour, and larger tiles use white.
                g.drawString(font, s, 0, 0, v <= 2 ? 0xFF776E65 : 0xFFFFFFFF, false);
                g.pose().popPose();
            }
        }
        overlay(g, bx - 2, by - 2, bw + 2, bw + 2);
        int hx = bx + bw + 8;
        hud(g, hx, y, mx, my);
        wrap(g, Component.translatable("os.laptopmod.game.2048_help"), hx, y + 26, w - (hx - x) - 2, 0xFF9AA0AA, 5);
    }
}
