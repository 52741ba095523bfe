/*
 * Delivers a notice from an app to the client's HUD. The payload holds the app name (at most 32
 * characters), a text component and a var-int severity. The handler forwards all three to
 * ClientNotices.arrived on the main client thread.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.client.ClientNotices;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: a notice from an app, with its text and severity, for the HUD. */
public record HudNoticePayload(String app, Component text, int severity)
        implements CustomPacketPayload {

    public static final Type<HudNoticePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "hud_notice"));

    /**
     * Severity goes through as a bare var-int with no range check here, so which values count as
     * valid is up to ClientNotices.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HudNoticePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(32), HudNoticePayload::app,
                    ComponentSerialization.TRUSTED_STREAM_CODEC, HudNoticePayload::text,
                    ByteBufCodecs.VAR_INT, HudNoticePayload::severity,
                    HudNoticePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HudNoticePayload p, IPayloadContext ctx) {
        // Queued onto the main client thread so the notice is recorded from the game thread.
        ctx.enqueueWork(() -> ClientNotices.arrived(p.app(), p.text(), p.severity()));
    }
}
