package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Base for laptop-os games: shared scoring state, keyboard control, the
 * status panel and the game-over overlay. Subclasses implement a move and
 * a reset.
 */
public abstract class GameApp extends OsApp {
    // Actions: four moves, an action key and restart.
    protected static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, ACTION = 4, RESTART = 5;

    /** Best scores by game id, kept across openings within one session. */
    private static final Map<String, Integer> BEST = new HashMap<>();

    protected int score;
    protected boolean over, won;

    /** Game id — also its best-score key. */
    protected abstract String id();

    protected abstract void reset();

    /** One move; sets {@link #over} when the game ends. */
    protected abstract void input(int key);

    /**
     * Only a fresh game is reset, so reopening keeps a game in progress or its end screen.
     */
    @Override public void init() { if (score == 0 && !over) reset(); }

    @Override public boolean wantsKeys() { return true; }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // GLFW key codes: W/S/A/D and the arrow keys move, space and Enter are the action key, R
        // restarts.
        int k = switch (key) {
            case 87, 265 -> UP;
            case 83, 264 -> DOWN;
            case 65, 263 -> LEFT;
            case 68, 262 -> RIGHT;
            case 32, 257 -> ACTION;
            case 82 -> RESTART;
            default -> -1;
        };
        // Unmapped keys return false so they are not consumed.
        if (k < 0) return false;
        // R always restarts; the action key restarts only after the game ends and otherwise
        // reaches input like a move; no input is passed once over.
        if (k == RESTART || (over && k == ACTION)) restart();
        else if (!over) input(k);
        return true;
    }

    protected void restart() {
        score = 0;
        won = false;
        over = false;
        reset();
    }

    protected void addScore(int points) {
        score += points;
        // Best follows the running score, so it rises during the current game; it lives in a
        // static map and is lost when the client exits.
        BEST.merge(id(), score, Math::max);
    }

    protected int best() { return BEST.getOrDefault(id(), 0); }

    /** Right-hand status panel: score, best, restart button. */
    protected void hud(GuiGraphics g, int hx, int hy, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.game.score", score), hx, hy, 0xFFE6E6E6);
        text(g, Component.translatable("os.laptopmod.game.best", best()), hx, hy + 10, 0xFF9AA0AA);
        // The button sits at the app's bottom edge (y + h), independent of hy.
        button(g, "restart", hx, y + h - 13, 60, 12, Component.translatable("os.laptopmod.game.restart"), mx, my);
    }

    /** Dim the board and announce the end state. */
    protected void overlay(GuiGraphics g, int bx, int by, int bw, int bh) {
        if (!over) return;
        // A 28-pixel band across the middle of the board.
        g.fill(bx, by + bh / 2 - 14, bx + bw, by + bh / 2 + 14, 0xC0000000);
        g.drawCenteredString(font, Component.translatable(won ? "os.laptopmod.game.won" : "os.laptopmod.game.over"),
                bx + bw / 2, by + bh / 2 - 10, won ? 0xFF55DD77 : 0xFFFF7070);
        g.drawCenteredString(font, Component.translatable("os.laptopmod.game.again"),
                bx + bw / 2, by + bh / 2 + 2, 0xFF9AA0AA);
    }

    @Override protected void clicked(String id, int mouseButton) {
        if (id.equals("restart")) restart();
    }
}
