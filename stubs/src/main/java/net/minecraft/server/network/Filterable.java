// Stand-in for Minecraft's Filterable (net.minecraft.server.network): a raw value and an optional chat-filtered variant.
package net.minecraft.server.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.ByteBuf;
import java.util.Optional;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    /**
     * Only the object form with "raw" and optional "filtered" fields decodes in this stub, unlike
     * Minecraft, whose codec also accepts a bare value and reads it as a pass-through.
     */
    public static <T> Codec<Filterable<T>> codec(Codec<T> codec) {
        return RecordCodecBuilder.create(i -> i.group(
                codec.fieldOf("raw").forGetter(Filterable<T>::raw),
                codec.optionalFieldOf("filtered").forGetter(Filterable<T>::filtered))
                .apply(i, Filterable::new));
    }

    public static <B extends ByteBuf, T> StreamCodec<B, Filterable<T>> streamCodec(StreamCodec<B, T> codec) {
        return StreamCodec.composite(codec, Filterable<T>::raw, ByteBufCodecs.optional(codec), Filterable<T>::filtered, Filterable::new);
    }
}
