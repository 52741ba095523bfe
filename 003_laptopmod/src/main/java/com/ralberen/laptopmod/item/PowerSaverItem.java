package com.ralberen.laptopmod.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Power saver accessory for laptops and desktops; its tier sets the saving percentage.
 */
public class PowerSaverItem extends Item {
    public PowerSaverItem(Properties properties, int tier) {
        // Forces one saver per stack, whatever the given properties allowed.
        super(properties.stacksTo(1));
        this.tier = tier;
    }

    public final int tier;

    /**
     * The id is built from the tier, so each tier needs its own registered item.
     */
    public static String itemId(int tier) {
        return "power_saver_t" + tier;
    }

    /** Saving in percent for this tier. */
    public int percent() {
        // The tier is not checked in the constructor. A tier outside 1..5 throws here, for example
        // when the tooltip renders.
        return PartSpecs.saverPercent(tier);
    }

    /** Whether this saver can sit on a computer of the given kind. */
    public static boolean fits(ComputerKind kind) {
        // Every kind except SERVER is accepted, matching the laptop/desktop compatibility line in
        // the tooltip.
        return kind != ComputerKind.SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.tier", tier)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.laptopmod.compat",
                        Component.translatable("tooltip.laptopmod.compat.laptop_desktop"))
                .withStyle(ChatFormatting.DARK_GREEN));
        // The saver's own tier is passed as the board-tier argument.
        tooltip.add(Component.translatable("tooltip.laptopmod.needs_board", tier)
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.laptopmod.power_saver", percent())
                .withStyle(ChatFormatting.BLUE));
    }
}
