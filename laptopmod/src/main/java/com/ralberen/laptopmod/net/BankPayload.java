/*
 * Carries an ATM request or reply between the client screen and AtmMenu as a container id, an
 * action string and a compound tag. Both handlers defer their work to the main thread with
 * enqueueWork and forward to the player's open AtmMenu only when its container id matches the
 * packet, so a packet arriving after that menu closed or changed is dropped. The server path calls
 * handle with the sending player; the client path calls received.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.menu.AtmMenu;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Bidirectional packet between the ATM GUI and AtmMenu. */
public record BankPayload(int containerId, String action, CompoundTag data) implements CustomPacketPayload {

    /**
     * Registered under the id "laptopmod:bank", which both sides must share for the payload to be
     * matched to this codec.
     */
    public static final Type<BankPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "bank"));

    /**
     * Fields are written and read in the order listed, which must match the record constructor: a
     * varint id, a UTF-8 action capped at 64 characters, then the tag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BankPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BankPayload::containerId,
                    ByteBufCodecs.stringUtf8(64), BankPayload::action,
                    ByteBufCodecs.COMPOUND_TAG, BankPayload::data,
                    BankPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(final BankPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The ServerPlayer pattern is required because AtmMenu.handle takes the server-side
            // player.
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.containerMenu instanceof AtmMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.handle(sp, payload.action(), payload.data());
            }
        });
    }

    public static void handleClient(final BankPayload payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // No ServerPlayer check here, since on the client the context player is the local
            // player.
            if (ctx.player().containerMenu instanceof AtmMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.received(payload.action(), payload.data());
            }
        });
    }
}
