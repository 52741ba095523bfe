/*
 * Carries a single integer key action and, on the server, defers handling to the main thread.
 * There it ignores anything not sent by a server player with only its own inventory menu open,
 * then dispatches to RemoteAccess to open either the carried laptop or remote access.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.os.RemoteAccess;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record KeyPayload(int action) implements CustomPacketPayload {

	public static final int OPEN_LAPTOP = 0;
	public static final int REMOTE_ACCESS = 1;

	public static final Type<KeyPayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "key"));
	public static final StreamCodec<RegistryFriendlyByteBuf, KeyPayload> CODEC =
			StreamCodec.composite(ByteBufCodecs.VAR_INT, KeyPayload::action, KeyPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(KeyPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			if (!(ctx.player() instanceof ServerPlayer sp)) return;
			// containerMenu equals inventoryMenu only when no other menu is open, so a key pressed
			// while another container screen is up does nothing.
			if (sp.containerMenu != sp.inventoryMenu) return;
			switch (payload.action()) {
				case OPEN_LAPTOP -> RemoteAccess.openCarried(sp);
				case REMOTE_ACCESS -> RemoteAccess.open(sp);
				default -> {
					// Unknown key action — ignore
				}
			}
		});
	}
}
