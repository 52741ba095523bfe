/*
 * Security panel that reads a single "security_info" tag, requested on open and every 20 ticks,
 * and draws it as the tab chosen in render. Buttons handled in clicked send separate requests for
 * firewall, encryption, base updates, scans, log clearing, probe and run. onData accepts only
 * "security_info" replies and stores each in info; when a reply carries "lines", its "action"
 * field decides whether they replace the tools output or become a toast. setTab closes widgets and
 * reruns init, so the target box exists only on the tools tab.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.security.SecurityOs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Статус | Лог | Инструменты: рейтинг защиты, файрвол, шифрование, антивирусные базы, сканирование,
 * зонд и полезные нагрузки.
 */
public class SecurityApp extends OsApp {
    private static final int ROW = 11;
    private static final int LOG_ROWS = 7;
    private static final int OUT_ROWS = 5;

    private enum Tab { STATUS, LOG, TOOLS }

    private Tab tab = Tab.STATUS;
    private CompoundTag info = new CompoundTag();
    /**
     * Lines shown on the tools tab; set to a "working" placeholder on probe or run, replaced by
     * the matching reply, and kept across tab switches.
     */
    private final List<Component> output = new ArrayList<>();
    private String target = "";
    /**
     * Payload id sent with probe and run; it starts as "copy" and changes through the "pay:"
     * buttons.
     */
    private String payload = "copy";
    private int scroll;
    private int timer;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.security");
    }

    @Override
    public void opened() {
        request("security_info");
    }

    @Override
    public void tick() {
        timer++;
        // Polls every 20 ticks, so the scan bar and cooldown label advance while the app is open.
        if (timer >= 20) {
            timer = 0;
            request("security_info");
        }
    }

    @Override
    public void init() {
        if (tab != Tab.TOOLS) {
            return;
        }
        EditBox box = widget(new EditBox(font, x + 2, y + 16, 118, 12,
                Component.translatable("os.laptopmod.security.target")));
        box.setMaxLength(40);
        // The same hostname-style filter as the network app, with up to 40 characters.
        box.setFilter(s -> s.matches("[a-zA-Z0-9.-]*"));
        box.setHint(Component.translatable("os.laptopmod.security.target"));
        box.setValue(target);
        box.setResponder(s -> target = s);
    }

    private void setTab(Tab t) {
        tab = t;
        scroll = 0;
        shell.closeAppWidgets();
        init();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (!action.equals("security_info")) {
            return;
        }
        info = data;
        // info is updated before this check, so status refreshes even when a reply has no lines.
        if (!data.contains("lines")) {
            return;
        }
        List<Component> got = new ArrayList<>();
        for (Tag t : data.getList("lines", Tag.TAG_STRING)) {
            got.add(shell.parse(t.getAsString()));
        }
        String from = data.getString("action");
        // Probe and run replies replace the output wholesale; other replies toast only their last
        // line, coloured by "ok", and an empty list shows nothing.
        if (from.equals("security_probe") || from.equals("security_run")) {
            output.clear();
            output.addAll(got);
        } else if (!got.isEmpty()) {
            toast(got.get(got.size() - 1), data.getBoolean("ok"));
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        String[] tabs = {"status", "log", "tools"};
        for (int i = 0; i < tabs.length; i++) {
            button(g, "tab:" + i, x + i * 62, y, 60, 12,
                    Component.translatable("os.laptopmod.security.tab." + tabs[i]),
                    mx, my);
            if (tab.ordinal() == i) {
                g.fill(x + i * 62, y + 12, x + i * 62 + 60, y + 13, 0xFF4A9AE0);
            }
        }

        // The presence of "defence" marks that a reply has arrived.
        if (!info.contains("defence")) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.security.loading"),
                    x + w / 2, y + 40, 0xFF9AA0AA);
            return;
        }
        switch (tab) {
            case STATUS -> renderStatus(g, mx, my);
            case LOG -> renderLog(g, mx, my);
            case TOOLS -> renderTools(g, mx, my);
        }
    }

    /**
     * Builds keys in the security namespace with optional format arguments, for both labels and
     * values.
     */
    private Component key(String k, Object... args) {
        return Component.translatable("os.laptopmod.security." + k, args);
    }

    private void label(GuiGraphics g, int row, String k) {
        text(g, key(k), x + 4, y + 17 + row * ROW, 0xFF9AA0AA);
    }

    private void renderStatus(GuiGraphics g, int mx, int my) {
        int vx = x + 86;
        int def = info.getInt("defence");
        // --- Рейтинг защиты ----------------------------------------------------------------
        label(g, 0, "defence");
        // Score colour comes from defence: 8 and up green, 4 to 7 amber, lower red; for example, 5
        // is amber.
        text(g, key("score", def, info.getInt("power")), vx, y + 17,
                def >= 8 ? 0xFF55DD77 : def >= 4 ? 0xFFF0C040 : 0xFFFF7070);
        // --- Файрвол -----------------------------------------------------------------------
        boolean fw = info.getBoolean("firewall");
        label(g, 1, "firewall");
        text(g, key(fw ? "on" : "off"), vx, y + 17 + ROW, fw ? 0xFF55DD77 : 0xFFFF7070);
        button(g, "fw", x + w - 50, y + 16 + ROW, 46, 10,
                key(fw ? "turn_off" : "turn_on"), mx, my);
        // The hardware firewall mode is drawn small, limited to the width left before the toggle
        // button.
        small(g, key("hardware", key("fw_mode." + info.getInt("hardware"))),
                vx + 26, y + 18 + ROW, 0xFF9AA0AA, 0.7f, x + w - 54 - (vx + 26));
        // --- Шифрование --------------------------------------------------------------------
        boolean enc = info.getBoolean("encrypted");
        label(g, 2, "encryption");
        text(g, key(enc ? "on" : "off"), vx, y + 17 + 2 * ROW, enc ? 0xFF55DD77 : 0xFF9AA0AA);
        // The encryption toggle is enabled when encryption is already on, so it can be turned off,
        // or when a password exists; otherwise a hint is drawn.
        button(g, "enc", x + w - 50, y + 16 + 2 * ROW, 46, 10,
                key(enc ? "turn_off" : "turn_on"), mx, my,
                enc || info.getBoolean("password"));
        if (!enc && !info.getBoolean("password")) {
            small(g, key("encrypt_needs_password"), vx + 26, y + 18 + 2 * ROW,
                    0xFF9AA0AA, 0.6f, x + w - 54 - (vx + 26));
        }
        // --- Базы антивируса ---------------------------------------------------------------
        long day = info.getLong("avDay");
        // Age is today minus avDay; a negative avDay means never updated and is checked before age
        // is used.
        long age = info.getLong("today") - day;
        label(g, 3, "antivirus");
        Component av = day < 0 ? key("av_never")
                : info.getBoolean("fresh") ? key("av_fresh", age) : key("av_old", age);
        text(g, av, vx, y + 17 + 3 * ROW,
                day < 0 ? 0xFFFF7070 : info.getBoolean("fresh") ? 0xFF55DD77 : 0xFFF0C040);
        button(g, "update", x + w - 50, y + 16 + 3 * ROW, 46, 10,
                key("update"), mx, my, info.getBoolean("online"));
        // --- Малварь / прогресс сканирования ----------------------------------------------
        ListTag mal = info.getList("malware", Tag.TAG_STRING);
        label(g, 4, "malware");
        long until = info.getLong("scanUntil");
        long now = info.getLong("now");
        long from = info.getLong("scanFrom");
        if (until > now) {
            // Progress fraction: with from = 100, until = 300 and now = 150 it is 50 / 200 = 0.25;
            // until <= from gives 0, which avoids dividing by zero.
            float f = until <= from ? 0f : (float) (now - from) / (until - from);
            bar(g, vx, y + 18 + 4 * ROW, x + w - 8 - vx, 6, f, 0xFF4A9AE0);
        } else {
            text(g, mal.isEmpty() ? key("clean") : key("found", mal.size()),
                    vx, y + 17 + 4 * ROW, mal.isEmpty() ? 0xFF55DD77 : 0xFFFF7070);
            // The scan button is offered only when no scan is running.
            button(g, "scan", x + w - 50, y + 16 + 4 * ROW, 46, 10, key("scan"), mx, my);
        }
        int ly = y + 17 + 5 * ROW;
        // Malware lines sit 10px apart from row 5 and stop before y + h - 8, so a long list is cut
        // off.
        for (int i = 0; i < mal.size() && ly < y + h - 8; i++, ly += 10) {
            String id = mal.getString(i);
            text(g, Component.literal("• ").append(key("malware." + id)), x + 8, ly, 0xFFFF7070);
            small(g, key("malware_hint." + id), x + 90, ly + 1, 0xFF9AA0AA, 0.7f);
        }
    }

    private void renderLog(GuiGraphics g, int mx, int my) {
        ListTag log = info.getList("log", Tag.TAG_COMPOUND);
        int top = y + 16;
        g.fill(x, top, x + w, top + LOG_ROWS * ROW + 4, 0xC0101218);
        if (log.isEmpty()) {
            g.drawCenteredString(font, key("log_empty"), x + w / 2, top + 30, 0xFF9AA0AA);
        }
        // The same clamp as the route list: 12 entries give a largest scroll of 5.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, log.size() - LOG_ROWS)));
        for (int r = 0; r < LOG_ROWS && scroll + r < log.size(); r++) {
            fit(g, SecurityOs.logLine(log.getCompound(scroll + r)), x + 3, top + 3 + r * ROW,
                    w - 10, 0xFFE6E6E6);
        }
        scrollBar(g, x + w - 3, top, LOG_ROWS * ROW, scroll, LOG_ROWS, log.size());
        button(g, "clear", x + w - 60, y + h - 12, 58, 11, key("clear_log"), mx, my, !log.isEmpty());
    }

    private void renderTools(GuiGraphics g, int mx, int my) {
        // Both actions need a non-blank target.
        boolean ready = !target.isBlank();
        button(g, "probe", x + 124, y + 16, 56, 12, key("probe"), mx, my, ready);
        long cd = info.getLong("cooldown");
        button(g, "run", x + 184, y + 16, 58, 12,
                cd > 0 ? key("wait", (cd + 19) / 20) : key("run"), mx, my, ready && cd <= 0);
        // --- Нагрузки -----------------------------------------------------------------------
        int bw = (w - 4) / SecurityOs.PAYLOADS.size();
        for (int i = 0; i < SecurityOs.PAYLOADS.size(); i++) {
            String p = SecurityOs.PAYLOADS.get(i);
            int bx = x + 2 + i * bw;
            button(g, "pay:" + p, bx, y + 31, bw - 2, 11, key("payload." + p), mx, my);
            if (p.equals(payload)) {
                g.fill(bx, y + 42, bx + bw - 2, y + 43, 0xFF4A9AE0);
            }
        }
        // --- Вывод --------------------------------------------------------------------------
        int top = y + 46;
        g.fill(x, top, x + w, y + h, 0xC0101218);
        if (output.isEmpty()) {
            // With no output yet, a hint formatted with the laptop's own "ip" is shown.
            wrap(g, key("tools_hint", info.getString("ip")), x + 4, top + 4, w - 8, 0xFF9AA0AA, 5);
            return;
        }
        // Only the first OUT_ROWS (5) lines are drawn; this tab has no scrolling.
        for (int i = 0; i < output.size() && i < OUT_ROWS; i++) {
            fit(g, output.get(i), x + 3, top + 3 + i * ROW, w - 6, 0xFFE6E6E6);
        }
    }

    @Override
    protected void clicked(String id, int button) {
        if (id.startsWith("tab:")) {
            setTab(Tab.values()[Integer.parseInt(id.substring(4))]);
            request("security_info");
            return;
        }
        if (id.startsWith("pay:")) {
            // Choosing a payload is local only; nothing is sent until probe or run.
            payload = id.substring(4);
            return;
        }
        CompoundTag t = new CompoundTag();
        switch (id) {
            case "fw" -> {
                // Sends the inverse of the state in the last reply; the label changes only when
                // the next reply arrives.
                t.putBoolean("on", !info.getBoolean("firewall"));
                request("security_firewall", t);
            }
            case "enc" -> {
                t.putBoolean("on", !info.getBoolean("encrypted"));
                request("security_encrypt", t);
            }
            case "update" -> request("security_update");
            case "scan" -> request("security_scan");
            case "clear" -> request("security_clearlog");
            case "probe", "run" -> {
                t.putString("target", target.trim());
                t.putString("payload", payload);
                // The placeholder replaces any older result while the request is pending.
                output.clear();
                output.add(key("working"));
                request(id.equals("probe") ? "security_probe" : "security_run", t);
            }
            default -> { }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Only the log tab scrolls; other tabs return false.
        if (tab != Tab.LOG) {
            return false;
        }
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
