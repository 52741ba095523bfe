package com.ralberen.laptopmod.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Power saver part, saving a percentage that grows with its tier.
 * Fits laptops and desktops.
 */
public class PowerSaverItem extends Item {

    /**
     * tier must be 1 to MAX_TIER, because saverPercent reads index tier - 1.
     */
    public final int tier;

    public PowerSaverItem(Item.Properties properties, int tier) {
        // Savers never stack.
        super(properties.stacksTo(1));
        this.tier = tier;
    }

    /** Registry path of the power saver of a tier. */
    public static String itemId(int tier) {
        // Tier 3 gives "power_saver_t3".
        return "power_saver_t" + tier;
    }

    /** Percentage this saver saves. */
    public int percent() {
        // This reads the live table, so data pack overrides show up here.
        return PartSpecs.saverPercent(tier);
    }

    /** Fits every computer but servers. */
    public static boolean fits(ComputerKind kind) {
        return kind != ComputerKind.SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.tier", tier)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.laptopmod.compat",
                Component.translatable("tooltip.laptopmod.compat.laptop_desktop"))
                .withStyle(ChatFormatting.DARK_GREEN));
        // The fitting board range runs from this tier to the next.
        tooltip.add(Component.translatable("tooltip.laptopmod.fits_boards",
                PartRules.tierRange(tier, tier + 1)).withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.laptopmod.power_saver",
                percent()).withStyle(ChatFormatting.BLUE));
    }
}
