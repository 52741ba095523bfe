// Stand-in for Minecraft's IdMap (net.minecraft.core): values with dense integer ids.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);

    T byId(int id);

    default T byIdOrThrow(int id) {
        T v = byId(id);
        if (v == null) throw new IllegalArgumentException("No value with id " + id);
        return v;
    }
}
