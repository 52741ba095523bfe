/*
 * Routes app messages between the client and whichever open menu implements OsChannel, tagged with
 * that menu's containerId so a message meant for a closed or replaced menu is dropped. On the
 * server a message reaches handleOs only after the player, menu type, id and per-player rate limit
 * checks all pass. On the client it reaches receiveOs after the same menu and id check.
 */
package com.ralberen.laptopmod.net;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** OS app traffic, both directions: {@code containerId} plus an opaque {@code action}/{@code data}. */
public record OsPayload(int containerId, String action, CompoundTag data) implements CustomPacketPayload {

	public static final Type<OsPayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "os"));
	public static final StreamCodec<RegistryFriendlyByteBuf, OsPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, OsPayload::containerId,
			ByteBufCodecs.stringUtf8(32), OsPayload::action,
			ByteBufCodecs.COMPOUND_TAG, OsPayload::data,
			OsPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleServer(OsPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			if (!(ctx.player() instanceof ServerPlayer sp)) return;
			// Checking the menu before the rate limit means packets that arrive with no OsChannel
			// open are dropped without spending a token.
			if (!(sp.containerMenu instanceof OsChannel ch)) return;
			if (sp.containerMenu.containerId != payload.containerId()) return;
			if (!RateLimit.allow(sp.getUUID())) return; // shed spam before apps parse it
			ch.handleOs(payload.action(), payload.data());
		});
	}

	public static void handleClient(OsPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			var menu = ctx.player().containerMenu;
			if (menu instanceof OsChannel ch && ctx.player().containerMenu.containerId == payload.containerId()) {
				ch.receiveOs(payload.action(), payload.data());
			}
		});
	}
}
