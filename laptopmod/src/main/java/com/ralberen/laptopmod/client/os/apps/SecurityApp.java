/*
 * Client-side security panel that only sends requests and draws the replies, all kept in one info
 * tag. opened and a 20-tick timer in tick both ask for "security_info", and onData replaces info
 * with each reply; replies that carry lines either fill the tools output (probe and run) or raise
 * a toast. render draws a four-button tab strip, then hands off to one renderer per tab, but only
 * once info holds "defence". Tab clicks go through setTab, which rebuilds widgets so the target
 * field exists only on the tools tab; most other clicks send a toggle computed from the current
 * info.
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
 * Security app. The server owns every decision, so this only draws and sends.
 *
 * Four tabs: status, log, tools and network.
 */
public class SecurityApp extends OsApp {
    /**
     * Row pitch in pixels; status and network rows sit at y + 17 + row * ROW.
     */
    private static final int ROW = 11;
    /**
     * Visible log rows; this also sets the log panel height, LOG_ROWS * 11 + 4.
     */
    private static final int LOG_ROWS = 7;
    /**
     * Most output lines drawn on the tools tab, and the line cap of the wrapped hint.
     */
    private static final int OUT_ROWS = 5;

    private enum Tab { STATUS, LOG, TOOLS, NET }
    /**
     * Constant order matches the tabs array in render and the index in "tab:" ids, which clicked
     * maps back through Tab.values().
     */
    private Tab tab = Tab.STATUS;

    /**
     * Starts empty, so render shows the loading line until a reply with "defence" arrives.
     */
    private CompoundTag info = new CompoundTag();
    /**
     * Result of the last probe or run: clicked sets it to a single "working" line, and onData
     * replaces it when the reply comes.
     */
    private final List<Component> output = new ArrayList<>();

    /**
     * Held outside the edit box so the text survives tab switches; init refills the box from it.
     */
    private String target = "";
    private String payload = "copy";
    /**
     * First visible log row; renderLog clamps it before use.
     */
    private int scroll;
    private int timer;

    @Override public Component title() {return Component.translatable("os.laptopmod.app.security");}

    @Override
    public void opened() {request("security_info");}

    /** Refresh the statuses once a second. */
    @Override
    public void tick() {
        // The counter reaches 20 on every twentieth tick, sends, and resets, so statuses are
        // re-asked at that pace.
        if (++timer >= 20) { timer = 0; request("security_info"); }
    }

    @Override
    public void init() {
        // Only the tools tab owns a text field. Tabs rebuild on every click, so fields stop living elsewhere.
        if (tab != Tab.TOOLS) return;
        EditBox box = widget(new EditBox(font, x + 2, y + 16, 118, 12, Component.translatable("os.laptopmod.security.target")));
        box.setMaxLength(40);
        // Host names and addresses only.
        box.setFilter(t -> t.matches("[a-zA-Z0-9.-]*"));
        box.setHint(Component.translatable("os.laptopmod.security.target"));
        box.setValue(target);
        // Keeps target in sync so probe and run read it without touching the widget.
        box.setResponder(t -> target = t);
    }

    /**
     * Widgets are closed before init so only the new tab's field exists; scroll resets so the new
     * tab starts at the top.
     */
    private void setTab(Tab t) {
        tab = t;
        scroll = 0;
        shell.closeAppWidgets();
        init();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (!action.equals("security_info")) return;
        // Every reply replaces info whole, including replies to a toggle, so the panel shows the
        // new state without waiting for the timer.
        info = data;
        // Replies without lines only update the panel.
        if (!data.contains("lines")) return;

        List<Component> got = new ArrayList<>();
        for (Tag t : data.getList("lines", Tag.TAG_STRING)) got.add(shell.parse(t.getAsString()));
        String from = data.getString("action");
        // Probe and run results replace the output pane; any other action toasts only its last
        // line, with "ok" passed alongside.
        if (from.equals("security_probe") || from.equals("security_run")) { output.clear(); output.addAll(got); }
        else if (!got.isEmpty()) toast(got.get(got.size() - 1), data.getBoolean("ok"));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Tab strip across the top, with the open tab underlined.
        String[] tabs = {"status", "log", "tools", "net"};
        // Example: w = 240 gives tw = 60; each tab is 58 wide with a 2-pixel gap, and the
        // underline spans the same 58.
        int tw = w / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            button(g, "tab:" + i, x + i * tw, y, tw - 2, 12,
                    Component.translatable("os.laptopmod.security.tab." + tabs[i]), mx, my);
            if (tab.ordinal() == i) g.fill(x + i * tw, y + 12, x + i * tw + tw - 2, y + 13, ACCENT);
        }

        // "defence" marks that a full reply has arrived; before that no tab content is drawn.
        if (!info.contains("defence")) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.security.loading"),
                    x + w / 2, y + 40, -6643542);
            return;
        }
        switch (tab) {
            case STATUS -> renderStatus(g, mx, my);
            case LOG -> renderLog(g, mx, my);
            case TOOLS -> renderTools(g, mx, my);
            case NET -> renderNet(g, mx, my);
        }
    }

    /** The VPN, the key pairing and the honeypot. Each service gets a block, so a row's button always sits next to
     *  what it drives. */
    private void renderNet(GuiGraphics g, int mx, int my) {
        int vx = x + 86;                    // values share a column so a row never drifts under two labels
        // Buttons are 46 wide at w - 50, leaving a 4-pixel right margin.
        int bx = x + w - 50;
        boolean vpn = info.getBoolean("vpn");
        label(g, 0, "vpn");
        text(g, key(vpn ? "on" : "off"), vx, y + 17, vpn ? GOOD : -6643542);
        // The trailing flag is true while the VPN is on or info reports online, so turning off
        // does not depend on being online.
        button(g, "vpn", bx, y + 16, 46, 10, key(vpn ? "turn_off" : "turn_on"), mx, my, vpn || info.getBoolean("online"));
        // Shows the VPN address while on and the laptop's own address while off.
        small(g, key(vpn ? "vpn_shown" : "vpn_hint", vpn ? info.getString("vpnIp") : info.getString("ip")),
                x + 8, y + 18 + ROW, -6643542, 0.7F, w - 16);

        boolean bound = info.getBoolean("key");
        label(g, 2, "key");
        text(g, key(bound ? "key_bound_short" : "off"), vx, y + 17 + ROW * 2, bound ? GOOD : -6643542);
        // Binding needs at least one blank key reported in "blankKeys"; unbinding does not.
        button(g, "key", bx, y + 16 + ROW * 2, 46, 10, key(bound ? "unbind" : "bind"), mx, my,
                bound || info.getInt("blankKeys") > 0);
        small(g, key(bound ? "key_hint_bound" : "key_hint", info.getInt("blankKeys")),
                x + 8, y + 18 + ROW * 3, -6643542, 0.7F, w - 16);

        boolean hp = info.getBoolean("honeypot");
        label(g, 4, "honeypot");
        text(g, key(hp ? "on" : "off"), vx, y + 17 + ROW * 4, hp ? WARN : -6643542);
        button(g, "hp", bx, y + 16 + ROW * 4, 46, 10, key(hp ? "turn_off" : "turn_on"), mx, my, hp || info.getBoolean("server"));
        // Without "server" the hint explains the honeypot requirement instead, wrapped to at most
        // three lines.
        wrap(g, key(info.getBoolean("server") ? "honeypot_hint" : "honeypot_server"),
                x + 8, y + 18 + ROW * 5, w - 16, -6643542, 3);
    }

    /**
     * Extra args become translation arguments, as in key("score", def, power).
     */
    private Component key(String k, Object... args) {return Component.translatable("os.laptopmod.security." + k, args);}

    /** One row's left label -- every row shares the left edge and a value column, so nothing needs pixel-matching. */
    private void label(GuiGraphics g, int row, String k) {text(g, key(k), x + 4, y + 17 + row * ROW, -6643542);}

    private void renderStatus(GuiGraphics g, int mx, int my) {
        int vx = x + 86;                    // values share a column so a row never drifts under two labels
        int def = info.getInt("defence");
        label(g, 0, "defence");
        text(g, key("score", def, info.getInt("power")), vx, y + 17,
                def >= 8 ? GOOD : def >= 4 ? WARN : BAD);

        boolean fw = info.getBoolean("firewall");
        label(g, 1, "firewall");
        text(g, key(fw ? "on" : "off"), vx, y + 17 + ROW, fw ? GOOD : BAD);
        button(g, "fw", x + w - 50, y + 16 + ROW, 46, 10, key(fw ? "turn_off" : "turn_on"), mx, my);
        // The hardware hint is clipped to the column so it does not run into the button.
        small(g, key("hardware", key("fw_mode." + info.getInt("hardware"))), vx + 26, y + 18 + ROW, -6643542, 0.7F, x + w - 54 - (vx + 26));

        boolean enc = info.getBoolean("encrypted");
        label(g, 2, "encryption");
        text(g, key(enc ? "on" : "off"), vx, y + 17 + ROW * 2, enc ? GOOD : -6643542);
        button(g, "enc", x + w - 50, y + 16 + ROW * 2, 46, 10, key(enc ? "turn_off" : "turn_on"), mx, my,
                enc || info.getBoolean("password"));
        // The hint shows only when encryption is off and no password is set, the case where the
        // button's flag is false.
        if (!enc && !info.getBoolean("password"))
            small(g, key("encrypt_needs_password"), vx + 26, y + 18 + ROW * 2, -6643542, 0.6F, x + w - 54 - (vx + 26));

        long day = info.getLong("avDay");
        long age = info.getLong("today") - day;
        label(g, 3, "antivirus");
        // A negative avDay means never updated; otherwise "fresh" picks the fresh or old wording,
        // each given the age today - avDay.
        Component av = day < 0 ? key("av_never")
                : info.getBoolean("fresh") ? key("av_fresh", age) : key("av_old", age);
        text(g, av, vx, y + 17 + ROW * 3, day < 0 ? BAD : info.getBoolean("fresh") ? GOOD : WARN);
        button(g, "update", x + w - 50, y + 16 + ROW * 3, 46, 10, key("update"), mx, my, info.getBoolean("online"));

        ListTag mal = info.getList("malware", Tag.TAG_STRING);
        label(g, 4, "malware");
        long until = info.getLong("scanUntil");
        long now = info.getLong("now");
        long from = info.getLong("scanFrom");
        if (until > now) {
            // Progress is (now - from) / (until - from); from 100, until 200, now 150 gives 0.5,
            // and until <= from yields 0 instead of dividing by zero.
            float f = until <= from ? 0 : (float) (now - from) / (until - from);
            bar(g, vx, y + 18 + ROW * 4, x + w - 8 - vx, 6, f, ACCENT);
        } else {
            text(g, mal.isEmpty() ? key("clean") : key("found", mal.size()),
                    vx, y + 17 + ROW * 4, mal.isEmpty() ? GOOD : BAD);
            button(g, "scan", x + w - 50, y + 16 + ROW * 4, 46, 10, key("scan"), mx, my);
        }
        // What the scan found, with a hint for each.
        int ly = y + 17 + ROW * 5;
        // Rows step 10 pixels and stop before the panel's bottom edge, so long lists are cut
        // rather than overflowing.
        for (int i = 0; i < mal.size() && ly < y + h - 8; i++, ly += 10) {
            String id = mal.getString(i);
            text(g, Component.literal("• ").append(key("malware." + id)), x + 8, ly, BAD);
            small(g, key("malware_hint." + id), x + 90, ly + 1, -6643542, 0.7F);
        }
    }

    private void renderLog(GuiGraphics g, int mx, int my) {
        ListTag log = info.getList("log", Tag.TAG_COMPOUND);
        int top = y + 16;
        g.fill(x, top, x + w, top + LOG_ROWS * 11 + 4, 0xC0101218);
        if (log.isEmpty()) g.drawCenteredString(font, key("log_empty"), x + w / 2, top + 30, -6643542);

        // Clamps to 0..size - LOG_ROWS, since mouseScrolled only bounds from below; 10 entries
        // allow scroll 0 to 3, and 7 or fewer force 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, log.size() - LOG_ROWS)));
        for (int r = 0; r < LOG_ROWS && scroll + r < log.size(); r++)
            fit(g, SecurityOs.logLine(log.getCompound(scroll + r)), x + 3, top + 3 + r * 11, w - 10, -1644826);
        scrollBar(g, x + w - 3, top, LOG_ROWS * 11, scroll, LOG_ROWS, log.size());

        // Clearing is offered only when the log has entries.
        button(g, "clear", x + w - 60, y + h - 12, 58, 11, key("clear_log"), mx, my, !log.isEmpty());
    }

    private void renderTools(GuiGraphics g, int mx, int my) {
        // Probe and run are enabled only when the target has a non-blank character.
        boolean ready = !target.isBlank();
        button(g, "probe", x + 124, y + 16, 56, 12, key("probe"), mx, my, ready);

        long cd = info.getLong("cooldown");
        button(g, "run", x + 184, y + 16, 58, 12,
                cd > 0 ? key("wait", (cd + 19) / 20) : key("run"), mx, my, ready && cd <= 0);

        // Payload buttons split the width evenly; leftover pixels from the division stay blank.
        int bw = (w - 4) / SecurityOs.PAYLOADS.size();
        for (int i = 0; i < SecurityOs.PAYLOADS.size(); i++) {
            String p = SecurityOs.PAYLOADS.get(i);
            int bx = x + 2 + i * bw;
            button(g, "pay:" + p, bx, y + 31, bw - 2, 11, key("payload." + p), mx, my);
            if (p.equals(payload)) g.fill(bx, y + 42, bx + bw - 2, y + 43, ACCENT);
        }

        int top = y + 46;
        g.fill(x, top, x + w, y + h, 0xC0101218);
        if (output.isEmpty()) {
            // With no output yet, the pane shows a hint carrying the laptop's own address.
            wrap(g, key("tools_hint", info.getString("ip")), x + 4, top + 4, w - 8, -6643542, OUT_ROWS);
            return;
        }

        for (int i = 0; i < output.size() && i < OUT_ROWS; i++)
            fit(g, output.get(i), x + 3, top + 3 + i * 11, w - 6, -1644826);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        // The index after "tab:" picks the tab, and fresh info is asked at once so the new tab is
        // not stale.
        if (id.startsWith("tab:")) { setTab(Tab.values()[Integer.parseInt(id.substring(4))]); request("security_info"); return; }
        if (id.startsWith("pay:")) { payload = id.substring(4); return; }

        CompoundTag t = new CompoundTag();
        switch (id) {
            // Each toggle sends the opposite of the state info reports; the server decides, and
            // the next info reply redraws the row.
            case "fw" -> { t.putBoolean("on", !info.getBoolean("firewall")); request("security_firewall", t); }
            case "enc" -> { t.putBoolean("on", !info.getBoolean("encrypted")); request("security_encrypt", t); }
            case "update" -> request("security_update");
            case "vpn" -> { t.putBoolean("on", !info.getBoolean("vpn")); request("security_vpn", t); }
            case "key" -> { t.putBoolean("on", !info.getBoolean("key")); request("security_key", t); }
            case "hp" -> { t.putBoolean("on", !info.getBoolean("honeypot")); request("security_honeypot", t); }
            case "scan" -> request("security_scan");
            case "clear" -> request("security_clearlog");
            case "probe", "run" -> {
                // The target is trimmed before sending, and the output pane shows the working line
                // until the reply replaces it.
                t.putString("target", target.trim());
                t.putString("payload", payload);
                output.clear();
                output.add(key("working"));
                request(id.equals("probe") ? "security_probe" : "security_run", t);
            }
            default -> {}
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (tab != Tab.LOG) return false;
        // One wheel step moves one row; a positive delta moves toward the top, floored at 0, with
        // the upper bound applied in renderLog.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
