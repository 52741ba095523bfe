/*
 * Crafting ingredient tied to one computer family and tier; it has no use action and only adds
 * tooltip lines.
 */
package com.ralberen.laptopmod.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Per-tier crafting component belonging to one computer family. */
public class ComponentItem extends Item {
    /**
     * Read here only to pick the tooltip's compatibility line.
     */
    public final ComputerKind kind;
    public final int tier;

    public ComponentItem(Item.Properties properties, ComputerKind kind, int tier) {
        super(properties);
        this.kind = kind;
        this.tier = tier;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.laptopmod.tier", tier).withStyle(ChatFormatting.GRAY));
        // The family's id picks the nested key, so a desktop component reads
        // tooltip.laptopmod.compat.desktop.
        tooltip.add(Component.translatable("tooltip.laptopmod.compat",
                Component.translatable("tooltip.laptopmod.compat." + kind.id)).withStyle(ChatFormatting.DARK_GREEN));
        tooltip.add(Component.translatable("tooltip.laptopmod.component.ladder")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
