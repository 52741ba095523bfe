// Stand-in for Minecraft's ByteBufCodecs (net.minecraft.network.codec): stream codecs for primitives and containers.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.resources.ResourceKey;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarInt::writeLong, VarInt::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = byteArray(Integer.MAX_VALUE);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, buf -> {
        Tag t = FriendlyByteBuf.readNbtTag(buf);
        if (t == null) throw new Utf8String.DecoderException("Expected non-null tag");
        return t;
    });
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, buf -> {
        CompoundTag t = FriendlyByteBuf.readNbt(buf);
        if (t == null) throw new Utf8String.DecoderException("Expected non-null compound tag");
        return t;
    });
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.of(
            (buf, o) -> FriendlyByteBuf.writeNbt(buf, o.orElse(null)), buf -> Optional.ofNullable(FriendlyByteBuf.readNbt(buf)));

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, b) -> {
            if (b.length > maxSize) throw new Utf8String.EncoderException("ByteArray with size " + b.length + " is bigger than allowed " + maxSize);
            VarInt.write(buf, b.length);
            buf.writeBytes(b);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n > maxSize) throw new Utf8String.DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
            byte[] b = new byte[n];
            buf.readBytes(b);
            return b;
        });
    }

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, o) -> {
            buf.writeBoolean(o.isPresent());
            o.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((buf, c) -> {
            if (c.size() > maxSize) throw new Utf8String.EncoderException("Collection with size " + c.size() + " is bigger than allowed " + maxSize);
            VarInt.write(buf, c.size());
            for (V v : c) codec.encode(buf, v);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n > maxSize) throw new Utf8String.DecoderException(n + " elements exceeded max size of: " + maxSize);
            C c = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) c.add(codec.decode(buf));
            return c;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, m) -> {
            VarInt.write(buf, m.size());
            m.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int n = VarInt.read(buf);
            M m = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) {
                K k = keyCodec.decode(buf);
                m.put(k, valueCodec.decode(buf));
            }
            return m;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> VarInt.write(buf, toId.applyAsInt(v)), buf -> byId.apply(VarInt.read(buf)));
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IdMap<T> map) {
        return idMapper(map::byIdOrThrow, map::getId);
    }

    /** A registry entry by its numeric id in the buffer's registry access. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buf, v) -> {
            Registry<T> r = buf.registryAccess().registryOrThrow(key);
            int id = r.getId(v);
            if (id < 0) throw new Utf8String.EncoderException("Can't find id for '" + v + "' in " + key.location());
            VarInt.write(buf, id);
        }, buf -> buf.registryAccess().<T>registryOrThrow(key).byIdOrThrow(VarInt.read(buf)));
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buf, h) -> registry(key).encode(buf, h.value()),
                buf -> buf.registryAccess().<T>registryOrThrow(key).wrapAsHolder(registry(key).decode(buf)));
    }

    /** A value sent as the NBT its codec makes. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of((buf, v) -> FriendlyByteBuf.writeNbt(buf, codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow(Utf8String.EncoderException::new)),
                buf -> codec.parse(NbtOps.INSTANCE, TAG.decode(buf)).getOrThrow(Utf8String.DecoderException::new));
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((buf, v) -> {
            DynamicOps<Tag> ops = buf.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            FriendlyByteBuf.writeNbt(buf, codec.encodeStart(ops, v).getOrThrow(Utf8String.EncoderException::new));
        }, buf -> {
            DynamicOps<Tag> ops = buf.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            return codec.parse(ops, TAG.decode(buf)).getOrThrow(Utf8String.DecoderException::new);
        });
    }
}
