// Stand-in for Minecraft's IdMapper (net.minecraft.core): a growable two-way value <-> id table.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public void addMapping(T value, int id) {
        ids.put(value, id);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
    }

    public void add(T value) {
        addMapping(value, byId.size());
    }

    @Override public int getId(T value) { return ids.getOrDefault(value, DEFAULT); }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    @Override public Iterator<T> iterator() {
        return byId.stream().filter(Objects::nonNull).iterator();
    }
}
