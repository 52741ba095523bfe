/*
 * Draws and drives a small desktop operating system inside the laptop GUI, holding the app
 * registry, up to four running app windows with one front window, and a paged desktop of icons,
 * folders and taskbar pins. The registry is filtered by Store installs, by the device kind and, at
 * launch, by the GPU tier. Server replies enter through onData, which updates shell state and then
 * passes every action on to the front app; persistent edits leave through request. Mouse clicks
 * test overlays in a fixed priority (context menu, notices, Start menu, folder popup, taskbar,
 * window, desktop), and render draws them in the matching order using raised z layers. Widgets
 * live in two lists that must be emptied through removeAll or removeOne so keyboard focus never
 * stays on a removed field. enter() has to run first: its first call sends the one-time init, mail
 * and notice requests.
 */
package com.ralberen.laptopmod.client.os;

import com.ralberen.laptopmod.client.LaptopScreen;
import com.ralberen.laptopmod.client.NoticeList;
import com.ralberen.laptopmod.client.os.apps.BackupApp;
import com.ralberen.laptopmod.client.os.apps.BankApp;
import com.ralberen.laptopmod.client.os.apps.BiosApp;
import com.ralberen.laptopmod.client.os.apps.CalcApp;
import com.ralberen.laptopmod.client.os.apps.CalendarApp;
import com.ralberen.laptopmod.client.os.apps.CameraApp;
import com.ralberen.laptopmod.client.os.apps.ChatApp;
import com.ralberen.laptopmod.client.os.apps.ChessApp;
import com.ralberen.laptopmod.client.os.apps.CloudApp;
import com.ralberen.laptopmod.client.os.apps.DatacenterApp;
import com.ralberen.laptopmod.client.os.apps.DevicesApp;
import com.ralberen.laptopmod.client.os.apps.EnergyApp;
import com.ralberen.laptopmod.client.os.apps.ExchangeApp;
import com.ralberen.laptopmod.client.os.apps.FourApp;
import com.ralberen.laptopmod.client.os.apps.Game2048App;
import com.ralberen.laptopmod.client.os.apps.HomeApp;
import com.ralberen.laptopmod.client.os.apps.IdeApp;
import com.ralberen.laptopmod.client.os.apps.LightsApp;
import com.ralberen.laptopmod.client.os.apps.MailApp;
import com.ralberen.laptopmod.client.os.apps.MapApp;
import com.ralberen.laptopmod.client.os.apps.MarketApp;
import com.ralberen.laptopmod.client.os.apps.MinesApp;
import com.ralberen.laptopmod.client.os.apps.NasApp;
import com.ralberen.laptopmod.client.os.apps.NetworkApp;
import com.ralberen.laptopmod.client.os.apps.NotesApp;
import com.ralberen.laptopmod.client.os.apps.PaintApp;
import com.ralberen.laptopmod.client.os.apps.PartsApp;
import com.ralberen.laptopmod.client.os.apps.PongApp;
import com.ralberen.laptopmod.client.os.apps.RedstoneApp;
import com.ralberen.laptopmod.client.os.apps.SecurityApp;
import com.ralberen.laptopmod.client.os.apps.SettingsApp;
import com.ralberen.laptopmod.client.os.apps.SnakeApp;
import com.ralberen.laptopmod.client.os.apps.SortApp;
import com.ralberen.laptopmod.client.os.apps.StocksApp;
import com.ralberen.laptopmod.client.os.apps.StoreApp;
import com.ralberen.laptopmod.client.os.apps.TasksApp;
import com.ralberen.laptopmod.client.os.apps.TerminalApp;
import com.ralberen.laptopmod.client.os.apps.TetrisApp;
import com.ralberen.laptopmod.client.os.apps.WeatherApp;
import com.ralberen.laptopmod.client.os.apps.WebApp;
import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.DesktopLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The OS desktop drawn inside the laptop screen: icons, folders, the taskbar,
 * running app windows and the lock screen. Persistent state is sent to the
 * server through {@link #request}.
 */
public class OsShell {

    /** Desktop bounds inside the laptop GUI. */
    public static final int SX0 = 4, SY0 = 4, SX1 = 252, SY1 = 136;
    /** Bottom row of the desktop — the permanent taskbar. */
    public static final int TASK_Y = 124;
    /** Application content area: fixed so every app lays out in the same room. */
    public static final int CONTENT_X = 6, CONTENT_Y = 16, CONTENT_W = 244, CONTENT_H = 106;

    /** Desktop icon grid cell size. */
    private static final int DESK_CELL_W = 30, DESK_CELL_H = 35;

    /** Up to four concurrently running apps; the taskbar is the switcher. */
    private static final int MAX_OPEN = 4;

    /**
     * TASK_X is the left edge of the first taskbar button on laptops (mobile starts at 52
     * instead); TASK_BTN is both the width of each button and the step to the next.
     */
    private static final int TASK_X = 38, TASK_BTN = 12;

    /**
     * The id is the key for the icon texture, the translation, layout entries and install checks;
     * factory builds a fresh app on each launch; minGpu is compared with menu.gpuTier(); shown
     * decides visibility. The files and servers factories return null, but open() handles those
     * two ids before it ever calls a factory.
     */
    public record AppInfo(String id, java.util.function.Supplier<OsApp> factory,
            int minGpu, java.util.function.Predicate<OsShell> shown) {
        public ResourceLocation icon() {
            // For example, the id "mail" resolves to laptopmod:textures/gui/os/mail.png.
            return ResourceLocation.fromNamespaceAndPath("laptopmod", "textures/gui/os/" + id + ".png");
        }

        public Component name() {
            return Component.translatable("os.laptopmod.app." + id);
        }
    }

    /** A running app and its last-use stamp. */
    private static final class Win {
        final AppInfo info;
        final OsApp app;
        /**
         * Set from ++useStamp each time the window becomes front; when all slots are full, open()
         * closes the non-front window with the lowest value.
         */
        int used;

        Win(AppInfo info, OsApp app) {
            this.info = info;
            this.app = app;
        }
    }

    /**
     * win is null for a pinned app that is not running; x is the desktop-local left edge of the
     * button.
     */
    private record TaskButton(AppInfo info, Win win, int x) {
    }

    /**
     * action has the form "kind:arg" (for example "close:mail"), which ctxRun splits at the first
     * colon.
     */
    private record CtxEntry(String action, Component label) {
    }

    private record Ctx(int x, int y, int w, List<CtxEntry> entries) {
        int h() {
            // Two entries give 2 * 11 + 2 = 24 pixels: one row per entry plus a 1px border at the
            // top and bottom.
            return entries.size() * CTX_ROW + 2;
        }

        boolean contains(double rx, double ry) {
            // Half-open bounds, in the same desktop-local coordinates as x and y.
            return rx >= x && rx < x + w && ry >= y && ry < y + h();
        }
    }

    /**
     * ITEM means pressIndex is a desktop layout index; FOLDER_APP means pressIndex is the open
     * folder's index and pressApp holds the app id.
     */
    private enum Press { NONE, ITEM, FOLDER_APP }

    /**
     * Shell-owned text box drawn in its own pose-translated layer (z 460),
     * above the folder popup and context menu.
     */
    static final class OverlayBox extends EditBox {
        OverlayBox(Font font, int x, int y, int w, int h, Component message) {
            super(font, x, y, w, h, message);
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
            g.pose().pushPose();
            // The push/pop pair limits the z offset to this one widget, so the context menu (420)
            // and the folder popup (350) cannot draw over the text being typed.
            g.pose().translate(0, 0, 460);
            super.renderWidget(g, mx, my, partialTick);
            g.pose().popPose();
        }
    }

    private final LaptopScreen screen;
    private final LaptopMenu menu;
    /** 0 laptop, 1 phone, otherwise tablet. */
    private final int device;
    /** Set while drawing the folder popup, which keeps the desktop cell size. */
    private boolean inPopup;
    /**
     * Registry in declaration order; on phones and tablets the constructor replaces every entry
     * with a wrapped copy.
     */
    private final List<AppInfo> apps = new ArrayList<>();
    /** Widgets owned by the running app (cleared on any app change). */
    private final List<AbstractWidget> appWidgets = new ArrayList<>();
    /** Widgets owned by the shell itself (start menu, rename, password). */
    private final List<AbstractWidget> shellWidgets = new ArrayList<>();

    /** Running apps (≤ MAX_OPEN); the taskbar is their switcher. */
    private final List<Win> wins = new ArrayList<>();

    /** The one app owning the screen and widgets. */
    private Win front;
    /**
     * Increases on every focus change, so a larger Win.used always means more recent use.
     */
    private int useStamp;
    /**
     * Set by the first enter(); until then tick does no polling and refreshNotices does nothing.
     */
    private boolean started;

    private int wallpaper;
    /**
     * Stays true until an init reply overwrites it.
     */
    private boolean lidSleep = true;
    /** Apps come from the Store instead of being built in. */
    private boolean usesStore;
    /** Ids of apps installed from the Store. */
    private final List<String> installedApps = new ArrayList<>();
    /** Servers on the network (0 hides the Servers icon). */
    private int networkServers;
    /**
     * Counts ticks while started and unlocked; at 100 it resets and asks the server for the
     * servers count again.
     */
    private int serverPoll;
    /**
     * Mail badge count: set by init, then recounted from each mail_list reply.
     */
    private int unread;
    private String ownerName = "";
    /**
     * Stays null when init carries no owner; the lock screen then falls back to a default skin.
     */
    private java.util.UUID owner;

    /** This machine's unique id and per-game high scores. */
    private java.util.UUID computerId;
    /**
     * Local best per game; init merges the server scores in with Math::max, so a higher local
     * value is kept.
     */
    private final java.util.Map<String, Integer> best = new java.util.HashMap<>();
    /** Games with a new best not yet sent to the server. */
    private final java.util.Set<String> bestUnsent = new java.util.HashSet<>();

    /**
     * Desktop icon layout: the server copy is written through on every
     * edit, and reconciled with the shown app set whenever that set changes.
     */
    private byte[] wallPicture;
    /**
     * Replaced by the server copy on init, but only on laptops; mobile devices keep the fresh
     * default layout.
     */
    private DesktopLayout layout = new DesktopLayout();
    /**
     * The last shown-id list that syncLayout normalized against; set to null to force a
     * renormalize on the next sync.
     */
    private List<String> shownIds;
    /** Visible desktop page. */
    private int page;
    private final StartMenu start = new StartMenu(this);
    /** Layout index of the open folder (-1 closed); validated by folderItem(). */
    private int folderOpen = -1;
    /** Folder index being renamed (-1 = none). */
    private int renaming = -1;
    private EditBox renameBox;
    /**
     * Kept outside the box so reinit can rebuild the rename field with the text already typed.
     */
    private String renameText = "";
    /** Open right-click menu (desktop-local coordinates, drawn over everything). */
    private Ctx ctx;

    /** Press-move-release drag of a desktop or folder icon. */
    private Press press = Press.NONE;
    private int pressIndex;
    private String pressApp = "";
    /**
     * Screen coordinates of the press, compared in mouseDragged against a 3px movement threshold.
     */
    private double pressX, pressY;
    /**
     * Turns true only after that threshold is passed; a release while false counts as a click, not
     * a move.
     */
    private boolean dragging;
    /** Cursor position during a drag, desktop-local — the icon follows it. */
    private int dragX, dragY;
    /** Ticks spent at a desktop edge while dragging; flips the page at 10. */
    private int edgeTicks;

    /**
     * Height of one context-menu row, shared by Ctx.h, openCtx, click hit-testing and renderCtx.
     */
    private static final int CTX_ROW = 11;

    /** Right limit for taskbar buttons, set by the tray layout. */
    private int taskLimit = 120;

    private Component toast;
    private boolean toastOk;
    /**
     * Set to 80 by toast() and counted down once per tick; the toast draws while it is positive.
     */
    private int toastTicks;

    /** Taskbar notice tray. */
    private final ShellNotices notices = new ShellNotices(this);

    /** Lock-screen text box, recreated on every entry to the lock state. */
    private EditBox password;
    /** Cached so reinit() can recreate the box on resize / fullscreen toggle. */
    private String passwordText = "";

    public boolean mobile() {
        // Any non-zero device (phone or tablet) counts as mobile.
        return device != 0;
    }

    private boolean phone() {
        return device == 1;
    }

    /** Apps available on phones and tablets; others stay desktop-only. */
    private static final java.util.Set<String> PHONE_APPS = java.util.Set.of(
            "mail", "market", "cloud", "bank", "map", "camera",
            "notes", "weather", "calc", "calendar", "paint", "chat",
            "snake", "mines", "g2048", "chess", "pong", "four",
            "settings", "store", "stocks", "web");
    /**
     * The phone set plus the tablet-only ids; laptops skip both sets.
     */
    private static final java.util.Set<String> TABLET_APPS = java.util.Set.of(
            "mail", "market", "cloud", "bank", "map", "camera",
            "notes", "weather", "calc", "calendar", "paint", "chat",
            "snake", "mines", "g2048", "chess", "pong", "four",
            "settings", "store", "stocks", "web",
            "nas", "tasks", "energy", "lights", "home",
            "redstone", "devices", "backup", "blocks", "exchange",
            "network", "sort");
    /**
     * Lock state seen on the previous tick; a change rebuilds the widgets for the new state.
     */
    private boolean wasLocked;

    private boolean deviceAllows(String id) {
        // Laptops (device 0) allow every id; phones check PHONE_APPS and everything else checks
        // TABLET_APPS.
        return device == 0
                || (device == 1 ? PHONE_APPS : TABLET_APPS).contains(id);
    }

    /** Desktop grid cell size; phones use larger cells outside the folder popup. */
    private int cellW() {
        // Inside the folder popup the 30x35 desktop cell holds even on phones, because the popup
        // grid is laid out in DESK_CELL units.
        return phone() && !inPopup ? 44 : DESK_CELL_W;
    }

    private int cellH() {
        return phone() && !inPopup ? 38 : DESK_CELL_H;
    }

    /** Top-left of the desktop icon grid. */
    private int iconsX() {
        return phone() ? 14 : 8;
    }

    private int iconsY() {
        return phone() ? 34 : 8;
    }

    private int perRow() {
        return phone() ? 5 : 8;
    }

    private int rows() {
        return phone() ? 2 : 3;
    }

    private int perPage() {
        // Laptop pages hold 8 * 3 = 24 icons; phone pages hold 5 * 2 = 10.
        return perRow() * rows();
    }

    /** Icon size: 24px on the phone home grid. */
    private int iconSize() {
        return phone() && !inPopup ? 24 : 16;
    }

    /** Mobile Home button: parks the front app and returns to the first page. */
    private void goHome() {
        // Transient overlays close first so nothing floats over the home page; the parked app
        // stays in wins and remains on the taskbar.
        closeTransient();
        putAway();
        page = 0;
    }

    /** Mobile back button: the app's own step if it has steps, else closes it. */
    private void goBack() {
        // The app's own back step takes priority; only an app with no step left is closed.
        closeTransient();
        if (front != null) {
            if (front.app.canGoBack()) front.app.back();
            else closeApp();
        }
    }

    public OsShell(LaptopScreen screen, LaptopMenu menu) {
        this.screen = screen;
        this.menu = menu;
        // The device kind is fixed for the shell's lifetime, while usesStore is only a first guess
        // that the init reply can overwrite.
        this.device = menu.handheld();
        this.usesStore = AppCatalog.usesStore(menu.kind());
        // Built-in entries first; the rest show once installed.
        apps.add(new AppInfo("files", () -> null, 0, s -> true));
        apps.add(new AppInfo("parts", PartsApp::new, 0, s -> s.menu.kind() != ComputerKind.SERVER));
        apps.add(new AppInfo("store", StoreApp::new, 0, s -> s.usesStore));
        apps.add(new AppInfo("settings", SettingsApp::new, 0, s -> true));
        apps.add(new AppInfo("devices", DevicesApp::new, 0, s -> true));
        apps.add(new AppInfo("bios", BiosApp::new, 0, s -> true));
        // Servers appears only while the last server count was above zero.
        apps.add(new AppInfo("servers", () -> null, 0, s -> s.networkServers > 0));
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
        // 2048 needs GPU tier 2 and blocks needs tier 3; lower tiers show the icon greyed out and
        // refuse the launch with a toast.
        apps.add(new AppInfo("g2048", Game2048App::new, 2, s -> s.installed("g2048")));
        apps.add(new AppInfo("blocks", TetrisApp::new, 3, s -> s.installed("blocks")));
        apps.add(new AppInfo("chat", ChatApp::new, 0, s -> s.installed("chat")));
        apps.add(new AppInfo("calc", CalcApp::new, 0, s -> s.installed("calc")));
        apps.add(new AppInfo("calendar", CalendarApp::new, 0, s -> s.installed("calendar")));
        apps.add(new AppInfo("paint", PaintApp::new, 0, s -> s.installed("paint")));
        apps.add(new AppInfo("tasks", TasksApp::new, 0, s -> s.installed("tasks")));
        apps.add(new AppInfo("web", WebApp::new, 0, s -> s.installed("web")));
        apps.add(new AppInfo("backup", BackupApp::new, 0, s -> s.installed("backup")));
        apps.add(new AppInfo("four", FourApp::new, 0, s -> s.installed("four")));
        apps.add(new AppInfo("chess", ChessApp::new, 0, s -> s.installed("chess")));
        apps.add(new AppInfo("pong", PongApp::new, 0, s -> s.installed("pong")));
        apps.add(new AppInfo("nas", NasApp::new, 0, s -> s.installed("nas")));
        apps.add(new AppInfo("stocks", StocksApp::new, 0, s -> s.installed("stocks")));
        // On phones and tablets every entry is also filtered by the device's app set.
        if (device != 0) {
            // A copy is taken before apps is cleared, because the loop rebuilds the same list it
            // reads from.
            List<AppInfo> all = new ArrayList<>(apps);
            apps.clear();
            for (AppInfo a : all) {
                // The original predicate is captured in a local, so the new lambda keeps its own
                // test and adds the device filter on top.
                java.util.function.Predicate<OsShell> own = a.shown();
                apps.add(new AppInfo(a.id(), a.factory(), a.minGpu(),
                        s -> own.test(s) && s.deviceAllows(a.id())));
            }
        }
        OsTheme.apply(0);
    }

    public boolean installed(String app) {
        // Without the Store every registered app counts as installed.
        return !usesStore || installedApps.contains(app);
    }

    public boolean usesStore() {
        return usesStore;
    }

    public List<AppInfo> apps() {
        // This returns the live list, so callers see the same entries the shell filters.
        return apps;
    }

    public LaptopMenu menu() {
        return menu;
    }

    DesktopLayout layout() {
        return layout;
    }

    /** Gives keyboard focus to a widget. */
    void focusWidget(AbstractWidget widget) {
        screen.setFocusedWidget(widget);
    }

    private void readInstalled(ListTag list) {
        installedApps.clear();
        // Replaces the whole set with the received list; NBT tag type 8 is the string tag.
        for (net.minecraft.nbt.Tag t : list) installedApps.add(t.getAsString());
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

    public int wallpaper() {
        return wallpaper;
    }

    public void setWallpaper(int w) {
        // floorMod wraps into 0..5, so -1 becomes 5 and 6 becomes 0; the init reply assigns
        // wallpaper directly without this wrap.
        this.wallpaper = Math.floorMod(w, 6);
    }

    public boolean lidSleep() {
        return lidSleep;
    }

    public void setLidSleep(boolean v) {
        this.lidSleep = v;
    }

    public String ownerName() {
        return ownerName;
    }

    public java.util.UUID computerId() {
        return computerId;
    }

    public int bestScore(String game) {
        return best.getOrDefault(game, 0);
    }

    public void noteScore(String game, int score) {
        // Only a strictly higher score is stored and queued for sending; an equal score changes
        // nothing.
        if (score > bestScore(game)) {
            best.put(game, score);
            bestUnsent.add(game);
        }
    }

    public void saveScores() {
        // Sends one game_score request per queued game with its current best, then empties the
        // queue.
        for (String g : bestUnsent) {
            CompoundTag t = new CompoundTag();
            t.putString("game", g);
            t.putInt("score", bestScore(g));
            request("game_score", t);
        }
        bestUnsent.clear();
    }

    private OsApp app() {
        return front == null ? null : front.app;
    }

    AppInfo info(String id) {
        // Linear search; returns null for ids that were never registered.
        for (AppInfo a : apps)
            if (a.id().equals(id)) return a;
        return null;
    }

    private Win winOf(String id) {
        for (Win w : wins)
            if (w.info.id().equals(id)) return w;
        return null;
    }

    public void request(String action, CompoundTag data) {
        // The container id lets the server route the request to this open menu.
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, action, data));
    }

    /** Parses a chat component from JSON; empty without a level or on failure. */
    public Component parse(String json) {
        ClientLevel level = Minecraft.getInstance().level;
        // The level's registry access is needed for deserialization, so without a level the call
        // returns empty text.
        Component c = level == null ? null : Component.Serializer.fromJson(json, level.registryAccess());
        return c == null ? Component.empty() : c;
    }

    public void tooltip(Component text) {
        screen.osTooltip(text);
    }

    public void toast(Component message, boolean ok) {
        // A new toast replaces any showing one and restarts the 80-tick countdown.
        toast = message;
        toastOk = ok;
        toastTicks = 80;
    }

    /** Server replies; every one is also forwarded to the front app. */
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "init" -> {
                wallpaper = data.getInt("wallpaper");
                lidSleep = data.getBoolean("lidSleep");
                unread = data.getInt("unread");
                ownerName = data.getString("ownerName");
                // The uid and owner keys are optional; when missing, the stored value becomes
                // null.
                owner = data.hasUUID("owner") ? data.getUUID("owner") : null;
                computerId = data.hasUUID("uid") ? data.getUUID("uid") : null;
                CompoundTag scores = data.getCompound("best");
                // max keeps a local best that is higher than the server's copy.
                for (String g : scores.getAllKeys()) best.merge(g, scores.getInt(g), Math::max);
                usesStore = data.getBoolean("store");
                networkServers = data.getInt("servers");
                readInstalled(data.getList("apps", 8));
                // Mobile devices skip the stored layout and keep their default one, matching
                // saveLayout, which never writes mobile layouts.
                if (!mobile()) layout = DesktopLayout.read(data.getCompound("layout"));
                // Clearing shownIds makes the next syncLayout renormalize the layout against the
                // apps that are now shown.
                shownIds = null;
                readTheme(data.getCompound("theme"));
            }
            case "theme" -> readTheme(data);
            case "store_list" -> readInstalled(data.getList("installed", 8));
            case "servers_count" -> networkServers = data.getInt("servers");
            case "servers_open" -> {
                if (data.contains("msg")) toast(parse(data.getString("msg")), data.getBoolean("ok"));
            }
            case "unlock" -> {
                // After a successful unlock the cached password is cleared, so the next lock
                // screen starts empty.
                if (data.getBoolean("ok")) passwordText = "";
                if (data.contains("msg")) toast(parse(data.getString("msg")), data.getBoolean("ok"));
            }
            case "notif_list" -> notices.read(data);
            case "mail_list" -> {
                // Recount the unread badge from the mail list.
                int n = 0;
                // Counts mail entries whose read flag is false or missing.
                for (net.minecraft.nbt.Tag t : data.getList("mail", net.minecraft.nbt.Tag.TAG_COMPOUND))
                    if (!((CompoundTag) t).getBoolean("read")) n++;
                unread = n;
            }
            default -> {}
        }
        // Forwarding comes after the shell's own handling, so the app already sees the updated
        // shell state.
        if (front != null) front.app.onData(action, data);
    }

    /** Apply a theme payload (init or a live "theme" push). */
    private void readTheme(CompoundTag t) {
        OsTheme.apply(t.getInt("accent"), t.getBoolean("light"));
        // getByteArray gives an empty array for a missing key, which fails the length test.
        byte[] px = t.getByteArray("wallpx");
        // The picture is used only when wallpic is non-negative and exactly 62 * 33 = 2046 bytes
        // arrived; otherwise the built-in wallpaper texture is drawn.
        wallPicture = t.getInt("wallpic") >= 0 && px.length == 62 * 33 ? px : null;
    }

    public boolean pictureWallpaper() {
        return wallPicture != null;
    }

    /** Refreshes the notices while started and unlocked. */
    public void refreshNotices() {
        // No-op before the first enter() and while the machine is locked.
        if (started && !menu.locked()) notices.refresh();
    }

    // ---------------------------------------------------------- widget pools

    public <T extends AbstractWidget> T addWidget(T widget) {
        // App-owned widgets go to appWidgets, which are removed whenever the front app is parked,
        // switched or closed.
        appWidgets.add(widget);
        return screen.addOsWidget(widget);
    }

    <T extends AbstractWidget> T addShellWidget(T widget) {
        // Shell-owned widgets are removed only by clearWidgets or removeOne, not by app switches.
        shellWidgets.add(widget);
        return screen.addOsWidget(widget);
    }

    /** Gives keyboard ownership to an app-created widget. */
    public void focus(AbstractWidget widget) {
        screen.setFocusedWidget(widget);
    }

    /** Text fields that Tab cycles through. */
    private static boolean isField(AbstractWidget w) {
        // Single-line and multi-line edit boxes both count as text fields for Tab cycling.
        return w instanceof net.minecraft.client.gui.components.EditBox
                || w instanceof net.minecraft.client.gui.components.MultiLineEditBox;
    }

    /** Focuses the first visible, active text field of the current app. */
    public void focusFirstField() {
        // The first field in insertion order wins, so the first field an app adds gets focus.
        for (AbstractWidget w : appWidgets) {
            if (isField(w) && w.visible && w.active) {
                screen.setFocusedWidget(w);
                return;
            }
        }
    }

    /** Tab/Shift+Tab: moves keyboard focus between the front app's visible
     * text fields; needs at least two of them. */
    private boolean cycleFocus(boolean back) {
        // Returning false lets Tab go to the normal handler; that happens while the Start menu or
        // a rename is open, with no front app, or with fewer than two fields.
        if (start.isOpen() || renaming >= 0 || front == null) return false;
        List<AbstractWidget> fields = new ArrayList<>();
        for (AbstractWidget w : appWidgets)
            if (isField(w) && w.visible && w.active) fields.add(w);
        if (fields.size() < 2) return false;
        int at = fields.indexOf(screen.osFocused());
        // With three fields and focus on index 2, forward gives floorMod(3, 3) = 0; with nothing
        // focused, forward picks the first field and back picks the last.
        int next = at < 0 ? (back ? fields.size() - 1 : 0)
                : Math.floorMod(at + (back ? -1 : 1), fields.size());
        screen.setFocusedWidget(fields.get(next));
        return true;
    }

    /** Removes the front app's widgets. */
    public void closeAppWidgets() {
        removeAll(appWidgets);
    }

    private void clearWidgets() {
        // Both lists go, and the cached box references are nulled so a later reinit creates fresh
        // widgets.
        removeAll(appWidgets);
        removeAll(shellWidgets);
        start.widgetsGone();
        renameBox = null;
        password = null;
    }

    private void removeAll(List<AbstractWidget> list) {
        // A removed field must not keep the screen's keyboard focus.
        net.minecraft.client.gui.components.events.GuiEventListener focused = screen.osFocused();
        for (AbstractWidget w : list) {
            if (w == focused) {
                screen.setFocusedWidget(null);
            }
            screen.removeOsWidget(w);
        }
        // The list is cleared only after every widget has been taken off the screen.
        list.clear();
    }

    /** Removes one shell-owned widget (e.g. the rename box) mid-life. */
    void removeOne(AbstractWidget w) {
        if (w == null) {
            return;
        }
        if (w == screen.osFocused()) {
            screen.setFocusedWidget(null);
        }
        screen.removeOsWidget(w);
        // Only the shell list is touched; an app widget passed here would stay in appWidgets.
        shellWidgets.remove(w);
    }

    /**
     * Rebuilds the widgets for the current state; does nothing outside the
     * OS view, and shows only the password box while locked.
     */
    public void reinit() {
        // The lists are dropped without removing the widgets from the screen, so callers such as
        // enter() and tick call clearWidgets first.
        appWidgets.clear();
        shellWidgets.clear();
        start.widgetsGone();
        renameBox = null;
        password = null;
        if (!menu.osView) return;
        if (menu.locked()) {
            // While locked only the password box exists, so no app, Start menu or rename widget
            // can take input.
            makePasswordBox();
            return;
        }
        if (front != null) {
            // The front app is reattached to the fixed content rectangle before init, because the
            // GUI's left/top may have moved since it was last laid out.
            front.app.attach(this, left() + CONTENT_X, top() + CONTENT_Y, CONTENT_W, CONTENT_H);
            front.app.init();
        }
        start.reinit();
        // A rename in progress survives a rebuild, restored from renameText.
        if (renaming >= 0) makeRenameBox();
    }

    private void makePasswordBox() {
        // Centred on the desktop: 4 + 248 / 2 - 60 = 68 desktop-local, 120 pixels wide.
        password = addShellWidget(new EditBox(font(),
                left() + SX0 + (SX1 - SX0) / 2 - 60, top() + 74, 120, 14,
                Component.translatable("os.laptopmod.password")));
        password.setMaxLength(32);
        password.setValue(passwordText);
        password.setResponder(t -> passwordText = t);
        // The formatter shows one asterisk per character while the real text is kept through the
        // responder in passwordText.
        password.setFormatter((s, i) -> FormattedCharSequence.forward("*".repeat(s.length()), Style.EMPTY));
        screen.setFocusedWidget(password);
    }

    /** Switches to the OS view; the first entry requests the initial state. */
    public void enter() {
        menu.osView = true;
        // The three initial requests go out only on the first entry; later entries just rebuild
        // the widgets.
        if (!started) {
            started = true;
            request("init", new CompoundTag());
            request("mail_list", new CompoundTag());
            request("notif_list", new CompoundTag());
        }
        clearWidgets();
        reinit();
        screen.osViewChanged();
    }

    /** Leaves the OS view, closing all apps. */
    public void leave() {
        closeTransient();
        // Running apps are closed, not parked, so leaving loses their state; their unsent best
        // scores are sent first.
        closeAllApps();
        showClassicView();
    }

    /** Clears the shell widgets and shows the classic GUI. */
    private void showClassicView() {
        clearWidgets();
        // osView is cleared only after the widgets are gone, then the screen is told about the
        // switch.
        menu.osView = false;
        screen.osViewChanged();
    }

    /** Parks the app and shows the classic GUI. */
    private void toFiles() {
        closeTransient();
        // Unlike leave(), the apps keep running and reappear on the taskbar when the OS view is
        // entered again.
        putAway();
        showClassicView();
    }

    /** Closes menus, popups and all apps, if anything is open. */
    public void closeAll() {
        // Skips all work, including saveScores, when nothing is open.
        if (wins.isEmpty() && !start.isOpen() && folderOpen < 0 && ctx == null
                && !notices.isOpen()) return;
        closeTransient();
        closeAllApps();
    }

    public void tick() {
        if (toastTicks > 0) toastTicks--;
        // Polling runs only after start and while unlocked, once every 100 ticks.
        if (started && !menu.locked() && ++serverPoll >= 100) {
            serverPoll = 0;
            request("servers_count", new CompoundTag());
        }
        if (started && !menu.locked() && notices.pollDue()) notices.refresh();
        boolean locked = menu.locked();
        if (wasLocked != locked) {
            wasLocked = locked;
            // No notices while locked.
            if (!locked) refreshNotices();
            else notices.close();
            if (menu.osView) {
                // Rebuild the widgets for the new lock state; locking closes all apps.
                closeTransient();
                clearWidgets();
                // Apps are closed only on locking, so an unlock starts from an empty desktop.
                if (locked) closeAllApps();
                reinit();
            }
        }
        // Apps receive no ticks while the machine is locked.
        if (front != null && !locked) front.app.tick();
        if (dragging && !locked
                && (press == Press.ITEM
                || press == Press.FOLDER_APP && !insidePopup(dragX, dragY))) {
            // Holding a dragged icon at a desktop edge flips the page.
            boolean leftEdge = dragX < CONTENT_X + 4;
            boolean rightEdge = dragX >= SX1 - 6;
            if (!leftEdge && !rightEdge) {
                edgeTicks = 0;
            } else if (++edgeTicks >= 10) {
                // Resetting the counter means a held icon flips one more page every 10 ticks until
                // the last page clamps it.
                edgeTicks = 0;
                changePage(leftEdge ? -1 : 1);
            }
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Opens an app by id; unknown ids are ignored. */
    public void open(String id) {
        AppInfo a = info(id);
        // Unknown ids are ignored without a toast.
        if (a != null) open(a);
    }

    public void open(AppInfo info) {
        // A popup or context menu left open must not float over the window
        // that opens next.
        closeTransient();
        // Files switches to the classic GUI.
        if (info.id().equals("files")) { toFiles(); return; }
        // Servers is handled by the server.
        if (info.id().equals("servers")) {
            request("servers_open", new CompoundTag());
            return;
        }
        // A GPU tier below the app's minimum refuses the launch with a toast naming the required
        // tier.
        if (info.minGpu() > menu.gpuTier()) {
            toast(Component.translatable("os.laptopmod.needs_gpu", info.minGpu()), false);
            return;
        }
        // Use is recorded in the layout and saved even when the app is already running and is only
        // brought to the front.
        layout.touch(info.id());
        saveLayout();
        Win open = winOf(info.id());
        if (open != null) {
            bringFront(open);
            return;
        }
        // With four windows open, the non-front window with the lowest use stamp is closed; for
        // stamps 3, 5, 6 and front 7, the stamp-3 window goes. The loop stops if only the front is
        // left to pick.
        while (wins.size() >= MAX_OPEN) {
            Win lru = null;
            for (Win w : wins) {
                if (w != front && (lru == null || w.used < lru.used)) lru = w;
            }
            if (lru == null) break;
            closeWin(lru);
        }
        // Each launch gets a new instance from the factory, so an app's state lives only as long
        // as its Win.
        Win win = new Win(info, info.factory().get());
        wins.add(win);
        // The old front is parked before the new window takes its place, so its widgets leave the
        // screen first.
        putAway();
        front = win;
        win.used = ++useStamp;
        // The call order attach, init, then opened must hold: init needs the content rectangle,
        // and opened tells a fresh launch apart from resumed.
        win.app.attach(this, left() + CONTENT_X, top() + CONTENT_Y, CONTENT_W, CONTENT_H);
        win.app.init();
        win.app.opened();
    }

    /** Focuses an already-running window, rebuilding its layout. */
    private void bringFront(Win win) {
        // Already in front: nothing is rebuilt and the use stamp is not bumped.
        if (win == front) return;
        putAway();
        front = win;
        win.used = ++useStamp;
        // The parked app's widgets were removed by putAway, so init has to rebuild them before
        // resumed runs.
        win.app.attach(this, left() + CONTENT_X, top() + CONTENT_Y, CONTENT_W, CONTENT_H);
        win.app.init();
        win.app.resumed();
    }

    /** Parks the front window temporarily (desktop reappears); it stays running. */
    private void putAway() {
        if (front == null) return;
        // Only the widgets go; the app object stays in wins and keeps its state.
        removeAll(appWidgets);
        // Hide the expansion and parts slot views.
        menu.showExpansions = false;
        menu.showParts = false;
        front = null;
    }

    /** Closes one running window and frees its resources. */
    private void closeWin(Win win) {
        // The app is told it is going away before its widgets and window entry are dropped.
        win.app.removed();
        if (win == front) {
            removeAll(appWidgets);
            menu.showExpansions = false;
            menu.showParts = false;
            front = null;
        }
        wins.remove(win);
    }

    public List<AppInfo> openApps() {
        // Returns a new list, so callers cannot change the running set through it.
        List<AppInfo> out = new ArrayList<>();
        for (Win w : wins) out.add(w.info);
        return out;
    }

    /** Closes the running app with this id. */
    public void closeApp(String id) {
        Win w = winOf(id);
        if (w != null) closeWin(w);
    }

    /** Closes the front app. */
    public void closeApp() {
        if (front != null) closeWin(front);
    }

    void closeAllApps() {
        // Every app gets removed(), and scores are saved before the windows are dropped.
        for (Win w : wins) w.app.removed();
        saveScores(); // send any unsaved best scores
        wins.clear();
        removeAll(appWidgets);
        menu.showExpansions = false;
        menu.showParts = false;
        front = null;
    }

    /** Ctrl+Tab: cycles the front window through the running apps. */
    private void cycleApps(int dir) {
        if (wins.isEmpty()) return;
        // With no front window, +1 starts at index 0 and -1 at the last; with three windows and
        // front at index 2, +1 wraps to index 0.
        int at = front == null ? (dir > 0 ? -1 : 0) : wins.indexOf(front);
        bringFront(wins.get(Math.floorMod(at + dir, wins.size())));
    }

    /** Escape: closes the topmost overlay, else steps back inside the app or closes it. */
    public boolean escape() {
        // Each press closes exactly one layer, from the context menu down to the app itself, and
        // reports whether it used the key.
        if (ctx != null) { ctx = null; return true; }
        if (notices.isOpen()) { notices.close(); return true; }
        if (renaming >= 0) { removeRename(); return true; }
        if (start.isOpen()) { start.close(); return true; }
        if (press != Press.NONE) { press = Press.NONE; dragging = false; return true; }
        if (folderOpen >= 0) { folderOpen = -1; return true; }
        // While locked Escape does not close apps, so the lock screen stays in place.
        if (front != null && !menu.locked()) {
            if (front.app.canGoBack()) front.app.back();
            else closeApp();
            return true;
        }
        return false;
    }

    /** Whether the front app wants raw key input. */
    public boolean appWantsKeys() {
        return front != null && front.app.wantsKeys();
    }

    // ---------------------------------------------------------------- desktop

    /** Normalizes the layout whenever the set of shown apps changes. */
    private void syncLayout() {
        // Built from the shown predicates, in registry order.
        List<String> ids = new ArrayList<>();
        for (AppInfo a : apps)
            if (a.shown().test(this)) ids.add(a.id());
        // The layout is normalized only when the shown set changes, which keeps user ordering
        // stable between frames.
        if (ids.equals(shownIds)) return;
        shownIds = ids;
        layout.normalize(ids, true);
    }

    private void saveLayout() {
        // Mobile layouts are not saved.
        if (mobile()) return;
        // The whole layout is sent on each edit, not a diff.
        request("layout", layout.write());
    }

    /** Number of desktop pages (at least one). */
    private int pages() {
        // Rounds up: 25 items at 24 per page give 2 pages, and an empty layout still gives 1.
        return Math.max(1, (layout.items.size() + perPage() - 1) / perPage());
    }

    private void changePage(int dir) {
        // Clamped to the existing pages, so a flip at the first or last page does nothing.
        page = Math.max(0, Math.min(pages() - 1, page + dir));
    }

    /** The open folder's state, or null + close when the index went stale. */
    private DesktopLayout.Item folderItem() {
        if (folderOpen < 0) return null;
        // A layout change can shift indices or turn the item into an app, so the stale index
        // closes the popup instead of showing the wrong item.
        if (folderOpen >= layout.items.size() || !layout.items.get(folderOpen).folder()) {
            folderOpen = -1;
            return null;
        }
        return layout.items.get(folderOpen);
    }

    private Component folderName(DesktopLayout.Item f) {
        return f.name.isBlank() ? Component.translatable("os.laptopmod.folder")
                : Component.literal(f.name);
    }

    /** Shown apps in declaration order. */
    List<AppInfo> shownApps() {
        List<AppInfo> out = new ArrayList<>();
        for (AppInfo a : apps) if (a.shown().test(this)) out.add(a);
        return out;
    }

    /** Closes the Start menu, rename field, folder popup, context menu and
     * notices, and cancels any drag. */
    void closeTransient() {
        // The rename is discarded here without committing; only commitRename writes the new name
        // to the layout.
        start.close();
        removeRename();
        folderOpen = -1;
        ctx = null;
        notices.close();
        press = Press.NONE;
        dragging = false;
        edgeTicks = 0;
    }

    // ------------------------------------------------------------ folder popup

    /** Folder popup grid: 6 columns of desktop-sized cells. */
    private static final int POP_COLS = 6, POP_X = 34, POP_Y = 14, POP_W = 188;
    private int popupRows(int n) {
        // Rounds up: 7 apps need 2 rows.
        return (n + POP_COLS - 1) / POP_COLS;
    }

    private int popupH(int n) {
        // A 16px header, one 35px row per row of apps, and 4px padding: 7 apps give 16 + 70 + 4 =
        // 90.
        return 16 + popupRows(n) * DESK_CELL_H + 4;
    }

    private boolean insidePopup(double rx, double ry) {
        DesktopLayout.Item f = folderItem();
        // False when no folder is open, so callers can use it without checking first.
        return f != null && rx >= POP_X && rx < POP_X + POP_W
                && ry >= POP_Y && ry < POP_Y + popupH(f.apps.size());
    }

    /** App index under a desktop-local point inside the popup (clamp
     * maps points past the last app to the last index). */
    private int popupSlotAt(double rx, double ry, int n, boolean clamp) {
        // Measured from the grid's origin at 38,30 desktop-local.
        double gx = rx - (POP_X + 4);
        double gy = ry - (POP_Y + 16);
        if (gx < 0 || gy < 0) return -1;
        int col = (int) (gx / DESK_CELL_W);
        int row = (int) (gy / DESK_CELL_H);
        if (col >= POP_COLS || row >= popupRows(n)) return -1;
        int i = row * POP_COLS + col;
        // For rx = 100, ry = 60: gx = 62 gives column 2 and gy = 30 gives row 0, so i = 2. With
        // only 2 apps that is past the end: -1, or 1 when clamping.
        if (i >= n) return clamp ? n - 1 : -1;
        return i;
    }

    // -------------------------------------------------------------- rename /ctx

    private void makeRenameBox() {
        // The field is placed over the popup's header, where the folder name would be drawn.
        renameBox = addShellWidget(new OverlayBox(font(),
                left() + POP_X + 4, top() + POP_Y + 2, POP_W - 8, 12,
                Component.translatable("os.laptopmod.folder.name")));
        renameBox.setHint(Component.translatable("os.laptopmod.folder.name").withStyle(ChatFormatting.DARK_GRAY));
        renameBox.setMaxLength(16);
        renameBox.setValue(renameText);
        // Cursor at the end with the highlight anchor at 0 selects the whole name, so typing
        // replaces it.
        renameBox.moveCursorToEnd(false);
        renameBox.setHighlightPos(0);
        renameBox.setResponder(t -> renameText = t);
        screen.setFocusedWidget(renameBox);
    }

    private void beginRename(int folder) {
        // Rejects out-of-range indices and non-folder items; a valid folder is opened as well,
        // since the field lives in its popup.
        if (folder >= 0 && folder < layout.items.size() && layout.items.get(folder).folder()) {
            start.close();
            removeRename();
            folderOpen = folder;
            renaming = folder;
            renameText = layout.items.get(folder).name;
            makeRenameBox();
        }
    }

    private void commitRename() {
        if (renaming >= 0) {
            // The name is stored as typed, with no trimming here.
            layout.rename(renaming, renameText);
            saveLayout();
        }
        removeRename();
    }

    private void removeRename() {
        // removeOne accepts a null box, so this is safe to call when no rename is active.
        removeOne(renameBox);
        renameBox = null;
        renaming = -1;
    }

    private void openCtx(double rx, double ry, List<CtxEntry> entries) {
        int w = 56;
        // The width is at least 56 pixels, or the widest label plus 10.
        for (CtxEntry e : entries) w = Math.max(w, font().width(e.label()) + 10);
        int h = entries.size() * CTX_ROW + 2;
        // The menu is clamped to stay inside the desktop and above the taskbar: at rx = 240 with w
        // = 56, x becomes min(240, 195) = 195.
        int x = (int) Math.max(SX0, Math.min(rx, SX1 - w - 1));
        int y = (int) Math.max(SY0, Math.min(ry, TASK_Y - h - 1));
        ctx = new Ctx(x, y, w, entries);
    }

    private CtxEntry pinEntry(String id) {
        return layout.pinned(id)
                ? new CtxEntry("unpin:" + id, Component.translatable("os.laptopmod.ctx.unpin"))
                : new CtxEntry("pin:" + id, Component.translatable("os.laptopmod.ctx.pin"));
    }

    private void ctxRun(String action) {
        // Only the first colon splits, so "folder:3" gives kind folder and argument 3; an action
        // with no colon has an empty argument.
        int colon = action.indexOf(':');
        String kind = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        switch (kind) {
            case "open" -> open(arg);
            case "folder" -> {
                int i = parseIndex(arg);
                // The index from menu time is checked again, because the layout can change while
                // the menu is open.
                if (i >= 0 && i < layout.items.size() && layout.items.get(i).folder()) {
                    closeTransient();
                    folderOpen = i;
                }
            }
            case "rename" -> beginRename(parseIndex(arg));
            case "pin", "unpin" -> {
                boolean wasPinned = layout.pinned(arg);
                layout.togglePin(arg);
                // If the app is unpinned both before and after the toggle, togglePin did not pin
                // it, which is reported as a full taskbar; either real change is saved.
                if (wasPinned || layout.pinned(arg)) saveLayout();
                else toast(Component.translatable("os.laptopmod.taskbar_full"), false);
            }
            case "close" -> {
                Win w = winOf(arg);
                if (w != null) closeWin(w);
            }
            default -> { }
        }
    }

    private static int parseIndex(String s) {
        try {
            // A malformed index becomes -1, which every caller rejects.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether a shell overlay covers the point. */
    public boolean overlayAt(double mx, double my) {
        // Nothing counts as an overlay on the lock screen.
        if (menu.locked()) return false;
        double rx = mx - left(), ry = my - top();
        if (ctx != null && ctx.contains(rx, ry)) return true;
        if (notices.inside(rx, ry)) return true;
        if (start.contains(rx, ry)) return true;
        // The folder popup counts only when no window is in front, since it is drawn only then.
        return front == null && insidePopup(rx, ry);
    }

    /** Closes the Start menu, context menu and notices on a click outside
     * any overlay. */
    public void dismissOverlays(double mx, double my) {
        if (menu.locked() || overlayAt(mx, my)) return;
        double rx = mx - left(), ry = my - top();
        // Clicks on the Start button are left alone so it can toggle the menu itself instead of
        // being closed and reopened.
        if (ry >= TASK_Y && rx < 36) return; // the Start button toggles itself
        start.close();
        ctx = null;
        notices.close();
    }

    public boolean mouseClicked(double mx, double my, int button) {
        double rx = mx - left(), ry = my - top();
        // Clicks outside the desktop return false, leaving them to the rest of the screen.
        if (rx < SX0 || rx >= SX1 || ry < SY0 || ry >= SY1) return false;
        screen.setFocusedWidget(null); // clicks drop keyboard focus
        press = Press.NONE;
        dragging = false;

        if (menu.locked()) {
            // The same 60x13 rectangle at 98,92 that renderLock draws as the unlock button.
            if (inside(rx, ry, 98, 92, 60, 13)) unlock();
            return true;
        }
        // Synced before any slot lookup, so indices match what was last drawn.
        syncLayout();

        if (ctx != null) {
            Ctx c = ctx;
            ctx = null; // any click dismisses; right-click re-targets below
            if (c.contains(rx, ry)) {
                // Row under the click, skipping the 1px top border: (ry - y - 1) / 11.
                int i = (int) ((ry - c.y() - 1) / CTX_ROW);
                if (button == 0 && i >= 0 && i < c.entries().size()) ctxRun(c.entries().get(i).action());
                return true;
            }
            // A right click outside the old menu falls through and can open a new menu at the new
            // target.
            if (button == 0) return true; // a left click outside only closes it
        }

        if (notices.isOpen()) {
            if (notices.inside(rx, ry)) { notices.click(mx, my, rx, ry); return true; }
            notices.close();
            // A click on the bell only closes the panel.
            if (notices.overBell(rx, ry)) return true;
        }

        if (start.isOpen()) {
            if (start.contains(rx, ry)) {
                start.click(mx, my, rx, ry);
                return true;
            }
            start.close();
            // The click that closes the Start menu from its own button must not reopen it below.
            if (ry >= TASK_Y && rx < 36) return true; // the Start button toggles
        }

        if (front == null && folderOpen >= 0 && folderItem() != null) {
            // A taskbar click outside the popup commits any rename, closes the folder and carries
            // on to the taskbar handling.
            if (ry >= TASK_Y && !insidePopup(rx, ry)) {
                // A taskbar click closes the folder and falls through.
                if (renaming >= 0) commitRename();
                folderOpen = -1;
            } else {
                clickPopup(mx, my, rx, ry, button);
                return true;
            }
        }

        if (ry >= TASK_Y) {
            // On mobile the first 36 pixels are Home and 36 to 50 are Back, taking the place of
            // the laptop Start button.
            if (mobile() && rx < 36) { // mobile Start button doubles as Home
                goHome();
            } else if (mobile() && rx < 50) {
                goBack();
            } else if (rx < 36) {
                start.toggle();
            } else if (notices.overBell(rx, ry)) {
                closeTransient();
                notices.openPanel();
            } else for (TaskButton b : taskButtons()) {
                // Buttons come from the same list render uses, so hits line up with the drawn
                // icons.
                if (rx < b.x() || rx >= b.x() + TASK_BTN) continue;
                if (button == 1) {
                    List<CtxEntry> entries = new ArrayList<>();
                    entries.add(pinEntry(b.info().id()));
                    if (b.win() != null) entries.add(new CtxEntry("close:"
                            + b.info().id(), Component.translatable("os.laptopmod.ctx.close")));
                    openCtx(rx, ry, entries);
                } else if (b.win() == null) open(b.info()); // pinned but closed
                else if (b.win() == front) putAway();
                else bringFront(b.win());
                break;
            }
            return true;
        }

        if (front != null) { // content click goes to the app
            if (ry < 14) { // title bar: close, minimize, back
                // Title bar hit zones from the right: close is 240 to 252 desktop-local and
                // minimize is 228 to 240; the back zone below 16 acts only when the app has a step
                // to go back.
                if (rx >= 240) closeApp();
                else if (rx >= 228) putAway();
                else if (rx < 16 && front.app.canGoBack()) front.app.back();
                return true;
            }
            front.app.mouseClicked(mx, my, button);
            return true;
        }

        // Page dots along the bottom edge jump straight to a page.
        int pages = pages();
        // Dots are hit-tested within 5 pixels horizontally anywhere in the 10px strip above the
        // taskbar; that strip takes every click there, even between dots.
        if (pages > 1 && ry >= TASK_Y - 10) {
            for (int i = 0; i < pages; i++) {
                if (Math.abs(rx - dotX(i, pages)) < 5) page = i;
            }
            return true;
        }
        int slot = iconAt(rx, ry);
        // Empty cells and gaps eat the click without action.
        if (slot < 0 || slot >= layout.items.size()) return true;
        DesktopLayout.Item item = layout.items.get(slot);
        if (button == 1) {
            List<CtxEntry> entries = new ArrayList<>();
            if (item.folder()) {
                entries.add(new CtxEntry("folder:" + slot, Component.translatable("os.laptopmod.ctx.open")));
                entries.add(new CtxEntry("rename:" + slot, Component.translatable("os.laptopmod.ctx.rename")));
            } else {
                entries.add(new CtxEntry("open:" + item.app, Component.translatable("os.laptopmod.ctx.open")));
                entries.add(pinEntry(item.app));
            }
            openCtx(rx, ry, entries);
        } else if (button == 0) {
            // Left press only marks; left release opens or drops, so any
            // release that was actually dragged is a move, never a launch.
            press = Press.ITEM;
            pressIndex = slot;
            pressX = mx;
            pressY = my;
            dragX = (int) rx;
            dragY = (int) ry;
        }
        return true;
    }

    /** Clicks on the open popup: rename field, app icons, and close-outside. */
    private void clickPopup(double mx, double my, double rx, double ry, int button) {
        DesktopLayout.Item f = folderItem();
        // A click outside the popup saves any rename and closes the folder; the click is not
        // passed on.
        if (!insidePopup(rx, ry)) {
            if (renaming >= 0) commitRename();
            folderOpen = -1;
            return;
        }
        // The header band (above y 29 desktop-local) focuses the rename field, starting a rename
        // first when none is active.
        if (ry < POP_Y + 15) {
            if (renaming >= 0 && renameBox != null) {
                screen.setFocusedWidget(renameBox);
                renameBox.mouseClicked(mx, my, 0);
            } else beginRename(folderOpen);
            return;
        }
        // A click in the body saves any rename before acting on the icons.
        if (renaming >= 0) commitRename();
        int i = popupSlotAt(rx, ry, f.apps.size(), false);
        if (i < 0) return;
        String id = f.apps.get(i);
        if (button == 1) {
            openCtx(rx, ry, List.of(new CtxEntry("open:" + id, Component.translatable("os.laptopmod.ctx.open"))
                    , pinEntry(id)));
        } else if (button == 0) {
            press = Press.FOLDER_APP;
            // pressIndex holds the folder index, so the drop handler can find the folder again.
            pressIndex = folderOpen;
            pressApp = id;
            pressX = mx;
            pressY = my;
            dragX = (int) rx;
            dragY = (int) ry;
        }
    }

    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drags go to the app only when no icon press is active, so shell drags never reach it.
        if (press == Press.NONE && front != null && !menu.locked())
            return front.app.mouseDragged(mx, my, button, dx, dy);
        if (press != Press.NONE && button == 0) {
            dragX = (int) (mx - left());
            dragY = (int) (my - top());
            // Becomes a drag once the cursor has moved 3 pixels from the press point in screen
            // space; it never reverts before release.
            if (!dragging && Math.hypot(mx - pressX, my - pressY) >= 3) dragging = true;
            return true;
        }
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        if (press == Press.NONE && front != null && !menu.locked())
            return front.app.mouseReleased(mx, my, button);
        if (press != Press.NONE && button == 0) {
            // The press state is copied and reset before any early return, so every path leaves
            // the shell with no press active.
            Press p = press;
            int index = pressIndex;
            String id = pressApp;
            boolean moved = dragging;
            press = Press.NONE;
            dragging = false;
            edgeTicks = 0;
            if (menu.locked()) return true;
            // Synced before reading pressIndex, matching the indices the press recorded.
            syncLayout();
            double rx = mx - left(), ry = my - top();
            if (!moved) {
                if (p == Press.ITEM) {
                    if (index < 0 || index >= layout.items.size()) return true;
                    DesktopLayout.Item item = layout.items.get(index);
                    // An unmoved press on a folder opens its popup; on an app it launches the app.
                    if (item.folder()) folderOpen = index;
                    else open(item.app);
                } else open(id);
                return true;
            }
            if (p == Press.ITEM) dropItem(index, rx, ry);
            else dropFolderApp(index, id, rx, ry);
            return true;
        }
        return false;
    }

    /** Index of the desktop icon under a desktop-local point. */
    private int iconAt(double rx, double ry) {
        // On a laptop, rx = 70 and ry = 50 give column 2 and row 1, so slot 1 * 8 + 2 = 10 on page
        // 0. The slot can be past the last item.
        if (rx < iconsX() || ry < iconsY()) return -1;
        int col = (int) ((rx - iconsX()) / cellW());
        int row = (int) ((ry - iconsY()) / cellH());
        if (col >= perRow() || row >= rows()) return -1;
        return page * perPage() + row * perRow() + col;
    }

    /** Drop zone of a desktop-local point: [slot, side] — side -1 left part,
     * +1 right part, 0 middle; slots past the last item mean the end. */
    private int[] dropZone(double rx, double ry) {
        int slot = iconAt(rx, ry);
        if (slot < 0) return null;
        // Position within the cell: on a laptop, below 9 pixels is the left part, 18.9 and above
        // is the right part, and the rest is the middle.
        double rel = (rx - iconsX()) % cellW();
        return new int[]{slot, rel < cellW() * 0.3 ? -1 : rel >= cellW() * 0.63 ? 1 : 0};
    }

    /** Desktop drop: move to the end, merge into a folder, or reorder. */
    private void dropItem(int from, double rx, double ry) {
        int n = layout.items.size();
        if (from < 0 || from >= n) return;
        int[] z = dropZone(rx, ry);
        // A drop outside the grid returns without changes.
        if (z == null) return; // keep the order; a misfire should not reshuffle
        int slot = z[0], side = z[1];
        // Dropping past the last item moves the icon to the end.
        if (slot >= n) {
            layout.move(from, n, false);
        } else if (slot != from) {
            // The middle merges; edges, or a refused merge, move the item.
            boolean after = side > 0 || side == 0 && slot > from;
            // A middle drop tries merge first; an edge drop, or a merge the layout refuses,
            // becomes a move.
            if (side != 0 || !layout.merge(from, slot)) {
                layout.move(from, slot, after);
            }
        } else return;
        saveLayout();
    }

    /** Folder-app drop: reorder inside the popup, or take it out of the
     * folder and place it on the desktop (outside the grid = the end). */
    private void dropFolderApp(int folder, String app, double rx, double ry) {
        DesktopLayout.Item f = folderItem();
        if (f == null) return; // the folder vanished mid-drag
        if (insidePopup(rx, ry)) {
            // Clamping lets a drop in the empty part of the last row mean the last position.
            int to = popupSlotAt(rx, ry, f.apps.size(), true);
            if (to >= 0) {
                layout.moveInFolder(folder, app, to);
                saveLayout();
            }
            return;
        }
        // If takeOut fails, nothing is placed and the layout is not saved.
        if (!layout.takeOut(folder, app)) return;
        // The popup closes because the app now lives on the desktop.
        folderOpen = -1;
        int[] z = dropZone(rx, ry);
        int n = layout.items.size();
        if (z != null && z[0] < n) {
            if (z[1] == 0) { // middle: merge with the target
                // For a middle drop the app is first added at the end, then merged into the
                // target; if the merge is refused it is moved before the target instead.
                layout.insertApp(n, app);
                int last = layout.items.size() - 1;
                // The last > z[0] test is skipped when the target is the new item itself, such as
                // a drop on the first empty cell.
                if (last > z[0] && !layout.merge(last, z[0]))
                    layout.move(last, z[0], false);
            } else {
                // An edge drop inserts right after the target for the right part, or at the
                // target's index for the left part.
                layout.insertApp(z[0] + (z[1] > 0 ? 1 : 0), app);
            }
        } else {
            layout.insertApp(n, app);
        }
        saveLayout();
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (menu.locked()) return false;
        double rx = mx - left(), ry = my - top();
        if (rx < SX0 || rx >= SX1 || ry < SY0 || ry >= SY1) return false;
        if (notices.isOpen()) {
            notices.scrolled(delta);
            return true;
        }
        if (start.isOpen()) {
            start.scrolled(delta);
            return true;
        }
        if (front != null) return front.app.mouseScrolled(mx, my, delta);
        if (folderOpen >= 0 || ctx != null) return false; // popups are modal
        syncLayout();
        // A positive delta (wheel up) goes to the previous page.
        changePage(delta > 0 ? -1 : 1);
        return true;
    }

    // ---------------------------------------------------------------- keys

    /** Run before the app's keyPressed; consumed combos never reach it. */
    public boolean hotkey(int key, int scan, int modifiers) {
        // While locked no hotkey is consumed, so keys reach the password field.
        if (menu.locked()) return false;
        boolean ctrl = net.minecraft.client.gui.screens.Screen.hasControlDown();
        boolean shift = net.minecraft.client.gui.screens.Screen.hasShiftDown();
        // Tab cycles text fields; Ctrl+Tab cycles the running apps.
        if (key == 258) {
            if (!ctrl) return cycleFocus(shift);
            closeTransient();
            cycleApps(shift ? -1 : 1);
            return true;
        }
        if (!ctrl) return false;
        return switch (key) {
            case 32 -> { // Space: the Start menu, like the Windows key.
                // On mobile Ctrl+Space is still consumed so it cannot reach the app.
                if (mobile()) yield true; // mobile has no Start menu
                start.toggle();
                yield true;
            }
            case 87 -> { // W: close the front app.
                // Without a front app, W, D and F are not consumed and pass on.
                if (front == null) yield false;
                closeTransient();
                closeApp();
                yield true;
            }
            case 68 -> { // D: leave for the desktop (apps keep running).
                if (front == null) yield false;
                closeTransient();
                putAway();
                yield true;
            }
            case 70 -> { // F: the app's search.
                if (front == null) yield false;
                closeTransient();
                front.app.focusSearch();
                yield true;
            }
            default -> false;
        };
    }

    public boolean keyPressed(int key, int scan, int modifiers) {
        if (menu.locked()) {
            // 257 and 335 are GLFW's Enter and keypad Enter; only those keys are consumed on the
            // lock screen.
            if (key == 257 || key == 335) unlock(); // ENTER submits
            return key == 257 || key == 335;
        }
        // Enter commits a rename; other keys are swallowed while renaming.
        boolean enter = key == 257 || key == 335;
        if (renaming >= 0) {
            if (enter) commitRename();
            // Keys other than Enter are not consumed here and so reach the focused rename field.
            return enter;
        }
        // The Start menu, then the front app, get the key before desktop paging.
        if (start.isOpen()) return start.keyPressed(key);
        if (front != null) return front.app.keyPressed(key, scan, modifiers);
        if (folderOpen >= 0) return false;
        // GLFW 262 is the right arrow (next page) and 263 the left arrow (previous page).
        if (key == 263 || key == 262) {
            changePage(key == 262 ? 1 : -1);
            return true;
        }
        return false;
    }

    private void unlock() {
        CompoundTag t = new CompoundTag();
        // Sends the cached text; the server's "unlock" reply clears it on success and may toast a
        // message.
        t.putString("password", passwordText);
        request("unlock", t);
    }

    private static boolean inside(double x, double y, int ax, int ay, int aw, int ah) {
        // Half-open rectangle test.
        return x >= ax && x < ax + aw && y >= ay && y < ay + ah;
    }

    // ---------------------------------------------------------------- render

    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        int x0 = left() + SX0, y0 = top() + SY0, x1 = left() + SX1, y1 = top() + SY1;
        Font font = font();

        // Mobile hulls draw first, so the bezel and wallpaper cover their centre.
        if (mobile()) renderBody(g);
        // Bezel.
        g.fill(x0 - 3, y0 - 3, x1 + 3, y1 + 3, 0xFF15161B);
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFF2A2C34);
        if (wallPicture != null) {
            OsTheme.drawPicture(g, wallPicture, 62, 33, x0, y0, x1 - x0, y1 - y0);
        } else {
            ResourceLocation wp = ResourceLocation.fromNamespaceAndPath(
                    "laptopmod", "textures/gui/os/wallpaper_" + wallpaper + ".png");
            g.blit(wp, x0, y0, 0, 0, x1 - x0, y1 - y0, x1 - x0, y1 - y0);
        }

        boolean locked = menu.locked();
        // Synced only when unlocked, matching the click handlers that also sync before reading
        // slots.
        if (!locked) syncLayout();
        if (locked) renderLock(g, mx, my);
        else if (front != null) renderWindow(g, mx, my, partialTick);
        else renderIcons(g, mx, my);
        renderTaskbar(g, mx, my);

        // Overlays draw after the taskbar in rising priority; each uses its own z layer to stay
        // above app widgets.
        if (!locked) {
            if (front == null) renderFolder(g, mx, my);
            if (start.isOpen()) start.render(g, mx, my);
            if (notices.isOpen()) notices.render(g, mx, my);
            if (ctx != null) renderCtx(g, mx, my);
            if (dragging) renderDragged(g);
        }

        if (toastTicks > 0 && toast != null) {
            // The backing box is capped at 236 pixels wide.
            int w = Math.min(SX1 - SX0 - 12, font.width(toast) + 8);
            int tx = left() + 128 - w / 2, ty = top() + TASK_Y - 16;
            g.fill(tx, ty, tx + w, ty + 12, 0xE0101218);
            g.fill(tx, ty, tx + 2, ty + 12, toastOk ? 0xFF55DD77 : 0xFFFF7070);
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            // Text wider than 232 pixels is scaled down: a 300px message uses about 0.77.
            float s = Math.min(1f, (SX1 - SX0 - 16) / (float) Math.max(1, font.width(toast)));
            g.pose().translate(tx + 4, ty + 2, 0);
            g.pose().scale(s, s, 1f);
            g.drawString(font, toast, 0, 0, 0xFFFFFFFF, false);
            g.pose().popPose();
        }
    }

    /** Whether an overlay or the open folder popup covers the point. */
    private boolean covered(int mx, int my) {
        // Unlike overlayAt, this counts the whole desktop as covered while a folder popup is open
        // over no window, so icons under it never show hover.
        return overlayAt(mx, my) || (folderOpen >= 0 && front == null);
    }

    /** Page-dot x, centred along the bottom edge. */
    private int dotX(int i, int pages) {
        // Dots are 8 pixels apart around x 128: with 3 pages they sit at 120, 128 and 136.
        return SX0 + (SX1 - SX0) / 2 + (i * 2 - (pages - 1)) * 4;
    }

    private void renderIcons(GuiGraphics g, int mx, int my) {
        if (phone() && folderOpen < 0) renderClockWidget(g);
        List<DesktopLayout.Item> items = layout.items;
        int pages = pages();
        // The page is clamped again here, since the layout may have shrunk since it was last
        // chosen.
        page = Math.max(0, Math.min(pages - 1, page));
        boolean hoverOk = !dragging && !covered(mx, my);
        // Mid-drag the grabbed icon isn't drawn in place — it follows the cursor.
        int hidden = dragging && press == Press.ITEM ? pressIndex : -1;
        // Only the slots of the visible page are drawn, stopping at the end of the layout.
        for (int slot = page * perPage(); slot < Math.min(items.size(), (page + 1) * perPage()); slot++) {
            if (slot == hidden) continue;
            DesktopLayout.Item it = items.get(slot);
            int k = slot - page * perPage();
            int cx = left() + iconsX() + k % perRow() * cellW();
            int cy = top() + iconsY() + k / perRow() * cellH();
            boolean over = hoverOk && mx >= cx && mx < cx + cellW()
                    && my >= cy && my < cy + cellH();
            if (it.folder()) {
                drawFolderCell(g, it, cx, cy, over);
            } else {
                AppInfo a = info(it.app);
                if (a != null) drawAppCell(g, a, cx, cy, over);
            }
        }
        if (dragging) {
            boolean fromFolder = press == Press.FOLDER_APP;
            // No drop mark is drawn while a folder app is still over its own popup.
            if (!fromFolder || !insidePopup(dragX, dragY)) renderDropMark(g, fromFolder);
        }
        if (pages > 1) {
            int dy = top() + TASK_Y - 8;
            for (int i = 0; i < pages; i++) {
                int dx = left() + dotX(i, pages);
                boolean over = Math.abs(mx - dx) < 5 && my >= top() + TASK_Y - 10 && my < top() + TASK_Y;
                g.fill(dx - 2, dy, dx + 2, dy + 4, i == page ? 0xFFFFFFFF
                        : over ? 0xC0FFFFFF : 0x70FFFFFF);
                if (over) screen.osTooltip(Component.translatable("os.laptopmod.page", i + 1, pages));
            }
        }
    }

    /** Phone home screen: large world-time clock and a day counter. */
    private void renderClockWidget(GuiGraphics g) {
        ClientLevel level = Minecraft.getInstance().level;
        // Day time 30000 gives day 2 and t = 6000, which reads (6 + 6) % 24 = 12:00.
        long t = level == null ? 0 : level.getDayTime() % 24000;
        long day = level == null ? 1 : level.getDayTime() / 24000 + 1;
        // Each 1000 ticks is one hour with tick 0 at 06:00, and the remainder is scaled to
        // minutes: t = 6500 gives 12:30.
        String clock = String.format("%02d:%02d", (int) ((t / 1000 + 6) % 24), (int) (t % 1000 * 60 / 1000));
        Font font = font();
        float s = 2.4f;
        g.pose().pushPose();
        g.pose().translate(left() + 128 - font.width(clock) * s / 2, top() + 10, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, clock, 0, 0, 0xFFFFFFFF, true);
        g.pose().popPose();
        ShellText.scaled(g, Component.translatable("os.laptopmod.mobile.day", day),
                left() + 128, top() + 29, 0xFFD8DCE8, 0.8f, true);
    }

    /** Marks where a drop would land: the end, a merge target's frame, or
     * an insertion bar on the cell's edge. */
    private void renderDropMark(GuiGraphics g, boolean fromFolder) {
        // Uses the same dropZone rules as dropItem, so the mark shows where a release would land.
        int[] z = dropZone(dragX, dragY);
        int n = layout.items.size();
        if (z == null) return;
        int k = z[0] - page * perPage();
        int cx = left() + iconsX() + k % perRow() * cellW();
        int cy = top() + iconsY() + k / perRow() * cellH();
        // A zone past the last item draws a bar at the top of that empty cell.
        if (z[0] >= n) { // past the last item: drop at the end
            g.fill(cx, cy, cx + cellW() - 2, cy + 2, OsApp.ACCENT);
            return;
        }
        if (!fromFolder && z[0] == pressIndex) return; // back on itself: no-op
        DesktopLayout.Item moving = fromFolder ? null : layout.items.get(pressIndex);
        // A folder being dragged never shows a merge frame.
        if (z[1] == 0 && (moving == null || !moving.folder())) { // merge target
            int c = OsApp.ACCENT;
            g.fill(cx, cy, cx + cellW() - 2, cy + 1, c);
            g.fill(cx, cy + cellH() - 3, cx + cellW() - 2, cy + cellH() - 2, c);
            g.fill(cx, cy, cx + 1, cy + cellH() - 2, c);
            g.fill(cx + cellW() - 3, cy, cx + cellW() - 2, cy + cellH() - 2, c);
        } else { // insertion between cells: a bar on the flanking edge
            // The bar goes on the right edge for right drops or forward middle moves, and on the
            // left edge otherwise.
            int bx = z[1] > 0 || z[1] == 0 && z[0] > pressIndex ? cx + cellW() - 3 : cx - 1;
            g.fill(bx, cy + 2, bx + 2, cy + cellH() - 4, OsApp.ACCENT);
        }
    }

    /** The grabbed icon, following the cursor at desktop scale. */
    private void renderDragged(GuiGraphics g) {
        // The 16px icon is centred on the cursor at z 440, above the context menu (420) but below
        // the rename box (460).
        int gx = left() + dragX - 8, gy = top() + dragY - 8;
        g.pose().pushPose();
        g.pose().translate(0, 0, 440);
        // The bounds check guards against an index the layout no longer has.
        if (press == Press.ITEM && pressIndex < layout.items.size()) {
            DesktopLayout.Item it = layout.items.get(pressIndex);
            if (it.folder()) drawFolderTile(g, it, gx, gy);
            else {
                AppInfo a = info(it.app);
                if (a != null) g.blit(a.icon(), gx, gy, 0, 0, 16, 16, 16, 16);
            }
        } else if (press == Press.FOLDER_APP) {
            AppInfo a = info(pressApp);
            if (a != null) g.blit(a.icon(), gx, gy, 0, 0, 16, 16, 16, 16);
        }
        g.pose().popPose();
    }

    private void drawAppCell(GuiGraphics g, AppInfo a, int cx, int cy, boolean over) {
        Font font = font();
        int is = iconSize();
        if (over) g.fill(cx, cy, cx + cellW() - 2, cy + cellH() - 2, 0x50FFFFFF);
        // The icon is centred in the cell minus its 2px gap: laptop cells give (28 - 16) / 2 = 6.
        int ix = cx + (cellW() - 2 - is) / 2, iy = cy + 3;
        g.blit(a.icon(), ix, iy, is, is, 0, 0, 16, 16, 16, 16);
        boolean lockedGame = a.minGpu() > menu.gpuTier();
        if (lockedGame) g.fill(ix, iy, ix + is, iy + is, 0xA0101010); // greyed out
        if (a.id().equals("mail") && unread > 0) { // unread badge on the icon
            g.fill(ix + is - 4, cy + 1, ix + is + 4, cy + 9, 0xFFE04040);
            // Counts above 9 are shown as "9+".
            String n = unread > 9 ? "9+" : Integer.toString(unread);
            ShellText.scaled(g, Component.literal(n), ix + is, cy + 2, 0xFFFFFFFF, 0.6f, true);
        }
        Component name = a.name();
        // Labels shrink to fit the cell but never below 0.45: a 60px label in a 30px cell uses 29
        // / 60, about 0.48.
        float s = Math.min(phone() && !inPopup ? 0.85f : 0.6f,
                (cellW() - 1) / (float) Math.max(1, font.width(name)));
        ShellText.scaled(g, name, cx + (cellW() - 2) / 2, iy + is + 3,
                lockedGame ? 0xFFAAAAAA : 0xFFFFFFFF, Math.max(0.45f, s), true);
        if (over && lockedGame) screen.osTooltip(Component.translatable(
                "os.laptopmod.needs_gpu", a.minGpu()));
    }

    private void drawFolderCell(GuiGraphics g, DesktopLayout.Item f, int cx, int cy, boolean over) {
        Font font = font();
        if (over) g.fill(cx, cy, cx + cellW() - 2, cy + cellH() - 2, 0x50FFFFFF);
        drawFolderTile(g, f, cx + (cellW() - 2 - 16) / 2, cy + 3);
        Component name = folderName(f);
        float s = Math.min(0.6f, (cellW() - 1) / (float) Math.max(1, font.width(name)));
        ShellText.scaled(g, name, cx + (cellW() - 2) / 2, cy + 22,
                0xFFFFFFFF, Math.max(0.45f, s), true);
    }

    /** 16px folder tile: translucent panel with a 2x2 preview of its apps. */
    private void drawFolderTile(GuiGraphics g, DesktopLayout.Item f, int fx, int fy) {
        g.fill(fx, fy, fx + 16, fy + 16, 0xC0202838);
        g.fill(fx, fy, fx + 16, fy + 1, 0x70FFFFFF);
        g.fill(fx, fy + 15, fx + 16, fy + 16, 0x70FFFFFF);
        g.fill(fx, fy, fx + 1, fy + 16, 0x70FFFFFF);
        g.fill(fx + 15, fy, fx + 16, fy + 16, 0x70FFFFFF);
        // Up to four app icons at 7 pixels in a 2x2 grid; the fourth (k = 3) sits at offset 8,8.
        for (int k = 0; k < Math.min(4, f.apps.size()); k++) {
            AppInfo a = info(f.apps.get(k));
            if (a != null) g.blit(a.icon(), fx + 1 + k % 2 * 7, fy + 1 + k / 2 * 7,
                    7, 7, 0, 0, 16, 16, 16, 16);
        }
    }

    /** Opened-folder popup: dim overlay + panel + app grid. */
    private void renderFolder(GuiGraphics g, int mx, int my) {
        DesktopLayout.Item f = folderItem();
        if (f == null) return;
        // The popup is hidden while one of its apps is dragged outside it, revealing the desktop
        // drop targets.
        if (dragging && press == Press.FOLDER_APP && !insidePopup(dragX, dragY)) return;
        int n = f.apps.size(), px = left() + POP_X, py = top() + POP_Y, ph = popupH(n);
        g.pose().pushPose();
        g.pose().translate(0, 0, 350);
        // Dims the desktop down to the taskbar.
        g.fill(left() + SX0, top() + SY0, left() + SX1, top() + TASK_Y, 0x80000000);
        g.fill(px - 1, py - 1, px + POP_W + 1, py + ph + 1, 0xFF4A5670);
        g.fill(px, py, px + POP_W, py + ph, 0xF0202636);
        g.fill(px, py + 14, px + POP_W, py + 15, 0x40FFFFFF);
        if (renaming < 0) ShellText.fit(g, folderName(f), px + 6, py + 3, POP_W - 12, 0xFFFFFFFF);
        int hidden = dragging && press == Press.FOLDER_APP ? f.apps.indexOf(pressApp) : -1;
        // inPopup is on only around these draw calls, so phone cell and icon sizes fall back to
        // the desktop ones inside the grid.
        inPopup = true;
        for (int i = 0; i < n; i++) {
            if (i == hidden) continue;
            AppInfo a = info(f.apps.get(i));
            if (a == null) continue;
            int cx = px + 4 + i % POP_COLS * DESK_CELL_W, cy = py + 16 + i / POP_COLS * DESK_CELL_H;
            boolean over = !dragging && ctx == null
                    && mx >= cx && mx < cx + DESK_CELL_W && my >= cy && my < cy + DESK_CELL_H;
            drawAppCell(g, a, cx, cy, over);
        }
        inPopup = false;
        g.pose().popPose();
    }

    private void renderCtx(GuiGraphics g, int mx, int my) {
        int x = left() + ctx.x(), y = top() + ctx.y();
        g.pose().pushPose();
        g.pose().translate(0, 0, 420);
        g.fill(x - 1, y - 1, x + ctx.w() + 1, y + ctx.h() + 1, 0xFF4A5670);
        g.fill(x, y, x + ctx.w(), y + ctx.h(), 0xFF000000);
        for (int i = 0; i < ctx.entries().size(); i++) {
            int ry = y + 1 + i * CTX_ROW;
            // The hovered row uses the same row height as the click hit-test.
            if (mx >= x && mx < x + ctx.w() && my >= ry && my < ry + CTX_ROW)
                g.fill(x, ry, x + ctx.w(), ry + CTX_ROW, OsApp.ACCENT);
            ShellText.fit(g, ctx.entries().get(i).label(), x + 5, ry + 2, ctx.w() - 8, 0xFFFFFFFF);
        }
        g.pose().popPose();
    }

    private void renderWindow(GuiGraphics g, int mx, int my, float partialTick) {
        Font font = font();
        OsApp app = front.app;
        int x0 = left() + SX0, y0 = top() + SY0, x1 = left() + SX1;
        int yc = top() + CONTENT_Y - 2;
        // Window body and title bar.
        g.fill(x0, y0, x1, top() + TASK_Y, 0xF01A1D24);
        g.fill(x0, y0, x1, yc, 0xFF2B3040);
        // App back step takes the leftmost title-bar slot; the icon follows it.
        boolean back = app.canGoBack();
        int ix = x0 + 2;
        if (back) {
            boolean overBack = mx >= x0 && mx < x0 + 12 && my >= y0 && my < yc && !covered(mx, my);
            g.fill(x0, y0, x0 + 12, yc, overBack ? 0xFF5AAAF0 : 0xFF3A3F50);
            g.drawString(font, "<", x0 + 4, y0 + 1, 0xFFFFFFFF, false);
            if (overBack) screen.osTooltip(Component.translatable("os.laptopmod.back"));
            ix += 12;
        }
        g.blit(front.info.icon(), ix, y0 + 1, 10, 10, 0, 0, 16, 16, 16, 16);
        g.drawString(font, app.title(), ix + 13, y0 + 2, 0xFFE6E6E6, false);
        boolean overClose = mx >= x1 - 12 && mx < x1 && my >= y0 && my < yc;
        g.fill(x1 - 12, y0, x1, yc, overClose ? 0xFFD04040 : 0xFF3A3F50);
        g.drawString(font, "x", x1 - 8, y0 + 1, 0xFFFFFFFF, false);
        boolean overMin = mx >= x1 - 24 && mx < x1 - 12 && my >= y0 && my < yc;
        g.fill(x1 - 24, y0, x1 - 12, yc, overMin ? 0xFF5A6070 : 0xFF3A3F50);
        g.drawString(font, "_", x1 - 20, y0 + 1, 0xFFFFFFFF, false);
        // The close and minimize hover colours ignore overlays, but the tooltip respects them.
        if (overMin && !covered(mx, my)) {
            screen.osTooltip(Component.translatable("os.laptopmod.minimize"));
        }

        app.beginFrame();
        app.render(g, mx, my, partialTick);
        // Light theme inverts the content area of apps that support it.
        if (OsTheme.light() && app.lightTheme())
            OsTheme.invert(g, x0, yc, x1, top() + TASK_Y);
    }

    private void renderLock(GuiGraphics g, int mx, int my) {
        Font font = font();
        int x0 = left() + SX0, y0 = top() + SY0, x1 = left() + SX1, y1 = top() + TASK_Y;
        g.fill(x0, y0, x1, y1, 0xA0000000);
        int cx = left() + (SX0 + SX1) / 2;
        // The owner's current skin is used when the player list has them; otherwise a default skin
        // is used.
        net.minecraft.client.resources.PlayerSkin skin = owner != null
                && Minecraft.getInstance().getConnection() != null
                && Minecraft.getInstance().getConnection().getPlayerInfo(owner) != null
                ? Minecraft.getInstance().getConnection().getPlayerInfo(owner).getSkin()
                : DefaultPlayerSkin.get(owner != null ? owner : new java.util.UUID(0L, 0L));
        net.minecraft.client.gui.components.PlayerFaceRenderer.draw(g, skin, cx - 12, top() + SY0 + 18, 24);
        Component who = ownerName.isEmpty()
                ? Component.translatable("os.laptopmod.locked_title") : Component.literal(ownerName);
        g.drawCenteredString(font, who, cx, top() + SY0 + 46, 0xFFFFFFFF);
        g.drawCenteredString(font, Component.translatable("os.laptopmod.enter_password")
                .withStyle(ChatFormatting.GRAY), cx, top() + SY0 + 58, 0xFFCCCCCC);
        // Same rectangle as the unlock hit-test in mouseClicked.
        boolean over = mx >= left() + 98 && mx < left() + 158
                && my >= top() + 92 && my < top() + 105;
        g.fill(left() + 98, top() + 92, left() + 158, top() + 105,
                over ? 0xFF5AAAF0 : 0xFF3A4458);
        g.drawCenteredString(font, Component.translatable("os.laptopmod.unlock"), cx, top() + 95, 0xFFFFFFFF);
    }

    /** Pinned apps first (even while closed), then unpinned running apps. */
    private List<TaskButton> taskButtons() {
        List<TaskButton> out = new ArrayList<>();
        // Phones and the lock screen show no task buttons at all.
        if (menu.locked() || phone()) return out;
        int x = mobile() ? 52 : TASK_X;
        for (String id : layout.pins) {
            AppInfo a = info(id);
            // Pinned apps that are not shown, or that would cross taskLimit, are skipped;
            // taskLimit comes from the previous renderTaskbar pass.
            if (a == null || !a.shown().test(this) || x + TASK_BTN > taskLimit) continue;
            out.add(new TaskButton(a, winOf(id), x));
            x += TASK_BTN;
        }
        for (Win w : wins) {
            // Running apps that are pinned already have a button from the first loop.
            if (layout.pinned(w.info.id()) || x + TASK_BTN > taskLimit) continue;
            out.add(new TaskButton(w.info, w, x));
            x += TASK_BTN;
        }
        return out;
    }

    /** Phone/tablet hull around the screen. */
    private void renderBody(GuiGraphics g) {
        // The hull reaches 4 pixels past the desktop's right and bottom edges.
        int l = left(), t = top(), r = l + SX1 + 4, b = t + SY1 + 4;
        boolean ph = phone();
        int body = ph ? 0xFF1A1C21 : 0xFF9AA0AC;
        int edge = ph ? 0xFF3A3D46 : 0xFFC8CCD6;
        g.fill(l, t, r, b, body);
        g.fill(l, t, r, t + 1, edge);
        g.fill(l, b - 1, r, b, edge);
        g.fill(l, t, l + 1, b, edge);
        g.fill(r - 1, t, r, b, edge);
        if (ph) {
            // Side buttons.
            g.fill(l + 1, t + 64, l + 3, t + 68, 0xFF08090C);
            g.fill(l + 1, t + 65, l + 2, t + 66, 0xFF3A5A8A);
            g.fill(r - 2, t + 58, r - 1, t + 74, 0xFF0C0D10);
        } else {
            // Camera on the top edge.
            g.fill(l + 126, t + 1, l + 130, t + 3, 0xFF30343C);
            g.fill(l + 127, t + 1, l + 128, t + 2, 0xFF4A6AA0);
        }
    }

    private void renderTaskbar(GuiGraphics g, int mx, int my) {
        Font font = font();
        int x0 = left() + SX0, x1 = left() + SX1;
        int ty = top() + TASK_Y, ty1 = top() + SY1;
        // The tray is laid out from the right: clock, bell, battery, then signal, each step moving
        // the right limit left.
        g.fill(x0, ty, x1, ty1, 0xE0141820);
        g.fill(x0, ty, x1, ty + 1, 0x40FFFFFF);

        boolean overStart = mx >= x0 && mx < left() + 36 && my >= ty && my < ty1;
        if (mobile()) {
            // Home button.
            int cxh = left() + 20;
            g.fill(x0, ty + 1, left() + 36, ty1, overStart ? 0x40FFFFFF : 0);
            g.renderOutline(cxh - 3, ty + 3, 7, 7, 0xFFFFFFFF);
            // Back button.
            boolean overBack = mx >= left() + 36 && mx < left() + 50 && my >= ty && my < ty1;
            g.fill(left() + 36, ty + 1, left() + 50, ty1, overBack ? 0x40FFFFFF : 0);
            g.drawString(font, "<", left() + 41, ty + 2, 0xFFFFFFFF, false);
            if (overStart) screen.osTooltip(Component.translatable("os.laptopmod.mobile.home"));
            if (overBack) screen.osTooltip(Component.translatable("os.laptopmod.mobile.back"));
        } else {
            // Start button.
            g.fill(x0, ty, left() + 36, ty1,
                    start.isOpen() || overStart ? OsApp.ACCENT : OsTheme.dark());
            ShellText.scaled(g, Component.translatable("os.laptopmod.start"), left() + 20, ty + 3, 0xFFFFFFFF, 0.75f, true);
        }

        // Clock from world time, right edge.
        ClientLevel level = Minecraft.getInstance().level;
        long t = level == null ? 0 : level.getDayTime() % 24000;
        // Same mapping as the phone clock: t = 18000 gives (18 + 6) % 24 = 00:00.
        int hours = (int) ((t / 1000 + 6) % 24);
        int minutes = (int) (t % 1000 * 60 / 1000);
        String clock = String.format("%02d:%02d", hours, minutes);
        int cx = x1 - 3 - font.width(clock);
        g.drawString(font, clock, cx, ty + 2, 0xFFFFFFFF, false);

        int right = cx - 6;
        // The bell position is moved far left first, so no bell hit area exists while locked.
        notices.setBell(-100);
        if (!menu.locked()) { // lock-screen taskbar never shows a bell
            int bell = right - 11;
            notices.setBell(bell - left());
            int unread = notices.unread();
            boolean over = mx >= bell && mx < bell + 11 && my >= ty && my < ty1;
            if (notices.isOpen() || over)
                g.fill(bell - 1, ty + 1, bell + 11, ty1, notices.isOpen() ? 0x50FFFFFF : 0x30FFFFFF);
            g.blit(NoticeList.icon("bell"), bell + 1, ty + 1, 10, 10, 0, 0, 16, 16, 16, 16);
            if (unread > 0) {
                g.fill(bell + 6, ty, bell + 12, ty + 6, 0xFFE05050);
                // More than 9 unread notices are shown as a single "+".
                ShellText.scaled(g, Component.literal(unread > 9 ? "+" : String.valueOf(unread)),
                        bell + 9, ty + 1, 0xFFFFFFFF, 0.6f, true);
            }
            if (over && !notices.isOpen())
                screen.osTooltip(Component.translatable("os.laptopmod.notify.tooltip", unread));
            right = bell - 5;
        }

        // Laptops only: battery percentage left of the clock.
        if (menu.kind() == ComputerKind.LAPTOP) {
            net.minecraft.world.item.ItemStack battery = menu.batteryStack();
            if (battery.getItem() instanceof BatteryItem) {
                int pct = LaptopStorage.batteryPercent(battery);
                String b = pct + "%";
                int bw = font.width(b);
                int bx = right - bw - 14; // room for the glyph
                // Battery glyph: 11x6 outline, nub on the right, fill by pct.
                g.fill(bx, ty + 3, bx + 11, ty + 9, 0xFFCCCCCC);
                g.fill(bx + 11, ty + 5, bx + 12, ty + 7, 0xFFCCCCCC);
                g.fill(bx + 1, ty + 4, bx + 10, ty + 8, 0xFF141820);
                // The fill is 9 * pct / 100 rounded, so 50% gives 5 pixels, turning red at 15% or
                // below.
                g.fill(bx + 1, ty + 4, bx + 1 + Math.round(9 * pct / 100f), ty + 8,
                        pct <= 15 ? 0xFFE05050 : 0xFF55DD77);
                g.drawString(font, b, bx + 14, ty + 2, 0xFFFFFFFF, false);
                right = bx - 6;
            }
        }

        // Signal bars (0-4) with the bandwidth beside them; hover explains them.
        int bars = menu.signal();
        int sx = right - 14;
        for (int i = 0; i < 4; i++) {
            // Bars rise 2, 4, 6 and 8 pixels, 3 pixels apart, and are lit up to the signal count.
            int bh = 2 + i * 2;
            g.fill(sx + i * 3, ty + 10 - bh, sx + i * 3 + 2, ty + 10,
                    i < bars ? 0xFFFFFFFF : 0xFF555A66);
        }
        if (mx >= sx && mx < sx + 12 && my >= ty && my < ty1)
            screen.osTooltip(bars > 0
                    ? Component.translatable("os.laptopmod.signal", bars, menu.mbps())
                    : Component.translatable("os.laptopmod.offline"));
        int leftmost = sx;
        if (bars > 0) {
            String speed = menu.mbps() + " Mb/s";
            float s = 0.6f;
            int w = (int) (font.width(speed) * s);
            ShellText.scaled(g, Component.literal(speed), sx - 3 - w, ty + 4, 0xFFB0B8C8, s, false);
            leftmost = sx - 3 - w;
        }
        // Task buttons must end 4 pixels before the leftmost tray item; the click handler uses
        // this value.
        taskLimit = leftmost - left() - 4;

        for (TaskButton b : taskButtons()) {
            int bx = left() + b.x();
            // Hover is suppressed when an overlay covers the button, so hidden buttons do not
            // light up.
            boolean over = mx >= bx && mx < bx + TASK_BTN && my >= ty && my < ty1 && !covered(mx, my);
            boolean isFront = b.win() != null && b.win() == front;
            if (isFront || over)
                g.fill(bx, ty + 1, bx + TASK_BTN - 1, ty1,
                        isFront ? 0x50FFFFFF : 0x30FFFFFF);
            g.blit(b.info().icon(), bx + 1, ty + 1, 10, 10, 0, 0, 16, 16, 16, 16);
            // Running apps get an underline, accented for the front one.
            if (b.win() != null) g.fill(bx + 1, ty + 11, bx + TASK_BTN - 2, ty + 12,
                    isFront ? OsApp.ACCENT : 0xFF6A7488);
            if (over && ctx == null) screen.osTooltip(b.info().name());
        }
    }
}
