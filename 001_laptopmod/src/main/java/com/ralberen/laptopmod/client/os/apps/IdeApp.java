/*
 * A script editor that keeps a name/source buffer, a program library and a board list, and sends
 * check, save, flash, upload, delete and run requests built from that state. Data arrives in
 * "ide_list" replies, requested on opening and polled in tick. render draws four tabs and the
 * current view; clicked decodes ids of the form key or key:index. init builds the two edit boxes
 * only in the edit view, and switchView closes the app widgets before calling init, so name and
 * src are all that carry the edit state across views. picked stores a board's packed position
 * rather than its list index, so the pick survives reordering and is moved to the first board once
 * its board disappears.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * IDE — the script workbench. Four views on the desktop:
 *
 * <ul>
 *   <li><b>edit</b> — name box + script area with check / save / flash /
 *       upload. Upload deploys the program on the board picked on the
 *       boards view; the button says when there is no board to upload to.</li>
 *   <li><b>programs</b> — the saved program library plus the built-in
 *       examples; open, delete or start a new program.</li>
 *   <li><b>boards</b> — every reported controller: run/stop, status and
 *       the last console lines of the picked board.</li>
 *   <li><b>help</b> — the reference text, one translation key per line.</li>
 * </ul>
 *
 * Box edits survive only while the edit view stays open; switching views
 * rebuilds the widgets from the stored buffer.
 */
public class IdeApp extends OsApp {

    /**
     * Row height shared by the programs and boards lists.
     */
    private static final int ROW = 11;
    private static final int HELP_LINES = 48; // os.laptopmod.ide.help.0 .. 47
    /** the example ids in display order (translation keys ex.<id>.{name,src}) */
    private static final String[] EXAMPLES = {"blink", "counter", "gate", "motion", "thermo", "alarm", "tunnel", "patrol"};

    private enum View { EDIT, PROGRAMS, BOARDS, HELP }

    /**
     * Starts in EDIT so that the first init builds the edit boxes.
     */
    private View view = View.EDIT;
    private String name = "";
    private String src = "";
    /** library slot index when the edit buffer opened/saves a LIBRARY program; -1 = fresh/example */
    private int editIndex = -1;
    private long picked = Long.MIN_VALUE;
    /**
     * blank and written are copied from each list reply. The flash button is enabled only when
     * their sum is above zero.
     */
    private int blank;
    private int written;
    private int scroll;
    private int ticks;
    /**
     * Set by the first list reply, so the boards view shows its no-boards text only once real data
     * has come in.
     */
    private boolean loaded;
    private final List<CompoundTag> programs = new ArrayList<>();
    private final List<CompoundTag> boards = new ArrayList<>();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.ide");
    }

    @Override
    public void init() {
        if (view != View.EDIT) return;
        EditBox nameBox = widget(new EditBox(font, x, y + 14, 70, 12,
                Component.translatable("os.laptopmod.home.name")));
        // The name box is capped at 24 characters; the 4000 limit set on the code box below is the
        // same figure shown by renderEdit's size line.
        nameBox.setMaxLength(24);
        nameBox.setHint(Component.translatable("os.laptopmod.home.name"));
        nameBox.setValue(name);
        // Both listeners write each keystroke into name and src, which is what lets the buffer
        // outlive the widgets when views switch.
        nameBox.setResponder(v -> name = v);
        MultiLineEditBox code = widget(new MultiLineEditBox(font, x, y + 28, w, h - 38,
                Component.translatable("os.laptopmod.ide.code_hint"), Component.translatable("os.laptopmod.app.ide")));
        code.setCharacterLimit(4000);
        code.setValue(src);
        code.setValueListener(v -> src = v);
    }

    @Override
    public void opened() {
        request("ide_list");
    }

    @Override
    public void tick() {
        // Polls every 20 ticks on the boards view, where status and console change, and every 60
        // ticks elsewhere.
        if (++ticks >= (view == View.BOARDS ? 20 : 60)) {
            ticks = 0;
            request("ide_list");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (action.equals("ide_msg")) {
            // "ide_msg" replies only raise a toast and leave the lists untouched.
            toastAnswer(data);
            return;
        }
        if (!action.equals("ide_list")) return;
        loaded = true;
        programs.clear();
        // Both lists are rebuilt in full from each reply. getList is filtered to TAG_COMPOUND, so
        // every element it yields is a compound, hence the cast.
        for (Tag t : data.getList("programs", Tag.TAG_COMPOUND)) programs.add((CompoundTag) t);
        boards.clear();
        for (Tag t : data.getList("controllers", Tag.TAG_COMPOUND)) boards.add((CompoundTag) t);
        blank = data.getInt("blank");
        written = data.getInt("written");
        // Keeps the pick while its board is still reported; otherwise it falls back to the first
        // board, or to the no-pick marker when there are none.
        if (board(picked) == null) picked = boards.isEmpty() ? Long.MIN_VALUE : boards.get(0).getLong("pos");
    }

    private CompoundTag board(long pos) {
        // Linear search by packed position; returns null when no board matches.
        for (CompoundTag b : boards) {
            if (b.getLong("pos") == pos) return b;
        }
        return null;
    }

    /** Close-style view switch: rebuilding the widget set discards the box edits. */
    private void switchView(View next) {
        view = next;
        // Every view shares this one scroll value, so it restarts at the top. Closing the widgets
        // before init keeps the boxes from being added twice.
        scroll = 0;
        shell.closeAppWidgets();
        init();
    }

    /** Load a program buffer + remember where it came from, then open the editor. */
    private void open(String n, String s, int index) {
        name = n;
        src = s;
        // Index -1 marks a new program or an example, so its first save is sent as a new entry.
        editIndex = index;
        switchView(View.EDIT);
    }

    private CompoundTag program() {
        CompoundTag t = new CompoundTag();
        // Only the outgoing name is trimmed; the buffer itself and src are sent as typed.
        t.putString("name", name.trim());
        t.putString("src", src);
        return t;
    }

    // ---------------- view: edit ----------------

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        String[] tabs = {"edit", "programs", "boards", "help"};
        for (int i = 0; i < 4; i++) {
            // Tab i matches View ordinal i. The trailing flag is false only for the tab of the
            // current view.
            button(g, "tab:" + i, x + i * 47, y, 46, 12,
                    Component.translatable("os.laptopmod.ide.tab." + tabs[i]), mx, my, view.ordinal() != i);
        }
        small(g, Component.translatable("os.laptopmod.ide.chips", blank, written),
                x + 190, y + 3, 0xFF9AA0AA, 0.7f);
        switch (view) {
            case EDIT -> renderEdit(g, mx, my);
            case PROGRAMS -> renderPrograms(g, mx, my);
            case BOARDS -> renderBoards(g, mx, my);
            case HELP -> renderHelp(g);
        }
    }

    private void renderEdit(GuiGraphics g, int mx, int my) {
        int by = y + 14;
        button(g, "check", x + 72, by, 36, 12, Component.translatable("os.laptopmod.ide.check"), mx, my);
        button(g, "save", x + 110, by, 34, 12, Component.translatable("os.laptopmod.lights.save"), mx, my);
        button(g, "flash", x + 146, by, 30, 12, Component.translatable("os.laptopmod.ide.flash"), mx, my, blank + written > 0);
        CompoundTag b = board(picked);
        // Upload is enabled only when the picked board reports both "chip" and "mine"; with no
        // board the label changes instead.
        boolean can = b != null && b.getBoolean("chip") && b.getBoolean("mine");
        button(g, "upload", x + 178, by, w - 178, 12, b == null
                ? Component.translatable("os.laptopmod.ide.upload_none")
                : Component.translatable("os.laptopmod.ide.upload", b.getString("name")), mx, my, can);
        // The -1 limit keeps trailing empty parts, so "a\nb\n" counts 3 lines. An empty source is
        // counted as 0 because splitting it would still give one part.
        int lines = src.isEmpty() ? 0 : src.split("\n", -1).length;
        small(g, Component.translatable("os.laptopmod.ide.size", lines, src.length(), 4000),
                x, y + h - 8, 0xFF9AA0AA, 0.7f);
    }

    // ---------------- view: programs ----------------

    private int listRows() {
        // Library entries come first and examples follow, so row i >= programs.size() is example i
        // - programs.size().
        return programs.size() + EXAMPLES.length;
    }

    private void renderPrograms(GuiGraphics g, int mx, int my) {
        int rows = 7;
        int ly = y + 14;
        // With 5 programs plus 8 examples there are 13 rows; 7 are shown, so scroll is clamped to
        // 0..6.
        scroll = Math.max(0, Math.min(Math.max(0, listRows() - rows), scroll));
        g.fill(x, ly, x + w, ly + rows * ROW, 0xC0101218);
        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= listRows()) break;
            int ry = ly + r * ROW;
            boolean example = i >= programs.size();
            String n;
            String s;
            if (example) {
                String id = EXAMPLES[i - programs.size()];
                n = Component.translatable("os.laptopmod.ide.ex." + id + ".name").getString();
                s = Component.translatable("os.laptopmod.ide.ex." + id + ".src").getString();
            } else {
                n = programs.get(i).getString("name");
                s = programs.get(i).getString("src");
            }
            // The hover highlight and the click area leave out the right 70 pixels, where the row
            // buttons sit.
            if (inside(mx, my, x, ry, w - 70, ROW)) g.fill(x, ry, x + w - 4, ry + ROW, 0x30FFFFFF);
            // The row area and its Open button share the id "open:i", so both open the same entry.
            area("open:" + i, x, ry, w - 70, ROW);
            fit(g, Component.literal(n), x + 4, ry + 2, 110, example ? 0xFFF0C040 : 0xFFE6E6E6);
            small(g, example ? Component.translatable("os.laptopmod.ide.example")
                            : Component.translatable("os.laptopmod.ide.lines", s.split("\n", -1).length),
                    x + 118, ry + 3, 0xFF9AA0AA, 0.7f, w - 188);
            button(g, "open:" + i, x + w - 68, ry + 1, 30, 9, Component.translatable("os.laptopmod.ide.open"), mx, my);
            // Examples have no delete button; clicked also rejects "del" for example indices.
            if (!example) {
                button(g, "del:" + i, x + w - 36, ry + 1, 30, 9, Component.translatable("os.laptopmod.lights.delete"), mx, my);
            }
        }
        scrollBar(g, x + w - 3, ly, rows * ROW, scroll, rows, listRows());
        int by = y + 14 + rows * ROW + 3;
        button(g, "new", x, by, 40, 12, Component.translatable("os.laptopmod.lights.new"), mx, my);
        small(g, Component.translatable("os.laptopmod.ide.saved_count", programs.size(), 16),
                x + 46, by + 3, 0xFF9AA0AA, 0.7f);
    }

    // ---------------- view: boards ----------------

    private void renderBoards(GuiGraphics g, int mx, int my) {
        int rows = 4;
        int ly = y + 14;
        scroll = Math.max(0, Math.min(Math.max(0, boards.size() - rows), scroll));
        g.fill(x, ly, x + w, ly + rows * ROW, 0xC0101218);
        // The text is drawn over the list background, and only once a reply has confirmed there
        // are no boards.
        if (loaded && boards.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.ide.no_boards"), x + 4, ly + 4, w - 8, 0xFF9AA0AA, 4);
        }
        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= boards.size()) break;
            CompoundTag b = boards.get(i);
            int ry = ly + r * ROW;
            // The picked board's row is highlighted and overrides the hover highlight.
            if (b.getLong("pos") == picked) g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
            else if (inside(mx, my, x, ry, w - 40, ROW)) g.fill(x, ry, x + w - 4, ry + ROW, 0x30FFFFFF);
            area("board:" + i, x, ry, w - 40, ROW);
            String st = b.getString("status");
            // Maps status to a dot colour; any unrecognised status, including an empty one, gets
            // the dark default.
            int dot = switch (st) {
                case "running" -> 0xFF55DD77;
                case "waiting" -> 0xFF4A9AE0;
                case "error" -> 0xFFFF7070;
                default -> 0xFF404448;
            };
            g.fill(x + 3, ry + 3, x + 8, ry + 8, dot);
            fit(g, Component.literal(b.getString("name")), x + 11, ry + 2, 70, 0xFFE6E6E6);
            small(g, shell.parse(b.getString("text")), x + 84, ry + 3,
                    st.equals("error") ? 0xFFFF7070 : 0xFF9AA0AA, 0.7f, w - 124);
            // A "waiting" board counts as running, so its button offers stop.
            boolean running = st.equals("running") || st.equals("waiting");
            // The id prefix chooses which action clicked sends. The button is enabled only for
            // boards reporting both "mine" and "chip".
            button(g, (running ? "stop:" : "start:") + i, x + w - 36, ry + 1, 30, 9,
                    Component.translatable(running ? "os.laptopmod.ide.stop" : "os.laptopmod.ide.start"),
                    mx, my, b.getBoolean("mine") && b.getBoolean("chip"));
        }
        scrollBar(g, x + w - 3, ly, rows * ROW, scroll, rows, boards.size());
        int cy = ly + rows * ROW + 3;
        g.fill(x, cy, x + w, y + h, 0xE0080A0E);
        CompoundTag b = board(picked);
        if (b == null) return;
        small(g, Component.translatable("os.laptopmod.ide.console", b.getString("name"), b.getString("prog")),
                x + 3, cy + 2, 0xFFF0C040, 0.6f);
        ListTag lines = b.getList("console", Tag.TAG_STRING);
        // Shows at most the last five console lines, oldest first. With 12 lines, indices 7 to 11
        // are drawn.
        int shown = Math.min(lines.size(), 5);
        for (int k = 0; k < shown; k++) {
            small(g, Component.literal(lines.getString(lines.size() - shown + k)), x + 3, cy + 9 + k * 7, 0xFF90FF90, 0.6f);
        }
    }

    // ---------------- view: reference ----------------

    private void renderHelp(GuiGraphics g) {
        int ly = y + 14;
        int rows = 13;
        // 48 help lines with 13 visible gives a scroll range of 0..35.
        scroll = Math.max(0, Math.min(HELP_LINES - rows, scroll));
        g.fill(x, ly, x + w, y + h, 0xC0101218);
        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= HELP_LINES) break;
            String key = "os.laptopmod.ide.help." + i;
            String line = Component.translatable(key).getString();
            // A missing key leaves an empty slot, because each row keeps its position from r.
            if (!line.equals(key)) { // skip any key the active lang file lacks
                small(g, Component.literal(line), x + 3, ly + 2 + r * 7,
                        line.startsWith("#") ? 0xFFF0C040 : 0xFFE6E6E6, 0.6f);
            }
        }
        scrollBar(g, x + w - 3, ly, h - 14, scroll, rows, HELP_LINES);
    }

    // ---------------- clicks ----------------

    @Override
    protected void clicked(String id, int mouseButton) {
        // "del:3" splits into key "del" and index 3. An id without a colon, such as "check", gets
        // index -1.
        int colon = id.indexOf(':');
        String key = colon < 0 ? id : id.substring(0, colon);
        int i = colon < 0 ? -1 : Integer.parseInt(id.substring(colon + 1));
        switch (key) {
            // The tab index selects the View by ordinal, matching the order drawn in render.
            case "tab" -> switchView(View.values()[i]);
            case "check" -> request("ide_check", program());
            case "save" -> { // into the slot it came from (or a fresh one)
                CompoundTag t = program();
                // The tag carries the slot the buffer came from, -1 for a new one. Afterwards a
                // new program assumes it will be appended: with 3 programs the first save sends -1
                // and sets editIndex to 3, so a second save targets slot 3.
                t.putInt("index", editIndex);
                if (editIndex < 0) editIndex = programs.size(); // a fresh program lands at the end of the library
                request("ide_save", t);
            }
            case "flash" -> request("ide_flash", program());
            case "upload" -> {
                CompoundTag t = program();
                // Targets the picked board's packed position.
                t.putLong("pos", picked);
                request("ide_upload", t);
            }
            case "open" -> {
                // Indices below programs.size() open a library slot and remember it for saving.
                // Later rows open an example with -1, so saving it creates a copy.
                if (i < programs.size()) {
                    open(programs.get(i).getString("name"), programs.get(i).getString("src"), i);
                } else if (i - programs.size() < EXAMPLES.length) {
                    String ex = EXAMPLES[i - programs.size()];
                    open(Component.translatable("os.laptopmod.ide.ex." + ex + ".name").getString(),
                            Component.translatable("os.laptopmod.ide.ex." + ex + ".src").getString(), -1);
                }
            }
            case "del" -> {
                if (i >= programs.size()) return;
                CompoundTag t = new CompoundTag();
                t.putInt("index", i);
                // Keeps editIndex on the same program after the removal. Deleting slot 1 while
                // editing slot 3 moves it to 2; deleting the slot being edited drops it to -1, so
                // the next save makes a new entry.
                if (editIndex == i) editIndex = -1;
                else if (editIndex > i) editIndex--;
                request("ide_delete", t);
            }
            // The default name is numbered one past the current library size, and the new buffer
            // starts empty with no slot.
            case "new" -> open(Component.translatable("os.laptopmod.ide.new_name", programs.size() + 1).getString(), "", -1);
            case "board" -> {
                // Stores the board's position rather than i, so the pick follows the board across
                // list refreshes.
                if (i < boards.size()) picked = boards.get(i).getLong("pos");
            }
            case "start", "stop" -> {
                if (i >= boards.size()) return;
                CompoundTag t = new CompoundTag();
                t.putLong("pos", boards.get(i).getLong("pos"));
                // The same request both starts and stops a board; "run" is true only for start.
                t.putBoolean("run", key.equals("start"));
                request("ide_run", t);
            }
            default -> { }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // In the edit view the wheel is left unhandled, so the code box can use it.
        if (view == View.EDIT) return false;
        // Help moves two lines per notch and the lists move one row. Only the lower bound is
        // enforced here; each render clamps the upper one.
        scroll -= (int) Math.signum(delta) * (view == View.HELP ? 2 : 1);
        if (scroll < 0) scroll = 0;
        return true;
    }
}
