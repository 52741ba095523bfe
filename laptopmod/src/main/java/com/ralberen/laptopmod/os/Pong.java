package com.ralberen.laptopmod.os;

/**
 * Two-paddle pong. Minecraft-free and tick-driven from a fixed start time, so advancing to the
 * same time always replays identically; players only set paddle positions.
 */
public final class Pong {
    /**
     * Field is 120×70. Every coordinate below is measured in these units.
     */
    public static final float W = 120, H = 70;   // play-field size
    public static final float PADDLE = 16;       // paddle height
    public static final float PADDLE_X = 4;      // x of each paddle's face
    public static final float BALL = 2;          // ball edge length
    public static final float SPEED = 1.1f;      // initial ball speed per tick
    public static final float MAX_SPEED = 2.6f;  // cap so it stays playable
    public static final int WIN = 7;             // first to this many wins
    public static final int SERVE_TICKS = 30;    // pause after a point before the next serve
    public static final int MAX_STEP = 200;      // never simulate more than this many ticks at once

    /**
     * vx == vy == 0 marks "waiting to serve"; step() relies on it.
     */
    private float bx = W / 2, by = H / 2, vx, vy;
    private final float[] paddle = {H / 2, H / 2};      // [player1, player2] paddle centres
    private final int[] score = new int[2];             // [player1, player2]
    private long time = -1, serveAt;                    // -1 = not started
    private int winner;                                 // 0 none, else 1|2
    private int serveTo = 1;                            // who the first serve heads toward

    public float ballX() { return bx; }
    public float ballY() { return by; }
    public float velX() { return vx; }
    public float velY() { return vy; }
    public float paddle(int slot) { return paddle[slot - 1]; }
    public int score(int slot) { return score[slot - 1]; }
    public int winner() { return winner; }
    public long serveAt() { return serveAt; }

    /** Latest paddle position from a player (clamped in-field). Ignored for an invalid slot or NaN. */
    public void setPaddle(int slot, float y) {
        if (slot < 1 || slot > 2 || Float.isNaN(y)) return;
        // Keeps the paddle wholly inside: the centre stays in 8..62.
        paddle[slot - 1] = Math.max(PADDLE / 2, Math.min(H - PADDLE / 2, y));
    }

    /** Starts the ball rolling at the given time (idempotent — call again and it's a no-op). */
    public void start(long now) {
        if (time < 0) { time = now; serveAt = now + SERVE_TICKS; }
    }

    public boolean started() { return time >= 0; }

    /** Advances the simulation to {@code now}. Capped per call so a long gap resumes in-progress
     *  instead of instantly playing out the whole missed match. */
    public void advance(long now) {
        if (time < 0 || winner != 0) return;
        // A 1000-tick gap simulates only 200 ticks, then time jumps to now, so the other 800 are
        // skipped.
        long steps = Math.min(MAX_STEP, now - time);
        // Stops mid-batch as soon as someone wins.
        for (long i = 0; i < steps && winner == 0; i++) step(time + i + 1);
        time = now;
    }

    private void step(long t) {
        if (vx == 0 && vy == 0) {                       // in a pause / waiting to serve
            if (t < serveAt) return;
            bx = W / 2; by = H / 2;
            vx = serveTo == 1 ? -SPEED : SPEED;
            // t % 3 gives -1, 0 or 1, so the serve's vy is -0.45, 0 or 0.45.
            vy = ((t % 3) - 1) * 0.45f;                 // a touch of off-axis so serves differ
            return;
        }
        bx += vx; by += vy;
        // Reflects about y=1: a ball at 0.4 ends at 1.6.
        if (by < 1) { by = 2 - by; vy = -vy; }                  // top wall: reflect to just inside
        else if (by > H - 1) { by = 2 * (H - 1) - by; vy = -vy; } // bottom wall: reflect about the wall

        // Player1's face window is x 2..5; player2's is 115..118.
        if (vx < 0 && bx <= PADDLE_X + 1 && bx >= PADDLE_X - BALL) hit(0);            // player1 paddle face
        else if (vx > 0 && bx >= W - PADDLE_X - 1 && bx <= W - PADDLE_X + 2) hit(1);   // player2 paddle face

        // The ball must be fully past an edge (x < -2 or x > 122) to score.
        if (bx < -BALL) { point(2, t); }                // player2 scored
        else if (bx > W + BALL) { point(1, t); }        // player1 scored
    }

    private void hit(int hitter) {
        // Reach is 9 from the paddle centre: half the paddle plus 1.
        if (Math.abs(by - paddle[hitter]) > PADDLE / 2 + 1) return;   // missed it — slides past to a point
        // Each return is 6% faster: 1.1 becomes 1.166, capped at 2.6.
        float speed = Math.min(MAX_SPEED, Math.abs(vx) * 1.06f);       // rally → speeds up
        vx = hitter == 0 ? speed : -speed;
        // Hitting the paddle edge (8 off centre) gives vy ±1.2; the reach limit of 9 gives ±1.35.
        vy = (by - paddle[hitter]) / (PADDLE / 2) * 1.2f;              // off-centre hit bends it
        bx = hitter == 0 ? PADDLE_X + 1 + 0.01f : W - PADDLE_X - 1 - 0.01f; // out of the paddle plane
    }

    private void point(int scorer, long t) {
        score[scorer - 1]++;
        vx = vy = 0;
        bx = W / 2; by = H / 2;
        serveTo = scorer == 1 ? 2 : 1;                  // serve toward whoever just lost it
        serveAt = t + SERVE_TICKS;
        // Once winner is set, advance() does nothing more.
        if (score[scorer - 1] >= WIN) winner = scorer;
    }
}
