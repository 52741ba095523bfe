// Stand-in for NeoForge's Compostable data map value: the chance that composting the item adds a layer.
package net.neoforged.neoforge.registries.datamaps.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record Compostable(float chance) {
    public static final Codec<Compostable> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("chance").forGetter(Compostable::chance)).apply(i, Compostable::new));
}
