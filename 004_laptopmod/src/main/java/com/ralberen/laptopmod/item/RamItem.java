/*
 * Defines a RAM part whose tier is derived from its size variant rather than passed in. Its
 * gigabytes and item limit come from the PartSpecs tables for its computer kind and variant. Its
 * tooltip hook adds size, item limit and watts.
 */
package com.ralberen.laptopmod.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/**
 * RAM module; its size sets the machine's item limit.
 */
public class RamItem extends PartItem {
    public final int variant;

    public RamItem(Properties properties, ComputerKind kind, int variant) {
        // ramTier gives tier 1 for variants 0 to 4, and so on, capped at 5 from variant 20.
        super(properties, kind, PartType.RAM, PartSpecs.ramTier(variant));
        this.variant = variant;
    }

    public int limitItems() {
        return PartSpecs.ramLimitItems(kind, variant);
    }

    public int gigabytes() {
        return PartSpecs.ramGigabytes(kind, variant);
    }

    public static String itemId(ComputerKind kind, int variant) {
        // Numbers variants from 1 with two digits and adds a kind prefix only for non-laptops.
        // Laptop variant 0 becomes "ram_01"; other kinds become "<id>_ram_10" for variant 9.
        return String.format(Locale.ROOT, "%sram_%02d", kind == ComputerKind.LAPTOP ? "" : kind.id + "_", variant + 1);
    }

    @Override
    protected void appendPartLines(List<Component> tooltip) {
        int gb = gigabytes();
        // Sizes of 1024 GB and above are shown in TB with trailing zeros trimmed.
        String size = gb >= 1024 ? trim(gb / 1024.0) + " TB" : gb + " GB";
        tooltip.add(Component.translatable("tooltip.laptopmod.ram.size", size).withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.ram.limit", limitItems()).withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.watts", PartSpecs.ramWatts(kind, tier)).withStyle(ChatFormatting.BLUE));
    }

    private static String trim(double value) {
        // Formats to two places, then strips trailing zeros and any bare dot: 1.50 becomes "1.5"
        // and 2.00 becomes "2".
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
