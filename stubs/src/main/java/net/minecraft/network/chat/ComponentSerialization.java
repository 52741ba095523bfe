// Stand-in for Minecraft's ComponentSerialization (net.minecraft.network.chat): components saved and sent as their JSON text.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.nio.charset.StandardCharsets;

/**
 * Unlike Minecraft, which sends components as NBT, this stub sends an int length and UTF-8 JSON,
 * and STREAM_CODEC is the trusted codec itself.
 */
public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            byte[] bytes = new byte[((ByteBuf) buf).readInt()];
            ((ByteBuf) buf).readBytes(bytes);
            return Component.Serializer.fromJson(new String(bytes, StandardCharsets.UTF_8), null);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component value) {
            byte[] bytes = Component.Serializer.toJson(value, null).getBytes(StandardCharsets.UTF_8);
            ((ByteBuf) buf).writeInt(bytes.length);
            ((ByteBuf) buf).writeBytes(bytes);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = TRUSTED_STREAM_CODEC;

    /** Saved as the component's JSON text. */
    public static final Codec<Component> CODEC =
            Codec.STRING.xmap(json -> Component.Serializer.fromJson(json, null), c -> Component.Serializer.toJson(c, null));
}
