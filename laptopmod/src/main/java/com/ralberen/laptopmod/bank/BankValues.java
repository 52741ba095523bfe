package com.ralberen.laptopmod.bank;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * The item price book: bank cents per item, as a datamap so any pack
 * can price its own items.
 */
@EventBusSubscriber(modid = "laptopmod", bus = EventBusSubscriber.Bus.MOD)
public final class BankValues {
    private BankValues() {}

    /**
     * Per-item ceiling. Datamap values outside 0..MAX_CENTS fail to decode.
     */
    public static final int MAX_CENTS = 100000;

    public static final DataMapType<Item, Integer> BANK_VALUE = DataMapType.builder(
            ResourceLocation.fromNamespaceAndPath("laptopmod", "bank_value"),
            Registries.ITEM,
            Codec.intRange(0, MAX_CENTS))
        .synced(Codec.intRange(0, MAX_CENTS), false) // synced to clients
        .build();

    @SubscribeEvent
    public static void register(RegisterDataMapTypesEvent event) {
        event.register(BANK_VALUE);
    }

    /** The bank's cents for one of {@code stack}, or null if unpriced. */
    public static Integer of(ItemStack stack) {
        // Null means unpriced. 0 is a valid price and is not the same as null.
        return stack.getItemHolder().getData(BANK_VALUE);
    }
}
