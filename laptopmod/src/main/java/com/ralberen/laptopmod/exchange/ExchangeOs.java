/*
 * Serves the exchange app and its console commands for one player on the server. Each call to
 * handle or console builds a short-lived instance bound to the menu, the player, the shared
 * ExchangeData and a list of output lines, and the helper methods append coloured messages to that
 * list. handle runs one app action and then calls info, which packs market, book, candle, holding,
 * order, news and chain state into one tag sent through menu.sendOs. console checks that the app
 * is available, then dispatches text commands. Trading goes through Market, delivery and deposit
 * move units between a holding and the computer's files through menu.editFiles, and wallet
 * transfers go through Mining.
 */
package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.bank.BankData;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.ComputerOs;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.security.SecurityData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Server side of the exchange app and its console commands: trading, delivery and deposit
 * of items between the account and the computer's files, mining and the wallet.
 */
public final class ExchangeOs {
    /**
     * App id passed to AppCatalog.available by hasApp to decide whether console commands may run.
     */
    public static final String APP = "exchange";
    /**
     * Console words this class answers; each has a case in the console switch.
     */
    public static final List<String> COMMANDS = List.of("quote", "buy", "sell", "orders",
            "cancel", "portfolio", "deliver", "deposit", "mine", "wallet", "news");

    private final LaptopMenu menu;
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final ExchangeData d;
    /**
     * Output sink: handle makes a fresh list per action, while console appends to the list its
     * caller passes in.
     */
    private final List<Component> lines;

    /**
     * Built once per action or command, so fields never outlive one request.
     */
    private ExchangeOs(LaptopMenu menu, ServerPlayer player, List<Component> lines) {
        this.menu = menu;
        this.player = player;
        this.server = player.server;
        this.d = ExchangeData.get(server);
        this.lines = lines;
        // Records the player's current profile name under their UUID on every request, which lets
        // d.nameOf map a UUID back to a name in send and elsewhere.
        d.name(player.getUUID(), name());
    }

    private java.util.UUID me() {
        return player.getUUID();
    }

    private String name() {
        return player.getGameProfile().getName();
    }

    /**
     * Overworld game time in ticks, sent to the client as the "now" reference.
     */
    private long now() {
        return server.overworld().getGameTime();
    }

    /**
     * Reads this computer's OS tag from its item stack; setMining writes a changed tag back with
     * OsData.set.
     */
    private CompoundTag os() {
        return OsData.get(menu.computerStack());
    }

    /**
     * False for any stack that is not a ComputerItem, otherwise decided by the catalog for that
     * computer kind and OS.
     */
    private static boolean hasApp(ItemStack computer, CompoundTag os) {
        return computer.getItem() instanceof ComputerItem c && AppCatalog.available(c.kind, os, APP);
    }

    /**
     * The component is copied before styling, so the caller's component keeps its own style.
     */
    private void good(Component c) {
        lines.add(c.copy().withStyle(ChatFormatting.GREEN));
    }

    private void bad(Component c) {
        lines.add(c.copy().withStyle(ChatFormatting.RED));
    }

    /**
     * Keys under the "msg" namespace; say uses the "con" namespace for neutral console text.
     */
    private void bad(String key, Object... args) {
        bad(Component.translatable("os.laptopmod.exchange.msg." + key, args));
    }

    private void say(String key, Object... args) {
        lines.add(Component.translatable("os.laptopmod.exchange.con." + key, args));
    }

    /** Trading needs a network link. */
    private boolean online() {
        // On failure it has already written the offline line, so callers just return false.
        if (menu.link().online()) return true;
        lines.add(Component.translatable("os.laptopmod.offline").withStyle(ChatFormatting.RED));
        return false;
    }

    private Listing listing(String sym) {
        Listing l = Listing.get(sym);
        // The symbol is upper-cased only for the message; lookup uses the text as given.
        if (l == null) bad("no_symbol", sym.toUpperCase(Locale.ROOT));
        return l;
    }

    // --- Trading ---

    /** Buy or sell at market ({@code limit} 0) or as a limit order. */
    private boolean order(String sym, boolean buy, String qtyText, String limitText) {
        // Checks run in order (link, symbol, quantity, price), and each failure adds one red line
        // and stops before Market is touched.
        if (!online()) return false;
        Listing l = listing(sym);
        if (l == null) return false;
        long qty = l.parseUnits(qtyText);
        if (qty <= 0) {
            bad("bad_qty");
            return false;
        }
        // A limit of 0 means a market order; any text given must parse to a positive price. An
        // absent "limit" key in an app action reads as an empty string, which is blank and so
        // gives a market order.
        long limit = 0;
        if (limitText != null && !limitText.isBlank()) {
            limit = Listing.parsePrice(limitText);
            if (limit <= 0) {
                bad("bad_price");
                return false;
            }
        }
        // Market.order does the matching and bookkeeping and returns both the message shown and
        // the success flag.
        var a = Market.order(server, d, me(), name(), l, buy, qty, limit);
        lines.add(a.msg());
        // Sound only on success; buys play at a higher pitch (1.4) than sells (1.1).
        if (a.ok()) player.level().playSound(null, player.blockPosition(),
                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.3f, buy ? 1.4f : 1.1f);
        return a.ok();
    }

    /**
     * Unlike order, cancel does not check the network link.
     */
    private boolean cancel(long id) {
        var a = Market.cancel(server, d, me(), id);
        lines.add(a.msg());
        return a.ok();
    }

    /**
     * Only stacks whose components equal those of a fresh stack of the listing's item count, so
     * renamed or otherwise changed items are neither counted nor taken.
     */
    private static boolean plain(ItemStack f, Listing l) {
        return !f.isEmpty() && f.getItem() == l.item()
                && ItemStack.isSameItemSameComponents(f, new ItemStack(l.item()));
    }

    /**
     * Total count of matching items across all file stacks, used as the deposit limit and shown as
     * "files" in info.
     */
    private int inFiles(Listing l) {
        int n = 0;
        for (ItemStack f : menu.fileTypes()) if (plain(f, l)) n += f.getCount();
        return n;
    }

    // --- Delivery & storage ---

    /** Account amount out into real items in the computer's store files. */
    private boolean deliver(String sym, String qtyText) {
        // Deliver turns account units into real items; the holding is only reduced after the items
        // are stored.
        if (!online()) return false;
        Listing l = listing(sym);
        if (l == null) return false;
        if (l.item() == null) {
            bad("no_delivery");
            return false;
        }
        long qty = l.parseUnits(qtyText);
        // The 100000 cap keeps the int cast below in range.
        if (qty <= 0 || qty > 100000) {
            bad("bad_qty");
            return false;
        }
        // Checked against d.available rather than the raw holding quantity.
        long have = d.available(me(), l.sym());
        if (have < qty) {
            bad("not_enough", l.units(have), l.sym());
            return false;
        }
        int n = (int) qty;
        // editFiles returns false when the items do not fit; in that case the holding is left
        // untouched.
        boolean stored = menu.editFiles(files -> ComputerOs.addFiles(files, new ItemStack(l.item()), n));
        if (!stored) {
            bad("no_room", n);
            return false;
        }
        // The delivered units take their proportional share of the cost basis with them.
        var h = d.holding(me(), l.sym());
        // The cost share is taken before qty is reduced, because it divides by the old quantity.
        // Example: qty 10, cost 500, deliver 4 gives cost 500 - 500*4/10 = 300 and qty 6. The qty
        // guard avoids dividing by zero, and integer division truncates.
        h.cost -= h.qty <= 0 ? 0 : h.cost * n / h.qty;
        h.qty -= n;
        d.setDirty();
        good(Component.translatable("os.laptopmod.exchange.msg.delivered", n,
                Component.translatable(l.nameKey())));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BARREL_OPEN,
                SoundSource.PLAYERS, 0.4f, 1.3f);
        return true;
    }

    /** Items from the computer's store files into the tradeable position. */
    private boolean deposit(String sym, String qtyText) {
        if (!online()) return false;
        Listing l = listing(sym);
        if (l == null) return false;
        if (l.item() == null) {
            bad("no_delivery");
            return false;
        }
        // Locked files block deposits but not deliveries.
        if (SecurityData.filesLocked(menu.computerStack())) {
            bad("locked");
            return false;
        }
        int have = inFiles(l);
        // "all" takes every matching item in the files; have is an int, so once qty <= have the
        // cast below is in range.
        long qty = qtyText.equalsIgnoreCase("all") ? have : l.parseUnits(qtyText);
        if (qty <= 0 || qty > have) {
            bad("not_in_files", have, Component.translatable(l.nameKey()));
            return false;
        }
        int n = (int) qty;
        // Removes n items from matching stacks front to back. Example: stacks of 3 and 5 with n 6
        // empty the first stack, then take 3 from the second, leaving 2.
        boolean ok = menu.editFiles(files -> {
            int left = n;
            for (int i = 0; i < files.size() && left > 0; i++) {
                ItemStack f = files.get(i);
                if (plain(f, l)) {
                    int k = Math.min(left, f.getCount());
                    f.shrink(k);
                    left -= k;
                }
            }
        });
        // A failed edit adds no message and leaves the holding unchanged.
        if (!ok) return false;
        // Deposited units enter the cost basis at the current price.
        var h = d.holding(me(), l.sym());
        h.qty += n;
        // Deposited units are priced at the current quote, so later profit or loss is measured
        // from this moment.
        h.cost += l.value(n, d.quote(l.sym()).price);
        d.setDirty();
        good(Component.translatable("os.laptopmod.exchange.msg.deposited", n,
                Component.translatable(l.nameKey())));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BARREL_CLOSE,
                SoundSource.PLAYERS, 0.4f, 1.3f);
        return true;
    }

    // --- Mining ---

    /** Turns mining on or off for this computer. */
    private boolean setMining(boolean on) {
        // The mining flag lives in the computer's OS tag; it is written back and the menu is told
        // so the client sees the change.
        CompoundTag os = os();
        os.putBoolean("mining", on);
        OsData.set(menu.computerStack(), os);
        menu.osChanged();
        // An extra line is shown when the computer is held rather than placed.
        if (on && menu.placedPos() == null) say("mine_held");
        good(Component.translatable(on ? "os.laptopmod.exchange.msg.mine_on"
                : "os.laptopmod.exchange.msg.mine_off",
                Mining.computerHash(menu.installedParts()), Mining.computerWatts(menu.installedParts())));
        return true;
    }

    // --- Wallet ---

    private boolean send(String to, String amount) {
        if (!online()) return false;
        // Transfers are always in the BLK listing's units.
        Listing coin = Listing.get("BLK");
        long units = coin.parseUnits(amount);
        // Mining.resolve maps the typed address or player name to a UUID; null means no such
        // wallet.
        java.util.UUID target = Mining.resolve(d, server, to);
        if (target == null) {
            bad("no_wallet", to);
            return false;
        }
        // Mining.send returns null on success or an error message key. When the target's stored
        // name is the "?" placeholder, the raw text the player typed is used as the display name.
        String key = Mining.send(d, me(), target, d.nameOf(target).equals("?") ? to : d.nameOf(target), units);
        if (key != null) {
            // Every error key gets one coin unit formatted as its argument.
            bad(key, coin.units(1));
            return false;
        }
        good(Component.translatable("os.laptopmod.exchange.msg.sent", coin.units(units),
                d.nameOf(target), coin.units(1)));
        // The recipient only gets a chat notice if they are online right now.
        var p = server.getPlayerList().getPlayer(target);
        if (p != null) p.displayClientMessage(Component.translatable("message.laptopmod.exchange.coins_in",
                coin.units(units), name()).withStyle(ChatFormatting.GREEN), false);
        return true;
    }

    // --- Actions from the app ---

    public static void handle(LaptopMenu menu, ServerPlayer player, String action, CompoundTag in) {
        // Action tags carry their arguments under short keys; missing keys read as empty strings
        // or false.
        List<Component> lines = new ArrayList<>();
        ExchangeOs x = new ExchangeOs(menu, player, lines);
        boolean ok = switch (action) {
            case "exchange_order" -> x.order(in.getString("s"), in.getBoolean("buy"),
                    in.getString("qty"), in.getString("limit"));
            case "exchange_cancel" -> x.cancel(in.getLong("id"));
            case "exchange_deliver" -> x.deliver(in.getString("s"), in.getString("qty"));
            case "exchange_deposit" -> x.deposit(in.getString("s"), in.getString("qty"));
            case "exchange_mine" -> x.setMining(in.getBoolean("on"));
            case "exchange_send" -> x.send(in.getString("to"), in.getString("qty"));
            // Unknown actions, including the plain "exchange_info" refresh, count as success and
            // only trigger the state reply.
            default -> true;
        };
        // info runs after every action, successful or not, so the client always gets fresh state
        // along with the lines.
        x.info(in.getString("sel"), in.getString("tf"), action, ok);
    }

    // --- Quotes ---

    private static CompoundTag quoteTag(ExchangeData.Quote q) {
        // Per-symbol summary for the quote list; "k" is a sparkline of hourly closes plus the live
        // price.
        CompoundTag t = new CompoundTag();
        t.putString("s", q.listing.sym());
        t.putLong("p", q.price);
        t.putLong("prev", q.prevClose);
        t.putLong("o", q.open);
        t.putLong("h", q.high);
        t.putLong("l", q.low);
        t.putLong("v", q.volume);
        // Up to the last 24 hourly closes plus one slot for the current price. Example: 30 stored
        // hours gives length 25, taking hours 6 to 29; with no hours the array holds only the
        // price.
        long[] spark = new long[Math.min(24, q.hours.size()) + 1];
        var hours = new ArrayList<>(q.hours);
        for (int i = 0; i < spark.length - 1; i++) {
            // Element 3 of a candle is the close, matching the open, high, low, price, volume
            // order used by ExchangeData.candle.
            spark[i] = hours.get(hours.size() - (spark.length - 1) + i)[3];
        }
        spark[spark.length - 1] = q.price;
        t.put("k", new LongArrayTag(spark));
        return t;
    }

    /** Book depth, market makers first then players, bids descending / asks ascending. */
    private ListTag book(ExchangeData.Quote q, boolean ask) {
        // price -> {mm, player, mine}
        TreeMap<Long, long[]> levels = new TreeMap<>(ask ? null : Comparator.reverseOrder());
        // One unit of stock is kept out of the market makers' asks.
        long stockLeft = Math.max(0, q.stock - 1);
        // Five market-maker levels. On the ask side sizes are capped by the remaining stock less
        // one unit. Example: stock 10 and sizes 4, 4, 4 give 4, 4, 1, then zero sizes that are
        // skipped.
        for (int i = 0; i < 5; i++) {
            long size = Market.mmSize(q, i);
            if (ask) {
                size = Math.min(size, stockLeft);
                stockLeft -= size;
            }
            if (size > 0) {
                levels.computeIfAbsent(Market.mmPrice(q, ask, i), k -> new long[3])[0] += size;
            }
        }
        // Player orders on this side (sells for asks, buys for bids) are merged into the same
        // price levels as the market makers.
        for (ExchangeData.Order o : d.orders()) {
            if (o.sym.equals(q.listing.sym()) && o.buy != ask) {
                long[] a = levels.computeIfAbsent(o.limit, k -> new long[3]);
                a[1] += o.left();
                // Tracks how much of each level belongs to the viewing player.
                if (o.owner.equals(me())) a[2] += o.left();
            }
        }
        ListTag out = new ListTag();
        for (var e : levels.entrySet()) {
            // Only the five best levels are sent.
            if (out.size() >= 5) break;
            CompoundTag t = new CompoundTag();
            t.putLong("p", e.getKey());
            // "q" is the level total (market makers plus players), "pl" the player part.
            t.putLong("q", e.getValue()[0] + e.getValue()[1]);
            t.putLong("pl", e.getValue()[1]);
            t.putLong("mine", e.getValue()[2]);
            out.add(t);
        }
        return out;
    }

    /**
     * Finished candles plus a live one built from the running day or hour fields with the current
     * price as its close, flattened to five longs each. Example: two finished days give 15 longs.
     */
    private static LongArrayTag candles(ExchangeData.Quote q, boolean daily) {
        // Copied so that adding the live candle leaves q.days and q.hours unchanged.
        var list = new ArrayList<>(daily ? q.days : q.hours);
        list.add(daily ? ExchangeData.candle(q.open, q.high, q.low, q.price, q.volume)
                : ExchangeData.candle(q.hOpen, q.hHigh, q.hLow, q.price, q.hVol));
        long[] flat = new long[list.size() * 5];
        for (int i = 0; i < list.size(); i++) {
            System.arraycopy(list.get(i), 0, flat, i * 5, 5);
        }
        return new LongArrayTag(flat);
    }

    /** Sends the app's state; actions other than {@code exchange_info} also carry the output lines and result. */
    private void info(String sel, String tf, String action, boolean ok) {
        // The whole app state is rebuilt and resent on every call; nothing is sent as a
        // difference.
        CompoundTag out = new CompoundTag();
        out.putLong("now", now());
        // Cash comes from the bank account, not from ExchangeData.
        out.putLong("balance", BankData.get(server).account(me(), name()).balance);
        out.putLong("index", Market.index(d));
        out.putLong("indexPrev", Market.indexPrevClose(d));
        out.put("indexHours", new LongArrayTag(Market.indexHours(d)));
        ListTag quotes = new ListTag();
        for (var q : d.quotes()) quotes.add(quoteTag(q));
        out.put("quotes", quotes);

        // A null or unknown selection leaves out the "sel" section entirely.
        var q = d.quote(sel == null ? "" : sel.toUpperCase(Locale.ROOT));
        if (q != null) {
            CompoundTag s = new CompoundTag();
            s.putString("s", q.listing.sym());
            s.put("asks", book(q, true));
            s.put("bids", book(q, false));
            // tf "d" selects daily candles; anything else, including empty, selects hourly.
            s.put("c", candles(q, "d".equals(tf)));
            s.putLong("stock", q.stock);
            s.putLong("target", q.listing.target());
            s.putLong("fair", Market.fair(q));
            s.putLong("avail", d.available(me(), q.listing.sym()));
            // "files" is sent only for listings that can be delivered as items.
            if (q.listing.item() != null) s.putInt("files", inFiles(q.listing));
            out.put("sel", s);
        }

        ListTag hold = new ListTag();
        for (var e : d.holdings(me()).entrySet()) {
            // Empty or negative holdings are hidden.
            if (e.getValue().qty <= 0) continue;
            CompoundTag t = new CompoundTag();
            t.putString("s", e.getKey());
            t.putLong("q", e.getValue().qty);
            t.putLong("cost", e.getValue().cost);
            t.putLong("avail", d.available(me(), e.getKey()));
            hold.add(t);
        }
        out.put("hold", hold);
        ListTag orders = new ListTag();
        for (var o : d.orders()) {
            if (!o.owner.equals(me())) continue;
            CompoundTag t = new CompoundTag();
            t.putLong("id", o.id);
            t.putString("s", o.sym);
            t.putBoolean("b", o.buy);
            t.putLong("q", o.qty);
            t.putLong("f", o.filled);
            t.putLong("lim", o.limit);
            t.putLong("exp", o.expires);
            orders.add(t);
        }
        out.put("orders", orders);
        ListTag fills = new ListTag();
        // Fills, tape, news and blocks are sent as copies, so the outgoing tag shares no tags with
        // stored data.
        for (var f : d.fills(me())) fills.add(f.copy());
        out.put("fills", fills);
        ListTag tape = new ListTag();
        for (var t : d.tape()) tape.add(t.copy());
        out.put("tape", tape);
        ListTag news = new ListTag();
        for (var n : d.news()) news.add(n.copy());
        out.put("news", news);

        out.put("chain", chain());

        // A plain refresh carries no console lines, action name or result.
        if (!action.equals("exchange_info")) {
            ListTag l = new ListTag();
            // Each line is serialised to JSON with the level's registry access so the client can
            // rebuild it.
            for (var c : lines) l.add(StringTag.valueOf(
                    Component.Serializer.toJson(c, player.level().registryAccess())));
            out.put("lines", l);
            out.putString("action", action);
            out.putBoolean("ok", ok);
        }
        menu.sendOs("exchange_info", out);
    }

    // --- Chain ---

    private CompoundTag chain() {
        CompoundTag c = new CompoundTag();
        c.putLong("height", d.height());
        c.putLong("reward", Mining.reward(d.height()));
        c.putLong("toHalving", Mining.toHalving(d.height()));
        c.putLong("minted", d.minted());
        c.putLong("max", 10000000L);
        c.putLong("net", d.lastNetRate());
        c.putLong("rate", d.lastRate(me()));
        c.putLongArray("src", d.lastSources(me()));
        c.putLong("mined", d.mined(me()));
        c.putLong("fees", d.feePool());
        c.putLong("roundStart", d.roundStart());
        c.putInt("blockTicks", Mining.blockTicks());
        // Mining state read from this computer's OS tag, with whether it is placed and the hash
        // rate and wattage of its installed parts.
        c.putBoolean("mining", os().getBoolean("mining"));
        c.putBoolean("placed", menu.placedPos() != null);
        c.putLong("pcHash", Mining.computerHash(menu.installedParts()));
        c.putInt("pcWatts", Mining.computerWatts(menu.installedParts()));
        c.putString("address", Mining.address(me()));
        ListTag blocks = new ListTag();
        for (var b : d.blocks()) blocks.add(b.copy());
        c.put("blocks", blocks);
        return c;
    }

    // --- Console ---

    public static void console(LaptopMenu menu, ServerPlayer player, String cmd, String[] a,
                               List<Component> lines) {
        // Nothing runs unless the exchange app is available on this computer.
        ExchangeOs x = new ExchangeOs(menu, player, lines);
        if (!hasApp(menu.computerStack(), x.os())) {
            x.bad("needs_app");
            return;
        }
        // a[0] is not read here; missing later words become empty strings, which the cases below
        // test as missing.
        String a1 = a.length > 1 ? a[1] : "";
        String a2 = a.length > 2 ? a[2] : "";
        String a3 = a.length > 3 ? a[3] : "";
        switch (cmd) {
            case "quote" -> {
                if (a1.isEmpty()) x.quotes();
                else x.quote(a1);
            }
            case "buy", "sell" -> {
                // Quantity is required; the price (a3) is optional, and when it is empty the order
                // is placed at market.
                if (a2.isEmpty()) x.usage(cmd + " <SYM> <qty> [price]");
                else x.order(a1, cmd.equals("buy"), a2, a3);
            }
            case "orders" -> x.orders();
            case "cancel" -> {
                if (a1.isEmpty()) x.usage("cancel <id>");
                else x.cancel(Long.parseLong(a1.replace("#", "")));
            }
            case "portfolio" -> x.portfolio();
            case "deliver", "deposit" -> {
                if (a2.isEmpty()) x.usage(cmd + " <SYM> <qty" + (cmd.equals("deposit") ? "|all" : "") + ">");
                else if (cmd.equals("deliver")) x.deliver(a1, a2);
                else x.deposit(a1, a2);
            }
            case "mine" -> {
                // Only "on" or "off" change the flag; any other word, or none, shows the mining
                // status.
                if (a1.equalsIgnoreCase("on") || a1.equalsIgnoreCase("off")) x.setMining(a1.equalsIgnoreCase("on"));
                else x.mineStatus();
            }
            case "wallet" -> {
                if (a1.equalsIgnoreCase("send")) {
                    // Needs words up to and including the amount (four in all) before sending.
                    if (a.length < 4) {
                        x.usage("wallet send <address|player> <amount>");
                    } else {
                        x.send(a2, a3);
                    }
                } else {
                    x.wallet();
                }
            }
            case "news" -> x.newsLines();
            // Unknown commands add no output.
            default -> {}
        }
    }

    private void usage(String u) {
        lines.add(Component.translatable("os.laptopmod.console.usage", u).withStyle(ChatFormatting.RED));
    }

    /** Basis points as a signed percentage. */
    private static String pct(int bp) {
        return String.format(Locale.ROOT, "%+.2f%%", bp / 100.0);
    }

    /**
     * Green for rises, red for falls, grey for no change.
     */
    private static ChatFormatting tone(long change) {
        return change > 0 ? ChatFormatting.GREEN : change < 0 ? ChatFormatting.RED : ChatFormatting.GRAY;
    }

    private void quotes() {
        // The index is in hundredths and its change is in basis points. Example: idx 10250 and
        // prev 10000 print 102.50 and +2.50%; a prev of 0 prints +0.00%.
        long idx = Market.index(d), prev = Market.indexPrevClose(d);
        lines.add(Component.translatable("os.laptopmod.exchange.con.index",
                String.format(Locale.ROOT, "%.2f", idx / 100.0)).append(" ")
                .append(Component.literal(pct(prev == 0 ? 0 : (int) ((idx - prev) * 10000 / prev)))
                        .withStyle(tone(idx - prev))));
        for (var q : d.quotes()) {
            lines.add(Component.literal(String.format(Locale.ROOT, "%-4s %10s ", q.listing.sym(),
                    Listing.price(q.price))).withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(pct(q.changeBp())).withStyle(tone(q.changeBp()))));
        }
    }

    /**
     * Bid and ask shown are the first market-maker level on each side.
     */
    private void quote(String sym) {
        Listing l = listing(sym);
        if (l == null) return;
        var q = d.quote(l.sym());
        lines.add(Component.literal(l.sym() + " ").withStyle(ChatFormatting.AQUA)
                .append(Component.translatable(l.nameKey())).append(" " + Listing.price(q.price) + " ")
                .append(Component.literal(pct(q.changeBp())).withStyle(tone(q.changeBp()))));
        say("ohlv", Listing.price(q.open), Listing.price(q.high), Listing.price(q.low), l.units(q.volume));
        say("bidask", Listing.price(Market.mmPrice(q, false, 0)), Listing.price(Market.mmPrice(q, true, 0)));
        say("stock", l.units(q.stock), l.units(l.target()), Listing.price(Market.fair(q)));
        // A symbol with no holding entry counts as zero, and the held line is skipped.
        long held = d.holdings(me()).containsKey(l.sym()) ? d.holdings(me()).get(l.sym()).qty : 0;
        if (held > 0) say("held", l.units(held), l.units(d.available(me(), l.sym())));
    }

    /**
     * One line per open order of this player: id, side, symbol, filled and total quantity, and
     * limit.
     */
    private void orders() {
        boolean any = false;
        for (var o : d.orders()) {
            if (!o.owner.equals(me())) continue;
            any = true;
            Listing l = Listing.get(o.sym);
            lines.add(Component.literal("#" + o.id + " ").withStyle(ChatFormatting.AQUA)
                    .append(Component.translatable(o.buy ? "os.laptopmod.exchange.buy"
                                    : "os.laptopmod.exchange.sell").withStyle(o.buy ? ChatFormatting.GREEN
                                    : ChatFormatting.RED))
                    .append(String.format(Locale.ROOT, " %s %s/%s @ %s", o.sym, l.units(o.filled),
                            l.units(o.qty), Listing.price(o.limit))));
        }
        if (!any) say("no_orders");
    }

    /**
     * Values and costs are in pips and are divided by PIPS_PER_CENT before Money.format. Totals
     * sum only the holdings that are shown. The bank balance is passed to Money.format without
     * that division.
     */
    private void portfolio() {
        long total = 0, cost = 0;
        boolean any = false;
        for (var e : d.holdings(me()).entrySet()) {
            var h = e.getValue();
            if (h.qty <= 0) continue;
            any = true;
            Listing l = Listing.get(e.getKey());
            long value = l.value(h.qty, d.quote(l.sym()).price);
            total += value;
            cost += h.cost;
            // Profit or loss per line against the stored cost basis; the sign is printed
            // separately and the amount is shown as an absolute value.
            long pl = value - h.cost;
            lines.add(Component.literal(String.format(Locale.ROOT, "%-4s %9s  ", l.sym(), l.units(h.qty)))
                    .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(Money.format(value / Listing.PIPS_PER_CENT) + "  ")
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal((pl >= 0 ? "+" : "-")
                            + Money.format(Math.abs(pl) / Listing.PIPS_PER_CENT))
                            .withStyle(tone(pl))));
        }
        if (!any) say("no_holdings");
        long pl = total - cost;
        lines.add(Component.translatable("os.laptopmod.exchange.con.total", Money.format(total / Listing.PIPS_PER_CENT))
                .append(" ").append(Component.literal((pl >= 0 ? "+" : "-")
                        + Money.format(Math.abs(pl) / Listing.PIPS_PER_CENT)).withStyle(tone(pl))));
        say("cash", Money.format(BankData.get(server).account(me(), name()).balance));
    }

    /**
     * Example: 1500000 gives "1.50 MH/s", 2500 gives "2.50 kH/s", and 999 gives "999 H/s".
     */
    private static String hash(long h) {
        if (h >= 1_000_000) return String.format(Locale.ROOT, "%.2f MH/s", h / 1e6);
        if (h >= 1_000) return String.format(Locale.ROOT, "%.2f kH/s", h / 1e3);
        return h + " H/s";
    }

    private void mineStatus() {
        Listing coin = Listing.get("BLK");
        CompoundTag os = os();
        say("mine_pc", Component.translatable(os.getBoolean("mining") ? "os.laptopmod.console.on"
                        : "os.laptopmod.console.off"), hash(Mining.computerHash(menu.installedParts())),
                Mining.computerWatts(menu.installedParts()));
        long rate = d.lastRate(me()), net = d.lastNetRate();
        // The share is this player's last rate as a percentage of the last network rate; with no
        // network rate it shows 0.
        say("mine_rate", hash(rate), hash(net), net <= 0 ? "0"
                : String.format(Locale.ROOT, "%.1f", rate * 100.0 / net));
        say("mine_chain", d.height(), coin.units(Mining.reward(d.height())), Mining.toHalving(d.height()));
        // Expected payout per in-game day (24000 ticks) at the current share of the network rate.
        long perDay = net <= 0 ? 0
                : (long) ((double) Mining.reward(d.height()) * rate / net * (24000.0 / Mining.blockTicks()));
        say("mine_day", coin.units(perDay), coin.units(d.mined(me())));
    }

    private void wallet() {
        Listing coin = Listing.get("BLK");
        say("wallet_addr", Mining.address(me()));
        // The wallet balance is the BLK holding, valued at the current BLK price and converted
        // from pips to cents.
        long held = d.holdings(me()).containsKey("BLK") ? d.holdings(me()).get("BLK").qty : 0;
        long price = d.quote("BLK").price;
        say("wallet_bal", coin.units(held), Money.format(coin.value(held, price) / Listing.PIPS_PER_CENT));
    }

    private void newsLines() {
        // Prints a placeholder when there is no news, otherwise one line per entry.
        if (d.news().isEmpty()) say("no_news");
        for (var n : d.news()) lines.add(newsLine(n));
    }

    /** One news entry as a console line. */
    public static MutableComponent newsLine(CompoundTag n) {
        long t = n.getLong("t");
        return Component.literal(String.format(Locale.ROOT, "D%d %02dh ", t / 24000 + 1,
                        t % 24000 / 1000)).withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.translatable("os.laptopmod.exchange.news." + n.getString("k"),
                        Component.translatable(n.getString("a"))).withStyle(ChatFormatting.GRAY));
    }

}
