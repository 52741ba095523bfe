/*
 * One record carries ATM keypad traffic both ways, with a separate entry point for each side. The
 * codec writes the action and value strings, each capped at 16 characters, plus the position and a
 * var-int extra. handleServer checks the sender, then dispatches four actions to AtmSession or
 * BankCardItem. handleClient passes every field to AtmAnimation without filtering.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.bank.AtmSession;
import com.ralberen.laptopmod.client.AtmAnimation;
import com.ralberen.laptopmod.item.BankCardItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The ATM keypad talking both ways. On the server the action is one of "key", "pin", "cancel" or
 * "issue" (which issues a bank card using {@code extra} and {@code value}); on the client
 * everything is handed to {@link AtmAnimation}.
 */
public record AtmPinPayload(String action, BlockPos pos, String value, int extra)
        implements CustomPacketPayload {

    public static final Type<AtmPinPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "atm_pin"));

    /**
     * Value shares the 16-character cap with action, so any key, PIN or card text sent through it
     * must fit in 16 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmPinPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(16), AtmPinPayload::action,
                    BlockPos.STREAM_CODEC, AtmPinPayload::pos,
                    ByteBufCodecs.stringUtf8(16), AtmPinPayload::value,
                    ByteBufCodecs.VAR_INT, AtmPinPayload::extra,
                    AtmPinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(AtmPinPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The player check and the rate limit apply before any of the four server actions,
            // including card issuing.
            if (!(ctx.player() instanceof ServerPlayer sp) || !RateLimit.allow(sp.getUUID())) return;
            switch (p.action()) {
                case "key" -> AtmSession.key(sp, p.pos(), p.value());
                case "pin" -> AtmSession.pin(sp, p.pos(), p.value());
                case "cancel" -> AtmSession.cancel(sp, p.pos());
                // Issue ignores the position: only extra and value go to BankCardItem.issue.
                case "issue" -> BankCardItem.issue(sp, p.extra(), p.value());
                // Unknown server actions are dropped silently.
                default -> {
                }
            }
        });
    }

    public static void handleClient(AtmPinPayload p, IPayloadContext ctx) {
        // The client side has no rate limit or action filter; AtmAnimation.receive decides what
        // each action name means there.
        ctx.enqueueWork(() ->
                AtmAnimation.receive(p.action(), p.pos(), p.value(), p.extra()));
    }
}
