/*
 * Extends the hint tooltip of a power block item with the energy stored on the stack. It also
 * shows that energy as a percentage of full charge when the block has a known capacity.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.UpsRackBlock;
import com.ralberen.laptopmod.registry.ModComponents;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * Power block item: adds the stored charge to the hint tooltip.
 */
public class PowerBlockItem extends HintBlockItem {
    public PowerBlockItem(Block block, Properties properties, String hintKey) {
        super(block, properties, hintKey);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // A stack without the energy component reads as 0, so no power lines are added.
        int energy = stack.getOrDefault(ModComponents.ENERGY.get(), 0);
        if (energy > 0) {
            // "%,d" with Locale.ROOT groups digits with commas: 150000 shows as "150,000".
            tooltip.add(Component.translatable(
                    "tooltip.laptopmod.power.stored", String.format(Locale.ROOT, "%,d", energy))
                    .withStyle(ChatFormatting.GREEN));
            // A fixed UPS rack holds 300,000 and any other block 150,000. A non-fixed rack gets 0,
            // which skips the percentage line.
            int full = getBlock() instanceof UpsRackBlock rack
                    ? (rack.fixed ? 300_000 : 0) : 150_000;
            if (full > 0) {
                tooltip.add(Component.translatable(
                        "tooltip.laptopmod.power.percent", LaptopStorage.percent(energy, full))
                        .withStyle(ChatFormatting.GREEN));
            }
        }
    }
}
