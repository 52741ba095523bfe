package com.ralberen.laptopmod.os;

/**
 * The 4-in-a-Row rules, pure so they're testable away from the game.
 *
 * Board is {@value #COLS}x{@value #ROWS}, row 0 at the TOP. Pieces are the
 * byte 1 (host) and 2 (guest); 0 is an empty cell. Gravity is automatic: a
 * column's piece lands on its lowest empty cell.
 */
public final class FourInARow {
    public static final int COLS = 7;
    public static final int ROWS = 6;

    private final byte[] cells = new byte[COLS * ROWS];
    private int turn = 1;
    private int winner; // 0 playing, 1, 2, or 3 = draw
    private int moves;

    /** Whose move it is: 1 (host) or 2 (guest). */
    public int turn() { return turn; }

    /** 0 while playing, 1 or 2 for a winner, 3 for a draw. */
    public int winner() { return winner; }

    /**
     * Returns a copy, so callers cannot alter the board.
     */
    public byte[] cells() { return cells.clone(); }

    /**
     * Cells are row-major. (col 3, row 5) is cell 38.
     */
    public int at(int col, int row) { return cells[row * COLS + col]; }

    /** Drop for {@code who} into {@code col}. Returns false (no change) when the
     * move is illegal: game over, not that player's turn, or the column full. */
    public boolean drop(int who, int col) {
        if (winner != 0 || who != turn || col < 0 || col >= COLS) return false;
        // Scans from the bottom row because row 0 is the top.
        for (int row = ROWS - 1; row >= 0; row--) {
            if (cells[row * COLS + col] != 0) continue;
            cells[row * COLS + col] = (byte) who;
            moves++;
            // A win is checked before a draw, so a winning move that fills the last cell counts as
            // a win.
            if (wins(col, row, who)) winner = who;
            else if (moves == COLS * ROWS) winner = 3;
            else turn = 3 - turn;
            return true;
        }
        return false; // column full
    }

    /** Four in a line through (col,row): count the run in both directions. */
    private boolean wins(int col, int row, int who) {
        int[][] dirs = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int[] d : dirs) {
            // The run counts the piece just placed plus the matching run on each side of it.
            int run = 1 + count(col, row, d[0], d[1], who) + count(col, row, -d[0], -d[1], who);
            if (run >= 4) return true;
        }
        return false;
    }

    private int count(int col, int row, int dc, int dr, int who) {
        int n = 0;
        for (int c = col + dc, r = row + dr;
             c >= 0 && c < COLS && r >= 0 && r < ROWS && cells[r * COLS + c] == who;
             c += dc, r += dr) n++;
        return n;
    }
}
