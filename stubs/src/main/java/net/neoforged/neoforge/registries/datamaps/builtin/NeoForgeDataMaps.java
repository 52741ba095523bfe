// Stand-in for NeoForge's NeoForgeDataMaps: NeoForge's own data map types; values come from the host's data/neoforge/data_maps files.
package net.neoforged.neoforge.registries.datamaps.builtin;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public final class NeoForgeDataMaps {
    public static final DataMapType<Item, Compostable> COMPOSTABLES = DataMapType.builder(
            ResourceLocation.fromNamespaceAndPath("neoforge", "compostables"), Registries.ITEM, Compostable.CODEC)
            .synced(Compostable.CODEC, false).build();

    private NeoForgeDataMaps() {}
}
