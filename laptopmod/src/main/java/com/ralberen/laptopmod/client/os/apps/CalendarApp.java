/*
 * Shows a calendar inside the laptop OS screen, with a month grid on the left and, on the right,
 * tabs for the selected day's events or for alarms. State arrives through request("calendar_get")
 * on open and resume and every POLL ticks, and onData replaces the local lists with each reply.
 * Edits change those lists in place and then save() sends both whole lists back with
 * "calendar_save", so the next poll reflects whatever the server kept. Clickable regions carry
 * string ids, some shaped "kind:index", which clicked() splits and dispatches on.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * The calendar: a month grid of days with events on them, with alarms and a
 * read-out of this world's time and moon.
 *
 * Today comes from the server when it sends one, otherwise from the local clock.
 * The data is polled from the server while the app is open.
 */
public class CalendarApp extends OsApp {

    /**
     * Number of tick() calls between two "calendar_get" requests while the app is open.
     */
    private static final int POLL = 40;

    /**
     * Cell size in pixels; fills and click areas use one less in each direction, leaving a
     * one-pixel gap between days.
     */
    private static final int CELL_W = 15;
    private static final int CELL_H = 11;
    /** Where the grid starts, below the month header and the weekday row. */
    private static final int GRID_Y = 21;
    /** Left part: the grid. Right part: day events + alarms. */
    private static final int RIGHT = 112;

    /**
     * Both lists hold the tags exactly as the server sent them and are cleared and refilled on
     * every reply. Events carry "date" (ISO yyyy-MM-dd), "h" and "m" (-1 for all day), "label" and
     * "fired"; alarms carry "h", "m", "label" and "on".
     */
    private final List<CompoundTag> alarms = new ArrayList<>();
    private final List<CompoundTag> events = new ArrayList<>();

    /**
     * Game-world readings from the last reply: day count, minutes into the game day (drawn as
     * HH:MM) and the moon value, which picks a translation key suffix.
     */
    private long day;
    private int minute;
    private int moon;
    private boolean rain;
    /**
     * When false, the alarm page shows a notice below the list.
     */
    private boolean placed;
    /**
     * Minutes into the real day, read only to default newHour on the first reply.
     */
    private int realMinute;
    /**
     * Stays false until the first "calendar_get" reply, and render draws only a loading line until
     * then.
     */
    private boolean loaded;

    /**
     * Starts from the local clock; selected is the highlighted day and shown is the month the grid
     * displays, which can differ from selected's month.
     */
    private LocalDate today = LocalDate.now();
    private LocalDate selected = today;
    private YearMonth shown = YearMonth.from(today);

    /**
     * Picks the right-hand pane; poll counts ticks since the last request.
     */
    private boolean alarmPage;
    private int poll;

    /** Draft for a new alarm or event. */
    private int newHour = 9;
    /**
     * Draft minute moves in steps of 5; timed false means the new event is all day. The label
     * draft is shared by both pages' add buttons.
     */
    private int newMinute;
    private boolean timed;
    private String label = "";
    private EditBox labelBox;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.calendar");
    }

    @Override
    public void opened() {
        request("calendar_get");
    }

    @Override
    public void resumed() {
        request("calendar_get");
    }

    @Override
    public void init() {
        // The label box sits at the bottom of the right pane, left of the add button.
        labelBox = widget(new EditBox(font, x + RIGHT, y + h - 12, 76, 11,
                Component.translatable("os.laptopmod.calendar.label")));
        labelBox.setHint(Component.translatable("os.laptopmod.calendar.label"));
        // Events allow longer labels than alarms; the tab cases in clicked() change this limit
        // again when the page switches.
        labelBox.setMaxLength(alarmPage ? 24 : 40);
        // Seeds the box with the current draft so a fresh init keeps the typed text.
        labelBox.setValue(label);
        // Keeps label in step with the box, so clicked() reads the draft without touching the
        // widget.
        labelBox.setResponder(t -> label = t);
    }

    @Override
    public void tick() {
        // Pre-increment means the request fires on the POLL-th tick, after which counting restarts
        // from zero.
        if (++poll >= POLL) {
            poll = 0;
            request("calendar_get");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (!action.equals("calendar_get")) return;

        // Captured before loaded is set, so first is true only for the first reply.
        boolean first = !loaded;
        loaded = true;
        day = data.getLong("day");
        minute = data.getInt("minute");
        moon = data.getInt("moon");
        rain = data.getBoolean("rain");
        placed = data.getBoolean("placed");
        realMinute = data.getInt("real");
        // Without "epoch", today keeps its previous value.
        if (data.contains("epoch")) {
            today = LocalDate.ofEpochDay(data.getLong("epoch"));
            // Selection, month and hour draft jump to the server's day only once, so later polls
            // do not undo the user's navigation. Example: realMinute 600 (10:00) gives newHour 11,
            // while 1400 (23:20) gives 24, capped to 23.
            if (first) {
                selected = today;
                shown = YearMonth.from(today);
                // Default: the next hour.
                newHour = Math.min(23, realMinute / 60 + 1);
            }
        }

        // Local lists are rebuilt from the reply, so the server's copy wins over anything not yet
        // saved.
        alarms.clear();
        for (Tag t : data.getList("alarms", Tag.TAG_COMPOUND)) alarms.add((CompoundTag) t);
        events.clear();
        for (Tag t : data.getList("events", Tag.TAG_COMPOUND)) events.add((CompoundTag) t);
    }

    private void save() {
        // Both lists go out together even when only one changed.
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        l.addAll(alarms);
        t.put("alarms", l);
        ListTag e = new ListTag();
        e.addAll(events);
        t.put("events", e);
        request("calendar_save", t);
    }

    // ---- time -------------------------------------------------------------

    private static Locale locale() {
        // Labels follow the game language; month and day names with it.
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        // Game language codes use underscores, which forLanguageTag does not accept as separators,
        // so they become hyphens first.
        return Locale.forLanguageTag(code.replace('_', '-'));
    }

    private boolean hasEvent(LocalDate d) {
        // Matches on LocalDate's ISO string, the same form evadd writes into "date".
        String s = d.toString();
        for (CompoundTag e : events) if (e.getString("date").equals(s)) return true;
        return false;
    }

    /**
     * Returns positions in the full events list rather than the tags, so delete ids can point at
     * the right entry.
     */
    private List<Integer> eventsOn(LocalDate d) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < events.size(); i++)
            if (events.get(i).getString("date").equals(d.toString())) out.add(i);
        return out;
    }

    // ---- render -----------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (!loaded) {
            text(g, Component.translatable("os.laptopmod.loading"), x + 4, y + 4, 0xFF9AA0AA);
            return;
        }
        Locale loc = locale();

        // ---- left: the month grid --------------------------------------
        // Navigation row.
        button(g, "prev", x, y, 10, 10, Component.literal("<"), mx, my);
        String title = shown.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, loc)
                + " " + shown.getYear();
        fit(g, Component.literal(title), x + 13, y + 1, 70, 0xFFE6E6E6);
        button(g, "next", x + 86, y, 10, 10, Component.literal(">"), mx, my);
        // Resets both the selection and the displayed month to today.
        button(g, "today", x + 98, y, 12, 10, Component.literal("●"), mx, my);

        // Weekday header, Monday first.
        for (int i = 0; i < 7; i++) {
            String d = DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT_STANDALONE, loc);
            // Weekday names are cut to two characters to fit a cell; the last two columns,
            // Saturday and Sunday, use WARN.
            small(g, Component.literal(d.length() > 2 ? d.substring(0, 2) : d),
                    x + i * CELL_W + 2, y + 12, i >= 5 ? WARN : 0xFF9AA0AA, 0.7f);
        }

        // Example: a month starting on Wednesday gives offset 2, so day 10 lands in cell 11,
        // column 4, row 1.
        int offset = shown.atDay(1).getDayOfWeek().getValue() - 1; // Monday = 0
        for (int d = 1; d <= shown.lengthOfMonth(); d++) {
            LocalDate date = shown.atDay(d);
            int cell = offset + d - 1;
            int cx = x + cell % 7 * CELL_W;
            int cy = y + GRID_Y + cell / 7 * CELL_H;
            boolean isToday = date.equals(today);
            boolean isSel = date.equals(selected);

            // Today's fill takes precedence over the selection fill, and the hover fill applies
            // only to neither; the white outline still marks the selection on today.
            if (isToday) g.fill(cx, cy, cx + CELL_W - 1, cy + CELL_H - 1, ACCENT);
            else if (isSel) g.fill(cx, cy, cx + CELL_W - 1, cy + CELL_H - 1, ROW_SELECTED);
            else if (inside(mx, my, cx, cy, CELL_W - 1, CELL_H - 1))
                g.fill(cx, cy, cx + CELL_W - 1, cy + CELL_H - 1, 0x40FFFFFF);
            if (isSel) g.renderOutline(cx, cy, CELL_W - 1, CELL_H - 1, 0xFFFFFFFF);

            int wd = cell % 7;
            // Single-digit days shift right to sit roughly centred in the cell.
            text(g, String.valueOf(d), cx + (d < 10 ? 5 : 3), cy + 1,
                    isToday ? 0xFFE6E6E6 : (wd >= 5 ? WARN : 0xFFE6E6E6));
            // Small dot in the top-right corner, white on today's accent fill so it stays visible.
            if (hasEvent(date))
                g.fill(cx + CELL_W - 5, cy + 1, cx + CELL_W - 3, cy + 3, isToday ? 0xFFFFFFFF : GOOD);

            // Registers the click region whose id clicked() parses as a day number.
            area("day:" + d, cx, cy, CELL_W - 1, CELL_H - 1);
        }

        // The game clock, under the grid.
        int iy = y + GRID_Y + 6 * CELL_H + 1;
        small(g, Component.translatable("os.laptopmod.calendar.game", day,
                        String.format("%02d:%02d", minute / 60, minute % 60),
                        Component.translatable("os.laptopmod.calendar.moon." + moon)),
                x, iy, 0xFF9AA0AA, 0.7f, RIGHT - 4);

        // ---- right: the day, or the alarms ------------------------------
        int tabW = (w - RIGHT) / 2 - 1;
        tab(g, "page:events", x + RIGHT, y, tabW,
                Component.translatable("os.laptopmod.calendar.events"), !alarmPage, mx, my);
        tab(g, "page:alarms", x + RIGHT + tabW + 2, y, tabW,
                Component.translatable("os.laptopmod.calendar.alarms"), alarmPage, mx, my);

        if (alarmPage) renderAlarms(g, mx, my);
        else renderEvents(g, mx, my, loc);
    }

    private void tab(GuiGraphics g, String id, int bx, int by, int bw,
                     Component name, boolean on, int mx, int my) {
        // The active tab is drawn as a plain filled label rather than a button.
        if (on) {
            g.fill(bx, by, bx + bw, by + 10, ACCENT);
            fit(g, name, bx + 3, by + 1, bw - 4, 0xFFE6E6E6);
        } else {
            button(g, id, bx, by, bw, 10, name, mx, my);
        }
    }

    private void renderEvents(GuiGraphics g, int mx, int my, Locale loc) {
        int ax = x + RIGHT;
        int aw = w - RIGHT;
        int y0 = y + 13;

        String head = selected.getDayOfWeek().getDisplayName(TextStyle.FULL_STANDALONE, loc)
                + ", " + selected;
        text(g, Component.literal(head), ax, y0, selected.equals(today) ? GOOD : 0xFFE6E6E6);
        y0 += 11;

        List<Integer> list = eventsOn(selected);
        // At most four events are listed; the rest show as a count, for example six events give
        // "+2".
        int rows = 4;
        for (int r = 0; r < Math.min(rows, list.size()); r++) {
            CompoundTag e = events.get(list.get(r));
            int ry = y0 + r * 11;
            g.fill(ax, ry, ax + aw, ry + 10, 0x40FFFFFF);
            // A negative hour marks an all-day event. Fired events are drawn grey, pending ones in
            // WARN.
            String when = e.getInt("h") < 0
                    ? Component.translatable("os.laptopmod.calendar.all_day").getString()
                    : String.format("%02d:%02d", e.getInt("h"), e.getInt("m"));
            text(g, when, ax + 2, ry + 1, e.getBoolean("fired") ? 0xFF9AA0AA : WARN);
            fit(g, Component.literal(e.getString("label")), ax + 30, ry + 1, aw - 46, 0xFFE6E6E6);
            // Uses the index into the full events list so the "evdel" handler removes the right
            // entry.
            button(g, "evdel:" + list.get(r), ax + aw - 11, ry, 11, 10, Component.literal("x"), mx, my);
        }
        if (list.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.calendar.no_events"),
                    ax, y0 + 2, aw, 0xFF9AA0AA, 2);
        } else if (list.size() > rows) {
            small(g, Component.literal("+" + (list.size() - rows)),
                    ax, y0 + rows * 11, 0xFF9AA0AA, 0.8f);
        }

        // Adding: time toggle (all day / at HH:MM), then the label and "+".
        int by = y + h - 24;
        button(g, "timed", ax, by, 36, 10,
                Component.translatable(timed ? "os.laptopmod.calendar.timed"
                        : "os.laptopmod.calendar.all_day"), mx, my);
        if (timed) {
            button(g, "nh-", ax + 38, by, 8, 10, Component.literal("-"), mx, my);
            text(g, String.format("%02d", newHour), ax + 48, by + 1, 0xFFE6E6E6);
            button(g, "nh+", ax + 60, by, 8, 10, Component.literal("+"), mx, my);
            text(g, ":", ax + 70, by + 1, 0xFFE6E6E6);
            button(g, "nm-", ax + 75, by, 8, 10, Component.literal("-"), mx, my);
            text(g, String.format("%02d", newMinute), ax + 85, by + 1, 0xFFE6E6E6);
            button(g, "nm+", ax + 97, by, 8, 10, Component.literal("+"), mx, my);
        }
        // Disabled at 200 events; the "evadd" case in clicked() checks the same limit again.
        button(g, "evadd", x + w - 40, y + h - 12, 40, 11,
                Component.translatable("os.laptopmod.calendar.add"), mx, my, events.size() < 200);
    }

    private void renderAlarms(GuiGraphics g, int mx, int my) {
        int ax = x + RIGHT;
        for (int i = 0; i < alarms.size(); i++) {
            CompoundTag a = alarms.get(i);
            // Alarm rows are 13 pixels apart, starting under the tabs.
            int ry = y + 14 + i * 13;
            button(g, "on:" + i, ax, ry, 20, 11,
                    Component.translatable(a.getBoolean("on") ? "os.laptopmod.calendar.on"
                            : "os.laptopmod.calendar.off"), mx, my);

            // Time stepping: right-click moves by an hour, otherwise by a quarter.
            button(g, "h-:" + i, ax + 22, ry, 8, 11, Component.literal("-"), mx, my);
            text(g, String.format("%02d:%02d", a.getInt("h"), a.getInt("m")),
                    ax + 32, ry + 2, a.getBoolean("on") ? 0xFFE6E6E6 : 0xFF9AA0AA);
            // The minus button uses id "h-" and the plus button "m+", but both shift the combined
            // time of day, not one field.
            button(g, "m+:" + i, ax + 60, ry, 8, 11, Component.literal("+"), mx, my);

            fit(g, Component.literal(a.getString("label")), ax + 70, ry + 2, 36, 0xFF9AA0AA);
            button(g, "del:" + i, ax + 108, ry, 12, 11, Component.literal("x"), mx, my);
        }
        if (alarms.isEmpty())
            wrap(g, Component.translatable("os.laptopmod.calendar.none"), ax, y + 14, w - RIGHT, 0xFF9AA0AA, 3);

        if (!placed)
            wrap(g, Component.translatable("os.laptopmod.calendar.placed_only"),
                    ax, y + h - 36, w - RIGHT, WARN, 2);

        button(g, "add", x + w - 40, y + h - 12, 40, 11,
                Component.translatable("os.laptopmod.calendar.add"), mx, my, alarms.size() < 5);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Scrolling up (positive delta) moves back a month, scrolling down moves forward.
        shown = shown.plusMonths(delta > 0 ? -1 : 1);
        return true;
    }

    private void clearLabel() {
        label = "";
        // Clears both the draft and the widget so they stay in step after an add.
        if (labelBox != null) labelBox.setValue("");
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            // Right-click (button 1) jumps a whole year instead of a month.
            case "prev" -> { shown = shown.minusMonths(mouseButton == 1 ? 12 : 1); return; }
            case "next" -> { shown = shown.plusMonths(mouseButton == 1 ? 12 : 1); return; }
            case "today" -> { selected = today; shown = YearMonth.from(today); return; }
            case "page:events" -> {
                alarmPage = false;
                if (labelBox != null) labelBox.setMaxLength(40);
                return;
            }
            case "page:alarms" -> {
                alarmPage = true;
                if (labelBox != null) labelBox.setMaxLength(24);
                return;
            }
            case "timed" -> { timed = !timed; return; }
            case "nh-" -> { newHour = Math.floorMod(newHour - 1, 24); return; }
            case "nh+" -> { newHour = Math.floorMod(newHour + 1, 24); return; }
            // Minutes wrap within the hour without carrying, so 00 minus 5 gives 55 and the hour
            // stays.
            case "nm-" -> { newMinute = Math.floorMod(newMinute - 5, 60); return; }
            case "nm+" -> { newMinute = Math.floorMod(newMinute + 5, 60); return; }
            case "evadd" -> {
                if (events.size() >= 200) return;
                CompoundTag e = new CompoundTag();
                e.putString("date", selected.toString());
                // Both fields are -1 for an all-day event, matching the check in renderEvents.
                e.putInt("h", timed ? newHour : -1);
                e.putInt("m", timed ? newMinute : -1);
                e.putString("label", label);
                events.add(e);
                clearLabel();
                save();
                return;
            }
            case "add" -> {
                CompoundTag a = new CompoundTag();
                // New alarms default to the next whole hour of the game clock, wrapping at
                // midnight: minute 1390 (23:10) gives 00:00.
                a.putInt("h", (minute / 60 + 1) % 24);
                a.putInt("m", 0);
                a.putString("label", label);
                a.putBoolean("on", true);
                alarms.add(a);
                clearLabel();
                save();
                return;
            }
            default -> {}
        }

        // Ids without a colon that matched no case above are ignored; the rest split into a kind
        // and a numeric index.
        int colon = id.indexOf(':');
        if (colon < 0) return;
        String kind = id.substring(0, colon);
        int i = Integer.parseInt(id.substring(colon + 1));

        if (kind.equals("day")) {
            // Only numbers within the displayed month's length can become the selection.
            if (i >= 1 && i <= shown.lengthOfMonth()) selected = shown.atDay(i);
            return;
        }
        if (kind.equals("evdel")) {
            if (i >= 0 && i < events.size()) { events.remove(i); save(); }
            return;
        }
        // Every remaining kind indexes alarms, and an out-of-range index is ignored without
        // saving.
        if (i < 0 || i >= alarms.size()) return;
        CompoundTag a = alarms.get(i);
        int step = mouseButton == 1 ? 60 : 15;
        switch (kind) {
            case "on" -> a.putBoolean("on", !a.getBoolean("on"));
            case "h-", "m+" -> {
                // The time works as minutes in the day, wrapped to 0..1439. Example: 09:00
                // left-click minus gives 525, 08:45; 00:00 right-click minus gives -60, wrapped to
                // 1380, 23:00.
                int t = a.getInt("h") * 60 + a.getInt("m") + (kind.equals("h-") ? -step : step);
                t = Math.floorMod(t, 24 * 60);
                a.putInt("h", t / 60);
                a.putInt("m", t % 60);
            }
            case "del" -> alarms.remove(i);
            // An unknown kind returns before save(), so only real alarm changes are sent.
            default -> { return; }
        }
        save();
    }
}
