/*
 * Carries one assembly request from client to server and routes it to the matching AssemblySession
 * call. The codec writes the action name (at most 16 UTF-8 characters), the block position and two
 * var-ints. The handler queues its work onto the server's main thread. There it drops the packet
 * unless the sender is a server player that passes RateLimit, then dispatches on the action
 * string.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.assembly.AssemblySession;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: an assembly action (open, install, remove, close) — see {@link AssemblySession}. */
public record AssemblyActionPayload(String action, BlockPos pos, int slot, int inv)
        implements CustomPacketPayload {

    public static final Type<AssemblyActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "assembly_action"));

    /**
     * The codecs must stay in the record's component order, because encoding and decoding walk the
     * same list and both sides must agree on it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssemblyActionPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(16), AssemblyActionPayload::action,
                    BlockPos.STREAM_CODEC, AssemblyActionPayload::pos,
                    ByteBufCodecs.VAR_INT, AssemblyActionPayload::slot,
                    ByteBufCodecs.VAR_INT, AssemblyActionPayload::inv,
                    AssemblyActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AssemblyActionPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Only install reads both slot and inv, and remove reads slot alone; open and close
            // ignore both numbers, so the client may send anything there.
            if (!(ctx.player() instanceof ServerPlayer sp) || !RateLimit.allow(sp.getUUID())) return;
            switch (p.action()) {
                case "open" -> AssemblySession.open(sp, p.pos());
                case "install" -> AssemblySession.install(sp, p.pos(), p.slot(), p.inv());
                case "remove" -> AssemblySession.remove(sp, p.pos(), p.slot());
                case "close" -> AssemblySession.close(sp, p.pos());
                // An unknown action name is dropped silently, with no reply and no error.
                default -> {
                }
            }
        });
    }
}
