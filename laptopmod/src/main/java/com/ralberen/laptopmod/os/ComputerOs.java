/*
 * Dispatches client requests for the laptop's operating system on the server. `handle` builds a
 * short-lived instance for one request, and `run` then applies two gates: a locked session rejects
 * everything but init and unlock, and an action belonging to an app must have that app available.
 * After that, `run` looks the action up in a static handler table, falling back to delegates
 * chosen by name prefix. The table is filled once in a static block from small lambdas that
 * forward to helpers reached through the instance, and registering a name twice fails class
 * initialization.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.compat.WeatherCompat;
import com.ralberen.laptopmod.exchange.ExchangeOs;
import com.ralberen.laptopmod.mcu.IdeOs;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.security.SecurityOs;
import com.ralberen.laptopmod.smarthome.HomeOs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Server-side dispatcher for operating system requests sent by the laptop
 * client. Each action name maps to a registered handler.
 */
public final class ComputerOs extends OsContext {

    public static final int DEVICE_RANGE = 32;
    /** Limits on listings */
    public static final int MAX_OFFERS = 200;
    /** Limits on light groups */
    public static final int MAX_LIGHT_GROUPS = 24;
    public static final int MAX_GROUP_LAMPS = 256;
    public static final int MAX_LIGHT_NAME = 24;
    /** Limits on amounts and prices */
    public static final int MAX_LOTS = 999;
    public static final int MAX_AMOUNT = 9999;
    /** Console commands. */
    public static final List<String> CONSOLE_COMMANDS = List.of(
            "help", "whoami", "time", "sysinfo", "ls", "energy", "net", "ping", "ip", "tracert",
            "dns", "sec", "firewall", "encrypt", "av", "logs", "probe", "hack", "vpn", "key",
            "honeypot", "dc", "quote", "buy", "sell", "orders", "cancel", "portfolio", "deliver",
            "deposit", "mine", "wallet", "news", "apps", "install", "remove", "market", "villagers",
            "trade", "servers", "redstone", "mail", "echo", "clear", "history", "exit");

    /**
     * Private, so instances exist only for the duration of one `handle` call.
     */
    private ComputerOs(LaptopMenu menu, ServerPlayer player) {
        super(menu, player);
    }

    public static void handle(LaptopMenu menu, ServerPlayer player, String action, CompoundTag input) {
        new ComputerOs(menu, player).run(action, input);
    }

    private void run(String action, CompoundTag in) {
        // While locked, only the unlock and init actions get through.
        if (menu.locked() && !action.equals("unlock") && !action.equals("init")) {
            // The reply is tagged with the requested action name, so the client can match the
            // refusal to its request.
            message(action, false, Component.translatable("os.laptopmod.locked"));
            return;
        }
        // The locked check comes first, so a locked laptop reports "locked" even for an action
        // whose app is missing. Base-OS actions have no app and skip this gate.
        String app = appOf(action);
        if (app != null && !AppCatalog.available(menu.kind(), os(), app)) {
            message(action, false, Component.translatable("os.laptopmod.store.not_installed"));
            return;
        }
        // Registered handlers win over prefixes; an action such as `home_x` reaches `HomeOs` only
        // when it has no exact entry.
        Action handler = ACTIONS.get(action);
        if (handler != null) {
            handler.run(this, in);
        } else if (action.startsWith("home_")) {
            HomeOs.handle(menu, player, action, in);
        } else if (action.startsWith("ide_")) {
            IdeOs.handle(menu, player, action, in);
        } else if (action.startsWith("security_")) {
            SecurityOs.handle(menu, player, action, in);
        } else if (action.startsWith("exchange_")) {
            ExchangeOs.handle(menu, player, action, in);
        }
        // Anything unmatched is ignored.
    }

    /** Maps an action to the app that provides it (null = base OS). */
    private static String appOf(String action) {
        // The stem is the text before the first underscore, or the whole action. Example:
        // "lights_set" gives "lights", and "init" stays "init".
        String stem = action.contains("_")
                ? action.substring(0, action.indexOf('_'))
                : action;
        // Villager and shop actions are gated by the "market" app rather than by their own stems.
        if (stem.equals("villager")) {
            return "market";
        }
        if (stem.equals("shop")) {
            return "market";
        }
        // Any stem not listed in the store catalog is treated as part of the base OS and is never
        // gated.
        return AppCatalog.STORE.containsKey(stem) ? stem : null;
    }

    // ===================== alarm tick =====================

    public static void alarmTick(ServerLevel level, LaptopBlockEntity be, long fromMinute, long toMinute) {
        // Static forward so callers outside the OS package need only this class for the periodic
        // alarm check.
        ExtraOs.alarmTick(level, be, fromMinute, toMinute);
    }

    // ===================== actions =====================

    /** One action = a tiny registered class (or lambda); no switch to grow. */
    @FunctionalInterface
    private interface Action {
        void run(ComputerOs os, CompoundTag input);
    }

    /**
     * Filled only by the static block during class initialization and only read afterwards by
     * `run`.
     */
    private static final Map<String, Action> ACTIONS = new HashMap<>();

    private static void on(String action, Action handler) {
        // `put` returns the previous handler, so a duplicate name throws `IllegalStateException`
        // and stops the class from loading.
        if (ACTIONS.put(action, handler) != null) {
            throw new IllegalStateException("Action registered twice: " + action);
        }
    }

    static {
        // Session
        on("init", (o, in) -> o.desktop().init());
        on("unlock", (o, in) -> o.desktop().unlock(in));
        on("lock", (o, in) -> o.menu.setUnlocked(false));
        on("password", (o, in) -> o.desktop().password(in));
        // Desktop
        on("settings", (o, in) -> o.desktop().settings(in));
        on("layout", (o, in) -> o.desktop().layout(in));
        on("game_score", (o, in) -> o.desktop().gameScore(in));
        // Tools & digital life
        on("theme", (o, in) -> o.extra().theme(in));
        on("chat_get", (o, in) -> o.extra().chatGet(in));
        on("chat_send", (o, in) -> o.extra().chatSend(in));
        on("calendar_get", (o, in) -> o.extra().calendarGet());
        on("calendar_save", (o, in) -> o.extra().calendarSave(in));
        on("paint_get", (o, in) -> o.extra().paintGet());
        on("paint_save", (o, in) -> o.extra().paintSave(in));
        on("paint_delete", (o, in) -> o.extra().paintDelete(in));
        on("tasks_info", (o, in) -> o.extra().tasksInfo());
        // Stocks & dividends
        for (String stock : new String[]{"stocks_get", "stocks_found", "stocks_offer", "stocks_cancel", "stocks_buy", "stocks_dividend"}) {
            // Each lambda captures its own loop value, so every stock action forwards its own name
            // to the shared `handle` method.
            on(stock, (o, in) -> o.stocks().handle(stock, in));
        }
        // Hardware
        on("bios_info", (o, in) -> o.hardware().biosInfo());
        on("bios_oc", (o, in) -> o.hardware().biosOverclock(in));
        on("nas_list", (o, in) -> o.extra().nasList());
        on("nas_put", (o, in) -> o.extra().nasPut(in));
        on("nas_take", (o, in) -> o.extra().nasTake(in));
        // Private network & games
        on("web_get", (o, in) -> o.web().webGet(in));
        on("web_site", (o, in) -> o.web().siteGet());
        on("web_site_save", (o, in) -> o.web().siteSave(in));
        on("backup_list", (o, in) -> o.web().backupList());
        on("backup_make", (o, in) -> o.web().backupMake(in));
        on("backup_restore", (o, in) -> o.web().backupRestore(in));
        on("backup_delete", (o, in) -> o.web().backupDelete(in));
        on("four_new", (o, in) -> o.web().fourNew());
        on("four_join", (o, in) -> o.web().fourJoin(in));
        on("four_move", (o, in) -> o.web().fourMove(in));
        on("four_get", (o, in) -> o.web().fourGet(in));
        // Arcade: chess + pong (same lobby mechanics, verbs bound per kind)
        for (String g : new String[]{"chess", "pong"}) {
            // One lobby implementation serves both games; the kind string chosen here selects the
            // game.
            on(g + "_new", (o, in) -> o.web().gameNew(g));
            on(g + "_join", (o, in) -> o.web().gameJoin(g, in));
            on(g + "_get", (o, in) -> o.web().gameGet(g, in));
        }
        on("chess_move", (o, in) -> o.web().chessMove(in));
        on("chess_resign", (o, in) -> o.web().chessResign(in));
        on("pong_paddle", (o, in) -> o.web().pongPaddle(in));
        // Power
        on("power", (o, in) -> o.menu.powerOff(in.getBoolean("sleep")));
        // Network & storefront
        on("net", (o, in) -> o.reply("net", o.menu.link().toTag()));
        // Builds the reply inline because the count needs no other fields.
        on("servers_count", (o, in) -> {
            CompoundTag out = new CompoundTag();
            out.putInt("servers", o.desktop().networkServers());
            o.reply("servers_count", out);
        });
        on("servers_open", (o, in) -> o.desktop().serversOpen());
        on("store_list", (o, in) -> o.store().storeList());
        on("store_install", (o, in) -> o.store().storeInstall(in));
        on("store_remove", (o, in) -> o.store().storeRemove(in));
        on("sysinfo", (o, in) -> o.store().sysInfo());
        // Mail
        on("mail_list", (o, in) -> o.mail().mailList());
        on("mail_send", (o, in) -> o.mail().mailSend(in));
        // Deletion is refused with a message while the mail still has an untaken attachment.
        on("mail_delete", (o, in) -> {
            OsWorldData data = OsWorldData.get(o.server);
            CompoundTag m = data.mailById(o.player.getUUID(), in.getLong("id"));
            if (m != null && OsWorldData.untakenAttachment(m)) {
                o.message("mail_delete", false,
                        Component.translatable("os.laptopmod.mail.take_first"));
            } else {
                data.deleteMail(o.player.getUUID(), in.getLong("id"));
            }
            // The mailbox list is resent in both branches, so the client view refreshes whether or
            // not the mail was deleted.
            o.mail().mailList();
        });
        on("mail_files", (o, in) -> o.mail().mailFiles());
        on("mail_take", (o, in) -> o.mail().mailTake(in));
        // Marks the mail read without sending a reply.
        on("mail_read", (o, in) -> OsWorldData.get(o.server)
                .markRead(o.player.getUUID(), in.getLong("id")));
        // Market & towns
        on("market_list", (o, in) -> o.market().marketList());
        on("market_trade", (o, in) -> o.market().marketTrade(in));
        on("shop_mine", (o, in) -> o.market().shopMine());
        on("shop_save", (o, in) -> o.market().shopSave(in));
        on("villager_list", (o, in) -> o.market().villagerList());
        on("villager_trade", (o, in) -> o.market().villagerTrade(in));
        // Banking
        on("bank_info", (o, in) -> o.bank().bankInfo(null, true));
        on("bank_transfer", (o, in) -> o.bank().bankTransfer(in));
        on("bank_withdraw", (o, in) -> o.bank().bankWithdrawFiles(in));
        // All four lending actions share one method and differ only by the verb string passed in.
        on("bank_deposit", (o, in) -> o.bank().bankLending("deposit", in));
        on("bank_break", (o, in) -> o.bank().bankLending("break", in));
        on("bank_loan", (o, in) -> o.bank().bankLending("loan", in));
        on("bank_repay", (o, in) -> o.bank().bankLending("repay", in));
        // Cloud
        on("cloud_list", (o, in) -> o.network().cloudList());
        on("cloud_open", (o, in) -> o.network().cloudOpen(in));
        // Network
        on("network_info", (o, in) -> o.network().networkInfo(null));
        // Whatever `dnsAdd` returns is passed to `networkInfo`, so the reply carries the outcome
        // together with the refreshed network view; `dns_del` follows the same pattern.
        on("dns_add", (o, in) -> o.network().networkInfo(o.network().dnsAdd(in.getString("name"))));
        on("dns_del", (o, in) -> o.network().networkInfo(o.network().dnsDel(in.getString("name"))));
        // Data center
        on("dc_info", (o, in) -> o.datacenter().datacenterInfo());
        on("dc_mode", (o, in) -> o.datacenter().datacenterMode(in));
        // Devices
        on("energy", (o, in) -> o.devices().energy());
        on("redstone_list", (o, in) -> o.devices().redstoneList());
        on("redstone_set", (o, in) -> o.devices().redstoneSet(in));
        on("lights_list", (o, in) -> o.devices().lightsList());
        on("lights_set", (o, in) -> o.devices().lightsSet(in));
        on("lights_all", (o, in) -> o.devices().lightsAll(in));
        on("lights_group", (o, in) -> o.devices().lightsGroup(in));
        on("lights_rename", (o, in) -> o.devices().lightsRename(in));
        on("lights_groups", (o, in) -> o.devices().lightsGroups(in));
        on("camera_move", (o, in) -> o.devices().cameraMove(in));
        // Productivity
        on("notes_get", (o, in) -> o.notes().notesGet());
        on("notes_save", (o, in) -> o.notes().notesSave(in));
        on("notes_print", (o, in) -> o.notes().notesPrint(in));
        on("sort_get", (o, in) -> o.sort().sortGet());
        on("sort_save", (o, in) -> o.sort().sortSave(in));
        on("sort_run", (o, in) -> o.sort().sortRun());
        // Notifications
        on("notif_list", (o, in) -> o.notices().list());
        on("notif_read", (o, in) -> o.notices().read(in));
        on("notif_read_all", (o, in) -> o.notices().all(false));
        on("notif_clear", (o, in) -> o.notices().all(true));
        // Utilities
        on("weather", (o, in) -> o.reply("weather", WeatherCompat.report(
                o.level, o.menu.origin(), o.player, o.menu.link().online())));
        on("console_exec", (o, in) -> o.terminal().consoleExec(in));
    }

    // ===================== shared helpers =====================

    public static void addFiles(List<ItemStack> files, ItemStack item, int amount) {
        // Static forward so other packages can use the shared file helper through this class.
        OsContext.addFiles(files, item, amount);
    }

    public static int autoSort(Level level, LaptopBlockEntity be) {
        // Static forward to the sorting routine, returning its count unchanged.
        return SortOs.autoSort(level, be);
    }
}
