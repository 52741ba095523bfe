// Stand-in for DataFixerUpper's Codec (com.mojang.serialization): two-way conversion between a value and a DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import com.mojang.serialization.codecs.PrimitiveCodec;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }

        @Override public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    };
    Codec<Integer> INT = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }

        @Override public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    };
    Codec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }

        @Override public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    };
    Codec<String> STRING = new PrimitiveCodec<>() {
        @Override public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }

        @Override public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    };

    /** Checks the bound on both encode and decode. */
    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v);
        return INT.flatXmap(check, check);
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return list(element, 0, Integer.MAX_VALUE);
    }

    static <E> Codec<List<E>> list(Codec<E> element, int minSize, int maxSize) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<E> input) {
                if (input.size() < minSize || input.size() > maxSize)
                    return DataResult.error(() -> "List size " + input.size() + " outside of range [" + minSize + ":" + maxSize + "]");
                List<T> out = new ArrayList<>(input.size());
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r instanceof DataResult.Error<T> err) return DataResult.error(err.messageSupplier());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            // Decoding stops at the first element that fails and returns an error with no partial
            // list, while DataFixerUpper's list codec keeps decoding and returns a partial result
            // with its error.
            @Override public <T> DataResult<List<E>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<E> out = new ArrayList<>();
                    for (T t : (Iterable<T>) s::iterator) {
                        DataResult<E> r = element.parse(ops, t);
                        if (r instanceof DataResult.Error<E> err) return DataResult.error(err.messageSupplier());
                        out.add(r.getOrThrow());
                    }
                    if (out.size() < minSize || out.size() > maxSize)
                        return DataResult.error(() -> "List size " + out.size() + " outside of range [" + minSize + ":" + maxSize + "]");
                    return DataResult.success(out);
                });
            }
        };
    }

    /** A map with keys encoded as strings by the key codec. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    if (k instanceof DataResult.Error<T> err) return DataResult.error(err.messageSupplier());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v instanceof DataResult.Error<T> err) return DataResult.error(err.messageSupplier());
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<T, T> e : m.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, e.getKey());
                        if (k instanceof DataResult.Error<K> err) return DataResult.error(err.messageSupplier());
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (v instanceof DataResult.Error<V> err) return DataResult.error(err.messageSupplier());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> sizeLimitedListOf(int maxSize) {
        return list(this, 0, maxSize);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).<A>map(a -> a).flatMap(a -> self.encodeStart(ops, a));
            }

            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).<S>map(s -> s));
            }

            @Override public String toString() { return self + "[flatXmapped]"; }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    /** A required field of a map (record) codec. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T v = input.get(name);
                if (v == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return self.parse(ops, v).mapError(e -> name + ": " + e);
            }

            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix) {
                return self.encodeStart(ops, value).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    /** An optional field: absent reads as empty; present but invalid is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T v = input.get(name);
                if (v == null) return DataResult.success(Optional.empty());
                return self.parse(ops, v).mapError(e -> name + ": " + e).map(Optional::of);
            }

            @Override public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> prefix) {
                if (value.isEmpty()) return DataResult.success(prefix);
                return self.encodeStart(ops, value.get()).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    /** An optional field with a default; the default value is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
