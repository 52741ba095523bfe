// Stand-in for Minecraft's MappedRegistry (net.minecraft.core): the plain in-memory Registry implementation.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds an entry; a second entry under the same id is an error, as in the real game. */
    public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        // There is no frozen check here; the game's registry refuses new entries once it is
        // frozen.
        if (byLocation.containsKey(k.location())) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().location();
    }

    @Override public int getId(T value) { return toId.getOrDefault(value, DEFAULT); }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r == null ? null : r.value();
    }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(byLocation.get(k.location()));
    }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }

    @Override public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
