/*
 * Defines a money item whose fixed value in cents is set at construction and shown in its tooltip,
 * together with the total for the whole stack.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.bank.Money;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Physical money: a coin or bill item whose {@code cents} is its value.
 */
public class MoneyItem extends Item {

    public final int cents;

    public MoneyItem(Properties properties, int cents) {
        super(properties);
        this.cents = cents;
    }

    /** Values under a dollar are coins. */
    public boolean coin() {
        // E.g. 99 cents is a coin and 100 is not.
        return cents < 100;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.money.value", Money.format(cents))
                .withStyle(ChatFormatting.GOLD));
        if (stack.getCount() > 1) {
            tooltip.add(Component.translatable("tooltip.laptopmod.money.stack",
                    Money.format((long) cents * stack.getCount())).withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("tooltip.laptopmod.money.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
