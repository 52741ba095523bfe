/*
 * Two-player pong view on top of RoomApp: each refresh sends the own paddle height with the room
 * code, and renderGame draws a 120 x 70 unit field, scaled into the app area, from the shared
 * state tag. The own paddle is drawn from the local myY, which mouse and keys change, while the
 * other paddle, scores, names and ball come from state. ticks counts local ticks and arrivedTick
 * records the tick when the last state came, which the ball extrapolation measures from.
 */
package com.ralberen.laptopmod.client.os.apps;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Rooms over sync events: the own paddle position is sent every couple of
 * ticks. The ball is extrapolated from the last received state, at most four
 * ticks ahead.
 */
public class PongApp extends RoomApp {
    /**
     * Paddle center x in field units; the second paddle sits mirrored at 120 - 4 = 116.
     */
    private static final float MY_X = 4f;

    /**
     * Paddle center height in field units, kept between 8 and 62 so the 16-unit paddle stays
     * inside the 70-unit field.
     */
    private float myY = 35f;
    private long arrivedTick;
    private int ticks;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.pong");
    }

    @Override
    protected String game() {
        return "pong";
    }

    @Override
    protected int poll() {
        return 2;
    }

    @Override
    protected void refresh() {
        CompoundTag t = new CompoundTag();
        t.putString("code", code);
        t.putFloat("y", myY);
        request("pong_paddle", t);
    }

    @Override
    public void tick() {
        super.tick();
        ticks++;
    }

    @Override
    protected void stateArrived() {
        arrivedTick = ticks;
    }

    private float scale() {
        // Largest factor that fits the field within the width less 8 px and the height less 26 px;
        // w = 248, h = 96 gives min(2, 1) = 1.
        return Math.min((w - 8) / 120f, (h - 26) / 70f);
    }

    @Override
    protected void renderGame(GuiGraphics g, int mx, int my, float partialTick) {
        float s = scale();
        int fw = Math.round(120 * s), fh = Math.round(70 * s);
        // Centered horizontally, 14 px below the top to leave room for scores and names.
        int fx = x + (w - fw) / 2, fy = y + 14;

        // Own paddle follows the mouse.
        if (seat() != 0 && mx >= fx && mx < fx + fw && my >= fy && my < fy + fh)
            myY = Math.max(8f, Math.min(62f, (my - fy) / s));

        g.fill(fx - 1, fy - 1, fx + fw + 1, fy + fh + 1, 0xFF505868);
        g.fill(fx, fy, fx + fw, fy + fh, 0xFF06080C);
        for (int yy = 0; yy < fh; yy += 6) g.fill(fx + fw / 2, fy + yy, fx + fw / 2 + 1, fy + yy + 3, 0xFF30343C);
        g.drawCenteredString(font, String.valueOf(state.getInt("s1")), fx + fw / 4, y + 3, 0xFFE6E6E6);
        g.drawCenteredString(font, String.valueOf(state.getInt("s2")), fx + fw * 3 / 4, y + 3, 0xFFE6E6E6);
        small(g, Component.literal(state.getString("p1")), x + 2, y + 3, 0xFF9AA0AA, 0.7f, fw / 3);
        String p2 = state.getString("p2");
        small(g, p2.isEmpty() ? Component.translatable("os.laptopmod.four.waiting") : Component.literal(p2),
                x + w - fw / 3, y + 3, 0xFF9AA0AA, 0.7f, fw / 3);

        // The own seat draws myY so movement shows without waiting for the next state.
        float p1 = seat() == 1 ? myY : state.getFloat("p1y");
        float p2y = seat() == 2 ? myY : state.getFloat("p2y");
        paddle(g, fx, fy, s, MY_X, p1, 0xFFE05050);
        paddle(g, fx, fy, s, 120f - MY_X, p2y, 0xFF4A9AE0);

        int winner = state.getInt("winner");
        if (winner == 0) {
            // Dead-reckoned ball, capped so it waits for the next packet.
            float t = Math.min(4f, ticks - arrivedTick + partialTick);
            // Position is linear in t, the ticks since the state arrived plus the frame fraction;
            // bx 60 and vx 1.5 at t = 2 gives 63.
            float bx = state.getFloat("bx") + state.getFloat("vx") * t;
            float by = state.getFloat("by") + state.getFloat("vy") * t;
            // Mirrors at the top and bottom walls: by = -3 becomes 3 and by = 73 becomes 67.
            if (by < 0) by = -by;
            if (by > 70) by = 140 - by;
            // Ball half-size is round(s), but at least 1 pixel.
            int r = Math.max(1, Math.round(2 * s / 2));
            int cx = fx + Math.round(bx * s), cy = fy + Math.round(by * s);
            // Nothing is drawn once the ball is past either side of the field.
            if (cx >= fx && cx <= fx + fw) g.fill(cx - r, cy - r, cx + r, cy + r, 0xFFFFFFFF);
        }

        Component status = null;
        if (!bothThere())
            status = Component.translatable("os.laptopmod.four.share", code);
        else if (winner != 0)
            status = Component.translatable(winner == seat() ? "os.laptopmod.four.you_won" : "os.laptopmod.four.you_lost");
        // The status uses GOOD only when this seat won; the share code and a loss use WARN.
        if (status != null)
            g.drawCenteredString(font, status, fx + fw / 2, fy + fh / 2 - 4,
                    winner != 0 && winner == seat() ? GOOD : WARN);
        else
            small(g, Component.translatable("os.laptopmod.pong.hint", 7), x + 2, y + h - 9, 0xFF9AA0AA, 0.6f, w - 56);
        leaveButton(g, mx, my);
    }

    private void paddle(GuiGraphics g, int fx, int fy, float s, float px, float py, int color) {
        // A paddle is 2 units wide and 16 tall around (px, py), drawn at least 2 pixels wide.
        int x0 = fx + Math.round((px - 1) * s), x1 = fx + Math.round((px + 1) * s);
        int y0 = fy + Math.round((py - 8) * s), y1 = fy + Math.round((py + 8) * s);
        g.fill(x0, y0, Math.max(x0 + 2, x1), y1, color);
    }

    // W/S and the up/down arrows move the own paddle.
    @Override
    public boolean wantsKeys() {
        // Keys are wanted only once a room code is set.
        return !code.isEmpty();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (code.isEmpty()) return false;
        // GLFW key codes 87 (W) and 265 (up) move up, 83 (S) and 264 (down) move down, 6 units per
        // press within 8..62.
        if (key == 87 || key == 265) myY = Math.max(8f, myY - 6f);
        else if (key == 83 || key == 264) myY = Math.min(62f, myY + 6f);
        else return false;
        return true;
    }
}
