/*
 * Sends an overlay request to the server, which passes it to OverlayService.handle for server
 * players on the main thread. The request holds a small wanted value and an optional target
 * position.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.diag.OverlayService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OverlayRequestPayload(int wanted, boolean hasTarget, BlockPos target)
		implements CustomPacketPayload {

	public static final Type<OverlayRequestPayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "overlay_request"));
	public static final StreamCodec<RegistryFriendlyByteBuf, OverlayRequestPayload> CODEC = StreamCodec.of(
			(buf, p) -> {
				// Both sides keep only the low three bits of wanted, so it ranges from 0 to 7; for
				// example, 9 is sent and read as 1.
				buf.writeByte(p.wanted & 7);
				buf.writeBoolean(p.hasTarget);
				if (p.hasTarget) buf.writeBlockPos(p.target);
			}, buf -> {
				int wanted = buf.readByte() & 7;
				boolean has = buf.readBoolean();
				// Without a target, the position is BlockPos.ZERO rather than null, so target is
				// never null after decoding.
				return new OverlayRequestPayload(wanted, has, has ? buf.readBlockPos() : BlockPos.ZERO);
			});

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(OverlayRequestPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			if (!(ctx.player() instanceof ServerPlayer sp)) return;
			OverlayService.handle(sp, payload);
		});
	}
}
