/*
 * Holds only the open flag, the query, the scroll offset and the visible row count; the row list
 * itself is rebuilt from the shell by rows(query) on every render, click, scroll step and Enter,
 * so it follows app and layout changes without any invalidation. open() sizes the panel once from
 * the idle list and then builds the search box through the shell. close() and widgetsGone() drop
 * the box, and reinit() rebuilds it after the shell has rebuilt its widgets. Coordinates given to
 * contains() and click() are relative to the shell origin, with 124 as the panel's bottom edge.
 */
package com.ralberen.laptopmod.client.os;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** The bottom-left menu: a filterable flat list of the shown apps, then the system rows,
 *  with Recent on top while idle (or the matches, prefix before containing, while typing).
 *  Enter runs the first match. Rows are 11px tall. While open it owns a search EditBox widget. */
final class StartMenu {
    static final int X = 4;
    static final int W = 100;
    static final int ROW = 11;
    static final int SEARCH_H = 15;
    /**
     * Cap on visible rows; longer lists scroll instead of growing the panel.
     */
    static final int MAX_ROWS = 9;

    private record Row(String id, boolean app, boolean header, Component label) {}

    private final OsShell shell;
    private boolean open;
    private String query = "";
    private EditBox search;
    private int scroll;
    /**
     * Visible row count, fixed in open() from the idle list, so typing never resizes the panel:
     * more matches scroll, fewer leave blank rows.
     */
    private int rows;

    StartMenu(OsShell shell) {
        this.shell = shell;
    }

    boolean isOpen() {
        return open;
    }

    void open() {
        if (open) return;
        shell.closeTransient();
        open = true;
        query = "";
        scroll = 0;
        // Example: a Recent header, 3 recent apps and 6 system items make 10 rows, capped to 9.
        rows = Math.min(MAX_ROWS, rows("").size());
        makeSearch();
    }

    void close() {
        if (!open) return;
        open = false;
        shell.removeOne(search);
        search = null;
    }

    /** Opens the menu when closed, closes it when open. */
    void toggle() {
        if (open) close(); else open();
    }

    /** The shell just cleared its widgets; the search box went with them. */
    void widgetsGone() {
        search = null;
    }

    void reinit() {
        if (open) makeSearch();
    }

    int top() {
        // Example: 9 rows gives 15 + 99 + 2 = 116, so the panel starts at 8; 5 rows gives 124 - 72
        // = 52.
        return 124 - (SEARCH_H + rows * ROW + 2);
    }

    boolean contains(double rx, double ry) {
        return open && rx >= X && rx < X + W && ry >= top() && ry < 124;
    }

    private void makeSearch() {
        // Screen position depends on top(), so rows must already be set when this runs.
        search = shell.addShellWidget(new OsShell.OverlayBox(OsFont.get(), shell.left() + X + 2,
                shell.top() + top() + 2, W - 4, 12, Component.translatable("os.laptopmod.start.search")));
        search.setHint(Component.translatable("os.laptopmod.start.search").withStyle(ChatFormatting.DARK_GRAY));
        search.setMaxLength(32);
        search.setValue(query);
        search.setResponder(t -> {
            query = t;
            // New text restarts the list at its first match.
            scroll = 0;
        });
        shell.focusWidget(search);
    }

    /** The system half of the menu, the order is the order it is listed. */
    private List<String> items() {
        List<String> items = new ArrayList<>(shell.usesStore()
                ? List.of("files", "parts", "store", "settings", "devices")
                : List.of("files", "settings", "devices"));
        if (shell.menu().hasPassword()) items.add("lock");
        items.add("sleep");
        items.add("shutdown");
        return items;
    }

    /** All rows for the given search text, headers included. */
    private List<Row> rows(String query) {
        List<Row> out = new ArrayList<>();
        // Trimmed and lowercased with the root locale, so matching ignores case and doesn't depend
        // on the user's locale.
        String q = query.trim().toLowerCase(Locale.ROOT);

        if (q.isEmpty()) {
            // Recent on top, skipping apps that are gone or not shown.
            boolean header = false;
            for (String id : shell.layout().recent) {
                OsShell.AppInfo a = shell.info(id);
                if (a == null || !a.shown().test(shell)) continue;
                // The header is added lazily, so no Recent header shows when no recent app
                // qualifies.
                if (!header) {
                    out.add(new Row("", false, true, Component.translatable("os.laptopmod.start.recent")));
                    header = true;
                }
                out.add(new Row(a.id(), true, false, a.name()));
            }
            for (String id : items()) out.add(row(id));
            return out;
        }

        List<Row> prefix = new ArrayList<>();
        List<Row> inside = new ArrayList<>();
        List<Row> all = new ArrayList<>();
        for (OsShell.AppInfo a : shell.shownApps()) all.add(new Row(a.id(), true, false, a.name()));
        // Items that resolve to an app are skipped here because shownApps() already supplies them,
        // so each appears at most once.
        for (String id : items()) if (shell.info(id) == null) all.add(row(id));
        for (Row r : all) {
            String name = r.label().getString().toLowerCase(Locale.ROOT);
            // Example: for "se", a label starting with "Se" lands in prefix, while one that only
            // contains "se" lands in inside and is listed after it.
            if (name.startsWith(q)) prefix.add(r);
            else if (name.contains(q)) inside.add(r);
        }
        out.addAll(prefix);
        out.addAll(inside);
        // A header row, so runFirst() and click() never run it.
        if (out.isEmpty()) out.add(new Row("", false, true, Component.translatable("os.laptopmod.start.no_match")));
        return out;
    }

    private Row row(String id) {
        // The app flag is what lets render() draw an icon for system items backed by an app.
        return new Row(id, shell.info(id) != null, false, Component.translatable("os.laptopmod.start." + id));
    }

    private void run(String id) {
        // Closing first removes the search widget before the action opens an app or sends a
        // request.
        close();
        switch (id) {
            case "lock" -> {
                shell.closeAllApps();
                shell.request("lock", new CompoundTag());
            }
            case "sleep", "shutdown" -> {
                shell.closeAllApps();
                CompoundTag t = new CompoundTag();
                // Sleep and shutdown share one power request, told apart by this boolean.
                t.putBoolean("sleep", id.equals("sleep"));
                shell.request("power", t);
            }
            default -> {
                OsShell.AppInfo a = shell.info(id);
                // Ids with no app and no case above do nothing.
                if (a != null) shell.open(a);
            }
        }
    }

    private void runFirst() {
        // Headers are skipped, so with an empty query this runs the first recent app, or "files"
        // when there are none; the no-match list runs nothing.
        for (Row r : rows(query)) {
            if (!r.header()) {
                run(r.id());
                return;
            }
        }
    }

    private void scrollBy(int lines) {
        int total = rows(query).size();
        // Example: 14 rows shown 9 at a time clamps scroll to 0..5.
        scroll = Math.max(0, Math.min(Math.max(0, total - rows), scroll + lines));
    }

    void click(double mx, double my, double rx, double ry) {
        // The search strip forwards the click to the box as a left click after focusing it.
        if (ry < top() + SEARCH_H) {
            if (search != null) {
                shell.focusWidget(search);
                search.mouseClicked(mx, my, 0);
            }
            return;
        }
        List<Row> list = rows(query);
        // Example: top 8 and ry 40 give (40 - 8 - 15) / 11 = 1, the second visible row.
        int i = scroll + (int) ((ry - top() - SEARCH_H) / ROW);
        if (i >= 0 && i < list.size() && i < scroll + rows && !list.get(i).header()) run(list.get(i).id());
    }

    void scrolled(double delta) {
        // Positive wheel delta scrolls up by one row per event, whatever its size.
        scrollBy(-(int) Math.signum(delta));
    }

    boolean keyPressed(int key) {
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
            runFirst(); // Enter runs the first match
            return true;
        }
        // Arrows scroll the list.
        if (key == InputConstants.KEY_UP || key == InputConstants.KEY_DOWN) {
            scrollBy(key == InputConstants.KEY_DOWN ? 1 : -1);
            return true;
        }
        return false;
    }

    void render(GuiGraphics g, int mx, int my) {
        List<Row> list = rows(query);
        // Clamped every frame because the list can shrink as the query changes or apps disappear.
        scroll = Math.max(0, Math.min(Math.max(0, list.size() - rows), scroll));
        int x0 = shell.left() + X;
        int x1 = x0 + W;
        int y0 = shell.top() + top();

        g.pose().pushPose();
        // Raised in z so the menu draws over the shell content beneath it.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        g.fill(x0, y0, x1, shell.top() + 124, 0xFF000000);
        g.fill(x0, y0, x1, y0 + 1, 0x60FFFFFF); // light rim along the top
        g.fill(x0, y0 + SEARCH_H - 1, x1, y0 + SEARCH_H, 0x30FFFFFF);
        for (int r = 0; r < rows; r++) {
            int i = scroll + r;
            if (i >= list.size()) break;
            Row row = list.get(i);
            int iy = y0 + SEARCH_H + r * ROW;
            // Headers never highlight, and the rightmost 3px, where the scrollbar sits, doesn't
            // count as hovering.
            boolean over = !row.header() && mx >= x0 && mx < x1 - 3 && my >= iy && my < iy + ROW;
            if (over) g.fill(x0, iy, x1, iy + ROW, OsApp.ACCENT);
            if (row.header()) {
                ShellText.fit(g, row.label(), x0 + 4, iy + 2, W - 10, 0xFF9AA0AA);
            } else {
                OsShell.AppInfo a = row.app() ? shell.info(row.id()) : null;
                if (a != null) g.blit(a.icon(), x0 + 3, iy + 1, 9, 9, 0.0F, 0.0F, 16, 16, 16, 16);
                ShellText.fit(g, row.label(), x0 + 15, iy + 2, W - 20, 0xFFFFFFFF);
            }
        }
        if (list.size() > rows) {
            int sh = rows * ROW;
            int sy = y0 + SEARCH_H;
            // Thumb size is proportional with a 6px floor; example: 9 of 14 rows give 99 * 9 / 14
            // = 63 and, at scroll 5, an offset of 36.
            int hh = Math.max(6, sh * rows / list.size());
            int hy = sy + Math.round((sh - hh) * ((float) scroll / Math.max(1, list.size() - rows)));
            g.fill(x1 - 2, sy, x1, sy + sh, 0xFF101218);
            g.fill(x1 - 2, hy, x1, hy + hh, 0xFF8090B0);
        }
        g.pose().popPose();
    }
}
