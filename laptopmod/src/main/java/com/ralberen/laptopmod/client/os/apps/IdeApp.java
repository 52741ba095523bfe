/*
 * Lets the player write, store and send controller programs from a laptop screen, across four
 * views that share one scroll offset and the same server-supplied lists. Data arrives through
 * onData on the "ide_list" answer, which replaces the saved programs and boards and re-picks a
 * board if the picked one is gone. opened() asks for that list once, and tick() asks again every
 * 10 ticks on the boards view or every 60 otherwise. Rendering draws buttons and click areas under
 * string ids, and clicked() splits each id at the colon into an action and a row index before
 * sending requests. Switching views closes the shell's widgets and reruns init(), so typed text is
 * kept in the name and src fields rather than in the widgets.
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
 * IDE app — the in-laptop way to write programs for the controller
 * chips. Tabs:
 * <p>
 * EDIT     code editor for the open program: name and source, with
 * Check, Save, Flash and Upload to the picked board
 * PROGRAMS saved programs plus the built-in examples; open or delete them
 * BOARDS   list of controllers: status, console, Run / Stop,
 * Pause / Resume, Step (while paused) and per-board breakpoints
 * (line numbers); a paused board shows its variables
 * HELP     the reference manual, read line by line from the lang file
 */
public class IdeApp extends OsApp {
    /** The example programs shown in the list: translation-key ids, sources come from lang too. */
    private static final String[] EXAMPLES = {"blink", "counter", "gate", "motion", "thermo", "alarm", "tunnel", "patrol", "lists", "functions", "goto", "delivery", "sender", "receiver"};
    /** Help screen lines available as os.laptopmod.ide.help.&lt;n&gt;. */
    private static final int HELP_LINES = 100;
    /**
     * Height in pixels of one row in the program and board lists; list panels are rows times this,
     * e.g. 7 × 11 = 77 pixels.
     */
    private static final int ROW = 11;
    /**
     * Declaration order must match the tab order: render compares ordinal() with the tab index and
     * clicked maps "tab:i" through View.values()[i].
     */
    private enum View {EDIT, PROGRAMS, BOARDS, HELP}
    /**
     * Both lists are replaced on each ide_list answer; the row numbers in click ids index into
     * them.
     */
    private final List<CompoundTag> programs = new ArrayList<>();
    private final List<CompoundTag> boards = new ArrayList<>();
    private View view = View.EDIT;
    // The open program (EDIT).
    private String name = "";
    private String src = "";
    /** Index of the saved program behind the editor, or -1 for unsaved work. */
    private int editIndex = -1;
    /**
     * Position of the selected board, with Long.MIN_VALUE meaning none; board(picked) finds no
     * board for that value.
     */
    private long picked = Long.MIN_VALUE;
    /**
     * Chip counts reported by the server; they appear in the header, and Flash is enabled only
     * while their sum is above zero.
     */
    private int blank;
    private int written;
    /**
     * Shared by every view, reset on each view switch and clamped again by each render method.
     */
    private int scroll;
    private int ticks;
    /**
     * Stays false until the first list arrives, so the "no boards" message is not shown before any
     * data.
     */
    private boolean loaded;
    /**
     * The box exists only on the BOARDS view; breakBoxFor is the board whose breakpoints were last
     * written into it, and Long.MIN_VALUE forces the next fill.
     */
    private EditBox breakBox;
    private long breakBoxFor = Long.MIN_VALUE;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.ide");
    }

    @Override
    public void init() {
        // Cleared first so that fillBreakBox never writes into a box from a view whose widgets
        // were already closed.
        breakBox = null;
        if (view == View.BOARDS) {
            breakBox = widget(new EditBox(font, x + 140, y + 60, w - 140, 12, Component.translatable("os.laptopmod.ide.breaks")));
            breakBox.setMaxLength(60);
            breakBox.setHint(Component.translatable("os.laptopmod.ide.breaks"));
            breakBoxFor = Long.MIN_VALUE;
            fillBreakBox();
            // The responder is attached only after the first fill, so loading the board's
            // breakpoints into the box is not passed to breaksChanged.
            breakBox.setResponder(this::breaksChanged);
            return;
        }
        // PROGRAMS and HELP need no widgets; they only draw and register click areas.
        if (view != View.EDIT) return;
        EditBox nameBox = widget(new EditBox(font, x, y + 14, 70, 12, Component.translatable("os.laptopmod.home.name")));
        nameBox.setMaxLength(24);
        nameBox.setHint(Component.translatable("os.laptopmod.home.name"));
        nameBox.setValue(name);
        // Each keystroke is copied into the field, so the text survives a view switch that throws
        // the widgets away.
        nameBox.setResponder(v -> name = v);
        MultiLineEditBox code = widget(new MultiLineEditBox(font, x, y + 28, w, h - 38, Component.translatable("os.laptopmod.ide.code_hint"), Component.translatable("os.laptopmod.app.ide")));
        // Same limit as the size readout drawn in renderEdit.
        code.setCharacterLimit(6000);
        code.setValue(src);
        code.setValueListener(v -> src = v);
    }

    @Override
    public void opened() {
        request("ide_list");
    }

    @Override
    public void tick() {
        // The boards view polls faster so status, console and paused variables stay current.
        if (++ticks >= (view == View.BOARDS ? 10 : 60)) {
            ticks = 0;
            request("ide_list");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        // Answers to Check, Save, Flash and the other requests only raise a toast.
        if (action.equals("ide_msg")) {
            toastAnswer(data);
            return;
        }
        if (!action.equals("ide_list")) return;
        loaded = true;
        programs.clear();
        // Tag type 10 selects compound tags, which is why each element can be cast.
        for (Tag t : data.getList("programs", 10))
            programs.add((CompoundTag) t);
        boards.clear();
        for (Tag t : data.getList("controllers", 10))
            boards.add((CompoundTag) t);
        blank = data.getInt("blank");
        written = data.getInt("written");
        // Keeps the selection while that board is still listed; otherwise falls back to the first
        // board, or to none when the list is empty.
        if (board(picked) == null) picked = boards.isEmpty() ? Long.MIN_VALUE : boards.get(0).getLong("pos");
        // Acts only when the picked board changed, so a periodic refresh does not overwrite what
        // the player is typing.
        fillBreakBox();
    }

    /** Fill the breakpoint box once per picked board; never clobber typing. */
    private void fillBreakBox() {
        CompoundTag b = board(picked);
        // Needs the box (BOARDS view only), a known board, and a board not yet loaded into the
        // box.
        if (breakBox != null && b != null && breakBoxFor != picked) {
            breakBoxFor = picked;
            StringBuilder sb = new StringBuilder();
            // Joins the stored lines with ", ", e.g. [3, 7] becomes "3, 7".
            for (int l : b.getIntArray("breaks"))
                sb.append(sb.length() > 0 ? ", " : "").append(l);
            breakBox.setValue(sb.toString());
        }
    }

    /** "3, 7" typed in the box: -> debug break request for the picked board. */
    private void breaksChanged(String text) {
        // Edits are ignored until the box has been filled for the current board, and when that
        // board is no longer listed.
        if (breakBoxFor != picked || board(picked) == null) return;
        List<Integer> lines = new ArrayList<>();
        // Splits on runs of commas, semicolons and spaces, e.g. "3, 7;7 0" gives 3, 7, 7, 0 and
        // sends [3, 7], since duplicates and non-positive numbers are dropped; a leading separator
        // yields an empty part that isBlank skips.
        for (String part : text.split("[,; ]+")) {
            if (part.isBlank()) continue;
            try {
                int l = Integer.parseInt(part.trim());
                if (l > 0 && !lines.contains(l)) lines.add(l);
            } catch (NumberFormatException e) {
                // Any non-numeric part cancels the whole send, so the board keeps its last list
                // until the text parses again.
                return; // typing, not committing yet
            }
        }
        CompoundTag t = new CompoundTag();
        t.putLong("pos", picked);
        t.putString("op", "breaks");
        t.putIntArray("lines", lines);
        request("ide_debug", t);
    }

    /**
     * Linear search over the last received boards; returns null when none has that position.
     */
    private CompoundTag board(long pos) {
        for (CompoundTag b : boards)
            if (b.getLong("pos") == pos) return b;
        return null;
    }

    /**
     * Widgets are closed before init so the old view's boxes do not stay on screen next to the new
     * ones.
     */
    private void switchView(View next) {
        view = next;
        scroll = 0;
        shell.closeAppWidgets();
        init();
    }

    /**
     * Pass index -1 for examples and new programs so that the next Save creates an entry instead
     * of overwriting one.
     */
    private void open(String n, String s, int index) {
        name = n;
        src = s;
        editIndex = index;
        switchView(View.EDIT);
    }

    /** The program in the editor, built fresh on each click so it carries the latest text. */
    private CompoundTag program() {
        CompoundTag t = new CompoundTag();
        t.putString("name", name.trim());
        t.putString("src", src);
        return t;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        String[] tabs = {"edit", "programs", "boards", "help"};
        for (int i = 0; i < 4; i++)
            button(g, "tab:" + i, x + i * 47, y, 46, 12, Component.translatable("os.laptopmod.ide.tab." + tabs[i]), mx, my, view.ordinal() != i);
        small(g, Component.translatable("os.laptopmod.ide.chips", blank, written), x + 190, y + 3, 0xFF9AA0AA, 0.7f);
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
        // Upload needs a picked board whose tag has both chip and mine set; otherwise the button
        // stays disabled.
        boolean can = b != null && b.getBoolean("chip") && b.getBoolean("mine");
        button(g, "upload", x + 178, by, w - 178, 12, b == null ? Component.translatable("os.laptopmod.ide.upload_none") : Component.translatable("os.laptopmod.ide.upload", b.getString("name")), mx, my, can);
        // The -1 limit keeps trailing empty parts, so a final newline counts, e.g. "a\nb\n" gives
        // 3 lines; an empty source shows 0 instead of 1.
        int lines = src.isEmpty() ? 0 : src.split("\n", -1).length;
        small(g, Component.translatable("os.laptopmod.ide.size", lines, src.length(), 6000), x, y + h - 8, 0xFF9AA0AA, 0.7f);
    }

    /**
     * Saved programs come first and examples after them, so row i past programs.size() is
     * EXAMPLES[i - programs.size()].
     */
    private int listRows() {
        return programs.size() + EXAMPLES.length;
    }

    private void renderPrograms(GuiGraphics g, int mx, int my) {
        int rows = 7;
        int ly = y + 14;
        // Clamps to the last full page, e.g. 5 saved programs plus 14 examples give 19 rows with 7
        // shown, so scroll runs from 0 to 12.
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
            // The hover band covers only the name area, leaving the Open and Delete buttons'
            // column out.
            if (inside(mx, my, x, ry, w - 70, ROW)) g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);
            // The row area and the Open button share the id "open:i", so clicking either one opens
            // the program.
            area("open:" + i, x, ry, w - 70, ROW);
            fit(g, Component.literal(n), x + 4, ry + 2, 110, example ? WARN : 0xFFE6E6E6);
            small(g, example ? Component.translatable("os.laptopmod.ide.example") : Component.translatable("os.laptopmod.ide.lines", s.split("\n", -1).length), x + 118, ry + 3, 0xFF9AA0AA, 0.7f, w - 188);
            button(g, "open:" + i, x + w - 68, ry + 1, 30, ROW - 2, Component.translatable("os.laptopmod.ide.open"), mx, my);
            // Examples come from lang entries and cannot be deleted, so they get no Delete button.
            if (!example)
                button(g, "del:" + i, x + w - 36, ry + 1, 30, ROW - 2, Component.translatable("os.laptopmod.lights.delete"), mx, my);
        }
        scrollBar(g, x + w - 3, ly, rows * ROW, scroll, rows, listRows());
        int by = y + 14 + rows * ROW + 3;
        button(g, "new", x, by, 40, 12, Component.translatable("os.laptopmod.lights.new"), mx, my);
        small(g, Component.translatable("os.laptopmod.ide.saved_count", programs.size(), 16), x + 46, by + 3, 0xFF9AA0AA, 0.7f);
    }

    private void renderBoards(GuiGraphics g, int mx, int my) {
        int rows = 4;
        int ly = y + 14;
        // Same clamp as the program list with four visible rows.
        scroll = Math.max(0, Math.min(Math.max(0, boards.size() - rows), scroll));
        g.fill(x, ly, x + w, ly + rows * ROW, 0xC0101218);
        if (loaded && boards.isEmpty())
            wrap(g, Component.translatable("os.laptopmod.ide.no_boards"), x + 4, ly + 4, w - 8, 0xFF9AA0AA, 4);
        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= boards.size()) break;
            CompoundTag b = boards.get(i);
            int ry = ly + r * ROW;
            if (b.getLong("pos") == picked) g.fill(x, ry, x + w - 4, ry + ROW, ROW_SELECTED);
            else if (inside(mx, my, x, ry, w - 40, ROW)) g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);
            area("board:" + i, x, ry, w - 40, ROW);
            String st = b.getString("status");
            // Unknown or empty statuses get a dark grey dot.
            int dot = switch (st) {
                case "waiting" -> ACCENT;
                case "paused" -> WARN;
                case "running" -> GOOD;
                case "error" -> BAD;
                default -> 0xFF404448;
            };
            g.fill(x + 3, ry + 3, x + 8, ry + 8, dot);
            fit(g, Component.literal(b.getString("name")), x + 11, ry + 2, 70, 0xFFE6E6E6);
            small(g, shell.parse(b.getString("text")), x + 84, ry + 3, st.equals("error") ? BAD : 0xFF9AA0AA, 0.7f, w - 124);
            // Waiting and paused count as running, so those boards offer Stop; the button works
            // only on the player's own boards that have a chip.
            boolean running = st.equals("running") || st.equals("waiting") || st.equals("paused");
            button(g, (running ? "stop:" : "start:") + i, x + w - 36, ry + 1, 30, ROW - 2, Component.translatable(running ? "os.laptopmod.ide.stop" : "os.laptopmod.ide.start"), mx, my, b.getBoolean("mine") && b.getBoolean("chip"));
        }
        scrollBar(g, x + w - 3, ly, rows * ROW, scroll, rows, boards.size());
        CompoundTag b = board(picked);
        int dy = ly + rows * ROW + 2;
        String st = b == null ? "" : b.getString("status");
        boolean live = st.equals("running") || st.equals("waiting") || st.equals("paused");
        boolean mine = b != null && b.getBoolean("mine");
        boolean isPaused = st.equals("paused");
        // Pause and Resume share one slot; the id follows the picked board's status, so clicked()
        // sends the matching op.
        button(g, isPaused ? "resume" : "pause", x, dy, 44, 12, Component.translatable(isPaused ? "os.laptopmod.ide.resume" : "os.laptopmod.ide.pause"), mx, my, mine && live);
        button(g, "step", x + 46, dy, 40, 12, Component.translatable("os.laptopmod.ide.step"), mx, my, mine && isPaused);
        small(g, Component.translatable("os.laptopmod.ide.breaks"), x + 90, dy + 3, 0xFF9AA0AA, 0.6f, 48);
        int cy = dy + 14;
        g.fill(x, cy, x + w, y + h, 0xE0080A0E);
        if (b == null) return;
        // A paused board that reports variables replaces the console with its stop location and
        // variable list.
        if (isPaused && b.contains("vars")) {
            // A call depth above zero selects the message that also shows the depth.
            String where = b.getInt("depth") > 0
                    ? Component.translatable("os.laptopmod.ide.paused_fn", b.getInt("line"), b.getInt("depth")).getString()
                    : Component.translatable("os.laptopmod.ide.paused_at", b.getInt("line")).getString();
            small(g, Component.literal(where + "  " + b.getString("src")), x + 3, cy + 2, WARN, 0.6f, w - 6);
            ListTag vars = b.getList("vars", 8);
            if (vars.isEmpty()) small(g, Component.translatable("os.laptopmod.ide.no_vars"), x + 3, cy + 10, 0xFF9AA0AA, 0.6f);
            // Two columns when there are many variables.
            int perCol = Math.max(1, (y + h - cy - 10) / 7);
            int colW = w / 2;
            for (int k = 0; k < vars.size() && k < perCol * 2; k++)
                small(g, Component.literal(vars.getString(k)), x + 3 + (k / perCol) * colW, cy + 10 + (k % perCol) * 7, 0xFFB0D8FF, 0.6f, colW - 6);
            return;
        }
        small(g, Component.translatable("os.laptopmod.ide.console", b.getString("name"), b.getString("prog")), x + 3, cy + 2, WARN, 0.6f);
        ListTag lines = b.getList("console", 8);
        // Shows the newest lines that fit, e.g. 20 console lines with room for 6 draws indices 14
        // to 19.
        int shown = Math.min(lines.size(), Math.max(1, (y + h - cy - 9) / 7));
        for (int k = 0; k < shown; k++)
            small(g, Component.literal(lines.getString(lines.size() - shown + k)), x + 3, cy + 9 + k * 7, 0xFF90FF90, 0.6f);
    }

    private void renderHelp(GuiGraphics g) {
        int ly = y + 14;
        int rows = 13;
        // Scroll ranges from 0 to HELP_LINES - rows, i.e. 87.
        scroll = Math.max(0, Math.min(HELP_LINES - rows, scroll));
        g.fill(x, ly, x + w, y + h, 0xC0101218);
        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= HELP_LINES) break;
            // Ids without a lang entry simply don't show (sparse list).
            String key = "os.laptopmod.ide.help." + i;
            String line = Component.translatable(key).getString();
            // A missing translation returns the key itself, so this comparison skips unused ids;
            // lines starting with "#" are drawn in the warning colour.
            if (!line.equals(key))
                small(g, Component.literal(line), x + 3, ly + 2 + r * 7, line.startsWith("#") ? WARN : 0xFFE6E6E6, 0.6f);
        }
        scrollBar(g, x + w - 3, ly, h - 14, scroll, rows, HELP_LINES);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        // "open:3" gives key "open" and i = 3; an id without a colon gets i = -1.
        int colon = id.indexOf(':');
        String key = colon < 0 ? id : id.substring(0, colon);
        int i = colon < 0 ? -1 : Integer.parseInt(id.substring(colon + 1));
        switch (key) {
            case "tab" -> switchView(View.values()[i]);
            case "check" -> request("ide_check", program());
            case "save" -> {
                CompoundTag t = program();
                t.putInt("index", editIndex);
                // The index sent is still -1, and the editor then points at the slot where the new
                // entry is expected, programs.size(), so the next Save targets it.
                if (editIndex < 0) editIndex = programs.size();
                request("ide_save", t);
            }
            case "flash" -> request("ide_flash", program());
            case "upload" -> {
                CompoundTag t = program();
                t.putLong("pos", picked);
                request("ide_upload", t);
            }
            case "open" -> {
                if (i < programs.size()) {
                    open(programs.get(i).getString("name"), programs.get(i).getString("src"), i);
                } else if (i - programs.size() < EXAMPLES.length) {
                    String ex = EXAMPLES[i - programs.size()];
                    open(Component.translatable("os.laptopmod.ide.ex." + ex + ".name").getString(), Component.translatable("os.laptopmod.ide.ex." + ex + ".src").getString(), -1);
                }
            }
            case "del" -> {
                // Only saved programs can be deleted; example rows are ignored.
                if (i >= programs.size()) return;
                CompoundTag t = new CompoundTag();
                t.putInt("index", i);
                // Keeps editIndex on the same program after removal, e.g. deleting row 1 while
                // editing row 3 moves it to 2, and deleting the open program turns the editor into
                // unsaved work.
                if (editIndex == i) editIndex = -1;
                else if (editIndex > i) editIndex--;
                request("ide_delete", t);
            }
            // The default name is numbered one past the current count of saved programs.
            case "new" -> open(Component.translatable("os.laptopmod.ide.new_name", programs.size() + 1).getString(), "", -1);
            case "board" -> {
                if (i < boards.size()) {
                    picked = boards.get(i).getLong("pos");
                    // Loads the newly picked board's breakpoints into the box, since breakBoxFor
                    // no longer matches.
                    fillBreakBox();
                }
            }
            case "pause", "resume", "step" -> {
                if (board(picked) == null) return;
                CompoundTag t = new CompoundTag();
                t.putLong("pos", picked);
                // The op sent is the button key itself: pause, resume or step.
                t.putString("op", key);
                request("ide_debug", t);
            }
            case "start", "stop" -> {
                if (i >= boards.size()) return;
                CompoundTag t = new CompoundTag();
                t.putLong("pos", boards.get(i).getLong("pos"));
                // Start and Stop share one request, told apart by this flag.
                t.putBoolean("run", key.equals("start"));
                request("ide_run", t);
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Returning false leaves the wheel to the editor widget.
        if (view == View.EDIT) return false; // the text box scrolls itself
        // Only the sign of the delta counts, so each notch moves one row, or two help lines; the
        // upper bound is applied by the next render's clamp.
        scroll -= (int) Math.signum(delta) * (view == View.HELP ? 2 : 1);
        if (scroll < 0) scroll = 0;
        return true;
    }
}
