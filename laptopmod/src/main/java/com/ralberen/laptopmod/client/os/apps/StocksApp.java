/*
 * Client stock-market screen with three views: a scrollable company list, one company's page with
 * its sell offers and trade controls, and a form for founding a company. Requests carry the
 * selected symbol in "sym", and each "stocks" reply replaces the list, the detail, the balance and
 * the founding fee at once. Changing view through show resets scrolling and recreates that view's
 * edit boxes. The boxes' responders write into string fields, so typed text survives rebuilds. A
 * successful founding answer moves to the new company's page, and the company page rebuilds its
 * widgets when the detail's owner flag changes.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.item.BankCardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Stock market: company list, a company page with its sell offers and trading, and founding a company.
 */
public class StocksApp extends NetApp {
    /**
     * Row height in pixels for both the company list and the offer book.
     */
    private static final int ROW = 10;

    private enum View { LIST, COMPANY, FOUND }

    private View view = View.LIST;
    private final List<CompoundTag> list = new ArrayList<>();
    /**
     * The selected company's data; it is null until a reply brings it, and renderCompany shows a
     * loading line in the meantime.
     */
    private CompoundTag detail;
    /**
     * Symbol of the selected company, sent with every request; it is empty until a company is
     * opened.
     */
    private String sym = "";
    private long balance;
    private long fee;
    private int scroll;

    /**
     * Raw text of each form box. These are parsed only to enable buttons or to build a request.
     */
    private String buyQty = "";
    private String sellQty = "";
    private String sellPrice = "";
    private String dividend = "";
    private String fSym = "";
    private String fName = "";
    /**
     * The founding form starts at 1000 shares, above the minimum of 100 that renderFound requires.
     */
    private String fShares = "1000";
    private String fPrice = "";

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.stocks");
    }

    /**
     * Fetches as soon as the network link is up, using whatever symbol is selected.
     */
    @Override
    protected void connected() {
        get();
    }

    /**
     * Replies are handled in onData, which acts only on action "stocks".
     */
    private void get() {
        CompoundTag t = new CompoundTag();
        t.putString("sym", sym);
        request("stocks_get", t);
    }

    @Override
    public boolean canGoBack() {
        return view != View.LIST;
    }

    @Override
    public void back() {
        show(View.LIST);
    }

    /**
     * The view is set before init so init builds boxes for the new view, and the old widgets are
     * closed first so they do not stay on screen.
     */
    private void show(View v) {
        view = v;
        scroll = 0;
        shell.closeAppWidgets();
        init();
    }

    /**
     * The filter rejects any edit whose whole text does not match the regex, so a box can never
     * hold characters outside its pattern.
     */
    private EditBox box(int bx, int by, int bw, String value, String filter, int max, Consumer<String> to) {
        EditBox b = widget(new EditBox(font, bx, by, bw, 11, Component.empty()));
        b.setMaxLength(max);
        b.setFilter(t -> t.matches(filter));
        b.setValue(value);
        b.setResponder(to);
        return b;
    }

    @Override
    public void init() {
        // Money boxes also accept dots, commas and a dollar sign for Money.parse, while count
        // boxes take digits only.
        String money = "[0-9.,$]*";
        String whole = "[0-9]*";
        switch (view) {
            case COMPANY -> {
                box(x + 150, y + 24, 40, buyQty, whole, 9, t -> buyQty = t);
                box(x + 150, y + 56, 40, sellQty, whole, 9, t -> sellQty = t);
                box(x + 194, y + 56, 46, sellPrice, money, 12, t -> sellPrice = t);
                // Only the owner gets a dividend box, which is why onData rebuilds when the owner
                // flag flips.
                if (detail != null && detail.getBoolean("mine")) {
                    box(x + 150, y + 88, 46, dividend, money, 12, t -> dividend = t);
                }
            }
            case FOUND -> {
                // The symbol is letters only and at most four long; it is upper-cased when sent.
                box(x + 70, y + 14, 40, fSym, "[A-Za-z]*", 4, t -> fSym = t);
                box(x + 70, y + 28, 120, fName, ".*", 24, t -> fName = t);
                box(x + 70, y + 42, 60, fShares, whole, 7, t -> fShares = t);
                box(x + 70, y + 56, 60, fPrice, money, 12, t -> fPrice = t);
            }
            default -> { }
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (!action.equals("stocks")) return;
        list.clear();
        for (Tag t : data.getList("list", Tag.TAG_COMPOUND)) {
            list.add((CompoundTag) t);
        }
        // This is read before detail is replaced so a change of ownership can be detected further
        // down.
        boolean hadMine = detail != null && detail.getBoolean("mine");
        detail = data.contains("detail") ? data.getCompound("detail") : null;
        balance = data.getLong("balance");
        fee = data.getLong("fee");

        if (data.contains("msg")) {
            toastAnswer(data);
            // After a successful founding, the page switches to the new company and fetches it.
            // The early return skips the ownership check because show has already rebuilt the
            // widgets.
            if (data.getBoolean("ok") && view == View.FOUND) {
                sym = fSym.toUpperCase(Locale.ROOT);
                show(View.COMPANY);
                get();
                return;
            }
        }
        // This also covers the first reply after opening a company: detail was null, so hadMine is
        // false, and an owned company triggers a rebuild that adds the dividend box.
        if (view == View.COMPANY && detail != null && detail.getBoolean("mine") != hadMine) {
            show(View.COMPANY); // refresh widgets for the mine/not-mine layout
        }
    }

    private static String change(CompoundTag c) {
        long p = c.getLong("price");
        long prev = c.getLong("prev");
        // With prev 100, a price of 110 gives "+10.0%" and 90 gives "-10.0%". A missing prev or an
        // unchanged price gives "0.0%" with no sign, which the list draws in grey.
        if (prev <= 0 || p == prev) {
            return "0.0%";
        }
        return String.format(Locale.ROOT, "%+.1f%%", (p - prev) * 100.0 / prev);
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        switch (view) {
            case LIST -> renderList(g, mx, my);
            case COMPANY -> renderCompany(g, mx, my);
            case FOUND -> renderFound(g, mx, my);
        }
    }

    private void renderList(GuiGraphics g, int mx, int my) {
        fit(g, Component.translatable("os.laptopmod.stocks.balance", Money.format(balance)), x, y + 1, 150, GOOD);
        button(g, "found", x + w - 70, y, 70, 11, Component.translatable("os.laptopmod.stocks.found"), mx, my);
        int top = y + 14;
        int rows = 8;
        g.fill(x, top, x + w, top + rows * ROW + 2, 0xC0101218);
        if (list.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.stocks.none"), x + 4, top + 4, w - 8, 0xFF9AA0AA, 5);
        }
        // Scroll is clamped here because mouseScrolled only bounds it from below; with 12
        // companies and 8 rows it stays between 0 and 4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - rows)));
        for (int r = 0; r < rows && scroll + r < list.size(); r++) {
            CompoundTag c = list.get(scroll + r);
            int ry = top + 2 + r * ROW;
            if (inside(mx, my, x, ry - 1, w - 4, ROW)) {
                g.fill(x, ry - 1, x + w - 4, ry + ROW - 1, ROW_SELECTED);
            }
            // Symbols of companies the player holds shares in are drawn in the accent colour.
            text(g, c.getString("sym"), x + 2, ry, c.getLong("held") > 0 ? ACCENT : 0xFFE6E6E6);
            fit(g, Component.literal(c.getString("name")), x + 30, ry, 90, 0xFFE6E6E6);
            text(g, Money.format(c.getLong("price")), x + 124, ry, 0xFFE6E6E6);
            String ch = change(c);
            text(g, ch, x + 172, ry, ch.startsWith("+") ? GOOD : ch.startsWith("-") ? BAD : 0xFF9AA0AA);
            small(g, Component.literal(Money.format(c.getLong("cap"))), x + 204, ry + 1, 0xFF9AA0AA, 0.7f, w - 208);
            // Registers the row as a click area whose id reaches clicked as "open:" plus the
            // symbol.
            area("open:" + c.getString("sym"), x, ry - 1, w - 4, ROW);
        }
        scrollBar(g, x + w - 3, top, rows * ROW, scroll, rows, list.size());
    }

    private void renderCompany(GuiGraphics g, int mx, int my) {
        if (detail == null) {
            text(g, Component.translatable("os.laptopmod.loading"), x, y, 0xFF9AA0AA);
            return;
        }
        CompoundTag c = detail;
        fit(g, Component.literal(c.getString("sym") + "  " + c.getString("name")), x, y, 140, ACCENT);
        fit(g, Component.translatable("os.laptopmod.stocks.info", Money.format(c.getLong("price")),
                change(c), c.getLong("shares"), c.getString("ceo")), x, y + 10, 145, 0xFF9AA0AA);

        // Order book (left).
        ListTag offers = c.getList("offers", 10);
        // The book shows at most six offers (list type 10 is the NBT compound type) with no
        // scrolling. Only the player's own offers get a cancel button carrying the offer id.
        int top = y + 22;
        int rows = 6;
        g.fill(x, top, x + 145, top + rows * ROW + 2, 0xC0101218);
        if (offers.isEmpty()) {
            wrap(g, Component.translatable("os.laptopmod.stocks.no_offers"), x + 3, top + 3, 140, 0xFF9AA0AA, 3);
        }
        for (int r = 0; r < rows && r < offers.size(); r++) {
            CompoundTag o = offers.getCompound(r);
            int ry = top + 2 + r * ROW;
            boolean own = o.getBoolean("own");
            text(g, String.valueOf(o.getLong("qty")), x + 2, ry, own ? ACCENT : 0xFFE6E6E6);
            text(g, Money.format(o.getLong("price")), x + 40, ry, 0xFFE6E6E6);
            // The seller name is narrowed on the player's own offers to leave room for the cancel
            // button.
            fit(g, Component.literal(o.getString("seller")), x + 88, ry, own ? 30 : 55, 0xFF9AA0AA);
            if (own) {
                button(g, "cancel:" + o.getLong("id"), x + 120, ry - 1, 24, 9, Component.literal("x"), mx, my);
            }
        }

        // Trade panel (right).
        int rx = x + 150;
        text(g, Component.translatable("os.laptopmod.stocks.buy_qty"), rx, y + 14, 0xFF9AA0AA);
        // Buying needs a positive quantity and at least one offer in the book.
        button(g, "buy", rx + 44, y + 24, 46, 11, Component.translatable("os.laptopmod.stocks.buy"), mx, my,
                parse(buyQty) > 0 && !offers.isEmpty());
        fit(g, Component.translatable("os.laptopmod.stocks.yours", c.getLong("held"), c.getLong("offered")),
                rx, y + 38, w - 150, 0xFFE6E6E6);
        text(g, Component.translatable("os.laptopmod.stocks.sell_at"), rx, y + 47, 0xFF9AA0AA);
        // Selling is limited to shares not already listed: holding 50 with 20 offered allows up to
        // 30.
        button(g, "sell", rx, y + 69, 90, 11, Component.translatable("os.laptopmod.stocks.sell"), mx, my,
                parse(sellQty) > 0 && Money.parse(sellPrice) > 0
                        && parse(sellQty) <= c.getLong("held") - c.getLong("offered"));

        // The owner sees the company account and its balance on the bottom line and gets the
        // dividend control; others see their own balance there.
        if (c.getBoolean("mine")) {
            fit(g, Component.translatable("os.laptopmod.stocks.account", BankCardItem.grouped(c.getString("account")),
                    Money.format(c.getLong("balance"))), x, y + h - 9, w, GOOD);
            text(g, Component.translatable("os.laptopmod.stocks.per_share"), rx, y + 80, 0xFF9AA0AA);
            button(g, "dividend", rx + 48, y + 88, 42, 11, Component.translatable("os.laptopmod.stocks.pay"), mx, my,
                    Money.parse(dividend) > 0);
        } else {
            fit(g, Component.translatable("os.laptopmod.stocks.balance", Money.format(balance)), x, y + h - 9, w, 0xFF9AA0AA);
        }
    }

    private void renderFound(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.stocks.found_title"), x, y, ACCENT);
        String[] labels = {"symbol", "name", "shares", "ipo"};
        for (int i = 0; i < labels.length; i++) {
            text(g, Component.translatable("os.laptopmod.stocks.f." + labels[i]), x, y + 16 + i * 14, 0xFF9AA0AA);
        }
        // Founding requires a symbol of three or four letters, a non-blank name, at least 100
        // shares and a positive IPO price.
        boolean can = fSym.length() >= 3 && !fName.isBlank() && parse(fShares) >= 100 && Money.parse(fPrice) > 0;
        button(g, "do_found", x + 70, y + 72, 120, 12,
                Component.translatable("os.laptopmod.stocks.found_for", Money.format(fee)), mx, my, can);
        wrap(g, Component.translatable("os.laptopmod.stocks.found_hint"), x, y + 88, w, 0xFF9AA0AA, 2);
    }

    /**
     * Empty, non-numeric or out-of-range text all give 0, which keeps the dependent buttons
     * disabled.
     */
    private static long parse(String s) {
        try {
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        // The tag is pre-filled with the selected symbol for trade requests; do_found overwrites
        // it with the new symbol.
        CompoundTag t = new CompoundTag();
        t.putString("sym", sym);
        if (id.startsWith("open:")) {
            // Clearing detail makes the page show loading and makes hadMine false for the next
            // reply. sym is set before the fetch so the request names the new company.
            sym = id.substring(5);
            detail = null;
            show(View.COMPANY);
            get();
            return;
        }
        if (id.startsWith("cancel:")) {
            // The offer id follows the seven-character "cancel:" prefix.
            t.putLong("id", Long.parseLong(id.substring(7)));
            request("stocks_cancel", t);
            return;
        }
        switch (id) {
            // Opening the form sends nothing; the request goes out only from do_found.
            case "found" -> show(View.FOUND);
            case "do_found" -> {
                t.putString("sym", fSym.toUpperCase(Locale.ROOT));
                t.putString("name", fName);
                t.putLong("shares", parse(fShares));
                t.putLong("price", Money.parse(fPrice));
                request("stocks_found", t);
            }
            case "buy" -> {
                t.putLong("qty", parse(buyQty));
                request("stocks_buy", t);
            }
            case "sell" -> {
                t.putLong("qty", parse(sellQty));
                t.putLong("price", Money.parse(sellPrice));
                request("stocks_offer", t);
            }
            case "dividend" -> {
                t.putLong("perShare", Money.parse(dividend));
                request("stocks_dividend", t);
            }
            default -> { }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (view != View.LIST) return false;
        // Each wheel notch moves one row, and a positive delta moves toward the top. The upper
        // bound is applied in renderList.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
