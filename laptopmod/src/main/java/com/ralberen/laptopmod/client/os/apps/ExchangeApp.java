/*
 * Draws a five-tab trading terminal for listed symbols and a mined coin, and turns clicks in it
 * into server requests. While connected, tick calls refresh every 20 ready ticks, which sends
 * "exchange_info" with the current selection and timeframe. onData then replaces the shared info
 * tag and rebuilds the quotes map and order list, and the drawing methods take all market data
 * from that snapshot. renderOnline draws the tab strip and index, then hands off to one drawing
 * method per tab; buttons and rows register click areas by string id, and clicked parses those ids
 * to change view state or send an action through send. The four EditBox widgets copy their text
 * into plain string fields, which init reads back when it rebuilds the boxes and which the actions
 * send.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.exchange.ExchangeOs;
import com.ralberen.laptopmod.exchange.Listing;
import com.ralberen.laptopmod.exchange.Mining;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Exchange: a trading terminal for the stock market and the coin.
 * Five tabs - Market, Detail, Portfolio, Orders, Crypto - read-mostly
 * except for order entry.
 *
 * One request fetches everything each tab needs, repeated once a second
 * while connected.
 */
public class ExchangeApp extends NetApp {

    /**
     * Tab indices match the positions in TABS, and renderOnline registers each tab's click area as
     * "tab:" plus this index, which clicked parses back into tab.
     */
    private static final int MARKET = 0, DETAIL = 1, PORTFOLIO = 2, ORDERS = 3, CRYPTO = 4;
    private static final String[] TABS = {"market", "detail", "portfolio", "orders", "crypto"};

    /**
     * Price-move colours picked by tone: UP for a positive change, DOWN for a negative one, FLAT
     * for zero.
     */
    private static final int UP = 0xFF4CD07A, DOWN = 0xFFFF6464, FLAT = 0xFFB0B4BC;
    private static final int GRID = 0x18FFFFFF, HEAD = 0xFF8FA8C8;
    private static final float S = 0.7f;          // scale of the small text

    private int tab = MARKET;
    private int sub;                              // orders sub: 0 open 1 fills 2 tape
    /**
     * One scroll offset is shared by every list view, so clicked resets it to 0 on each tab or
     * sub-tab change, and each list clamps it to its own size when drawn.
     */
    private int scroll;
    /**
     * Counts only ticks in which ready() holds, so the refresh cadence restarts from zero after
     * the threshold is hit.
     */
    private int timer;
    private String sel = "APL";
    /**
     * false requests hourly candles ("h"), true daily ones ("d"); both refresh and send put this
     * flag into the "tf" field.
     */
    private boolean daily;
    private boolean buySide = true;
    /**
     * The latest full "exchange_info" reply. It starts as an empty tag, so every getter on it
     * returns 0, empty or false until the first reply arrives.
     */
    private CompoundTag info = new CompoundTag();
    /**
     * quotes gives lookup by symbol, while order keeps the symbols in the server's sequence for
     * the Market rows. Both are rebuilt together in onData.
     */
    private final Map<String, CompoundTag> quotes = new HashMap<>();
    private final List<String> order = new ArrayList<>();

    private EditBox qtyBox, priceBox, toBox, amtBox;
    /**
     * Typed text lives here rather than only in the widgets, so init can restore it into freshly
     * created boxes and clicked can send it at any time.
     */
    private String qtyText = "1", priceText = "", toText = "", amtText = "";

    /**
     * Row height in pixels shared by the market, portfolio and order lists; the half-size item
     * icons are 8 pixels tall, which matches it.
     */
    private static final int ROW_H = 8;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.exchange");
    }

    @Override
    protected void connected() {
        refresh();
    }

    /**
     * Asks for the whole snapshot. The selection and timeframe go along so the reply can carry the
     * detail data ("sel") for the symbol on screen.
     */
    private void refresh() {
        CompoundTag t = new CompoundTag();
        t.putString("sel", sel);
        t.putString("tf", daily ? "d" : "h");
        request("exchange_info", t);
    }

    /**
     * Every action request carries the same "sel" and "tf" fields that refresh sends, added on top
     * of the action's own fields.
     */
    private void send(String action, CompoundTag t) {
        t.putString("sel", sel);
        t.putString("tf", daily ? "d" : "h");
        request(action, t);
    }

    /**
     * Minecraft ticks the client 20 times per second, so the threshold of 20 gives one refresh per
     * second. No refresh happens while not ready.
     */
    @Override
    public void tick() {
        super.tick();
        if (ready() && ++timer >= 20) {     // quotes move: refresh once a second
            timer = 0;
            refresh();
        }
    }

    /**
     * Builds a borderless single-line box and registers it as a widget. The responder pushes every
     * edit back into the caller's string field. The bordered frame is dropped because field()
     * draws the dark background behind each box.
     */
    private EditBox box(int bx, int by, int bw, String value, int max, java.util.function.Consumer<String> to) {
        var b = widget(new EditBox(font, bx, by, bw, 9, Component.empty()));
        b.setBordered(false);
        b.setMaxLength(max);
        b.setValue(value);
        b.setResponder(to);
        return b;
    }

    /**
     * Each box sits one pixel inside the background field() draws for it. For example, detail
     * draws the quantity field at x + 61 and y + h - 22, while the box is placed at x + 62 and y +
     * h - 21.
     */
    @Override
    public void init() {
        qtyBox = box(x + 62, y + h - 21, 34, qtyText, 10, t -> qtyText = t);
        priceBox = box(x + 120, y + h - 21, 40, priceText, 12, t -> priceText = t);
        toBox = box(x + 132, y + h - 21, 64, toText, 24, t -> toText = t);
        amtBox = box(x + 132, y + h - 10, 30, amtText, 10, t -> amtText = t);
        showBoxes();
    }

    /**
     * Returns early until init has created the boxes. Quantity and price are editable only on
     * Detail, recipient and amount only on Crypto, and no box shows while not ready.
     */
    private void showBoxes() {
        if (qtyBox == null) return;
        boolean r = ready();
        qtyBox.visible = r && tab == DETAIL;
        priceBox.visible = r && tab == DETAIL;
        toBox.visible = r && tab == CRYPTO;
        amtBox.visible = r && tab == CRYPTO;
    }

    /**
     * Replies to any other action are ignored here. List type 10 is the NBT compound id and 8 the
     * string id, so "quotes" is read as compounds and "lines" as strings.
     */
    @Override
    public void onData(String action, CompoundTag data) {
        if (!action.equals("exchange_info")) return;
        info = data;
        // Both collections are cleared before refilling, so a symbol missing from the new reply
        // disappears. If a symbol appears twice, the map keeps the later quote while the order
        // list holds both entries.
        quotes.clear();
        order.clear();
        for (var t : data.getList("quotes", 10)) {
            var q = (CompoundTag) t;
            quotes.put(q.getString("s"), q);
            order.add(q.getString("s"));
        }
        var lines = data.getList("lines", 8);
        // Only the first of the reply's "lines" is shown, as a toast parsed by the shell and
        // styled by the reply's "ok" flag.
        if (!lines.isEmpty()) toast(shell.parse(lines.getString(0)), data.getBoolean("ok"));
    }

    // ------------------------------------------------------------- rendering

    private void t(GuiGraphics g, String s, int tx, int ty, int color) {
        // Draws at the shared small scale S. The String and Component overloads of t and tr let
        // callers pass raw text or translations.
        small(g, Component.literal(s), tx, ty, color, S);
    }

    private void t(GuiGraphics g, Component c, int tx, int ty, int color) {
        small(g, c, tx, ty, color, S);
    }

    private void tr(GuiGraphics g, String s, int right, int ty, int color) {
        // Right-aligns by subtracting the scaled, rounded width. For example, text 40 units wide
        // at scale 0.7 takes 28 pixels, so it starts at right - 28.
        int tw = Math.round(font.width(s) * S);
        small(g, Component.literal(s), right - tw, ty, color, S);
    }

    private void tr(GuiGraphics g, Component c, int right, int ty, int color) {
        int tw = Math.round(font.width(c) * S);
        small(g, c, right - tw, ty, color, S);
    }

    private static Component tr(String key, Object... args) {
        // Every exchange translation key lives under "os.laptopmod.exchange.", with the arguments
        // passed through to the translation.
        return Component.translatable("os.laptopmod.exchange." + key, args);
    }

    private static int tone(long change) {
        return change > 0 ? UP : change < 0 ? DOWN : FLAT;
    }

    private static String pct(long now, long before) {
        // A zero or negative base reads as "0.00%" instead of dividing by it. Otherwise now = 110
        // and before = 100 give "+10.00%", with the sign always shown.
        if (before <= 0) return "0.00%";
        return String.format(java.util.Locale.ROOT, "%+.2f%%", (now - before) * 100.0 / before);
    }

    private static String money(long cents) {
        return Money.format(cents);
    }

    private static String signedMoney(long pips) {       // pips = $ * 100^2
        // The absolute value is converted to cents first and the sign is prefixed afterwards, so
        // zero reads as "+" followed by the formatted amount.
        long c = Math.abs(pips) / Listing.PIPS_PER_CENT;
        return (pips < 0 ? "-" : "+") + Money.format(c);
    }

    private static String compact(long n) {
        // 2,500,000 gives "2.5M", 12,345 gives "12.3k", and anything below 10,000 is printed in
        // full, so 9,999 stays "9999".
        if (n >= 1_000_000) return String.format(java.util.Locale.ROOT, "%.1fM", n / 1_000_000.0);
        if (n >= 10_000) return String.format(java.util.Locale.ROOT, "%.1fk", n / 1000.0);
        return String.valueOf(n);
    }

    /** Real units for a rate: 12.50 MH/s, 3.40 kH/s, 812 H/s. */
    private static String hash(long h) {
        // The boundaries are inclusive: 999 gives "999 H/s" and 1,000 gives "1.00 kH/s".
        if (h >= 1_000_000) return String.format(java.util.Locale.ROOT, "%.2f MH/s", h / 1_000_000.0);
        if (h >= 1000) return String.format(java.util.Locale.ROOT, "%.2f kH/s", h / 1000.0);
        return h + " H/s";
    }

    private static ItemStack icon(Listing l) {
        // Listings without an item show a gold nugget.
        return l.item() != null ? new ItemStack(l.item()) : new ItemStack(Items.GOLD_NUGGET);
    }

    private void icon(GuiGraphics g, Listing l, int ix, int iy) {
        g.pose().pushPose();
        g.pose().translate(ix, iy, 0);
        // Half scale turns the 16-pixel item render into an 8-pixel icon that fits one ROW_H row.
        g.pose().scale(0.5f, 0.5f, 1);
        g.renderItem(icon(l), 0, 0);
        g.pose().popPose();
    }

    /** A tiny line chart out of a series of integers. O(w) - it runs per frame. */
    private void spark(GuiGraphics g, long[] v, int sx, int sy, int sw, int sh, int color) {
        // With fewer than two points there is no line to draw, so nothing appears.
        if (v.length < 2) return;
        long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE;
        for (long a : v) {
            lo = Math.min(lo, a);
            hi = Math.max(hi, a);
        }
        // Clamping the range to at least 1 avoids dividing by zero when every value is equal. A
        // flat series is then drawn along the bottom row.
        double range = Math.max(1, hi - lo);
        int prevY = -1;
        for (int px = 0; px < sw; px++) {
            // Maps each pixel column onto the series and interpolates linearly between neighbours.
            // With 5 values over 9 columns, column 4 gives f = 2.0, which is exactly v[2], and
            // column 8 gives f = 4, where i + 1 is past the end so v[4] is used as is.
            double f = (double) (px * (v.length - 1)) / Math.max(1, sw - 1);
            int i = (int) Math.floor(f);
            double frac = f - i;
            double val = i + 1 < v.length ? v[i] + (v[i + 1] - v[i]) * frac : v[i];
            int py = sy + sh - 1 - (int) Math.round((val - lo) / range * (sh - 1));
            // On the first column there is no previous point, so a single pixel is drawn. After
            // that, each column spans from the previous y to the current one, so steep moves stay
            // joined.
            int a = prevY < 0 ? py : Math.min(prevY, py);
            int b = prevY < 0 ? py : Math.max(prevY, py);
            g.fill(sx + px, a, sx + px + 1, b + 1, color);   // fill the gap to the previous column
            prevY = py;
        }
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        // Called every frame so box visibility follows changes in ready() and tab without waiting
        // for a click.
        showBoxes();
        // tabs, with the market index pinned to their end - always on screen
        int tx = x;
        for (int i = 0; i < TABS.length; i++) {
            Component label = tr("tab." + TABS[i]);
            // Each tab is as wide as its scaled label plus 4 pixels of padding on each side, with
            // a 1-pixel gap to the next tab.
            int tw = Math.round(font.width(label) * S) + 8;
            boolean on = tab == i;
            g.fill(tx, y, tx + tw, y + 10, on ? 0xFF4A9AE0 : 0xFF2A303C);
            t(g, label, tx + 4, y + 3, on ? 0xFFFFFFFF : 0xFF9AA0AA);
            area("tab:" + i, tx, y, tw, 10);
            tx += tw + 1;
        }
        long idx = info.getLong("index"), prev = info.getLong("indexPrev");
        // The index is held in hundredths, so 12345 prints as "123.45 ". The percentage is
        // right-aligned at the edge first, and the value is placed just left of it using the
        // percentage's scaled width.
        String iv = String.format(java.util.Locale.ROOT, "%.2f ", idx / 100.0), ip = pct(idx, prev);
        tr(g, ip, x + w - 1, y + 3, tone(idx - prev));
        tr(g, iv, x + w - 1 - Math.round(font.width(ip) * S), y + 3, 0xFFE6E6E6);

        // Until the first reply fills quotes, only the connecting message is drawn, so no tab
        // method runs against an empty snapshot.
        if (quotes.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.connecting", menu.mbps()),
                    x + w / 2, y + 40, 0xFF9AA0AA);
            return;
        }
        switch (tab) {
            case MARKET -> market(g, mx, my);
            case DETAIL -> detail(g, mx, my);
            case PORTFOLIO -> portfolio(g, mx, my);
            case ORDERS -> orders(g, mx, my);
            case CRYPTO -> crypto(g, mx, my);
            default -> {
            }
        }
    }

    // -------------------------------------------------------------- market

    private void market(GuiGraphics g, int mx, int my) {
        // Draws the index sparkline, the game clock, and one scrollable row per symbol in server
        // order, ending with the news ticker.
        int top = y + 12;
        // index strip: a sparkline of the index
        t(g, tr("index"), x + 1, top + 1, HEAD);
        long[] ih = info.getLongArray("indexHours");
        long idx = info.getLong("index"), prev = info.getLong("indexPrev");
        spark(g, ih, x + 70, top, 70, 7, tone(idx - prev));
        long now = info.getLong("now");
        // Game time runs 24000 ticks per day, so now = 50000 shows day 3 at "02:00". Minutes are
        // not shown here.
        tr(g, tr("clock", now / 24000 + 1, String.format(java.util.Locale.ROOT, "%02d:00", now % 24000 / 1000)),
                x + w - 1, top + 1, 0xFF9AA0AA);

        int hy = top + 9;
        int[] col = {x + 10, x + 70, x + 104, x + 140, x + 176, x + 206};
        g.fill(x, hy, x + w, hy + 7, 0x50000000);
        t(g, tr("col.sym"), x + 1, hy + 1, HEAD);
        tr(g, tr("col.last"), col[1], hy + 1, HEAD);
        tr(g, tr("col.chg"), col[2], hy + 1, HEAD);
        tr(g, tr("col.high"), col[3], hy + 1, HEAD);
        tr(g, tr("col.low"), col[4], hy + 1, HEAD);
        tr(g, tr("col.vol"), col[5], hy + 1, HEAD);
        t(g, tr("col.trend"), x + 210, hy + 1, HEAD);

        // Row count is the height left below the header, minus 10 pixels reserved for the ticker.
        // With y = 0 and h = 120, hy = 21 and rows = (110 - 29) / 8 = 10.
        int rows = (y + h - 10 - (hy + ROW_H)) / ROW_H;     // 10 kept for ticker
        // Clamping stops scrolling once the last symbol is on the bottom row, and pins scroll to 0
        // when everything fits.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, order.size() - rows)));
        for (int r = 0; r < rows && scroll + r < order.size(); r++) {
            String sym = order.get(scroll + r);
            var q = quotes.get(sym);
            var l = Listing.get(sym);
            // A symbol with no Listing is skipped, but its row slot stays empty rather than being
            // filled by the next symbol.
            if (l == null) continue;
            int ry = hy + ROW_H + r * ROW_H;
            boolean over = inside(mx, my, x, ry, w - 4, ROW_H);
            g.fill(x, ry, x + w - 4, ry + ROW_H, over ? 0x404A9AE0 : r % 2 == 0 ? GRID : 0x08FFFFFF);
            long p = q.getLong("p"), pv = q.getLong("prev");
            icon(g, l, x + 1, ry);
            t(g, sym, x + 11, ry + 2, sym.equals(sel) ? 0xFF4A9AE0 : 0xFFE6E6E6);
            tr(g, Listing.price(p), col[1], ry + 2, 0xFFE6E6E6);
            tr(g, pct(p, pv), col[2], ry + 2, tone(p - pv));
            tr(g, Listing.price(q.getLong("h")), col[3], ry + 2, 0xFF9AA0AA);
            tr(g, Listing.price(q.getLong("l")), col[4], ry + 2, 0xFF9AA0AA);
            // Listings with scale 1 show volume in compact form; others go through the listing's
            // own unit formatting.
            tr(g, l.scale() == 1 ? compact(q.getLong("v")) : l.units(q.getLong("v")), col[5], ry + 2, 0xFF9AA0AA);
            long[] k = q.getLongArray("k");
            // The trend colour compares the last point of "k" with the first, and falls back to
            // FLAT when there are fewer than two points.
            spark(g, k, x + 210, ry + 1, 28, 6, k.length > 1 ? tone(k[k.length - 1] - k[0]) : FLAT);
            // Clicking a row sends "open:" plus the symbol, which clicked turns into a selection
            // change and a switch to Detail.
            area("open:" + sym, x, ry, w - 4, ROW_H);
        }
        scrollBar(g, x + w - 3, hy + ROW_H, rows * ROW_H, scroll, rows, order.size());
        ticker(g);
    }

    /** News scrolling along the bottom edge of the Market tab. */
    private void ticker(GuiGraphics g) {
        // Scrolls all news items, joined by grey bullets, along the bottom 9 pixels of the app.
        int ty = y + h - 9;
        g.fill(x, ty, x + w, y + h, 0xFF14181F);
        var news = info.getList("news", 10);
        Component text;
        if (news.isEmpty()) {
            text = tr("no_news");
        } else {
            var all = Component.empty();
            for (int i = 0; i < news.size(); i++) {
                if (i > 0) all.append(Component.literal("   •   ").withStyle(ChatFormatting.DARK_GRAY));
                all.append(ExchangeOs.newsLine(news.getCompound(i)));
            }
            text = all;
        }
        // The scrolled width is the text at 0.8 scale plus a 40-pixel gap before it repeats.
        int tw = Math.round(font.width(text) * 0.8f) + 40;
        long tick = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
        // The offset cycles over tw + w, so the text enters from the right edge and leaves fully
        // on the left before wrapping. With w = 240 and tw = 300, the start x runs from x + 240
        // down to x - 299. Game time drives it, and it stays at 0 when no level is loaded.
        int off = (int) ((tick) % (tw + w));
        // The scissor clips the strip so the text outside the app's width is hidden.
        g.enableScissor(x, ty, x + w, y + h);
        // The large last argument lets the whole line render unwrapped.
        small(g, text, x + w - off, ty + 2, 0xFFE6E6E6, 0.8f, 100000);
        g.disableScissor();
    }

    // -------------------------------------------------------------- detail

    private void detail(GuiGraphics g, int mx, int my) {
        // Nothing is drawn if the selected symbol has no Listing or no quote in the current
        // snapshot.
        var l = Listing.get(sel);
        var q = quotes.get(sel);
        CompoundTag s = info.getCompound("sel");
        if (l == null || q == null) return;
        // After a selection change, sel updates at once but info still describes the previous
        // symbol until the next reply. Stock levels, candles, the book and the summary wait until
        // the reply's "sel" names the current symbol.
        boolean loaded = s.getString("s").equals(sel);
        int top = y + 12;

        // header: the quote, and stock levels once the selection is loaded
        long p = q.getLong("p"), pv = q.getLong("prev");
        icon(g, l, x + 1, top);
        t(g, Component.literal(sel + " ").withStyle(ChatFormatting.AQUA)
                .append(l.coin() ? tr("coin") : Component.translatable(l.nameKey())), x + 11, top + 1, 0xFFE6E6E6);
        tr(g, Listing.price(p) + " " + pct(p, pv), x + 138, top + 1, tone(p - pv));
        if (loaded) {
            t(g, tr("stock", l.units(s.getLong("stock")), l.units(s.getLong("target")),
                    Listing.price(s.getLong("fair"))), x + 142, top + 1, 0xFF9AA0AA);
        }

        // candle chart
        int cx = x, cy = top + 9, cw = 138, ch = 58;
        g.fill(cx, cy, cx + cw, cy + ch, 0xFF0E1117);
        button(g, "tf:h", cx + cw - 25, cy + 1, 12, 7, Component.literal(tr("tf.h").getString()), mx, my);
        button(g, "tf:d", cx + cw - 12, cy + 1, 11, 7, Component.literal(tr("tf.d").getString()), mx, my);
        // The underline marks the active timeframe: it sits under the right button when daily is
        // set and under the left one otherwise.
        g.fill(daily ? cx + cw - 12 : cx + cw - 25, cy + 8, daily ? cx + cw - 1 : cx + cw - 13, cy + 9, 0xFF4A9AE0);
        if (loaded) candles(g, s.getLongArray("c"), cx + 2, cy + 10, cw - 4, ch - 12, p);

        // book
        int bx = x + 141, by = cy, bw = w - 141;
        g.fill(bx, by, bx + bw, by + ch, 0xFF0E1117);
        g.fill(bx, by, bx + bw, by + 7, 0x50000000);
        t(g, tr("book.price"), bx + 2, by + 1, HEAD);
        tr(g, tr("book.qty"), bx + bw - 2, by + 1, HEAD);
        if (loaded) {
            var asks = s.getList("asks", 10);
            var bids = s.getList("bids", 10);
            // Only three levels per side are shown, and maxQ is taken over just those, so the
            // depth bars are relative to the visible levels. maxQ starts at 1 so bookRow never
            // divides by zero.
            int shown = 3;
            long maxQ = 1;
            for (int i = 0; i < Math.min(shown, asks.size()); i++)
                maxQ = Math.max(maxQ, asks.getCompound(i).getLong("q"));
            for (int i = 0; i < Math.min(shown, bids.size()); i++)
                maxQ = Math.max(maxQ, bids.getCompound(i).getLong("q"));
            // asks shown high to low, bids best first, so the spread reads as a cliff
            for (int i = 0; i < shown; i++) {
                // ai counts down, so row 0 shows asks[2] and the best ask, asks[0], lands next to
                // the spread line.
                int ry = by + 8 + i * 7, ai = shown - 1 - i;
                if (ai < asks.size()) bookRow(g, l, asks.getCompound(ai), bx, ry, bw, maxQ, DOWN);
            }
            int sepY = by + 8 + shown * 7;
            g.fill(bx, sepY, bx + bw, sepY + 7, 0x30FFFFFF);
            if (!asks.isEmpty() && !bids.isEmpty()) {
                // The spread is taken from index 0 of each side, the same entries bestPrice treats
                // as the best prices.
                long spread = asks.getCompound(0).getLong("p") - bids.getCompound(0).getLong("p");
                t(g, tr("spread", Listing.price(spread)), bx + 2, sepY + 1, 0xFF9AA0AA);
            }
            for (int i = 0; i < shown; i++) {
                int ry = sepY + 8 + i * 7;
                if (i < bids.size()) bookRow(g, l, bids.getCompound(i), bx, ry, bw, maxQ, UP);
            }
        }

        // order entry
        int ty = y + h - 22;
        button(g, "side:buy", x, ty, 24, 10, tr("buy"), mx, my);
        button(g, "side:sell", x + 25, ty, 24, 10, tr("sell"), mx, my);
        g.fill(buySide ? x : x + 25, ty + 10, buySide ? x + 24 : x + 49, ty + 11, buySide ? UP : DOWN);
        t(g, tr("qty"), x + 52, ty + 3, 0xFF9AA0AA);
        field(g, x + 61, ty, 36);
        t(g, tr("at"), x + 100, ty + 3, 0xFF9AA0AA);
        field(g, x + 119, ty, 42);
        // With no limit typed, the placeholder shows and the order goes out with an empty "limit"
        // string.
        if (priceText.isEmpty()) t(g, tr("market_price"), x + 121, ty + 3, 0xFF5A6070);
        button(g, "place", x + 164, ty, 38, 10, tr(buySide ? "place_buy" : "place_sell"), mx, my);
        if (l.item() != null) button(g, "deliver", x + 204, ty, 40, 10, tr("deliver"), mx, my);

        int iy = y + h - 9;
        long qty = l.parseUnits(qtyText.isBlank() ? "0" : qtyText);
        // An empty limit field makes the estimate use the best ask when buying and the best bid
        // when selling. bestPrice returns 0 for an empty side, which turns the estimate into "-".
        long lim = priceText.isBlank() ? (buySide ? bestPrice(s, true) : bestPrice(s, false))
                : Listing.parsePrice(priceText);
        // The estimate is shown only when both quantity and price are positive. The value is in
        // pips and is converted to cents before formatting.
        String est = qty > 0 && lim > 0 ? money(l.value(qty, lim) / Listing.PIPS_PER_CENT) : "-";
        t(g, tr("summary", money(info.getLong("balance")),
                loaded ? l.units(s.getLong("avail")) : "-", est), x + 1, iy, 0xFF9AA0AA);
        if (l.item() != null && loaded) {
            t(g, tr("in_files", s.getInt("files")), x + 150, iy, 0xFF9AA0AA);
            // The deposit button is passed whether "files" is above zero.
            button(g, "deposit", x + 204, iy - 1, 40, 9, tr("deposit"), mx, my, s.getInt("files") > 0);
        }
    }

    /**
     * Reads the first level of the chosen side. An empty side gives 0.
     */
    private static long bestPrice(CompoundTag s, boolean ask) {
        var side = s.getList(ask ? "asks" : "bids", 10);
        return side.isEmpty() ? 0 : side.getCompound(0).getLong("p");
    }

    /**
     * Draws the dark box and bottom rule behind an EditBox, since the boxes themselves are
     * borderless.
     */
    private void field(GuiGraphics g, int fx, int fy, int fw) {
        g.fill(fx, fy, fx + fw, fy + 10, 0xFF0A0C10);
        g.fill(fx, fy + 9, fx + fw, fy + 10, 0xFF3A4458);
    }

    /**
     * Draws one book level: a depth bar anchored on the right and proportional to q / maxQ, the
     * price on the left, and the quantity right-aligned.
     */
    private void bookRow(GuiGraphics g, Listing l, CompoundTag r, int bx, int ry, int bw, long maxQ, int color) {
        long q = r.getLong("q");
        // Every level keeps at least a 1-pixel bar. For example, bw = 104, q = 50 and maxQ = 200
        // give 100 * 50 / 200 = 25 pixels.
        int bar = (int) Math.max(1, (bw - 4) * q / maxQ);
        // Keeps the side colour's RGB but replaces its alpha with a faint one, so the price text
        // stays readable over the bar.
        g.fill(bx + bw - 2 - bar, ry, bx + bw - 2, ry + 6, (color & 0xFFFFFF) | 0x30000000);
        t(g, Listing.price(r.getLong("p")), bx + 2, ry + 1, color);
        String qs = l.units(q);
        // Levels with a positive "mine" value get a leading "*". A positive "pl" switches the
        // quantity to the yellow colour.
        if (r.getLong("mine") > 0) qs = "*" + qs;
        tr(g, qs, bx + bw - 2, ry + 1, r.getLong("pl") > 0 ? 0xFFF0C040 : 0xFFE6E6E6);
    }

    /**
     * Candles arrive flat, five longs each: open, high, low, close, volume. Leftover values that
     * do not make a full group of five are ignored, and an empty array draws nothing.
     */
    private void candles(GuiGraphics g, long[] c, int cx, int cy, int cw, int ch, long last) {
        int n = c.length / 5;
        if (n == 0) return;
        // vmax starts at 1 so the volume bar height never divides by zero when every volume is 0.
        long lo = Long.MAX_VALUE, hi = Long.MIN_VALUE, vmax = 1;
        for (int i = 0; i < n; i++) {
            hi = Math.max(hi, c[i * 5 + 1]);
            lo = Math.min(lo, c[i * 5 + 2]);
            vmax = Math.max(vmax, c[i * 5 + 4]);
        }
        // The bottom 8 pixels, plus a 1-pixel gap, are kept for volume bars. Prices use the rest
        // of the height.
        int volH = 8, ph = ch - volH - 1;
        double range = Math.max(1, hi - lo);
        long floor = lo;
        java.util.function.LongToIntFunction yOf =
                v -> cy + (int) Math.round(fromTop(v, floor, range, ph));
        for (int k = 0; k <= 2; k++) {   // three gridlines
            int gy = cy + ph * k / 2;
            g.fill(cx, gy, cx + cw - 30, gy + 1, GRID);
            // k = 0 labels the top line with hi, k = 1 the midpoint, and k = 2 the bottom line
            // with lo. The label's y is clamped so the bottom label stays inside the price area.
            long val = Math.round(lo + range * (2 - k) / 2.0);
            tr(g, Listing.price(val), cx + cw, Math.min(gy, cy + ph - 5), 0xFF6A7080);
        }
        // 32 pixels on the right are left for the price labels. With plotW = 102 and 24 candles,
        // step = 4.25 and body = 3, leaving at least a 1-pixel gap between candles.
        int plotW = cw - 32;
        double step = (double) plotW / n;
        int body = Math.max(1, (int) Math.floor(step) - 1);
        for (int i = 0; i < n; i++) {
            long o = c[i * 5], high = c[i * 5 + 1], low = c[i * 5 + 2];
            long cl = c[i * 5 + 3], v = c[i * 5 + 4];
            int left = cx + (int) Math.round(i * step);
            int mid = left + body / 2;
            // A close equal to the open counts as up.
            int color = cl >= o ? UP : DOWN;
            g.fill(mid, yOf.applyAsInt(high), mid + 1, yOf.applyAsInt(low) + 1, color);
            int a = yOf.applyAsInt(Math.max(o, cl)), b = yOf.applyAsInt(Math.min(o, cl));
            // The body always spans at least one pixel, so a candle whose open equals its close
            // still shows.
            g.fill(left, a, left + body, Math.max(a + 1, b + 1), color);
            // Volume bars scale against the largest volume. Any positive volume gets at least 1
            // pixel, and zero volume draws nothing.
            int vh = (int) Math.max(v > 0 ? 1 : 0, (long) volH * v / vmax);
            g.fill(left, cy + ch - vh, left + body, cy + ch, (color & 0xFFFFFF) | 0x60000000);
        }
        // The last trade price is drawn as a dotted line, one pixel in every three across the
        // plot.
        int ly = yOf.applyAsInt(last);
        for (int px = cx; px < cx + plotW; px += 3)
            g.fill(px, ly, px + 1, ly + 1, 0xFF4A9AE0);
    }

    /**
     * Converts a price to a y offset from the top of the plot area: v = lo maps to ph - 1, the
     * bottom row, and v = lo + range maps to 0.
     */
    private static double fromTop(long v, long lo, double range, int ph) {
        return ph - 1 - (v - lo) / range * (ph - 1);
    }

    // ----------------------------------------------------------- portfolio

    private void portfolio(GuiGraphics g, int mx, int my) {
        // Holdings are valued at the current quote. Entries without a Listing or quote are left
        // out of the totals and the rows.
        int top = y + 12;
        var hold = info.getList("hold", 10);
        long total = 0, cost = 0;
        for (int i = 0; i < hold.size(); i++) {
            var hh = hold.getCompound(i);
            var l = Listing.get(hh.getString("s"));
            var q = quotes.get(hh.getString("s"));
            if (l == null || q == null) continue;
            // Both totals are in pips, which is why total is divided into cents for display and
            // the difference goes through signedMoney.
            total += l.value(hh.getLong("q"), q.getLong("p"));
            cost += hh.getLong("cost");
        }
        long cash = info.getLong("balance");

        // summary block
        g.fill(x, top, x + w, top + 16, 0xFF141A24);
        t(g, tr("pf.value"), x + 3, top + 2, 0xFF9AA0AA);
        text(g, money(total / Listing.PIPS_PER_CENT), x + 3, top + 8, 0xFFE6E6E6);
        t(g, tr("pf.pl"), x + 84, top + 2, 0xFF9AA0AA);
        text(g, signedMoney(total - cost) + " (" + pct(total, cost) + ")", x + 84, top + 8, tone(total - cost));
        t(g, tr("pf.cash"), x + 172, top + 2, 0xFF9AA0AA);
        text(g, money(cash), x + 172, top + 8, 0xFFE6E6E6);

        int hy = top + 18;
        int[] col = {x + 46, x + 86, x + 124, x + 160, x + 200, x + 240};
        g.fill(x, hy, x + w, hy + 7, 0x50000000);
        t(g, tr("col.sym"), x + 1, hy + 1, HEAD);
        tr(g, tr("col.qty"), col[0], hy + 1, HEAD);
        tr(g, tr("col.avg"), col[1], hy + 1, HEAD);
        tr(g, tr("col.last"), col[2], hy + 1, HEAD);
        tr(g, tr("col.value"), col[3], hy + 1, HEAD);
        tr(g, tr("col.pl"), col[4], hy + 1, HEAD);
        tr(g, "%", col[5], hy + 1, HEAD);
        if (hold.isEmpty()) {
            wrap(g, tr("pf.none"), x + 6, hy + 14, w - 12, 0xFF9AA0AA, 5);
            return;
        }
        // No ticker on this tab, so the rows use the full remaining height.
        int rows = (y + h - (hy + ROW_H)) / ROW_H;
        scroll = Math.max(0, Math.min(scroll, Math.max(0, hold.size() - rows)));
        for (int r = 0; r < rows && scroll + r < hold.size(); r++) {
            var hh = hold.getCompound(scroll + r);
            String sym = hh.getString("s");
            var l = Listing.get(sym);
            var q = quotes.get(sym);
            if (l == null || q == null) continue;
            int ry = hy + ROW_H + r * ROW_H;
            boolean over = inside(mx, my, x, ry, w - 4, ROW_H);
            g.fill(x, ry, x + w - 4, ry + ROW_H, over ? 0x404A9AE0 : r % 2 == 0 ? GRID : 0x08FFFFFF);
            long qty = hh.getLong("q"), c = hh.getLong("cost"), p = q.getLong("p");
            long value = l.value(qty, p);
            icon(g, l, x + 1, ry);
            t(g, sym, x + 11, ry + 2, 0xFFE6E6E6);
            tr(g, l.units(qty), col[0], ry + 2, 0xFFE6E6E6);
            // The average entry price is cost scaled by the listing's scale over quantity. A zero
            // quantity shows "-" instead of dividing by zero.
            tr(g, qty > 0 ? Listing.price(c * l.scale() / qty) : "-", col[1], ry + 2, 0xFF9AA0AA);
            tr(g, Listing.price(p), col[2], ry + 2, 0xFFE6E6E6);
            tr(g, money(value / Listing.PIPS_PER_CENT), col[3], ry + 2, 0xFFE6E6E6);
            tr(g, signedMoney(value - c), col[4], ry + 2, tone(value - c));
            tr(g, pct(value, c), col[5], ry + 2, tone(value - c));
            area("open:" + sym, x, ry, w - 4, ROW_H);
        }
        scrollBar(g, x + w - 3, hy + ROW_H, rows * ROW_H, scroll, rows, hold.size());
    }

    // -------------------------------------------------------------- orders

    private void orders(GuiGraphics g, int mx, int my) {
        // Three sub-views share one header bar, row count and scroll: open orders, the player's
        // fills, and the market tape.
        int top = y + 12;
        String[] subs = {"sub.open", "sub.fills", "sub.tape"};
        int sx = x;
        for (int i = 0; i < subs.length; i++) {
            Component label = tr(subs[i]);
            int sw = Math.round(font.width(label) * S) + 8;
            g.fill(sx, top, sx + sw, top + 8, sub == i ? 0xFF3A4458 : 0xFF1E232C);
            t(g, label, sx + 4, top + 2, sub == i ? 0xFFE6E6E6 : 0xFF9AA0AA);
            area("sub:" + i, sx, top, sw, 8);
            sx += sw + 1;
        }
        int hy = top + 10;
        long now = info.getLong("now");
        g.fill(x, hy, x + w, hy + 7, 0x50000000);
        int rows = (y + h - (hy + ROW_H)) / ROW_H;

        if (sub == 0) {
            var list = info.getList("orders", 10);
            t(g, "#", x + 1, hy + 1, HEAD);
            t(g, tr("col.sym"), x + 22, hy + 1, HEAD);
            t(g, tr("col.side"), x + 46, hy + 1, HEAD);
            tr(g, tr("col.price"), x + 120, hy + 1, HEAD);
            tr(g, tr("col.filled"), x + 175, hy + 1, HEAD);
            tr(g, tr("col.expires"), x + 210, hy + 1, HEAD);
            if (list.isEmpty()) {
                wrap(g, tr("none_open"), x + 6, hy + 14, w - 12, 0xFF9AA0AA, 4);
                return;
            }
            // The open-orders list clamps the shared scroll to its own length before drawing.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - rows)));
            for (int r = 0; r < rows && scroll + r < list.size(); r++) {
                var o = list.getCompound(scroll + r);
                var l = Listing.get(o.getString("s"));
                if (l == null) continue;
                int ry = hy + ROW_H + r * ROW_H;
                g.fill(x, ry, x + w - 4, ry + ROW_H, r % 2 == 0 ? GRID : 0x08FFFFFF);
                t(g, String.valueOf(o.getLong("id")), x + 1, ry + 2, 0xFF9AA0AA);
                t(g, o.getString("s"), x + 22, ry + 2, 0xFFE6E6E6);
                t(g, tr(o.getBoolean("b") ? "buy" : "sell"), x + 46, ry + 2, o.getBoolean("b") ? UP : DOWN);
                tr(g, Listing.price(o.getLong("lim")), x + 120, ry + 2, 0xFFE6E6E6);
                tr(g, l.units(o.getLong("f")) + " / " + l.units(o.getLong("q")), x + 175, ry + 2, 0xFFE6E6E6);
                // Time left is clamped at zero and shown in game days of 24000 ticks. For example,
                // 36000 ticks left shows "1.5".
                long left = Math.max(0, o.getLong("exp") - now);
                tr(g, tr("days_left", String.format(java.util.Locale.ROOT, "%.1f", left / 24000.0)), x + 210, ry + 2, 0xFF9AA0AA);
                // The button id carries the order id, which clicked parses back with
                // Long.parseLong.
                button(g, "cancel:" + o.getLong("id"), x + 214, ry, 26, 7, tr("cancel"), mx, my);
            }
            scrollBar(g, x + w - 3, hy + ROW_H, rows * ROW_H, scroll, rows, list.size());
            return;
        }

        // Fills and tape share one layout; only fills get the fee column.
        var list = info.getList(sub == 1 ? "fills" : "tape", 10);
        t(g, tr("col.time"), x + 1, hy + 1, HEAD);
        t(g, tr("col.sym"), x + 40, hy + 1, HEAD);
        t(g, tr("col.side"), x + 64, hy + 1, HEAD);
        tr(g, tr("col.qty"), x + 130, hy + 1, HEAD);
        tr(g, tr("col.price"), x + 180, hy + 1, HEAD);
        if (sub == 1) tr(g, tr("col.fee"), x + 236, hy + 1, HEAD);
        if (list.isEmpty()) {
            wrap(g, tr(sub == 1 ? "none_fills" : "none_tape"), x + 6, hy + 14, w - 12, 0xFF9AA0AA, 4);
            return;
        }
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - rows)));
        for (int r = 0; r < rows && scroll + r < list.size(); r++) {
            var f = list.getCompound(scroll + r);
            var l = Listing.get(f.getString("s"));
            if (l == null) continue;
            int ry = hy + ROW_H + r * ROW_H;
            g.fill(x, ry, x + w - 4, ry + ROW_H, r % 2 == 0 ? GRID : 0x08FFFFFF);
            long t0 = f.getLong("t");
            // Shows day, hour and minute from game ticks, with 1000 ticks per hour. For example,
            // t0 = 25500 gives "D2 01:30".
            t(g, String.format(java.util.Locale.ROOT, "D%d %02d:%02d",
                    t0 / 24000 + 1, t0 % 24000 / 1000, t0 % 1000 * 60 / 1000), x + 1, ry + 2, 0xFF9AA0AA);
            icon(g, l, x + 30, ry);
            t(g, l.sym(), x + 40, ry + 2, 0xFFE6E6E6);
            // side: buys green, sells red
            t(g, tr(f.getBoolean("b") ? "buy" : "sell"), x + 64, ry + 2, f.getBoolean("b") ? UP : DOWN);
            tr(g, l.units(f.getLong("q")), x + 130, ry + 2, 0xFFE6E6E6);
            tr(g, Listing.price(f.getLong("p")), x + 180, ry + 2, 0xFFE6E6E6);
            if (sub == 1) tr(g, money(f.getLong("fee")), x + 236, ry + 2, 0xFF9AA0AA);
        }
        scrollBar(g, x + w - 3, hy + ROW_H, rows * ROW_H, scroll, rows, list.size());
    }

    // -------------------------------------------------------------- crypto

    private void crypto(GuiGraphics g, int mx, int my) {
        CompoundTag c = info.getCompound("chain");
        var coin = Listing.get("BLK");
        var q = quotes.get("BLK");
        int top = y + 12;

        int lx = x + 2, vx = x + 62;
        long now = info.getLong("now");
        // Each pair is a translation suffix under "chain." and its value, drawn as a two-column
        // block 7 pixels per line.
        String[][] rows = {
                {"height", "#" + c.getLong("height")},
                {"reward", coin.units(c.getLong("reward")) + " BLK"},
                {"halving", String.valueOf(c.getLong("toHalving"))},
                {"supply", coin.units(c.getLong("minted")) + " / " + coin.units(c.getLong("max"))},
                {"net", hash(c.getLong("net"))},
                {"yours", hash(c.getLong("rate"))
                        + (c.getLong("net") > 0 ? String.format(java.util.Locale.ROOT, " (%.1f%%)",
                        c.getLong("rate") * 100.0 / c.getLong("net")) : "")},
                {"mined", coin.units(c.getLong("mined")) + " BLK"},
        };
        for (int i = 0; i < rows.length; i++) {
            int ry = top + i * 7;
            t(g, tr("chain." + rows[i][0]), lx, ry, 0xFF9AA0AA);
            t(g, rows[i][1], vx, ry, 0xFFE6E6E6);
        }
        // next-block progress, measured in game time
        int py = top + rows.length * 7 + 1;
        long start = c.getLong("roundStart");
        long ticks = Math.max(1, c.getInt("blockTicks"));
        // The block length is clamped to at least 1 tick and the fraction is capped at 1. A
        // roundStart of Long.MIN_VALUE shows an empty bar. For example, 300 ticks into a 1200-tick
        // round gives 0.25.
        float f = start == Long.MIN_VALUE ? 0 : Math.min(1f, (float) (now - start) / ticks);
        t(g, tr("chain.next"), lx, py, 0xFF9AA0AA);
        bar(g, vx, py + 1, 50, 3, f, 0xFF4A9AE0);

        long[] src = c.getLongArray("src");
        int sy = py + 7;
        StringBuilder b = new StringBuilder();
        for (Mining.Source s : Mining.Source.values()) {
            // src is indexed by each source's ordinal. Sources beyond the array's length, or with
            // a zero rate, are left out of the line.
            if (s.ordinal() < src.length && src[s.ordinal()] > 0) {
                if (b.length() > 0) b.append("  ");
                b.append(tr("src." + s.id).getString()).append(' ').append(hash(src[s.ordinal()]));
            }
        }
        if (b.length() > 0) t(g, b.toString(), lx, sy, 0xFF9AA0AA);

        // mine toggle
        int mineY = sy + 8;
        boolean mining = c.getBoolean("mining");
        // The label shows whether mining is on, along with "pcHash" and "pcWatts"; the underline
        // turns UP-coloured while mining.
        button(g, "mine", lx - 1, mineY, 112, 10,
                tr(mining ? "mine.on" : "mine.off", hash(c.getLong("pcHash")), c.getInt("pcWatts")), mx, my);
        g.fill(lx - 1, mineY + 10, lx + 111, mineY + 11, mining ? UP : 0xFF3A4458);
        // A yellow note appears while mining is on but "placed" is false.
        if (mining && !c.getBoolean("placed")) {
            t(g, tr("mine.held"), lx, mineY + 12, 0xFFF0C040);
        }

        // wallet + send, at the foot of the left column
        int wy = y + h - 22;
        long held = 0;
        // The wallet amount comes from the portfolio holdings rather than the chain tag. If "BLK"
        // appears more than once, the last entry wins.
        for (var t : info.getList("hold", 10))
            if (((CompoundTag) t).getString("s").equals("BLK")) held = ((CompoundTag) t).getLong("q");
        // A missing quote values the wallet at 0.
        long price = q == null ? 0 : q.getLong("p");
        t(g, tr("wallet", c.getString("address")), lx, wy - 8, 0xFF9AA0AA);
        t(g, coin.units(held) + " BLK", lx, wy + 2, 0xFFE6E6E6);
        t(g, "≈ " + money(coin.value(held, price) / Listing.PIPS_PER_CENT), lx + 46, wy + 2, 0xFF9AA0AA);
        t(g, tr("send.to"), x + 116, wy + 2, 0xFF9AA0AA);
        field(g, x + 130, wy, 68);
        t(g, tr("send.amt"), x + 116, wy + 13, 0xFF9AA0AA);
        field(g, x + 130, wy + 11, 34);
        button(g, "send", x + 200, wy, 44, 10, tr("send"), mx, my);
        // Only routes to the coin's Detail view; the actual order is placed from there.
        button(g, "trade_coin", x + 166, wy + 11, 78, 10, tr("trade_coin"), mx, my);

        // recent blocks: who's winning
        int bx = x + 118, bw = w - 118;
        g.fill(bx, top, bx + bw, top + 7, 0x50000000);
        t(g, "#", bx + 2, top + 1, HEAD);
        tr(g, tr("col.reward"), bx + 54, top + 1, HEAD);
        t(g, tr("col.winner"), bx + 58, top + 1, HEAD);
        var blocks = c.getList("blocks", 10);
        // With no recent blocks, a wrapped notice replaces the table and the method ends.
        if (blocks.isEmpty()) {
            wrap(g, tr("no_blocks"), bx + 2, top + 10, bw - 4, 0xFF9AA0AA, 5);
            return;
        }
        // At most seven recent blocks are shown, in the order the reply lists them.
        int shown = Math.min(blocks.size(), 7);
        for (int i = 0; i < shown; i++) {
            var bl = blocks.getCompound(i);
            int ry = top + 8 + i * 7;
            g.fill(bx, ry, bx + bw, ry + 7, i % 2 == 0 ? GRID : 0x08FFFFFF);
            t(g, String.valueOf(bl.getLong("h")), bx + 2, ry + 1, 0xFF9AA0AA);
            tr(g, coin.units(bl.getLong("r")), bx + 54, ry + 1, 0xFFE6E6E6);
            t(g, bl.getString("top") + " (" + bl.getInt("m") + ")", bx + 58, ry + 1, 0xFF9AA0AA);
        }
    }

    // -------------------------------------------------------------- clicks

    @Override
    protected void clicked(String id, int mouseButton) {
        // Each id prefix matches an area or button registered while drawing. The numeric parts
        // come from those registrations, so they are always valid numbers.
        if (id.startsWith("tab:")) {
            tab = Integer.parseInt(id.substring(4));
            scroll = 0;
            showBoxes();
        } else if (id.startsWith("open:")) {
            sel = id.substring(5);             // open the listing in the detail tab
            tab = DETAIL;
            showBoxes();
            refresh();
        } else if (id.startsWith("sub:")) {
            sub = Integer.parseInt(id.substring(4));
            scroll = 0;
        } else if (id.startsWith("tf:")) {
            // Switching timeframe refreshes immediately so the candle chart changes without
            // waiting up to a second.
            daily = id.endsWith("d");
            refresh();
        } else if (id.startsWith("side:")) {
            buySide = id.endsWith("buy");
        } else if (id.equals("place")) {
            CompoundTag t = new CompoundTag();
            t.putString("s", sel);
            t.putBoolean("buy", buySide);
            t.putString("qty", qtyText);
            t.putString("limit", priceText);
            send("exchange_order", t);
        } else if (id.equals("deliver") || id.equals("deposit")) {
            CompoundTag t = new CompoundTag();
            t.putString("s", sel);
            t.putString("qty", qtyText);
            // The action name is built from the id, giving "exchange_deliver" or
            // "exchange_deposit". Both send the selected symbol and the typed quantity.
            send("exchange_" + id, t);
        } else if (id.startsWith("cancel:")) {
            CompoundTag t = new CompoundTag();
            t.putLong("id", Long.parseLong(id.substring(7)));
            send("exchange_cancel", t);
        } else if (id.equals("mine")) {
            CompoundTag t = new CompoundTag();
            // Sends the opposite of the mining flag in the latest snapshot, so the toggle is only
            // as current as the last reply.
            t.putBoolean("on", !info.getCompound("chain").getBoolean("mining"));
            send("exchange_mine", t);
        } else if (id.equals("send")) {
            CompoundTag t = new CompoundTag();
            t.putString("to", toText);
            t.putString("qty", amtText);
            send("exchange_send", t);
        } else if (id.equals("trade_coin")) {
            sel = "BLK";                       // straight to the coin's terminal
            tab = DETAIL;
            showBoxes();
            refresh();
        }
    }

    /**
     * Detail and Crypto have no scrolling list, so the event is not consumed there.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (tab == DETAIL || tab == CRYPTO) return false;   // no lists, no scrolling
        // Moves one row per notch, with wheel-up lowering scroll. Only the lower bound is applied
        // here; the upper bound is clamped by the active list on the next frame.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
