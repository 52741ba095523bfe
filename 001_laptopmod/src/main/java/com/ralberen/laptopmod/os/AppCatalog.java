package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.item.ComputerKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Disk + install catalogues. Single source of truth for what every app is
 * allowed to cost, so callers can agree about whether something fits.
 * 磁盘和安装目录。什么应用允许占多少容量的单一来源。
 */
public final class AppCatalog {
    /** Apps that always "exist" and never occupy disk (built-in OS surfaces). 系统自带入口，不占磁盘。 */
    public static final List<String> SYSTEM = List.of("files", "parts", "store", "settings", "devices");

    /** App -> disk size cost (MB). Insertion-ordered so the Store grid is stable. 应用 -> 占用 (MB)，按顺序维护以稳定展示。 */
    public static final Map<String, Integer> STORE = new LinkedHashMap<>();

    /* ---- App store categories -----------------------------------------------------
     * Single source of truth for how the Store groups apps. Every STORE id is
     * assigned to a category. "all" is a virtual tab (no membership),
     * everything else is a real group.
     * ───────────────────────────────────────────────────────────────────────── */

    public static final List<String> CATEGORIES = List.of("all", "tools", "network", "control", "games");

    /**
     * Map.ofEntries builds an immutable map and fails class initialisation on a duplicate key, so
     * each app id can appear only once here. An id left out lands in "tools" through category().
     */
    private static final Map<String, String> CATEGORY = Map.ofEntries(
            // 工具 / Tools
            Map.entry("map", "tools"),
            Map.entry("notes", "tools"),
            Map.entry("sort", "tools"),
            Map.entry("weather", "tools"),
            Map.entry("console", "tools"),
            Map.entry("ide", "tools"),

            // 网络 / Network
            Map.entry("mail", "network"),
            Map.entry("market", "network"),
            Map.entry("cloud", "network"),
            Map.entry("bank", "network"),
            Map.entry("network", "network"),
            Map.entry("security", "network"),
            Map.entry("dc", "network"),
            Map.entry("exchange", "network"),

            // 控制 / Control
            Map.entry("camera", "control"),
            Map.entry("energy", "control"),
            Map.entry("redstone", "control"),
            Map.entry("lights", "control"),
            Map.entry("home", "control"),

            // 游戏 / Games
            Map.entry("snake", "games"),
            Map.entry("mines", "games"),
            Map.entry("g2048", "games"),
            Map.entry("blocks", "games")
    );

    /** Category for a store app id ("tools" is the safe default for an unknown id). 应用所属分类；未知默认 tools。 */
    public static String category(String app) {
        // The fallback also applies to system apps and to ids not in STORE, so they all report
        // "tools" rather than null.
        return CATEGORY.getOrDefault(app, "tools");
    }

    /**
     * Is {@code app} in the selected {@code category}? {@code "all"} matches
     * every app; anything else is an exact category match.
     * 该应用是否属于所选分类（"all"=全部）。
     */
    public static boolean inCategory(String app, String category) {
        // category must not be null. "all" matches any string, including ids that are not in
        // STORE.
        return category.equals("all") || category(app).equals(category);
    }

    static {
        // 应用 / Apps
        STORE.put("mail", 25);       // 邮箱
        // The order of these puts is the Store grid order. Putting an existing id again replaces
        // its size but keeps its first position.
        STORE.put("market", 30);     // 交易市场
        STORE.put("cloud", 30);      // 存储云盘
        STORE.put("map", 40);       // 地图
        STORE.put("camera", 40);   // 监控
         STORE.put("energy", 15);     // 能源
         STORE.put("redstone", 15);   // 红石
         STORE.put("lights", 15);     // 灯饰
         STORE.put("home", 25);
        // ── Tools ──
         STORE.put("notes", 10);      // 笔记
         STORE.put("sort", 20);       // 分拣
        // ── Games ──
        STORE.put("snake", 10);
        STORE.put("mines", 10);
        STORE.put("g2048", 15);
        STORE.put("blocks", 20);
        // ── Tools ──
        STORE.put("weather", 15);     // 天气
        STORE.put("console", 10);     // 控制台
        STORE.put("ide", 20);
        // ── Network / admin ──
        STORE.put("bank", 20);        // 网络银行
        STORE.put("network", 15);     // 网络
        STORE.put("security", 25);
        STORE.put("dc", 30);          // 数据中心
        STORE.put("exchange", 30);
    }

    /**
     * Static-only holder; never instantiated.
     */
    private AppCatalog() {
    }

    /* -------------------------------------------------------------------------------------
     * Dynamic-app persistence helpers live on {@link AppCatalog} so every caller
     * reads/writes the same shape.
     * ─────────────────────────────────────────────────────────────────────────────────── */

    /**
     * Does this device size disk at all? Servers bypass install accounting.
     * 该设备是否按磁盘管理应用？服务器跳过安装/容量逻辑。
     */
    public static boolean usesStore(ComputerKind kind) {
        // Only SERVER skips install accounting; every other kind is sized against the disk.
        return kind != ComputerKind.SERVER;
    }

    public static int size(String app) {
        // Unknown and system ids cost 0 MB, so they never add to space().
        return STORE.getOrDefault(app, 0);
    }

    /** Installed store apps, in install order. */
    public static List<String> installed(CompoundTag os) {
        // A missing "apps" key gives an empty list. Ids no longer in STORE and repeats are dropped
        // on read, keeping the first position of each id.
        List<String> out = new ArrayList<>();
        for (Tag t : os.getList("apps", Tag.TAG_STRING)) {
            String id = t.getAsString();
            if (STORE.containsKey(id) && !out.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * Replaces the whole "apps" list exactly as given. Filtering happens only when installed()
     * reads it back.
     */
    public static void setInstalled(CompoundTag os, List<String> apps) {
        ListTag list = new ListTag();
        for (String a : apps) list.add(StringTag.valueOf(a));
        os.put("apps", list);
    }

    /** Is the app launchable on this device right now? */
    public static boolean available(ComputerKind kind, CompoundTag os, String app) {
        // Servers, system apps and unknown ids are always launchable. Only store apps on
        // disk-sized devices need an install.
        if (!usesStore(kind) || SYSTEM.contains(app) || !STORE.containsKey(app)) return true;
        return installed(os).contains(app);
    }

    /** Total disk used by installed dynamic apps (MB). */
    public static int space(ComputerKind kind, CompoundTag os) {
        if (!usesStore(kind)) return 0; // servers have no user disk accounting
        int n = 0;
        // Example: mail (25) plus notes (10) installed gives 35 MB.
        for (String a : installed(os)) n += size(a);
        return n;
    }
}
