/*
 * Settings app for the laptop OS, with three tabs: general (wallpaper, lid behaviour, password and
 * internet status), system (speed, component limits, power and heat) and storage (a capacity bar
 * with a legend). Opening the app requests "net" and "sysinfo" data. The replies arrive through
 * onData and are kept in fields that the render methods read, drawing placeholders until then.
 * Clicks arrive in clicked by button id: they change shell settings and send them with request, or
 * switch tabs, which clears the app widgets and rebuilds them through init.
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

public class SettingsApp extends OsApp {
    /**
     * Array order is the tab index: 0 general, 1 system, 2 storage; render sends 1 and 2 to their
     * own methods and anything else to general.
     */
    private static final String[] TABS = {"general", "system", "storage"};
    private static final String[] FILE_CATS = {"blocks", "tools", "food", "parts", "other"};
    /**
     * Six colours: index 0 is the apps segment and indices 1 to 5 follow FILE_CATS, matching the
     * six-slot amounts array built in renderStorage.
     */
    private static final int[] CAT_COLORS = {0xFF7FD0FF, 0xFF8BC34A, 0xFFFFB040, 0xFFE57373, 0xFFBA8CFF, 0xFFB0B8C8};
    /**
     * Static, so every SettingsApp instance shares the selected tab and it is kept between
     * openings.
     */
    private static int tab;
    /**
     * Typed password text lives here rather than only in the boxes, so init can restore it with
     * setValue after widgets are rebuilt.
     */
    private String oldPassword = "";
    private String newPassword = "";
    /**
     * Stays null until the first "net" reply; renderNet treats null as no link.
     */
    private CompoundTag netData;
    private CompoundTag info;
    /**
     * Counts ticks towards the next periodic sysinfo request.
     */
    private int infoTicks;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.settings");
    }

    @Override
    public void opened() {
        request("net");
        request("sysinfo");
    }

    @Override
    public void tick() {
        /* sysinfo refreshes every 40 ticks while a tab other than general is open */
        if (tab != 0 && ++infoTicks >= 40) {
            // Because of short-circuit evaluation, the counter does not advance on the general
            // tab; on the other tabs a request goes out every 40 ticks.
            infoTicks = 0;
            request("sysinfo");
        }
    }

    @Override
    public void init() {
        // Only the general tab has edit boxes, so after a switch to another tab closeAppWidgets
        // leaves it with none.
        if (tab != 0) return;
        // y + 71 places the boxes two pixels above the labels that renderGeneral draws at top +
        // 59, where top is y + 14.
        int py = y + 71;
        // The old-password box exists only while a password is set, matching the "old" label and
        // the remove button in renderGeneral.
        if (menu.hasPassword()) {
            EditBox old = widget(new EditBox(font, x + 60, py, 70, 12, Component.translatable("os.laptopmod.settings.old")));
            old.setMaxLength(32);
            old.setValue(oldPassword);
            old.setResponder(t -> oldPassword = t);
            old.setFormatter(SettingsApp::mask);
        }
        EditBox next = widget(new EditBox(font, x + 60, py + 14, 70, 12, Component.translatable("os.laptopmod.settings.new")));
        next.setMaxLength(32);
        next.setValue(newPassword);
        next.setResponder(t -> newPassword = t);
        next.setFormatter(SettingsApp::mask);
    }

    /**
     * Draws one asterisk per character, so "abc" shows as "***"; the start offset is ignored, and
     * the real text stays in the box value and the responder field.
     */
    private static FormattedCharSequence mask(String s, int start) {
        return FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY);
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "net" -> netData = data;
            case "sysinfo" -> info = data;
            case "password" -> {
                // Only when toastAnswer returns true are both fields cleared and the widgets
                // rebuilt, so the boxes come back empty and the old-password box follows the
                // current hasPassword state.
                if (toastAnswer(data)) {
                    newPassword = "";
                    oldPassword = "";
                    shell.closeAppWidgets();
                    init();
                }
            }
            default -> {
            }
        }
    }

    /**
     * Sends the shell's current values, so callers must update the shell before calling it, as
     * clicked does.
     */
    private void saveSettings() {
        CompoundTag t = new CompoundTag();
        t.putInt("wallpaper", shell.wallpaper());
        t.putBoolean("lidSleep", shell.lidSleep());
        request("settings", t);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        /* the tabs — the active one drawn highlighted, not as a button */
        for (int i = 0; i < TABS.length; i++) {
            // Tabs are 60 wide on a 62-pixel pitch, leaving a 2-pixel gap between them.
            int bx = x + i * 62;
            if (i == tab) {
                g.fill(bx, y, bx + 60, y + 11, 0xFF4A9AE0);
                Component t = Component.translatable("os.laptopmod.settings.tab." + TABS[i]);
                text(g, t, bx + (60 - font.width(t)) / 2, y + 2, 0xFFE6E6E6);
            } else {
                // The id "tab:" plus the index is parsed back to a number in clicked.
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

    /* --- general --- */

    private void renderGeneral(GuiGraphics g, int top, int mx, int my) {
        /* wallpaper picker with arrows */
        text(g, Component.translatable("os.laptopmod.settings.wallpaper"), x, top, 0xFFE6E6E6);
        button(g, "wp_prev", x, top + 11, 12, 28, Component.literal("<"), mx, my);
        // The preview texture is chosen by the shell's wallpaper number.
        ResourceLocation wp = ResourceLocation.fromNamespaceAndPath("laptopmod",
                "textures/gui/os/wallpaper_" + shell.wallpaper() + ".png");
        // Scales the full 248x132 texture down to a 52x28 preview between the two arrow buttons.
        g.blit(wp, x + 14, top + 11, 52, 28, 0.0F, 0.0F, 248, 132, 248, 132);
        button(g, "wp_next", x + 68, top + 11, 12, 28, Component.literal(">"), mx, my);

        /* laptop-only: what closing the lid does */
        if (menu.kind() == ComputerKind.LAPTOP) {
            fit(g, Component.translatable("os.laptopmod.settings.lid"), x + 88, top, 68, 0xFFE6E6E6);
            button(g, "lid", x + 88, top + 11, 62, 12,
                    Component.translatable(shell.lidSleep() ? "os.laptopmod.settings.lid_sleep" : "os.laptopmod.settings.lid_off"),
                    mx, my);
        }

        /* password */
        text(g, Component.translatable("os.laptopmod.settings.password"), x, top + 44, 0xFFE6E6E6);
        int py = top + 59;
        if (menu.hasPassword()) {
            text(g, Component.translatable("os.laptopmod.settings.old"), x, py, 0xFF9AA0AA);
        }
        text(g, Component.translatable("os.laptopmod.settings.new"), x, py + 14, 0xFF9AA0AA);
        // The last argument is whether a new password has been typed, so the set button's state
        // follows the new-password box.
        button(g, "pw_set", x + 132, py + 12, 52, 12, Component.translatable("os.laptopmod.settings.set"),
                mx, my, !newPassword.isEmpty());
        if (menu.hasPassword()) {
            // Shown only when a password exists; clicked sends it with an empty new password.
            button(g, "pw_remove", x + 186, py + 12, 56, 12,
                    Component.translatable("os.laptopmod.settings.remove"), mx, my);
        }
        small(g, Component.translatable("os.laptopmod.settings.password_hint"), x, top + 86, 0xFF9AA0AA, 0.6f);

        renderNet(g, x + 158, top);
    }

    /** internet status: link type and signal, speed, router or modem position, remaining days */
    private void renderNet(GuiGraphics g, int x0, int y0) {
        // The network column starts at x + 158, so its width is what is left of the app width.
        int nw = w - 160;
        text(g, Component.translatable("os.laptopmod.settings.internet"), x0, y0, 0xFFE6E6E6);
        // With no reply yet, or a signal of zero or less, only the no-link message is drawn and
        // the remaining lines are skipped.
        if (netData == null || netData.getInt("signal") <= 0) {
            wrap(g, Component.translatable("os.laptopmod.settings.no_link"), x0, y0 + 11,
                    w - 158, 0xFF9AA0AA, 3);
            return;
        }
        // The position line is drawn only when the array holds exactly three ints.
        int[] r = netData.getIntArray("router");
        Component status = Component.translatable(netData.getBoolean("wired")
                ? "os.laptopmod.settings.wired" : "os.laptopmod.settings.wifi", netData.getInt("signal"));
        fit(g, status, x0, y0 + 11, nw, 0xFF55DD77);
        fit(g, Component.translatable("os.laptopmod.settings.speed", netData.getInt("mbps")),
                x0, y0 + 20, nw, 0xFF9AA0AA);
        /* negative days mark a modem link */
        boolean modem = netData.getLong("days") < 0;
        if (r.length == 3) {
            fit(g, Component.translatable(modem ? "os.laptopmod.settings.modem" : "os.laptopmod.settings.router",
                    r[0], r[1], r[2]), x0, y0 + 29, nw, 0xFF9AA0AA);
        }
        if (modem) {
            fit(g, Component.translatable("os.laptopmod.settings.server_internet"), x0, y0 + 38, nw, 0xFF9AA0AA);
        } else {
            // The remaining-days line turns amber at one day or less.
            fit(g, Component.translatable("os.laptopmod.settings.days", netData.getLong("days")),
                    x0, y0 + 38, nw, netData.getLong("days") <= 1 ? 0xFFF0C040 : 0xFF9AA0AA);
        }
    }

    /* --- system: speed on the left, power and heat on the right --- */

    private void renderSystem(GuiGraphics g, int top) {
        int cw = 118; /* left column; the right one holds the power report */

        text(g, Component.translatable("os.laptopmod.settings.speed_title"), x, top, 0xFFE6E6E6);
        // Before sysinfo arrives, boot time falls back to the menu's total and speed to 0; for
        // example, 50 ticks shows as "2.5" seconds.
        int bootTicks = info == null ? menu.bootTotal() : info.getInt("bootTicks");
        double speed = info == null ? 0 : info.getDouble("speed");
        fit(g, Component.translatable("os.laptopmod.settings.boot_time",
                String.format(Locale.ROOT, "%.1f", bootTicks / 20.0)), x, top + 11, cw, 0xFF9AA0AA);
        // Speed colours: 1.5 or more is green, 0.8 or more is light grey, and anything lower is
        // amber.
        fit(g, Component.translatable("os.laptopmod.settings.speed_factor",
                String.format(Locale.ROOT, "%.2f", speed)), x, top + 20, cw,
                speed >= 1.5 ? 0xFF55DD77 : speed >= 0.8 ? 0xFFE6E6E6 : 0xFFF0C040);
        // The bar fills at speed / 3, capped at full, so a speed of 1.5 fills half.
        bar(g, x, top + 31, cw - 4, 4, (float) Math.min(1, speed / 3),
                speed >= 1.5 ? 0xFF55DD77 : speed >= 0.8 ? 0xFF4A9AE0 : 0xFFF0C040);
        fit(g, Component.translatable("os.laptopmod.devices.gpu", menu.gpuTier()), x, top + 40, cw, 0xFF9AA0AA);
        /* component limits: cpu, ram and drive capacity */
        fit(g, Component.translatable("os.laptopmod.settings.limits",
                menu.cpuLimit() < 0 ? 0 : menu.cpuLimit(), menu.ramLimit(),
                menu.storageCapacity()), x, top + 49, cw, 0xFF9AA0AA);
        wrap(g, Component.translatable("os.laptopmod.settings.speed_hint"), x, top + 60, cw, 0xFF9AA0AA, 3);

        /* right column: the power budget, then heat for anything but a laptop */
        int px = x + 124;
        int pw = w - 124;
        // Dark panel behind the right column, down to the bottom of the app area.
        g.fill(px - 4, top - 1, x + w, y + h, 0xC0101218);
        text(g, Component.translatable("os.laptopmod.settings.power_title"), px, top, 0xFFE6E6E6);
        int ty = top + 11;

        // A battery takes precedence over a PSU; Math.max(1, maxCharge) keeps the fill ratio from
        // dividing by zero.
        if (menu.batteryStack().getItem() instanceof BatteryItem b) {
            int pct = LaptopStorage.batteryPercent(menu.batteryStack());
            fit(g, Component.translatable("gui.laptopmod.info.battery", pct, menu.watts()),
                    px, ty, pw - 4, pct <= 15 ? 0xFFFF7070 : 0xFFE6E6E6);
            bar(g, px, ty + 10, pw - 8, 4,
                    (float) BatteryItem.getCharge(menu.batteryStack()) / Math.max(1, b.maxCharge()),
                    pct <= 15 ? 0xFFFF7070 : 0xFF55DD77);
            ty += 18;
        } else if (menu.psuRating() > 0) {
            // Load is draw over 80% of the PSU rating: a 400 W unit drawing 240 W gives 24000 /
            // 32000 = 0.75, still green; amber starts above 0.75 and red only above 320 W.
            float load = menu.watts() * 100f / (menu.psuRating() * 80);
            fit(g, Component.translatable("gui.laptopmod.psu", menu.watts(), menu.psuRating()),
                    px, ty, pw - 4, load > 1 ? 0xFFFF7070 : 0xFFE6E6E6);
            bar(g, px, ty + 10, pw - 8, 4, load, load > 1 ? 0xFFFF7070 : load > 0.75f ? 0xFFF0C040 : 0xFF55DD77);
            ty += 18;
        }

        // Shows the saver percentage and the watts it saves, as raw draw minus actual draw.
        if (menu.saverPercent() > 0) {
            fit(g, Component.translatable("gui.laptopmod.info.saver", menu.saverPercent(),
                    menu.rawWatts() - menu.watts()), px, ty, pw - 4, 0xFF7FD0FF);
            ty += 10;
        }

        if (menu.kind() != ComputerKind.LAPTOP) {
            int heat = menu.heat();
            int cooling = menu.cooling();
            // The state is bad with no cooling at all or when heat exceeds cooling.
            boolean bad = cooling <= 0 || heat > cooling;
            fit(g, Component.translatable("gui.laptopmod.heat", heat, cooling), px, ty, pw - 4,
                    bad ? 0xFFFF7070 : 0xFFE6E6E6);
            // No cooling draws a full bar; heat 90 against cooling 100 gives 0.9, which is amber.
            float f = cooling <= 0 ? 1f : (float) heat / cooling;
            bar(g, px, ty + 10, pw - 8, 4, f, bad ? 0xFFFF7070 : f > 0.8f ? 0xFFF0C040 : 0xFF35A8D0);
            ty += 18;
            fit(g, Component.translatable(cooling <= 0 ? "gui.laptopmod.heat.no_cooler"
                    : bad ? "gui.laptopmod.heat.over" : "gui.laptopmod.heat.ok"),
                    px, ty, pw - 4, bad ? 0xFFFF7070 : 0xFF55DD77);
        } else {
            wrap(g, Component.translatable("os.laptopmod.settings.battery_hint"),
                    px, ty, pw - 4, 0xFF9AA0AA, 4);
        }
    }

    /* --- storage --- */

    private void renderStorage(GuiGraphics g, int top) {
        /* per-category counts come with sysinfo; until then everything
         * stored counts as "other" */
        int capacity = menu.capacity();
        int apps = menu.appSpace();
        int[] files = new int[FILE_CATS.length];
        int stored = 0;
        // With sysinfo present the categories are summed; otherwise all used items count as the
        // last category, "other".
        if (info != null) {
            CompoundTag f = info.getCompound("files");
            for (int i = 0; i < FILE_CATS.length; i++) {
                files[i] = f.getInt(FILE_CATS[i]);
                stored += files[i];
            }
        } else {
            stored = menu.usedItems();
            files[FILE_CATS.length - 1] = stored;
        }
        // Clamped so the free figure never goes below zero when use exceeds capacity.
        int free = Math.max(0, capacity - apps - stored);

        text(g, Component.translatable("os.laptopmod.settings.capacity_total",
                String.format(Locale.ROOT, "%,d", capacity)), x, top, 0xFFE6E6E6);
        Component pct = Component.literal(LaptopStorage.fillPercent(apps + stored, capacity) + "%");
        text(g, pct, x + w - font.width(pct), top, 0xFF9AA0AA);

        /* the bar: apps, then each category, inside a one-pixel outline */
        int bx = x;
        int by = top + 11;
        int bw = w - 2;
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 9, 0xFF3A3E4A);
        g.fill(bx, by, bx + bw, by + 8, 0xFF1C1E26);
        int at = 0;
        int[] amounts = new int[FILE_CATS.length + 1];
        amounts[0] = apps;
        System.arraycopy(files, 0, amounts, 1, FILE_CATS.length);
        for (int i = 0; i < amounts.length; i++) {
            // Empty amounts are skipped, and zero capacity draws no segments, which avoids
            // dividing by zero.
            if (amounts[i] <= 0 || capacity <= 0) continue;
            // Each segment gets at least 1 pixel and is clamped to the space left: with bw 200 and
            // capacity 1000, an amount of 3 gives round(0.6) = 1 pixel and 250 gives 50.
            int len = Math.max(1, Math.round((float) (bw * amounts[i]) / capacity));
            len = Math.min(len, bw - at);
            g.fill(bx + at, by, bx + at + len, by + 8, CAT_COLORS[i]);
            at += len;
        }
        /* light sheen along the top of the bar */
        g.fill(bx, by, bx + bw, by + 2, 0x30FFFFFF);

        /* the legend in two columns, free space last */
        int ly = by + 14;
        // Seven legend entries (apps, five categories, free) in two columns; i = 6, the free
        // entry, lands in column 0, row 3.
        for (int i = 0; i < amounts.length + 1; i++) {
            int col = i % 2;
            int row = i / 2;
            int lx = x + col * 122;
            int yy = ly + row * 11;
            boolean isFree = i == amounts.length;
            int color = isFree ? 0xFF50545C : CAT_COLORS[i];
            g.fill(lx, yy + 1, lx + 6, yy + 7, color);
            String key = i == 0 ? "os.laptopmod.settings.cat.apps"
                    : isFree ? "os.laptopmod.settings.cat.free"
                    : "os.laptopmod.settings.cat." + FILE_CATS[i - 1];
            int amount = isFree ? free : amounts[i];
            fit(g, Component.translatable(key, String.format(Locale.ROOT, "%,d", amount),
                    LaptopStorage.fillPercent(amount, capacity)),
                    lx + 9, yy, 110, isFree ? 0xFF9AA0AA : 0xFFE6E6E6);
        }
        /* one line: which component is holding capacity down */
        int ny = ly + ((amounts.length + 2) / 2) * 11 + 2;
        int limit = menu.cpuLimit();
        int ram = menu.ramLimit();
        int drives = menu.storageCapacity();
        // CPU wins when its limit is set, below the drives and not above RAM, so ties go to the
        // CPU; for example, cpu 512, ram 512, drives 1024 gives "cpu", and cpu -1, ram 256, drives
        // 1024 gives "ram".
        String which = (limit >= 0 && limit < drives && limit <= ram) ? "cpu"
                : (ram < drives && (limit < 0 || ram < limit)) ? "ram" : "drives";
        wrap(g, Component.translatable("os.laptopmod.settings.limited_by." + which),
                x, ny, w, 0xFF9AA0AA, 2);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.startsWith("tab:")) {
            // Widgets must be cleared before init, or the new tab would keep the old boxes; a
            // fresh sysinfo is then requested for the tab just opened.
            tab = Integer.parseInt(id.substring(4));
            shell.closeAppWidgets();
            init();
            request("sysinfo");
            return;
        }
        switch (id) {
            case "wp_prev" -> {
                // The shell applies the new wallpaper number first, so saveSettings sends the
                // updated value.
                shell.setWallpaper(shell.wallpaper() - 1);
                saveSettings();
            }
            case "wp_next" -> {
                shell.setWallpaper(shell.wallpaper() + 1);
                saveSettings();
            }
            case "lid" -> {
                shell.setLidSleep(!shell.lidSleep());
                saveSettings();
            }
            // Both buttons send the typed old password; remove sends an empty new one. The reply
            // comes back to onData as "password".
            case "pw_set", "pw_remove" -> {
                CompoundTag t = new CompoundTag();
                t.putString("old", oldPassword);
                t.putString("new", id.equals("pw_set") ? newPassword : "");
                request("password", t);
            }
            default -> {
            }
        }
    }
}
