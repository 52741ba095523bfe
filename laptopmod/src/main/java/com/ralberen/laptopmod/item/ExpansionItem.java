/*
 * Defines a single-stack item for one of three expansion cards, whose tooltip shows a
 * card-specific translated line in gray followed by a shared hint line in dark gray.
 */
package com.ralberen.laptopmod.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Expansion card item: network card, wifi card or webcam. */
public class ExpansionItem extends Item {
    public enum Card {
        NETWORK,
        WIFI,
        WEBCAM;

        /**
         * Uses the root locale, so the id is the lowercase constant name, such as network,
         * whatever the default locale is.
         */
        public final String id = name().toLowerCase(Locale.ROOT);

        /** registered item id: webcam is bare, network and wifi carry the _card suffix */
        public String itemId() {
            return this == WEBCAM ? "webcam" : id + "_card";
        }
    }

    public final Card card;

    public ExpansionItem(Properties properties, Card card) {
        super(properties.stacksTo(1));
        this.card = card;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // The key reuses itemId, so WIFI reads tooltip.laptopmod.wifi_card and WEBCAM reads
        // tooltip.laptopmod.webcam.
        tooltip.add(Component.translatable("tooltip.laptopmod." + card.itemId())
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.laptopmod.expansion.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
