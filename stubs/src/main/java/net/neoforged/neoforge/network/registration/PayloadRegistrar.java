// Stand-in for NeoForge's PayloadRegistrar: keeps each payload type's codec and the handlers for each direction.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registered<?>> PAYLOADS = new LinkedHashMap<>();

    /**
     * The version is only copied into each entry and never compared, while NeoForge checks it
     * against the other side's version when the connection is negotiated.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** Host side: a registered payload type; a null handler means that side does not receive it. */
    public record Registered<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> serverHandler,
            @Nullable IPayloadHandler<T> clientHandler, String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registered<>(type, codec, handler, null, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registered<>(type, codec, null, handler, version));
    }

    /** A DirectionalPayloadHandler is split into its two sides; any other handler serves both. */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (handler instanceof DirectionalPayloadHandler<T> d) {
            return add(new Registered<>(type, codec, d.serverSide(), d.clientSide(), version));
        }
        return add(new Registered<>(type, codec, handler, handler, version));
    }

    private PayloadRegistrar add(Registered<?> entry) {
        ResourceLocation id = entry.type().id();
        if (PAYLOADS.containsKey(id)) throw new IllegalStateException("Payload " + id + " is already registered");
        PAYLOADS.put(id, entry);
        return this;
    }

    @Nullable
    public static Registered<?> lookup(ResourceLocation id) { return PAYLOADS.get(id); }

    public static Map<ResourceLocation, Registered<?>> all() { return Collections.unmodifiableMap(PAYLOADS); }
}
