/*
 * Ships oscilloscope trace bytes from the server to a client that has an OscilloscopeMenu open.
 * The codec writes the container id as a varint and then the traces as a byte array of at most
 * 4096 bytes. The handler runs on the main thread and hands the bytes to the menu only when the
 * open menu's container id equals the packet's.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.electronics.OscilloscopeMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client oscilloscope trace samples for the container menu. */
public record ScopePayload(int containerId, byte[] traces) implements CustomPacketPayload {

    public static final Type<ScopePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "scope"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScopePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ScopePayload::containerId,
                    ByteBufCodecs.byteArray(4096), ScopePayload::traces,
                    ScopePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ScopePayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A packet for a menu that has since been closed or replaced fails the id check and is
            // ignored.
            if (ctx.player().containerMenu instanceof OscilloscopeMenu m
                    && m.containerId == payload.containerId()) {
                m.received(payload.traces());
            }
        });
    }
}
