/*
 * Shows the shell's open apps with End buttons and, from "tasks_info" replies, meters for power,
 * heat and storage, a scrollable installed-app list and any active malware. The data is requested
 * on open, again on resume, and every POLL_TICKS calls of tick. onData keeps the whole reply as
 * info and copies its app and malware lists. Until the first usable reply arrives, render shows
 * only the open apps and a loading label.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.client.os.OsShell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Task manager. Power draw vs the supply, GPU heat vs the cooling capacity, storage, the open
 * apps (each closeable), the installed-app list, and any active malware. Polled from the server.
 */
public class TasksApp extends OsApp {

    /**
     * Number of tick calls between refresh requests.
     */
    private static final int POLL_TICKS = 40;

    private CompoundTag info;
    private final List<CompoundTag> apps = new ArrayList<>();
    private final List<CompoundTag> malware = new ArrayList<>();
    private int poll;
    private int scroll;

    @Override public Component title() { return Component.translatable("os.laptopmod.app.tasks"); }

    @Override public void opened() { request("tasks_info"); }
    /**
     * Resuming asks for fresh data at once instead of waiting out the poll counter, which keeps
     * counting.
     */
    @Override public void resumed() { opened(); }

    @Override
    public void tick() {
        if (++poll >= POLL_TICKS) {
            poll = 0;
            request("tasks_info");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        // Replies without a "watts" entry are ignored, so the previous info stays on screen.
        if (!action.equals("tasks_info") || !data.contains("watts")) return;
        info = data;
        apps.clear();
        for (var t : data.getList("apps", Tag.TAG_COMPOUND)) apps.add((CompoundTag) t);
        malware.clear();
        for (var t : data.getList("malware", Tag.TAG_COMPOUND)) malware.add((CompoundTag) t);
    }

    private void meter(GuiGraphics g, int my, Component label, int value, int max, String unit) {
        // The fill fraction is clamped to 1 and is 0 when max is zero or less. Colours switch
        // above 0.7 and above 0.9: 450 of 500 W is exactly 0.9 and so still shows WARN.
        float f = max <= 0 ? 0f : Math.min(1f, value / (float) max);
        text(g, label, x, my, 0xFF9AA0AA);
        bar(g, x + 52, my + 1, 70, 6, f, f > 0.9f ? BAD : f > 0.7f ? WARN : GOOD);
        // The caption shows the raw numbers, so an overload such as 600 / 500 W is visible even
        // though the bar is full.
        small(g, Component.literal(value + " / " + max + " " + unit), x + 52, my + 8, 0xFFE6E6E6, 0.7f);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Open apps (left). "tasks" itself is shown but not closable from here.
        text(g, Component.translatable("os.laptopmod.tasks.open"), x, y, 0xFFE6E6E6);
        List<OsShell.AppInfo> open = shell.openApps();
        for (int i = 0; i < open.size(); i++) {
            int ry = y + 11 + i * 12;
            OsShell.AppInfo a = open.get(i);
            g.blit(a.icon(), x, ry, 10, 10, 0, 0, 16, 16, 16, 16);
            fit(g, a.name(), x + 12, ry + 1, 60, 0xFFE6E6E6);
            if (!a.id().equals("tasks"))
                button(g, "end:" + a.id(), x + 74, ry, 46, 11, Component.translatable("os.laptopmod.tasks.end"), mx, my);
        }

        if (info == null) {
            text(g, Component.translatable("os.laptopmod.loading"), x + 128, y, 0xFF9AA0AA);
            return;
        }

        // Meters (left, under the open apps).
        int my0 = y + 11 + Math.max(1, open.size()) * 12 + 4;
        meter(g, my0, Component.translatable("os.laptopmod.tasks.power"), info.getInt("watts"), info.getInt("psu"), "W");
        // The heat meter is skipped when both heat and cooling are zero; storage keeps its fixed
        // offset, leaving that slot blank.
        if (info.getInt("cooling") > 0 || info.getInt("heat") > 0)
            meter(g, my0 + 17, Component.translatable("os.laptopmod.tasks.heat"), info.getInt("heat"),
                    info.getInt("cooling"), "W");
        meter(g, my0 + 34, Component.translatable("os.laptopmod.tasks.storage"), info.getInt("used"),
                info.getInt("capacity"), "");

        // Installed apps (right)
        int ax = x + 128;
        int aw = w - 128;
        text(g, Component.translatable("os.laptopmod.tasks.installed", info.getInt("appSpace")), ax, y, 0xFFE6E6E6);
        // The list shrinks from 8 to 5 rows when malware is present, to make room for the malware
        // block beneath it.
        int rows = malware.isEmpty() ? 8 : 5;
        // mouseScrolled only bounds scroll below, so it is clamped here; 12 apps in 8 rows allow a
        // scroll of 4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, apps.size() - rows)));
        g.fill(ax, y + 10, x + w, y + 11 + rows * 10, 0xC0101018);
        for (int r = 0; r < rows && scroll + r < apps.size(); r++) {
            CompoundTag a = apps.get(scroll + r);
            int ry = y + 11 + r * 10;
            fit(g, Component.translatable("os.laptopmod.app." + a.getString("id")), ax + 2, ry + 1, aw - 34, 0xFFE6E6E6);
            small(g, Component.literal(String.valueOf(a.getInt("size"))), x + w - 22, ry + 2, 0xFF9AA0AA, 0.8f);
        }
        scrollBar(g, x + w - 3, y + 10, rows * 10, scroll, rows, apps.size());

        if (!malware.isEmpty()) {
            // The malware header counts every entry, but at most three kinds are listed under it.
            int ry = y + 14 + rows * 10;
            text(g, Component.translatable("os.laptopmod.tasks.malware", malware.size()), ax, ry, BAD);
            for (int i = 0; i < malware.size() && i < 3; i++)
                fit(g, Component.translatable("os.laptopmod.security.malware." + malware.get(i).getString("kind")),
                        ax + 4, ry + 10 + i * 9, aw - 6, BAD);
            wrap(g, Component.translatable("os.laptopmod.tasks.malware_hint"), ax, y + h - 18, aw, 0xFF9AA0AA, 2);
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.startsWith("end:")) shell.closeApp(id.substring(4));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Only the right-hand installed list scrolls; returning false elsewhere leaves the event
        // unhandled.
        if (mx < x + 128) return false;
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
