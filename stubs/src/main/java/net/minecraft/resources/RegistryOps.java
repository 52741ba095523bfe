// Stand-in for Minecraft's RegistryOps (net.minecraft.resources): a DynamicOps that also carries registry access.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

/**
 * Forwards every operation to the wrapped ops; unlike Minecraft's, create drops the registries it
 * is given, so nothing can look up registry entries through these ops.
 */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate);
    }

    @Override public T empty() { return delegate.empty(); }

    @Override public T createNumeric(Number n) { return delegate.createNumeric(n); }

    @Override public T createByte(byte v) { return delegate.createByte(v); }

    @Override public T createShort(short v) { return delegate.createShort(v); }

    @Override public T createInt(int v) { return delegate.createInt(v); }

    @Override public T createLong(long v) { return delegate.createLong(v); }

    @Override public T createFloat(float v) { return delegate.createFloat(v); }

    @Override public T createDouble(double v) { return delegate.createDouble(v); }

    @Override public T createBoolean(boolean v) { return delegate.createBoolean(v); }

    @Override public T createString(String v) { return delegate.createString(v); }

    @Override public T createList(Stream<T> elements) { return delegate.createList(elements); }

    @Override public T createMap(Map<T, T> map) { return delegate.createMap(map); }

    @Override public T createByteList(ByteBuffer bytes) { return delegate.createByteList(bytes); }

    @Override public T createIntList(IntStream values) { return delegate.createIntList(values); }

    @Override public T createLongList(LongStream values) { return delegate.createLongList(values); }

    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }

    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }

    @Override public DataResult<Map<T, T>> getMap(T input) { return delegate.getMap(input); }

    @Override public DataResult<IntStream> getIntStream(T input) { return delegate.getIntStream(input); }

    @Override public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return delegate.convertTo(outOps instanceof RegistryOps<U> r ? r.delegate : outOps, input);
    }
}
