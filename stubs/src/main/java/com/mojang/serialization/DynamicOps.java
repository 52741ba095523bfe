// Stand-in for DataFixerUpper's DynamicOps (com.mojang.serialization): how codecs build and read one data format.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    default T createByte(byte v) { return createNumeric(v); }

    default T createShort(short v) { return createNumeric(v); }

    default T createInt(int v) { return createNumeric(v); }

    default T createLong(long v) { return createNumeric(v); }

    default T createFloat(float v) { return createNumeric(v); }

    default T createDouble(double v) { return createNumeric(v); }

    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }

    T createString(String v);

    T createList(Stream<T> elements);

    /** A map from (string) keys to values, in the given order. */
    T createMap(Map<T, T> map);

    default T createByteList(ByteBuffer bytes) {
        Stream.Builder<T> b = Stream.builder();
        for (int i = 0; i < bytes.limit(); i++) b.add(createByte(bytes.get(i)));
        return createList(b.build());
    }

    default T createIntList(IntStream values) { return createList(values.mapToObj(this::createInt)); }

    default T createLongList(LongStream values) { return createList(values.mapToObj(this::createLong)); }

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<T, T>> getMap(T input);

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            // A non-number element becomes Integer.MIN_VALUE here, where DataFixerUpper's default
            // fails the whole list with an error.
            int[] out = s.mapToInt(e -> getNumberValue(e).result().map(Number::intValue).orElse(Integer.MIN_VALUE)).toArray();
            return DataResult.success(IntStream.of(out));
        });
    }

    /** Rebuilds the input value in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
