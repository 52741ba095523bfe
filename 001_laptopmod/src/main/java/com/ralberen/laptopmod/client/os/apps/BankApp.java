/*
 * Laptop banking screen with three tabs: account history, sending a transfer, and withdrawing
 * cash. Once connected it requests "bank_info", and onData stores the returned "account" tag,
 * which every tab reads for the card number, balance and history. Text fields exist only on the
 * SEND and CASH tabs. init rebuilds them from the saved strings to, amount and cashAmount, and
 * their responders write typed text back, so a tab switch through setTab keeps what was typed.
 * clicked turns those strings into "bank_transfer" or "bank_withdraw" requests, with the amount
 * parsed into cents by Money.parse.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.item.BankCardItem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public class BankApp extends NetApp {
    /**
     * The declaration order matters, because ordinal() is used as the index into the tab labels in
     * renderOnline and into the "tab:N" ids in clicked.
     */
    private enum Tab { ACCOUNT, SEND, CASH }

    private Tab tab = Tab.ACCOUNT;
    /**
     * Holds the latest account data from the server and stays empty until the first reply. Until
     * then the number reads as an empty string and the balance shows an ellipsis.
     */
    private CompoundTag account = new CompoundTag();
    /**
     * Holds the first visible history row. mouseScrolled only keeps it from going below zero, and
     * renderHistory clamps the upper end.
     */
    private int scroll;

    /**
     * Typed text lives here, outside the widgets, so it survives setTab tearing down and
     * rebuilding the edit boxes.
     */
    private String to = "", amount = "", cashAmount = "";

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.bank");
    }

    @Override
    protected void connected() {
        request("bank_info");
    }

    @Override
    public void init() {
        // The ACCOUNT tab has no input widgets, so neither branch runs for it.
        if (tab == Tab.SEND) {
            EditBox toBox = widget(new EditBox(font, x + 60, y + 32, 120, 12,
                    Component.translatable("os.laptopmod.bank.to")));
            // 19 characters fit 16 digits plus three separators, as in "1234 5678 9012 3456".
            toBox.setMaxLength(19);
            toBox.setFilter(t -> t.matches("[0-9 -]*"));
            toBox.setValue(to);
            toBox.setResponder(t -> to = t);
            EditBox amountBox = widget(new EditBox(font, x + 60, y + 48, 70, 12,
                    Component.translatable("os.laptopmod.bank.amount")));
            amountBox.setMaxLength(12);
            // Only digits, separators and a dollar sign can be typed. Money.parse turns the result
            // into cents when rendering and sending.
            amountBox.setFilter(t -> t.matches("[0-9.,$]*"));
            amountBox.setValue(amount);
            amountBox.setResponder(t -> amount = t);
        } else if (tab == Tab.CASH) {
            EditBox box = widget(new EditBox(font, x + 60, y + 34, 70, 12,
                    Component.translatable("os.laptopmod.bank.amount")));
            box.setMaxLength(12);
            box.setFilter(t -> t.matches("[0-9.,$]*"));
            box.setValue(cashAmount);
            box.setResponder(t -> cashAmount = t);
        }
    }

    /**
     * The tab is set before init because init branches on it. The old tab's widgets are closed
     * before the new ones are built.
     */
    private void setTab(Tab t) {
        tab = t;
        shell.closeAppWidgets();
        init();
    }

    @Override
    public void onData(String action, CompoundTag data) {
        // Replies for other actions are ignored. The account is replaced only when the reply
        // carries one, so a reply with only a message keeps the shown data.
        if (!action.equals("bank_info")) return;
        if (data.contains("account")) account = data.getCompound("account");
        if (data.contains("msg")) toastAnswer(data);
    }

    @Override
    protected void renderOnline(GuiGraphics g, int mx, int my, float partialTick) {
        String[] tabs = {"account", "send", "cash"};
        for (int i = 0; i < tabs.length; i++) {
            boolean on = tab.ordinal() == i;
            button(g, "tab:" + i, x + i * 62, y, 60, 12,
                    Component.translatable("os.laptopmod.bank.tab." + tabs[i]), mx, my);
            // Draws a 1-pixel underline under the active tab. Tabs are 60 wide on a 62-pixel
            // stride, leaving 2-pixel gaps.
            if (on) g.fill(x + i * 62, y + 12, x + i * 62 + 60, y + 13, 0xFF4A9AE0);
        }

        // Шапка счёта: номер и баланс, видны на всех вкладках.
        int cy = y + 16;
        g.fill(x, cy, x + w, cy + 13, 0xC0183058);
        fit(g, Component.literal(BankCardItem.grouped(account.getString("number"))),
                x + 3, cy + 3, 110, 0xFF9AA0AA);
        String balance = account.contains("balance")
                ? Money.format(account.getLong("balance")) : "…";
        fit(g, Component.translatable("os.laptopmod.bank.balance", balance),
                x + 118, cy + 3, w - 120, 0xFF55DD77);

        switch (tab) {
            case ACCOUNT -> renderHistory(g, mx, my, cy + 15);
            case SEND -> renderSend(g, mx, my);
            case CASH -> renderCash(g, mx, my);
        }
    }

    /**
     * ROW is the row height in pixels and ROWS is the number of visible history rows.
     */
    private static final int ROW = 10, ROWS = 6;

    private void renderHistory(GuiGraphics g, int mx, int my, int top) {
        ListTag history = account.getList("history", Tag.TAG_COMPOUND);
        g.fill(x, top, x + w, top + ROWS * ROW + 2, 0xC0101218);
        if (history.isEmpty())
            g.drawCenteredString(font, Component.translatable("os.laptopmod.bank.empty"),
                    x + w / 2, top + 24, 0xFF9AA0AA);

        // Clamps scroll into 0..size-ROWS. For example, 10 entries allow offsets 0 to 4, and 6 or
        // fewer entries force 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, history.size() - ROWS)));
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= history.size()) break;
            CompoundTag h = history.getCompound(i);
            int ry = top + 2 + r * ROW;
            long c = h.getLong("cents");
            small(g, Component.translatable("os.laptopmod.mail.day", h.getLong("day")),
                    x + 2, ry + 1, 0xFF9AA0AA, 0.7f);
            Component what = Component.translatable("os.laptopmod." + h.getString("what"));
            String detail = h.getString("detail");
            // Any detail other than empty, "atm" or "app" is appended after a dot. "atm" appends
            // the via-ATM label instead, and "app" appends nothing.
            if (!detail.isEmpty() && !detail.equals("atm") && !detail.equals("app"))
                what = what.copy().append(" · " + detail);
            else if (detail.equals("atm"))
                what = what.copy().append(Component.translatable("os.laptopmod.bank.via_atm"));
            fit(g, what, x + 40, ry, w - 110, 0xFFE6E6E6);
            // Zero and positive amounts get an explicit "+" and are drawn green. Negative amounts
            // are drawn red.
            String amt = (c >= 0 ? "+" : "") + Money.format(c);
            text(g, amt, x + w - 6 - font.width(amt), ry, c >= 0 ? 0xFF55DD77 : 0xFFFF7070);
        }
        scrollBar(g, x + w - 3, top, ROWS * ROW, scroll, ROWS, history.size());
    }

    private void renderSend(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.bank.to"), x + 2, y + 34, 0xFF9AA0AA);
        text(g, Component.translatable("os.laptopmod.bank.amount"), x + 2, y + 50, 0xFF9AA0AA);
        long cents = Money.parse(amount);
        // Sending is enabled only when the recipient has exactly 16 digits once non-digits are
        // stripped and the amount is above zero. For example, "1234-5678 9012 3456" counts 16
        // digits.
        boolean can = to.replaceAll("[^0-9]", "").length() == 16 && cents > 0;
        button(g, "send", x + 60, y + 66, 70, 13,
                Component.translatable("os.laptopmod.bank.send"), mx, my, can);
        wrap(g, Component.translatable("os.laptopmod.bank.send_hint"),
                x + 2, y + 84, w - 4, 0xFF9AA0AA, 2);
    }

    private void renderCash(GuiGraphics g, int mx, int my) {
        text(g, Component.translatable("os.laptopmod.bank.amount"), x + 2, y + 36, 0xFF9AA0AA);
        long cents = Money.parse(cashAmount);
        button(g, "withdraw", x + 134, y + 34, 100, 13,
                Component.translatable("os.laptopmod.bank.withdraw_files"), mx, my, cents > 0);
        wrap(g, Component.translatable("os.laptopmod.bank.cash_hint"),
                x + 2, y + 54, w - 4, 0xFF9AA0AA, 3);
        wrap(g, Component.translatable("os.laptopmod.bank.atm_only"),
                x + 2, y + 82, w - 4, 0xFFF0C040, 2);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.startsWith("tab:")) {
            // The index comes after the 4-character "tab:" prefix. The account is re-requested on
            // every tab switch.
            setTab(Tab.values()[Integer.parseInt(id.substring(4))]);
            request("bank_info");
            return;
        }
        switch (id) {
            case "send" -> {
                CompoundTag t = new CompoundTag();
                // The number is sent trimmed but with its spaces or dashes still in place.
                t.putString("number", to.trim());
                t.putLong("cents", Money.parse(amount));
                request("bank_transfer", t);
            }
            case "withdraw" -> {
                CompoundTag t = new CompoundTag();
                t.putLong("cents", Money.parse(cashAmount));
                request("bank_withdraw", t);
            }
            default -> {}
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (tab == Tab.ACCOUNT) {
            // signum moves exactly one row per wheel event, whatever the delta size. A positive
            // delta scrolls back toward the top.
            scroll = Math.max(0, scroll - (int) Math.signum(delta));
            return true;
        }
        return false;
    }
}
