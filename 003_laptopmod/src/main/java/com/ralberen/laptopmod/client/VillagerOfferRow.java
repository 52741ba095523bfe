package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.trade.VillagerView;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Shared offer-row drawing for the Villager Market GUI. */
public final class VillagerOfferRow {
    /** Width of the drawn cost+result strip, for callers laying out their own columns. */
    public static final int WIDTH = 74;

    /** Renders the two cost stacks, the arrow, and the result at {@code (x, y)};
     *  strikes the row through when the offer is out of stock. */
    public static void draw(GuiGraphics g, Font font, VillagerView.Offer o, int x, int y) {
        // Item slots sit at offsets 0, 18 and 52, with the arrow at 38. hovered() uses the same
        // offsets, so both must change together.
        stack(g, font, o.a(), x, y);
        if (!o.b().isEmpty()) stack(g, font, o.b(), x + 18, y);
        g.drawString(font, "→", x + 38, y + 4, o.outOfStock() ? 0xFFFF7070 : 0xFFE6E6E6, false);
        stack(g, font, o.result(), x + 52, y);
        // The strike-through is a 2 px bar across the row's middle, from x-1 to x+72.
        if (o.outOfStock()) g.fill(x - 1, y + 7, x + WIDTH - 2, y + 9, 0xA0FF5050);
    }

    private static void stack(GuiGraphics g, Font font, ItemStack s, int x, int y) {
        // An empty second cost is skipped, leaving its slot blank.
        if (s.isEmpty()) return;
        g.renderItem(s, x, y);
        g.renderItemDecorations(font, s, x, y);
    }

    /** The stack under the mouse in a row drawn with {@link #draw}, or empty. */
    public static ItemStack hovered(VillagerView.Offer o, int x, int y, double mx, double my) {
        // Items are 16 px squares. The gaps between them, and an empty second cost, yield an empty
        // stack, which callers filter with isEmpty().
        if (my < y || my >= y + 16) return ItemStack.EMPTY;
        if (mx >= x && mx < x + 16) return o.a();
        if (mx >= x + 18 && mx < x + 34) return o.b();
        if (mx >= x + 52 && mx < x + 68) return o.result();
        return ItemStack.EMPTY;
    }

    private VillagerOfferRow() {}
}
