/*
 * Draws a four-tab settings screen inside the OS shell and turns clicks into server requests.
 * opened() asks the server for network, system-info and theme data, and onData stores each reply
 * in fields that the render methods read every frame; while no reply has arrived, menu values are
 * used instead. The static tab index picks which render method runs. init() builds the password
 * edit boxes only for tab 0, so every tab switch closes the app widgets and calls init() again.
 * Clicks are routed by id prefix into "theme", "settings" or "password" requests, and tick()
 * re-requests sysinfo every 40 ticks while a tab other than General is shown.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.client.os.OsTheme;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * <p>Settings panel with general, system, storage and theme tabs. The General
 * tab changes wallpaper and password and shows the internet state. The storage
 * tab shows how apps and installed files occupy storage.
 */
public class SettingsApp extends OsApp {

    /**
     * Array position is the tab index (0 general, 1 system, 2 storage, 3 theme), used both for the
     * "tab:i" button ids and the translation keys.
     */
    private static final String[] TABS = {"general", "system", "storage", "theme"};

    /** Selected tab; static, so it is kept between openings of the app. */
    private static int tab;
    /**
     * Last "net" reply; while null the General tab shows the no-link text.
     */
    private CompoundTag netData;
    /**
     * Last "sysinfo" reply; while null the System and Storage tabs fall back to menu values.
     */
    private CompoundTag info;
    /**
     * Ticks since the last sysinfo request; it only advances while a tab other than General is
     * open.
     */
    private int infoTicks;
    /**
     * Typed passwords live here rather than in the boxes so they survive the widget rebuild in
     * init(); they are cleared only after a successful password reply.
     */
    private String oldPassword = "";
    private String newPassword = "";
    /**
     * Picture names from the last "theme" reply; position i is sent back as the "wallpic:i" value.
     */
    private final List<String> pictureNames = new ArrayList<>();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.settings");
    }

    @Override
    public void opened() {
        request("net");
        request("sysinfo");
        // The theme request carries a tag with no keys, so it sets no accent, picture or light
        // value; its reply fills pictureNames.
        request("theme", new CompoundTag());
    }

    @Override
    public void tick() {
        // The General tab reads nothing from info, so polling is skipped there; elsewhere 40 ticks
        // is two seconds at the game's 20 ticks per second.
        if (tab == 0) return;
        if (++infoTicks >= 40) {
            infoTicks = 0;
            request("sysinfo");
        }
    }

    @Override
    public void init() {
        // Only the General tab has edit boxes; other tabs get no widgets.
        if (tab != 0) return;
        // With top = y + 14 the old box sits at top + 57 and the new box at top + 71, level with
        // the labels and the Set button drawn in renderGeneral.
        int py = y + 71;
        // Without an existing password no old box exists, and the request sends the empty
        // oldPassword.
        if (menu.hasPassword()) {
            EditBox old = widget(new EditBox(font, x + 60, py, 70, 12,
                    Component.translatable("os.laptopmod.settings.old")));
            old.setMaxLength(32);
            old.setValue(oldPassword);
            // The responder writes each edit back to the field so clicked() always sends the
            // current text.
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

    /** Show password EditBox content as asterisks. */
    private static FormattedCharSequence mask(String s, int start) {
        // The start offset is unused; the result has one asterisk per character of the given text.
        return FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY);
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "net" -> netData = data;
            case "sysinfo" -> info = data;
            case "theme" -> {
                // Each reply replaces the list rather than adding to it; 8 is the NBT string tag
                // type, so only string entries are read.
                pictureNames.clear();
                for (Tag t : data.getList("pictures", 8))
                    pictureNames.add(t.getAsString());
            }
            case "password" -> {
                // Fields are cleared and widgets rebuilt only when toastAnswer returns true, so
                // after a failed attempt the typed text stays.
                if (toastAnswer(data)) {
                    newPassword = "";
                    oldPassword = "";
                    // Closing and re-running init() recreates the boxes from the now empty fields
                    // and re-checks hasPassword() for whether the old box is needed.
                    shell.closeAppWidgets();
                    init();
                }
            }
        }
    }

    /**
     * Both wallpaper and lidSleep are always sent together, taken from the shell's current state.
     */
    private void saveSettings() {
        CompoundTag t = new CompoundTag();
        t.putInt("wallpaper", shell.wallpaper());
        t.putBoolean("lidSleep", shell.lidSleep());
        request("settings", t);
    }

    /**
     * Index 0 colours app usage and indexes 1 to 5 follow FILE_CATS, so the array must hold
     * FILE_CATS.length + 1 entries for the bar and legend loops.
     */
    private static final int[] CAT_COLORS = { 0xFF7FD0FF, 0xFF8BC34A, 0xFFFFB040, 0xFFE57373, 0xFFBA8CFF, 0xFFB0B8C8 };

    /**
     * Installed file categories, read by name from the "files" tag of the
     * sysinfo data.
     */
    private static final String[] FILE_CATS = { "blocks", "tools", "food", "parts", "other" };

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        for (int i = 0; i < TABS.length; i++) {
            // Tabs are 59 wide at a 61 step, leaving a 2 pixel gap; tab 3 spans x + 183 to x +
            // 242.
            int bx = x + i * 61;
            // The selected tab is drawn as a filled label instead of a button, so it registers no
            // click.
            if (i == tab) {
                g.fill(bx, y, bx + 59, y + 11, ACCENT);
                Component t = Component.translatable("os.laptopmod.settings.tab." + TABS[i]);
                text(g, t, bx + (59 - font.width(t)) / 2, y + 2, 0xFFE6E6E6);
            } else {
                button(g, "tab:" + i, bx, y, 59, 11,
                        Component.translatable("os.laptopmod.settings.tab." + TABS[i]), mx, my);
            }
        }

        int top = y + 14;
        switch (tab) {
            case 1 -> renderSystem(g, top);
            case 2 -> renderStorage(g, top);
            case 3 -> renderTheme(g, top, mx, my);
            default -> renderGeneral(g, top, mx, my);
        }
    }

    /** Theme tab: accent colour, light/dark mode and picture wallpaper. */
    private void renderTheme(GuiGraphics g, int top, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.settings.accent"), x, top, 0xFFE6E6E6);
        for (int i = 0; i < OsTheme.ACCENTS.length; i++) {
            int bx = x + i * 16;
            int sw = OsTheme.ACCENTS[i];
            // In light mode the swatch is drawn flipped so it matches how that accent will look.
            g.fill(bx, top + 11, bx + 14, top + 25, OsTheme.light() ? OsTheme.flip(sw) : sw);
            if (i == OsTheme.index()) g.renderOutline(bx - 1, top + 10, 16, 16, 0xFFFFFFFF);
            // Registers the swatch as a click region whose id carries the accent index.
            area("accent:" + i, bx, top + 11, 14, 14);
        }

        boolean lt = OsTheme.light();
        button(g, "light", x + 134, top + 12, w - 136, 12,
                Component.translatable(lt ? "os.laptopmod.settings.theme_light" : "os.laptopmod.settings.theme_dark"), mx, my);

        text(g, Component.translatable("os.laptopmod.settings.wallpaper_source"), x, top + 32, 0xFFE6E6E6);
        int row = 0;

        int ry = top + 43;
        // built-in wallpapers
        boolean preset = !shell.pictureWallpaper();
        // Value -1 selects the built-in wallpapers; the trailing flag is !preset, true only while
        // a picture wallpaper is in use.
        button(g, "wallpic:-1", x, ry, 78, 12,
                Component.translatable("os.laptopmod.settings.preset"), mx, my, !preset);

        for (int i = 0; i < pictureNames.size(); i++) {
            // Slot 0 of the three-column grid holds the preset button, so picture i goes to slot i
            // + 1: picture 0 at column 1 row 0, picture 2 at column 0 row 1.
            int col = (i + 1) % 3;
            row = (i + 1) / 3;
            // Blank names show as a 1-based number, e.g. the first picture becomes "#1".
            String n = pictureNames.get(i).isBlank() ? "#" + (i + 1) : pictureNames.get(i);
            button(g, "wallpic:" + i, x + col * 80, ry + row * 14, 78, 12,
                    Component.literal(n), mx, my);
        }
        if (pictureNames.isEmpty())
            wrap(g, Component.translatable("os.laptopmod.settings.no_pictures"), x, ry + 16, w, 0xFF9AA0AA, 3);
    }

    /** General tab: wallpaper, lid behaviour, password and network status. */
    private void renderGeneral(GuiGraphics g, int top, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.settings.wallpaper"), x, top, 0xFFE6E6E6);
        button(g, "wp_prev", x, top + 11, 12, 28, Component.literal("<"), mx, my);
        ResourceLocation wp = ResourceLocation.fromNamespaceAndPath("laptopmod",
                "textures/gui/os/wallpaper_" + shell.wallpaper() + ".png");
        // The whole 248×132 wallpaper texture is scaled down into a 52×28 preview.
        g.blit(wp, x + 14, top + 11, 52, 28, 0.0F, 0.0F, 248, 132, 248, 132);
        button(g, "wp_next", x + 68, top + 11, 12, 28, Component.literal(">"), mx, my);

        // The lid sleep toggle is offered only on laptops.
        if (menu.kind() == ComputerKind.LAPTOP) {
            fit(g, Component.translatable("os.laptopmod.settings.lid"), x + 88, top, 68, 0xFFE6E6E6);
            button(g, "lid", x + 88, top + 11, 62, 12,
                    Component.translatable(shell.lidSleep()
                            ? "os.laptopmod.settings.lid_sleep" : "os.laptopmod.settings.lid_off"), mx, my);
        }

        text(g, Component.translatable("os.laptopmod.settings.password"), x, top + 44, 0xFFE6E6E6);
        if (menu.hasPassword()) {
            text(g, Component.translatable("os.laptopmod.settings.old"), x, top + 59, 0xFF9AA0AA);
        }
        text(g, Component.translatable("os.laptopmod.settings.new"), x, top + 73, 0xFF9AA0AA);
        // The trailing flag is true only while a new password has been typed.
        button(g, "pw_set", x + 132, top + 71, 52, 12,
                Component.translatable("os.laptopmod.settings.set"), mx, my, !newPassword.isEmpty());
        if (menu.hasPassword()) {
            // Remove is shown only when a password exists; clicked() sends it with an empty new
            // password.
            button(g, "pw_remove", x + 186, top + 71, 56, 12,
                    Component.translatable("os.laptopmod.settings.remove"), mx, my);
        }
        small(g, Component.translatable("os.laptopmod.settings.password_hint"), x, top + 86, 0xFF9AA0AA, 0.6F);

        // Right-side network status panel.
        int nx = x + 158;
        text(g, Component.translatable("os.laptopmod.settings.internet"), nx, top, 0xFFE6E6E6);
        // Missing data or a signal of 0 both fall through to the no-link message.
        if (netData != null && netData.getInt("signal") > 0) {
            int[] r = netData.getIntArray("router");
            fit(g, Component.translatable(netData.getBoolean("wired")
                    ? "os.laptopmod.settings.wired" : "os.laptopmod.settings.wifi",
                    netData.getInt("signal")), nx, top + 11, w - 160, GOOD);
            fit(g, Component.translatable("os.laptopmod.settings.speed", netData.getInt("mbps")),
                    nx, top + 20, w - 160, 0xFF9AA0AA);
            // A negative day count marks a modem link; then the server-internet line replaces the
            // days-left line.
            boolean modem = netData.getLong("days") < 0;
            // The router coordinates line is drawn only when exactly three ints arrived.
            if (r.length == 3)
                fit(g, Component.translatable(modem
                        ? "os.laptopmod.settings.modem" : "os.laptopmod.settings.router",
                        r[0], r[1], r[2]), nx, top + 29, w - 160, 0xFF9AA0AA);
            if (modem) {
                fit(g, Component.translatable("os.laptopmod.settings.server_internet"), nx, top + 38, w - 160, 0xFF9AA0AA);
            } else {
            fit(g, Component.translatable("os.laptopmod.settings.days", netData.getLong("days")),
                    nx, top + 38, w - 160, netData.getLong("days") <= 1 ? WARN : 0xFF9AA0AA);
            }
        } else {
            wrap(g, Component.translatable("os.laptopmod.settings.no_link"), nx, top + 11, w - 158, 0xFF9AA0AA, 3);
        }
    }

    /** <b>System</b> tab: boot time, speed factor, hardware limits, and power/thermal state. */
    private void renderSystem(GuiGraphics g, int top) {
        int cw = 118; // left column width
        // Left column · speed gauge + hardware summary
        text(g, Component.translatable("os.laptopmod.settings.speed_title"), x, top, 0xFFE6E6E6);
        // Boot time is shown in seconds: 50 ticks gives "2.5".
        int bootTicks = info == null ? menu.bootTotal() : info.getInt("bootTicks");
        double speed = info == null ? 0 : info.getDouble("speed");
        fit(g, Component.translatable("os.laptopmod.settings.boot_time",
                String.format(Locale.ROOT, "%.1f", bootTicks / 20.0)), x, top + 11, cw, 0xFF9AA0AA);
        // Colour bands: 1.5 and above good, 0.8 up to 1.5 normal, below 0.8 warning.
        fit(g, Component.translatable("os.laptopmod.settings.speed_factor",
                String.format(Locale.ROOT, "%.2f", speed)), x, top + 20, cw,
                speed >= 1.5 ? GOOD : speed >= 0.8 ? 0xFFE6E6E6 : WARN);
        // The bar treats 3.0 as full, so a speed of 1.2 fills 0.4 of it.
        bar(g, x, top + 31, cw - 4, 4, (float) Math.min(1.0, speed / 3.0),
                speed >= 1.5 ? GOOD : speed >= 0.8 ? ACCENT : WARN);
        fit(g, Component.translatable("os.laptopmod.devices.gpu", menu.gpuTier()), x, top + 40, cw, 0xFF9AA0AA);
        // A negative CPU limit is shown as 0.
        fit(g, Component.translatable("os.laptopmod.settings.limits",
                menu.cpuLimit() < 0 ? 0 : menu.cpuLimit(), menu.ramLimit(), menu.storageCapacity()), x, top + 49, cw, 0xFF9AA0AA);
        wrap(g, Component.translatable("os.laptopmod.settings.speed_hint"), x, top + 60, cw, 0xFF9AA0AA, 3);

        // Right column background
        int px = x + 124;
        int pw = w - 124;
        // This dark backdrop runs from the right column down to the bottom of the app area.
        g.fill(px - 4, top - 1, x + w, y + h, 0xC0101218);

        // Right column · power/thermal summary
        text(g, Component.translatable("os.laptopmod.settings.power_title"), px, top, 0xFFE6E6E6);
        int ty = top + 11;

        // A battery takes precedence over a PSU; at most one of the two is shown.
        if (menu.batteryStack().getItem() instanceof BatteryItem b) {
            int pct = LaptopStorage.batteryPercent(menu.batteryStack());
            fit(g, Component.translatable("gui.laptopmod.info.battery", pct, menu.watts()), px, ty, pw - 4,
                    pct <= 15 ? BAD : 0xFFE6E6E6);
            bar(g, px, ty + 10, pw - 8, 4,
                    (float) BatteryItem.getCharge(menu.batteryStack()) / Math.max(1, b.maxCharge()),
                    pct <= 15 ? BAD : GOOD);
            ty += 18;
        } else if (menu.psuRating() > 0) {
            // Load is measured against 80% of the PSU rating: 400 W on a 500 W unit gives
            // 400·100/40000 = 1.0, not over 1 so not bad, but above 0.75 so drawn in the warning
            // colour.
            float load = menu.watts() * 100f / (menu.psuRating() * 80);
            fit(g, Component.translatable("gui.laptopmod.psu", menu.watts(), menu.psuRating()), px, ty, pw - 4,
                    load > 1 ? BAD : 0xFFE6E6E6);
            bar(g, px, ty + 10, pw - 8, 4, load, load > 1 ? BAD : load > 0.75F ? WARN : GOOD);
            ty += 18;
        }

        if (menu.saverPercent() > 0) {
            // The second argument is the wattage saved, raw draw minus actual draw.
            fit(g, Component.translatable("gui.laptopmod.info.saver", menu.saverPercent(), menu.rawWatts() - menu.watts()),
                    px, ty, pw - 4, 0xFF7FD0FF);
            ty += 10;
        }

        if (menu.kind() != ComputerKind.LAPTOP) {
            int heat = menu.heat();
            int cooling = menu.cooling();
            // Cooling of 0 or less counts as bad and fills the bar; heat 9 with cooling 10 gives
            // 0.9, above 0.8, so warning colour.
            boolean bad = cooling <= 0 || heat > cooling;
            fit(g, Component.translatable("gui.laptopmod.heat", heat, cooling), px, ty, pw - 4,
                    bad ? BAD : 0xFFE6E6E6);
            float f = cooling <= 0 ? 1 : (float) heat / cooling;
            bar(g, px, ty + 10, pw - 8, 4, f, bad ? BAD : f > 0.8F ? WARN : 0xFF35A8D0);
            ty += 18;
            fit(g, Component.translatable(cooling <= 0 ? "gui.laptopmod.heat.no_cooler"
                            : bad ? "gui.laptopmod.heat.over" : "gui.laptopmod.heat.ok"),
                    px, ty, pw - 4, bad ? BAD : GOOD);
        } else {
            wrap(g, Component.translatable("os.laptopmod.settings.battery_hint"), px, ty, pw - 4, 0xFF9AA0AA, 4);
        }
    }

    /**
     * Storage tab: <b>total capacity</b> summary, colored usage bar split by
     * app usage and each category of installed files, and legend lines.
     */
    private void renderStorage(GuiGraphics g, int top) {
        int capacity = menu.capacity();
        int apps = menu.appSpace();
        int[] files = new int[FILE_CATS.length];
        int stored = 0;
        // Category keys missing from "files" read as 0, so stored is the sum of whatever the
        // server sent.
        if (info != null) {
            CompoundTag f = info.getCompound("files");
            for (int i = 0; i < FILE_CATS.length; i++) {
                files[i] = f.getInt(FILE_CATS[i]);
                stored += files[i];
            }
        } else {
            stored = menu.usedItems();
            files[FILE_CATS.length - 1] = stored; // until server data arrives, everything counts as "other"
        }
        // Clamped so an overfull device shows 0 free rather than a negative amount.
        int free = Math.max(0, capacity - apps - stored);

        text(g, Component.translatable("os.laptopmod.settings.capacity_total",
                String.format(Locale.ROOT, "%,d", capacity)), x, top, 0xFFE6E6E6);
        Component pct = Component.literal(LaptopStorage.fillPercent(apps + stored, capacity) + "%");
        text(g, pct, x + w - font.width(pct), top, 0xFF9AA0AA);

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
            // Empty categories are skipped, and zero capacity skips all segments, which avoids
            // dividing by zero.
            if (amounts[i] <= 0 || capacity <= 0) continue;
            // Segments are proportional to capacity with at least 1 pixel so small amounts stay
            // visible: bw 240, capacity 1000 and apps 130 give 31 pixels.
            int len = Math.max(1, Math.round((float) (bw * amounts[i]) / capacity));
            // Clipping to the remaining width keeps the rounded and minimum-width segments inside
            // the bar.
            len = Math.min(len, bw - at);
            g.fill(bx + at, by, bx + at + len, by + 8, CAT_COLORS[i]);
            at += len;
        }
        g.fill(bx, by, bx + bw, by + 2, 0x30FFFFFF); // top highlight

        // --- Legend: one category per line in a two-column layout ---
        int ly = by + 14;
        // Runs amounts.length + 1 = 7 entries, the last being free space, in two columns 122
        // pixels apart.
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
            fit(g, Component.translatable(key,
                    String.format(Locale.ROOT, "%,d", amount),
                    LaptopStorage.fillPercent(amount, capacity)), lx + 9, yy, 110,
                    isFree ? 0xFF9AA0AA : 0xFFE6E6E6);
        }
        // Seven legend entries fill (6 + 2) / 2 = 4 rows, so the hint starts 2 pixels below the
        // fourth row.
        int ny = ly + ((amounts.length + 2) / 2) * 11 + 2;

        int limit = menu.cpuLimit();
        int ram = menu.ramLimit();
        int drives = menu.storageCapacity();
        // CPU wins when it is set, below drive capacity and no above RAM; otherwise RAM wins when
        // below drives and below a set CPU limit; else drives. CPU 500, RAM 800, drives 1000 gives
        // "cpu"; CPU -1 with the same others gives "ram".
        String which = limit >= 0 && limit < drives && limit <= ram ? "cpu"
                : ram < drives && (limit < 0 || ram < limit) ? "ram" : "drives";
        wrap(g, Component.translatable("os.laptopmod.settings.limited_by." + which),
                x, ny, w, 0xFF9AA0AA, 2);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.startsWith("tab:")) {
            // Switching tabs rebuilds the widgets, since init() only adds boxes on tab 0, and
            // fetches sysinfo so the new tab has current data.
            tab = Integer.parseInt(id.substring(4));
            shell.closeAppWidgets();
            init();
            request("sysinfo");
            return;
        }
        if (id.startsWith("accent:") || id.startsWith("wallpic:")) {
            CompoundTag t = new CompoundTag();
            // The number after the colon is sent as is, including -1 for the preset wallpaper.
            int v = Integer.parseInt(id.substring(id.indexOf(':') + 1));
            t.putInt(id.startsWith("accent:") ? "accent" : "wallpic", v);
            request("theme", t);
            return;
        }
        if (id.equals("light")) {
            CompoundTag t = new CompoundTag();
            // The request holds the opposite of the current mode.
            t.putBoolean("light", !OsTheme.light());
            request("theme", t);
            return;
        }
        switch (id) {
            // The shell is changed locally first, then saveSettings sends its new state.
            case "wp_prev" -> { shell.setWallpaper(shell.wallpaper() - 1); saveSettings(); }
            case "wp_next" -> { shell.setWallpaper(shell.wallpaper() + 1); saveSettings(); }
            case "lid" -> { shell.setLidSleep(!shell.lidSleep()); saveSettings(); }
            case "pw_set", "pw_remove" -> {
                CompoundTag t = new CompoundTag();
                t.putString("old", oldPassword);
                // Remove reuses the password request with an empty new password.
                t.putString("new", id.equals("pw_set") ? newPassword : "");
                request("password", t);
            }
            default -> { }
        }
    }
}
