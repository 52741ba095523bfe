package com.ralberen.laptopmod.menu;

import com.ralberen.laptopmod.item.ExpansionItem;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * One expansion slot. It holds a single expansion card, refuses a card whose kind is already
 * installed in another slot, and is locked along with the laptop.
 *
 * <p>On the client it is only <em>active</em> while the OS view is showing the expansions.
 */
class ExpansionSlot extends Slot {
    private final LaptopMenu menu;
    private final Container cards;
    private final int idx;

    ExpansionSlot(LaptopMenu menu, Container cards, int idx, int x, int y) {
        super(cards, idx, x, y);
        this.menu = menu;
        this.cards = cards;
        this.idx = idx;
    }

    @Override
    public boolean isActive() {
        // The server keeps it active at all times, so clicks and sync work whatever view the
        // client shows.
        return !menu.isClientSide() || (menu.osView && menu.showExpansions);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        if (menu.locked() || !(stack.getItem() instanceof ExpansionItem card)) return false;
        for (int i = 0; i < cards.getContainerSize(); i++) {
            // Its own slot is skipped, so replacing a card with another of the same kind is not
            // refused.
            if (i != idx
                    && cards.getItem(i).getItem() instanceof ExpansionItem other
                    && other.card == card.card) return false;
        }
        return true;
    }

    @Override
    public boolean mayPickup(Player player) {
        return !menu.locked();
    }

    @Override
    public int getMaxStackSize() {
        // One card per slot, whatever the item's own stack size.
        return 1;
    }
}
