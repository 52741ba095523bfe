/*
 * Asks the server to end the ATM session at a position, which is the only field. The handler runs
 * on the server thread and ignores senders that are not server players or that fail RateLimit.
 * Otherwise it calls AtmSession.finish.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.bank.AtmSession;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: finishes the ATM session at the given position. */
public record AtmDonePayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<AtmDonePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "atm_done"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AtmDonePayload> CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, AtmDonePayload::pos, AtmDonePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AtmDonePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A request that fails the rate limit is dropped without any reply sent from here.
            if (ctx.player() instanceof ServerPlayer sp && RateLimit.allow(sp.getUUID())) {
                AtmSession.finish(sp, p.pos());
            }
        });
    }
}
