/*
 * Implements chess rules on a 64-byte board, with no move search. `move` validates a request
 * through `legal`. `legal` expands `pseudo` moves, plays each on the board with `apply`, and keeps
 * those that leave the mover's king unattacked according to `attacked`. After each accepted move,
 * the castling rights, en passant square, half-move counter and turn are updated. `updateResult`
 * then derives mate, stalemate, fifty-move or bare-kings outcomes. `of` rebuilds a game from a
 * snapshot.
 */
package com.ralberen.laptopmod.os;

import java.util.ArrayList;
import java.util.List;

/**
 * Server-side chess engine: piece placement + legality (checks, pins,
 * castling, en passant, promotion, 50-move, stalemate/mate). No search,
 * the players bring the strategy.
 */
public final class Chess {

    public static final int PAWN = 1;
    public static final int KNIGHT = 2;
    public static final int BISHOP = 3;
    public static final int ROOK = 4;
    public static final int QUEEN = 5;
    public static final int KING = 6;

    // Result codes (see {@link #result})
    public static final int PLAYING = 0;
    public static final int WHITE_WINS = 1;
    public static final int BLACK_WINS = 2;
    public static final int DRAW = 3;

    /** Square = row * 8 + col; row 0 = rank 8 (black's side). Positive
     *   values are white pieces. */
    private final byte[] board = new byte[64];

    /**
     * Flipped only by a successful `move` or set by `of`; `legal` and `anyLegal` only consider
     * pieces whose sign matches it.
     */
    private boolean whiteToMove = true;
    /**
     * Castling rights read by `castles`: the first letter is the colour and the second the side.
     * `move` clears them when the king moves or when the matching corner square is left or landed
     * on.
     */
    private boolean wk = true;
    private boolean wq = true;
    private boolean bk = true;
    private boolean bq = true;

    /** En passant target square, or <code>-1</code> */
    private int epSquare = -1;
    /**
     * Counts moves since the last pawn move or capture; `updateResult` declares a draw once it
     * reaches 100, which is fifty moves per side.
     */
    private int halfMoves;
    /** Game outcome, updated after every move */
    private int result;

    /** Last move's from/to Squares, or <code>-1</code> */
    private int lastFrom = -1;
    private int lastTo = -1;

    /**
     * Negative bytes are black, so row 0 gets the negated back rank and row 7 the positive one.
     * For example, column 4 puts -KING at square 4 and KING at square 60.
     */
    public Chess() {
        byte[] back = {ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK};
        for (int c = 0; c < 8; c++) {
            board[c] = (byte) -back[c];
            board[8 + c] = -PAWN;
            board[48 + c] = PAWN;
            board[56 + c] = back[c];
        }
    }

    public byte[] board() {
        // Returns a copy, so callers cannot change the position except through `move`.
        return board.clone();
    }

    public int at(int sq) {
        return board[sq];
    }

    public boolean whiteToMove() {
        return whiteToMove;
    }

    public int result() {
        return result;
    }

    public int lastFrom() {
        return lastFrom;
    }

    public int lastTo() {
        return lastTo;
    }

    /** Rebuilds an engine from a 64-square board snapshot */
    public static Chess of(byte[] pieces, boolean whiteToMove) {
        // Starts from the opening position, then overwrites all 64 squares, so `pieces` needs at
        // least 64 entries; the half-move counter stays 0 and there is no en passant square.
        Chess c = new Chess();
        System.arraycopy(pieces, 0, c.board, 0, 64);
        c.whiteToMove = whiteToMove;
        c.bk = c.bq = c.wk = c.wq = false; // no castling in imported positions
        // Computed immediately, so a snapshot that is already mate or stalemate reports its
        // outcome before any move.
        c.updateResult();
        return c;
    }

    private static int row(int sq) {
        // Example: square 52 gives row 6 (52 >> 3) and column 4 (52 & 7).
        return sq >> 3;
    }

    private static int col(int sq) {
        return sq & 7;
    }

    private static boolean on(int r, int c) {
        return r >= 0 && r < 8 && c >= 0 && c < 8;
    }

    /** Whether <code>sq</code> is attacked by the side given by
     *   <code>byWhite</code> */
    public boolean attacked(int sq, boolean byWhite) {
        int r = row(sq), c = col(sq);
        // Sign of the attacking side's pieces, so `s * KNIGHT` matches only that side's knights.
        int s = byWhite ? 1 : -1;
        // White pawns advance toward row 0, so a white pawn attacking row r stands on row r+1 and
        // a black pawn on row r-1. Example: a white pawn on 52 attacks 43 and 45.
        int pr = r + (byWhite ? 1 : -1);
        for (int dc : new int[]{-1, 1}) {
            if (on(pr, c + dc) && board[pr * 8 + c + dc] == s * PAWN) return true;
        }
        for (int[] d : new int[][]{{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}}) {
            if (on(r + d[0], c + d[1]) && board[(r + d[0]) * 8 + c + d[1]] == s * KNIGHT) return true;
        }
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                if (dr == 0 && dc == 0) continue;
                if (on(r + dr, c + dc) && board[(r + dr) * 8 + c + dc] == s * KING) return true;
            }
        }
        // Each ray stops at the first occupied square; only a queen, or a rook on straight rays or
        // a bishop on diagonals, of the attacking colour counts, and any other piece blocks.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
            boolean straight = d[0] == 0 || d[1] == 0;
            int rr = r + d[0], cc = c + d[1];
            while (on(rr, cc)) {
                int p = board[rr * 8 + cc];
                if (p != 0) {
                    if (p == s * QUEEN || p == s * (straight ? ROOK : BISHOP)) return true;
                    break;
                }
                rr += d[0];
                cc += d[1];
            }
        }
        return false;
    }

    private int king(boolean white) {
        for (int i = 0; i < 64; i++) {
            // Returns the first matching king, or -1 if there is none, which makes `inCheck`
            // report false.
            if (board[i] == (white ? KING : -KING)) return i;
        }
        return -1;
    }

    public boolean inCheck(boolean white) {
        int k = king(white);
        return k >= 0 && attacked(k, !white);
    }

    /** Pseudo-legal destinations of the piece on <code>from</code> */
    private List<Integer> pseudo(int from) {
        List<Integer> out = new ArrayList<>();
        int p = board[from];
        if (p == 0) return out;
        boolean white = p > 0;
        int r = row(from), c = col(from);
        int kind = Math.abs(p);
        switch (kind) {
            case PAWN -> {
                int dir = white ? -1 : 1;
                int start = white ? 6 : 1;
                if (on(r + dir, c) && board[(r + dir) * 8 + c] == 0) {
                    out.add((r + dir) * 8 + c);
                    // The double step is tried only from the start row and only after the
                    // single-step square was found empty, so a pawn cannot jump over a blocker.
                    if (r == start && board[(r + 2 * dir) * 8 + c] == 0) {
                        out.add((r + 2 * dir) * 8 + c);
                    }
                }
                for (int dc : new int[]{-1, 1}) {
                    if (!on(r + dir, c + dc)) continue;
                    int t = (r + dir) * 8 + c + dc;
                    // `&&` binds tighter than `||`: a diagonal counts if it holds an enemy piece
                    // or is the en passant target square.
                    if (board[t] != 0 && (board[t] > 0) != white || t == epSquare) out.add(t);
                }
            }
            case KNIGHT, KING -> {
                int[][] ds = kind == KNIGHT
                        ? new int[][]{{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}}
                        : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
                for (int[] d : ds) {
                    if (!on(r + d[0], c + d[1])) continue;
                    int t = (r + d[0]) * 8 + c + d[1];
                    if (board[t] == 0 || (board[t] > 0) != white) out.add(t);
                }
                // The king's ordinary steps are gathered first; `castles` may append the
                // two-square castling targets.
                if (kind == KING) castles(from, white, out);
            }
            // Covers rook and bishop, and any other kind (the queen) falls into the
            // eight-direction set; a slide stops at the first piece, which is added only if it is
            // an enemy.
            default -> {
                int[][] ds = kind == ROOK ? new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}
                        : kind == BISHOP ? new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}}
                        : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
                for (int[] d : ds) {
                    int rr = r + d[0], cc = c + d[1];
                    while (on(rr, cc)) {
                        int t = rr * 8 + cc;
                        if (board[t] == 0) {
                            out.add(t);
                            rr += d[0];
                            cc += d[1];
                        } else {
                            if ((board[t] > 0) != white) out.add(t);
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }

    private void castles(int from, boolean white, List<Integer> out) {
        // Castling is offered only from the king's start square (60 for white, 4 for black), and
        // never while that king is in check.
        int home = white ? 60 : 4;
        if (from != home || inCheck(white)) return;
        boolean kingSide = white ? wk : bk;
        boolean queenSide = white ? wq : bq;
        int rook = white ? ROOK : -ROOK;
        // King side needs both squares between king and rook empty, the own rook on the corner,
        // and neither square the king crosses attacked; the target is two squares right.
        if (kingSide && board[home + 1] == 0 && board[home + 2] == 0 && board[home + 3] == rook
                && !attacked(home + 1, !white) && !attacked(home + 2, !white)) {
            out.add(home + 2);
        }
        // Queen side needs three empty squares, but only the two the king crosses must be
        // unattacked; the target is two squares left.
        if (queenSide && board[home - 1] == 0 && board[home - 2] == 0 && board[home - 3] == 0
                && board[home - 4] == rook && !attacked(home - 1, !white) && !attacked(home - 2, !white)) {
            out.add(home - 2);
        }
    }

    /** Fully legal destinations (filters out moves that leave the king
     *   in check) */
    public List<Integer> legal(int from) {
        List<Integer> out = new ArrayList<>();
        // An out-of-range square, an empty square, the opponent's piece or a finished game all
        // yield an empty list.
        if (from < 0 || from > 63 || board[from] == 0 || (board[from] > 0) != whiteToMove
                || result != PLAYING) {
            return out;
        }
        for (int to : pseudo(from)) {
            // The board is snapshotted and restored around each trial. `apply` touches only the
            // board, not the flags, so this undoes captured en passant pawns and moved castling
            // rooks as well.
            byte[] keep = board.clone();
            apply(from, to);
            if (!inCheck(whiteToMove)) out.add(to);
            System.arraycopy(keep, 0, board, 0, 64);
        }
        return out;
    }

    /** Applies a move without validation (also handles en passant,
     *   castling and auto-queen promotion) */
    private void apply(int from, int to) {
        int p = board[from];
        // Removes the pawn just passed. Example: black plays 12 to 28, making 20 the target
        // square; a white pawn taking on 20 clears square 28 (20 + 8).
        if (Math.abs(p) == PAWN && to == epSquare && board[to] == 0) {
            board[to + (p > 0 ? 8 : -8)] = 0;
        }
        if (Math.abs(p) == KING && Math.abs(to - from) == 2) {
            // Moves the rook beside the king. Example: 60 to 62 moves the rook from 63 to 61, and
            // 60 to 58 moves it from 56 to 59.
            int rookFrom = to > from ? from + 3 : from - 4;
            int rookTo = to > from ? from + 1 : from - 1;
            board[rookTo] = board[rookFrom];
            board[rookFrom] = 0;
        }
        board[to] = (byte) p;
        board[from] = 0;
        // Any pawn reaching row 0 or row 7 becomes a queen of its colour; no other promotion piece
        // is offered.
        if (Math.abs(p) == PAWN && (row(to) == 0 || row(to) == 7)) {
            board[to] = (byte) (p > 0 ? QUEEN : -QUEEN);
        }
    }

    /** Attempts the move; returns whether it was made */
    public boolean move(boolean white, int from, int to) {
        // `legal` already rejects the wrong colour and finished games; the `white` flag
        // additionally must name the side to move.
        if (white != whiteToMove || !legal(from).contains(to)) return false;
        int p = board[from];
        // Taken before `apply` overwrites the target; an en passant capture lands on an empty
        // square, so it is detected separately.
        boolean capture = board[to] != 0 || (Math.abs(p) == PAWN && to == epSquare);
        apply(from, to);
        if (p == KING) wk = wq = false;
        if (p == -KING) bk = bq = false;
        // Corner squares are checked both as origin and destination, so a rook that moves away or
        // is captured at home loses that castling right.
        if (from == 63 || to == 63) wk = false;
        if (from == 56 || to == 56) wq = false;
        if (from == 7 || to == 7) bk = false;
        if (from == 0 || to == 0) bq = false;
        // Set to the square skipped by a double pawn step, otherwise cleared. Example: 52 to 36
        // gives 44.
        epSquare = Math.abs(p) == PAWN && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        halfMoves = Math.abs(p) == PAWN || capture ? 0 : halfMoves + 1;
        whiteToMove = !whiteToMove;
        lastFrom = from;
        lastTo = to;
        // Runs after the turn flips, so mate and stalemate are judged for the player who must now
        // move.
        updateResult();
        return true;
    }

    private boolean anyLegal() {
        for (int i = 0; i < 64; i++) {
            // Stops at the first piece of the side to move that has any legal destination.
            if (board[i] != 0 && (board[i] > 0) == whiteToMove && !legal(i).isEmpty()) return true;
        }
        return false;
    }

    private void updateResult() {
        // Reset first because `legal` returns nothing unless the result is `PLAYING`, which would
        // make `anyLegal` always false.
        result = PLAYING;
        if (!anyLegal()) {
            // With no legal move, check means the side to move is mated, otherwise it is
            // stalemate; this case is tested before the fifty-move rule.
            result = inCheck(whiteToMove) ? (whiteToMove ? BLACK_WINS : WHITE_WINS) : DRAW;
        } else if (halfMoves >= 100) {
            result = DRAW;
        } else {
            int others = 0;
            for (byte b : board) {
                if (b != 0 && Math.abs(b) != KING) others++;
            }
            // Counts non-king pieces; a board holding only kings is drawn.
            if (others == 0) result = DRAW; // king vs king
        }
    }

    /** Resignation */
    public void resign(boolean white) {
        // Has no effect once the game has ended.
        if (result == PLAYING) result = white ? BLACK_WINS : WHITE_WINS;
    }
}
