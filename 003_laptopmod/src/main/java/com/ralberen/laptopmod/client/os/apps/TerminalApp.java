/*
 * Runs a text console: each typed line is echoed, clear, history and exit are handled locally, and
 * any other command is sent as console_exec, with the reply's lines appended to the output. Output
 * and history are static lists capped at 200 and 50 entries, oldest dropped first, while the typed
 * text, history cursor and scroll position belong to the instance. keyPressed drives submission,
 * history recall, tab completion and paging. render wraps the output to the panel width and draws
 * the visible slice at reduced scale.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.os.ComputerOs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The console. Output lives in a static so reopening the window keeps the
 * scrollback and history, the way a shell should.
 */
public class TerminalApp extends OsApp {

    private static final int MAX_LINES = 200;
    private static final int MAX_HISTORY = 50;
    /**
     * Output is drawn at 0.7 scale; LINE_H is the on-screen pitch of one wrapped line of that
     * scaled text.
     */
    private static final float SCALE = 0.7f;
    private static final int LINE_H = 7;
    private static final List<Component> OUTPUT = new ArrayList<>();
    private static final List<String> HISTORY = new ArrayList<>();

    private EditBox input;
    /** The typed line kept across rebuilds. */
    private String typed = "";
    private int historyAt = -1; // -1 = fresh line
    private int scroll;         // lines scrolled up from the bottom
    /**
     * True from sending console_exec until its reply arrives; meanwhile Enter is ignored and the
     * prompt shows an ellipsis.
     */
    private boolean waiting;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.console");
    }

    @Override
    public void init() {
        // Recreated on every rebuild; restoring typed and refocusing keeps a half-typed line and
        // lets typing continue.
        input = widget(new EditBox(
                font, x + 10, y + h - 11, w - 12, 10, Component.translatable("os.laptopmod.app.console")
        ));
        input.setBordered(false);
        input.setMaxLength(200);
        input.setTextColor(0x55FF77);
        input.setValue(typed);
        input.setResponder(t -> typed = t);
        shell.focus(input);
    }

    @Override
    public void opened() {
        // The welcome line is printed only into an empty buffer, so reopening does not repeat it;
        // after clear, the next open prints it again.
        if (OUTPUT.isEmpty()) {
            print(Component.translatable("os.laptopmod.console.welcome").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Appends and trims from the front, keeping at most MAX_LINES logical lines; wrapping happens
     * later in render.
     */
    private static void print(Component line) {
        OUTPUT.add(line);
        while (OUTPUT.size() > MAX_LINES) OUTPUT.remove(0);
    }

    private void run(String line) {
        // Trimmed first so history and the command word ignore surrounding spaces; an empty line
        // is still echoed as a bare prompt but is neither stored nor run.
        line = line.trim();
        scroll = 0;
        historyAt = -1;
        input.setValue("");
        print(Component.literal("> " + line).withStyle(ChatFormatting.GREEN));
        if (line.isEmpty()) return;
        // Skips a repeat of the newest entry, so running a recalled line twice records it once.
        if (HISTORY.isEmpty() || !HISTORY.get(HISTORY.size() - 1).equals(line)) HISTORY.add(line);
        while (HISTORY.size() > MAX_HISTORY) HISTORY.remove(0);

        // Only the first word, lowercased, picks the branch; the server receives the full trimmed
        // line.
        String cmd = line.split("\\s+")[0].toLowerCase(Locale.ROOT);
        switch (cmd) {
            // Local — no reason for a round trip.
            case "clear" -> OUTPUT.clear();
            case "history" -> {
                // Numbers start at 1, right-aligned in three columns, e.g. "  7  clear".
                for (int i = 0; i < HISTORY.size(); i++) {
                    print(Component.literal(String.format(Locale.ROOT, "%3d  %s", i + 1, HISTORY.get(i))));
                }
            }
            case "exit" -> shell.closeApp();
            default -> {
                CompoundTag t = new CompoundTag();
                t.putString("line", line);
                waiting = true;
                request("console_exec", t);
            }
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (!action.equals("console_exec")) return;
        waiting = false;
        // List type 8 holds strings; the shell parses each into a styled line.
        for (Tag t : data.getList("lines", 8)) print(shell.parse(t.getAsString()));
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        switch (key) {
            case 257, 335 -> { if (!waiting) run(input.getValue()); } // Enter
            case 265, 264 -> { // Up / Down: line history
                if (HISTORY.isEmpty()) return true;
                // Up from a fresh line jumps to the newest entry, then steps older and stops at
                // the first; Down steps newer and goes back to an empty line past the newest. With
                // three entries: Up 2, Up 1, Down 2, Down -1.
                if (key == 265) historyAt = historyAt < 0
                        ? HISTORY.size() - 1 : Math.max(0, historyAt - 1);
                else historyAt = historyAt < 0 ? -1
                        : (historyAt + 1 >= HISTORY.size() ? -1 : historyAt + 1);
                input.setValue(historyAt < 0 ? "" : HISTORY.get(historyAt));
                input.moveCursorToEnd(false);
            }
            case 258 -> { // Tab: complete command names by hand
                String v = input.getValue();
                // Completion applies only to the command word, before any space.
                if (v.contains(" ")) return true;
                List<String> hits = new ArrayList<>();
                for (String c : ComputerOs.CONSOLE_COMMANDS) if (c.startsWith(v.toLowerCase(Locale.ROOT))) hits.add(c);
                // A single match is completed with a trailing space, several matches are printed,
                // and no match changes nothing.
                if (hits.size() == 1) {
                    input.setValue(hits.get(0) + " ");
                    input.moveCursorToEnd(false);
                } else if (hits.size() > 1) {
                    print(Component.literal(String.join("  ", hits)).withStyle(ChatFormatting.GRAY));
                }
            }
            // The upper limit is applied in render.
            case 266 -> { scroll += 5; } // PageUp
            case 267 -> { scroll = Math.max(0, scroll - 5); } // PageDown
            // Unhandled keys return false so the caller can process them.
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Two wrapped lines per notch; a positive delta scrolls back into older output, and render
        // applies the upper limit.
        scroll = Math.max(0, scroll + (int) Math.signum(delta) * 2);
        return true;
    }

    @Override
    protected boolean click(double mx, double my, int mouseButton) {
        // Any click in the panel puts focus back on the input.
        shell.focus(input);
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(x, y, x + w, y + h, 0xF0080A0C);
        g.fill(x, y + h - 13, x + w, y + h - 12, 0xFF2A3A2E);
        g.drawString(font, waiting ? "…" : ">", x + 3, y + h - 11, 0xFF55FF77, false);

        // Wrap width in unscaled font units, so lines fill the panel after scaling: w 200 gives
        // 192 / 0.7 = 274.
        int maxW = (int) ((w - 8) / SCALE);
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component c : OUTPUT) wrapped.addAll(font.split(c, maxW));

        int rows = (h - 16) / LINE_H;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, wrapped.size() - rows)));
        int last = wrapped.size() - scroll;
        int first = Math.max(0, last - rows);

        g.pose().pushPose();
        g.pose().translate(x + 3, y + 2, 0);
        g.pose().scale(SCALE, SCALE, 1);
        for (int i = first; i < last; i++) {
            // y is divided by SCALE because the pose is scaled: 7 / 0.7 = 10 units, which land 7
            // pixels apart.
            g.drawString(font, wrapped.get(i), 0, (int) ((i - first) * LINE_H / SCALE), 0xFFD8D8D8, false);
        }
        g.pose().popPose();
        // Passing first as the position keeps the bar in step with the drawn slice.
        scrollBar(g, x + w - 3, y + 1, h - 15, first, rows, wrapped.size());
    }
}
