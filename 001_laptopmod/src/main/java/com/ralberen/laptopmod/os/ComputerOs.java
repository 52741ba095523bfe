/*
 * Handles the computer OS's requests on the server. The static entry point builds a short-lived
 * handler for each request. That handler checks the lock and whether the app is available, then
 * routes the action string to a method. The method reads the menu's computer stack, its OS tag and
 * world-wide saved data, and answers through the menu under the same action name. Actions starting
 * with home_, ide_, security_ and exchange_ go to their own handlers. The text console reuses the
 * same helpers and collects its output in an instance line list. A static auto-sort entry lets a
 * placed computer run its stored sort rules without any menu.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.Bank;
import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LampBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.block.PeripheralBlock;
import com.ralberen.laptopmod.block.PowerStats;
import com.ralberen.laptopmod.block.RedstoneControllerBlock;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.block.VillagerMarketBlock;
import com.ralberen.laptopmod.compat.WeatherCompat;
import com.ralberen.laptopmod.datacenter.DcBlock;
import com.ralberen.laptopmod.exchange.ExchangeOs;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.mcu.IdeOs;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.netinfra.DnsData;
import com.ralberen.laptopmod.netinfra.NetAddress;
import com.ralberen.laptopmod.security.SecurityData;
import com.ralberen.laptopmod.security.SecurityOs;
import com.ralberen.laptopmod.smarthome.HomeOs;
import com.ralberen.laptopmod.trade.VillagerTrading;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/** Server-side handling of the computer OS's UI messages. */
public final class ComputerOs {
    // device range and market caps
    public static final int DEVICE_RANGE = 32;
    /**
     * Upper bound on offers gathered by marketOffers across all registered shops. The inner loop
     * stops adding once the list holds this many, so entries of later shops are left out of the
     * listing.
     */
    public static final int MAX_OFFERS = 200;

    /**
     * A shop entry's price: the payment item at a count of one, and how many of it one lot costs.
     * priceOf returns null rather than building a Price with an empty item or a non-positive
     * amount.
     */
    private record Price(ItemStack item, int amount) {}

    /**
     * Caps the lots one market purchase may ask for. tradeMarket clamps the requested count into
     * 1..MAX_LOTS, so 0 or a negative request buys one lot.
     */
    public static final int MAX_LOTS = 999;
    /**
     * Ceiling for both lot size and price when a shop's entries are saved. shopSave clamps each
     * into 1..MAX_AMOUNT, so 999 lots at the highest price still fit in an int.
     */
    public static final int MAX_AMOUNT = 9999;

    /**
     * The menu supplies the computer stack, its file storage, network link, lock state and
     * placement, and it carries every reply back to the client.
     */
    private final LaptopMenu menu;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final MinecraftServer server;

    /**
     * Level and server are taken from the player once, so every handler works in the dimension the
     * player is standing in.
     */
    private ComputerOs(LaptopMenu menu, ServerPlayer player) {
        this.menu = menu;
        this.player = player;
        level = player.serverLevel();
        server = player.server;
    }

    /**
     * Each request gets a new instance, so the console's line buffer starts empty every time and
     * nothing is kept between requests.
     */
    public static void handle(LaptopMenu menu, ServerPlayer player, String action, CompoundTag in) {
        new ComputerOs(menu, player).run(action, in);
    }

    /**
     * Registry access of the player's level, used to serialize components and to save and parse
     * item stacks.
     */
    private HolderLookup.Provider registries() {
        return level.registryAccess();
    }

    /**
     * Every answer goes out through the menu under an action name, which the client uses to route
     * it to the right screen.
     */
    private void reply(String action, CompoundTag out) {
        menu.sendOs(action, out);
    }

    /**
     * Standard shape for simple answers: an ok flag plus the text serialized to JSON with the
     * level's registries.
     */
    private void message(String action, boolean ok, Component text) {
        CompoundTag out = new CompoundTag();
        out.putBoolean("ok", ok);
        out.putString("msg", Component.Serializer.toJson(text, registries()));
        reply(action, out);
    }

    /**
     * The OS tag stored on the menu's computer stack. Handlers that change it hand it to saveOs so
     * the change is written back.
     */
    private CompoundTag os() {
        return OsData.get(menu.computerStack());
    }

    /** Save the OS data and notify the menu. */
    private void saveOs(CompoundTag os) {
        // The stack is written before the menu is told, so whatever osChanged does already sees
        // the new data.
        OsData.set(menu.computerStack(), os);
        menu.osChanged();
    }

    /**
     * Checks run in a fixed order: lock first, then app availability, then dispatch. A locked
     * computer can therefore still be initialized and unlocked, but it refuses lock, power and
     * every app request.
     */
    private void run(String action, CompoundTag in) {
        // a locked computer only accepts init and unlock
        if (menu.locked() && !action.equals("unlock") && !action.equals("init")) {
            message(action, false, Component.translatable("os.laptopmod.locked"));
            return;
        }

        // requests of an app need that app to be available
        String app = appOf(action);
        if (app != null && !AppCatalog.available(menu.kind(), os(), app)) {
            message(action, false, Component.translatable("os.laptopmod.store.not_installed"));
            return;
        }

        // Each case either replies itself or calls a method that does. Requests that fit no case
        // and no known prefix get no answer at all.
        switch (action) {
            // login + settings
            case "init" -> init();
            case "unlock" -> unlock(in);
            case "lock" -> menu.setUnlocked(false);
            case "password" -> password(in);
            case "settings" -> settings(in);
            case "power" -> menu.powerOff(in.getBoolean("sleep"));

            // network, mail + marketplace
            case "net" -> reply("net", menu.link().toTag());
            case "mail_list" -> mailList();
            case "mail_send" -> mailSend(in);
            // After deleting by id, the mailbox is sent again so the client list matches the
            // stored one.
            case "mail_delete" -> {
                OsWorldData.get(server).deleteMail(player.getUUID(), in.getLong("id"));
                mailList();
            }
            // Marking mail as read sends no reply. The client is expected to update its own unread
            // state.
            case "mail_read" -> OsWorldData.get(server).markRead(player.getUUID(), in.getLong("id"));
            case "market_list" -> marketList();
            case "market_trade" -> marketTrade(in);
            case "shop_mine" -> shopMine();
            case "shop_save" -> shopSave(in);

            // cloud
            case "cloud_list" -> cloudList();
            case "cloud_open" -> cloudOpen(in);

            // energy
            case "energy" -> energy();

            // devices
            case "redstone_list" -> redstoneList();
            case "redstone_set" -> redstoneSet(in);
            case "lights_list" -> lightsList();
            case "lights_set" -> lightsSet(in);
            case "lights_all" -> lightsAll(in);
            case "lights_group" -> lightsGroup(in);
            case "lights_rename" -> lightsRename(in);
            case "lights_groups" -> lightsGroups(in);
            case "camera_move" -> cameraMove(in);

            // apps
            case "notes_get" -> notesGet();
            case "notes_save" -> notesSave(in);
            case "notes_print" -> notesPrint(in);
            case "sort_get" -> sortGet();
            case "sort_save" -> sortSave(in);
            case "sort_run" -> sortRun();
            case "store_list" -> storeList();
            case "store_install" -> storeInstall(in);
            case "store_remove" -> storeRemove(in);

            // system
            case "sysinfo" -> sysInfo();
            case "weather" -> reply("weather", WeatherCompat.report(level, menu.origin(), player, menu.link().online()));
            // Reports how many server pools are reachable. A laptop that is not placed, or a
            // server computer, gets 0.
            case "servers_count" -> {
                CompoundTag out = new CompoundTag();
                out.putInt("servers", networkServers());
                reply("servers_count", out);
            }
            case "servers_open" -> serversOpen();

            case "villager_list" -> villagerList();
            case "villager_trade" -> villagerTrade(in);
            case "console_exec" -> consoleExec(in);

            // bank, network, datacenter
            case "bank_info" -> bankInfo(null, true);
            case "bank_transfer" -> bankTransfer(in);
            case "bank_withdraw" -> bankWithdrawFiles(in);
            case "network_info" -> networkInfo(null);
            case "dc_info" -> datacenterInfo();
            case "dc_mode" -> datacenterMode(in);
            // The DNS change is applied first, and its Answer then rides along with the refreshed
            // network snapshot.
            case "dns_add" -> networkInfo(dnsAdd(in.getString("name")));
            case "dns_del" -> networkInfo(dnsDel(in.getString("name")));

            // Prefixed actions go to their own handler classes. The app check above has already
            // run on the prefix stem.
            default -> {
                if (action.startsWith("home_")) HomeOs.handle(menu, player, action, in);
                else if (action.startsWith("ide_")) IdeOs.handle(menu, player, action, in);
                else if (action.startsWith("security_")) SecurityOs.handle(menu, player, action, in);
                else if (action.startsWith("exchange_")) ExchangeOs.handle(menu, player, action, in);
            }
        }
    }

    /** The app a request belongs to, or null for the base system. */
    private static String appOf(String action) {
        // The stem is the text before the first underscore: "mail_send" gives "mail", and
        // "villager_trade" gives "villager", which is mapped to the market app. A stem with no
        // catalog entry counts as base system and returns null.
        String stem = action.contains("_") ? action.substring(0, action.indexOf('_')) : action;
        if (stem.equals("villager")) return "market";
        if (stem.equals("shop")) return "market";
        return AppCatalog.STORE.containsKey(stem) ? stem : null;
    }

    // ---- bank ----------------------------------------------------------------

    private void bankInfo(Component msg, boolean ok) {
        // Failures are reported under the "bank_info" action, so the bank screen shows them where
        // it shows its account data.
        if (!requireOnline("bank_info")) return;
        CompoundTag out = new CompoundTag();
        out.put("account", BankData.toTag(Bank.account(player)));
        out.putBoolean("ok", ok);
        if (msg != null) out.putString("msg", Component.Serializer.toJson(msg, registries()));
        reply("bank_info", out);
    }

    private void bankTransfer(CompoundTag in) {
        // The holder name is looked up before the transfer so the success text can name the
        // recipient. Bank.transfer returns a translation key with the reason on failure, or null
        // on success.
        if (!requireOnline("bank_info")) return;
        long cents = in.getLong("cents");
        String number = in.getString("number");
        String holder = Bank.holderOf(player, number);
        String why = Bank.transfer(player, number, cents);
        if (why != null) {
            bankInfo(Component.translatable(why), false);
            return;
        }
        // The sound plays at the player's position for everyone nearby, since the first argument
        // is null.
        level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 1.2F);
        bankInfo(Component.translatable("os.laptopmod.bank.sent", Money.format(cents), holder), true);
    }

    /** Withdraw to cash files: the balance becomes real money items in storage. */
    private void bankWithdrawFiles(CompoundTag in) {
        if (!requireOnline("bank_info")) return;
        long cents = in.getLong("cents");
        // Zero and negative amounts are rejected here, so the booking below never adds money to
        // the account.
        if (cents <= 0) {
            bankInfo(Component.translatable("os.laptopmod.bank.bad_amount"), false);
            return;
        }
        BankData.Account account = Bank.account(player);
        if (account.balance < cents) {
            bankInfo(Component.translatable("os.laptopmod.bank.too_little"), false);
            return;
        }
        // Money.cash splits the amount into item stacks. Pieces is the total item count, which
        // must fit in free space; for example, stacks of 3 and 2 need 5 free slots.
        java.util.List<ItemStack> cash = Money.cash(cents);
        int pieces = 0;
        for (ItemStack c : cash) pieces += c.getCount();
        if (pieces > freeSpace()) {
            bankInfo(Component.translatable("os.laptopmod.bank.no_room", pieces, freeSpace()), false);
            return;
        }
        // editFiles returns false when the storage refuses the change. In that case the account is
        // not touched, so no money is lost.
        boolean stored = menu.editFiles(files -> {
            for (ItemStack c : cash) addFiles(files, c, c.getCount());
        });
        if (!stored) {
            bankInfo(Component.translatable("os.laptopmod.bank.no_room", pieces, freeSpace()), false);
            return;
        }
        // The booking is negative and dated with the bank's day for this player. It is recorded
        // under the "app" channel with the to-files history key.
        BankData.get(server).book(player.getUUID(), player.getGameProfile().getName(),
                -cents, Bank.day(player), "bank.history.to_files", "app");
        level.playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.6F, 1.4F);
        bankInfo(Component.translatable("os.laptopmod.bank.withdrawn", Money.format(cents), pieces), true);
    }

    // ---- server pools in the network ----------------------------------------

    private int networkServers() {
        // Unplaced computers and server-kind computers report no pools. Otherwise the count comes
        // from the pools ServerPoolMenu finds for the placed position.
        if (menu.placedPos() == null || menu.kind() == ComputerKind.SERVER) return 0;
        return ServerPoolMenu.serversFor(level, menu.placedPos()).size();
    }

    private void serversOpen() {
        // The pool count is checked again before opening, so a stale client button cannot open an
        // empty pool screen.
        if (networkServers() <= 0) {
            message("servers_open", false, Component.translatable("os.laptopmod.servers.none"));
            return;
        }
        ServerPoolMenu.open(player, menu.placedPos(), true);
    }

    // ---- app store -----------------------------------------------------------

    private int freeSpace() {
        // Clamped at zero: with capacity 100 and 120 items used, free space is 0 rather than -20.
        return Math.max(0, menu.fileCapacity() - menu.usedItems());
    }

    /**
     * Sends the installed apps, the online flag and space figures. The store screen can then
     * decide which apps it offers and whether installs can fit.
     */
    private void storeList() {
        CompoundTag out = new CompoundTag();
        ListTag apps = new ListTag();
        for (String a : AppCatalog.installed(os())) apps.add(StringTag.valueOf(a));
        out.put("installed", apps);
        out.putBoolean("online", menu.link().online());
        out.putInt("free", freeSpace());
        out.putInt("capacity", menu.capacity());
        reply("store_list", out);
    }

    /**
     * A null answer means nothing was done and no message is shown. The list is still resent so
     * the screen stays current.
     */
    private void storeInstall(CompoundTag in) {
        Answer a = install(in.getString("app"));
        if (a != null) message("store_install", a.ok(), a.msg());
        storeList();
    }

    /**
     * Shared by the store screen and the console's install command. It returns null for silent
     * refusals and an Answer for real outcomes.
     */
    private Answer install(String app) {
        CompoundTag os = os();
        java.util.List<String> installed = AppCatalog.installed(os);
        // Kinds that do not use the store, unknown app ids and apps already installed give null.
        // The console turns that null into its "cannot" line.
        if (!AppCatalog.usesStore(menu.kind()) || !AppCatalog.STORE.containsKey(app) || installed.contains(app)) return null;
        // Installing needs the network, but uninstalling does not.
        if (!menu.link().online()) return new Answer(false, Component.translatable("os.laptopmod.offline"));
        int size = AppCatalog.size(app);
        // Space is measured in the same free slots as files. For example, an app of size 10 needs
        // at least 10 free slots.
        if (freeSpace() < size) return new Answer(false, Component.translatable("os.laptopmod.store.no_space", size, freeSpace()));
        installed.add(app);
        AppCatalog.setInstalled(os, installed);
        saveOs(os);
        return new Answer(true,
                Component.translatable("os.laptopmod.store.installed", Component.translatable("os.laptopmod.app." + app), size));
    }

    private void storeRemove(CompoundTag in) {
        Answer a = uninstall(in.getString("app"));
        if (a != null) message("store_remove", a.ok(), a.msg());
        storeList();
    }

    /**
     * remove returns false when the app is not in the list, which gives a null answer.
     */
    private Answer uninstall(String app) {
        CompoundTag os = os();
        java.util.List<String> installed = AppCatalog.installed(os);
        if (!installed.remove(app)) return null;
        AppCatalog.setInstalled(os, installed);
        // Removing the sort app also clears the auto-sort flag, so autoSort stops running the
        // saved rules for a placed computer.
        if (app.equals("sort")) os.putBoolean("autoSort", false);
        saveOs(os);
        return new Answer(true, Component.translatable("os.laptopmod.store.removed",
                Component.translatable("os.laptopmod.app." + app), AppCatalog.size(app)));
    }

    // ---- system usage ----------------------------------------------------------

    private void sysInfo() {
        // Gathers hardware limits, boot speed, file categories and app sizes into one snapshot for
        // the system screen.
        CompoundTag out = new CompoundTag();
        out.putInt("capacity", menu.capacity());
        out.putInt("apps", menu.appSpace());
        out.putInt("ram", menu.ramLimit());
        out.putInt("drives", menu.storageCapacity());
        out.putInt("cpu", menu.cpuLimit());
        out.putInt("bootTicks", menu.bootTotal());
        // Speed is the base boot time divided by the actual one. With a base of 100 ticks and a
        // total of 50, speed is 2.0. A non-positive total reports 0.
        out.putDouble("speed", menu.bootTotal() <= 0 ? 0
                : (double) Config.BOOT_BASE_TICKS.get() / menu.bootTotal());
        // Index positions match the values returned by category(): 0 blocks, 1 tools, 2 food, 3
        // parts, 4 other.
        String[] names = {"blocks", "tools", "food", "parts", "other"};
        int[] counts = new int[names.length];
        for (ItemStack s : menu.fileTypes()) counts[category(s)] += s.getCount();
        CompoundTag cats = new CompoundTag();
        for (int i = 0; i < names.length; i++) cats.putInt(names[i], counts[i]);
        out.put("files", cats);
        CompoundTag apps = new CompoundTag();
        for (String a : AppCatalog.installed(os())) apps.putInt(a, AppCatalog.size(a));
        out.put("appList", apps);
        reply("sysinfo", out);
    }

    /**
     * The checks run in order, so the first match wins. Any item from this mod's namespace counts
     * as parts, even a block item. Food is tested before tools, and armor is grouped with tools.
     */
    private static int category(ItemStack s) {
        if (BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("laptopmod")) return 3; // parts
        if (s.getItem() instanceof BlockItem) return 0;
        if (s.has(DataComponents.FOOD)) return 2;
        if (s.isDamageableItem() || s.getItem() instanceof ArmorItem) return 1; // tools
        return 4;
    }

    // ---- login ---------------------------------------------------------------

    private void init() {
        // The first request of a session. It sends settings, owner, webcam presence, the unread
        // mail count, the link, store use, the pool count and installed apps.
        CompoundTag os = os();
        CompoundTag out = new CompoundTag();
        out.putInt("wallpaper", OsData.wallpaper(os));
        out.putBoolean("lidSleep", OsData.lidSleep(os));
        out.putBoolean("autoSort", OsData.autoSort(os));
        out.putString("ownerName", OsData.ownerName(os));
        // The owner UUID is written only when one is recorded, so clients must treat the key as
        // optional.
        if (OsData.owner(os) != null) out.putUUID("owner", OsData.owner(os));
        out.putBoolean("webcam", OsData.hasCard(menu.cards(), ExpansionItem.Card.WEBCAM));
        out.putInt("unread", OsWorldData.get(server).unread(player.getUUID()));
        out.put("net", menu.link().toTag());
        out.putBoolean("store", AppCatalog.usesStore(menu.kind()));
        out.putInt("servers", networkServers());
        ListTag apps = new ListTag();
        for (String a : AppCatalog.installed(os)) apps.add(StringTag.valueOf(a));
        out.put("apps", apps);
        reply("init", out);
    }

    /**
     * Every attempt, right or wrong, is logged through SecurityOs with the player's name. The tag
     * is saved before the reply, so the log persists even on failure.
     */
    private void unlock(CompoundTag in) {
        CompoundTag os = os();
        boolean ok = OsData.checkPassword(os, in.getString("password"));
        SecurityOs.logUnlock(os, level, ok, player.getGameProfile().getName());
        saveOs(os);

        if (ok) {
            menu.setUnlocked(true);
        } else {
            // A low bass note at the player's position marks a wrong password for people nearby.
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.6F, 0.6F);
        }
        message("unlock", ok, Component.translatable(ok ? "os.laptopmod.unlocked" : "os.laptopmod.wrong_password"));
    }

    /**
     * When a password is set, the old one must match. When none is set, any "old" value is
     * accepted, so the first password needs no proof.
     */
    private void password(CompoundTag in) {
        CompoundTag os = os();
        if (OsData.hasPassword(os) && !OsData.checkPassword(os, in.getString("old"))) {
            message("password", false, Component.translatable("os.laptopmod.wrong_password"));
            return;
        }
        String next = in.getString("new");
        // New passwords are cut to 32 characters before storing. A 40-character input keeps its
        // first 32.
        if (next.length() > 32) next = next.substring(0, 32);
        OsData.setPassword(os, next);
        // An empty new password clears the password and also turns encryption off in the security
        // data.
        if (next.isEmpty()) SecurityData.setEncrypted(os, false); // no key, no encryption
        saveOs(os);
        menu.setUnlocked(true); // setting a password keeps you logged in
        message("password", true, Component.translatable(next.isEmpty()
                ? "os.laptopmod.password_removed" : "os.laptopmod.password_set"));
    }

    /**
     * Only keys present in the request are changed, so the client can send a single setting.
     */
    private void settings(CompoundTag in) {
        CompoundTag os = os();
        // The wallpaper index wraps into 0..5: -1 becomes 5 and 7 becomes 1.
        if (in.contains("wallpaper")) os.putInt("wallpaper", Math.floorMod(in.getInt("wallpaper"), 6));
        if (in.contains("lidSleep")) os.putBoolean("lidSleep", in.getBoolean("lidSleep"));
        saveOs(os);
    }

    // ---- mail ----------------------------------------------------------------

    private boolean requireOnline(String action) {
        if (menu.link().online()) return true;
        message(action, false, Component.translatable("os.laptopmod.offline"));
        return false;
    }

    private void mailList() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        // Each mail is copied into the reply, so the list sent out does not share tags with the
        // stored mailbox.
        for (CompoundTag m : OsWorldData.get(server).mailbox(player.getUUID())) list.add(m.copy());
        out.put("mail", list);
        reply("mail_list", out);
    }

    /**
     * The steps run in order: online check, clipping, recipient lookup, delivery, then the live
     * notification.
     */
    private void mailSend(CompoundTag in) {
        if (!requireOnline("mail_send")) return;

        // The recipient is trimmed. The subject is cut to 64 characters and the body to 2000
        // before the empty check, so a whitespace-only message is refused.
        String to = in.getString("to").trim();
        String subject = clip(in.getString("subject"), 64);
        String body = clip(in.getString("body"), 2000);
        if (to.isEmpty() || (subject.isBlank() && body.isBlank())) {
            message("mail_send", false, Component.translatable("os.laptopmod.mail.empty"));
            return;
        }

        java.util.UUID target = null;
        String targetName = to;
        // An online player is matched by name first, then the server's profile cache. Either way,
        // the canonical name replaces what was typed for the stored "toName".
        ServerPlayer online = server.getPlayerList().getPlayerByName(to);
        if (online != null) {
            target = online.getUUID();
            targetName = online.getGameProfile().getName();
        } else if (server.getProfileCache() != null) {
            java.util.Optional<com.mojang.authlib.GameProfile> profile = server.getProfileCache().get(to);
            if (profile.isPresent()) {
                target = profile.get().getId();
                targetName = profile.get().getName();
            }
        }
        // Names found neither online nor in the profile cache are refused and the typed name is
        // echoed back, so nothing is delivered to an unknown UUID.
        if (target == null) {
            message("mail_send", false, Component.translatable("os.laptopmod.mail.unknown", to));
            return;
        }

        CompoundTag mail = new CompoundTag();
        mail.putUUID("from", player.getUUID());
        mail.putString("fromName", player.getGameProfile().getName());
        mail.putString("toName", targetName);
        mail.putString("subject", subject);
        mail.putString("body", body);
        // Game time is split at 24000 ticks per day. A day time of 50000 stores day 2 and time
        // 2000.
        mail.putLong("day", level.getDayTime() / 24000L);
        mail.putLong("time", level.getDayTime() % 24000L);
        // The "face" flag records whether the sender's computer carries a webcam card.
        mail.putBoolean("face", OsData.hasCard(menu.cards(), ExpansionItem.Card.WEBCAM));
        OsWorldData.get(server).deliver(target, mail);

        // A recipient who is online also gets a chat message and a sound. Offline recipients only
        // see the mail in their mailbox.
        ServerPlayer recipient = server.getPlayerList().getPlayer(target);
        if (recipient != null) {
            recipient.sendSystemMessage(Component.translatable("message.laptopmod.mail.new",
                    player.getGameProfile().getName(), subject));
            recipient.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 1.8F);
        }
        message("mail_send", true, Component.translatable("os.laptopmod.mail.sent", targetName));
    }

    /**
     * Keeps the first max characters. Shorter strings are returned unchanged.
     */
    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    // ---- marketplace ---------------------------------------------------------

    private static CompoundTag itemTag(ItemStack s, HolderLookup.Provider registries) {
        // Saved at a count of one, so the tag describes an item type. shopMine relies on that,
        // comparing these tags' SNBT text to merge types.
        return (CompoundTag) s.copyWithCount(1).save(registries);
    }

    private ItemStack readItem(CompoundTag t) {
        // Unparsable or empty tags give ItemStack.EMPTY instead of an exception. Callers test
        // isEmpty to skip broken entries.
        return ItemStack.parse(registries(), t).orElse(ItemStack.EMPTY);
    }

    /**
     * Both sides are compared at count one after storage normalization, so stacks of any size with
     * the same item and components count. The sum is kept in a long and clamped to
     * Integer.MAX_VALUE.
     */
    private static int countIn(java.util.List<ItemStack> files, ItemStack item) {
        long n = 0;
        ItemStack want = LaptopStorage.normalize(item.copyWithCount(1));
        for (ItemStack s : files) {
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, want)) n += s.getCount();
        }
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Add or remove items in a file list, merging with matching stacks. */
    private static void change(java.util.List<ItemStack> files, ItemStack item, int amount) {
        ItemStack want = LaptopStorage.normalize(item.copyWithCount(1));
        for (int i = 0; i < files.size(); i++) {
            ItemStack s = files.get(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, want)) continue;
            if (amount >= 0) {
                s.grow(amount);
                return;
            }
            int take = Math.min(s.getCount(), -amount);
            s.shrink(take);
            if (s.isEmpty()) files.set(i, ItemStack.EMPTY);
            amount += take;
            if (amount == 0) return;
        }
        // With no match, a positive amount is appended as a new stack of the normalized item.
        if (amount > 0) files.add(want.copyWithCount(amount));
    }

    /**
     * Counts the main inventory and offhand only. Armor slots never pay or count toward a cost.
     */
    private static int countInventory(Inventory inv, java.util.function.Predicate<ItemStack> what) {
        int n = 0;
        for (ItemStack s : inv.items) if (what.test(s)) n += s.getCount();
        for (ItemStack s : inv.offhand) if (what.test(s)) n += s.getCount();
        return n;
    }

    /**
     * Takes from the main inventory first, then the offhand, stopping once the amount is covered.
     * For example, taking 5 from a 3-stack and then a 4-stack leaves 0 and 2.
     */
    private static void takeInventory(Inventory inv, java.util.function.Predicate<ItemStack> what, int amount) {
        for (java.util.List<ItemStack> list : java.util.List.of(inv.items, inv.offhand)) {
            for (ItemStack s : list) {
                if (amount <= 0) return;
                if (!what.test(s)) continue;
                int take = Math.min(amount, s.getCount());
                s.shrink(take);
                amount -= take;
            }
        }
        inv.setChanged();
    }

    /**
     * Hands items out in chunks of at most one max stack. For example, 150 of a 64-stack item
     * arrives as 64, 64 and 22.
     */
    private void give(ItemStack item, int amount) {
        while (amount > 0) {
            int n = Math.min(amount, item.getMaxStackSize());
            player.getInventory().placeItemBackInInventory(item.copyWithCount(n));
            amount -= n;
        }
    }

    /**
     * Returns null for an unknown dimension, an unloaded chunk or a block that is not a computer.
     * Registries are not changed here, so callers decide whether to forget the position.
     */
    private LaptopBlockEntity computerAt(GlobalPos g) {
        ServerLevel sl = server.getLevel(g.dimension());
        if (sl == null || !sl.isLoaded(g.pos())) return null; // stay silent rather than clean
        return sl.getBlockEntity(g.pos()) instanceof LaptopBlockEntity c ? c : null;
    }

    /**
     * Sends the live offer list and the buyer's free space, so the client can judge what fits
     * before buying.
     */
    private void marketList() {
        if (!requireOnline("market_list")) return;
        CompoundTag out = new CompoundTag();
        out.put("offers", marketOffers());
        out.putInt("free", freeSpace());
        reply("market_list", out);
    }

    /** The item a shop sells for, and how much. Current tag first—old entries only as fallback. */
    private Price priceOf(CompoundTag e) {
        ItemStack item = e.contains("priceItem")
                ? readItem(e.getCompound("priceItem")) : new ItemStack(Items.EMERALD);
        int amount = e.contains("price") ? e.getInt("price") : e.getInt("sell");
        return item.isEmpty() || amount <= 0 ? null : new Price(item.copyWithCount(1), amount);
    }

    /**
     * Uses the shop name stored in the computer's OS tag, or the computer item's display name when
     * that is blank.
     */
    private static String shopName(LaptopBlockEntity shop) {
        String name = OsData.get(shop.getComputer()).getString("shopName");
        return name.isBlank() ? shop.getComputer().getHoverName().getString() : name;
    }

    /** Every open shop, freshly on every request. Dead and empty entries are dropped on the spot. */
    private ListTag marketOffers() {
        OsWorldData data = OsWorldData.get(server);
        ListTag offers = new ListTag();
        var shops = new java.util.ArrayList<>(data.shops());
        for (GlobalPos g : shops) {
            ServerLevel sl = server.getLevel(g.dimension());
            // A missing dimension can never be reached again, so the shop is forgotten.
            if (sl == null) { data.forget(g); continue; }
            // An unloaded shop is skipped but stays registered, so it shows up again once its
            // chunk is loaded.
            if (!sl.isLoaded(g.pos())) continue; // not loaded, but still registered
            // A loaded position without a computer means the shop was removed, so the registration
            // is dropped.
            if (!(sl.getBlockEntity(g.pos()) instanceof LaptopBlockEntity shop)) { data.forget(g); continue; }

            CompoundTag os = OsData.get(shop.getComputer());
            ListTag entries = OsData.list(os, "shop");
            // A computer whose shop list is empty is no longer a shop, so it is dropped from the
            // registry.
            if (entries.isEmpty()) { data.forget(g); continue; }

            // A shop counts as open only while its computer runs and nobody is using it. Closed
            // shops are still listed but cannot sell.
            boolean open = shop.isRunning() && !shop.inUse();
            java.util.List<ItemStack> files = LaptopStorage.readStorage(shop.getComputer());
            for (int i = 0; i < entries.size() && offers.size() < MAX_OFFERS; i++) {
                CompoundTag e = entries.getCompound(i);
                ItemStack item = readItem(e.getCompound("item"));
                Price price = priceOf(e);
                if (item.isEmpty() || price == null) continue;

                // Lot sizes below one are read as one.
                int lot = Math.max(1, e.getInt("lot"));
                CompoundTag o = new CompoundTag();
                o.putString("dim", g.dimension().location().toString());
                o.putLong("shop", g.pos().asLong());
                // The index points into the raw entry list, including entries skipped as invalid.
                // tradeMarket looks up the same position, so skipped entries leave gaps in the
                // numbering rather than shifting it.
                o.putInt("index", i);
                o.put("item", e.getCompound("item").copy());
                o.putInt("lot", lot);
                o.put("priceItem", itemTag(price.item(), registries()));
                o.putInt("price", price.amount());
                // Stock is counted in whole lots: 70 items in lots of 16 gives 4.
                o.putInt("stock", countIn(files, item) / lot);
                o.putBoolean("open", open);
                o.putString("shopName", shopName(shop));
                o.putString("owner", OsData.ownerName(os));
                o.putBoolean("mine", player.getUUID().equals(OsData.owner(os)));
                offers.add(o);
            }
        }
        return offers;
    }

    /**
     * The room value is sent only when positive, which tells the client how many slots to clear.
     * After a successful trade the whole list is resent with the new stock.
     */
    private void marketTrade(CompoundTag in) {
        if (!requireOnline("market_trade")) return;
        Answer a = tradeMarket(in);
        CompoundTag out = new CompoundTag();
        out.putBoolean("ok", a.ok());
        out.putString("msg", Component.Serializer.toJson(a.msg(), registries()));
        if (a.room() > 0) out.putInt("room", a.room());
        reply("market_trade", out);
        if (a.ok()) marketList();
    }

    /**
     * The result of a market, store, DNS or villager action. Room is the number of slots the buyer
     * lacks and is 0 when room is not the problem.
     */
    private record Answer(boolean ok, Component msg, int room) {
        Answer(boolean ok, Component msg) {
            this(ok, msg, 0);
        }
    }

    /**
     * Both stacks are compared at count one after normalization. An empty first stack never
     * matches, so empty slots never count as payment.
     */
    private static boolean same(ItemStack a, ItemStack b) {
        return !a.isEmpty() && ItemStack.isSameItemSameComponents(
                LaptopStorage.normalize(a.copyWithCount(1)), LaptopStorage.normalize(b.copyWithCount(1)));
    }

    /** Add to laptop storage: piles where allowed, one slot each where not. */
    public static void addFiles(java.util.List<ItemStack> files, ItemStack item, int amount) {
        if (amount <= 0) return;
        if (LaptopStorage.piles(item)) {
            change(files, item, amount);
        } else {
            ItemStack one = LaptopStorage.normalize(item.copyWithCount(1));
            for (int i = 0; i < amount; i++) files.add(one.copy());
        }
    }

    /** Buys lots from a shop: the items move to the buyer's files, the price to the shop; payment comes from the files first, then the inventory. */
    private Answer tradeMarket(CompoundTag in) {
        // The shop is named by dimension id and packed block position, as produced by
        // marketOffers.
        GlobalPos g = GlobalPos.of(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(in.getString("dim"))), BlockPos.of(in.getLong("shop")));
        LaptopBlockEntity shop = computerAt(g);

        // The shop must be loaded and still registered. A computer whose shop list was emptied is
        // no longer a valid target, even if it is loaded.
        if (shop == null || !OsWorldData.get(server).shops().contains(g))
            return new Answer(false, Component.translatable("os.laptopmod.market.offline"));
        // Buying from the computer this menu runs on is refused.
        if (isThisComputer(g)) return new Answer(false, Component.translatable("os.laptopmod.market.own"));
        if (!shop.isRunning() || shop.inUse()) return new Answer(false, Component.translatable("os.laptopmod.market.busy"));

        ListTag entries = OsData.list(OsData.get(shop.getComputer()), "shop");
        int index = in.getInt("index");
        // The index is checked against the current entries, so an entry removed since the listing
        // is reported as gone.
        if (index < 0 || index >= entries.size())
            return new Answer(false, Component.translatable("os.laptopmod.market.gone"));

        CompoundTag e = entries.getCompound(index);
        ItemStack item = readItem(e.getCompound("item"));
        Price priceOf = priceOf(e);
        if (item.isEmpty() || priceOf == null)
            return new Answer(false, Component.translatable("os.laptopmod.market.gone"));

        int lot = Math.max(1, e.getInt("lot"));
        // For example, 0 requested lots becomes 1, and 5000 becomes 999.
        int lots = Math.max(1, Math.min(MAX_LOTS, in.getInt("lots")));
        // With a lot of 16, 3 lots and a price of 5, the buyer receives 48 items and pays 15 of
        // the price item.
        int items = lot * lots;
        int cost = priceOf.amount() * lots;
        ItemStack pay = priceOf.item();

        // the shop must have the stock
        java.util.List<ItemStack> shopFiles = new java.util.ArrayList<>(LaptopStorage.readStorage(shop.getComputer()));
        if (countIn(shopFiles, item) < items)
            return new Answer(false, Component.translatable("os.laptopmod.market.no_stock"));

        // Payment: the price item in the files is spent first, the rest must be
        // found in the inventory.
        java.util.function.Predicate<ItemStack> isPay = s -> same(s, pay);
        // Payment already in the buyer's files is used first. A cost of 15 with 10 in the files
        // takes 10 there and 5 from the inventory.
        int fromFiles = Math.min(cost, countIn(menu.fileTypes(), pay));
        int fromInventory = cost - fromFiles;
        if (countInventory(player.getInventory(), isPay) < fromInventory)
            return new Answer(false, Component.translatable("os.laptopmod.market.no_money", cost, pay.getHoverName()));

        // the buyer needs room for the items, minus what the payment from the files frees up
        int lacking = items - fromFiles - freeSpace();
        if (lacking > 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.6F, 0.7F);
            return new Answer(false, Component.translatable("os.laptopmod.market.no_room", items, lacking), lacking);
        }

        // The shop loses the items sold and gains the payment. Its used count after the trade must
        // not exceed its capacity.
        int shopCapacity = LaptopStorage.capacity(shop.parts());
        if (LaptopStorage.usedItems(shop.getComputer()) - items + cost > shopCapacity)
            return new Answer(false, Component.translatable("os.laptopmod.market.shop_full"));

        // The shop side is prepared on a copy and only written once the buyer's
        // side has been stored.
        change(shopFiles, item, -items);
        // Payment is added through addFiles, so a price item that does not pile takes one entry
        // per piece.
        addFiles(shopFiles, pay, cost);
        // Removes the EMPTY placeholders that change left behind before the size check and the
        // write.
        shopFiles.removeIf(ItemStack::isEmpty);
        if (shopFiles.size() > 32000)
            return new Answer(false, Component.translatable("os.laptopmod.market.shop_full"));

        // the buyer's files may still refuse the change
        boolean stored = menu.editFiles(files -> {
            if (fromFiles > 0) change(files, pay, -fromFiles);
            addFiles(files, item, items);
        });
        if (!stored)
            return new Answer(false, Component.translatable("os.laptopmod.market.no_room", items, items), items);

        // Only after the buyer's files are stored are the inventory payment taken and the shop's
        // storage written.
        if (fromInventory > 0) takeInventory(player.getInventory(), isPay, fromInventory);
        LaptopStorage.writeStorage(shop.getComputer(), shopFiles);
        shop.markComputerChanged();
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.5F, 1.2F);
        return new Answer(true, Component.translatable("os.laptopmod.market.bought", items, item.getHoverName(), cost, pay.getHoverName()));
    }

    /** The player's own server computer at a position, or null. */
    private LaptopBlockEntity ownServer(GlobalPos g) {
        LaptopBlockEntity c = computerAt(g);
        return c != null && c.isServer() && player.getUUID().equals(OsData.owner(OsData.get(c.getComputer()))) ? c : null;
    }

    /** Whether the position is the placed computer this menu belongs to. */
    private boolean isThisComputer(GlobalPos g) {
        return g.dimension() == level.dimension() && g.pos().equals(menu.placedPos());
    }

    /**
     * Builds the shop editor's data: up to 16 of the player's own server computers, each with its
     * entries and stored item types, plus a list of items usable as price.
     */
    private void shopMine() {
        if (!requireOnline("shop_mine")) return;
        CompoundTag out = new CompoundTag();
        ListTag servers = new ListTag();
        java.util.List<ItemStack> currencies = new java.util.ArrayList<>();
        currencies.add(new ItemStack(Items.EMERALD)); // a universal currency so you can post an offer even when broke
        // Walks a copy of the player's computer registry. Positions that are not loaded, not
        // servers or not owned by the player are skipped.
        for (GlobalPos g : new java.util.ArrayList<>(OsWorldData.get(server).computersOf(player.getUUID()))) {
            LaptopBlockEntity c = ownServer(g);
            if (c == null || servers.size() >= 16) continue;

            // the computer this menu runs on is read through the menu
            CompoundTag os = isThisComputer(g) ? os() : OsData.get(c.getComputer());
            CompoundTag s = new CompoundTag();
            s.putString("dim", g.dimension().location().toString());
            s.putLong("pos", g.pos().asLong());
            s.putString("name", c.getComputer().getHoverName().getString());
            s.putString("shopName", os.getString("shopName"));
            s.putBoolean("running", c.isRunning());

            // Entries are sent back in the form shopSave expects, with lot and price already
            // normalized.
            ListTag entries = new ListTag();
            for (net.minecraft.nbt.Tag t : OsData.list(os, "shop")) {
                CompoundTag e = (CompoundTag) t;
                Price price = priceOf(e);
                if (price == null) continue; // entries without a valid price are left out
                CompoundTag n = new CompoundTag();
                n.put("item", e.getCompound("item").copy());
                n.putInt("lot", Math.max(1, e.getInt("lot")));
                n.put("priceItem", itemTag(price.item(), registries()));
                n.putInt("price", price.amount());
                entries.add(n);
            }
            s.put("entries", entries);

            // the files are stacked into types, so that what the player picks is a type, not a heap
            java.util.List<ItemStack> stored = isThisComputer(g) ? menu.fileTypes() : LaptopStorage.readStorage(c.getComputer());
            java.util.Map<String, CompoundTag> seen = new java.util.LinkedHashMap<>();
            for (ItemStack f : stored) {
                if (f.isEmpty() || !LaptopStorage.storable(f)) continue;
                CompoundTag t = itemTag(f, registries());
                String key = t.toString(); // items with equal SNBT count as one type
                CompoundTag known = seen.get(key);
                if (known != null) {
                    known.putInt("count", known.getInt("count") + f.getCount());
                } else if (seen.size() < 300) {
                    CompoundTag ft = new CompoundTag();
                    ft.put("item", t);
                    ft.putInt("count", f.getCount());
                    seen.put(key, ft);
                    // Every new stored type also becomes a price option, up to 120 distinct items
                    // in total.
                    if (currencies.size() < 120 && currencies.stream().noneMatch(x -> same(x, f)))
                        currencies.add(f.copyWithCount(1));
                }
            }
            ListTag files = new ListTag();
            files.addAll(seen.values());
            s.put("files", files);

            servers.add(s);
        }
        // Items in the player's inventory and offhand are added as price options after the
        // servers' files, within the same 120 limit.
        for (var list : java.util.List.of(player.getInventory().items, player.getInventory().offhand))
            for (ItemStack f : list)
                if (!f.isEmpty() && currencies.size() < 120 && currencies.stream().noneMatch(x -> same(x, f)))
                    currencies.add(f.copyWithCount(1));
        ListTag cur = new ListTag();
        for (ItemStack c : currencies) cur.add(itemTag(c, registries()));
        out.put("servers", servers);
        out.put("currencies", cur);
        reply("shop_mine", out);
    }

    /**
     * Replaces a server's shop list and name with a cleaned version of the request, then updates
     * the shop registry.
     */
    private void shopSave(CompoundTag in) {
        if (!requireOnline("shop_save")) return;
        GlobalPos g = GlobalPos.of(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(in.getString("dim"))), BlockPos.of(in.getLong("pos")));
        // Only the requester's own server computer can be edited.
        LaptopBlockEntity c = ownServer(g);
        if (c == null) {
            message("shop_save", false, Component.translatable("os.laptopmod.shop.no_server"));
            return;
        }
        boolean self = isThisComputer(g);
        // another server that is currently in use cannot be edited
        if (!self && c.inUse()) {
            message("shop_save", false, Component.translatable("os.laptopmod.shop.in_use"));
            return;
        }

        // Cleaning rules: entries whose item is empty or not storable are dropped, and an empty
        // price item becomes emerald. Lot and price are clamped into 1..MAX_AMOUNT, and no more
        // than 32 entries are kept.
        ListTag clean = new ListTag();
        for (net.minecraft.nbt.Tag t : in.getList("entries", 10)) {
            CompoundTag e = (CompoundTag) t;
            ItemStack item = readItem(e.getCompound("item"));
            ItemStack pay = readItem(e.getCompound("priceItem"));
            if (item.isEmpty() || !LaptopStorage.storable(item)) continue;
            if (pay.isEmpty()) pay = new ItemStack(Items.EMERALD); // emerald is the default price item
            CompoundTag n = new CompoundTag();
            n.put("item", itemTag(item, registries()));
            n.putInt("lot", Math.max(1, Math.min(MAX_AMOUNT, e.getInt("lot"))));
            n.put("priceItem", itemTag(pay, registries()));
            n.putInt("price", Math.max(1, Math.min(MAX_AMOUNT, e.getInt("price"))));
            clean.add(n);
            if (clean.size() >= 32) break;
        }

        // This computer is saved through saveOs so the menu is notified. Another server is written
        // onto its stack and marked changed.
        CompoundTag os = self ? os() : OsData.get(c.getComputer());
        os.put("shop", clean);
        // The name is trimmed and cut to 32 characters. An empty result removes the key, so
        // shopName falls back to the item name.
        String name = clip(in.getString("shopName").trim(), 32);
        if (name.isEmpty()) os.remove("shopName");
        else os.putString("shopName", name);
        if (self) saveOs(os);
        else {
            OsData.set(c.getComputer(), os);
            c.markComputerChanged();
        }
        // the shop stays registered only while it has entries
        OsWorldData.get(server).setShop(c.getLevel(), g.pos(), !clean.isEmpty());
        message("shop_save", true, Component.translatable(clean.isEmpty()
                ? "os.laptopmod.shop.closed" : "os.laptopmod.shop.saved", clean.size()));
        shopMine(); // push the new state to the player straight away
    }

    // ---- villagers in the server network ---------------------------------------

    /** Villager markets on this computer's cable network. */
    private java.util.List<VillagerMarketBlock.Entity> villagerMarkets() {
        java.util.List<VillagerMarketBlock.Entity> out = new java.util.ArrayList<>();
        if (menu.placedPos() == null) return out; // laptop in the inventory is not wired in
        DeviceNet.walk(level, menu.placedPos(), p -> {
            if (level.getBlockEntity(p) instanceof VillagerMarketBlock.Entity m) out.add(m);
        }, pos -> { });
        return out;
    }

    /** The union of all villagers near all online markets. Radii overlap, so it is deduplicated by uuid. */
    private java.util.Map<java.util.UUID, net.minecraft.world.entity.npc.AbstractVillager> networkVillagers(
            java.util.Map<java.util.UUID, BlockPos> marketOf) {
        java.util.Map<java.util.UUID, net.minecraft.world.entity.npc.AbstractVillager> out = new java.util.LinkedHashMap<>();
        for (VillagerMarketBlock.Entity m : villagerMarkets()) {
            if (!m.online()) continue;
            for (var v : m.traders(level)) {
                // The limit is checked before each add, so the map ends with at most 100 villagers
                // even if more markets follow.
                if (out.size() >= 100) return out; // at most 100 villagers
                if (out.putIfAbsent(v.getUUID(), v) == null)
                    marketOf.put(v.getUUID(), m.getBlockPos());
            }
        }
        return out;
    }

    /**
     * Sends the villagers with their market positions, counts of all and online markets, whether
     * the computer is cabled, and the emeralds in the inventory.
     */
    private void villagerList() {
        java.util.Map<java.util.UUID, BlockPos> marketOf = new java.util.HashMap<>();
        java.util.Map<java.util.UUID, net.minecraft.world.entity.npc.AbstractVillager> villagers = networkVillagers(marketOf);
        java.util.List<VillagerMarketBlock.Entity> markets = villagerMarkets();
        CompoundTag out = new CompoundTag();
        out.put("villagers", VillagerTrading.list(player, villagers, marketOf));
        out.putInt("markets", markets.size());
        out.putInt("online", (int) markets.stream().filter(VillagerMarketBlock.Entity::online).count());
        out.putBoolean("cabled", menu.placedPos() != null); // markets are only found over the cable
        out.putInt("emeralds", countInventory(player.getInventory(), s -> s.is(Items.EMERALD)));
        reply("villager_list", out);
    }

    /**
     * The network's villagers are rebuilt for each trade, so one that walked out of range or whose
     * market went offline is refused.
     */
    private Answer tradeVillager(java.util.UUID id, int index, int times) {
        var v = networkVillagers(new java.util.HashMap<>()).get(id);
        // the villager must still be reachable through an online market
        if (v == null) return new Answer(false, Component.translatable("os.laptopmod.villagers.gone"));
        var r = VillagerTrading.trade(player, v, index, times);
        return new Answer(r.ok(), r.message());
    }

    /**
     * A request without a UUID is answered as a vanished villager. The list is resent either way.
     */
    private void villagerTrade(CompoundTag in) {
        Answer a = in.hasUUID("id")
                ? tradeVillager(in.getUUID("id"), in.getInt("index"), in.getInt("times"))
                : new Answer(false, Component.translatable("os.laptopmod.villagers.gone"));
        message("villager_trade", a.ok(), a.msg());
        villagerList(); // push the new state
    }

    // ---- console (text commands) ---------------------------------------------

    private final java.util.List<Component> lines = new java.util.ArrayList<>();

    private void say(Component c) {
        lines.add(c);
    }

    private void say(String key, Object... args) {
        lines.add(Component.translatable("os.laptopmod.console." + key, args));
    }

    /**
     * Failures are copied before styling, so a shared component passed in is not recoloured.
     */
    private void fail(Component c) {
        lines.add(c.copy().withStyle(net.minecraft.ChatFormatting.RED));
    }

    private void fail(String key, Object... args) {
        fail(Component.translatable("os.laptopmod.console." + key, args));
    }

    /**
     * Successful answers print green and failed ones red.
     */
    private void answer(Answer a) {
        if (a.ok()) say(a.msg().copy().withStyle(net.minecraft.ChatFormatting.GREEN));
        else fail(a.msg());
    }

    /**
     * The line is trimmed, cut to 200 characters and split on whitespace. The first word,
     * lowercased, is the command, and the whole array, with the command at index 0, is passed on.
     */
    private void consoleExec(CompoundTag in) {
        String line = clip(in.getString("line").trim(), 200);
        String[] a = line.isEmpty() ? new String[0] : line.split("\\s+");
        if (a.length > 0) {
            try {
                // A bad number in any argument throws NumberFormatException from parseInt and ends
                // as one "number" failure line. Lines printed before the throw are kept.
                console(a[0].toLowerCase(java.util.Locale.ROOT), a);
            } catch (NumberFormatException e) {
                fail("number");
            }
        }
        // The reply is sent even for an empty line, as an empty list.
        ListTag list = new ListTag();
        for (Component c : lines) list.add(StringTag.valueOf(Component.Serializer.toJson(c, registries())));
        CompoundTag out = new CompoundTag();
        out.put("lines", list);
        reply("console_exec", out);
    }

    /**
     * The order here is the order help prints. Each name needs a help translation key under
     * os.laptopmod.console.help.
     */
    public static final java.util.List<String> CONSOLE_COMMANDS = java.util.List.of("help", "whoami", "time",
            "sysinfo", "ls", "energy", "net", "ping", "ip", "tracert", "dns", "sec", "firewall", "encrypt",
            "av", "logs", "probe", "hack", "dc", "quote", "buy", "sell", "orders", "cancel", "portfolio",
            "deliver", "deposit", "mine", "wallet", "news", "apps", "install", "remove", "market",
            "villagers", "trade", "servers", "redstone", "mail", "echo", "clear", "history", "exit");

    /**
     * Each case prints through say or fail into the shared line buffer. Security and exchange
     * commands get the same buffer to write into.
     */
    private void console(String cmd, String[] a) {
        switch (cmd) {
            case "help" -> {
                say("help.header");
                for (String c : CONSOLE_COMMANDS) say(Component.literal("  " + c + " ")
                        .withStyle(net.minecraft.ChatFormatting.AQUA)
                        .append(Component.translatable("os.laptopmod.console.help." + c)
                                .withStyle(net.minecraft.ChatFormatting.GRAY)));
            }
            case "whoami" -> say("whoami", player.getGameProfile().getName(),
                    menu.computerStack().getHoverName(), menu.kind().id);
            case "time" -> {
                long t = level.getDayTime();
                // Day time 0 is taken as 06:00. t = 18000 gives 18 + 6 = 24, which wraps to hour
                // 0.
                long hours = (t % 24000 / 1000 + 6) % 24;
                // Minutes scale the remaining ticks of the hour: 500 ticks gives 30 minutes. The
                // day number starts at 1.
                long minutes = t % 1000 * 60 / 1000;
                say("time", t / 24000 + 1, String.format(java.util.Locale.ROOT, "%02d:%02d", hours, minutes));
            }
            case "sysinfo" -> {
                say("sysinfo.storage", menu.usedItems(), menu.capacity(), freeSpace());
                say("sysinfo.parts", menu.cpuLimit(), menu.ramLimit(), menu.bootTotal());
                say("sysinfo.apps", AppCatalog.installed(os()).size(), menu.appSpace());
            }
            case "ls" -> {
                // The file list is copied before sorting, so the menu's own list is left as is.
                // Only the first 30 entries are printed.
                java.util.List<ItemStack> files = new java.util.ArrayList<>(menu.fileTypes());
                files.sort(LaptopStorage.BY_COUNT);
                if (files.isEmpty()) say("ls.empty");
                for (int i = 0; i < files.size() && i < 30; i++) {
                    ItemStack f = files.get(i);
                    say(Component.literal(String.format(java.util.Locale.ROOT, "%6d  ", f.getCount()))
                            .append(f.getHoverName()));
                }
                if (files.size() > 30) say("ls.more", files.size() - 30);
                say("ls.total", files.size(), menu.usedItems(), menu.capacity());
            }
            case "energy" -> {
                BlockPos start = energySource();
                if (start == null) { fail("energy.none"); return; }
                PowerStats st = PowerStats.of(level, start);
                // A zero capacity reports 0 percent instead of dividing by zero.
                int percent = st.capacity <= 0 ? 0 : (int) (st.stored * 100 / st.capacity);
                say("energy.stored", percent, st.stored, st.capacity, st.upsUnits);
                say("energy.made", st.made, st.producers());
                say("energy.used", st.watts, st.running, st.computers, st.chargeRate);
                // For example, made 100, charge rate 30 and watts 400 give 100 - 30 - 20 = 50,
                // which prints green as "+50".
                long balance = st.made - st.chargeRate - st.watts / 20;
                say(Component.translatable("os.laptopmod.console.energy.balance",
                        (balance >= 0 ? "+" : "") + balance).withStyle(balance >= 0
                        ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.RED));
            }
            case "net" -> {
                NetLink link = menu.link();
                if (!link.online()) { fail(Component.translatable("os.laptopmod.offline")); return; }
                say(link.wired() ? "net.wired" : "net.wifi", link.signal(), link.mbps());
                // A router with negative days left is reported as a modem. Otherwise the router's
                // position and remaining days are printed.
                if (link.router() != null && link.daysLeft() < 0) {
                    say("net.modem", link.router().getX(), link.router().getY(), link.router().getZ());
                } else if (link.router() != null) {
                    say("net.router", link.router().getX(), link.router().getY(), link.router().getZ(), link.daysLeft());
                }
                if (menu.placedPos() != null) say(DeviceNet.isPrivate(level, menu.placedPos())
                        ? "net.private" : "net.public");
            }
            // With no argument, ping targets the router.
            case "ping" -> ping(a.length > 1 ? a[1] : "router");
            case "ip" -> {
                say("ip.address", myIp(), myVlan(), NetAddress.gateway(myVlan()));
                Backbone.Route r = myRoute();
                if (r != null) say("ip.route",
                        Component.translatable("os.laptopmod.network.source." + r.kind().name().toLowerCase(java.util.Locale.ROOT)),
                        r.hops().size(), r.mbps(), r.latencyMs());
                else if (menu.link().online()) say("ip.wifi");
            }
            case "tracert" -> tracert();
            case "dns" -> consoleDns(a);
            // Kinds that do not use the store print the whole catalog as installed. Store kinds
            // print their installed apps and the rest with sizes.
            case "apps" -> {
                java.util.List<String> installed = AppCatalog.installed(os());
                if (!AppCatalog.usesStore(menu.kind())) {
                    say("apps.installed", String.join(", ", AppCatalog.STORE.keySet()));
                    return;
                }
                say("apps.installed", installed.isEmpty() ? "-" : String.join(", ", installed));
                java.util.List<String> more = new java.util.ArrayList<>();
                for (String app : AppCatalog.STORE.keySet())
                    if (!installed.contains(app)) more.add(app + "(" + AppCatalog.size(app) + ")");
                say("apps.store", more.isEmpty() ? "-" : String.join(", ", more));
            }
            // Reuses the store's install and uninstall. storeList also pushes the new state to the
            // store screen.
            case "install", "remove" -> {
                if (a.length < 2) { fail("usage", cmd + " <app>"); return; }
                String app = a[1].toLowerCase(java.util.Locale.ROOT);
                Answer r = cmd.equals("install") ? install(app) : uninstall(app);
                if (r == null) fail(cmd.equals("install") ? "install.cannot" : "remove.cannot", app);
                else answer(r);
                storeList();
            }
            case "market" -> consoleMarket(a);
            case "villagers" -> consoleVillagers(a);
            // Villager numbers are 1-based, in the same order the villagers command lists. The
            // offer number is passed on as-is, and times defaults to 1.
            case "trade" -> {
                if (a.length < 3) { fail("usage", "trade <villager#> <offer#> [times]"); return; }
                var list = new java.util.ArrayList<>(networkVillagers(new java.util.HashMap<>()).values());
                int v = Integer.parseInt(a[1]) - 1, o = Integer.parseInt(a[2]) - 1;
                if (v < 0 || v >= list.size()) { fail("villagers.no_such", a[1]); return; }
                answer(tradeVillager(list.get(v).getUUID(), o, a.length > 3 ? Integer.parseInt(a[3]) : 1));
            }
            case "servers" -> say("servers", networkServers());
            case "redstone" -> consoleRedstone(a);
            case "mail" -> {
                java.util.List<CompoundTag> box = OsWorldData.get(server).mailbox(player.getUUID());
                say("mail.count", box.size(), OsWorldData.get(server).unread(player.getUUID()));
                // Reads the mailbox from its end backwards and prints at most 8 lines.
                for (int i = box.size() - 1, n = 0; i >= 0 && n < 8; i--, n++) {
                    CompoundTag m = box.get(i);
                    say(Component.literal("  " + m.getString("fromName") + ": ")
                            .withStyle(net.minecraft.ChatFormatting.AQUA)
                            .append(Component.literal(m.getString("subject"))
                                    .withStyle(net.minecraft.ChatFormatting.WHITE)));
                }
            }
            case "echo" -> say(Component.literal(String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length))));
            // These commands append their output to the same line buffer.
            case "sec", "firewall", "encrypt", "av", "logs", "probe", "hack" ->
                    SecurityOs.console(menu, player, cmd, a, lines);
            case "dc" -> consoleDc(a);
            case "quote", "buy", "sell", "orders", "cancel", "portfolio", "deliver", "deposit", "mine", "wallet", "news" ->
                    ExchangeOs.console(menu, player, cmd, a, lines);
            // These produce no server output. Any effect they have is handled outside this method.
            case "clear", "history", "exit" -> { }
            default -> fail("unknown", cmd);
        }
    }

    // ---- network: ping, tracert, dns ------------------------------------------

    /** The VLAN of this computer; 1 when it is not placed. */
    private int myVlan() {
        BlockPos p = menu.placedPos();
        return p == null ? 1 : Backbone.vlan(level, p);
    }

    /**
     * Unplaced computers get a wifi address derived from the player's UUID. Placed ones get an
     * address derived from their position and VLAN.
     */
    private String myIp() {
        BlockPos p = menu.placedPos();
        return p == null ? NetAddress.wifi(player.getUUID()) : NetAddress.ip(p, myVlan());
    }

    /** The backbone route of this computer, or null when it is not placed or offline. */
    @Nullable
    private Backbone.Route myRoute() {
        BlockPos p = menu.placedPos();
        return p == null || !menu.link().online() ? null : Backbone.route(level, p);
    }

    /** Latency of this computer's connection in ms, -1 when offline. */
    private int latency() {
        NetLink link = menu.link();
        if (!link.online()) return -1;
        Backbone.Route r = myRoute();
        if (r != null) return r.latencyMs();
        return link.wired() ? 21 : 24 + (4 - link.signal()) * 12;
    }

    /** Pings the router, a LAN address or a DNS name with four replies. */
    private void ping(String host) {
        host = host.toLowerCase(java.util.Locale.ROOT);
        NetLink link = menu.link();
        if (host.equals("router") || host.equals("gateway") || host.equals(NetAddress.gateway(myVlan()))) {
            if (!link.online() || link.router() == null) { fail(Component.translatable("os.laptopmod.offline")); return; }
            // Reply time shrinks with bandwidth. At 100 Mbps the base is 20 and replies fall
            // between 20 and 30. A reported bandwidth of 0 is treated as 1.
            int base = Math.max(1, 2000 / Math.max(1, link.mbps()));
            for (int i = 0; i < 4; i++)
                say("ping.reply", host, base + level.random.nextInt(base / 2 + 1));
            return;
        }
        // A raw IP is matched by computing each LAN computer's address. It is not resolved through
        // DNS.
        if (NetAddress.isIp(host)) {
            BlockPos me = menu.placedPos();
            if (me != null) for (LaptopBlockEntity c : Backbone.lan(level, me)) {
                if (!NetAddress.ip(c.getBlockPos(), Backbone.vlan(level, c.getBlockPos())).equals(host)) continue;
                // A powered-off computer stops the search and falls through to "unreachable".
                if (!c.isRunning()) break; // unreachable
                if (SecurityOs.filtered(level, c.getBlockPos(), me)) {
                    fail("ping.timeout", host); // a blocked host looks dead
                    return;
                }
                // Hosts on the same segment answer in 1 or 2 ms.
                for (int i = 0; i < 4; i++)
                    say("ping.reply", host, 1 + level.random.nextInt(2)); // same segment: no jumps
                return;
            }
            fail("ping.unreachable", host);
            return;
        }
        // other hosts are resolved through DNS
        if (!link.online()) { fail(Component.translatable("os.laptopmod.offline")); return; }
        DnsData.Entry e = DnsData.get(server).find(host);
        if (e == null) { fail("dns.unknown", host); return; }
        LaptopBlockEntity target = dnsTarget(e);
        if (target == null) { fail("ping.unreachable", host); return; }
        String ip = NetAddress.ip(e.pos(), Backbone.vlan(target.getLevel(), e.pos()));
        say("ping.resolved", host, ip);
        // When the target is in another dimension, no source position is given to the firewall
        // check.
        if (SecurityOs.filtered(target.getLevel(), e.pos(),
                target.getLevel() == level ? menu.placedPos() : null)) {
            fail("ping.timeout", ip);
            return;
        }
        // DNS hosts add 20 ms to this computer's own latency, with jitter up to a quarter of that
        // total.
        int base = latency() + 20;
        for (int i = 0; i < 4; i++)
            say("ping.reply", ip, base + level.random.nextInt(Math.max(1, base / 4)));
    }

    @Nullable
    private LaptopBlockEntity dnsTarget(DnsData.Entry e) {
        ServerLevel sl = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(e.dim())));
        if (sl == null || !sl.isLoaded(e.pos())) return null;
        return sl.getBlockEntity(e.pos()) instanceof LaptopBlockEntity c && c.isRunning() ? c : null;
    }

    /**
     * Without a backbone route, one hop to the router is printed, with "?" when no router is
     * known. With a route, every hop is printed with cumulative time.
     */
    private void tracert() {
        NetLink link = menu.link();
        if (!link.online()) { fail(Component.translatable("os.laptopmod.offline")); return; }
        Backbone.Route r = myRoute();
        if (r == null) {
            // without a backbone route there is a single hop to the router
            BlockPos p = link.router();
            say("tracert.hop", 1, Component.translatable(link.wired()
                    ? "os.laptopmod.network.via.copper" : "os.laptopmod.network.via.wifi"),
                    p == null ? Component.literal("?") : Backbone.name(level, p),
                    p == null ? "" : p.getX() + " " + p.getY() + " " + p.getZ(), latency());
            return;
        }
        int ms = 0;
        for (int i = 0; i < r.hops().size(); i++) {
            Backbone.Hop h = r.hops().get(i);
            // Radio hops add 5 ms and all other links 1. Copper, radio, copper prints 1, 6 and 7
            // ms.
            ms += h.via().equals("radio") ? 5 : 1;
            say("tracert.hop", i + 1, Component.translatable("os.laptopmod.network.via." + h.via()),
                    h.name(), h.pos().getX() + " " + h.pos().getY() + " " + h.pos().getZ(), ms);
        }
        say("tracert.done", r.latencyMs(), r.mbps());
    }

    /**
     * With no argument it lists up to 15 entries. "add" and "del" followed by a name change
     * entries, and any other word is looked up as a name.
     */
    private void consoleDns(String[] a) {
        DnsData dns = DnsData.get(server);
        if (a.length < 2) {
            java.util.List<DnsData.Entry> all = dns.all();
            if (all.isEmpty()) say("dns.empty");
            for (int i = 0; i < all.size() && i < 15; i++) {
                DnsData.Entry e = all.get(i);
                say(Component.literal("  " + e.name() + " ").withStyle(net.minecraft.ChatFormatting.AQUA)
                        .append(Component.translatable("os.laptopmod.console.dns.entry",
                                e.ownerName(), e.pos().getX(), e.pos().getY(), e.pos().getZ())
                                .withStyle(net.minecraft.ChatFormatting.GRAY)));
            }
            if (all.size() > 15) say("ls.more", all.size() - 15);
            return;
        }
        String sub = a[1].toLowerCase(java.util.Locale.ROOT);
        if ((sub.equals("add") || sub.equals("del")) && a.length > 2) {
            answer(sub.equals("add") ? dnsAdd(a[2]) : dnsDel(a[2]));
            return;
        }
        DnsData.Entry e = dns.find(sub);
        if (e == null) { fail("dns.unknown", sub); return; }
        LaptopBlockEntity target = dnsTarget(e);
        say("dns.lookup", e.name(), target == null ? "-"
                : NetAddress.ip(e.pos(), Backbone.vlan(target.getLevel(), e.pos())),
                e.ownerName(), Component.translatable(target == null
                ? "os.laptopmod.console.off" : "os.laptopmod.console.on"));
    }

    /**
     * The name is cleaned before validation. The checks run in order: placed, online, valid, not
     * owned by someone else, and under the limit.
     */
    private Answer dnsAdd(String raw) {
        String name = DnsData.clean(raw);
        BlockPos at = menu.placedPos();
        if (at == null) return new Answer(false, Component.translatable("os.laptopmod.console.dns.not_placed"));
        if (!menu.link().online()) return new Answer(false, Component.translatable("os.laptopmod.offline"));
        if (!DnsData.valid(name)) return new Answer(false, Component.translatable("os.laptopmod.console.dns.bad_name", name));
        DnsData dns = DnsData.get(server);
        DnsData.Entry old = dns.find(name);
        // An existing entry of the same player is repointed to this computer. That does not count
        // against the limit of 5.
        if (old != null && !old.owner().equals(player.getUUID()))
            return new Answer(false, Component.translatable("os.laptopmod.console.dns.taken", name, old.ownerName()));
        if (old == null && dns.count(player.getUUID()) >= 5)
            return new Answer(false, Component.translatable("os.laptopmod.console.dns.limit", 5));
        dns.put(new DnsData.Entry(name, level.dimension().location().toString(), at.immutable(),
                player.getUUID(), player.getGameProfile().getName()));
        return new Answer(true, Component.translatable("os.laptopmod.console.dns.added", name, myIp()));
    }

    /**
     * Only the owner of a name can delete it. Unknown names are reported with the cleaned
     * spelling.
     */
    private Answer dnsDel(String raw) {
        String name = DnsData.clean(raw);
        DnsData dns = DnsData.get(server);
        DnsData.Entry e = dns.find(name);
        if (e == null) return new Answer(false, Component.translatable("os.laptopmod.console.dns.unknown", name));
        if (!e.owner().equals(player.getUUID()))
            return new Answer(false, Component.translatable("os.laptopmod.console.dns.not_yours", name));
        dns.remove(name);
        return new Answer(true, Component.translatable("os.laptopmod.console.dns.removed", name));
    }

    // ---- network app: address, route, DNS register ----------------------------

    /** Open-time snapshot and the answer to a DNS request. The directory is readable by everyone. */
    private void networkInfo(@Nullable Answer a) {
        CompoundTag out = new CompoundTag();
        NetLink link = menu.link();
        out.putString("ip", myIp());
        out.putInt("vlan", myVlan());
        out.putString("gateway", NetAddress.gateway(myVlan()));
        out.putBoolean("online", link.online());
        out.putBoolean("wired", link.wired());
        out.putInt("signal", link.signal());
        out.putInt("mbps", link.mbps());
        out.putInt("latency", latency());
        out.putBoolean("placed", menu.placedPos() != null);
        Backbone.Route r = myRoute();
        out.putString("source", r != null ? r.kind().name().toLowerCase(java.util.Locale.ROOT)
                : link.online() ? (link.daysLeft() < 0 ? "modem"
                        : link.wired() ? "router" : "wifi") : "");
        out.putLong("days", r != null ? r.daysLeft() : link.daysLeft());
        ListTag hops = new ListTag();
        if (r != null) for (Backbone.Hop h : r.hops()) {
            CompoundTag t = new CompoundTag();
            t.putString("name", Component.Serializer.toJson(h.name(), registries()));
            t.putLong("pos", h.pos().asLong());
            t.putString("via", h.via());
            hops.add(t);
        }
        out.put("hops", hops);
        ListTag dns = new ListTag();
        for (DnsData.Entry e : DnsData.get(server).all()) {
            CompoundTag t = new CompoundTag();
            t.putString("name", e.name());
            t.putString("owner", e.ownerName());
            t.putBoolean("mine", e.owner().equals(player.getUUID()));
            t.putLong("pos", e.pos().asLong());
            dns.add(t);
        }
        out.put("dns", dns);
        if (a != null) {
            out.putBoolean("ok", a.ok());
            out.putString("msg", Component.Serializer.toJson(a.msg(), registries()));
        }
        reply("network_info", out);
    }

    // ---- datacenter panel ------------------------------------------------------

    /** The controllers in reach and those in the own cable network—each block no more than once. */
    private java.util.List<DcBlock.ControllerEntity> datacenters() {
        java.util.Map<BlockPos, DcBlock.ControllerEntity> out = new java.util.LinkedHashMap<>();
        for (DcBlock.ControllerEntity c : DeviceNet.around(level, menu.origin(), DEVICE_RANGE,
                DcBlock.ControllerEntity.class)) {
            if (c.getBlockPos().distSqr(menu.origin()) <= (double) (DEVICE_RANGE * DEVICE_RANGE))
                out.put(c.getBlockPos().immutable(), c);
        }
        if (menu.placedPos() != null) {
            DeviceNet.walk(level, menu.placedPos(), p -> {
                if (level.getBlockEntity(p) instanceof DcBlock.ControllerEntity c)
                    out.putIfAbsent(p.immutable(), c);
            }, pos -> { });
        }
        java.util.List<DcBlock.ControllerEntity> list = new java.util.ArrayList<>(out.values());
        list.sort(java.util.Comparator.comparingDouble(c -> c.getBlockPos().distSqr(menu.origin())));
        return list;
    }

    /**
     * Serializes one controller's state for the panel. "mine" tells the client whether this player
     * may switch its mode.
     */
    private CompoundTag dcTag(DcBlock.ControllerEntity c) {
        CompoundTag t = new CompoundTag();
        t.putString("name", Component.Serializer.toJson(c.displayName(), registries()));
        t.putLong("pos", c.getBlockPos().asLong());
        t.putBoolean("powered", c.powered());
        t.putBoolean("online", c.online());
        t.putInt("servers", c.servers());
        t.putInt("running", c.running());
        t.putInt("coolers", c.coolers());
        t.putInt("racks", c.racks());
        t.putLong("compute", c.compute());
        t.putInt("coolPool", c.coolPool());
        t.putInt("coolUsed", c.coolUsed());
        t.putInt("coolEff", c.coolEff());
        t.putLong("income", c.incomePerDay());
        t.putString("owner", c.ownerName());
        t.putBoolean("mining", c.mining());
        t.putLong("hash", c.hashRate());
        t.putBoolean("mine", c.ownedBy(player.getUUID()));
        return t;
    }

    /**
     * The mode changes only for a listed controller at that position owned by the player.
     * Otherwise nothing happens, and the panel is resent either way.
     */
    private void datacenterMode(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        for (DcBlock.ControllerEntity c : datacenters())
            if (c.getBlockPos().equals(pos) && c.ownedBy(player.getUUID()))
                c.setMining(in.getBoolean("mine"));
        datacenterInfo();
    }

    private void datacenterInfo() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (DcBlock.ControllerEntity c : datacenters()) list.add(dcTag(c));
        out.put("controllers", list);
        reply("dc_info", out);
    }

    /**
     * With "mine on" or "mine off", every owned controller in the list is switched at once and the
     * count is printed. Without arguments, each controller's status is printed.
     */
    private void consoleDc(String[] a) {
        java.util.List<DcBlock.ControllerEntity> list = datacenters();
        if (list.isEmpty()) { fail("dc.none"); return; }
        if (a.length >= 2 && a[1].equalsIgnoreCase("mine")) {
            if (a.length < 3 || (!a[2].equalsIgnoreCase("on") && !a[2].equalsIgnoreCase("off"))) {
                fail(Component.translatable("os.laptopmod.console.usage", "dc mine on|off"));
                return;
            }
            boolean on = a[2].equalsIgnoreCase("on");
            int n = 0;
            for (DcBlock.ControllerEntity c : list) {
                if (!c.ownedBy(player.getUUID())) continue;
                c.setMining(on);
                n++;
            }
            if (n == 0) fail("dc.not_owner");
            else say(on ? "dc.mine_on" : "dc.mine_off", n);
            return;
        }
        for (DcBlock.ControllerEntity c : list) {
            say(Component.empty().append(c.displayName().copy().withStyle(net.minecraft.ChatFormatting.AQUA))
                    .append(" ").append(Component.translatable(c.powered()
                    ? "os.laptopmod.console.on" : "os.laptopmod.console.off")
                    .withStyle(c.powered() ? net.minecraft.ChatFormatting.GREEN
                            : net.minecraft.ChatFormatting.GRAY)));
            say("dc.servers", c.running(), c.servers(), c.racks());
            say("dc.cooling", c.coolUsed(), c.coolPool(), c.coolers());
            say("dc.aisle", c.coolEff());
            if (!c.online()) say("dc.offline");
            else if (c.mining()) say("dc.mining", c.hashRate());
            else say("dc.income", Money.format(c.incomePerDay()));
        }
    }

    // ---- redstone switches ----------------------------------------------------

    private void consoleRedstone(String[] a) {
        java.util.List<java.util.Map.Entry<BlockPos, NamedDeviceEntity>> list = new java.util.ArrayList<>(controllers().entrySet());
        if (a.length < 2) {
            if (list.isEmpty()) say("redstone.none");
            for (int i = 0; i < list.size(); i++) {
                boolean on = list.get(i).getValue().getBlockState().getValue(RedstoneControllerBlock.POWERED);
                say(Component.literal("#" + (i + 1) + " ").withStyle(net.minecraft.ChatFormatting.AQUA)
                        .append(list.get(i).getValue().displayName()).append(" ")
                        .append(Component.translatable(on ? "os.laptopmod.console.on" : "os.laptopmod.console.off")
                                .withStyle(on ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY)));
            }
            return;
        }
        int i = Integer.parseInt(a[1]) - 1;
        if (i < 0 || i >= list.size()) { fail("redstone.no_such", a[1]); return; }
        boolean now = list.get(i).getValue().getBlockState().getValue(RedstoneControllerBlock.POWERED);
        // A third argument of "on" or "1" turns the switch on and anything else off. Without it,
        // the current state is toggled.
        boolean on = a.length > 2 ? a[2].equalsIgnoreCase("on") || a[2].equals("1") : !now;
        RedstoneControllerBlock.set(level, list.get(i).getKey(), on);
        say(Component.translatable("os.laptopmod.console.redstone.set", list.get(i).getValue().displayName(),
                Component.translatable(on ? "os.laptopmod.console.on" : "os.laptopmod.console.off")));
    }

    /**
     * The offers are rebuilt on every call, so numbers from an earlier listing point at the same
     * offer only while the shops stay unchanged.
     */
    private void consoleMarket(String[] a) {
        if (!menu.link().online()) { fail(Component.translatable("os.laptopmod.offline")); return; }
        ListTag offers = marketOffers();
        // "market buy <n> [lots]" builds the same request the GUI sends and runs it through
        // tradeMarket.
        if (a.length >= 3 && a[1].equalsIgnoreCase("buy")) {
            int i = Integer.parseInt(a[2]) - 1;
            if (i < 0 || i >= offers.size()) { fail("market.no_such", a[2]); return; }
            CompoundTag o = offers.getCompound(i);
            CompoundTag t = new CompoundTag();
            t.putString("dim", o.getString("dim"));
            t.putLong("shop", o.getLong("shop"));
            t.putInt("index", o.getInt("index"));
            t.putInt("lots", a.length > 3 ? Integer.parseInt(a[3]) : 1);
            Answer done = tradeMarket(t);
            answer(done);
            // When the buyer lacks room, an extra line tells how many slots to clear.
            if (done.room() > 0) fail(Component.translatable("os.laptopmod.market.make_room", done.room()));
            return;
        }

        // The rest of the line is a case-insensitive filter matched against the item name or the
        // shop name.
        String filter = a.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length)).toLowerCase(java.util.Locale.ROOT) : "";
        int shown = 0;
        for (int i = 0; i < offers.size(); i++) {
            CompoundTag o = offers.getCompound(i);
            ItemStack item = readItem(o.getCompound("item"));
            if (!filter.isEmpty() && !item.getHoverName().getString().toLowerCase(java.util.Locale.ROOT).contains(filter)
                    && !o.getString("shopName").toLowerCase(java.util.Locale.ROOT).contains(filter)) continue;
            shown++;
            // Numbers come from the position in the full offer list, so filtered output has gaps
            // and the numbers stay valid for "buy".
            say(Component.literal("#" + (i + 1) + " ").withStyle(net.minecraft.ChatFormatting.AQUA)
                    .append(Component.literal(o.getInt("lot") + "x ").withStyle(net.minecraft.ChatFormatting.WHITE))
                    .append(item.getHoverName())
                    .append(Component.translatable("os.laptopmod.console.market.prices", o.getInt("price"),
                            readItem(o.getCompound("priceItem")).getHoverName(), o.getInt("stock"), o.getString("shopName"))
                            .withStyle(o.getBoolean("open") ? net.minecraft.ChatFormatting.GRAY
                                    : net.minecraft.ChatFormatting.DARK_GRAY)));
        }
        if (shown == 0) say("market.none"); else say("market.hint");
    }

    /**
     * Text version of the villager trade: same rules as in the GUI.
     */
    private void consoleVillagers(String[] a) {
        java.util.List<VillagerMarketBlock.Entity> markets = villagerMarkets();
        if (markets.isEmpty()) {
            fail(menu.placedPos() == null ? "villagers.laptop" : "villagers.no_market");
            return;
        }
        java.util.List<net.minecraft.world.entity.npc.AbstractVillager> list
                = new java.util.ArrayList<>(networkVillagers(new java.util.HashMap<>()).values());
        if (list.isEmpty()) {
            // tell apart no villagers in range from all markets being offline
            boolean online = markets.stream().anyMatch(VillagerMarketBlock.Entity::online);
            fail(online ? "villagers.none" : "villagers.offline");
            return;
        }
        if (a.length < 2) {
            for (int i = 0; i < list.size(); i++) {
                var v = list.get(i);
                say(Component.literal("#" + (i + 1) + " ").withStyle(net.minecraft.ChatFormatting.AQUA)
                        .append(villagerName(v))
                        .append(Component.translatable("os.laptopmod.console.villagers.line",
                                v.getOffers().size(), (int) Math.round(Math.sqrt(v.distanceToSqr(player))))
                                .withStyle(net.minecraft.ChatFormatting.GRAY)));
            }
            say("villagers.hint");
            return;
        }
        int n = Integer.parseInt(a[1]) - 1;
        if (n < 0 || n >= list.size()) { fail("villagers.no_such", a[1]); return; }
        var v = list.get(n);
        say(villagerName(v).copy().withStyle(net.minecraft.ChatFormatting.YELLOW));
        var offers = v.getOffers();
        for (int i = 0; i < offers.size(); i++) {
            var o = offers.get(i);
            // The first cost comes from VillagerTrading.costA rather than directly from the offer,
            // so the text matches the GUI's price.
            ItemStack pa = VillagerTrading.costA(v, o, player);
            ItemStack pb = o.getCostB();
            ItemStack r = o.getResult();
            var row = Component.literal("  #" + (i + 1) + " ").withStyle(net.minecraft.ChatFormatting.AQUA)
                    .append(Component.literal(pa.getCount() + "x ").withStyle(net.minecraft.ChatFormatting.WHITE))
                    .append(pa.getHoverName());
            if (!pb.isEmpty()) row.append(Component.literal(" + " + pb.getCount() + "x ")
                    .withStyle(net.minecraft.ChatFormatting.WHITE)).append(pb.getHoverName());
            row.append(Component.literal(" -> " + r.getCount() + "x ").withStyle(net.minecraft.ChatFormatting.WHITE))
                    .append(r.getHoverName());
            // Uses over max uses are shown, in red once the offer is out of stock.
            row.append(Component.literal("  (" + o.getUses() + "/" + o.getMaxUses() + ")")
                    .withStyle(o.isOutOfStock() ? net.minecraft.ChatFormatting.RED
                            : net.minecraft.ChatFormatting.GRAY));
            say(row);
        }
        say("villagers.trade_hint", n + 1);
    }

    /**
     * A custom name is used first. Plain villagers show profession and level from translation keys
     * built from the profession path and level number. Other traders show their entity type name.
     */
    private static Component villagerName(net.minecraft.world.entity.npc.AbstractVillager v) {
        if (v.hasCustomName()) return v.getCustomName();
        if (v instanceof net.minecraft.world.entity.npc.Villager villager) {
            String prof = BuiltInRegistries.VILLAGER_PROFESSION.getKey(villager.getVillagerData().getProfession()).getPath();
            return Component.translatable("entity.minecraft.villager." + prof).append(" (")
                    .append(Component.translatable("merchant.level." + villager.getVillagerData().getLevel())).append(")");
        }
        return v.getType().getDescription();
    }

    // ---- cloud: computers in reach ----------------------------------------------

    /** Computers reachable from here: over the cable, through online modems, or the player's own over the internet. */
    private java.util.Map<BlockPos, String> reachable() {
        java.util.Map<BlockPos, String> out = new java.util.LinkedHashMap<>();
        BlockPos self = menu.placedPos();
        BlockPos origin = menu.origin();
        if (self != null) {
            DeviceNet.walk(level, self, p -> {
                if (level.getBlockEntity(p) instanceof LaptopBlockEntity) out.putIfAbsent(p.immutable(), "lan");
            }, pos -> { });
        }
        java.util.List<BlockPos> modems = new java.util.ArrayList<>();
        // Modems within 5 blocks of the origin count. For a placed computer they must also share
        // its cable network, and modems on the cable are added as well.
        for (ModemBlock.ModemBlockEntity m : DeviceNet.around(level, origin, 5, ModemBlock.ModemBlockEntity.class)) {
            if (self != null && !DeviceNet.sameNetwork(level, self, m.getBlockPos())) continue;
            modems.add(m.getBlockPos());
        }
        if (self != null) {
            DeviceNet.walk(level, self, p -> {
                if (level.getBlockEntity(p) instanceof ModemBlock.ModemBlockEntity && !modems.contains(p))
                    modems.add(p.immutable());
            }, pos -> { });
        }
        for (BlockPos m : modems) {
            // Only modems whose link is ONLINE make their computers in range reachable.
            if (ModemBlock.link(level, m) != ModemBlock.Link.ONLINE) continue;
            for (LaptopBlockEntity c : ModemBlock.computersInRange(level, m))
                out.putIfAbsent(c.getBlockPos().immutable(), "modem");
        }
        if (menu.link().online()) {
            for (GlobalPos g : new java.util.ArrayList<>(OsWorldData.get(server).computersOf(player.getUUID()))) {
                if (g.dimension() != level.dimension()) continue;
                LaptopBlockEntity c = computerAt(g);
                if (c == null) {
                    // A position is forgotten only when its chunk is loaded and no computer is
                    // there. Unloaded computers are just skipped.
                    if (level.isLoaded(g.pos())) OsWorldData.get(server).forget(g); // gone for good
                    continue;
                }
                out.putIfAbsent(g.pos(), "internet");
            }
        }
        if (self != null) out.remove(self);
        return out;
    }

    /**
     * Positions whose block is no longer a computer holding a computer item are left out silently.
     */
    private void cloudList() {
        ListTag list = new ListTag();
        reachable().forEach((pos, via) -> {
            if (level.getBlockEntity(pos) instanceof LaptopBlockEntity c
                    && c.getComputer().getItem() instanceof ComputerItem item) {
                CompoundTag e = new CompoundTag();
                e.putLong("pos", pos.asLong());
                e.putString("via", via);
                e.putString("name", c.getComputer().getHoverName().getString());
                e.putString("kind", item.kind.id);
                e.putInt("used", LaptopStorage.usedItems(c.getComputer()));
                e.putInt("capacity", LaptopStorage.capacity(c.parts()));
                e.putBoolean("running", c.isRunning());
                e.putBoolean("locked", OsData.hasPassword(c.getComputer()));
                e.putBoolean("busy", c.inUse());
                list.add(e);
            }
        });
        CompoundTag out = new CompoundTag();
        out.put("computers", list);
        reply("cloud_list", out);
    }

    /**
     * Reachability is computed again here, so a position sent by the client must really be in
     * reach before the menu opens.
     */
    private void cloudOpen(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        if (reachable().containsKey(pos) && level.getBlockEntity(pos) instanceof LaptopBlockEntity c
                && c.getComputer().getItem() instanceof ComputerItem item) {
            if (c.inUse()) {
                message("cloud_open", false, Component.translatable("os.laptopmod.cloud.busy"));
                return;
            }
            LaptopMenu.open(player, pos, item, true);
            return;
        }
        message("cloud_open", false, Component.translatable("os.laptopmod.cloud.unreachable"));
    }

    // ---- energy ----------------------------------------------------------------

    private void energy() {
        BlockPos start = energySource();
        CompoundTag out = start == null ? new CompoundTag() : PowerStats.of(level, start).toTag();
        out.putBoolean("found", start != null);
        reply("energy", out);
    }

    /** This computer if its cable touches a network, otherwise the nearest terminal within 16 blocks. */
    private BlockPos energySource() {
        BlockPos start = menu.placedPos();
        boolean onNet = false;
        if (start != null) {
            boolean[] touches = {false};
            DeviceNet.walk(level, start, p -> { }, t -> touches[0] = t);
            onNet = touches[0];
        }
        if (!onNet) {
            start = null;
            double best = Double.MAX_VALUE;
            for (TerminalBlock.TerminalEntity t : DeviceNet.around(level, menu.origin(), 16,
                    TerminalBlock.TerminalEntity.class)) {
                double d = t.getBlockPos().distSqr(menu.origin());
                if (d < best) {
                    best = d;
                    start = t.getBlockPos();
                }
            }
        }
        return start;
    }

    // ---- redstone switches ----------------------------------------------------

    /** Controllers in reach and those in the own network—each one only once. */
    private java.util.Map<BlockPos, NamedDeviceEntity> controllers() {
        java.util.Map<BlockPos, NamedDeviceEntity> out = new java.util.LinkedHashMap<>();
        for (NamedDeviceEntity d : DeviceNet.around(level, menu.origin(), DEVICE_RANGE, NamedDeviceEntity.class))
            if (d.getBlockState().getBlock() instanceof RedstoneControllerBlock
                    && d.getBlockPos().distSqr(menu.origin()) <= (double) (DEVICE_RANGE * DEVICE_RANGE))
                out.put(d.getBlockPos().immutable(), d);
        if (menu.placedPos() != null) {
            DeviceNet.walk(level, menu.placedPos(), p -> {
                if (level.getBlockEntity(p) instanceof NamedDeviceEntity d
                        && d.getBlockState().getBlock() instanceof RedstoneControllerBlock)
                    out.putIfAbsent(p.immutable(), d);
            }, pos -> { });
        }
        return out;
    }

    private void redstoneList() {
        ListTag list = new ListTag();
        controllers().forEach((pos, d) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("pos", pos.asLong());
            e.putString("name", d.displayName().getString());
            e.putBoolean("on", d.getBlockState().getValue(RedstoneControllerBlock.POWERED));
            list.add(e);
        });
        CompoundTag out = new CompoundTag();
        out.put("controllers", list);
        reply("redstone_list", out);
    }

    /**
     * Only positions in the current controller map can be switched. Any other position is ignored,
     * and the list is resent either way.
     */
    private void redstoneSet(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        if (controllers().containsKey(pos)) RedstoneControllerBlock.set(level, pos, in.getBoolean("on"));
        redstoneList();
    }

    // ---- lamps in reach --------------------------------------------------------

    /** Lamps in reach and those wired into the own network—each one only once. */
    private java.util.Map<BlockPos, LampBlock.LampEntity> lamps() {
        java.util.Map<BlockPos, LampBlock.LampEntity> out = new java.util.LinkedHashMap<>();
        BlockPos origin = menu.origin();
        java.util.List<LampBlock.LampEntity> near = DeviceNet.around(level, origin, DEVICE_RANGE, LampBlock.LampEntity.class);
        near.sort(java.util.Comparator.comparingDouble(l -> l.getBlockPos().distSqr(origin)));
        for (LampBlock.LampEntity l : near)
            if (l.getBlockPos().distSqr(origin) <= (double) (DEVICE_RANGE * DEVICE_RANGE))
                out.put(l.getBlockPos().immutable(), l);
        if (menu.placedPos() != null) {
            DeviceNet.walk(level, menu.placedPos(), p -> {
                if (level.getBlockEntity(p) instanceof LampBlock.LampEntity l) out.putIfAbsent(p.immutable(), l);
            }, pos -> { });
        }
        return out;
    }

    /**
     * Groups are stored on the OS tag as compounds with a name and a long array of packed lamp
     * positions.
     */
    private ListTag lightGroups() {
        return os().getList("lightGroups", CompoundTag.TAG_COMPOUND);
    }

    private void lightsList() {
        ListTag list = new ListTag();
        lamps().forEach((pos, l) -> {
            CompoundTag e = new CompoundTag();
            e.putLong("pos", pos.asLong());
            e.putString("name", l.displayName().getString());
            // "on" is what the lamp was told to be, and "lit" is its actual block state. The two
            // can differ.
            e.putBoolean("on", l.wanted());
            e.putBoolean("lit", l.getBlockState().getValue(LampBlock.LIT));
            e.putInt("watts", l.design().watts());
            list.add(e);
        });
        CompoundTag out = new CompoundTag();
        out.put("lamps", list);
        out.put("groups", lightGroups().copy());
        reply("lights_list", out);
    }

    private void lightsSet(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        if (lamps().containsKey(pos)) LampBlock.set(level, pos, in.getBoolean("on"));
        lightsList();
    }

    private void lightsAll(CompoundTag in) {
        boolean on = in.getBoolean("on");
        for (BlockPos pos : lamps().keySet()) LampBlock.set(level, pos, on);
        lightsList();
    }

    /**
     * Only lamps of the group that are still in reach are switched. An index out of range changes
     * nothing.
     */
    private void lightsGroup(CompoundTag in) {
        ListTag groups = lightGroups();
        int i = in.getInt("index");
        if (i >= 0 && i < groups.size()) {
            java.util.Map<BlockPos, LampBlock.LampEntity> reach = lamps();
            boolean on = in.getBoolean("on");
            for (long p : groups.getCompound(i).getLongArray("lamps")) {
                BlockPos pos = BlockPos.of(p);
                if (reach.containsKey(pos)) LampBlock.set(level, pos, on);
            }
        }
        lightsList();
    }

    /**
     * Names are trimmed and cut to MAX_LIGHT_NAME. Lamps out of reach cannot be renamed.
     */
    private void lightsRename(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        LampBlock.LampEntity lamp = lamps().get(pos);
        if (lamp != null) lamp.rename(clip(in.getString("name").trim(), MAX_LIGHT_NAME));
        lightsList();
    }

    // limits for light groups and lamp names
    public static final int MAX_LIGHT_GROUPS = 24;
    public static final int MAX_GROUP_LAMPS = 256;
    public static final int MAX_LIGHT_NAME = 24;

    /** Replaces the whole list of light groups at once. */
    private void lightsGroups(CompoundTag in) {
        ListTag clean = new ListTag();
        for (net.minecraft.nbt.Tag t : in.getList("groups", 10)) {
            if (clean.size() >= MAX_LIGHT_GROUPS) break;
            CompoundTag g = (CompoundTag) t;
            CompoundTag c = new CompoundTag();
            String name = clip(g.getString("name").trim(), MAX_LIGHT_NAME);
            c.putString("name", name.isEmpty() ? "?" : name);
            long[] members = java.util.Arrays.stream(g.getLongArray("lamps")).distinct()
                    .limit(MAX_GROUP_LAMPS).toArray();
            c.putLongArray("lamps", members);
            clean.add(c);
        }
        CompoundTag os = os();
        os.put("lightGroups", clean);
        saveOs(os);
        lightsList();
    }

    /**
     * The camera must be loaded, within 80 blocks of the player (6400 squared) and powered. This
     * action sends no reply.
     */
    private void cameraMove(CompoundTag in) {
        BlockPos pos = BlockPos.of(in.getLong("pos"));
        if (!level.isLoaded(pos) || pos.distSqr(player.blockPosition()) > 80.0 * 80.0) return;
        if (level.getBlockEntity(pos) instanceof CameraBlock.CameraEntity cam && cam.powered())
            cam.aim(in.getFloat("pan"), in.getFloat("tilt"));
    }

    // ---- notes + printer -------------------------------------------------------

    private void notesGet() {
        CompoundTag out = new CompoundTag();
        out.put("notes", OsData.list(os(), "notes").copy());
        reply("notes_get", out);
    }

    /**
     * Keeps at most 16 notes, with titles cut to 32 characters and text to 4000. The whole list
     * replaces the stored one.
     */
    private void notesSave(CompoundTag in) {
        ListTag clean = new ListTag();
        for (net.minecraft.nbt.Tag t : in.getList("notes", 10)) {
            CompoundTag n = (CompoundTag) t;
            CompoundTag c = new CompoundTag();
            c.putString("title", clip(n.getString("title"), 32));
            c.putString("text", clip(n.getString("text"), 4000));
            clean.add(c);
            if (clean.size() >= 16) break;
        }
        CompoundTag os = os();
        os.put("notes", clean);
        saveOs(os);
        message("notes_save", true, Component.translatable("os.laptopmod.notes.saved"));
    }

    /** A printer in reach: a printer device attached to this computer, or a printer block near the player. */
    private boolean printerNearby() {
        if (menu.placedPos() != null && (menu.devices() & 8) != 0) return true;
        BlockPos o = player.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-5, -2, -5), o.offset(5, 2, 5)))
            if (level.getBlockState(p).getBlock() instanceof PeripheralBlock pb && pb.kind == PeripheralBlock.Kind.PRINTER)
                return true;
        return false;
    }

    /**
     * Players in creative mode print without paper. Everyone else pays one sheet, taken before the
     * book is built.
     */
    private void notesPrint(CompoundTag in) {
        java.util.List<CompoundTag> notes = OsData.notes(os());
        int i = in.getInt("index");
        if (i < 0 || i >= notes.size()) return;

        if (!printerNearby()) {
            message("notes_print", false, Component.translatable("os.laptopmod.notes.no_printer"));
            return;
        }
        boolean free = player.getAbilities().instabuild;
        if (!free && countInventory(player.getInventory(), s -> s.is(Items.PAPER)) < 1) {
            message("notes_print", false, Component.translatable("os.laptopmod.notes.no_paper"));
            return;
        }
        if (!free) takeInventory(player.getInventory(), s -> s.is(Items.PAPER), 1);

        CompoundTag note = notes.get(i);
        String title = note.getString("title").isBlank()
                ? Component.translatable("os.laptopmod.notes.untitled").getString() : note.getString("title");

        // book pages have a limit of lines; long notes are distributed across several pages
        java.util.List<Filterable<Component>> pages = new java.util.ArrayList<>();
        String text = note.getString("text");
        final int per = 14; // rough fit of the small book page
        StringBuilder page = new StringBuilder();
        int lines = 0;
        for (String line : text.split("\n", -1)) {
            // Lines wrap at 19 characters per row: length 0 or 19 takes 1 row, 20 takes 2 and 40
            // takes 3.
            int rows = Math.max(1, (line.length() + 18) / 19);
            // A new page starts only when the current page already has text, so one very long line
            // can exceed a page.
            if (lines + rows > per && page.length() > 0) {
                pages.add(Filterable.passThrough(Component.literal(page.toString())));
                page.setLength(0);
                lines = 0;
            }
            page.append(line).append('\n');
            lines += rows;
        }
        // An empty note still yields one empty page.
        if (page.length() > 0 || pages.isEmpty())
            pages.add(Filterable.passThrough(Component.literal(page.toString())));

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // The book is marked resolved at generation 0, titled with at most 32 characters, signed
        // by the player and capped at 100 pages.
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(clip(title, 32)), player.getGameProfile().getName(),
                0, pages.subList(0, Math.min(100, pages.size())), true));
        player.getInventory().placeItemBackInInventory(book);
        level.playSound(null, player.blockPosition(), SoundEvents.UI_LOOM_SELECT_PATTERN, SoundSource.BLOCKS, 1, 0.8F);
        message("notes_print", true, Component.translatable("os.laptopmod.notes.printed", title));
    }

    // ---- smart sort ------------------------------------------------------------

    /** Sort targets around this computer; the cable network counts for placed computers that are not laptops. */
    private java.util.Map<BlockPos, Component> sortTargets() {
        return FileSorter.targets(level, menu.origin(), menu.placedPos(),
                menu.placedPos() != null && menu.kind() != ComputerKind.LAPTOP);
    }

    private void sortGet() {
        CompoundTag os = os();
        CompoundTag out = new CompoundTag();
        out.put("rules", OsData.list(os, "rules").copy());
        out.putBoolean("auto", OsData.autoSort(os));
        // Auto sort needs a placed computer because autoSort runs on a block entity.
        out.putBoolean("canAuto", menu.placedPos() != null); // only then is it possible at all
        ListTag targets = new ListTag();
        sortTargets().forEach((pos, name) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", pos.asLong());
            t.putString("name", name.getString());
            targets.add(t);
        });
        out.put("targets", targets);
        reply("sort_get", out);
    }

    /**
     * At most 5 rules are kept, with filters cut to 48 characters. Auto is saved as false for an
     * unplaced computer, whatever the client sent.
     */
    private void sortSave(CompoundTag in) {
        ListTag clean = new ListTag();
        for (net.minecraft.nbt.Tag t : in.getList("rules", 10)) {
            CompoundTag r = (CompoundTag) t;
            CompoundTag c = new CompoundTag();
            c.putString("filter", clip(r.getString("filter"), 48));
            c.putLong("target", r.getLong("target"));
            clean.add(c);
            if (clean.size() >= 5) break;
        }
        CompoundTag os = os();
        os.put("rules", clean);
        os.putBoolean("autoSort", in.getBoolean("auto") && menu.placedPos() != null);
        saveOs(os);
        message("sort_save", true, Component.translatable("os.laptopmod.sort.saved", clean.size()));
    }

    /**
     * Sorting needs a booted computer. The message is marked ok only when at least one item moved.
     */
    private void sortRun() {
        if (!menu.booted()) {
            message("sort_run", false, Component.translatable("os.laptopmod.sort.not_running"));
            return;
        }
        int moved = menu.runRules(FileSorter.rules(os()), sortTargets());
        message("sort_run", moved > 0, Component.translatable("os.laptopmod.sort.moved", moved));
    }

    /**
     * Runs the saved sort rules of a placed computer when auto sort is on.
     * Returns the number of items moved.
     */
    public static int autoSort(Level level, LaptopBlockEntity be) {
        CompoundTag os = OsData.get(be.getComputer());
        if (!OsData.autoSort(os)) return 0;
        java.util.List<CompoundTag> rules = FileSorter.rules(os);
        if (rules.isEmpty()) return 0;

        boolean cabled = be.getBlockState().getBlock() instanceof CableDevice;
        java.util.Map<BlockPos, Component> targets = FileSorter.targets(
                level, be.getBlockPos(), be.getBlockPos(), cabled);
        java.util.List<ItemStack> files = new java.util.ArrayList<>(LaptopStorage.readStorage(be.getComputer()));
        int moved = FileSorter.run(level, rules, files, targets);
        if (moved > 0) {
            files.removeIf(ItemStack::isEmpty);
            LaptopStorage.writeStorage(be.getComputer(), files);
            be.markComputerChanged();
        }
        return moved;
    }
}
