// Stand-in for NeoForge's DataMapType: a typed value per registry entry, read from data/<ns>/data_maps/<registry>/<name>.json.
package net.neoforged.neoforge.registries.datamaps;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DataMapType<R, T> {
    private final ResourceLocation id;
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final Codec<T> codec;
    private final Map<R, T> values = new HashMap<>();

    private DataMapType(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        this.id = id;
        this.registryKey = registryKey;
        this.codec = codec;
    }

    public static <T, R> Builder<T, R> builder(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
        return new Builder<>(id, registryKey, codec);
    }

    public ResourceLocation id() { return id; }

    public ResourceKey<? extends Registry<R>> registryKey() { return registryKey; }

    public Codec<T> codec() { return codec; }

    /** Host side: the value loaded for an entry, or null. Holder.getData answers from it. */
    @Nullable
    public T get(R element) { return values.get(element); }

    /** Host side: the reload replaces the values. */
    public void setValues(Map<R, T> loaded) {
        values.clear();
        values.putAll(loaded);
    }

    public static class Builder<T, R> {
        private final ResourceLocation id;
        private final ResourceKey<? extends Registry<R>> registryKey;
        private final Codec<T> codec;

        Builder(ResourceLocation id, ResourceKey<? extends Registry<R>> registryKey, Codec<T> codec) {
            this.id = id;
            this.registryKey = registryKey;
            this.codec = codec;
        }

        /** Client and server share one process and one set of values, so there is nothing to send. */
        public Builder<T, R> synced(Codec<T> networkCodec, boolean mandatory) {
            return this;
        }

        public DataMapType<R, T> build() {
            return new DataMapType<>(id, registryKey, codec);
        }
    }
}
