/*
 * Snake game on a 28 by 17 grid of 6 px cells. reset lays a three-cell snake heading right, input
 * queues a turn, and tick moves the head one cell every speed ticks, growing on apples and ending
 * the game on a wall or self hit; render draws grid, apple and body, then the overlay and HUD.
 */
package com.ralberen.laptopmod.client.os.apps;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Snake game on a 28x17 grid; each apple scores 10 and speeds the snake up. */
public class SnakeApp extends GameApp {
    private static final int CELL = 6, COLS = 28, ROWS = 17;
    /**
     * Head first, tail last; each entry is an x, y cell.
     */
    private final Deque<int[]> body = new ArrayDeque<>();
    /**
     * dir values as applied in tick: 0 left, 1 right, 2 up, 3 down; speed is the number of ticks
     * between moves.
     */
    private int dir, nextDir, appleX, appleY, ticks, speed;
    private final Random random = new Random();

    @Override public Component title() { return Component.translatable("os.laptopmod.app.snake"); }
    @Override protected String id() { return "snake"; }

    @Override protected void reset() {
        body.clear();
        // Head at (14, 8) with the tail trailing left to (12, 8), matching the initial rightward
        // direction.
        for (int i = 0; i < 3; i++) body.addLast(new int[]{14 - i, 8});
        nextDir = dir = 1;
        speed = 5;
        placeApple();
    }

    /**
     * Retries random cells until one is clear of the body.
     */
    private void placeApple() {
        boolean free;
        do {
            appleX = random.nextInt(COLS);
            appleY = random.nextInt(ROWS);
            free = true;
            for (int[] p : body) free &= p[0] != appleX || p[1] != appleY;
        } while (!free);
    }

    @Override protected void input(int key) {
        // A turn straight back against the current direction is ignored; keys above 3 never change
        // direction.
        boolean opposite = (key == 0 && dir == 1) || (key == 1 && dir == 0)
                || (key == 2 && dir == 3) || (key == 3 && dir == 2);
        if (key <= 3 && !opposite) nextDir = key;
    }

    @Override public void tick() {
        if (over || body.isEmpty() || ++ticks < speed) return;
        ticks = 0;
        dir = nextDir;
        int[] head = body.peekFirst();
        int nx = head[0] + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
        int ny = head[1] + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
        if (nx < 0 || ny < 0 || nx >= COLS || ny >= ROWS) { over = true; return; }
        boolean eat = nx == appleX && ny == appleY;
        // The tail leaves before the collision check, so moving into the cell it vacates is
        // allowed unless an apple is eaten.
        if (!eat) body.removeLast();
        for (int[] p : body) {
            if (p[0] == nx && p[1] == ny) { over = true; return; }
        }
        body.addFirst(new int[]{nx, ny});
        if (eat) {
            addScore(10);
            // Length 4 keeps 5, length 16 gives 3, and 24 or more hits the minimum of 2.
            speed = Math.max(2, 5 - body.size() / 8);
            placeApple();
        }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        int bx = x, by = y, bw = COLS * CELL, bh = ROWS * CELL;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + bh + 1, 0xFF3A3E4A);
        g.fill(bx, by, bx + bw, by + bh, 0xFF0E1A10);
        // apple + body + head
        g.fill(bx + appleX * CELL + 1, by + appleY * CELL + 1,
                bx + appleX * CELL + CELL - 1, by + appleY * CELL + CELL - 1, 0xFFE04040);
        boolean first = true;
        for (int[] p : body) {
            // Cells are drawn one pixel short on the right and bottom, leaving grid gaps; the
            // head, drawn first, gets the lighter green.
            g.fill(bx + p[0] * CELL, by + p[1] * CELL, bx + p[0] * CELL + CELL - 1,
                    by + p[1] * CELL + CELL - 1, first ? 0xFF90F090 : 0xFF40C060);
            first = false;
        }
        overlay(g, bx, by, bw, bh);
        hud(g, bx + bw + 6, y, mx, my);
        wrap(g, Component.translatable("os.laptopmod.game.keys"), bx + bw + 6, y + 26, w - bw - 8, 0xFF9AA0AA, 5);
    }
}
