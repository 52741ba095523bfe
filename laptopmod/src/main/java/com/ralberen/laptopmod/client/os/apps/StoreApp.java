/*
 * Lists the catalog's store apps from the shell in a two-column grid, filtered by the selected
 * category, and runs a timed download on the client before asking the server to install. Opening
 * sends "store_list", and its reply fills the online flag, free space and installed ids. Render
 * uses these to tint rows and enable the Get and Remove buttons. A Get click sets the download
 * state, tick advances it once per call and cancels it if the signal drops to zero, and on
 * completion "store_install" is sent. Install and remove replies are shown through toastAnswer.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.client.os.OsShell;
import com.ralberen.laptopmod.os.AppCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * App store. Downloads need a signal and take time scaled by the app's size and the link's Mbps;
 * installed store apps can be removed again.
 */
public class StoreApp extends OsApp {

    private static final int ROW_H = 13;
    private static final int COL_W = 119;
    private static final int ROWS = 5;
    /**
     * Static, so the chosen category is shared by every StoreApp instance and survives closing and
     * reopening the app.
     */
    private static int category;

    private int scroll;
    private boolean online;
    /**
     * -1 means the server has not reported free space yet; render then hides the free label and
     * treats every app as fitting.
     */
    private int free = -1;
    private final List<String> installed = new ArrayList<>();

    /**
     * Id of the app being downloaded, or null when idle; progress counts ticks up to total, and
     * both are reset by each Get click.
     */
    private String downloading;
    private int progress;
    private int total;

    @Override public Component title() { return Component.translatable("os.laptopmod.app.store"); }

    @Override
    public void opened() { request("store_list"); }

    @Override
    public void onData(String action, CompoundTag data) {
        if (action.equals("store_list")) {
            online = data.getBoolean("online");
            free = data.getInt("free");
            // The installed list is replaced wholesale by each reply, so a removed app disappears
            // from it.
            installed.clear();
            for (var t : data.getList("installed", Tag.TAG_STRING)) installed.add(t.getAsString());
        } else if (action.equals("store_install") || action.equals("store_remove")) toastAnswer(data);
    }

    @Override
    public void tick() {
        if (downloading == null) return;
        // Checked before progress advances, so losing signal drops the download without sending an
        // install request.
        if (menu.signal() <= 0) {
            toast(Component.translatable("os.laptopmod.store.lost"), false);
            downloading = null;
            return;
        }
        // Pre-increment: with total 10 the request goes out on the tenth tick, and clearing
        // downloading afterwards sends it only once.
        if (++progress >= total) {
            CompoundTag t = new CompoundTag();
            t.putString("app", downloading);
            request("store_install", t);
            downloading = null;
        }
    }

    /**
     * Keeps shell apps that are in the store catalog and in the current category, in the shell's
     * order; it is rebuilt on every call.
     */
    private List<OsShell.AppInfo> storeApps() {
        List<OsShell.AppInfo> out = new ArrayList<>();
        String cat = AppCatalog.CATEGORIES.get(category);
        for (OsShell.AppInfo a : shell.apps())
            if (AppCatalog.STORE.containsKey(a.id()) && AppCatalog.inCategory(a.id(), cat)) out.add(a);
        return out;
    }

    /**
     * Grid rows are the app count halved and rounded up, so 11 apps make 6 rows and, with 5
     * visible, a maximum scroll of 1.
     */
    private int maxScroll() { return Math.max(0, (storeApps().size() + 1) / 2 - ROWS); }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Signum moves one row per wheel step whatever the delta's size; a positive delta scrolls
        // toward the top.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        boolean net = menu.signal() > 0;
        fit(g, net ? Component.translatable("os.laptopmod.store.online", menu.mbps())
                   : Component.translatable("os.laptopmod.store.offline"), x, y, 140, net ? GOOD : BAD);
        if (free >= 0) {
            Component f = Component.translatable("os.laptopmod.store.free", free);
            fit(g, f, x + w - Math.min(100, font.width(f)), y, 100, 0xFF9AA0AA);
        }

        // Category tabs
        int tw = (w - 2) / AppCatalog.CATEGORIES.size();
        for (int c = 0; c < AppCatalog.CATEGORIES.size(); c++) {
            Component label = Component.translatable("os.laptopmod.store.cat." + AppCatalog.CATEGORIES.get(c));
            int bx = x + c * tw;
            // The selected tab is drawn as a plain highlight rather than a button, so it cannot be
            // clicked again.
            if (c == category) {
                g.fill(bx, y + 11, bx + tw - 2, y + 22, ACCENT);
                fit(g, label, bx + Math.max(1, (tw - 2 - font.width(label)) / 2), y + 13, tw - 4, 0xFFE6E6E6);
            } else button(g, "cat:" + c, bx, y + 11, tw - 2, 11, label, mx, my);
        }

        // App grid
        List<OsShell.AppInfo> apps = storeApps();
        // Clamped here because a category switch or a changed app list can leave the old offset
        // past the end.
        scroll = Math.min(scroll, maxScroll());
        // Draws two cells per visible row: with scroll 1 this covers indexes 2 to 11, stopping
        // early at the list's end.
        for (int i = scroll * 2; i < Math.min(apps.size(), (scroll + ROWS) * 2); i++) {
            OsShell.AppInfo a = apps.get(i);
            int rx = x + (i % 2) * (COL_W + 2);
            int ry = y + 25 + (i / 2 - scroll) * ROW_H;
            boolean has = installed.contains(a.id());
            g.fill(rx, ry, rx + COL_W, ry + ROW_H - 1, has ? 0x3055DD77 : 0x40FFFFFF);
            g.blit(a.icon(), rx + 1, ry + 1, 10, 10, 0, 0, 16, 16, 16, 16);
            // The name is greyed when the app's minimum GPU tier is above the machine's.
            fit(g, a.name(), rx + 13, ry + 2, 54, a.minGpu() > menu.gpuTier() ? 0xFF9AA0AA : 0xFFE6E6E6);
            small(g, Component.translatable("os.laptopmod.store.size", AppCatalog.size(a.id())), rx + 69, ry + 3,
                    0xFF9AA0AA, 0.6f);

            int bx = rx + COL_W - 34;
            if (a.id().equals(downloading)) {
                // Math.max(1, total) keeps the fraction finite before any download has set total.
                bar(g, bx + 1, ry + 3, 31, 5, progress / (float) Math.max(1, total), ACCENT);
            } else if (has) {
                button(g, "remove:" + a.id(), bx, ry + 1, 33, 10,
                        Component.translatable("os.laptopmod.store.remove"), mx, my, downloading == null);
            } else {
                // Unknown free space counts as room; otherwise the app's catalog size must fit.
                boolean room = free < 0 || free >= AppCatalog.size(a.id());
                // Get is enabled only when no download is running, there is signal and there is
                // room.
                button(g, "get:" + a.id(), bx, ry + 1, 33, 10,
                        Component.translatable("os.laptopmod.store.get"), mx, my, downloading == null && net && room);
            }
        }
        scrollBar(g, x + w - 3, y + 25, ROWS * ROW_H - 1, scroll, ROWS, (apps.size() + 1) / 2);
        if (!net) small(g, Component.translatable("os.laptopmod.store.needs_net"), x, y + h - 6, 0xFF9AA0AA, 0.6f);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.startsWith("cat:")) {
            category = Integer.parseInt(id.substring(4));
            scroll = 0;
        } else if (id.startsWith("get:")) {
            String app = id.substring(4);
            downloading = app;
            progress = 0;
            // Download length in ticks is size times 600 divided by Mbps, clamped to 10..100. Size
            // 2 at 20 Mbps gives 60 ticks; size 5 at 10 Mbps gives 300, capped to 100; zero Mbps
            // is treated as 1.
            total = Math.max(10, Math.min(100, AppCatalog.size(app) * 600 / Math.max(1, menu.mbps())));
        } else if (id.startsWith("remove:")) {
            CompoundTag t = new CompoundTag();
            // Strips the "remove:" prefix to get the app id sent to the server.
            t.putString("app", id.substring(7));
            request("store_remove", t);
        }
    }
}
