/*
 * Tells a client to play the ATM animation. The payload holds the entity's int id, the machine's
 * position, and two flags for offhand use and PIN setting. The handler hands all four fields to
 * AtmAnimation.start on the main thread, with no checks on this side.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.client.AtmAnimation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: starts the ATM animation for an entity at the machine's position. */
public record AtmAnimPayload(int entityId, BlockPos pos, boolean offhand, boolean setPin)
        implements CustomPacketPayload {

    public static final Type<AtmAnimPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "atm_anim"));

    /**
     * The wire order is a var-int id, the position, then the two booleans, offhand before setPin.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AtmAnimPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, AtmAnimPayload::entityId,
                    BlockPos.STREAM_CODEC, AtmAnimPayload::pos,
                    ByteBufCodecs.BOOL, AtmAnimPayload::offhand,
                    ByteBufCodecs.BOOL, AtmAnimPayload::setPin,
                    AtmAnimPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AtmAnimPayload p, IPayloadContext ctx) {
        // Queued onto the main client thread so the animation starts from the game thread and not
        // the network thread.
        ctx.enqueueWork(() -> AtmAnimation.start(
                p.entityId(), p.pos(), p.offhand(), p.setPin()));
    }
}
