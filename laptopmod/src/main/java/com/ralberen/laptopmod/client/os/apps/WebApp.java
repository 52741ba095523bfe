/*
 * Runs a small browser and site editor, swapping data with the server through request calls and
 * onData replies. In BROWSE mode, go records history, sends "web_get" and rebuilds the address
 * box, and each reply that carries "kind" becomes view. renderOnline then draws view as a
 * directory, a page or an error. Entering EDIT mode sends "web_site"; the reply fills editPages
 * and the per-page edits map, selectPage rebuilds the widgets from that map, and "save_site" sends
 * the map back. Clicks come back from button and area as string ids, and "open:" and "page:" ids
 * carry an address or page name after the prefix.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.os.OsData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The browser. Two modes: BROWSE views sites, EDIT authors your own. */
public class WebApp extends NetApp {

    /**
     * Each switch goes through setMode, which closes the current widgets and calls init again so
     * the matching widget set is built.
     */
    private enum Mode { BROWSE, EDIT }

    /** A whole-line link: "[[target]]" or "[[target|label]]". */
    private static final Pattern LINK = Pattern.compile("^\\[\\[([^\\]|]+)(?:\\|([^\\]]+))?\\]\\]$");

    /**
     * Picks both the widgets init builds and the render path renderOnline takes.
     */
    private Mode mode = Mode.BROWSE;

    // --- browse ---
    private CompoundTag view; // the last page fetched
    /**
     * url is the address last requested. typedUrl follows the address box and only becomes a
     * request on Enter or the go button.
     */
    private String url = "home";
    private String typedUrl = "home";
    /**
     * Used as a stack: go pushes the address being left and back pops it.
     */
    private final Deque<String> history = new ArrayDeque<>();
    /**
     * Counts rows in the directory view and 9-pixel lines in the page view. It is reset to 0 on
     * every navigation.
     */
    private int scroll;

    // --- edit ---
    private CompoundTag site;
    /**
     * Holds the page names in display order. The add button stays disabled once six pages exist.
     */
    private final List<String> editPages = new ArrayList<>();
    /**
     * Kept across "web_site" reloads as long as the reloaded site still has a page by this name.
     */
    private String editPage = "index";
    private String editTitle = "";
    private String editText = "";
    /**
     * Always stored lowercased by the page-name responder, so the duplicate and validity checks
     * see the same form that gets added.
     */
    private String newPage = "";
    /** Unsaved text per page, keyed by page name. */
    private final Map<String, String> edits = new LinkedHashMap<>();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.web");
    }

    @Override
    protected void connected() {
        // Reloads the current address without touching history.
        go(url, false);
    }

    /**
     * With remember set, the address is pushed only when the target differs, so reloading the same
     * address adds no duplicate entry. view is not cleared, so the old page stays on screen until
     * the reply replaces it.
     */
    private void go(String target, boolean remember) {
        if (remember && !url.equals(target)) history.push(url);
        url = target;
        typedUrl = target;
        scroll = 0;
        CompoundTag t = new CompoundTag();
        t.putString("url", target);
        request("web_get", t);
        if (mode == Mode.BROWSE) {
            shell.closeAppWidgets();
            init();
        }
    }

    @Override
    public boolean canGoBack() {
        // In EDIT mode back is always offered, because it returns to BROWSE.
        return mode == Mode.EDIT || !history.isEmpty();
    }

    @Override
    public void back() {
        if (mode == Mode.EDIT) {
            setMode(Mode.BROWSE);
        } else if (!history.isEmpty()) {
            // remember is false so that stepping back does not push the page being left.
            go(history.pop(), false);
        }
    }

    private void setMode(Mode m) {
        mode = m;
        shell.closeAppWidgets();
        init();
        // The site is fetched again on every entry to EDIT. The reply clears edits, so earlier
        // unsaved text is dropped.
        if (m == Mode.EDIT) request("web_site");
    }

    @Override
    public void init() {
        if (mode == Mode.BROWSE) {
            // The width w - 100 leaves room for the 12-pixel back button on the left and the go,
            // home and mine buttons from x + w - 84 on the right.
            EditBox address = widget(new EditBox(font, x + 14, y, w - 100, 12, Component.translatable("os.laptopmod.web.address")));
            address.setMaxLength(64);
            address.setValue(typedUrl);
            // Storing each change in typedUrl lets a widget rebuild restore what was typed.
            address.setResponder(t -> typedUrl = t);
            return;
        }

        // EDIT: title + markup on the right, page list on the left.
        EditBox title = widget(new EditBox(font, x + 64, y, w - 64, 12, Component.translatable("os.laptopmod.web.site_title")));
        title.setHint(Component.translatable("os.laptopmod.web.site_title"));
        title.setMaxLength(40);
        title.setValue(editTitle);
        title.setResponder(t -> editTitle = t);

        MultiLineEditBox text = widget(new MultiLineEditBox(font, x + 64, y + 14, w - 64, h - 30,
                Component.translatable("os.laptopmod.web.markup_hint"), Component.translatable("os.laptopmod.web.text")));
        text.setCharacterLimit(1500);
        text.setValue(editText);
        // Each change is filed under the current page in edits, so switching pages keeps the text
        // and saving can read every page.
        text.setValueListener(t -> { editText = t; edits.put(editPage, t); });

        EditBox page = widget(new EditBox(font, x, y + h - 26, 44, 12, Component.translatable("os.laptopmod.web.page_name")));
        page.setHint(Component.translatable("os.laptopmod.web.page_name"));
        page.setMaxLength(16);
        page.setValue(newPage);
        page.setResponder(t -> newPage = t.toLowerCase(Locale.ROOT));
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "web_get" -> {
                // Replies without "kind" are ignored, and the previous page stays displayed.
                if (data.contains("kind")) view = data;
            }
            case "web_site" -> {
                site = data;
                editTitle = data.getString("title");
                editPages.clear();
                edits.clear();
                CompoundTag pages = data.getCompound("pages");
                editPages.addAll(pages.getAllKeys());
                for (String p : editPages) edits.put(p, pages.getString(p));
                // An empty site gets a local index page whose first line is a heading made from
                // the translated welcome text. It reaches the server only on save.
                if (editPages.isEmpty()) {
                    editPages.add("index");
                    edits.put("index", "# " + Component.translatable("os.laptopmod.web.welcome").getString());
                }
                // For example, if editPage is "about" and the reloaded site lacks it, the first
                // page key is selected instead.
                selectPage(editPages.contains(editPage) ? editPage : editPages.get(0));
            }
            case "web_site_save" -> toastAnswer(data);
        }
    }

    private void selectPage(String p) {
        editPage = p;
        // A name missing from edits opens as empty text.
        editText = edits.getOrDefault(p, "");
        shell.closeAppWidgets();
        init();
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter or keypad Enter opens the typed address.
        if ((key == 257 || key == 335) && mode == Mode.BROWSE) {
            // A blank address goes home. Otherwise the trimmed text is opened and the current
            // address is pushed to history.
            go(typedUrl.trim().isEmpty() ? "home" : typedUrl.trim(), true);
            return true;
        }
        // Any other key, and Enter in EDIT mode, is reported as unhandled.
        return false;
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        if (mode == Mode.EDIT) {
            renderEditor(g, mx, my);
            return;
        }

        // -- BROWSE --
        button(g, "back", x, y, 12, 12, Component.literal("<"), mx, my, !history.isEmpty());
        button(g, "go", x + w - 84, y, 20, 12, Component.translatable("os.laptopmod.web.go"), mx, my);
        button(g, "home", x + w - 62, y, 26, 12, Component.translatable("os.laptopmod.web.home"), mx, my);
        button(g, "mine", x + w - 34, y, 34, 12, Component.translatable("os.laptopmod.web.mine"), mx, my);

        int top = y + 15;
        int bottom = y + h;
        g.fill(x, top, x + w, bottom, 0xF0F4F6FA);
        if (view == null) {
            text(g, Component.translatable("os.laptopmod.loading"), x + 4, top + 4, 0xFF606670);
            return;
        }

        // Any kind other than "dir" or "page" is shown as an error, with the reply's "error"
        // string appended to the translation key.
        switch (view.getString("kind")) {
            case "dir" -> renderDirectory(g, mx, my, top, bottom);
            case "page" -> renderPage(g, mx, my, top, bottom);
            default -> {
                text(g, Component.translatable("os.laptopmod.web.error." + view.getString("error")), x + 6, top + 8, 0xFFC03030);
                wrap(g, Component.translatable("os.laptopmod.web.error_hint"), x + 6, top + 22, w - 12, 0xFF606670, 4);
            }
        }
    }

    private void renderDirectory(GuiGraphics g, int mx, int my, int top, int bottom) {
        text(g, Component.translatable("os.laptopmod.web.directory"), x + 4, top + 3, 0xFF22262E);
        List<CompoundTag> sites = new ArrayList<>();
        // List type 10 is the NBT compound tag id, so each entry is cast to CompoundTag.
        for (Tag t : view.getList("sites", 10)) sites.add((CompoundTag) t);
        if (sites.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.web.no_sites"), x + 4, top + 16, w - 8, 0xFF606670, 4);
        }

        // For example, a 120-pixel body gives (120 - 16) / 11 = 9 rows. With 12 sites, scroll is
        // clamped to at most 3, so the last row stays filled.
        int rows = (bottom - top - 16) / 11;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, sites.size() - rows)));
        for (int r = 0; r < rows && scroll + r < sites.size(); r++) {
            CompoundTag s = sites.get(scroll + r);
            int ry = top + 14 + r * 11;
            boolean up = s.getBoolean("up");
            // Offline sites get no hover highlight and no click area.
            if (up && inside(mx, my, x, ry, w, 11)) g.fill(x, ry, x + w, ry + 11, 0x30000000);
            fit(g, Component.literal(s.getString("name")), x + 4, ry + 2, 80, up ? 0xFF1A5FB4 : 0xFF909090);
            fit(g, Component.literal(up ? s.getString("title") : Component.translatable("os.laptopmod.web.offline_site").getString()),
                    x + 88, ry + 2, w - 160, 0xFF22262E);
            fit(g, Component.literal(s.getString("owner")), x + w - 68, ry + 2, 64, 0xFF606670);
            // The click id carries the site name, which clicked passes to go.
            if (up) area("open:" + s.getString("name"), x, ry, w, 11);
        }
    }

    private void renderPage(GuiGraphics g, int mx, int my, int top, int bottom) {
        String host = view.getString("host");

        // Address + tab strip.
        fit(g, Component.literal(view.getString("title").isBlank() ? host : view.getString("title")),
                x + 4, top + 3, w - 90, 0xFF22262E);
        small(g, Component.literal(host + "/" + view.getString("page") + "  -  " + view.getString("owner")),
                x + 4, top + 13, 0xFF606670, 0.7f);

        int tx = x + w - 2;
        // List type 8 is the NBT string id. Tabs are laid out right to left, and the loop stops
        // once a tab's left edge would cross the middle of the app, so later pages get no tab.
        for (Tag t : view.getList("pages", 8)) {
            String p = t.getAsString();
            int tw = font.width(p) + 6;
            tx -= tw + 1;
            if (tx < x + w / 2) break;
            boolean cur = p.equals(view.getString("page"));
            g.fill(tx, top + 2, tx + tw, top + 12, cur ? ACCENT : 0xFFD0D6E0);
            text(g, p, tx + 3, top + 3, cur ? 0xFFE6E6E6 : 0xFF22262E);
            // The current page's tab has no click area.
            if (!cur) area("open:" + host + "/" + p, tx, top + 2, tw, 10);
        }

        // The document itself.
        int ty = top + 22 - scroll * 9;
        g.enableScissor(x, top + 20, x + w, bottom);
        // The -1 limit keeps trailing empty strings, so blank lines at the end of the text still
        // add spacing.
        for (String line : view.getString("text").split("\n", -1)) {
            Matcher m = LINK.matcher(line.strip());
            if (m.matches()) {
                String target = m.group(1).strip();
                String label = m.group(2) == null ? target : m.group(2).strip();
                // a bare page name links within this site
                String full = (!target.contains("/") && !target.contains(".") && isPage(target)) ? host + "/" + target : target;
                int lw = font.width(label);
                // A link is drawn and made clickable only within this band, but it always advances
                // ty by 11.
                if (ty > top + 12 && ty < bottom) {
                    // The click area starts at the clip edge, so the host line above it stays unclickable.
                    int ay = Math.max(ty, top + 20);
                    boolean over = inside(mx, my, x + 6, ay, lw, ty + 9 - ay);
                    g.drawString(font, label, x + 6, ty, over ? 0xFF0A3A80 : 0xFF1A5FB4, false);
                    g.fill(x + 6, ty + 8, x + 6 + lw, ty + 9, 0xFF1A5FB4);
                    area("open:" + full, x + 6, ay, lw, ty + 9 - ay);
                }
                ty += 11;
            } else {
                boolean heading = line.startsWith("# ");
                String body = heading ? line.substring(2) : line;
                // Lines wrap to w - 12 pixels. Heading lines step 11 pixels and body lines step 9.
                for (FormattedCharSequence l : font.split(Component.literal(body), w - 12)) {
                    g.drawString(font, l, x + 6, ty, heading ? 0xFF0A2A60 : 0xFF22262E, false);
                    ty += heading ? 11 : 9;
                }
                // An empty source line adds 5 pixels on top of the height its wrapped text took.
                if (body.isEmpty()) ty += 5;
            }
        }
        g.disableScissor();
    }

    /**
     * Scans the fetched page list for an exact name match.
     */
    private boolean isPage(String name) {
        for (Tag t : view.getList("pages", 8)) if (t.getAsString().equals(name)) return true;
        return false;
    }

    // --- edit mode ---

    private void renderEditor(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.web.pages"), x, y + 2, 0xFF9AA0AA);
        for (int i = 0; i < editPages.size(); i++) {
            String p = editPages.get(i);
            int ry = y + 14 + i * 11;
            if (p.equals(editPage)) g.fill(x, ry, x + 60, ry + 11, ROW_SELECTED);
            else if (inside(mx, my, x, ry, 60, 11)) g.fill(x, ry, x + 60, ry + 11, 0x40FFFFFF);
            fit(g, Component.literal(p), x + 2, ry + 2, 56, 0xFFE6E6E6);
            area("page:" + p, x, ry, 60, 11);
        }
        // A new page needs a name OsData.validPage accepts, one not already listed, and fewer than
        // six existing pages.
        boolean canAdd = OsData.validPage(newPage) && !editPages.contains(newPage) && editPages.size() < 6;
        button(g, "add_page", x + 46, y + h - 26, 14, 12, Component.literal("+"), mx, my, canAdd);
        // Disabled at one page, so selectPage(editPages.get(0)) after a delete always finds a
        // page.
        button(g, "del_page", x, y + h - 13, 60, 12, Component.translatable("os.laptopmod.web.delete_page"), mx, my, editPages.size() > 1);
        button(g, "save_site", x + w - 48, y + h - 13, 48, 12, Component.translatable("os.laptopmod.save"), mx, my);

        // site stays null until the first "web_site" reply arrives.
        if (site != null) {
            List<String> names = new ArrayList<>();
            for (Tag t : site.getList("names", 8)) names.add(t.getAsString());
            // With no names, the "placed" flag chooses between the unpublished and not-placed
            // messages.
            Component pub = names.isEmpty()
                    ? Component.translatable(site.getBoolean("placed") ? "os.laptopmod.web.unpublished" : "os.laptopmod.web.not_placed")
                    : Component.translatable("os.laptopmod.web.published", String.join(", ", names));
            fit(g, pub, x + 64, y + h - 11, w - 116, names.isEmpty() ? WARN : GOOD);
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "back" -> back();
            case "go" -> go(typedUrl.trim().isEmpty() ? "home" : typedUrl.trim(), true);
            case "home" -> go("home", true);
            case "mine" -> setMode(Mode.EDIT);
            case "add_page" -> {
                // newPage is cleared before selectPage rebuilds the widgets, so the page-name box
                // comes back empty.
                editPages.add(newPage);
                edits.put(newPage, "");
                String p = newPage;
                newPage = "";
                selectPage(p);
            }
            case "del_page" -> {
                editPages.remove(editPage);
                edits.remove(editPage);
                selectPage(editPages.get(0));
            }
            case "save_site" -> {
                // Read from `edits`, not the editboxes: pages you never opened have no box.
                CompoundTag pages = new CompoundTag();
                for (String p : editPages) pages.putString(p, edits.getOrDefault(p, ""));
                CompoundTag s = new CompoundTag();
                s.putString("title", editTitle);
                s.put("pages", pages);
                CompoundTag t = new CompoundTag();
                t.put("site", s);
                request("web_site_save", t);
            }
            default -> {
                if (id.startsWith("open:")) go(id.substring(5), true);
                else if (id.startsWith("page:")) selectPage(id.substring(5));
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (mode != Mode.BROWSE) return false;
        // For example, delta 1 lowers scroll by 2 and delta -1 raises it by 2. scroll never drops
        // below 0, and the directory view applies its own upper clamp when drawing.
        scroll = Math.max(0, scroll - (int) Math.signum(delta) * 2);
        return true;
    }
}
