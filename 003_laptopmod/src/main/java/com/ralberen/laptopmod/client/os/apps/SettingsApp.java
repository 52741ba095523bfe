/*
 * Settings screen app with three tabs, chosen by the static tab index, so the chosen tab carries
 * over to any later SettingsApp instance. opened asks for "net" and "sysinfo", onData stores each
 * answer in net or info, and render draws from those tags plus live menu values, using menu
 * figures while info is still null. A click either switches tab (widgets rebuilt by
 * closeAppWidgets then init, then sysinfo requested), changes wallpaper or lid mode and sends them
 * with saveSettings, or sends a password change whose answer comes back in onData. Password text
 * lives in fields so it survives every widget rebuild.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Settings: general (wallpaper, lid, password, internet), System (speed factor,
 *  power/battery and heat report) and Storage (OS App Space / file categories / free).
 *  Figures come from the server ("net" / "sysinfo"); sysinfo refreshes every 40 ticks
 *  while a non-general tab is open. */
public class SettingsApp extends OsApp {
    private static final String[] TABS = {"general", "system", "storage"};
    /** File categories shown in the storage breakdown (colour-coded bars). */
    private static final String[] FILE_CATS = {"blocks", "tools", "food", "parts", "other"};
    /**
     * Six colours, one more than FILE_CATS: index 0 is app space and indexes 1 to 5 follow
     * FILE_CATS in order, matching the amounts array built in renderStorage.
     */
    private static final int[] CAT_COLORS = {
            0xFF7FD0FF, 0xFF8BC34A, 0xFFFFB040, 0xFFE57373, 0xFFBA8CFF, 0xFFB0B8C8};
    /**
     * Static, so all instances share it; 0 is general, 1 system and 2 storage, and render treats
     * any other value as general.
     */
    private static int tab = 0;

    /**
     * Kept outside the edit boxes so typed text is restored each time init rebuilds them.
     */
    private String oldPassword = "";
    private String newPassword = "";
    private CompoundTag net;
    private CompoundTag info;
    /**
     * Counts ticks since the last periodic sysinfo request, and only advances while a non-general
     * tab is shown.
     */
    private int infoTicks;

    @Override public Component title() { return Component.translatable("os.laptopmod.app.settings"); }

    @Override public void opened() { request("net"); request("sysinfo"); }

    @Override public void tick() {
        // Short-circuit keeps the counter frozen on the general tab; on other tabs a refresh goes
        // out on every 40th tick, and the counter then restarts from 0.
        if (tab != 0 && ++infoTicks >= 40) { infoTicks = 0; request("sysinfo"); }
    }

    @Override public void init() {
        // Only the general tab has edit boxes; the other tabs are drawn entirely in render.
        if (tab != 0) return;
        // Boxes sit at y+71 and y+85, level with the labels renderGeneral draws at top+59 and
        // top+73, since top is y+14.
        int py = y + 71;
        // The old-password box exists only while a password is set, so showing or hiding it after
        // a change needs a rebuild.
        if (menu.hasPassword()) {
            EditBox old = widget(new EditBox(font, x + 60, py, 70, 12,
                    Component.translatable("os.laptopmod.settings.old")));
            old.setMaxLength(32);
            old.setValue(oldPassword);
            old.setResponder(t -> oldPassword = t);
            old.setFormatter(SettingsApp::mask);
        }
        EditBox next = widget(new EditBox(font, x + 60, py + 14, 70, 12,
                Component.translatable("os.laptopmod.settings.new")));
        next.setMaxLength(32);
        next.setValue(newPassword);
        next.setResponder(t -> newPassword = t);
        next.setFormatter(SettingsApp::mask);
    }

    /**
     * Shows one asterisk per typed character whatever the content; the value stored through the
     * responder stays the real text.
     */
    private static FormattedCharSequence mask(String s, int start) {
        return FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY);
    }

    @Override public void onData(String action, CompoundTag data) {
        switch (action) {
            case "net" -> net = data;
            case "sysinfo" -> info = data;
            case "password" -> {
                // Only when toastAnswer returns true are the fields cleared and the widgets
                // rebuilt, so the boxes come back empty and match the current hasPassword state;
                // otherwise the typed text is kept.
                if (toastAnswer(data)) {
                    newPassword = "";
                    oldPassword = "";
                    shell.closeAppWidgets();
                    init();
                }
            }
            default -> {}
        }
    }

    /**
     * Sends the current wallpaper index and lid flag together, so each change resends both values.
     */
    private void saveSettings() {
        CompoundTag t = new CompoundTag();
        t.putInt("wallpaper", shell.wallpaper());
        t.putBoolean("lidSleep", shell.lidSleep());
        request("settings", t);
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        for (int i = 0; i < TABS.length; i++) {
            // Tabs are 60 px wide on a 62 px pitch; the active one is a filled label, not a
            // button, so it cannot be clicked again.
            int bx = x + i * 62;
            if (i == tab) {
                g.fill(bx, y, bx + 60, y + 11, 0xFF4A9AE0);
                Component t = Component.translatable("os.laptopmod.settings.tab." + TABS[i]);
                text(g, t, bx + (60 - font.width(t)) / 2, y + 2, 0xFFE6E6E6);
            } else {
                button(g, "tab:" + i, bx, y, 60, 11,
                        Component.translatable("os.laptopmod.settings.tab." + TABS[i]), mx, my);
            }
        }
        int top = y + 14;
        switch (tab) {
            case 1 -> renderSystem(g, top);
            case 2 -> renderStorage(g, top);
            default -> renderGeneral(g, top, mx, my);
        }
    }

    private void renderGeneral(GuiGraphics g, int top, int mx, int my) {
        // ---- Wallpaper (full preview, arrows to step through the set) ----
        text(g, Component.translatable("os.laptopmod.settings.wallpaper"), x, top, 0xFFE6E6E6);
        button(g, "wp_prev", x, top + 11, 12, 28, Component.literal("<"), mx, my);
        ResourceLocation wp = ResourceLocation.fromNamespaceAndPath("laptopmod",
                "textures/gui/os/wallpaper_" + shell.wallpaper() + ".png");
        // Draws the whole 248x132 wallpaper texture scaled down into the 52x28 preview between the
        // arrow buttons.
        g.blit(wp, x + 14, top + 11, 52, 28, 0, 0, 248, 132, 248, 132);
        button(g, "wp_next", x + 68, top + 11, 12, 28, Component.literal(">"), mx, my);
        // Lid behaviour applies only to laptops, so other kinds get no lid button.
        if (menu.kind() == ComputerKind.LAPTOP) {
            text(g, Component.translatable("os.laptopmod.settings.lid"), x + 88, top, 0xFFE6E6E6);
            button(g, "lid", x + 88, top + 11, 62, 12, Component.translatable(shell.lidSleep()
                    ? "os.laptopmod.settings.lid_sleep" : "os.laptopmod.settings.lid_off"), mx, my);
        }
        // ---- Password ----
        text(g, Component.translatable("os.laptopmod.settings.password"), x, top + 44, 0xFFE6E6E6);
        if (menu.hasPassword()) {
            text(g, Component.translatable("os.laptopmod.settings.old"), x, top + 59, 0xFF9AA0AA);
        }
        text(g, Component.translatable("os.laptopmod.settings.new"), x, top + 73, 0xFF9AA0AA);
        // The extra argument ties the Set button to a non-empty new password; Remove needs no new
        // text.
        button(g, "pw_set", x + 132, top + 71, 52, 12,
                Component.translatable("os.laptopmod.settings.set"), mx, my, !newPassword.isEmpty());
        if (menu.hasPassword()) {
            button(g, "pw_remove", x + 186, top + 71, 56, 12,
                    Component.translatable("os.laptopmod.settings.remove"), mx, my);
        }
        small(g, Component.translatable("os.laptopmod.settings.password_hint"), x, top + 86, 0xFF9AA0AA, 0.6f);
        // ---- Internet ----
        int nx = x + 158;
        text(g, Component.translatable("os.laptopmod.settings.internet"), nx, top, 0xFFE6E6E6);
        // A missing reply and a zero signal both fall through to the no-link message.
        if (net != null && net.getInt("signal") > 0) {
            int[] r = net.getIntArray("router");
            fit(g, Component.translatable(net.getBoolean("wired")
                    ? "os.laptopmod.settings.wired" : "os.laptopmod.settings.wifi",
                    net.getInt("signal")), nx, top + 11, w - 160, 0xFF55DD77);
            fit(g, Component.translatable("os.laptopmod.settings.speed", net.getInt("mbps")),
                    nx, top + 20, w - 160, 0xFF9AA0AA);
            // The router line is skipped unless the array holds exactly three values, which also
            // covers an absent key.
            if (r.length == 3) fit(g, Component.translatable("os.laptopmod.settings.router",
                    r[0], r[1], r[2]), nx, top + 29, w - 160, 0xFF9AA0AA);
            // One day or less left is shown in the warning colour.
            fit(g, Component.translatable("os.laptopmod.settings.days", net.getLong("days")),
                    nx, top + 38, w - 160, net.getLong("days") <= 1 ? 0xFFF0C040 : 0xFF9AA0AA);
        } else {
            wrap(g, Component.translatable("os.laptopmod.settings.no_link"), nx, top + 11, w - 158, 0xFF9AA0AA, 3);
        }
    }

    private void renderSystem(GuiGraphics g, int top) {
        int cw = 118; // left column (speed report)
        // ----- speed report (left) -----
        text(g, Component.translatable("os.laptopmod.settings.speed_title"), x, top, 0xFFE6E6E6);
        // Until sysinfo arrives, boot time comes from menu.bootTotal and speed shows as 0.
        int bootTicks = info == null ? menu.bootTotal() : info.getInt("bootTicks");
        double speed = info == null ? 0 : info.getDouble("speed");
        // Ticks are divided by 20 for seconds at Minecraft's 20 ticks per second, so 50 ticks
        // prints 2.5.
        fit(g, Component.translatable("os.laptopmod.settings.boot_time",
                String.format(Locale.ROOT, "%.1f", bootTicks / 20.0)), x, top + 11, cw, 0xFF9AA0AA);
        // Colour bands: 1.5 and above is green, 0.8 up to 1.5 is normal and below 0.8 is the
        // warning colour.
        fit(g, Component.translatable("os.laptopmod.settings.speed_factor",
                String.format(Locale.ROOT, "%.2f", speed)), x, top + 20, cw,
                speed >= 1.5 ? 0xFF55DD77 : speed >= 0.8 ? 0xFFE6E6E6 : 0xFFF0C040);
        // The bar is full at a factor of 3, so 1.5 fills half of it.
        bar(g, x, top + 31, cw - 4, 4, (float) Math.min(1.0, speed / 3.0),
                speed >= 1.5 ? 0xFF55DD77 : speed >= 0.8 ? 0xFF4A9AE0 : 0xFFF0C040);
        fit(g, Component.translatable("os.laptopmod.devices.gpu", menu.gpuTier()),
                x, top + 40, cw, 0xFF9AA0AA);
        // A negative CPU limit is printed as 0.
        fit(g, Component.translatable("os.laptopmod.settings.limits",
                menu.cpuLimit() < 0 ? 0 : menu.cpuLimit(), menu.ramLimit(), menu.storageCapacity()),
                x, top + 49, cw, 0xFF9AA0AA);
        wrap(g, Component.translatable("os.laptopmod.settings.speed_hint"), x, top + 60, cw, 0xFF9AA0AA, 3);

        // ----- power / battery budget (right) -----
        int px = x + 124;
        int pw = w - 124;
        g.fill(px - 4, top - 1, x + w, y + h, 0xC0101218); // right column backdrop
        text(g, Component.translatable("os.laptopmod.settings.power_title"), px, top, 0xFFE6E6E6);
        int ty = top + 11;
        // A fitted battery takes priority over the PSU readout; with neither, the column goes
        // straight to the saver and heat lines.
        if (menu.batteryStack().getItem() instanceof BatteryItem b) {
            int pct = LaptopStorage.batteryPercent(menu.batteryStack());
            fit(g, Component.translatable("gui.laptopmod.info.battery", pct, menu.watts()), px, ty, pw - 4,
                    pct <= 15 ? 0xFFFF7070 : 0xFFE6E6E6);
            // Charge over maxCharge, with the divisor floored at 1 so a zero capacity cannot
            // divide by zero.
            bar(g, px, ty + 10, pw - 8, 4, (float) BatteryItem.getCharge(menu.batteryStack())
                    / Math.max(1, b.maxCharge()), pct <= 15 ? 0xFFFF7070 : 0xFF55DD77);
            ty += 18;
        } else if (menu.psuRating() > 0) {
            // Load is measured against 80 percent of the PSU rating: a 500 W PSU drawing 300 W
            // gives 30000/40000 = 0.75 (green), 320 W gives 0.8 (yellow) and 450 W gives 1.125
            // (red).
            float load = menu.watts() * 100f / (menu.psuRating() * 80);
            fit(g, Component.translatable("gui.laptopmod.psu", menu.watts(), menu.psuRating()), px, ty, pw - 4,
                    load > 1 ? 0xFFFF7070 : 0xFFE6E6E6);
            bar(g, px, ty + 10, pw - 8, 4, load, load > 1 ? 0xFFFF7070 : load > 0.75f ? 0xFFF0C040 : 0xFF55DD77);
            ty += 18;
        }
        // The saved watts are the gap between rawWatts and watts.
        if (menu.saverPercent() > 0) {
            fit(g, Component.translatable("gui.laptopmod.info.saver", menu.saverPercent(),
                    menu.rawWatts() - menu.watts()), px, ty, pw - 4, 0xFF7FD0FF);
            ty += 10;
        }
        if (menu.kind() != ComputerKind.LAPTOP) {
            int heat = menu.heat(), cooling = menu.cooling();
            // Having no cooling at all counts as overheating even when heat is 0.
            boolean bad = cooling <= 0 || heat > cooling;
            fit(g, Component.translatable("gui.laptopmod.heat", heat, cooling), px, ty, pw - 4,
                    bad ? 0xFFFF7070 : 0xFFE6E6E6);
            // With no cooling the bar is forced full instead of dividing by zero; otherwise heat
            // 40 over cooling 50 gives 0.8 (blue) and 45 gives 0.9 (yellow).
            float f = cooling <= 0 ? 1 : (float) heat / cooling;
            bar(g, px, ty + 10, pw - 8, 4, f, bad ? 0xFFFF7070 : f > 0.8f ? 0xFFF0C040 : 0xFF35A8D0);
            ty += 18;
            fit(g, Component.translatable(cooling <= 0 ? "gui.laptopmod.heat.no_cooler"
                    : bad ? "gui.laptopmod.heat.over" : "gui.laptopmod.heat.ok"),
                    px, ty, pw - 4, bad ? 0xFFFF7070 : 0xFF55DD77);
        } else {
            wrap(g, Component.translatable("os.laptopmod.settings.battery_hint"), px, ty, pw - 4, 0xFF9AA0AA, 4);
        }
    }

    private void renderStorage(GuiGraphics g, int top) {
        int capacity = menu.capacity();
        int apps = menu.appSpace();
        int[] files = new int[FILE_CATS.length];
        int stored = 0;
        if (info != null) {
            CompoundTag f = info.getCompound("files");
            // Sums the five category counts from the sysinfo "files" tag; missing keys read as 0.
            for (int i = 0; i < FILE_CATS.length; i++) { files[i] = f.getInt(FILE_CATS[i]); stored += files[i]; }
        } else {
            // client fallback: used items shown as 'other' until sysinfo arrives
            stored = menu.usedItems();
            files[FILE_CATS.length - 1] = stored;
        }
        // Clamped so an over-full pool shows 0 free rather than a negative figure.
        int free = Math.max(0, capacity - apps - stored);

        text(g, Component.translatable("os.laptopmod.settings.capacity_total",
                String.format(Locale.ROOT, "%,d", capacity)), x, top, 0xFFE6E6E6);
        // The percentage covers apps plus stored files against capacity.
        Component pct = Component.literal(LaptopStorage.fillPercent(apps + stored, capacity) + "%");
        text(g, pct, x + w - font.width(pct), top, 0xFF9AA0AA);

        // stacked bar: apps + file categories, free space left as background
        int bx = x, by = top + 11, bw = w - 2;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 9, 0xFF3A3E4A);
        g.fill(bx, by, bx + bw, by + 8, 0xFF1C1E26);
        int at = 0;
        // Slot 0 is app space and slots 1 to 5 copy the file categories, so indexes line up with
        // CAT_COLORS.
        int[] amounts = new int[FILE_CATS.length + 1];
        amounts[0] = apps;
        System.arraycopy(files, 0, amounts, 1, FILE_CATS.length);
        for (int i = 0; i < amounts.length; i++) {
            // Empty segments are skipped, and nothing is drawn when capacity is 0 or less.
            if (amounts[i] <= 0 || capacity <= 0) continue;
            // Each non-empty segment gets at least 1 px so small amounts stay visible; with bw 240
            // and capacity 1000, 100 app units give 24 px.
            int len = Math.max(1, Math.round((float) (bw * amounts[i]) / capacity));
            // Rounding and the 1 px minimum can overshoot, so each segment is cut to the width
            // still left.
            len = Math.min(len, bw - at);
            g.fill(bx + at, by, bx + at + len, by + 8, CAT_COLORS[i]);
            at += len;
        }
        g.fill(bx, by, bx + bw, by + 2, 0x30FFFFFF); // glossy top

        // legend (colour key) — two columns
        int ly = by + 14;
        // Seven entries, the six amounts plus a final free entry, laid out two per row over four
        // rows.
        for (int i = 0; i < amounts.length + 1; i++) {
            int col = i % 2, row = i / 2;
            int lx = x + col * 122, yy = ly + row * 11;
            boolean isFree = i == amounts.length;
            int color = isFree ? 0xFF50545C : CAT_COLORS[i];
            g.fill(lx, yy + 1, lx + 6, yy + 7, color);
            String key = i == 0 ? "os.laptopmod.settings.cat.apps"
                    : isFree ? "os.laptopmod.settings.cat.free"
                    : "os.laptopmod.settings.cat." + FILE_CATS[i - 1];
            int amount = isFree ? free : amounts[i];
            fit(g, Component.translatable(key, String.format(Locale.ROOT, "%,d", amount),
                    LaptopStorage.fillPercent(amount, capacity)), lx + 9, yy, 110,
                    isFree ? 0xFF9AA0AA : 0xFFE6E6E6);
        }
        // what limits the pool right now
        int ny = ly + ((amounts.length + 2) / 2) * 11 + 2;
        int limit = menu.cpuLimit(), ram = menu.ramLimit(), drives = menu.storageCapacity();
        // The lowest limit names the bottleneck, and a negative cpuLimit never counts as cpu: cpu
        // 500, ram 800, drives 1000 gives cpu; cpu -1 with the same ram and drives gives ram; when
        // neither is below drives it is drives. A tie between cpu and ram, both below drives,
        // gives cpu.
        String which = limit >= 0 && limit < drives && limit <= ram ? "cpu"
                : ram < drives && (limit < 0 || ram < limit) ? "ram" : "drives";
        // ny puts this below the legend: (6+2)/2 = 4 rows of 11 px plus a 2 px gap.
        wrap(g, Component.translatable("os.laptopmod.settings.limited_by." + which),
                x, ny, w, 0xFF9AA0AA, 2);
    }

    @Override protected void clicked(String id, int mouseButton) {
        if (id.startsWith("tab:")) {
            // The digit after "tab:" becomes the new tab; widgets are rebuilt since only general
            // has edit boxes, and sysinfo is requested at once rather than waiting for the tick
            // counter.
            tab = Integer.parseInt(id.substring(4));
            shell.closeAppWidgets();
            init();
            request("sysinfo");
            return;
        }
        switch (id) {
            // Steps the wallpaper index by one and sends it straight away with saveSettings.
            case "wp_prev" -> { shell.setWallpaper(shell.wallpaper() - 1); saveSettings(); }
            case "wp_next" -> { shell.setWallpaper(shell.wallpaper() + 1); saveSettings(); }
            case "lid" -> { shell.setLidSleep(!shell.lidSleep()); saveSettings(); }
            case "pw_set", "pw_remove" -> {
                CompoundTag t = new CompoundTag();
                t.putString("old", oldPassword);
                // Remove sends an empty new password with the typed old one; the outcome comes
                // back through onData as "password".
                t.putString("new", id.equals("pw_set") ? newPassword : "");
                request("password", t);
            }
            default -> {}
        }
    }
}
