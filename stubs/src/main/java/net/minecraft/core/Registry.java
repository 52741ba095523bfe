// Stand-in for Minecraft's Registry (net.minecraft.core): id <-> value table with holders; see MappedRegistry.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends IdMap<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id of a value, or null when it is not registered here. */
    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    /** The registered reference for a value, or a direct holder when it is not registered. */
    Holder<T> wrapAsHolder(T value);

    HolderLookup.RegistryLookup<T> asLookup();

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }
}
