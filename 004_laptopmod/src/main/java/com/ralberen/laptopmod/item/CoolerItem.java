/*
 * Cooler part that fits only desktops and servers, identified by cooler type and variant. Its
 * tier, cooling capacity and power draw all come from PartSpecs for that pair and are listed in
 * its tooltip.
 */
package com.ralberen.laptopmod.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/** Cooler for desktops and servers. Its tier follows from the cooler type and variant. */
public class CoolerItem extends PartItem {
    public final CoolerType coolerType;
    public final int variant;

    public CoolerItem(Properties properties, CoolerType coolerType, int variant) {
        // No computer family is passed, and the tier is derived from the type and variant rather
        // than given directly.
        super(properties, null, PartType.COOLER, PartSpecs.coolerTier(coolerType, variant));
        this.coolerType = coolerType;
        this.variant = variant;
    }

    /**
     * Cooling capacity, shown in the tooltip next to the cooler's own draw from watts().
     */
    public int cooling() {
        return PartSpecs.coolerWatts(coolerType, variant);
    }

    public int watts() {
        return PartSpecs.coolerDraw(coolerType, variant);
    }

    @Override
    public boolean fits(ComputerKind computer) {
        // Laptops are the only kind refused.
        return computer != ComputerKind.LAPTOP;
    }

    @Override
    protected String compatKey() {
        return "desktop_server";
    }

    @Override
    protected void appendPartLines(List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.laptopmod.cooler." + coolerType.id)
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.cooler.capacity", cooling())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.laptopmod.watts", watts())
                .withStyle(ChatFormatting.BLUE));
    }
}
