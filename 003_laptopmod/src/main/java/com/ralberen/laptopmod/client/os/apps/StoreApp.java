/*
 * Lists the catalog's store apps for the chosen category in a two-column scrolling grid and drives
 * installs and removals through server requests. Opening asks for store_list, whose reply fills
 * the online flag, free space and installed ids. A get click starts a client-side countdown held
 * in downloading, progress and total. tick advances it and sends store_install only when it
 * completes, or drops it when signal falls to zero. Remove clicks send store_remove at once, and
 * both replies are shown as toasts.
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
 * The store — category tabs, icon rows and a download bar. Downloading needs
 * signal for the bar's duration: losing it mid-way drops the download.
 */
public class StoreApp extends OsApp {

    /**
     * Grid geometry: each row is ROW_H tall and holds two COL_W-wide cells, and ROWS rows are
     * visible at once.
     */
    private static final int ROW_H = 13;
    private static final int COL_W = 119;
    private static final int ROWS = 5;

    /**
     * Static, so every instance shares the selected tab, while scroll belongs to the instance and
     * starts at 0.
     */
    private static int category; // browsing state survives closing the window
    private int scroll;

    private boolean online;
    /**
     * Stays -1 until the server reports free space; while it is negative, render hides the free
     * label and the room check does not block any get button.
     */
    private int free = -1;
    private final List<String> installed = new ArrayList<>();

    /**
     * Id of the app being downloaded, or null when idle; render disables get and remove while it
     * is set, so only one download runs.
     */
    private String downloading;
    private int progress, total;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.store");
    }

    @Override
    public void opened() {
        request("store_list");
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "store_list" -> {
                online = data.getBoolean("online");
                free = data.getInt("free");
                installed.clear();
                for (Tag t : data.getList("installed", 8)) installed.add(t.getAsString());
            }
            case "store_install", "store_remove" -> toastAnswer(data);
        }
    }

    @Override
    public void tick() {
        if (downloading == null) return;
        // Signal is checked on each tick of a download, so a single tick without signal cancels it
        // and nothing is sent to the server.
        if (menu.signal() <= 0) {
            toast(Component.translatable("os.laptopmod.store.lost"), false);
            downloading = null;
        } else if (++progress >= total) {
            CompoundTag t = new CompoundTag();
            t.putString("app", downloading);
            request("store_install", t);
            downloading = null;
        }
    }

    /**
     * Filters the shell's apps to store entries in the current category, keeping the shell's
     * order; the list is recomputed on every call.
     */
    private List<OsShell.AppInfo> storeApps() {
        List<OsShell.AppInfo> out = new ArrayList<>();
        String cat = AppCatalog.CATEGORIES.get(category);
        for (OsShell.AppInfo a : shell.apps()) {
            if (AppCatalog.STORE.containsKey(a.id()) && AppCatalog.inCategory(a.id(), cat)) {
                out.add(a);
            }
        }
        return out;
    }

    private int maxScroll() {
        // Rows round up for an odd count: 13 apps make 7 rows, so with 5 visible the scroll limit
        // is 2.
        return Math.max(0, (storeApps().size() + 1) / 2 - ROWS);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Moves one row per notch, with a positive delta scrolling up, clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        boolean net = menu.signal() > 0;
        fit(g, net
                        ? Component.translatable("os.laptopmod.store.online", menu.mbps())
                        : Component.translatable("os.laptopmod.store.offline"),
                x, y, 140, net ? 0xFF55DD77 : 0xFFFF7070);
        if (free >= 0) {
            Component f = Component.translatable("os.laptopmod.store.free", free);
            fit(g, f, x + w - Math.min(100, font.width(f)), y, 100, 0xFF9AA0AA);
        }

        // Categories.
        int tw = (w - 2) / AppCatalog.CATEGORIES.size();
        // Tabs split the width evenly; the selected tab is drawn as a filled label rather than a
        // button, so clicking it again does nothing.
        for (int c = 0; c < AppCatalog.CATEGORIES.size(); c++) {
            Component label = Component.translatable("os.laptopmod.store.cat." + AppCatalog.CATEGORIES.get(c));
            int bx = x + c * tw;
            if (c == category) {
                g.fill(bx, y + 11, bx + tw - 2, y + 22, 0xFF4A9AE0);
                fit(g, label, bx + Math.max(1, (tw - 2 - font.width(label)) / 2), y + 13, tw - 4, 0xFFE6E6E6);
            } else {
                button(g, "cat:" + c, bx, y + 11, tw - 2, 11, label, mx, my);
            }
        }

        // App grid.
        List<OsShell.AppInfo> apps = storeApps();
        // Re-clamped each frame, because the list can shrink after a tab change or a store_list
        // reply.
        scroll = Math.min(scroll, maxScroll());
        // Draws only the visible rows: with scroll 1 it covers indices 2 through 11, where i % 2
        // picks the column and i / 2 - scroll the visible row.
        for (int i = scroll * 2; i < Math.min(apps.size(), (scroll + ROWS) * 2); i++) {
            OsShell.AppInfo a = apps.get(i);
            int rx = x + (i % 2) * (COL_W + 2);
            int ry = y + 25 + (i / 2 - scroll) * ROW_H;
            boolean has = installed.contains(a.id());
            g.fill(rx, ry, rx + COL_W, ry + ROW_H - 1, has ? 0x3055DD77 : 0x40FFFFFF);
            g.blit(a.icon(), rx + 1, ry + 1, 0.0F, 0.0F, 10, 10, 16, 16);
            // Names of apps that need a higher GPU tier than the device are greyed.
            fit(g, a.name(), rx + 13, ry + 2, 54, a.minGpu() > menu.gpuTier() ? 0xFF9AA0AA : 0xFFE6E6E6);
            small(g, Component.translatable("os.laptopmod.store.size", AppCatalog.size(a.id())),
                    rx + 69, ry + 3, 0xFF9AA0AA, 0.6f);

            int bx = rx + COL_W - 34;
            if (a.id().equals(downloading)) {
                bar(g, bx + 1, ry + 3, 31, 5, (float) progress / Math.max(1, total), 0xFF4A9AE0);
            } else if (has) {
                button(g, "remove:" + a.id(), bx, ry + 1, 33, 10,
                        Component.translatable("os.laptopmod.store.remove"), mx, my, downloading == null);
            } else {
                // A negative free means unknown, so it does not block the get button.
                boolean room = free < 0 || free >= AppCatalog.size(a.id());
                button(g, "get:" + a.id(), bx, ry + 1, 33, 10,
                        Component.translatable("os.laptopmod.store.get"), mx, my,
                        downloading == null && net && room);
            }
        }
        // Total rows use the same rounding up as maxScroll.
        scrollBar(g, x + w - 3, y + 25, 64, scroll, ROWS, (apps.size() + 1) / 2);

        if (!net) {
            small(g, Component.translatable("os.laptopmod.store.needs_net"),
                    x, y + h - 6, 0xFF9AA0AA, 0.6f);
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.startsWith("cat:")) {
            // The tab index follows the cat: prefix; scroll resets because the new list has its
            // own length.
            category = Integer.parseInt(id.substring(4));
            scroll = 0;
        } else if (id.startsWith("get:")) {
            String app = id.substring(4);
            downloading = app;
            // total is size * 600 / mbps ticks, clamped to 10..100: size 2 at 60 mbps gives 20,
            // and size 5 at 20 mbps gives 150, which is capped at 100.
            progress = 0;
            // Faster links land faster; the bar never drops below half a second.
            total = Math.max(10, Math.min(100, AppCatalog.size(app) * 600 / Math.max(1, menu.mbps())));
        } else if (id.startsWith("remove:")) {
            CompoundTag t = new CompoundTag();
            // The app id follows the seven-character remove: prefix.
            t.putString("app", id.substring(7));
            request("store_remove", t);
        }
    }
}
