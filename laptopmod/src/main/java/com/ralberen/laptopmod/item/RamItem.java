/*
 * A RAM stick whose size, speed and item limit all come from its PartSpec, so values applied
 * through PartSpecsData change them. The tooltip shows those figures and picks a unit for the size
 * by powers of 1024.
 */
package com.ralberen.laptopmod.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/** A RAM stick. */
public class RamItem extends PartItem {

    public RamItem(Item.Properties properties, PartSpec spec) {
        super(properties, spec);
    }

    /** Item limit this stick gives. */
    public int limitItems() {
        return partSpec.items();
    }

    /** Size in kilobytes. */
    public long kilobytes() {
        return partSpec.kilobytes();
    }

    /** The same, in GB. */
    public double gigabytes() {
        // Binary units: 1572864 KB / 1048576 = 1.5.
        return kilobytes() / (1024.0 * 1024.0);
    }

    /** A capacity as a readable size: {@code "512 KB"}, {@code "1.5 GB"}. */
    public static String sizeLabel(long kb) {
        // Each unit is chosen below the next power of 1024: 1536 KB gives "1.5 MB", 1048576 KB
        // gives "1 GB".
        if (kb < 1024) {
            return kb + " KB";
        }
        if (kb < 1024L * 1024) {
            return trim(kb / 1024.0) + " MB";
        }
        if (kb < 1024L * 1024 * 1024) {
            return trim(kb / (1024.0 * 1024)) + " GB";
        }
        return trim(kb / (1024.0 * 1024 * 1024)) + " TB";
    }

    @Override
    protected void appendPartLines(List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.laptopmod.ram.size",
                sizeLabel(kilobytes())).withStyle(ChatFormatting.BLUE));
        // The speed line appears only for a positive mhz figure.
        if (partSpec.mhz() > 0) {
            tooltip.add(Component.translatable("tooltip.laptopmod.ram.speed",
                    partSpec.mhz()).withStyle(ChatFormatting.BLUE));
        }
        tooltip.add(Component.translatable("tooltip.laptopmod.ram.limit", limitItems())
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.watts", watts())
                .withStyle(ChatFormatting.BLUE));
    }

    /** At most two decimals, trailing zeros dropped: {@code "1.5"}, {@code "512"}. */
    private static String trim(double v) {
        // Locale.ROOT keeps "." as the separator the regexes expect: 512.00 becomes "512." and
        // then "512", while 1.50 becomes "1.5".
        String s = String.format(Locale.ROOT, "%.2f", v);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
