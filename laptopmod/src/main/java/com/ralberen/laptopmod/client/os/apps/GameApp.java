package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Base of the keyboard-driven games: maps keys to logical actions and keeps
 * the score, the best score and the game-over state. Subclasses supply only
 * their rules and their drawing.
 */
public abstract class GameApp extends OsApp {

    /** Logical actions; keys map to them in {@link #keyPressed}. */
    protected static final int LEFT = 0, RIGHT = 1, UP = 2, DOWN = 3, ACTION = 4, RESTART = 5;

    protected int score;
    protected boolean over;
    protected boolean won; // for games with a win condition

    /** Id under which the game's best score is kept. */
    protected abstract String id();

    /** Fresh board on a fresh score. */
    protected abstract void reset();

    /** A logical action arrived while playing. Called only while !over. */
    protected abstract void input(int action);

    @Override
    public void init() {
        // A fresh app starts a new board. Reopening with a score or a finished game keeps the
        // existing one.
        if (score == 0 && !over) reset();
    }

    @Override
    public boolean wantsKeys() { return true; }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        int action = switch (key) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> LEFT;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> RIGHT;
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> UP;
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> DOWN;
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER -> ACTION;
            case GLFW.GLFW_KEY_R -> RESTART;
            default -> -1;
        };
        // Unmapped keys return false so they stay available to other handlers.
        if (action < 0) return false;
        // RESTART works at any time. ACTION restarts only after the game is over.
        if (action == RESTART || (over && action == ACTION)) {
            restart(); // ACTION also restarts once the game is over
            return true;
        }
        // Mapped keys are consumed even after game over, when input() is not called.
        if (!over) input(action);
        return true;
    }

    protected void restart() {
        // Scores are saved before score is zeroed, so a finished run's best is not lost.
        shell.saveScores();
        score = 0;
        won = false;
        over = false;
        reset();
    }

    protected void addScore(int points) {
        score += points;
        // The running total is reported after every gain, not just at game over.
        shell.noteScore(id(), score);
    }

    protected int best() {
        return shell.bestScore(id());
    }

    @Override
    public void removed() {
        shell.saveScores(); // flush scores when the app closes
    }

    /** Score / best / restart sidebar, drawn beside the game view. */
    protected void hud(GuiGraphics g, int hx, int hy, int mx, int my) {
        // This runs on every frame while the game is over, not just once.
        if (over) shell.saveScores();
        text(g, Component.translatable("os.laptopmod.game.score", score), hx, hy, 0xFFE6E6E6);
        text(g, Component.translatable("os.laptopmod.game.best", best()), hx, hy + 10, 0xFF9AA0AA);
        button(g, "restart", hx, y + h - 13, 60, 12,
                Component.translatable("os.laptopmod.game.restart"), mx, my);
    }

    /** Centered game-over / won message over the game view area. */
    protected void overlay(GuiGraphics g, int bx, int by, int bw, int bh) {
        if (!over) return;
        g.fill(bx, by + bh / 2 - 14, bx + bw, by + bh / 2 + 14, 0xC0000000);
        g.drawCenteredString(font, Component.translatable(
                        won ? "os.laptopmod.game.won" : "os.laptopmod.game.over"),
                bx + bw / 2, by + bh / 2 - 10, won ? GOOD : BAD);
        g.drawCenteredString(font, Component.translatable("os.laptopmod.game.again"),
                bx + bw / 2, by + bh / 2 + 2, 0xFF9AA0AA);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.equals("restart")) restart();
    }
}
