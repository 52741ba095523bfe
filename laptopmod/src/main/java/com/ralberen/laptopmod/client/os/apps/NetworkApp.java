/*
 * Asks for "network_info" on open and every 40 ticks, keeps the latest reply in info, and renders
 * it on one of three tabs: status lines, a scrollable route hop list, or a scrollable DNS list
 * with a name field. Only the DNS tab creates a text field; setTab closes the app's widgets and
 * calls init again. Button ids steer clicked: "tab:n" switches tab and requests again, while
 * "del:name" and "add" send dns_del and dns_add. The route and DNS tabs share scroll, which resets
 * on tab change and is clamped while drawing.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Network status, the route to the gateway and DNS names, on three tabs. */
public class NetworkApp extends OsApp {

    private enum Tab { STATUS, ROUTE, DNS }

    /**
     * ROW is the line height and ROWS the hop rows shown on the route tab. The DNS tab draws 6
     * rows instead, above the name field at the bottom.
     */
    private static final int ROW = 11, ROWS = 7;

    private Tab tab = Tab.STATUS;
    private CompoundTag info = new CompoundTag();
    /**
     * timer counts ticks between polls.
     */
    private int scroll, timer;
    /**
     * Holds the field text across init calls; init puts it back with setValue, and the responder
     * keeps it updated.
     */
    private String name = "";

    @Override public Component title() { return Component.translatable("os.laptopmod.app.network"); }

    @Override
    public void opened() { request("network_info"); }

    @Override
    public void tick() {
        // 40 ticks is two seconds at the game's 20 ticks per second.
        if (++timer >= 40) { timer = 0; request("network_info"); }
    }

    @Override
    public void init() {
        if (tab != Tab.DNS) return;
        EditBox box = widget(new EditBox(font, x + 2, y + h - 16, 120, 12,
                Component.translatable("os.laptopmod.network.host")));
        box.setMaxLength(32);
        // The filter rejects any edit that would leave characters other than letters, digits, dots
        // and hyphens; at most 32 characters fit.
        box.setFilter(t -> t.matches("[a-zA-Z0-9.-]*"));
        box.setValue(name);
        box.setResponder(t -> name = t);
    }

    private void setTab(Tab t) {
        tab = t;
        scroll = 0;
        // The app's widgets are closed first, and init then rebuilds the field only when the new
        // tab is DNS.
        shell.closeAppWidgets();
        init();
    }

    @Override
    public void onData(String action, CompoundTag d) {
        if (!action.equals("network_info")) return;
        // Each reply replaces info whole. The name field is cleared only when the reply carries
        // "msg" and toastAnswer returns true.
        info = d;
        if (d.contains("msg") && toastAnswer(d)) name = "";
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        String[] tabs = {"status", "route", "dns"};
        for (int i = 0; i < tabs.length; i++) {
            button(g, "tab:" + i, x + i * 62, y, 60, 12,
                    Component.translatable("os.laptopmod.network.tab." + tabs[i]), mx, my);
            if (tab.ordinal() == i) g.fill(x + i * 62, y + 12, x + i * 62 + 60, y + 13, ACCENT);
        }
        // An "ip" key marks that a reply has arrived; the initial empty tag shows the loading
        // text.
        if (!info.contains("ip")) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.network.loading"), x + w / 2, y + 40, 0xFF9AA0AA);
            return;
        }
        switch (tab) {
            case STATUS -> renderStatus(g);
            case ROUTE -> renderRoute(g);
            case DNS -> renderDns(g, mx, my);
        }
    }

    private void line(GuiGraphics g, int row, String key, Component value, int color) {
        int ly = y + 18 + row * ROW;
        text(g, Component.translatable("os.laptopmod.network." + key), x + 4, ly, 0xFF9AA0AA);
        fit(g, value, x + 80, ly, w - 84, color);
    }

    private void renderStatus(GuiGraphics g) {
        boolean online = info.getBoolean("online");
        line(g, 0, "ip", Component.literal(info.getString("ip")), 0xFFE6E6E6);
        line(g, 1, "vlan", Component.literal(String.valueOf(info.getInt("vlan"))), 0xFFE6E6E6);
        line(g, 2, "gateway", Component.literal(info.getString("gateway")), 0xFFE6E6E6);
        line(g, 3, "state", Component.translatable(online
                ? "os.laptopmod.network.online" : "os.laptopmod.offline"), online ? GOOD : BAD);
        if (online) {
            String src = info.getString("source");
            line(g, 4, "source", Component.translatable("os.laptopmod.network.source." + src), 0xFFE6E6E6);
            line(g, 5, "speed", Component.translatable("os.laptopmod.network.mbps",
                    info.getInt("mbps")), 0xFFE6E6E6);
            int ms = info.getInt("latency");
            line(g, 6, "latency", Component.translatable("os.laptopmod.network.ms", ms),
                    ms > 200 ? WARN : 0xFFE6E6E6);
            long days = info.getLong("days");
            // A negative "days" value hides the line; 1 or less is drawn in the warning colour.
            if (days >= 0) line(g, 7, "days", Component.literal(String.valueOf(days)), days <= 1 ? WARN : 0xFFE6E6E6);
        } else {
            wrap(g, Component.translatable("os.laptopmod.network.offline_hint"), x + 4, y + 18 + 44, w - 8, 0xFF9AA0AA, 4);
        }
    }

    private void renderRoute(GuiGraphics g) {
        ListTag hops = info.getList("hops", Tag.TAG_COMPOUND);
        int top = y + 16;
        g.fill(x, top, x + w, top + ROWS * ROW + 4, 0xC0101218);
        if (hops.isEmpty()) {
            wrap(g, Component.translatable(info.getBoolean("online")
                    ? "os.laptopmod.network.route_direct" : "os.laptopmod.network.route_none"),
                    x + 6, top + 20, w - 12, 0xFF9AA0AA, 4);
            return;
        }
        // Clamps scroll to 0..hops − ROWS; for example, 10 hops give 0..3. This also corrects
        // overshoot left by mouseScrolled.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, hops.size() - ROWS)));
        for (int r = 0; r < ROWS && scroll + r < hops.size(); r++) {
            int i = scroll + r;
            CompoundTag h = hops.getCompound(i);
            int ry = top + 3 + r * ROW;
            BlockPos p = BlockPos.of(h.getLong("pos"));
            boolean last = i == hops.size() - 1;
            text(g, (i + 1) + ".", x + 3, ry, 0xFF9AA0AA);
            small(g, Component.translatable("os.laptopmod.network.via." + h.getString("via")),
                    x + 16, ry + 1, ACCENT, 0.7f);
            // The hop name goes through shell.parse; the last hop is drawn green.
            fit(g, shell.parse(h.getString("name")), x + 56, ry, w - 150, last ? GOOD : 0xFFE6E6E6);
            small(g, Component.literal(p.getX() + " " + p.getY() + " " + p.getZ()),
                    x + w - 90, ry + 1, 0xFF9AA0AA, 0.7f);
        }
        scrollBar(g, x + w - 3, top, ROWS * ROW, scroll, ROWS, hops.size());
    }

    private void renderDns(GuiGraphics g, int mx, int my) {
        ListTag dns = info.getList("dns", Tag.TAG_COMPOUND);
        int top = y + 16;
        int rows = 6;
        g.fill(x, top, x + w, top + rows * ROW + 4, 0xC0101218);
        if (dns.isEmpty())
            g.drawCenteredString(font, Component.translatable("os.laptopmod.network.dns_empty"), x + w / 2, top + 24, 0xFF9AA0AA);
        // Same clamp with 6 rows; for example, 8 names allow 0..2.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, dns.size() - rows)));
        for (int r = 0; r < rows && scroll + r < dns.size(); r++) {
            int i = scroll + r;
            CompoundTag e = dns.getCompound(i);
            int ry = top + 3 + r * ROW;
            fit(g, Component.literal(e.getString("name")), x + 3, ry, 110, ACCENT);
            fit(g, Component.literal(e.getString("owner")), x + 116, ry, 70, 0xFF9AA0AA);
            // Only entries flagged "mine" get a delete button, and its id carries the name.
            if (e.getBoolean("mine"))
                button(g, "del:" + e.getString("name"), x + w - 40, ry - 1, 34, 10,
                        Component.translatable("os.laptopmod.network.dns_delete"), mx, my);
        }
        scrollBar(g, x + w - 3, top, rows * ROW, scroll, rows, dns.size());

        // Register a new DNS name.
        boolean can = info.getBoolean("placed") && info.getBoolean("online") && !name.isBlank();
        // "add" is enabled only when the laptop is placed, online and the field is not blank.
        button(g, "add", x + 126, y + h - 16, 90, 12,
                Component.translatable("os.laptopmod.network.dns_add"), mx, my, can);
        if (!info.getBoolean("placed"))
            small(g, Component.translatable("os.laptopmod.console.dns.not_placed"),
                    x + 2, y + h - 26, WARN, 0.7f, w - 4);
    }

    @Override
    protected void clicked(String id, int mb) {
        if (id.startsWith("tab:")) {
            // The digit after "tab:" indexes Tab.values(); for example, "tab:2" selects DNS.
            setTab(Tab.values()[Integer.parseInt(id.substring(4))]);
            request("network_info");
        } else if (id.startsWith("del:")) {
            CompoundTag t = new CompoundTag();
            t.putString("name", id.substring(4));
            request("dns_del", t);
        } else if (id.equals("add")) {
            CompoundTag t = new CompoundTag();
            t.putString("name", name.trim());
            request("dns_add", t);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (tab == Tab.STATUS) return false;
        // Only the lower bound is applied here; the upper bound is applied by the next render.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
