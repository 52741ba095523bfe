/*
 * Draws the client screen for AtmMenu: a steel machine face with an LCD showing the account
 * number, the balance, and either the menu's status message or two entries of the account history,
 * above frames for the withdrawal tray and the player inventory. Buttons and two edit boxes turn
 * input into named requests through menu.send: "withdraw" with a cents amount, "deposit" with an
 * empty tag, and "transfer" with a target number plus cents. Typed text is mirrored into
 * amountText and accountText by the boxes' responders, so when init runs again on a resize the
 * rebuilt boxes get their text back. Account data is read from menu.account() on every label pass.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.menu.AtmMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The ATM screen: account and balance on the LCD, quick-cash and free-amount
 *  withdraw, deposit, transfer to another account, and the withdrawal tray. */
public class AtmScreen extends AbstractContainerScreen<AtmMenu> {

    /**
     * Amounts in cents; each label is cents / 100, so 5000 shows "$50".
     */
    private static final int[] QUICK = {100, 500, 1000, 2000, 5000, 10000};

    // Screen palette.
    private static final int LCD       = 0xFF0E2A4A;
    private static final int LCD_LIGHT = 0xFF1A3E66;
    private static final int TEXT      = 0xFFE8F0FF;
    private static final int DIM       = 0xFF8FA8C8;
    private static final int GOOD      = 0xFF6CF08A;
    private static final int BAD      = 0xFFFF7A7A;

    private EditBox amount, account;
    /**
     * These strings outlive the EditBox widgets, which init replaces each time it runs.
     */
    private String amountText = "", accountText = "";

    public AtmScreen(AtmMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = 176;
        imageHeight = 234;
        // 234 - 92 = 142, ten pixels above the first player inventory row, whose frames are drawn
        // at y + 152.
        inventoryLabelY = imageHeight - 92;
        // Moves the default title far off-screen so only the custom header is seen.
        titleLabelX = -1000;   // we draw a header ourselves
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos, y = topPos;

        // Quick-cash row.
        for (int i = 0; i < QUICK.length; i++) {
            // Copied into a per-iteration local so the button's lambda captures that row's amount;
            // buttons sit 27 px apart and are 25 wide, so the sixth spans 143..168 inside the
            // 176-wide image.
            int cents = QUICK[i];
            addRenderableWidget(Button.builder(Component.literal("$" + cents / 100),
                    b -> withdraw(cents)).bounds(x + 8 + i * 27, y + 64, 25, 13).build());
        }
        // Free-amount withdraw.
        amount = new EditBox(font, x + 8, y + 80, 66, 13, Component.translatable("gui.laptopmod.atm.amount"));
        amount.setHint(Component.translatable("gui.laptopmod.atm.amount").withStyle(ChatFormatting.DARK_GRAY));
        amount.setMaxLength(12);
        amount.setValue(amountText);
        // Only digits, '.', ',' and '$' can be typed, so text such as "$12.50" reaches
        // Money.parse.
        amount.setFilter(t -> t.matches("[0-9.,$]*"));
        amount.setResponder(t -> amountText = t);
        addRenderableWidget(amount);
        addRenderableWidget(Button.builder(Component.translatable("gui.laptopmod.atm.withdraw"), b -> {
            // When the text parses to zero or less (for example an empty box), "withdraw" is sent
            // with no cents key at all rather than a zero amount.
            long cents = Money.parse(amountText);
            if (cents > 0) withdraw(cents);
            else menu.send("withdraw", new CompoundTag());
        }).bounds(x + 76, y + 80, 44, 13).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.laptopmod.atm.deposit"),
                b -> menu.send("deposit", new CompoundTag()))
                .bounds(x + 122, y + 80, 46, 13)
                .tooltip(Tooltip.create(
                        Component.translatable("gui.laptopmod.atm.deposit.tip"))).build());

        // Transfer: target account + the amount above.
        account = new EditBox(font, x + 8, y + 96, 112, 13, Component.translatable("gui.laptopmod.atm.to_account"));
        account.setHint(Component.translatable("gui.laptopmod.atm.to_account").withStyle(ChatFormatting.DARK_GRAY));
        // 19 characters fits 16 digits in four groups of four with three separators; the filter
        // allows digits, spaces and hyphens.
        account.setMaxLength(19);
        account.setValue(accountText);
        account.setFilter(t -> t.matches("[0-9 -]*"));
        account.setResponder(t -> accountText = t);
        addRenderableWidget(account);
        addRenderableWidget(Button.builder(Component.translatable("gui.laptopmod.atm.send"), b -> {
            CompoundTag t = new CompoundTag();
            // The account text is sent as typed, separators included, and the cents are sent
            // whatever Money.parse returns, including zero or less.
            t.putString("number", accountText);
            t.putLong("cents", Money.parse(amountText));
            menu.send("transfer", t);
        }).bounds(x + 122, y + 96, 46, 13).build());
    }

    private void withdraw(long cents) {
        CompoundTag t = new CompoundTag();
        t.putLong("cents", cents);
        menu.send("withdraw", t);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // While an edit box is focused it takes every key except Escape, so
        // typing 'e' doesn't close the container.
        if (amount.isFocused() && key != 256)
            return amount.keyPressed(key, scan, modifiers) || amount.canConsumeInput();
        // Key 256 is GLFW's Escape. A focused box swallows every other key, even ones it does not
        // handle, as long as it can take input.
        if (account.isFocused() && key != 256)
            return account.keyPressed(key, scan, modifiers) || account.canConsumeInput();
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Drawn after super.render so the hovered slot's tooltip sits on top of the widgets.
        renderTooltip(g, mx, my);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos, y = topPos;
        // Machine body: steel with a top highlight.
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF1E2128);   // bezel
        // The bezel fill reaches 2 px beyond the image on every side; the face and its 2 px top
        // highlight are then painted over it.
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF3A3F4A);                   // face
        g.fill(x, y, x + imageWidth, y + 2, 0xFF5A606E);                             // top edge
        // The LCD panel with a lighter header band.
        g.fill(x + 6, y + 4, x + imageWidth - 6, y + 62, 0xFF0A0C10);
        // The LCD interior spans y+5..61 inside a 1 px black frame, and its lighter header band
        // covers rows 5..16.
        g.fill(x + 7, y + 5, x + imageWidth - 7, y + 61, LCD);
        g.fill(x + 7, y + 5, x + imageWidth - 7, y + 16, LCD_LIGHT);
        // The tray recess.
        g.fill(x + 6, y + 124 - 3, x + imageWidth - 6, y + 124 + 19, 0xFF2A2E36);
        for (int i = 0; i < 9; i++) slot(g, x + 8 + i * 18, y + 124);
        // Player inventory rows at y+152, 170 and 188, then the hotbar at y+210 after a 4 px gap
        // (188 + 18 = 206).
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) slot(g, x + 8 + c * 18, y + 152 + r * 18);
        for (int c = 0; c < 9; c++) slot(g, x + 8 + c * 18, y + 210);
    }

    private static void slot(GuiGraphics g, int x, int y) {
        // An 18x18 frame around a 16x16 slot: gray fill, dark top and left edges, white bottom and
        // right edges, giving a sunken look.
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
        g.fill(x - 1, y - 1, x + 17, y, 0xFF373737);
        g.fill(x - 1, y - 1, x, y + 17, 0xFF373737);
        g.fill(x - 1, y + 16, x + 17, y + 17, 0xFFFFFFFF);
        g.fill(x + 16, y - 1, x + 17, y + 17, 0xFFFFFFFF);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        CompoundTag acc = menu.account();

        // Header band (inside the LCD frame).
        g.drawString(font, Component.translatable("gui.laptopmod.atm.bank"),
                10, 7, TEXT, false);
        String number = BankCardItem.grouped(acc.getString("number"));
        // Right-aligned so the number ends 10 px from the right edge, on the same row (y 19) as
        // the balance label.
        g.drawString(font, number, imageWidth - 10 - font.width(number), 19, DIM, false);

        // Balance.
        g.drawString(font, Component.translatable("gui.laptopmod.atm.balance"), 10, 19, DIM, false);
        // "…" stands in until the account tag carries a balance.
        String balance = acc.contains("balance")
                ? Money.format(acc.getLong("balance")) : "…";
        g.pose().pushPose();
        // The balance is drawn at 0,0 in a space moved to (10, 28) and scaled by 1.5; popPose
        // restores the transform for the labels drawn after it.
        g.pose().translate(10, 28, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.drawString(font, balance, 0, 0, GOOD, false);
        g.pose().popPose();

        // Status strip: the menu's message, or the last two history entries.
        Component msg = menu.message();
        // A pending message replaces the history lines entirely; its color comes from
        // menu.messageOk().
        if (msg != null) {
            drawFit(g, msg, 10, 50, imageWidth - 20, menu.messageOk() ? GOOD : BAD);
        } else {
            // Type 10 is the compound tag id; at most the first two list entries are shown, at
            // rows y 41 and 50.
            ListTag history = acc.getList("history", 10);
            for (int i = 0; i < Math.min(2, history.size()); i++) {
                CompoundTag h = history.getCompound(i);
                long c = h.getLong("cents");
                // Amounts of zero or more get a leading "+" and the GOOD color; negative ones are
                // drawn with BAD.
                String line = (c >= 0 ? "+" : "") + Money.format(c);
                Component what = Component.translatable("os.laptopmod." + h.getString("what"));
                int ly = 41 + i * 9;
                // With imageWidth 176 the description starts at x 92 with room up to x 166, while
                // the amount is right-aligned to end at x 84.
                drawFit(g, what, imageWidth / 2 + 4, ly, imageWidth / 2 - 14, DIM);
                g.drawString(font, line, imageWidth / 2 - 4 - font.width(line), ly,
                        c >= 0 ? GOOD : BAD, false);
            }
        }

        // Withdrawal tray heading + section labels.
        g.drawString(font, Component.translatable("gui.laptopmod.atm.tray"),
                8, 111, 0xFFD0D4DC, false);
        // Drawn manually so it uses the same light gray as the tray heading on the dark face.
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFD0D4DC, false);
    }

    private void drawFit(GuiGraphics g, Component t, int x, int y, int maxW, int color) {
        int w = font.width(t);
        if (w <= maxW) { g.drawString(font, t, x, y, color, false); return; }
        // The text shrinks to fit but never below half size: w = 148 and maxW = 74 give s = 0.5,
        // while w = 300 would give about 0.25, clamped to 0.5, so the text still overflows.
        float s = Math.max(0.5f, maxW / (float) w);
        g.pose().pushPose();
        // Shifting down by (1 - s) * 4 keeps a shrunken line centred on the row of a full-size
        // line about 8 px tall; at s = 0.5 that is 2 px.
        g.pose().translate(x, y + (1 - s) * 4, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }
}
