/*
 * Lists the computers the server reports and lets the player open one. opened and the refresh
 * button send a "cloud_list" request. onData replaces the list with the reply's "computers"
 * compounds and marks it loaded, while a "cloud_open" reply goes to toastAnswer. render draws ROWS
 * rows starting at scroll and registers each as a "row:<index>" area, so clicked can store the
 * selection. The open button is enabled only for a running, non-busy selection, and it sends that
 * entry's "pos".
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.item.LaptopStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Cloud: lists the computers the server reports with their link, storage
 *  fill and state, and opens the selected one. */
public class CloudApp extends OsApp {
    /**
     * ROW is the row height in pixels and ROWS the number of visible rows, so the list panel is 6
     * × 14 = 84 pixels tall.
     */
    private static final int ROW = 14;
    private static final int ROWS = 6;

    private final List<CompoundTag> computers = new ArrayList<>();
    private int scroll;
    /**
     * -1 means nothing is selected; a reload does not clear the index, so every read checks it
     * against the current list size.
     */
    private int selected = -1;
    private boolean loaded;

    @Override public Component title() { return Component.translatable("os.laptopmod.app.cloud"); }

    @Override public void opened() { request("cloud_list"); }

    @Override public void onData(String action, CompoundTag data) {
        if (action.equals("cloud_list")) {
            // loaded separates "no reply yet" from "a reply with no computers", and only the
            // second case shows a message.
            loaded = true;
            computers.clear();
            for (Tag e : data.getList("computers", Tag.TAG_COMPOUND)) computers.add((CompoundTag) e);
        } else if (action.equals("cloud_open")) {
            toastAnswer(data);
        }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        button(g, "refresh", x, y, 54, 12, Component.translatable("os.laptopmod.refresh"), mx, my);
        CompoundTag sel = selected >= 0 && selected < computers.size() ? computers.get(selected) : null;
        boolean can = sel != null && sel.getBoolean("running") && !sel.getBoolean("busy");
        button(g, "open", x + 56, y, 54, 12, Component.translatable("os.laptopmod.cloud.open"), mx, my, can);
        boolean online = menu.signal() > 0;
        fit(g, Component.translatable(online ? "os.laptopmod.cloud.online" : "os.laptopmod.cloud.local"),
                x + 114, y + 2, w - 116, online ? 0xFF55DD77 : 0xFF9AA0AA);

        int ly = y + 15;
        g.fill(x, ly, x + w, ly + ROWS * ROW, 0xC0101218);
        // Before the first reply the panel stays blank rather than claiming there are no
        // computers.
        if (loaded && computers.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.cloud.none"), x + 6, ly + 20, w - 12, 0xFF9AA0AA, 5);
        }
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= computers.size()) break;
            CompoundTag c = computers.get(i);
            int ry = ly + r * ROW;
            if (i == selected) g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
            else if (inside(mx, my, x, ry, w - 4, ROW)) g.fill(x, ry, x + w - 4, ry + ROW, 0x14FFFFFF);

            // Link badge.
            String via = c.getString("via");
            int viaColor = via.equals("internet") ? 0xFFB070F0 : via.equals("modem")
                    ? 0xFFF0C040 : 0xFF4A9AE0;
            // Masking with 0x60FFFFFF keeps the colour channels and cuts alpha to at most 0x60,
            // e.g. 0xFFB070F0 becomes the translucent 0x60B070F0.
            g.fill(x + 2, ry + 2, x + 34, ry + ROW - 2, viaColor & 0x60FFFFFF);
            small(g, Component.translatable("os.laptopmod.cloud.via." + via), x + 4, ry + 4, 0xFFFFFFFF, 0.6F);

            fit(g, Component.literal(c.getString("name")), x + 38, ry + 3, 92,
                    c.getBoolean("running") ? 0xFFE6E6E6 : 0xFF9AA0AA);
            int pct = LaptopStorage.fillPercent(c.getInt("used"), c.getInt("capacity"));
            bar(g, x + 134, ry + 5, 50, 4, pct / 100f, pct >= 95 ? 0xFFFF7070 : pct >= 75 ? 0xFFF0C040 : 0xFF4A9AE0);
            // Busy wins over off, and off over locked; only a running, idle, unlocked computer
            // shows its fill percentage.
            Component state = c.getBoolean("busy") ? Component.translatable("os.laptopmod.cloud.busy_short")
                    : !c.getBoolean("running") ? Component.translatable("os.laptopmod.cloud.off")
                    : c.getBoolean("locked") ? Component.translatable("os.laptopmod.cloud.locked")
                    : Component.literal(pct + "%");
            // The colour uses the same running-and-not-busy test that enables the open button.
            fit(g, state, x + 190, ry + 3, w - 196,
                    c.getBoolean("running") && !c.getBoolean("busy") ? 0xFFE6E6E6 : 0xFFFF7070);
            // The id holds the absolute list index i, not the visible row r, so the selection
            // stays right while scrolled.
            area("row:" + i, x, ry, w - 4, ROW);
        }
        scrollBar(g, x + w - 3, ly, ROWS * ROW, scroll, ROWS, computers.size());
    }

    @Override protected void clicked(String id, int mouseButton) {
        if (id.equals("refresh")) {
            request("cloud_list");
        } else if (id.equals("open")) {
            // This guards against a selection left over from a longer list after a refresh.
            if (selected < 0 || selected >= computers.size()) return;
            CompoundTag t = new CompoundTag();
            t.putLong("pos", computers.get(selected).getLong("pos"));
            request("cloud_open", t);
        } else if (id.startsWith("row:")) {
            // For example "row:3" yields 3, the index written by area in render.
            selected = Integer.parseInt(id.substring(4));
        }
    }

    @Override public boolean mouseScrolled(double mx, double my, double delta) {
        // Each wheel step moves one row against the sign of delta and is clamped to 0..size-ROWS;
        // with 10 computers scroll stays within 0..4, and with 6 or fewer it stays 0.
        scroll = Math.max(0, Math.min(Math.max(0, computers.size() - ROWS), scroll - (int) Math.signum(delta)));
        return true;
    }
}
