/*
 * Client-side banking screen: an account header with card number and balance, then one of five
 * tabs for transaction history, transfers, cash withdrawal, term deposits and loans. It asks the
 * server for "bank_info" when connected and on every tab switch. onData copies the account,
 * lending and day values out of those replies, and the render methods read only that cached state
 * plus the typed text. Typed text is kept in fields rather than in the widgets, so init can
 * rebuild the boxes after setTab closes the old ones without losing input. Button ids carry an
 * action and its argument, such as "dep:7" or "break:42", which clicked decodes into request
 * payloads.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.bank.Lending;
import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.item.BankCardItem;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/** 银行：流水、转账、取现、定期存款与贷款。 */
public class BankApp extends NetApp {

    /**
     * Order must match the tabs array in renderOnline, because "tab:i" ids are turned back into a
     * Tab by ordinal and the active-tab underline compares ordinals.
     */
    private enum Tab { ACCOUNT, SEND, CASH, SAVINGS, LOAN }

    /**
     * ROW is the pixel height of one list row; ROWS is how many history entries fit in the visible
     * panel.
     */
    private static final int ROW = 10, ROWS = 6;

    private Tab tab = Tab.ACCOUNT;
    private CompoundTag account = new CompoundTag();
    /**
     * Index of the first visible history entry; only floored at zero on scroll, the upper bound is
     * applied in renderHistory.
     */
    private int scroll;
    /**
     * Per-tab input text that survives widget rebuilds; amounts are parsed with Money.parse only
     * when rendering or clicking.
     */
    private String to = "", amount = "", cashAmount = "", depositAmount = "", loanAmount = "";
    /**
     * Empty until the first reply, so its getters yield 0 and empty lists, which leaves deposit
     * and loan buttons disabled.
     */
    private CompoundTag lending = new CompoundTag();
    /**
     * Server day counter, used to work out how many days a deposit has left.
     */
    private long today;

    @Override
    public Component title() { return Component.translatable("os.laptopmod.app.bank"); }

    @Override
    protected void connected() { request("bank_info"); }

    @Override
    public void init() {
        // Only the active tab gets input boxes; ACCOUNT has none, so switching to it just clears
        // them.
        if (tab == Tab.SEND) {
            EditBox toBox = widget(new EditBox(font, x + 60, y + 32, 120, 12, Component.translatable("os.laptopmod.bank.to")));
            // 19 characters fit 16 digits plus three separators, for example "1234 5678 9012
            // 3456".
            toBox.setMaxLength(19);
            toBox.setFilter(t -> t.matches("[0-9 -]*"));
            toBox.setValue(to);
            toBox.setResponder(t -> to = t);
            EditBox amountBox = widget(new EditBox(font, x + 60, y + 48, 70, 12, Component.translatable("os.laptopmod.bank.amount")));
            amountBox.setMaxLength(12);
            // Digits, '.', ',' and '$' are accepted so formatted amounts can be typed; Money.parse
            // turns the text into cents.
            amountBox.setFilter(t -> t.matches("[0-9.,$]*"));
            amountBox.setValue(amount);
            amountBox.setResponder(t -> amount = t);
        } else if (tab == Tab.CASH) {
            EditBox box = widget(new EditBox(font, x + 60, y + 34, 70, 12, Component.translatable("os.laptopmod.bank.amount")));
            box.setMaxLength(12);
            box.setFilter(t -> t.matches("[0-9.,$]*"));
            box.setValue(cashAmount);
            box.setResponder(t -> cashAmount = t);
        } else if (tab == Tab.SAVINGS || tab == Tab.LOAN) {
            // The captured flag lets one box serve both tabs, writing into depositAmount or
            // loanAmount.
            boolean dep = tab == Tab.SAVINGS;
            EditBox box = widget(new EditBox(font, x + 46, y + 32, 64, 12, Component.translatable("os.laptopmod.bank.amount")));
            box.setMaxLength(12);
            box.setFilter(t -> t.matches("[0-9.,$]*"));
            box.setValue(dep ? depositAmount : loanAmount);
            box.setResponder(t -> { if (dep) depositAmount = t; else loanAmount = t; });
        }
    }

    /**
     * tab must be set before init, which branches on it, and the old widgets must be closed first
     * or the previous tab's boxes would stay on screen.
     */
    private void setTab(Tab t) { this.tab = t; shell.closeAppWidgets(); this.init(); }

    @Override
    public void onData(String action, CompoundTag data) {
        // Keys missing from a reply keep their previous values, so a partial reply updates only
        // what it carries.
        if (!action.equals("bank_info")) return;
        if (data.contains("account")) account = data.getCompound("account");
        if (data.contains("lending")) lending = data.getCompound("lending");
        if (data.contains("today")) today = data.getLong("today");
        if (data.contains("msg")) toastAnswer(data);
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        String[] tabs = { "account", "send", "cash", "savings", "loan" };
        // Splits w - 4 among five tabs with a 1px gap each; with w = 250, tw = 49 and the last tab
        // spans x+200 to x+249.
        int tw = (w - 4) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            boolean on = tab.ordinal() == i;
            button(g, "tab:" + i, x + i * (tw + 1), y, tw, 12,
                    Component.translatable("os.laptopmod.bank.tab." + tabs[i]), mx, my);
            if (on) g.fill(x + i * (tw + 1), y + 12, x + i * (tw + 1) + tw, y + 13, ACCENT);
        }
        int cy = y + 16;
        g.fill(x, cy, x + w, cy + 13, 0xC0183058);
        fit(g, Component.literal(BankCardItem.grouped(account.getString("number"))),
                x + 3, cy + 3, 110, 0xFF9AA0AA);
        // Shows an ellipsis until a balance has arrived.
        String balance = account.contains("balance") ? Money.format(account.getLong("balance")) : "…";
        fit(g, Component.translatable("os.laptopmod.bank.balance", balance),
                x + 118, cy + 3, w - 120, GOOD);
        switch (tab) {
            case ACCOUNT -> renderHistory(g, mx, my, cy + 15);
            case SEND -> renderSend(g, mx, my);
            case CASH -> renderCash(g, mx, my);
            case SAVINGS -> renderSavings(g, mx, my);
            case LOAN -> renderLoan(g, mx, my);
            default -> {}
        }
    }

    /**
     * The day counts in these arrays become both the button labels and the "days" value sent on
     * click.
     */
    private static final int[] DEPOSIT_DAYS = Lending.DEPOSIT_DAYS;
    private static final int[] LOAN_DAYS = Lending.LOAN_DAYS;

    private void renderSavings(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.bank.amount"), x + 2, y + 34, 0xFF9AA0AA);
        long cents = Money.parse(depositAmount);
        int bp = lending.getInt("depositBp"); // 日利率 bp
        for (int i = 0; i < DEPOSIT_DAYS.length; i++) {
            int d = DEPOSIT_DAYS[i];
            // Term multiplier: one-day deposits earn half, 30 days or more earn 1.2 times. The
            // label is bp*d*bonus/100 percent; bp = 5 and d = 30 gives 5*30*1.2/100 = 1.8%.
            double bonus = d <= 1 ? 0.5 : d >= 30 ? 1.2 : 1.0;
            String pct = String.format(Locale.ROOT, "%.1f%%", bp * d * bonus / 100);
            // Buttons sit 43px apart from x+114 and stay disabled until the typed amount parses to
            // a positive value.
            button(g, "dep:" + d, x + 114 + i * 43, y + 31, 42, 13,
                    Component.translatable("os.laptopmod.bank.days_pct", d, pct), mx, my, cents > 0);
        }
        ListTag deps = lending.getList("deposits", 10);
        int top = y + 48;
        // Panel height 52 is five rows of ROW plus a 2px margin.
        g.fill(x, top, x + w, top + 50 + 2, 0xC0101218);
        if (deps.isEmpty())
            wrap(g, Component.translatable("os.laptopmod.bank.no_deposits"), x + 4, top + 4, w - 8, 0xFF9AA0AA, 3);
        // At most five deposits are listed; this list does not scroll.
        for (int i = 0; i < deps.size() && i < 5; i++) {
            CompoundTag d = deps.getCompound(i);
            int ry = top + 2 + i * ROW;
            // start + days - today is the days remaining; it goes negative once matured, so the
            // display clamps it at zero.
            long left = d.getLong("start") + d.getInt("days") - today;
            fit(g, Component.translatable("os.laptopmod.bank.deposit_row", Money.format(d.getLong("cents")),
                    d.getInt("days"), Money.format(d.getLong("interest")), Math.max(0, left)),
                    x + 2, ry, w - 50, 0xFFE6E6E6);
            // The deposit's id goes into the button id and is parsed back in clicked.
            button(g, "break:" + d.getLong("id"), x + w - 44, ry - 1, 42, 10,
                    Component.translatable("os.laptopmod.bank.break"), mx, my);
        }
    }

    private void renderLoan(GuiGraphics g, int mx, int my) {
        CompoundTag loan = lending.getCompound("loan");
        int score = lending.getInt("score");
        // Score colour: 1000 or more GOOD, 600 to 999 WARN, lower BAD.
        fit(g, Component.translatable("os.laptopmod.bank.score", score,
                Money.format(lending.getLong("limit"))), x + 2, y + 47, w - 4,
                score >= 1000 ? GOOD : score >= 600 ? WARN : BAD);
        // With no active loan the application form is shown; otherwise the outstanding loan and
        // repay button.
        if (loan.isEmpty()) {
            text(g, Component.translatable("os.laptopmod.bank.amount"), x + 2, y + 34, 0xFF9AA0AA);
            long cents = Money.parse(loanAmount);
            int bp = lending.getInt("loanBp"); // 日息 bp
            for (int i = 0; i < LOAN_DAYS.length; i++) {
                int d = LOAN_DAYS[i];
                // Flat daily rate with no term multiplier, unlike deposits; bp = 10 over 14 days
                // shows 1.4%.
                String pct = String.format(Locale.ROOT, "%.1f%%", bp * d / 100.0);
                button(g, "loan:" + d, x + 114 + i * 43, y + 31, 42, 13,
                        Component.translatable("os.laptopmod.bank.days_pct", d, pct), mx, my,
                        cents > 0 && cents <= lending.getLong("limit"));
            }
            wrap(g, Component.translatable("os.laptopmod.bank.loan_hint"), x + 2, y + 60, w - 4, 0xFF9AA0AA, 4);
        } else {
            long left = loan.getLong("left");
            fit(g, Component.translatable("os.laptopmod.bank.loan_left", Money.format(left),
                    Money.format(loan.getLong("installment"))), x + 2, y + 34, w - 4, 0xFFE6E6E6);
            if (loan.getInt("missed") > 0)
                fit(g, Component.translatable("os.laptopmod.bank.loan_missed", loan.getInt("missed")),
                        x + 2, y + 58, w - 4, BAD);
            // Repay sends no amount, so the button is enabled only when the cached balance covers
            // the whole remaining sum.
            button(g, "repay", x + 2, y + 70, 110, 13,
                    Component.translatable("os.laptopmod.bank.repay", Money.format(left)), mx, my,
                    account.getLong("balance") >= left);
            wrap(g, Component.translatable("os.laptopmod.bank.loan_hint"), x + 2, y + 86, w - 4, 0xFF9AA0AA, 2);
        }
    }

    private void renderHistory(GuiGraphics g, int mx, int my, int top) {
        // 10 is the NBT compound tag type; a list of any other type comes back empty.
        ListTag history = account.getList("history", 10);
        g.fill(x, top, x + w, top + ROWS * ROW + 2, 0xC0101218);
        if (history.isEmpty())
            g.drawCenteredString(font, Component.translatable("os.laptopmod.bank.empty"),
                    x + w / 2, top + 24, 0xFF9AA0AA);
        // Keeps scroll within 0 to size - ROWS; with 9 entries and 6 rows the first visible index
        // can be at most 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, history.size() - ROWS)));
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= history.size()) break;
            CompoundTag h = history.getCompound(i);
            int ry = top + 2 + r * ROW;
            long c = h.getLong("cents");
            small(g, Component.translatable("os.laptopmod.mail.day", h.getLong("day")), x + 2, ry + 1, 0xFF9AA0AA, 0.7f);
            // The stored "what" value is a translation key suffix, not display text.
            Component what = Component.translatable("os.laptopmod." + h.getString("what"));
            String detail = h.getString("detail");
            // "atm" adds a localized via-ATM suffix, "app" adds nothing, and any other non-empty
            // detail is appended raw after a dot.
            if (!detail.isEmpty() && !detail.equals("atm") && !detail.equals("app"))
                what = what.copy().append(" · " + detail);
            else if (detail.equals("atm"))
                what = what.copy().append(Component.translatable("os.laptopmod.bank.via_atm"));
            fit(g, what, x + 40, ry, w - 110, 0xFFE6E6E6);
            // Only non-negative amounts get an explicit "+"; the text is right-aligned 6px from
            // the edge and coloured by sign.
            String amt = (c >= 0 ? "+" : "") + Money.format(c);
            text(g, amt, x + w - 6 - font.width(amt), ry, c >= 0 ? GOOD : BAD);
        }
        scrollBar(g, x + w - 3, top, ROWS * ROW, scroll, ROWS, history.size());
    }

    private void renderSend(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.bank.to"), x + 2, y + 34, 0xFF9AA0AA);
        text(g, Component.translatable("os.laptopmod.bank.amount"), x + 2, y + 50, 0xFF9AA0AA);
        long cents = Money.parse(amount);
        // Only digits count, so "1234-5678-9012-3456" passes with exactly 16, while 15 or 17
        // digits keep the button disabled.
        boolean can = to.replaceAll("[^0-9]", "").length() == 16 && cents > 0;
        button(g, "send", x + 60, y + 66, 70, 13, Component.translatable("os.laptopmod.bank.send"), mx, my, can);
        wrap(g, Component.translatable("os.laptopmod.bank.send_hint"), x + 2, y + 84, w - 4, 0xFF9AA0AA, 2);
    }

    private void renderCash(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.bank.amount"), x + 2, y + 36, 0xFF9AA0AA);
        long cents = Money.parse(cashAmount);
        button(g, "withdraw", x + 134, y + 34, 100, 13,
                Component.translatable("os.laptopmod.bank.withdraw_files"), mx, my, cents > 0);
        wrap(g, Component.translatable("os.laptopmod.bank.cash_hint"), x + 2, y + 54, w - 4, 0xFF9AA0AA, 3);
        wrap(g, Component.translatable("os.laptopmod.bank.atm_only"), x + 2, y + 82, w - 4, WARN, 2);
    }

    @Override
    protected void clicked(String id, int button) {
        // Text after "tab:" is the ordinal; bank_info is re-requested so the new tab shows fresh
        // data.
        if (id.startsWith("tab:")) { setTab(Tab.values()[Integer.parseInt(id.substring(4))]);
            request("bank_info"); return; }
        switch (id) {
            case "send" -> {
                CompoundTag t = new CompoundTag();
                // Trimmed but separators are kept, so the number goes out as typed.
                t.putString("number", to.trim());
                t.putLong("cents", Money.parse(amount));
                request("bank_transfer", t);
            }
            case "withdraw" -> {
                CompoundTag t = new CompoundTag();
                t.putLong("cents", Money.parse(cashAmount));
                request("bank_withdraw", t);
            }
            case "repay" -> request("bank_repay");
            default -> {
                if (id.startsWith("dep:") || id.startsWith("loan:")) {
                    boolean dep = id.startsWith("dep:");
                    CompoundTag t = new CompoundTag();
                    t.putLong("cents", Money.parse(dep ? depositAmount : loanAmount));
                    // The day count follows the colon for both "dep:" and "loan:" ids.
                    t.putInt("days", Integer.parseInt(id.substring(id.indexOf(':') + 1)));
                    request(dep ? "bank_deposit" : "bank_loan", t);
                } else if (id.startsWith("break:")) {
                    CompoundTag t = new CompoundTag();
                    // substring(6) drops the "break:" prefix to leave the deposit id.
                    t.putLong("id", Long.parseLong(id.substring(6)));
                    request("bank_break", t);
                }
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Only the history tab scrolls; other tabs return false so the event is not consumed.
        if (tab != Tab.ACCOUNT) return false;
        // One row per wheel notch whatever the delta's size; the upper bound is applied on the
        // next render.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
