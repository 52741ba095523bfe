/*
 * Chess room client built on RoomApp, drawing the server's state tag: a 64-byte board of signed
 * piece kinds (positive belongs to seat 1, which plays white), the side to move, the last move's
 * from and to squares, the check flag, the result and the legal castling squares. Clicking one of
 * your own pieces on your turn selects it and computes its targets locally with Chess.legal,
 * adding the castling squares from the state when the piece is a king. Clicking any square that
 * does not hold your own piece while a piece is selected sends chess_move and clears the
 * selection. Seat 2 sees the board rotated so that its own pieces are at the bottom.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.os.Chess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** LaptopOS — chess. Click a piece to see its moves; click a target to play it. */
public class ChessApp extends RoomApp {
    /**
     * Pixel size of one square, so the board is 96 pixels wide.
     */
    private static final int CELL = 12;
    /** The pieces as glyphs, by kind (index 1-6); index 0 is "no piece". */
    private static final String GLYPHS = " \u265f\u265e\u265d\u265c\u265b\u265a";

    // Board square colours and piece colours.
    private static final int LIGHT_SQ = 0xFFE8D7B0;
    private static final int DARK_SQ = 0xFFA97C52;
    private static final int WHITE_PC = 0xFFFFFFFF;
    private static final int BLACK_PC = 0xFF1A1A1A;

    /**
     * -1 means no piece is selected; targets holds the square indices marked with dots.
     */
    private int selected = -1;
    private List<Integer> targets = List.of();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.chess");
    }

    @Override
    protected String game() {
        return "chess";
    }

    @Override
    protected void stateArrived() {
        // A new state clears the selection only once it is no longer this player's turn, so a
        // selection made during the turn survives re-sent states.
        if (selected >= 0 && !myTurn()) {
            selected = -1;
            targets = List.of();
        }
    }

    private boolean myTurn() {
        // True only while the game is running (result 0), both players are present, and the seat
        // matches the side to move, with seat 1 moving when "white" is true.
        return state != null && bothThere() && state.getInt("result") == 0
                && (seat() == 1) == state.getBoolean("white");
    }

    /** Square index in screen order for row `r` (top→bottom), column `c`. */
    private int square(int r, int c) {
        // For seat 2 the view is rotated 180 degrees: the top-left cell (0, 0) maps to square 63.
        // Any other seat sees square 0 in the top-left corner.
        return seat() == 2 ? (7 - r) * 8 + (7 - c) : r * 8 + c;
    }

    @Override
    protected void renderGame(GuiGraphics g, int mx, int my, float partialTick) {
        byte[] board = state.getByteArray("board");
        // A board that is not exactly 64 bytes draws nothing.
        if (board.length != 64)
            return;
        int bx = x + 4;
        int by = y + 4;
        int from = state.getInt("from");
        int to = state.getInt("to");

        // The board's border, then the 64 squares.
        g.fill(bx - 2, by - 2, bx + 8 * CELL + 2, by + 8 * CELL + 2, 0xFF3A2A1A);
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                int sq = square(r, c);
                int cx = bx + c * CELL;
                int cy = by + r * CELL;
                int color = (r + c) % 2 == 0 ? LIGHT_SQ : DARK_SQ;
                // Last-move highlighting replaces the normal square colour, and selection in turn
                // overrides it.
                if (sq == from || sq == to)
                    color = (r + c) % 2 == 0 ? 0xFFE0E070 : 0xFFB8A040; // last move
                if (sq == selected)
                    color = 0xFF70B0E0; // selected
                g.fill(cx, cy, cx + CELL, cy + CELL, color);
                if (targets.contains(sq)) // a dot marks a legal target
                    g.fill(cx + CELL / 3, cy + CELL / 3, cx + CELL - CELL / 3, cy + CELL - CELL / 3,
                            0x8040A040);
                int p = board[sq];
                // The king of the side to move gets a red outline while the state reports check.
                if (Math.abs(p) == 6 && state.getBoolean("check")
                        && (p > 0) == state.getBoolean("white"))
                    g.renderOutline(cx, cy, CELL, CELL, 0xFFE03030); // king in check
                if (p != 0) {
                    String glyph = String.valueOf(GLYPHS.charAt(Math.abs(p)));
                    int gx = cx + (CELL - font.width(glyph)) / 2 + 1;
                    int gy = cy + (CELL - 9) / 2 + 1;
                    // The glyph is drawn one pixel to the left and one to the right in a
                    // contrasting colour, then in the piece colour on top, so it stays readable on
                    // both square colours.
                    int halo = p > 0 ? 0xFF202020 : 0xFFD0D0D0;
                    g.drawString(font, glyph, gx - 1, gy, halo, false);
                    g.drawString(font, glyph, gx + 1, gy, halo, false);
                    g.drawString(font, glyph, gx, gy, p > 0 ? WHITE_PC : BLACK_PC, false);
                }
                area("sq:" + sq, cx, cy, CELL, CELL);
            }
        }

        int ix = bx + 8 * CELL + 8;
        text(g, Component.translatable("os.laptopmod.four.room", code), ix, y + 4, 0xFFE6E6E6);
        players(g, ix, y + 16, WHITE_PC, BLACK_PC);
        int result = state.getInt("result");
        Component status;
        if (!bothThere())
            status = Component.translatable("os.laptopmod.four.share", code);
        else if (result == 3)
            status = Component.translatable("os.laptopmod.four.draw");
        else if (result != 0) {
            // Result 1 is a win for seat 1; the player has won when the winning result matches
            // their own seat.
            boolean won = (result == 1) == (seat() == 1);
            status = Component.translatable(won ? "os.laptopmod.four.you_won" : "os.laptopmod.four.you_lost");
        } else if (myTurn())
            status = Component.translatable(state.getBoolean("check")
                    ? "os.laptopmod.chess.check" : "os.laptopmod.chess.your_move");
        else
            status = Component.translatable("os.laptopmod.four.their_turn");
        boolean won = result != 0 && result != 3 && (result == 1) == (seat() == 1);
        // Only a win is shown in the good colour; a loss, a draw or a game in progress uses plain
        // text colour.
        wrap(g, status, ix, y + 42, w - (ix - x), won ? GOOD : 0xFFE6E6E6, 3);

        // Resign is offered only to a seated player while both players are present and the game is
        // still running.
        if (bothThere() && result == 0 && seat() != 0)
            button(g, "resign", x + w - 104, y + h - 13, 52, 12,
                    Component.translatable("os.laptopmod.chess.resign"), mx, my);
        leaveButton(g, mx, my);
    }

    @Override
    protected boolean gameClicked(String id) {
        if (id.equals("resign")) {
            ask("chess_resign");
            return true;
        }
        // Square clicks outside this player's turn are not handled and return false.
        if (!id.startsWith("sq:") || !myTurn())
            return false;
        int sq = Integer.parseInt(id.substring(3));
        byte[] board = state.getByteArray("board");
        int p = board[sq];
        boolean mine = p != 0 && (p > 0) == (seat() == 1);
        // With a piece selected, a click on an empty or enemy square is sent as a move without
        // being checked against targets, and the selection is cleared before any reply arrives.
        if (selected >= 0 && !mine) {
            CompoundTag data = new CompoundTag();
            data.putString("code", code);
            data.putInt("from", selected);
            data.putInt("to", sq);
            request("chess_move", data);
            selected = -1;
            targets = List.of();
            return true;
        }
        if (mine) {
            // Clicking the selected piece again deselects it; clicking another of your own pieces
            // moves the selection there.
            selected = sq == selected ? -1 : sq;
            targets = selected < 0 ? List.of()
                    : Chess.of(board, seat() == 1).legal(selected);
            if (selected >= 0 && Math.abs(p) == 6) {
                // Castling is offered on the same click as the king's steps
                // while the king stands on its starting square.
                List<Integer> withCastle = new ArrayList<>(targets);
                // 60 and 4 are the king's starting squares for seat 1 and seat 2. The server's state
                // lists the castling squares that are legal now.
                if (Math.abs(sq - (seat() == 1 ? 60 : 4)) == 0) {
                    for (int t : state.getIntArray("castles"))
                        withCastle.add(t);
                }
                targets = withCastle;
            }
        }
        return true;
    }
}
