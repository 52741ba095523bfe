package com.ralberen.laptopmod.client.os.apps;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Shared two-player game app joined by a 4-character code. The server sends the room state, and this app polls for it
 * while in a room.
 */
public abstract class RoomApp extends NetApp {
    /** Current room state, as sent by the server. Null while not in a room. */
    protected CompoundTag state;
    /** The room code, empty while not in a room. */
    protected String code = "";

    /**
     * Kept outside the field so a rebuilt code box comes back with what was already typed. Stored
     * upper-cased.
     */
    private String typed = "";
    /**
     * Ticks since the last refresh; only counts while online and in a room.
     */
    private int poll;

    /** The game's name; also the prefix of every message, so each game stays on its own channel. */
    protected abstract String game();

    /** Draw the live game. */
    protected abstract void renderGame(GuiGraphics g, int mx, int my, float partialTick);

    /** How often a live room is re-asked, in ticks. */
    protected int poll() {return 20;}

    /**
     * Asks for the state of the room held in code; the reply comes back as the game's _state
     * action.
     */
    protected void refresh() {ask(game() + "_get");}

    protected void ask(String action) {
        CompoundTag t = new CompoundTag();
        t.putString("code", code);
        request(action, t);
    }

    @Override
    protected void connected() {
        // Back online while in a room: ask for the state right away.
        if (!code.isEmpty()) refresh();
    }

    @Override
    public void init() {
        // A live room draws no controls, so do not rebuild -- the code field would come back to life under the board.
        if (!code.isEmpty()) return;
        EditBox box = widget(new EditBox(font, x + 4, y + 40, 50, 12, Component.translatable("os.laptopmod.four.code")));
        box.setHint(Component.translatable("os.laptopmod.four.code"));
        box.setMaxLength(4);
        box.setValue(typed);
        // Only the stored copy is upper-cased, so the join request sends "AB1C" even if "ab1c" was
        // typed.
        box.setResponder(t -> typed = t.toUpperCase(Locale.ROOT));
    }

    @Override
    public void tick() {
        super.tick();
        // The counter only advances once the first two checks pass, so it pauses while offline or
        // out of a room. With the default of 20, a live room is re-asked every 20th tick.
        if (!ready() || code.isEmpty() || ++poll < poll()) return;
        poll = 0;
        refresh();
    }

    /** A fresh state just arrived -- update any derived trackers. */
    protected void stateArrived() {}

    @Override
    public void onData(String action, CompoundTag data) {
        if (action.equals(game() + "_join")) { toastAnswer(data); return; }
        if (!action.equals(game() + "_state")) return;
        // The server reports no room: fall back to the code box state.
        if (data.getBoolean("none")) {
            boolean was = !code.isEmpty();
            state = null;
            code = "";
            if (was) { shell.closeAppWidgets(); init(); }
            return;
        }

        // Read before code is overwritten below; it tells a first join from a routine update.
        boolean fresh = code.isEmpty();
        state = data;
        code = data.getString("code");
        if (!fresh) { stateArrived(); return; }
        // Joining re-lays the panel, and the fields from before the code existed would draw themselves on top of a live
        // game.
        shell.closeAppWidgets();
        // code is already set here, so init returns early and the panel is left with no code
        // field.
        init();
        stateArrived();
    }

    /** The local player's seat; 0 before the first state arrives. */
    protected int seat() {return state == null ? 0 : state.getInt("seat");}

    /** Both seats filled -- the guest is here. */
    protected boolean bothThere() {return state != null && !state.getString("p2").isEmpty();}

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        if (code.isEmpty() || state == null) {
            wrap(g, Component.translatable("os.laptopmod." + game() + ".intro"), x + 4, y + 2, w - 8, -6643542, 3);
            button(g, "new", x + 4, y + 26, 70, 12, Component.translatable("os.laptopmod.four.new"), mx, my);
            // Join is enabled only at exactly 4 characters, the field's max length.
            button(g, "join", x + 58, y + 40, 40, 12, Component.translatable("os.laptopmod.four.join"), mx, my, typed.length() == 4);
            return;
        }
        renderGame(g, mx, my, partialTick);
    }

    /** The two players and their colours, one line each. */
    protected void players(GuiGraphics g, int ix, int top, int c1, int c2) {
        // Reads state without a null check, so this must only run while state is set, as it is
        // inside renderGame.
        String p1 = state.getString("p1");
        String p2 = state.getString("p2");
        g.fill(ix, top + 1, ix + 6, top + 7, c1);
        fit(g, Component.literal(p1), ix + 9, top, w - (ix - x) - 10, -1644826);
        g.fill(ix, top + 13, ix + 6, top + 19, c2);
        fit(g, p2.isEmpty() ? Component.translatable("os.laptopmod.four.waiting") : Component.literal(p2),
                ix + 9, top + 12, w - (ix - x) - 10, p2.isEmpty() ? -6643542 : -1644826);
    }

    /** Draws the leave button in the bottom-right corner; leaving drops back to the code box. */
    protected void leaveButton(GuiGraphics g, int mx, int my) {
        button(g, "leave", x + w - 50, y + h - 13, 50, 12, Component.translatable("os.laptopmod.four.leave"), mx, my);
    }

    /** Game-specific clicks; return true if the id was one of ours. */
    protected boolean gameClicked(String id) {return false;}

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "new" -> request(game() + "_new");
            case "join" -> {
                CompoundTag t = new CompoundTag();
                t.putString("code", typed);
                request(game() + "_join", t);
            }
            case "leave" -> {
                // code must be cleared before init, or init returns early and the code box never
                // comes back. No request is sent here.
                code = "";
                state = null;
                shell.closeAppWidgets();
                init();
            }
            // The result of gameClicked is not used here.
            default -> gameClicked(id);
        }
    }
}
