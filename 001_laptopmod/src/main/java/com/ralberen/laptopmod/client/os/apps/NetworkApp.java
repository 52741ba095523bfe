/*
 * Network panel of the laptop OS that shows connection status, the hop route and DNS entries, all
 * read from one CompoundTag returned for "network_info". opened and tick request that tag, onData
 * stores it in info, and render draws the selected tab from it. On the DNS tab an edit box feeds
 * name, which the add button sends. Switching tabs resets scroll, closes the app's widgets and
 * reruns init, so the edit box exists only while DNS is shown.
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

public class NetworkApp extends OsApp {
    /**
     * Pixel height of one list row; ROWS is how many route hops fit in the visible list.
     */
    private static final int ROW = 11;
    private static final int ROWS = 7;

    private enum Tab { STATUS, ROUTE, DNS }

    private Tab tab = Tab.STATUS;
    /**
     * Latest reply; it starts empty, so render shows the loading text until a tag with "ip"
     * arrives.
     */
    private CompoundTag info = new CompoundTag();
    /**
     * First visible list index, shared by the route and DNS tabs; render clamps it to the size of
     * the list it draws.
     */
    private int scroll;
    private int timer;
    private String name = "";

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.network");
    }

    @Override
    public void opened() {
        request("network_info");
    }

    @Override
    public void tick() {
        // Counts ticks so a fresh "network_info" request goes out once every 40 ticks, keeping the
        // shown data current while the app is open.
        timer++;
        if (timer >= 40) {
            timer = 0;
            request("network_info");
        }
    }

    @Override
    public void init() {
        // Only the DNS tab has a text field; other tabs return with no widgets.
        if (tab != Tab.DNS) {
            return;
        }
        EditBox box = widget(new EditBox(font, x + 2, y + h - 16, 120, 12,
                Component.translatable("os.laptopmod.network.host")));
        box.setMaxLength(32);
        // The filter rejects any edit that would leave characters other than ASCII letters,
        // digits, dots and hyphens.
        box.setFilter(s -> s.matches("[a-zA-Z0-9.-]*"));
        // Restores the text typed before setTab rebuilt the widgets.
        box.setValue(name);
        box.setResponder(s -> name = s);
    }

    private void setTab(Tab t) {
        tab = t;
        scroll = 0;
        // Old widgets are closed before init, so leaving DNS removes its edit box and entering it
        // creates exactly one.
        shell.closeAppWidgets();
        init();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (!action.equals("network_info")) {
            return;
        }
        info = data;
        // A reply with "msg" goes through toastAnswer, and a true result clears name; an existing
        // edit box keeps its text, since init copies name only when it creates the box.
        if (data.contains("msg") && toastAnswer(data)) {
            name = "";
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        String[] tabs = {"status", "route", "dns"};
        // Button ids "tab:0" to "tab:2" follow the array order, which matches the Tab ordinals, so
        // clicked can index Tab.values() directly.
        for (int i = 0; i < tabs.length; i++) {
            button(g, "tab:" + i, x + i * 62, y, 60, 12,
                    Component.translatable("os.laptopmod.network.tab." + tabs[i]),
                    mx, my);
            if (tab.ordinal() == i) {
                g.fill(x + i * 62, y + 12, x + i * 62 + 60, y + 13, 0xFF4A9AE0);
            }
        }

        // A missing "ip" means no reply has arrived yet, so no tab body is drawn.
        if (!info.contains("ip")) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.network.loading"),
                    x + w / 2, y + 40, 0xFF9AA0AA);
            return;
        }
        switch (tab) {
            case STATUS -> renderStatus(g);
            case ROUTE -> renderRoute(g);
            case DNS -> renderDns(g, mx, my);
        }
    }

    private void line(GuiGraphics g, int row, String key, Component value, int color) {
        // Rows start 18px below the top at 11px each; row 7 (days) lands at y + 95.
        int ly = y + 18 + row * ROW;
        text(g, Component.translatable("os.laptopmod.network." + key), x + 4, ly, 0xFF9AA0AA);
        fit(g, value, x + 80, ly, w - 84, color);
    }

    private void renderStatus(GuiGraphics g) {
        boolean online = info.getBoolean("online");
        line(g, 0, "ip", Component.literal(info.getString("ip")), 0xFFE6E6E6);
        line(g, 1, "vlan", Component.literal(String.valueOf(info.getInt("vlan"))), 0xFFE6E6E6);
        line(g, 2, "gateway", Component.literal(info.getString("gateway")), 0xFFE6E6E6);
        // The offline text uses a key outside the network namespace.
        line(g, 3, "state", Component.translatable(
                online ? "os.laptopmod.network.online" : "os.laptopmod.offline"),
                online ? 0xFF55DD77 : 0xFFFF7070);
        if (online) {
            String src = info.getString("source");
            line(g, 4, "source", Component.translatable("os.laptopmod.network.source." + src), 0xFFE6E6E6);
            line(g, 5, "speed", Component.translatable("os.laptopmod.network.mbps",
                    info.getInt("mbps")), 0xFFE6E6E6);
            int ms = info.getInt("latency");
            // Latency above 200 is drawn amber: 201 is amber, 200 is normal.
            line(g, 6, "latency", Component.translatable("os.laptopmod.network.ms", ms),
                    ms > 200 ? 0xFFF0C040 : 0xFFE6E6E6);
            long days = info.getLong("days");
            // A negative "days" value hides the row; values 0 and 1 are drawn amber.
            if (days >= 0) {
                line(g, 7, "days", Component.literal(String.valueOf(days)),
                        days <= 1 ? 0xFFF0C040 : 0xFFE6E6E6);
            }
        } else {
            // The offline hint starts at row 4, where the online-only rows would otherwise be.
            wrap(g, Component.translatable("os.laptopmod.network.offline_hint"),
                    x + 4, y + 18 + 4 * ROW, w - 8, 0xFF9AA0AA, 4);
        }
    }

    private void renderRoute(GuiGraphics g) {
        ListTag hops = info.getList("hops", Tag.TAG_COMPOUND);
        int top = y + 16;
        // Background covers ROWS rows plus 4px padding: 7 * 11 + 4 = 81px.
        g.fill(x, top, x + w, top + ROWS * ROW + 4, 0xC0101218);
        // An empty hop list reads as a direct link when online and as no route when offline.
        if (hops.isEmpty()) {
            wrap(g, Component.translatable(info.getBoolean("online")
                    ? "os.laptopmod.network.route_direct"
                    : "os.laptopmod.network.route_none"),
                    x + 6, top + 20, w - 12, 0xFF9AA0AA, 4);
            return;
        }
        // Keeps scroll in range: with 10 hops the largest value is 10 - 7 = 3; with 5 hops it is
        // 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, hops.size() - ROWS)));
        for (int r = 0; r < ROWS && scroll + r < hops.size(); r++) {
            int i = scroll + r;
            CompoundTag h = hops.getCompound(i);
            int ry = top + 3 + r * ROW;
            // The position is stored as one packed long and unpacked with BlockPos.of.
            BlockPos p = BlockPos.of(h.getLong("pos"));
            // The final hop's name is drawn green.
            boolean last = i == hops.size() - 1;
            text(g, i + 1 + ".", x + 3, ry, 0xFF9AA0AA);
            small(g, Component.translatable("os.laptopmod.network.via." + h.getString("via")),
                    x + 16, ry + 1, 0xFF4A9AE0, 0.7f);
            // A name width of w - 150 leaves room for the via label on the left and the
            // coordinates at w - 90.
            fit(g, shell.parse(h.getString("name")), x + 56, ry, w - 150,
                    last ? 0xFF55DD77 : 0xFFE6E6E6);
            small(g, Component.literal(p.getX() + " " + p.getY() + " " + p.getZ()),
                    x + w - 90, ry + 1, 0xFF9AA0AA, 0.7f);
        }
        scrollBar(g, x + w - 3, top, ROWS * ROW, scroll, ROWS, hops.size());
    }

    private void renderDns(GuiGraphics g, int mx, int my) {
        // The DNS list uses six rows, one fewer than the route, leaving room for the edit box and
        // add button at the bottom.
        ListTag dns = info.getList("dns", Tag.TAG_COMPOUND);
        int rows = 6;
        int top = y + 16;
        g.fill(x, top, x + w, top + rows * ROW + 4, 0xC0101218);
        // There is no early return: the row loop draws nothing, but the scrollbar and add controls
        // still appear.
        if (dns.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.network.dns_empty"),
                    x + w / 2, top + 24, 0xFF9AA0AA);
        }
        scroll = Math.max(0, Math.min(scroll, Math.max(0, dns.size() - rows)));
        for (int r = 0; r < rows && scroll + r < dns.size(); r++) {
            int i = scroll + r;
            CompoundTag e = dns.getCompound(i);
            int ry = top + 3 + r * ROW;
            fit(g, Component.literal(e.getString("name")), x + 3, ry, 110, 0xFF4A9AE0);
            fit(g, Component.literal(e.getString("owner")), x + 116, ry, 70, 0xFF9AA0AA);
            // A delete button appears only on entries flagged "mine"; its id carries the entry
            // name after "del:".
            if (e.getBoolean("mine")) {
                button(g, "del:" + e.getString("name"), x + w - 40, ry - 1, 34, 10,
                        Component.translatable("os.laptopmod.network.dns_delete"), mx, my);
            }
        }
        scrollBar(g, x + w - 3, top, rows * ROW, scroll, rows, dns.size());

        // Add is enabled only when the laptop is placed, online, and name holds non-space text.
        boolean can = info.getBoolean("placed") && info.getBoolean("online") && !name.isBlank();
        button(g, "add", x + 126, y + h - 16, 90, 12,
                Component.translatable("os.laptopmod.network.dns_add"), mx, my, can);
        if (!info.getBoolean("placed")) {
            small(g, Component.translatable("os.laptopmod.console.dns.not_placed"),
                    x + 2, y + h - 26, 0xFFF0C040, 0.7f, w - 4);
        }
    }

    @Override
    protected void clicked(String id, int button) {
        if (id.startsWith("tab:")) {
            // The tab index is the text after "tab:"; an immediate request follows instead of
            // waiting for the next tick-driven refresh.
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
        // The status tab has no list, so it returns false and leaves the scroll event unhandled.
        if (tab == Tab.STATUS) {
            return false;
        }
        // A positive delta moves up one row; only the lower bound is enforced here, and the next
        // render clamps the upper bound.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
