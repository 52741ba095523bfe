/*
 * A console whose output lines and command history live in a static map keyed by computer id, so
 * they outlast closing and reopening the app. At most MAX_SESSIONS sessions are kept, and the
 * least recently used one is dropped. Enter runs the typed line: it is echoed, stored in history,
 * and "clear", "history" and "exit" are handled locally. Any other line goes to the server as
 * "console_exec" and sets waiting, which ignores Enter until a reply or a resume. Render wraps the
 * whole output to the pane width at reduced scale and shows a window that scroll counts back from
 * the newest line.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.os.ComputerOs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Console. "clear", "history" and "exit" are handled here; any other line is executed server-side
 * and the output comes back. Sessions (output + command history) are remembered per computer.
 */
public class TerminalApp extends OsApp {

    /**
     * Output lines kept per session; the oldest are dropped first.
     */
    private static final int MAX_LINES = 200;
    private static final int MAX_HISTORY = 50;
    private static final float SCALE = 0.7f;       // smaller text, more lines
    /**
     * Line spacing in screen pixels; render divides it by SCALE because the pose is scaled.
     */
    private static final int LINE_H = 7;
    private static final int MAX_SESSIONS = 16;

    private record Session(List<Component> output, List<String> history) {}

    /** Sessions keyed by computer id (UNKNOWN when there is none), LRU-evicted. */
    private static final UUID UNKNOWN = new UUID(0, 0);
    /**
     * The true flag orders entries by access, so computeIfAbsent in session() marks a session as
     * recent. After an insert that brings the size to 17, the stalest entry is removed.
     */
    private static final Map<UUID, Session> SESSIONS =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<UUID, Session> e) {
                    return size() > MAX_SESSIONS;
                }
            };

    private EditBox input;
    /**
     * Mirrors the EditBox through its responder, so a rebuilt box in init gets the half-typed text
     * back.
     */
    private String typed = "";
    /**
     * -1 means the user is not browsing history, so the input holds fresh text.
     */
    private int historyAt = -1;
    private int scroll;
    private boolean waiting;

    @Override public Component title() { return Component.translatable("os.laptopmod.app.console"); }

    @Override
    public void init() {
        input = widget(new EditBox(font, x + 10, y + h - 11, w - 12, 10,
                Component.translatable("os.laptopmod.app.console")));
        input.setBordered(false);
        input.setMaxLength(200);
        input.setTextColor(0x55FF77);
        input.setValue(typed);
        input.setResponder(t -> typed = t);
        shell.focus(input);
    }

    @Override
    public void resumed() {
        waiting = false;            // stop waiting for a reply that may not come
        opened();
    }

    @Override
    public void focusSearch() { if (input != null) shell.focus(input); }

    @Override
    public void opened() {
        // The welcome text is printed only into an empty session, so it reappears after "clear"
        // followed by a resume.
        if (session().output().isEmpty())
            print(Component.translatable("os.laptopmod.console.welcome").withStyle(ChatFormatting.GRAY));
    }

    private Session session() {
        UUID id = shell.computerId();
        return SESSIONS.computeIfAbsent(id == null ? UNKNOWN : id,
                k -> new Session(new ArrayList<>(), new ArrayList<>()));
    }

    private void print(Component line) {
        List<Component> output = session().output();
        output.add(line);
        while (output.size() > MAX_LINES) output.remove(0);
    }

    private void run(String line) {
        line = line.trim();
        // Running a command jumps back to the newest output.
        scroll = 0;
        historyAt = -1;
        input.setValue("");
        print(Component.literal("> " + line).withStyle(ChatFormatting.GREEN));
        // The echo is printed even for a blank line, but a blank line stops here and never reaches
        // history or the server.
        if (line.isEmpty()) return;

        List<String> history = session().history();
        // Consecutive duplicates are stored once: typing "ls" twice adds one entry.
        if (history.isEmpty() || !history.get(history.size() - 1).equals(line)) history.add(line);
        while (history.size() > MAX_HISTORY) history.remove(0);

        // Only the first word, lowercased, picks the branch, so "CLEAR now" clears; the server
        // still gets the whole trimmed line in its original case.
        String cmd = line.split("\\s+")[0].toLowerCase(Locale.ROOT);
        switch (cmd) {
            // Empties the output, including the "> clear" echo just printed, but keeps the
            // history.
            case "clear" -> session().output().clear();
            case "history" -> {
                for (int i = 0; i < history.size(); i++)
                    print(Component.literal(String.format(Locale.ROOT, "%3d  %s", i + 1, history.get(i))));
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
        for (var t : data.getList("lines", Tag.TAG_STRING))
            print(shell.parse(t.getAsString()));
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        switch (key) {
            // Enter is consumed even while waiting, so a line typed then is not run.
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (!waiting) run(input.getValue());
                return true;
            }
            case GLFW.GLFW_KEY_TAB -> {
                String v = input.getValue();
                // Completion only applies to the first word; once a space is typed, Tab does
                // nothing but is still consumed.
                if (v.contains(" ")) return true;
                // Console commands that start with what's typed so far.
                List<String> hits = new ArrayList<>();
                for (String c : ComputerOs.CONSOLE_COMMANDS)
                    if (c.startsWith(v.toLowerCase(Locale.ROOT))) hits.add(c);
                if (hits.size() == 1) {
                    input.setValue(hits.get(0) + " ");
                    input.moveCursorToEnd(false);
                } else if (hits.size() > 1)
                    print(Component.literal(String.join("  ", hits)).withStyle(ChatFormatting.GRAY));
                return true;
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                List<String> history = session().history();
                if (history.isEmpty()) return true;
                if (key == GLFW.GLFW_KEY_UP)
                    historyAt = historyAt < 0 ? history.size() - 1 : Math.max(0, historyAt - 1);
                else
                    historyAt = historyAt < 0 ? -1 : (historyAt + 1 >= history.size() ? -1 : historyAt + 1);
                input.setValue(historyAt < 0 ? "" : history.get(historyAt));
                input.moveCursorToEnd(false);
                return true;
            }
            // Scroll is unbounded upward here; render clamps it to the wrapped line count.
            case GLFW.GLFW_KEY_PAGE_UP -> { scroll += 5; return true; }
            case GLFW.GLFW_KEY_PAGE_DOWN -> { scroll = Math.max(0, scroll - 5); return true; }
            default -> { return false; }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // A positive wheel delta scrolls two lines back into older output.
        scroll = Math.max(0, scroll + (int) Math.signum(delta) * 2);
        return true;
    }

    @Override
    protected boolean click(double mx, double my, int mouseButton) {
        // Any click in the pane puts focus back on the input.
        shell.focus(input);
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(x, y, x + w, y + h, 0xF0080A0C);               // deep terminal black
        g.fill(x, y + h - 13, x + w, y + h - 12, 0xFF2A3A2E);  // input rule
        g.drawString(font, waiting ? "…" : ">", x + 3, y + h - 11, 0xFF55FF77, false);

        // Word-wrap every line to the pane width, then render smaller so more fit.
        int maxW = (int) ((w - 8) / SCALE);
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component c : session().output()) wrapped.addAll(font.split(c, maxW));

        int rows = (h - 16) / LINE_H;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, wrapped.size() - rows)));
        int last = wrapped.size() - scroll, first = Math.max(0, last - rows);
        g.pose().pushPose();
        g.pose().translate(x + 3, y + 2, 0);
        g.pose().scale(SCALE, SCALE, 1f);
        for (int i = first; i < last; i++)
            g.drawString(font, wrapped.get(i), 0, (int) ((i - first) * LINE_H / SCALE), 0xFFD8D8D8, false);
        g.pose().popPose();
        scrollBar(g, x + w - 3, y + 1, h - 15, first, rows, wrapped.size());
    }
}
