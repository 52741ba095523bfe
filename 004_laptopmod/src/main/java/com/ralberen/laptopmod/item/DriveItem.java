/*
 * Storage drive part whose tier, item slots, power draw and size in megabytes all derive from its
 * drive type and variant. Which computers accept it is left to the drive type. The tooltip shows
 * the size in the largest unit it reaches.
 */
package com.ralberen.laptopmod.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/** Storage drive part. */
public class DriveItem extends PartItem {
    public final DriveType driveType;
    public final int variant;

    public DriveItem(Properties properties, DriveType driveType, int variant) {
        // every five variants step up one tier
        super(properties, null, PartType.STORAGE, variant / 5 + 1);
        this.driveType = driveType;
        this.variant = variant;
    }

    public int items() {
        return PartSpecs.driveItems(driveType, variant);
    }

    public int watts() {
        return PartSpecs.driveWatts(driveType, variant);
    }

    public int megabytes() {
        return PartSpecs.driveMegabytes(driveType, variant);
    }

    @Override
    public boolean fits(ComputerKind computer) {
        return driveType.fits(computer);
    }

    @Override
    protected String compatKey() {
        return driveType.compatKey;
    }

    @Override
    protected void appendPartLines(List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.laptopmod.drive." + driveType.id)
                .withStyle(ChatFormatting.BLUE));
        int mb = megabytes();
        // Decimal units: 1,500,000 MB shows as 1.5 TB, 2048 MB as 2.05 GB and 500 MB as 500 MB.
        String size = mb >= 1_000_000 ? trim(mb / 1_000_000.0) + " TB"
                : mb >= 1000 ? trim(mb / 1000.0) + " GB" : mb + " MB";
        tooltip.add(Component.translatable("tooltip.laptopmod.drive.size", size)
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.slots", items())
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.watts", watts())
                .withStyle(ChatFormatting.BLUE));
    }

    /** 0.25 -> "0.25", 4.0 -> "4", 32.0 -> "32" (tooltip size values). */
    private static String trim(double v) {
        // Locale.ROOT keeps a dot as the separator, which the second regex needs. The formatted
        // string always has a fractional part, so only fractional zeros are stripped and 10.00
        // becomes 10, not 1.
        String s = String.format(Locale.ROOT, "%.2f", v);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
