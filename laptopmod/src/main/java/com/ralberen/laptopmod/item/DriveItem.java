/*
 * Describes a storage part whose item capacity, power draw and megabyte size are all looked up in
 * PartSpecs by drive type and variant. Which computers it fits, and its compatibility key, are
 * taken from the drive type. Its tooltip turns the megabyte size into a short TB, GB or MB label.
 * Using it on a block hands off to PlacedPartBlock.
 */
package com.ralberen.laptopmod.item;

import com.ralberen.laptopmod.block.PlacedPartBlock;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Storage part: item capacity, power draw and size come from
 * {@link PartSpecs} for its {@link DriveType} and {@code variant}, and
 * which computers it fits is decided by its drive type.
 */
public class DriveItem extends PartItem {
    public final DriveType driveType;
    public final int variant;

    public DriveItem(Item.Properties properties, DriveType driveType, int variant) {
        // Tier comes from the variant in blocks of five: variants 0 to 4 give tier 1, 5 to 9 give
        // tier 2, and so on.
        super(properties, null, PartType.STORAGE, variant / 5 + 1);
        this.driveType = driveType;
        this.variant = variant;
    }

    /** This model's item capacity. */
    public int items() {
        return PartSpecs.driveItems(driveType, variant);
    }

    /** This model's power draw. */
    @Override
    public int watts() {
        return PartSpecs.driveWatts(driveType, variant);
    }

    /** Capacity in megabytes. */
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

    /** Using the drive on a block places it. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        return PlacedPartBlock.place(context);
    }

    @Override
    protected void appendPartLines(List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.laptopmod.drive." + driveType.id)
                .withStyle(ChatFormatting.BLUE));
        int mb = megabytes();
        // The largest unit that reaches 1 is used: 512 gives "512 MB", 1500 gives "1.5 GB", and
        // 2,000,000 gives "2 TB".
        String size = mb >= 1_000_000 ? trim(mb / 1_000_000.0) + " TB"
                : mb >= 1000 ? trim(mb / 1000.0) + " GB" : mb + " MB";
        tooltip.add(Component.translatable("tooltip.laptopmod.drive.size", size)
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.slots", items())
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.watts", watts())
                .withStyle(ChatFormatting.BLUE));
        tooltip.add(Component.translatable("tooltip.laptopmod.placeable")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static String trim(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        // Locale.ROOT keeps the dot as the decimal mark, so stripping trailing zeros and then a
        // bare trailing dot works: "1.50" becomes "1.5" and "2.00" becomes "2".
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
