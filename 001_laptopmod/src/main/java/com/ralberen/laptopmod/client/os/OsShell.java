package com.ralberen.laptopmod.client.os;

import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.client.os.apps.BankApp;
import com.ralberen.laptopmod.client.os.apps.CameraApp;
import com.ralberen.laptopmod.client.os.apps.CloudApp;
import com.ralberen.laptopmod.client.os.apps.DatacenterApp;
import com.ralberen.laptopmod.client.os.apps.DevicesApp;
import com.ralberen.laptopmod.client.os.apps.EnergyApp;
import com.ralberen.laptopmod.client.os.apps.ExchangeApp;
import com.ralberen.laptopmod.client.os.apps.Game2048App;
import com.ralberen.laptopmod.client.os.apps.HomeApp;
import com.ralberen.laptopmod.client.os.apps.IdeApp;
import com.ralberen.laptopmod.client.os.apps.LightsApp;
import com.ralberen.laptopmod.client.os.apps.MailApp;
import com.ralberen.laptopmod.client.os.apps.MapApp;
import com.ralberen.laptopmod.client.os.apps.MarketApp;
import com.ralberen.laptopmod.client.os.apps.MinesApp;
import com.ralberen.laptopmod.client.os.apps.NetworkApp;
import com.ralberen.laptopmod.client.os.apps.NotesApp;
import com.ralberen.laptopmod.client.os.apps.PartsApp;
import com.ralberen.laptopmod.client.os.apps.RedstoneApp;
import com.ralberen.laptopmod.client.os.apps.SecurityApp;
import com.ralberen.laptopmod.client.os.apps.SettingsApp;
import com.ralberen.laptopmod.client.os.apps.SnakeApp;
import com.ralberen.laptopmod.client.os.apps.SortApp;
import com.ralberen.laptopmod.client.os.apps.StoreApp;
import com.ralberen.laptopmod.client.os.apps.TerminalApp;
import com.ralberen.laptopmod.client.os.apps.TetrisApp;
import com.ralberen.laptopmod.client.os.apps.WeatherApp;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.os.AppCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The desktop shell shown while {@code LaptopMenu.osView} is set: wallpaper, clickable desktop
 * icons, a taskbar with clock, battery and signal, a Start menu and a lock screen. An open app fills
 * a window whose top carries the app's icon, title and a close button. Applications live in
 * {@link OsApp} classes and talk to the server through {@link OsPayload}.
 */
public class OsShell {
    /** Pane (section inside the screen frame), in GUI-local pixels. */
    public static final int SX0 = 4;
    public static final int SY0 = 4;
    public static final int SX1 = 252;
    public static final int SY1 = 136;
    public static final int TASK_Y = 124;  // top of the taskbar

    /** Window content area every app is laid out in (below the title bar). */
    public static final int CONTENT_X = SX0 + 2;
    /**
     * Derived content area: x = 6, y = 16, width = 248 - 4 = 244, height = 124 - 16 - 2 = 106. The
     * title bar runs from SY0 down to CONTENT_Y - 2 = 14, which is where mouseClicked and
     * renderWindow split it from the app body.
     */
    public static final int CONTENT_Y = SY0 + 12;
    public static final int CONTENT_W = (SX1 - SX0) - 4;
    public static final int CONTENT_H = TASK_Y - CONTENT_Y - 2;

    /**
     * Hit-testing in iconAt and drawing in renderIcons both use these cell sizes. Changing one
     * changes both, so clicks stay aligned with icons.
     */
    private static final int CELL_W = 30;  // desktop icon cell
    private static final int CELL_H = 35;
    private static final int ICONS_X = SX0 + 4;
    private static final int ICONS_Y = SY0 + 4;
    private static final int PER_ROW = 8;

    private final LaptopScreen screen;
    private final LaptopMenu menu;

    /**
     * @param id      resource key → {@code laptopmod:textures/gui/os/<id>.png} icon and
     *                {@code os.laptopmod.app.<id>} name
     * @param factory creates the app when it is opened
     * @param minGpu  minimum GPU tier the app needs (games); below it the app can't open
     * @param shown   whether the app's icon appears on the desktop
     */
    public record AppInfo(String id, Supplier<OsApp> factory, int minGpu, Predicate<OsShell> shown) {
        public ResourceLocation icon() {
            return ResourceLocation.fromNamespaceAndPath("laptopmod", "textures/gui/os/" + id + ".png");
        }

        public Component name() {
            return Component.translatable("os.laptopmod.app." + id);
        }
    }

    private final List<AppInfo> apps = new ArrayList<>();
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private OsApp app;
    private OsShell.AppInfo appInfo;           // icon/title of the open app
    private boolean startOpen;
    private boolean started;                // init already requested
    private int wallpaper;                  // active wallpaper slot (0..5), synced from the server
    private boolean lidSleep = true;        // whether closing the lid sleeps (synced from the server)

    /** Whether apps are gated by the Store — also shows the Store icon. */
    private boolean usesStore;
    /** Ids of the apps installed through the Store. */
    private final List<String> installedApps = new ArrayList<>();
    private int networkServers;            // number of network servers; shows the "servers" icon
    private int serverPoll;                // ticks since the last server-count refresh
    private int unread;                     // mail badge
    private String ownerName = "";
    private UUID owner;             // drives the lock-screen avatar
    private Component toast;                // transient taskbar notification
    private boolean toastOk;
    private int toastTicks;
    private EditBox password;
    private String passwordText = "";
    private boolean wasLocked;

    public OsShell(LaptopScreen screen, LaptopMenu menu) {
        this.screen = screen;
        this.menu = menu;
        usesStore = AppCatalog.usesStore(menu.kind());
        // List order is desktop order. Icons are placed by their index among the currently shown
        // apps, so a hidden app shifts every later icon. "files" and "servers" have null
        // factories; open() handles those ids before it calls a factory.
        apps.add(new AppInfo("files", () -> null, 0, s -> true));
        apps.add(new AppInfo("parts", PartsApp::new, 0, s -> ((OsShell) s).menu.kind() != ComputerKind.SERVER));
        apps.add(new AppInfo("store", StoreApp::new, 0, s -> ((OsShell) s).usesStore));
        apps.add(new AppInfo("settings", SettingsApp::new, 0, s -> true));
        apps.add(new AppInfo("devices", DevicesApp::new, 0, s -> true));
        // Network servers launcher: only shown while at least one server is known.
        apps.add(new AppInfo("servers", () -> null, 0, s -> ((OsShell) s).networkServers > 0));

        apps.add(new AppInfo("mail", MailApp::new, 0, s -> s.installed("mail")));
        apps.add(new AppInfo("market", MarketApp::new, 0, s -> s.installed("market")));
        apps.add(new AppInfo("cloud", CloudApp::new, 0, s -> s.installed("cloud")));
        apps.add(new AppInfo("bank", BankApp::new, 0, s -> s.installed("bank")));
        apps.add(new AppInfo("network", NetworkApp::new, 0, s -> s.installed("network")));
        apps.add(new AppInfo("security", SecurityApp::new, 0, s -> s.installed("security")));
        apps.add(new AppInfo("dc", DatacenterApp::new, 0, s -> s.installed("dc")));
        apps.add(new AppInfo("exchange", ExchangeApp::new, 0, s -> s.installed("exchange")));
        apps.add(new AppInfo("map", MapApp::new, 0, s -> s.installed("map")));
        apps.add(new AppInfo("camera", CameraApp::new, 0, s -> s.installed("camera")));
        apps.add(new AppInfo("energy", EnergyApp::new, 0, s -> s.installed("energy")));
        apps.add(new AppInfo("redstone", RedstoneApp::new, 0, s -> s.installed("redstone")));
        apps.add(new AppInfo("lights", LightsApp::new, 0, s -> s.installed("lights")));
        apps.add(new AppInfo("home", HomeApp::new, 0, s -> s.installed("home")));
        apps.add(new AppInfo("notes", NotesApp::new, 0, s -> s.installed("notes")));
        apps.add(new AppInfo("sort", SortApp::new, 0, s -> s.installed("sort")));
        apps.add(new AppInfo("weather", WeatherApp::new, 0, s -> s.installed("weather")));
        apps.add(new AppInfo("console", TerminalApp::new, 0, s -> s.installed("console")));
        apps.add(new AppInfo("ide", IdeApp::new, 0, s -> s.installed("ide")));
        apps.add(new AppInfo("snake", SnakeApp::new, 0, s -> s.installed("snake")));
        apps.add(new AppInfo("mines", MinesApp::new, 0, s -> s.installed("mines")));
        // The second argument is the minimum GPU tier. open() refuses these apps when
        // menu.gpuTier() is lower, and renderIcons dims their icons.
        apps.add(new AppInfo("g2048", Game2048App::new, 2, s -> s.installed("g2048")));
        apps.add(new AppInfo("blocks",TetrisApp::new, 3, s -> s.installed("blocks")));
    }

    // ---- app-installation gate (used by the shown() predicates) ----

    /** True when {@code app} is installed (computers without the Store have every app). */
    public boolean installed(String app) {
        // Without the Store every app counts as installed, whatever installedApps holds.
        return !usesStore || installedApps.contains(app);
    }

    /** Whether this computer gates apps with the Store. */
    public boolean usesStore() {
        return usesStore;
    }

    // ---- AppHost surface used by the apps ----
    public List<OsShell.AppInfo> apps() {
        return apps;
    }

    public LaptopMenu menu() {
        return menu;
    }

    private void readInstalled(ListTag list) {

        // Replaces the whole list rather than merging, so an app missing from the server's list
        // disappears at once.
        installedApps.clear();
        for (Tag t : list) installedApps.add(t.getAsString());
    }

    private Font font() {
        return OsFont.get();
    }

    public int left() {
        return screen.guiLeft();
    }

    public int top() {
        return screen.guiTop();
    }

    /** Active wallpaper slot (0..5) — synced from the server. */
    public int wallpaper() {
        return wallpaper;
    }

    /** Applies a wallpaper slot locally (wrapped into 0..5). */
    public void setWallpaper(int w) {
        // floorMod keeps the slot in 0..5 even for negative input: -1 becomes 5 and 7 becomes 1.
        // The wallpaper texture name is built from this slot.
        wallpaper = Math.floorMod(w, 6);
    }

    /** Whether closing the lid puts a running system to sleep — synced from the server. */
    public boolean lidSleep() {
        return lidSleep;
    }

    /** Applies a lid-close setting locally. */
    public void setLidSleep(boolean v) {
        lidSleep = v;
    }

    /** Owner's name shown on the lock screen. */

    public String ownerName() {
        return ownerName;
    }

    /** Sends an action for this menu to the server. */
    public void request(String action, CompoundTag data) {
        // The container id tells the server which open menu the action belongs to.
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, action, data));
    }

    /**
     * Parses a server-sourced JSON text-component string. Without a level (no registry access) or
     * on an unparsable result → an empty component.
     */
    public Component parse(String json) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no registry access to deserialize with, so the result is an
        // empty component.
        Component c = level == null ? null : Component.Serializer.fromJson(json, level.registryAccess());
        return c == null ? Component.empty() : c;
    }

    /** Shows a tooltip over the shell area (see LaptopScreen). */
    public void tooltip(Component text) {
        screen.osTooltip(text);
    }

    /**
     * Shows {@code message} in the taskbar for ~4 s. Red/green marker via {@code ok}. Used both by
     * apps and by the server replies below.
     */
    public void toast(Component message, boolean ok) {
        toast = message;
        toastOk = ok;
        // 80 ticks is about 4 s at 20 ticks per second. A new toast replaces the current one and
        // restarts the countdown.
        toastTicks = 80;
    }

    /** Routes server replies shared across apps, then forwards everything to the open app. */
    public void onData(String action, CompoundTag data) {
        // Every action, including the shared ones handled here, is still forwarded to the open app
        // after this switch.
        switch (action) {
            case "init" -> {
                wallpaper = data.getInt("wallpaper");
                lidSleep = data.getBoolean("lidSleep");
                unread = data.getInt("unread");
                ownerName = data.getString("ownerName");
                owner = data.hasUUID("owner") ? data.getUUID("owner") : null;
                usesStore = data.getBoolean("store");
                networkServers = data.getInt("servers");
                // List type 8 is the NBT string tag type; entries of any other type are not read.
                readInstalled(data.getList("apps", 8));
            }
            // The Store changed the installed list — mirror it right away.
            case "store_list" -> readInstalled(data.getList("installed", 8));
            case "servers_count" -> networkServers = data.getInt("servers");
            // Launcher reply: show the server's message, if any.
            case "servers_open" -> {
                if (data.contains("msg")) toast(parse(data.getString("msg")), data.getBoolean("ok"));
            }
            case "unlock" -> {
                // The typed password is kept after a failed unlock so the user can correct it. It
                // is dropped only on success.
                if (data.getBoolean("ok")) passwordText = "";
                if (data.contains("msg")) toast(parse(data.getString("msg")), data.getBoolean("ok"));
            }
            case "mail_list" -> {
                int n = 0;
                // Type 10 is the NBT compound tag type. The badge counts mails whose "read" flag
                // is false or absent.
                for (Tag t : data.getList("mail", 10))
                    if (!((CompoundTag) t).getBoolean("read")) n++;
                unread = n;
            }
            default -> {
            }
        }
        if (app != null) app.onData(action, data);
    }

    // ---- widget lifecycle ----
    public <T extends AbstractWidget> T addWidget(T widget) {
        widgets.add(widget);
        // Tracked here so clearWidgets can take off the screen exactly the widgets this shell
        // added.
        return screen.addOsWidget(widget);
    }

    public void focus(AbstractWidget widget) {
        screen.setFocusedWidget(widget);
    }

    /** Removes every widget added through this shell. */
    public void closeAppWidgets() {
        clearWidgets();
    }

    private void clearWidgets() {
        for (AbstractWidget w : widgets) screen.removeOsWidget(w);
        widgets.clear();
    }

    /** Rebuilds the shell widgets after the screen is laid out. */
    public void reinit() {
        // This only forgets the tracked list without touching the screen. Callers that need the
        // old widgets gone call clearWidgets first, as enter() and tick() do.
        widgets.clear();
        if (!menu.osView) return;
        // While locked, only the password box is built and any open app gets no widgets.
        if (menu.locked()) makePasswordBox();
        else if (app != null) {
            app.attach(this, left() + CONTENT_X, top() + CONTENT_Y, CONTENT_W, CONTENT_H);
            app.init();
        }
    }

    private void makePasswordBox() {
        // A 120-wide box starting at 128 - 60 is centred on the pane's middle column, x = 128.
        password = addWidget(new EditBox(font(), left() + 128 - 60, top() + 74, 120, 14,
                Component.translatable("os.laptopmod.password")));
        password.setMaxLength(32);
        password.setValue(passwordText);
        password.setResponder(t -> passwordText = t);
        // Only the display is masked with one asterisk per character. passwordText keeps the plain
        // text that unlock() sends.
        password.setFormatter((s, i) -> FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY));
        screen.setFocusedWidget(password);
    }

    // ---- lifecycle ----

    /** Enters the desktop. */
    public void enter() {
        menu.osView = true;
        // The init and mail_list requests go out once per shell, not on every re-entry.
        if (!started) {
            started = true;
            request("init", new CompoundTag());
            request("mail_list", new CompoundTag());
        }
        clearWidgets();
        reinit();
        screen.osViewChanged();
    }

    /** Returns to the file manager. */
    public void leave() {
        if (app != null) {
            // The expansion and parts flags are reset only when an app was open. closeApp resets
            // them unconditionally.
            app.removed();
            menu.showExpansions = false;
            menu.showParts = false;
        }
        app = null;
        appInfo = null;
        startOpen = false;
        clearWidgets();
        menu.osView = false;
        screen.osViewChanged();
    }

    public void tick() {
        // Polling happens every 100 ticks, about 5 s, and the counter only advances while the
        // desktop is unlocked.
        if (toastTicks > 0) toastTicks--;
        // Keep the network server count fresh — but only on an unlocked desktop, and rarely.
        if (started && !menu.locked() && ++serverPoll >= 100) {
            serverPoll = 0;
            request("servers_count", new CompoundTag());
        }
        boolean locked = menu.locked();
        // Acts only on a change of lock state. Locking closes the open app, and both transitions
        // rebuild the widgets (password box or app).
        if (wasLocked != locked) {
            wasLocked = locked;
            if (menu.osView) {
                clearWidgets();
                if (locked && app != null) closeApp();
                reinit();
            }
        }
        if (app != null && !locked) app.tick();
    }

    // ---- app management ----
    public void open(String id) {
        for (OsShell.AppInfo info : apps) {
            if (info.id().equals(id)) {
                open(info);
                return;
            }
        }
    }

    /**
     * Opening from the Start menu or the desktop always dismisses the Start menu first.
     */
    public void open(OsShell.AppInfo info) {
        startOpen = false;
        if (info.id().equals("files")) {
            leave();
            return;
        }
        if (info.id().equals("servers")) {
            // Launcher: handled by the server.
            request("servers_open", new CompoundTag());
            return;
        }
        // The GPU check comes before closeApp, so a refused open leaves the current app running.
        if (info.minGpu() > menu.gpuTier()) {
            toast(Component.translatable("os.laptopmod.needs_gpu", info.minGpu()), false);
            return;
        }
        closeApp();
        appInfo = info;
        // The previous app is removed before the new one is created, so at most one app is ever
        // attached.
        app = info.factory().get();
        app.attach(this, left() + CONTENT_X, top() + CONTENT_Y, CONTENT_W, CONTENT_H);
        app.init();
        app.opened();
    }

    public void closeApp() {
        if (app != null) app.removed();
        menu.showExpansions = false;
        menu.showParts = false;
        app = null;
        appInfo = null;
        clearWidgets();
    }

    // ---- input ----

    /** Esc walks the hierarchy: close Start → close the open app (back to the desktop). */
    public boolean escape() {
        if (startOpen) {
            startOpen = false;
            return true;
        }
        if (app != null && !menu.locked()) {
            closeApp();
            return true;
        }
        return false;
    }

    public boolean appWantsKeys() {
        return app != null && app.wantsKeys();
    }

    public boolean mouseClicked(double mx, double my, int button) {
        double rx = mx - left(), ry = my - top();
        // Coordinates are made relative to the GUI origin. Clicks outside the pane return false
        // and are left to the rest of the screen.
        if (rx < SX0 || rx >= SX1 || ry < SY0 || ry >= SY1) return false;

        if (menu.locked()) {
            // This rectangle matches the Unlock button drawn in renderLock (x 98..158, y 92..105).
            // Every click on the lock screen is consumed.
            if (inside(rx, ry, 98, 92, 60, 13)) unlock();
            return true;
        }

        // Start menu open → it captures the click.
        if (startOpen) {
            List<String> items = startItems();
            int h = items.size() * 12;
            // Example with a Store computer and a password: 8 items give h = 96, so the menu spans
            // y 26..124, directly above the taskbar.
            int y0 = TASK_Y - h - 2;
            if (rx >= SX0 && rx < SX0 + 90 && ry >= y0 && ry < TASK_Y) {
                int i = (int) ((ry - y0) / 12.0);
                if (i >= 0 && i < items.size()) startAction(items.get(i));
                return true;
            }
            // After dismissing the menu, the same click goes on to be handled by the taskbar,
            // window or desktop code below.
            startOpen = false; // click outside dismisses it
        }

        // Taskbar.
        if (ry >= TASK_Y) {
            // SX0 + 32 = 36 matches the right edge of the Start button drawn in renderTaskbar.
            if (rx < SX0 + 32) startOpen = !startOpen;
            return true;
        }

        if (app != null) {
            // Window title bar (close button = the cross on the right).
            if (ry < CONTENT_Y - 2) {
                // SX1 - 12 = 240 matches the close-button box drawn in renderWindow.
                if (rx >= SX1 - 12) closeApp();
                return true;
            }
            if (app.mouseClicked(mx, my, button)) {
            }
            // Clicks inside the window are consumed whether or not the app handled them, so
            // desktop icons under it never react.
            return true;
        }

        // Desktop icons.
        int i = iconAt(rx, ry);
        List<OsShell.AppInfo> shown = shownApps();
        // An index past the last shown icon, including an empty cell in the last row, does
        // nothing.
        if (i >= 0 && i < shown.size()) open(shown.get(i));
        return true;
    }



    public boolean mouseScrolled(double mx, double my, double delta) {
        return app != null && !menu.locked() && app.mouseScrolled(mx, my, delta);
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        if (menu.locked()) {
            // While locked, Enter (main or keypad) submits the password. Any other key returns
            // false so other handlers can take it.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                unlock();
                return true;
            }
            return false;
        }
        return app != null && app.keyPressed(key, scan, modifiers);
    }

    private void unlock() {
        CompoundTag t = new CompoundTag();
        t.putString("password", passwordText);
        request("unlock", t);
    }

    private static boolean inside(double x, double y, int ax, int ay, int aw, int ah) {
        return x >= ax && x < ax + aw && y >= ay && y < ay + ah;
    }

    private List<OsShell.AppInfo> shownApps() {
        List<OsShell.AppInfo> out = new ArrayList<>();
        for (OsShell.AppInfo a : apps) if (a.shown().test(this)) out.add(a);
        return out;
    }

    private int iconAt(double rx, double ry) {
        // Example: rx = 40, ry = 45 gives col = (40 - 8) / 30 = 1 and row = (45 - 8) / 35 = 1, so
        // index 9. Casting truncates toward zero, so points just left of or above the grid would
        // map to 0; the next check rejects them.
        int col = (int) ((rx - ICONS_X) / CELL_W);
        int row = (int) ((ry - ICONS_Y) / CELL_H);
        // Rows are not bounded here; callers compare the index against the number of shown apps.
        if (rx < ICONS_X || ry < ICONS_Y || col >= PER_ROW) return -1;
        return row * PER_ROW + col;
    }

    private List<String> startItems() {
        // Parts and Store only on Store computers; Lock only when a password is set.
        List<String> items = new ArrayList<>(usesStore
                ? List.of("files", "parts", "store", "settings", "devices")
                : List.of("files", "settings", "devices"));
        // Items are translation-key suffixes (os.laptopmod.start.<id>). Every id other than lock,
        // sleep and shutdown must match an AppInfo id to do anything.
        if (menu.hasPassword()) items.add("lock");
        items.add("sleep");
        items.add("shutdown");
        return items;
    }

    private void startAction(String id) {
        startOpen = false;
        switch (id) {
            case "lock" -> {
                closeApp();
                request("lock", new CompoundTag());
            }
            case "sleep", "shutdown" -> {
                CompoundTag t = new CompoundTag();
                // Sleep and shutdown share one "power" action; the flag tells them apart.
                t.putBoolean("sleep", id.equals("sleep"));
                request("power", t);
            }
            default -> {
                // Lock closes the app locally before asking the server. The tick() lock transition
                // then builds the password box.
                for (OsShell.AppInfo a : apps)
                    if (a.id().equals(id)) open(a);
            }
        }
    }

    // ---- rendering ----

    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        int x0 = left() + SX0, y0 = top() + SY0, x1 = left() + SX1, y1 = top() + SY1;
        Font font = font();

        // Bezel around the pane + wallpaper.
        g.fill(x0 - 3, y0 - 3, x1 + 3, y1 + 3, 0xFF15161B);
        // Drawing order sets what covers what: bezel and wallpaper, then lock screen, window or
        // icons, then the taskbar, the Start menu and finally the toast.
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF2A2C34);
        ResourceLocation wp = ResourceLocation.fromNamespaceAndPath("laptopmod",
                "textures/gui/os/wallpaper_" + wallpaper + ".png");
        g.blit(wp, x0, y0, 0, 0, x1 - x0, y1 - y0, x1 - x0, y1 - y0);

        if (menu.locked()) {
            renderLock(g, mx, my);
        } else if (app != null) {
            renderWindow(g, mx, my, partialTick);
        } else {
            renderIcons(g, mx, my);
        }

        renderTaskbar(g, mx, my);
        if (startOpen && !menu.locked()) renderStart(g, mx, my);

        if (toastTicks > 0 && toast != null) {
            // The toast box is capped at the pane width minus margins (236) and centred on x =
            // 128.
            int w = Math.min(SX1 - SX0 - 12, font.width(toast) + 8);
            int tx = left() + 128 - w / 2, ty = top() + TASK_Y - 16;
            g.fill(tx, ty, tx + w, ty + 12, 0xE0101218);
            g.fill(tx, ty, tx + 2, ty + 12, toastOk ? 0xFF55DD77 : 0xFFFF7070);
            // Keep the toast on the pane: shrink it to fit instead of spilling out.
            // High z so the text draws above the rest of the desktop.
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            // Text wider than 232 px is scaled down to fit. Math.max(1, …) avoids dividing by zero
            // for an empty message. The Start menu uses z 400, so it still covers the toast.
            float s = Math.min(1F, (SX1 - SX0 - 16f) / Math.max(1, font.width(toast)));
            g.pose().translate(tx + 4, ty + 2, 0);
            g.pose().scale(s, s, 1);
            g.drawString(font, toast, 0, 0, 0xFFFFFFFF, false);
            g.pose().popPose();
        }
    }

    private void renderIcons(GuiGraphics g, int mx, int my) {
        Font font = font();
        List<OsShell.AppInfo> shown = shownApps();
        for (int i = 0; i < shown.size(); i++) {
            OsShell.AppInfo a = shown.get(i);
            int cx = left() + ICONS_X + (i % PER_ROW) * CELL_W;
            int cy = top() + ICONS_Y + (i / PER_ROW) * CELL_H;
            boolean over = mx >= cx && mx < cx + CELL_W && my >= cy && my < cy + CELL_H;
            if (over) g.fill(cx, cy, cx + CELL_W - 2, cy + CELL_H - 2, 0x50FFFFFF);
            g.blit(a.icon(), cx + 6, cy + 3, 0, 0, 16, 16, 16, 16);
            boolean lockedGame = a.minGpu() > menu.gpuTier();
            if (lockedGame) g.fill(cx + 6, cy + 3, cx + 22, cy + 19, 0xA0101010);
            // Unread-mail badge on the Mail icon (small red square with the count).
            if (a.id().equals("mail") && unread > 0) {
                g.fill(cx + 18, cy + 1, cx + 26, cy + 9, 0xFFE04040);
                // The badge has room for one character plus a plus sign, so counts above 9 read
                // "9+".
                String n = unread > 9 ? "9+" : Integer.toString(unread);
                drawScaled(g, Component.literal(n), cx + 22, cy + 2, 0xFFFFFFFF, 0.6f, true);
            }
            // Scale the name down to fit the cell instead of truncating it.
            Component name = a.name();
            // Names are drawn at most 0.6 scale, shrunk to fit 29 px, but never below 0.45 even if
            // that overflows the cell.
            float s = Math.min(0.6f, (CELL_W - 1f) / Math.max(1, font.width(name)));
            drawScaled(g, name, cx + 14, cy + 22, lockedGame ? 0xFFAAAAAA : 0xFFFFFFFF, Math.max(0.45f, s), true);
            if (over && lockedGame) {
                screen.osTooltip(Component.translatable("os.laptopmod.needs_gpu", a.minGpu()));
            }
        }
    }

    /** Draws {@code t} at {@code x,y} scaled by {@code scale} (centered when {@code centre}). */
    private void drawScaled(GuiGraphics g, Component t, int x, int y, int color, float scale, boolean centre) {
        Font font = font();
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        // The offset is in unscaled units because it is applied after the scale, so centring holds
        // for any scale.
        g.drawString(font, t, centre ? -font.width(t) / 2 : 0, 0, color, true);
        g.pose().popPose();
    }

    private void renderWindow(GuiGraphics g, int mx, int my, float partialTick) {
        Font font = font();
        int x0 = left() + SX0, y0 = top() + SY0, x1 = left() + SX1, yc = top() + CONTENT_Y - 2;
        // Body
        g.fill(x0, y0, x1, top() + TASK_Y, 0xF01A1D24);
        // Title bar
        g.fill(x0, y0, x1, yc, 0xFF2B3040);
        // Title bar contents sit between y0 and yc = top + 14.
        g.blit(appInfo.icon(), x0 + 2, y0 + 1, 0, 0, 10, 10, 16, 16);
        g.drawString(font, app.title(), x0 + 15, y0 + 2, 0xFFE6E6E6, false);
        // Close button (cross).
        boolean overClose = mx >= x1 - 12 && mx < x1 && my >= y0 && my < yc;
        g.fill(x1 - 12, y0, x1, yc, overClose ? 0xFFD04040 : 0xFF3A3F50);
        g.drawString(font, "x", x1 - 8, y0 + 1, 0xFFFFFFFF, false);
        // App body.
        app.beginFrame();
        app.render(g, mx, my, partialTick);
    }

    private void renderLock(GuiGraphics g, int mx, int my) {
        Font font = font();
        int x0 = left() + SX0, y0 = top() + SY0, x1 = left() + SX1, y1 = top() + TASK_Y;
        g.fill(x0, y0, x1, y1, 0xA0000000);
        int cx = left() + 128;
        // Avatar: the owner's face, falling back to a default skin.
        PlayerInfo pi = owner == null || Minecraft.getInstance().getConnection() == null
                ? null : Minecraft.getInstance().getConnection().getPlayerInfo(owner);
            // Without PlayerInfo (no connection or owner not in the player list), a default skin
            // is drawn instead.
            if (pi != null) {
                PlayerSkin skin = pi.getSkin();
                PlayerFaceRenderer.draw(g, skin, cx - 12, top() + 22, 24);
            }
            else {
                PlayerSkin skin = DefaultPlayerSkin.get(owner!=null ? owner : new UUID(0L, 0L));
                PlayerFaceRenderer.draw(g, skin, cx - 12, top() + 22, 24);
            }
        // Heading: the owner's name, else a generic label.
        Component who = ownerName.isEmpty()
                ? Component.translatable("os.laptopmod.locked_title")
                : Component.literal(ownerName);
        // An empty owner name falls back to the generic locked title.
        g.drawCenteredString(font, who, cx, top() + 50, 0xFFFFFFFF);
        g.drawCenteredString(font, Component.translatable("os.laptopmod.enter_password").withStyle(ChatFormatting.GRAY), cx, top() + 62, 0xFFCCCCCC);
        boolean over = mx >= left() + 98 && mx < left() + 158 && my >= top() + 92 && my < top() + 105;
        g.fill(left() + 98, top() + 92, left() + 158, top() + 105, over ? 0xFF5AAAF0 : 0xFF3A4458);
        g.drawCenteredString(font, Component.translatable("os.laptopmod.unlock"), cx, top() + 95, 0xFFFFFFFF);
    }

    private void renderTaskbar(GuiGraphics g, int mx, int my) {
        Font font = font();
        int x0 = left() + SX0, x1 = left() + SX1, ty = top() + TASK_Y, ty1 = top() + SY1;
        g.fill(x0, ty, x1, ty1, 0xE0141820);
        g.fill(x0, ty, x1, ty + 1, 0x40FFFFFF);

        // Start button.
        boolean overStart = mx >= x0 && mx < left() + 36 && my >= ty && my < ty1;
        // The Start button is highlighted while the menu is open as well as on hover.
        g.fill(x0, ty, left() + 36, ty1, startOpen || overStart ? 0xFF4A9AE0 : 0xFF2B3A55);
        drawScaled(g, Component.translatable("os.laptopmod.start"), left() + 20, ty + 3, 0xFFFFFFFF, 0.75f, true);

        // Clock + battery + network strength on the right.
        ClientLevel level = Minecraft.getInstance().level;
        // Day time 0 is shown as 06:00. Example: t = 13500 gives hours (13 + 6) % 24 = 19 and
        // minutes 500 * 60 / 1000 = 30, so "19:30". With no level the clock reads 06:00.
        long t = level == null ? 0 : level.getDayTime() % 24000L;
        int hours = (int) ((t / 1000 + 6) % 24), minutes = (int) ((t % 1000) * 60 / 1000);
        String clock = String.format("%02d:%02d", hours, minutes);
        int cx = x1 - 3 - font.width(clock);
        g.drawString(font, clock, cx, ty + 2, 0xFFFFFFFF, false);
        int right = cx - 6;

        // Battery (portable laptops only): a small outlined cell whose fill tracks the charge —
        // green, turning red at ≤15 %.
        if (menu.kind() == ComputerKind.LAPTOP) {
            // The battery indicator appears only when the slot holds a BatteryItem; otherwise
            // nothing is drawn and `right` is unchanged.
            ItemStack battery = menu.batteryStack();
            if (battery.getItem() instanceof BatteryItem) {
                int pct = LaptopStorage.batteryPercent(battery);
                String b = pct + "%";
                int bw = font.width(b), bx = right - bw - 14; // cell (11px incl. nub) + gap + label
                g.fill(bx, ty + 3, bx + 11, ty + 9, 0xFFCCCCCC);
                g.fill(bx + 11, ty + 5, bx + 12, ty + 7, 0xFFCCCCCC);        // terminal nub
                g.fill(bx + 1, ty + 4, bx + 10, ty + 8, 0xFF141820);         // interior
                // The interior is 9 px wide. Example: 50 % gives round(4.5) = 5 px filled.
                g.fill(bx + 1, ty + 4, bx + 1 + Math.round(9 * pct / 100f), ty + 8, pct <= 15 ? 0xFFE05050 : 0xFF55DD77);
                g.drawString(font, b, bx + 14, ty + 2, 0xFFFFFFFF, false);
                right = bx - 6;
            }
        }

        // Modem signal bars at `right`.
        int bars = menu.signal();
        int sx = right - 14;
        for (int i = 0; i < 4; i++) {
            int bh = 2 + i * 2;
            g.fill(sx + i * 3, ty + 10 - bh, sx + i * 3 + 2, ty + 10, i < bars ? 0xFFFFFFFF : 0xFF555A66);
        }
        // Hover the signal area for the Wi-Fi-style tooltip (strength/throughput or Offline).
        if (mx >= sx && mx < sx + 12 && my >= ty && my < ty1) {
            screen.osTooltip(bars > 0
                    ? Component.translatable("os.laptopmod.signal", bars, menu.mbps())
                    : Component.translatable("os.laptopmod.offline"));
        }
        // Throughput next to the bars ("63 Mb/s").
        if (bars > 0) {
            // The width is computed at the same 0.6 scale used for drawing, so the label ends 3 px
            // left of the bars.
            String speed = menu.mbps() + " Mb/s";
            float s = 0.6f;
            int w = (int) (font.width(speed) * s);
            drawScaled(g, Component.literal(speed), sx - 3 - w, ty + 4, 0xFFB0B8C8, s, false);
        }

        // Open app indicator.
        if (appInfo != null && !menu.locked()) {
            // Hidden while locked because the app is closed on locking; appInfo is null then
            // anyway.
            g.blit(appInfo.icon(), left() + 40, ty + 1, 0, 0, 10, 10, 16, 16);
            g.fill(left() + 38, ty + 11, left() + 52, ty + 12, 0xFF4A9AE0);
        }
    }

    private void renderStart(GuiGraphics g, int mx, int my) {
        Font font = font();
        List<String> items = startItems();
        int x0 = left() + SX0, x1 = left() + SX0 + 90;
        int y0 = top() + TASK_Y - (items.size() * 12) - 2;
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        g.fill(x0, y0, x1, top() + TASK_Y, 0xFF000000);
        g.fill(x0, y0, x1, y0 + 1, 0x60FFFFFF);
        for (int i = 0; i < items.size(); i++) {
            int iy = y0 + 1 + i * 12;
            boolean over = mx >= x0 && mx < x1 && my >= iy && my < iy + 12;
            if (over) g.fill(x0, iy, x1, iy + 12, 0xFF4A9AE0);
            g.drawString(font, Component.translatable("os.laptopmod.start." + items.get(i)), x0 + 4, iy + 2, 0xFFFFFFFF, false);
        }
        g.pose().popPose();
    }
}
