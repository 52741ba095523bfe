/*
 * The market screen of the laptop OS asks the server for data through request() and gets each
 * answer in onData, keyed by action name. It then draws one of three tabs each frame from the last
 * answer it holds. Buttons and areas drawn during rendering carry string ids, and clicks come back
 * through clicked; ids of the form "name:index" go on to clickedIndexed, so the ids drawn and the
 * ids handled must agree. The shop tab edits a local copy of the selected server's entries, and
 * saveShop sends that copy back. The dirty flag tracks unsaved edits and stops incoming shop_mine
 * data from replacing them. The selection, scroll and lot count are shared by the Buy and
 * Villagers tabs and reset on every tab switch.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.client.VillagerOfferRow;
import com.ralberen.laptopmod.trade.VillagerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Market app with three tabs.
 *
 * Buy lists the offers of the shops in reach. Sell edits the player's own shop: files from the
 * server on the left are added as offers, priced and saved. Villagers lists the trades of the
 * villagers the market can reach and trades with them.
 */
public class MarketApp extends NetApp {
    /**
     * Height in pixels of one list row. With ROWS visible rows, each list area is 72 pixels tall
     * and starts 15 pixels below the top.
     */
    private static final int ROW = 18;
    private static final int ROWS = 4;
    /**
     * Tab indices also place the underline under the active tab, at x + tab * 42, which matches
     * the 42-pixel spacing of the tab buttons.
     */
    private static final int BUY = 0, SELL = 1, VILLAGERS = 2;
    /**
     * Upper bound for the lot count on the Buy tab; the Villagers tab caps at 64 instead, in
     * clicked.
     */
    private static final int MAX_LOTS = 999;
    /**
     * Upper bound for the lot size and the price of each shop entry; both are also kept at 1 or
     * more.
     */
    private static final int MAX_AMOUNT = 9_999;
    /**
     * Most offers a shop may hold; adding a file is refused once this many entries exist.
     */
    private static final int MAX_ENTRIES = 32;
    // The shop tab is laid out differently: files on the left to add from, the offer being
    // built on the right. The other tabs use the full width.
    private static final int FILES_W = 72;
    /**
     * The payment picker is a grid of 18-pixel cells, 9 across, with 3 rows visible at a time.
     */
    private static final int PICK_COLS = 9;
    private static final int PICK_ROWS = 3;

    private int tab = BUY;
    /**
     * Offers from the last market_list answer, read by keys such as item, lot, price, priceItem,
     * stock, open, mine, dim, shop and index.
     */
    private final List<CompoundTag> offers = new ArrayList<>();
    /**
     * Emerald balance shown on the Villagers tab, and free slots shown on the Buy tab (drawn in
     * red at zero).
     */
    private int emeralds, free;
    /**
     * One scroll offset is shared by the Buy and Villagers lists, since only one of them is drawn
     * at a time.
     */
    private int scroll;
    /**
     * Index into the filtered list (shown() or villagerRows()), not into offers. Editing the
     * filter resets it to -1, because the same index would then point at a different row.
     */
    private int selected = -1;
    private int lots = 1;
    private String filter = "";
    /**
     * Set when a trade request is sent and cleared by any list or trade answer; while set, the
     * trade buttons are disabled.
     */
    private boolean busy;
    /** Non-zero when the last market trade failed; the room reported by the server. */
    private int roomWarning;

    /** One clickable row: which villager and which of its offers. */
    private record VillagerRow(VillagerView villager, int index, VillagerView.Offer offer) {
    }

    /**
     * Replaced as a whole by each villager_list answer.
     */
    private List<VillagerView> villagers = new ArrayList<>();
    /**
     * These three values only choose which message an empty villager list shows.
     */
    private int markets, onlineMarkets;
    private boolean cabled = true;

    /**
     * Servers from shop_mine. Each carries name, running, dim, pos, shopName, entries and files.
     */
    private final List<CompoundTag> servers = new ArrayList<>();
    /**
     * Payment items for the picker; the first one becomes the default payment of a newly added
     * entry.
     */
    private final List<CompoundTag> currencies = new ArrayList<>();
    /**
     * Editable copies of the selected server's entries, sent back whole by saveShop.
     */
    private final List<CompoundTag> entries = new ArrayList<>();
    /**
     * Stays false until the first shop_mine answer arrives; until then the shop tab draws only its
     * background.
     */
    private boolean shopsLoaded;
    /** Shop edits not yet saved — loading fresh data now would throw them away. */
    private boolean dirty;
    /**
     * Index into servers. It is clamped when new data arrives and wrapped around by the arrow
     * buttons.
     */
    private int server;
    private int fileScroll, entryScroll;
    /** Which offer's payment item is being chosen, or -1 for the list itself. */
    private int picking = -1;
    private int pickScroll;
    private String shopName = "";
    private EditBox search;
    private EditBox nameBox;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.market");
    }

    @Override
    protected void connected() {
        refresh();
    }

    @Override
    public void init() {
        // Both boxes are created again on each init. The stored text is set before the responder
        // is attached, so restoring it neither resets the scroll and selection nor marks the shop
        // dirty.
        search = widget(new EditBox(font, x + 129, y + 3, 56, 9, Component.translatable("gui.laptopmod.search")));
        search.setBordered(false);
        search.setValue(filter);
        // Every filtered list changes with the text, so scroll positions and the selection go back
        // to the start.
        search.setResponder(t -> {
            filter = t;
            scroll = 0;
            fileScroll = 0;
            selected = -1;
        });
        nameBox = widget(new EditBox(font, x + 87, y + h - 11, 86, 9, Component.translatable("os.laptopmod.shop.name")));
        nameBox.setBordered(false);
        nameBox.setMaxLength(32);
        nameBox.setValue(shopName);
        nameBox.setResponder(t -> {
            // Only a real change marks the shop as edited.
            if (!t.equals(shopName)) dirty = true;
            shopName = t;
        });
        // Also recomputed each frame in renderOnline, because the tab or the server list can
        // change without init running.
        nameBox.visible = tab == SELL && !servers.isEmpty();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        switch (action) {
            case "market_list" -> {
                busy = false;
                offers.clear();
                // 10 is the NBT type id of compound tags, so only compound elements of the list
                // are read.
                for (Tag t : data.getList("offers", 10)) offers.add((CompoundTag) t);
                free = data.getInt("free");
            }
            case "villager_list" -> {
                busy = false;
                ClientLevel level = Minecraft.getInstance().level;
                // With no client level loaded, the previous villager list is kept while the
                // counters below are still updated.
                if (level != null) villagers = VillagerView.read(data.getList("villagers", 10), level.registryAccess());
                markets = data.getInt("markets");
                onlineMarkets = data.getInt("online");
                cabled = data.getBoolean("cabled");
                emeralds = data.getInt("emeralds");
            }
            case "market_trade" -> {
                busy = false;
                boolean ok = toastAnswer(data);
                // A failed trade reports the room it needed.
                roomWarning = ok ? 0 : data.getInt("room");
            }
            case "villager_trade" -> {
                busy = false;
                toastAnswer(data);
            }
            case "shop_mine" -> {
                shopsLoaded = true;
                servers.clear();
                for (Tag t : data.getList("servers", 10)) servers.add((CompoundTag) t);
                currencies.clear();
                for (Tag t : data.getList("currencies", 10)) currencies.add((CompoundTag) t);
                // Keeps the index inside the new list. With 2 servers and an index of 3, it
                // becomes min(3, 1) = 1. An empty list gives max(0, -1) = 0, so the code elsewhere
                // still checks server < servers.size().
                server = Math.max(0, Math.min(server, servers.size() - 1));
                // Unsaved edits are kept over fresh server data.
                if (!dirty) loadShop();
            }
            case "shop_save" -> {
                // Only a successful save clears the flag; after a failure the edits stay and Save
                // stays enabled.
                if (toastAnswer(data)) dirty = false;
            }
            default -> {
            }
        }
    }

    /**
     * Rebuilds the editor from the received tag of the selected server and clears any unsaved
     * edits. Entries are deep-copied, so editing them leaves the received server tags unchanged
     * for a later reload.
     */
    private void loadShop() {
        entries.clear();
        picking = -1;
        entryScroll = 0;
        fileScroll = 0;
        shopName = "";
        if (server < servers.size()) {
            CompoundTag s = servers.get(server);
            for (Tag t : s.getList("entries", 10)) entries.add(((CompoundTag) t).copy());
            shopName = s.getString("shopName");
        }
        // The name box's responder sees text equal to shopName here, so setting it does not mark
        // the shop dirty.
        if (nameBox != null) nameBox.setValue(shopName);
        dirty = false;
    }

    /**
     * The filter must already be trimmed and lower-cased. An empty stack never matches, so absent
     * second villager costs are not hits.
     */
    private boolean matches(ItemStack s, String f) {
        return !s.isEmpty() && s.getHoverName().getString().toLowerCase(Locale.ROOT).contains(f);
    }

    /** The offers to draw: filtered by the thing being sold or the shop selling it. */
    private List<CompoundTag> shown() {
        List<CompoundTag> out = new ArrayList<>();
        String f = filter.trim().toLowerCase(Locale.ROOT);
        for (CompoundTag o : offers) {
            // An empty filter keeps every offer. Otherwise an offer stays if either its item name
            // or its shop name contains the text.
            if (!f.isEmpty() && !matches(readItem(o.getCompound("item")), f)
                    && !o.getString("shopName").toLowerCase(Locale.ROOT).contains(f)) continue;
            out.add(o);
        }
        return out;
    }

    /** One row per trade offer of each villager, filtered by villager name or the items involved. */
    private List<VillagerRow> villagerRows() {
        List<VillagerRow> out = new ArrayList<>();
        String f = filter.trim().toLowerCase(Locale.ROOT);
        for (VillagerView v : villagers) {
            // A hit on the villager's name keeps all of its offers, whatever items they trade.
            boolean nameHit = v.title().getString().toLowerCase(Locale.ROOT).contains(f);
            for (int i = 0; i < v.offers().size(); i++) {
                VillagerView.Offer o = v.offers().get(i);
                if (!f.isEmpty() && !nameHit && !matches(o.result(), f)
                        && !matches(o.a(), f) && !matches(o.b(), f)) continue;
                // The offer's index within its own villager is kept, because trade() sends that
                // index, not the row number.
                out.add(new VillagerRow(v, i, o));
            }
        }
        return out;
    }

    /**
     * Only the item's display name is filtered here. The add:i ids index this filtered list, so
     * the click handler must call this method again with the same filter.
     */
    private List<CompoundTag> serverFiles() {
        List<CompoundTag> out = new ArrayList<>();
        if (server >= servers.size()) return out;
        String f = filter.trim().toLowerCase(Locale.ROOT);
        for (Tag t : servers.get(server).getList("files", 10)) {
            CompoundTag file = (CompoundTag) t;
            if (!f.isEmpty() && !matches(readItem(file.getCompound("item")), f)) continue;
            out.add(file);
        }
        return out;
    }

    /**
     * Compares whole item compounds, so the same item with different tag data counts as a separate
     * listing.
     */
    private boolean listed(CompoundTag item) {
        for (CompoundTag e : entries) {
            if (e.getCompound("item").equals(item)) return true;
        }
        return false;
    }

    // ---- drawing primitives --------------------------------------------------------------

    /** Wrapped text, centred on a point. */
    private void centered(GuiGraphics g, Component t, int cx, int cy, int maxW, int color) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Explicit line breaks are honoured first, then each part is wrapped to maxW.
        for (String part : t.getString().split("\n")) lines.addAll(font.split(FormattedText.of(part), maxW));
        // Lines are 10 pixels apart. Three lines start 15 pixels above cy, which centres the block
        // vertically.
        int ty = cy - lines.size() * 10 / 2;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, cx - font.width(line) / 2, ty, color, false);
            ty += 10;
        }
    }

    /**
     * A framed text field. While it is empty and unfocused the hint is drawn inside it,
     * shrunk to fit the box.
     */
    private void inputBox(GuiGraphics g, EditBox box, Component hint) {
        // The frame extends 3 pixels left and right of the box and is 12 pixels tall; the border
        // turns blue while the box has focus.
        int bx = box.getX() - 3, by = box.getY() - 2, bw = box.getWidth() + 6, bh = 12;
        g.fill(bx, by, bx + bw, by + bh, box.isFocused() ? 0xFF5AAAF0 : 0xFF3A4458);
        g.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, 0xFF0C0D12);
        if (box.getValue().isEmpty() && !box.isFocused()) {
            // The hint is scaled to fit, at most 0.75. A 100-pixel hint in a 56-pixel box gives
            // 0.56; the y offset then centres the shrunk 8-pixel-high text.
            float s = Math.min(0.75f, (float) box.getWidth() / Math.max(1, font.width(hint)));
            small(g, hint, box.getX(), box.getY() + Math.round((8f - 8f * s) / 2f), 0xFF9AA0AA, s);
        }
    }

    private void stepper(GuiGraphics g, String id, int sx, int sy, int value, int color, int mx, int my) {
        // The sign goes before the index separator, so clickedIndexed sees "lot-" / "lot+".
        button(g, id.replace(":", "-:"), sx, sy, 9, 11, Component.literal("-"), mx, my);
        // A value wider than the gap between the buttons is drawn smaller.
        Component v = Component.literal(Integer.toString(value));
        int tw = font.width(v);
        // The value is centred in the 24-pixel gap. A 30-pixel-wide value is instead drawn at
        // 24/30 = 0.8 scale from the gap's left edge.
        if (tw <= 24) g.drawString(font, v, sx + 22 - tw / 2, sy + 2, color, false);
        else small(g, v, sx + 10, sy + 3, color, 24f / tw);
        button(g, id.replace(":", "+:"), sx + 35, sy, 9, 11, Component.literal("+"), mx, my);
    }

    /** Ctrl x100, Shift x10. */
    private static int step() {
        // Control is checked first, so Control with Shift also gives 100.
        return Screen.hasControlDown() ? 100 : Screen.hasShiftDown() ? 10 : 1;
    }

    // ---- rendering ----------------------------------------------------------------------

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        button(g, "tab_buy", x, y, 40, 12, Component.translatable("os.laptopmod.market.buy_tab"), mx, my);
        button(g, "tab_sell", x + 42, y, 40, 12, Component.translatable("os.laptopmod.market.sell_tab"), mx, my);
        button(g, "tab_villagers", x + 84, y, 40, 12,
                Component.translatable("os.laptopmod.market.villagers_tab"), mx, my);
        // Underline under the active tab.
        int tx = x + tab * 42;
        g.fill(tx, y + 12, tx + 40, y + 13, 0xFF4A9AE0);

        inputBox(g, search, Component.translatable("gui.laptopmod.search"));
        button(g, "refresh", x + 190, y, 16, 12, Component.literal("\u21BB"), mx, my);

        // The name box is a real widget, so it is hidden on other tabs and when there is no server
        // to name.
        nameBox.visible = tab == SELL && !servers.isEmpty();
        // Only the Villagers tab shows the emerald balance, and only the Buy tab shows the
        // free-slot count.
        if (tab == VILLAGERS) {
            item(g, new ItemStack(Items.EMERALD), x + w - 34, y - 2);
            text(g, Integer.toString(emeralds), x + w - 18, y + 2, 0xFF55DD77);
            renderVillagers(g, mx, my);
            return;
        }
        if (tab == SELL) {
            renderShop(g, mx, my);
            return;
        }
        small(g, Component.translatable("os.laptopmod.market.free", free),
                x + 209, y + 3, free > 0 ? 0xFF9AA0AA : 0xFFFF7070, 0.6f);
        renderBuy(g, mx, my);
    }

    private void renderBuy(GuiGraphics g, int mx, int my) {
        List<CompoundTag> list = shown();
        // Clamps the scroll against the list as it is now, since the filter or new data may shrink
        // it. For 10 rows, 8 becomes 6. Scrolling with the wheel only bounds the value at zero.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - ROWS)));
        int ly = y + 15;
        g.fill(x, ly, x + w, ly + ROWS * ROW, 0xC0101218);

        if (list.isEmpty()) {
            // Tells "no offers at all" apart from "every offer filtered out".
            centered(g, Component.translatable(offers.isEmpty()
                    ? "os.laptopmod.market.no_shops" : "os.laptopmod.market.nothing"),
                    x + w / 2, ly + ROWS * ROW / 2, w - 24, 0xFF9AA0AA);
        }
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= list.size()) break;
            CompoundTag o = list.get(i);
            int ry = ly + r * ROW;
            if (i == selected) g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
            else if (inside(mx, my, x, ry, w - 4, ROW)) g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);

            ItemStack s = readItem(o.getCompound("item"));
            item(g, s, x + 2, ry + 1);
            // Reads as the lot size then the item; the name is dimmed when the shop is closed.
            Component name = Component.literal(o.getInt("lot") + "x ").append(s.getHoverName());
            fit(g, name, x + 21, ry + 1, 100, o.getBoolean("open") ? 0xFFE6E6E6 : 0xFF9AA0AA);
            small(g, Component.translatable(o.getBoolean("mine") ? "os.laptopmod.market.shop_mine"
                            : "os.laptopmod.market.shop_line", o.getString("shopName"), o.getString("owner")),
                    x + 21, ry + 10, 0xFF9AA0AA, 0.6f);

            // The price reads "<count>× <item>", the count right-aligned against the item.
            ItemStack pay = readItem(o.getCompound("priceItem"));
            Component amount = Component.literal(o.getInt("price") + "\u00D7");
            // Capping the width at 26 keeps the right edge of the price at x+150, against the
            // payment item drawn at x+151.
            int aw = Math.min(26, font.width(amount));
            fit(g, amount, x + 150 - aw, ry + 5, 26, 0xFF55DD77);
            item(g, pay, x + 151, ry + 1);
            if (inside(mx, my, x + 151, ry + 1, 16, 16)) shell.tooltip(pay.getHoverName());
            if (inside(mx, my, x + 2, ry + 1, 16, 16)) shell.tooltip(s.getHoverName());

            // Closed shops and empty stock are shown in red.
            int avail = o.getInt("stock");
            Component state = !o.getBoolean("open")
                    ? Component.translatable("os.laptopmod.market.closed")
                    : Component.translatable("os.laptopmod.market.stock", avail);
            fit(g, state, x + 172, ry + 5, w - 178,
                    o.getBoolean("open") && avail > 0 ? 0xFF9AA0AA : 0xFFFF7070);
            // The row index is its position in the filtered list, which becomes selected on click.
            area("row:" + i, x, ry, w - 4, ROW);
        }
        // The scroll bar is drawn for the filtered list even when it is empty.
        scrollBar(g, x + w - 3, ly, ROWS * ROW, scroll, ROWS, list.size());

        // Footer priority: a room warning first, then the hint when nothing valid is selected,
        // then the purchase controls for the selected row.
        int by = y + h - 14;
        if (roomWarning > 0) {
            // The last purchase needed more room; offer to open the files app.
            g.fill(x, by - 1, x + w, by + 13, 0x60FF4040);
            fit(g, Component.translatable("os.laptopmod.market.make_room", roomWarning),
                    x + 3, by + 2, w - 82, 0xFFE6E6E6);
            button(g, "files", x + w - 76, by, 60, 12,
                    Component.translatable("os.laptopmod.market.open_files"), mx, my);
            button(g, "dismiss", x + w - 14, by, 12, 12, Component.literal("x"), mx, my);
        } else if (selected < 0 || selected >= list.size()) {
            small(g, Component.translatable("os.laptopmod.market.hint"), x, by + 3, 0xFF9AA0AA, 0.7f);
        } else {
            CompoundTag o = list.get(selected);
            lotButtons(g, by, mx, my);
            ItemStack pay = readItem(o.getCompound("priceItem"));
            Component total = Component.translatable("os.laptopmod.market.total_buy",
                    lots * o.getInt("lot"), o.getInt("price") * lots, pay.getHoverName());
            fit(g, total, x + 50, by + 2, 128, 0xFFE6E6E6);

            // The stock is compared directly with the lot count. Own offers and closed shops can
            // never be bought here.
            boolean can = !busy && o.getBoolean("open") && !o.getBoolean("mine")
                    && o.getInt("stock") >= lots;
            button(g, "trade", x + w - 62, by, 60, 12,
                    Component.translatable("os.laptopmod.market.buy"), mx, my, can);
        }
    }

    /**
     * Shared by the Buy and Villagers footers; the ids less and more change the same lots field.
     */
    private void lotButtons(GuiGraphics g, int by, int mx, int my) {
        button(g, "less", x, by, 12, 12, Component.literal("-"), mx, my);
        fit(g, Component.literal(Integer.toString(lots)), x + 14, by + 2, 20, 0xFFE6E6E6);
        button(g, "more", x + 36, by, 12, 12, Component.literal("+"), mx, my);
    }

    // ---- shop ---------------------------------------------------------------------------

    private void renderShop(GuiGraphics g, int mx, int my) {
        int ly = y + 15;
        int rows = ROWS;
        g.fill(x, ly, x + w, ly + rows * ROW, 0xC0101218);
        // Before the first shop_mine answer, an empty area is drawn instead of a misleading "no
        // server" message.
        if (!shopsLoaded) return;

        if (servers.isEmpty()) {
            centered(g, Component.translatable("os.laptopmod.shop.no_server"), x + w / 2, ly + rows * ROW / 2, w - 24, 0xFF9AA0AA);
            return;
        }
        CompoundTag srv = servers.get(server);

        // Files on the selected server, filtered and scrollable; clicking one adds it as an offer.
        List<CompoundTag> files = serverFiles();
        // Same upper clamp as the Buy list, applied to the filtered file list.
        fileScroll = Math.max(0, Math.min(fileScroll, Math.max(0, files.size() - rows)));
        for (int r = 0; r < rows; r++) {
            int i = fileScroll + r;
            if (i >= files.size()) break;
            CompoundTag f = files.get(i);
            int ry = ly + r * ROW;
            ItemStack s = readItem(f.getCompound("item"));
            if (inside(mx, my, x, ry, FILES_W - 3, ROW)) {
                g.fill(x, ry, x + FILES_W - 3, ry + ROW, OsApp.ROW);
                shell.tooltip(s.getHoverName());
            }
            item(g, s, x + 1, ry + 1);
            // Files already listed are named in green.
            fit(g, s.getHoverName(), x + 19, ry + 1, FILES_W - 22,
                    listed(f.getCompound("item")) ? 0xFF55DD77 : 0xFFE6E6E6);
            small(g, Component.literal("x" + f.getInt("count")), x + 19, ry + 10, 0xFF9AA0AA, 0.6f);
            // Clicking adds this file as a new offer. The index refers to serverFiles(), not to
            // the raw file list.
            area("add:" + i, x, ry, FILES_W - 3, ROW);
        }
        scrollBar(g, x + FILES_W - 3, ly, rows * ROW, fileScroll, rows, files.size());
        if (files.isEmpty()) wrap(g, Component.translatable("os.laptopmod.shop.no_files"),
                x + 2, ly + 4, FILES_W - 6, 0xFF9AA0AA, 7);

        g.fill(x + FILES_W, ly, x + FILES_W + 1, ly + rows * ROW, 0xFF3A3E4A);
        int ex = x + FILES_W + 4;
        int ew = w - FILES_W - 4;

        // The picker takes the place of the entry list while picking points at an existing entry;
        // an out-of-range value falls back to the list.
        if (picking < 0 || picking >= entries.size()) {
            entryScroll = Math.max(0, Math.min(entryScroll, Math.max(0, entries.size() - rows)));
            for (int r = 0; r < rows; r++) {
                int i = entryScroll + r;
                if (i >= entries.size()) break;
                CompoundTag e = entries.get(i);
                int ry = ly + r * ROW;
                ItemStack s = readItem(e.getCompound("item"));
                item(g, s, ex + 1, ry + 1);
                if (inside(mx, my, ex + 1, ry + 1, 16, 16)) shell.tooltip(s.getHoverName());

                // Row layout: lot stepper, "=", price stepper, payment slot, then the delete
                // button at the right edge. The steppers' ids become lot±:i and price±:i.
                stepper(g, "lot:" + i, ex + 19, ry + 3, e.getInt("lot"), 0xFFE6E6E6, mx, my);
                text(g, "=", ex + 66, ry + 5, 0xFF9AA0AA);
                stepper(g, "price:" + i, ex + 73, ry + 3, e.getInt("price"), 0xFF55DD77, mx, my);

                // Payment item; clicking it opens the picker.
                ItemStack pay = readItem(e.getCompound("priceItem"));
                boolean over = inside(mx, my, ex + 120, ry + 1, 16, 16);
                g.fill(ex + 119, ry, ex + 137, ry + 18, over ? 0xFF5AAAF0 : 0xFF3A4458);
                g.fill(ex + 120, ry + 1, ex + 136, ry + 17, 0xFF0C0D12);
                item(g, pay, ex + 120, ry + 1);
                if (over) shell.tooltip(Component.translatable("os.laptopmod.shop.pay_with", pay.getHoverName()));
                area("pick:" + i, ex + 119, ry, 18, 18);

                button(g, "del:" + i, ex + ew - 17, ry + 3, 10, 11, Component.literal("x"), mx, my);
            }
            // The entries share the right-edge scroll bar position with the picker grid.
            scrollBar(g, x + w - 3, ly, rows * ROW, entryScroll, rows, entries.size());
            if (entries.isEmpty()) {
                wrap(g, Component.translatable("os.laptopmod.shop.how"), ex + 3, ly + 4, ew - 6, 0xFF9AA0AA, 7);
            }
        } else {
            renderPicker(g, ex, ly, ew, mx, my);
        }

        // Footer: server switcher, shop name and save.
        int by = y + h - 14;
        // The arrows appear only with more than one server; the name then gets 58 pixels instead
        // of 80.
        boolean many = servers.size() > 1;
        if (many) button(g, "srv-", x, by, 10, 12, Component.literal("<"), mx, my);
        Component sname = Component.literal(srv.getString("name"));
        fit(g, sname, x + (many ? 12 : 0), by + 2, many ? 58 : 80,
                srv.getBoolean("running") ? 0xFFE6E6E6 : 0xFFFF7070);
        // The 82-pixel hover area covers both arrows and the name, and tells whether the server is
        // running.
        if (inside(mx, my, x, by, 82, 12)) shell.tooltip(Component.translatable(
                srv.getBoolean("running") ? "os.laptopmod.shop.server_on" : "os.laptopmod.shop.server_off"));
        if (many) button(g, "srv+", x + 72, by, 10, 12, Component.literal(">"), mx, my);

        inputBox(g, nameBox, Component.translatable("os.laptopmod.shop.name"));
        // Enabled only while there are unsaved edits.
        button(g, "save", x + w - 62, by, 60, 12,
                Component.translatable("os.laptopmod.save"), mx, my, dirty);
    }

    /** Grid of currencies to choose an offer's payment item from. */
    private void renderPicker(GuiGraphics g, int px, int py, int pw, int mx, int my) {
        small(g, Component.translatable("os.laptopmod.shop.pick_pay"), px, py + 2, 0xFFE6E6E6, 0.7f);
        button(g, "pick_close", px + pw - 13, py + 1, 10, 9, Component.literal("x"), mx, my);

        // Rows round up. 20 currencies need (20 + 8) / 9 = 3 rows; 30 need 4, which allows one
        // step of scrolling.
        int rows = (currencies.size() + PICK_COLS - 1) / PICK_COLS;
        pickScroll = Math.max(0, Math.min(pickScroll, Math.max(0, rows - PICK_ROWS)));
        int gy = py + 12;
        for (int r = 0; r < PICK_ROWS; r++) {
            for (int c = 0; c < PICK_COLS; c++) {
                // Cell index in row-major order, offset by whole scrolled rows of 9.
                int i = (pickScroll + r) * PICK_COLS + c;
                // Only ends the current row, but every later row starts at a larger index, so
                // nothing more is drawn.
                if (i >= currencies.size()) break;
                int ix = px + c * 18, iy = gy + r * 18;
                ItemStack s = readItem(currencies.get(i));
                if (inside(mx, my, ix, iy, 18, 18)) {
                    g.fill(ix, iy, ix + 18, iy + 18, OsApp.ROW);
                    shell.tooltip(s.getHoverName());
                }
                item(g, s, ix + 1, iy + 1);
                area("cur:" + i, ix, iy, 18, 18);
            }
        }
        scrollBar(g, x + w - 3, gy, PICK_ROWS * 18, pickScroll, PICK_ROWS, rows);
    }

    // ---- villagers ----------------------------------------------------------------------

    private void renderVillagers(GuiGraphics g, int mx, int my) {
        List<VillagerRow> list = villagerRows();
        // Same clamp as the Buy list; the two tabs share scroll and selected.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - ROWS)));
        int ly = y + 15;
        g.fill(x, ly, x + w, ly + ROWS * ROW, 0xC0101218);

        if (list.isEmpty()) {
            // Checks run from the most basic reason outward: no cable, no market, no market
            // online, no villagers, and finally everything filtered out.
            String key = !cabled ? "os.laptopmod.villagers.laptop"
                    : markets == 0 ? "os.laptopmod.villagers.no_market"
                    : onlineMarkets == 0 ? "os.laptopmod.villagers.offline"
                    : villagers.isEmpty() ? "os.laptopmod.villagers.none"
                    : "os.laptopmod.market.nothing";
            wrap(g, Component.translatable(key), x + 8, ly + 12, w - 16, 0xFF9AA0AA, 5);
        }

        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= list.size()) break;
            VillagerRow row = list.get(i);
            int ry = ly + r * ROW;
            if (i == selected) g.fill(x, ry, x + w - 4, ry + ROW, 0x804A9AE0);
            else if (inside(mx, my, x, ry, w - 4, ROW)) g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);

            VillagerOfferRow.draw(g, font, row.offer(), x + 2, ry + 1);
            ItemStack hover = VillagerOfferRow.hovered(row.offer(), x + 2, ry + 1, mx, my);
            if (!hover.isEmpty()) shell.tooltip(VillagerOfferRow.name(row.offer(), hover));

            // The text column starts after the offer graphic drawn at x+2, leaving 74 pixels for
            // it plus a 4-pixel gap.
            int tx = x + 2 + 74 + 4;
            fit(g, row.villager().title(), tx, ry + 1, w - (tx - x) - 40, 0xFFE6E6E6);
            small(g, Component.translatable("os.laptopmod.villagers.distance", row.villager().dist()),
                    tx, ry + 10, 0xFF9AA0AA, 0.6f);
            // Uses out of the maximum; red once out of stock.
            text(g, row.offer().uses() + "/" + row.offer().max(), x + w - 36, ry + 5,
                    row.offer().outOfStock() ? 0xFFFF7070 : 0xFF9AA0AA);
            area("row:" + i, x, ry, w - 4, ROW);
        }
        scrollBar(g, x + w - 3, ly, ROWS * ROW, scroll, ROWS, list.size());

        int by = y + h - 14;
        if (selected < 0 || selected >= list.size()) {
            small(g, Component.translatable("os.laptopmod.villagers.hint"), x, by + 3, 0xFF9AA0AA, 0.7f);
        } else {
            VillagerRow row = list.get(selected);
            lotButtons(g, by, mx, my);
            fit(g, Component.translatable("os.laptopmod.villagers.total_of", lots, row.offer().total(lots)),
                    x + 50, by + 2, 128, 0xFFE6E6E6);
            button(g, "trade", x + w - 62, by, 60, 12,
                    Component.translatable("os.laptopmod.villagers.trade"), mx, my, !busy && !row.offer().outOfStock());
        }
    }

    // ---- input --------------------------------------------------------------------------

    private void refresh() {
        // Each tab fetches its own data; Buy is the fallback for any other tab value.
        request(tab == VILLAGERS ? "villager_list" : tab == SELL ? "shop_mine" : "market_list");
    }

    /**
     * The request names the target server by the dim and pos of the selected server's tag. It
     * carries the current name and the full entry list, not only the changes.
     */
    private void saveShop() {
        if (server >= servers.size()) return;
        CompoundTag s = servers.get(server);
        CompoundTag t = new CompoundTag();
        t.putString("dim", s.getString("dim"));
        t.putLong("pos", s.getLong("pos"));
        t.putString("shopName", shopName);
        ListTag list = new ListTag();
        list.addAll(entries);
        t.put("entries", list);
        request("shop_save", t);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        switch (id) {
            case "tab_buy", "tab_sell", "tab_villagers" -> {
                int next = id.equals("tab_buy") ? BUY : id.equals("tab_sell") ? SELL : VILLAGERS;
                // Clicking the active tab does nothing. Switching clears the selection, scroll,
                // lot count and warning, then fetches the new tab's data.
                if (next == tab) return;
                tab = next;
                selected = -1;
                scroll = 0;
                lots = 1;
                roomWarning = 0;
                refresh();
            }
            case "refresh" -> refresh();
            case "less" -> {
                // Never below 1. Pressing minus with Shift at 4 gives 1.
                lots = Math.max(1, lots - step());
                roomWarning = 0;
            }
            case "more" -> {
                // Villager trades stop at 64 repeats and market buys at 999. At 995 with Shift, it
                // gives 999, not 1005.
                lots = Math.min(tab == VILLAGERS ? 64 : MAX_LOTS, lots + step());
                roomWarning = 0;
            }
            case "files" -> shell.open("files");
            case "dismiss" -> roomWarning = 0;
            case "save" -> saveShop();
            case "srv-", "srv+" -> {
                if (servers.isEmpty()) return;
                // Wraps in both directions. With 3 servers, "-" from 0 gives floorMod(-1, 3) = 2.
                // loadShop then discards any unsaved edits.
                server = Math.floorMod(server + (id.endsWith("+") ? 1 : -1), servers.size());
                loadShop();
            }
            case "pick_close" -> picking = -1;
            case "trade" -> trade();
            // Any id not matched above is tried as an indexed id.
            default -> clickedIndexed(id);
        }
    }

    private void trade() {
        if (tab == VILLAGERS) {
            // selected is resolved against a freshly built filtered list. With the filter
            // unchanged since the last frame, this is the row the player clicked.
            List<VillagerRow> list = villagerRows();
            if (selected < 0 || selected >= list.size()) return;
            VillagerRow row = list.get(selected);
            CompoundTag t = new CompoundTag();
            t.putUUID("id", row.villager().id());
            t.putInt("index", row.index());
            // The villager is identified by UUID and the offer by its index within that villager;
            // lots is sent as the repeat count.
            t.putInt("times", lots);
            busy = true;
            request("villager_trade", t);
            return;
        }
        List<CompoundTag> list = shown();
        if (selected < 0 || selected >= list.size()) return;
        CompoundTag o = list.get(selected);
        CompoundTag t = new CompoundTag();
        // The offer tag's own dim, shop and index identify it, so the filtered position never
        // leaves the client.
        t.putString("dim", o.getString("dim"));
        t.putLong("shop", o.getLong("shop"));
        t.putInt("index", o.getInt("index"));
        t.putInt("lots", lots);
        busy = true;
        request("market_trade", t);
    }

    private void clickedIndexed(String id) {
        int sep = id.indexOf(':');
        if (sep < 0) return;
        String what = id.substring(0, sep);
        // The text after the colon must be an integer; every id built during rendering uses a list
        // index there.
        int i = Integer.parseInt(id.substring(sep + 1));
        switch (what) {
            case "row" -> {
                // Picking a different row starts again at one lot, so a large count is not carried
                // over to another offer.
                if (i != selected) lots = 1;
                selected = i;
                roomWarning = 0;
            }

            case "add" -> {
                List<CompoundTag> files = serverFiles();
                // Refused when the shop already holds 32 entries or the index is past the current
                // filtered files.
                if (i >= files.size() || entries.size() >= MAX_ENTRIES) return;
                CompoundTag item = files.get(i).getCompound("item");
                if (listed(item)) return;
                CompoundTag e = new CompoundTag();
                e.put("item", item.copy());
                e.putInt("lot", 1);
                e.putInt("price", 1);
                // New offers start at 1 item for 1 of the first currency, or an empty payment tag
                // when no currency is known.
                e.put("priceItem", currencies.isEmpty() ? new CompoundTag() : currencies.get(0).copy());
                entries.add(e);
                // New rows are added at the end, which is off-screen once the list grows.
                entryScroll = Math.max(0, entries.size() - ROWS);
                dirty = true;
            }
            case "del" -> {
                if (i >= entries.size()) return;
                // The entry scroll is not adjusted here; the next render clamps it.
                entries.remove(i);
                dirty = true;
            }
            case "pick" -> {
                picking = i;
                pickScroll = 0;
            }
            case "cur" -> {
                if (picking < 0 || picking >= entries.size() || i >= currencies.size()) return;
                // Assigns a copy of the chosen currency and closes the picker.
                entries.get(picking).put("priceItem", currencies.get(i).copy());
                picking = -1;
                dirty = true;
            }
            case "lot-", "lot+", "price-", "price+" -> {
                if (i >= entries.size()) return;
                // "lot+" gives "lot" and "price-" gives "price", the tag key to change.
                String field = what.substring(0, what.length() - 1);
                int delta = step() * (what.endsWith("+") ? 1 : -1);
                CompoundTag e = entries.get(i);
                // Clamped to 1..9999. Price 5 with Control and minus gives max(1, -95) = 1.
                e.putInt(field, Math.max(1, Math.min(MAX_AMOUNT, e.getInt(field) + delta)));
                dirty = true;
            }
            default -> {
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // One step per wheel event, whatever its size. The sign is flipped so scrolling up moves
        // toward the top.
        int d = -(int) Math.signum(delta);
        // On the shop tab the open picker takes the wheel. Otherwise the pointer's side of the
        // divider chooses between files and entries. Only the lower bound is kept here; the render
        // methods clamp the top.
        if (tab == SELL) {
            if (picking >= 0) pickScroll = Math.max(0, pickScroll + d);
            else if (mx < x + FILES_W) fileScroll = Math.max(0, fileScroll + d);
            else entryScroll = Math.max(0, entryScroll + d);
        } else scroll = Math.max(0, scroll + d);
        // The event is always reported as handled.
        return true;
    }
}
