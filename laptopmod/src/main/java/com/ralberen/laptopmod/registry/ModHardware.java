/*
 * Registers hardware service items and a filament item through reg, which also adds each one to
 * TAB for the main creative tab in declaration order. It also defines the printable item tag key.
 * TAB is declared before the items because reg appends to it during static initialisation.
 */
package com.ralberen.laptopmod.registry;

import com.ralberen.laptopmod.item.ServiceItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Hardware service items.
 */
public final class ModHardware {
    /** Items for the main creative tab, in registration order. */
    public static final List<DeferredItem<? extends Item>> TAB = new ArrayList<>();

    /**
     * Returns its argument so one expression both registers an item and lists it; an item
     * registered without reg stays out of the tab.
     */
    private static <I extends Item> DeferredItem<I> reg(DeferredItem<I> i) {
        TAB.add(i);
        return i;
    }

    /** The laptopmod:printable item tag. */
    public static final TagKey<Item> PRINTABLE = ItemTags.create(ResourceLocation.fromNamespaceAndPath("laptopmod", "printable"));

    /**
     * The duster and the repair kit share ServiceItem and differ only by Kind.
     */
    public static final DeferredItem<ServiceItem> AIR_DUSTER = reg(ModItems.ITEMS.register("air_duster",
            () -> new ServiceItem(new Item.Properties(), ServiceItem.Kind.DUSTER)));
    public static final DeferredItem<ServiceItem> REPAIR_KIT = reg(ModItems.ITEMS.register("repair_kit",
            () -> new ServiceItem(new Item.Properties(), ServiceItem.Kind.REPAIR)));

    /**
     * Filament is a plain hint item, listed after the service items.
     */
    public static final DeferredItem<Item> FILAMENT = reg(ModItems.ITEMS.register("filament",
            () -> new ModElectronics.HintItem(new Item.Properties())));

    /** Class-load trigger. */
    public static void init() {
    }

    /**
     * Only holds static registrations; never instantiated.
     */
    private ModHardware() {
    }
}
