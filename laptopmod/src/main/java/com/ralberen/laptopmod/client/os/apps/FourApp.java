/*
 * Plays Connect Four through server requests tied to a four-character room code. An empty code
 * means the lobby: init adds a code box, and render shows the new and join buttons. A "four_state"
 * reply sets the code and stores the state. The lobby-to-game switch and the game-to-lobby switch
 * each close the app's widgets and re-run init, so the box appears only in the lobby. While in a
 * game and ready, the app polls "four_get" every 20 ticks. Column clicks send "four_move" with the
 * room code.
 */
package com.ralberen.laptopmod.client.os.apps;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Connect Four for two players, run on the server and joined by a
 * four-character room code.
 */
public class FourApp extends NetApp {

    /**
     * Cell size in pixels, which makes the 7x6 board 91 by 78 pixels.
     */
    private static final int CELL = 13;
    private static final int POLL = 20;
    /**
     * Indexed by the cell value or seat number, 1 or 2; entry 0 is never drawn because empty cells
     * use their own colour.
     */
    private static final int[] DISC = {0, 0xFFE05050, 0xFFF0D040};

    /**
     * Holds the latest game state from the server, or null in the lobby.
     */
    private CompoundTag state;
    /**
     * Empty in the lobby; otherwise holds the room code copied from the last state reply.
     */
    private String code = "";
    /**
     * Keeps the text typed in the code box, so a rebuilt box is refilled with it.
     */
    private String typed = "";
    private int poll;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.four");
    }

    @Override
    protected void connected() {
        // Back in the app during a game: fetch its state.
        if (!code.isEmpty()) ask("four_get");
    }

    /**
     * Sends the action with the current room code attached.
     */
    private void ask(String action) {
        var t = new CompoundTag();
        t.putString("code", code);
        request(action, t);
    }

    @Override
    public void init() {
        // The code box exists only in the lobby, so a game view gets no widgets.
        if (!code.isEmpty()) return;
        var box = widget(new EditBox(font, x + 4, y + 40, 50, 12,
                Component.translatable("os.laptopmod.four.code")));
        box.setHint(Component.translatable("os.laptopmod.four.code"));
        box.setMaxLength(4);
        box.setValue(typed);
        // Stored upper-cased, so typing "ab1c" sends "AB1C" on join.
        box.setResponder(t -> typed = t.toUpperCase(Locale.ROOT));
    }

    @Override
    public void tick() {
        super.tick();
        // The poll counter advances only while ready and in a game, so a request goes out on every
        // 20th such tick.
        if (ready() && !code.isEmpty() && ++poll >= POLL) {
            poll = 0;
            ask("four_get");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        // The join answer is only toasted; the view switches into the game only when a
        // "four_state" reply arrives.
        if (action.equals("four_join")) {
            toastAnswer(data);
            return;
        }
        if (!action.equals("four_state")) return;
        if (data.getBoolean("none")) {
            // The game no longer exists.
            boolean inGame = !code.isEmpty();
            state = null;
            code = "";
            if (inGame) {
                // Back to the lobby: restore the code box.
                shell.closeAppWidgets();
                init();
            }
            return;
        }
        // Only the lobby-to-game transition rebuilds the widgets; later polls just replace the
        // state.
        boolean fresh = code.isEmpty();
        state = data;
        code = data.getString("code");
        if (fresh) {
            // Entering a game: remove the lobby's code box.
            shell.closeAppWidgets();
            init();
        }
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        // The lobby also shows when a code is set but no state has arrived yet.
        if (code.isEmpty() || state == null) {
            wrap(g, Component.translatable("os.laptopmod.four.intro"),
                    x + 4, y + 2, w - 8, 0xFF9AA0AA, 3);
            button(g, "new", x + 4, y + 26, 70, 12,
                    Component.translatable("os.laptopmod.four.new"), mx, my);
            // Join is enabled only when exactly four characters have been typed.
            button(g, "join", x + 58, y + 40, 40, 12,
                    Component.translatable("os.laptopmod.four.join"), mx, my, typed.length() == 4);
            return;
        }

        int seat = state.getInt("seat");
        int turn = state.getInt("turn"); // seat whose move it is
        int winner = state.getInt("winner"); // 0 playing, 1 or 2 a seat, 3 draw
        byte[] cells = state.getByteArray("cells"); // 6 rows of 7 columns, top row first

        int bx = x + 4, by = y + 4;
        int boardW = CELL * 7, boardH = CELL * 6;
        g.fill(bx - 2, by - 2, bx + boardW + 2, by + boardH + 2, 0xFF1F4FA8);
        for (int c = 0; c < 7; c++) {
            // Highlight the hovered column while it is our move.
            boolean over = winner == 0 && seat == turn
                    && mx >= bx + c * CELL && mx < bx + (c + 1) * CELL
                    && my >= by && my < by + boardH;
            // A column is shaded only while the game is running, it is this seat's turn and the
            // cursor is inside that column.
            if (over) g.fill(bx + c * CELL, by, bx + (c + 1) * CELL, by + boardH, 0x30FFFFFF);
            for (int r = 0; r < 6; r++) {
                // A cells array of any length other than 42 draws an empty board instead of
                // indexing out of range; row 5, column 3 reads index 38.
                int v = cells.length == 42 ? cells[r * 7 + c] : 0;
                int cx = bx + c * CELL + 2, cy = by + r * CELL + 2;
                g.fill(cx, cy, cx + CELL - 4, cy + CELL - 4,
                        v == 0 ? 0xFF0E1A30 : DISC[v]);
            }
            // Click areas are registered for every column whatever the turn, and clicked turns
            // "col:3" into a move for column 3.
            area("col:" + c, bx + c * CELL, by, CELL, boardH);
        }

        // The side panel starts 10 pixels right of the board, and the name fields below stretch to
        // the app's right edge.
        int tx = bx + boardW + 10;
        text(g, Component.translatable("os.laptopmod.four.room", code), tx, y + 4, 0xFFE6E6E6);
        String p1 = state.getString("p1"), p2 = state.getString("p2");
        g.fill(tx, y + 17, tx + 6, y + 23, DISC[1]);
        fit(g, Component.literal(p1), tx + 9, y + 16, w - (tx - x) - 10, 0xFFE6E6E6);
        g.fill(tx, y + 29, tx + 6, y + 35, DISC[2]);
        fit(g, p2.isEmpty() ? Component.translatable("os.laptopmod.four.waiting")
                        : Component.literal(p2),
                tx + 9, y + 28, w - (tx - x) - 10, p2.isEmpty() ? 0xFF9AA0AA : 0xFFE6E6E6);

        Component status;
        // The status checks run in order: draw first, then a win or loss, then waiting for a
        // second player, and finally whose turn it is.
        if (winner == 3) status = Component.translatable("os.laptopmod.four.draw");
        else if (winner != 0) status = Component.translatable(
                winner == seat ? "os.laptopmod.four.you_won" : "os.laptopmod.four.you_lost");
        else if (p2.isEmpty()) status = Component.translatable("os.laptopmod.four.share", code);
        else status = Component.translatable(turn == seat
                ? "os.laptopmod.four.your_turn" : "os.laptopmod.four.their_turn");
        wrap(g, status, tx, y + 44, w - (tx - x), winner == seat ? GOOD : 0xFFE6E6E6, 3);

        button(g, "leave", x + w - 50, y + h - 13, 50, 12,
                Component.translatable("os.laptopmod.four.leave"), mx, my);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "new" -> request("four_new");
            case "join" -> {
                var t = new CompoundTag();
                t.putString("code", typed);
                request("four_join", t);
            }
            case "leave" -> {
                // Leaving only resets the local state and rebuilds the lobby widgets; no request
                // is sent from here.
                code = "";
                state = null;
                shell.closeAppWidgets();
                init();
            }
            default -> {
                if (id.startsWith("col:")) {
                    var t = new CompoundTag();
                    t.putString("code", code);
                    t.putInt("col", Integer.parseInt(id.substring(4)));
                    request("four_move", t);
                }
            }
        }
    }
}
