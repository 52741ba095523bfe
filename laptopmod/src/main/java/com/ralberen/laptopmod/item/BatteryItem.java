package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.registry.ModComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Battery cell part. Carries a charge value. */
public class BatteryItem extends PartItem {
    public BatteryItem(Properties properties, ComputerKind kind, int tier, int step) {
        super(properties, kind, PartType.BATTERY, tier, step);
    }

    /** Charge capacity for this tier and step. */
    public int maxCharge() {
        return PartSpecs.batteryCharge(tier, step);
    }

    // --- charge helpers (the level lives in a data component; a missing one means full) ---

    public static int getCharge(ItemStack stack) {
        if (stack.getItem() instanceof BatteryItem b) {
            // The stored value is capped at the current capacity. A stack with no charge component
            // reads as full.
            return Math.min(b.maxCharge(), stack.getOrDefault(ModComponents.CHARGE.get(), b.maxCharge()));
        }
        return 0;
    }

    public static void setCharge(ItemStack stack, int charge) {
        if (stack.getItem() instanceof BatteryItem b) {
            // Stored values are kept within 0..maxCharge. Stacks that are not batteries are left
            // untouched.
            stack.set(ModComponents.CHARGE.get(), Mth.clamp(charge, 0, b.maxCharge()));
        }
    }

    /** Whole watt-hours in a charge value — what the tooltip displays. */
    public static int wh(int charge) {
        // Charge is counted in hundredths of a watt-hour, and integer division truncates, e.g.
        // 1250 -> 12 Wh.
        return charge / 100;
    }

    /** Show the durability-style fill bar only once the battery is below full charge. */
    @Override
    public boolean isBarVisible(ItemStack stack) {
        // A stack with no charge component reads as full, so a new battery shows no bar.
        return getCharge(stack) < maxCharge();
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 pixels wide and rounds half up, e.g. 500 of 1000 -> 6.5 -> 7 pixels.
        return Math.round(13F * getCharge(stack) / maxCharge());
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x35D06A;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // At 15 % or below the percentage line turns red.
        int percent = LaptopStorage.percent(getCharge(stack), maxCharge());
        tooltip.add(Component.translatable("tooltip.laptopmod.battery.percent", percent)
                .withStyle(percent <= 15 ? ChatFormatting.RED : ChatFormatting.GREEN));
        tooltip.add(Component.translatable("tooltip.laptopmod.battery.charge",
                        wh(getCharge(stack)), wh(maxCharge()))
                .withStyle(ChatFormatting.GREEN));
    }
}
