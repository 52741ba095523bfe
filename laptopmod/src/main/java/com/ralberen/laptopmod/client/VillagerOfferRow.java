package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.registry.ModItems;
import com.ralberen.laptopmod.trade.VillagerView;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Draws one offer as a row of stacks with the arrow between input and result,
 * rendered from the snapshot {@link VillagerView.Offer}.
 */
public final class VillagerOfferRow {
    /** Width of a drawn row at x: slots, arrow, result, and out-of-stock bar. */
    public static final int WIDTH = 74;

    /**
     * Slot positions a x, b x+18, arrow x+38, result x+52 must match the ranges in hovered().
     */
    public static void draw(GuiGraphics g, Font font, VillagerView.Offer o, int x, int y) {
        stack(g, font, o.a(), o.aCents(), x, y);
        if (!o.b().isEmpty()) stack(g, font, o.b(), o.bCents(), x + 18, y);
        g.drawString(font, "→", x + 38, y + 4, o.outOfStock() ? 0xFFFF7070 : 0xFFE6E6E6, false);
        stack(g, font, o.result(), o.resultCents(), x + 52, y);
        if (o.outOfStock()) g.fill(x - 1, y + 7, x + WIDTH - 2, y + 9, 0xA0FF5050);
    }

    private static void stack(GuiGraphics g, Font font, ItemStack s, long cents, int x, int y) {
        if (s.isEmpty()) return;
        // A stack priced in cents is drawn as a note item with the formatted amount instead of the
        // item itself.
        if (cents > 0) {
            g.renderItem(new ItemStack(ModItems.money(100)), x, y);
            // Every ".00" is removed, so whole amounts show without cents.
            String amount = Money.format(cents).replace(".00", "");
            g.pose().pushPose();
            // Z of 200 lifts the text above the item; a negative x right-aligns it against x+17.
            g.pose().translate(x + 17, y + 10, 200);
            g.pose().scale(0.6F, 0.6F, 1);
            g.drawString(font, amount, -font.width(amount), 0, 0xFFFFE070, true);
            g.pose().popPose();
        } else {
            g.renderItem(s, x, y);
            g.renderItemDecorations(font, s, x, y);
        }
    }

    /** Which slot stack (a, b, result, or empty) the cursor points at. */
    public static ItemStack hovered(VillagerView.Offer o, int x, int y, double mx, double my) {
        // Only the 16 px slot height counts, and the gaps between slots give an empty stack.
        if (my < y || my >= y + 16) return ItemStack.EMPTY;
        if (mx >= x && mx < x + 16) return o.a();
        if (mx >= x + 18 && mx < x + 34) return o.b();
        if (mx >= x + 52 && mx < x + 68) return o.result();
        return ItemStack.EMPTY;
    }

    /** Cents-priced stacks override their vanilla item name in the tooltip. */
    public static Component name(VillagerView.Offer o, ItemStack hovered) {
        // The stack is matched by identity, so only the exact instances from this offer pick up
        // their price.
        long cents = hovered == o.a() ? o.aCents() : hovered == o.b() ? o.bCents()
                : hovered == o.result() ? o.resultCents() : 0;
        return cents > 0 ? net.minecraft.network.chat.Component.literal(Money.format(cents))
                : hovered.getHoverName();
    }

    private VillagerOfferRow() {}
}
