package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.PlacedPartBlock;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Cooling part: its cooling capacity, power draw and tier come from the
 * {@link CoolerType} and the {@code variant}. It fits desktops and servers,
 * never a laptop, and can be placed as a block.
 */
public class CoolerItem extends PartItem {
    public final CoolerType coolerType;
    public final int variant;

    public CoolerItem(Item.Properties properties, CoolerType coolerType, int variant) {
        // Tier is derived from the cooler type and variant, not passed in.
        super(properties, null, PartType.COOLER, PartSpecs.coolerTier(coolerType, variant));
        this.coolerType = coolerType;
        this.variant = variant;
    }

    /** Cooling capacity: watts this part can dissipate (see {@link PartSpecs}). */
    public int cooling() {
        // Status compares the total of this against the build's heat.
        return PartSpecs.coolerWatts(coolerType, variant);
    }

    /** Power draw of this cooler. */
    @Override
    public int watts() {
        return PartSpecs.coolerDraw(coolerType, variant);
    }


    @Override
    public boolean fits(ComputerKind computer) {
        // Any computer kind except a laptop.
        return computer != ComputerKind.LAPTOP;
    }

    @Override
    protected String compatKey() {
        // The same key as other parts that fit desktops and servers only.
        return "desktop_server";
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Using it on a block places it as a block instead.
        return PlacedPartBlock.place(context);
    }

    @Override
    protected void appendPartLines(List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.laptopmod.cooler." + coolerType.id)
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.cooler.capacity", cooling())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.laptopmod.watts", watts())
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.placeable")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
