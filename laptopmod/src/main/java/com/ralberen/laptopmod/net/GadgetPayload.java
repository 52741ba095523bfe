/*
 * One shared packet for gadgets in both directions: an action name of at most 24 characters plus a
 * compound tag. toClient is the server's shortcut for sending one to a player. handleServer checks
 * the sender and the rate limit, then handles tablet_open and display_save. handleClient passes
 * every action and tag straight to ClientGadgets.receive.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.client.ClientGadgets;
import com.ralberen.laptopmod.gadget.DisplayBlock;
import com.ralberen.laptopmod.os.RemoteAccess;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The gadgets' shared packet, both ways: an action name plus a tag. On the server it opens the
 * tablet or saves a display's settings; on the client it goes to {@link ClientGadgets}.
 */
public record GadgetPayload(String action, CompoundTag data) implements CustomPacketPayload {

    public static final Type<GadgetPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "gadget"));

    /**
     * The whole compound tag travels as is, so each action sets its own keys.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GadgetPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(24), GadgetPayload::action,
                    ByteBufCodecs.COMPOUND_TAG, GadgetPayload::data, GadgetPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server-side helper; whatever the action and tag mean on arrival is settled by ClientGadgets.
     */
    public static void toClient(ServerPlayer p, String action, CompoundTag data) {
        PacketDistributor.sendToPlayer(p, new GadgetPayload(action, data));
    }

    public static void handleServer(GadgetPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp) || !RateLimit.allow(sp.getUUID())) return;
            switch (payload.action()) {
                // The index is clamped to 0..3: 7 becomes 3 and -2 becomes 0, and a missing key
                // reads as 0 through getInt.
                case "tablet_open" -> RemoteAccess.openHandheld(sp,
                        Math.max(0, Math.min(3, payload.data().getInt("index"))), 2);
                // The tag goes to DisplayBlock.save exactly as received.
                case "display_save" -> DisplayBlock.save(sp, payload.data());
                // Unknown actions from the client are ignored.
                default -> {
                }
            }
        });
    }

    public static void handleClient(GadgetPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientGadgets.receive(payload.action(), payload.data()));
    }
}
