/*
 * Carries one named action with a CompoundTag body between an OS app and the menu it was opened
 * from, in both directions. Each handler moves onto the game thread with enqueueWork. It then
 * delivers the message only if the player's current menu implements OsChannel and its containerId
 * equals the payload's, so messages for a menu that was closed or replaced are dropped. The server
 * side calls handleOs and the client side calls receiveOs.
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

/**
 * The generic OS-app ↔ menu channel (see {@link OsChannel}).
 * containerId-routed like every menu payload.
 */
public record OsPayload(int containerId, String action, CompoundTag data) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<OsPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "os"));

	/**
	 * The wire order is containerId, action, data, and stringUtf8(32) limits the action name to 32
	 * characters.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, OsPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, OsPayload::containerId,
			ByteBufCodecs.stringUtf8(32), OsPayload::action,
			ByteBufCodecs.COMPOUND_TAG, OsPayload::data,
			OsPayload::new);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleServer(OsPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			// Actions from the client are acted on only for a server player whose open menu still
			// has the payload's id.
			if (ctx.player() instanceof ServerPlayer sp
					&& sp.containerMenu instanceof OsChannel ch
					&& sp.containerMenu.containerId == payload.containerId())
				ch.handleOs(payload.action(), payload.data());
		});
	}

	public static void handleClient(OsPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			// The client side needs no player type check and only matches the menu type and id
			// before passing the update on.
			if (ctx.player().containerMenu instanceof OsChannel ch
					&& ctx.player().containerMenu.containerId == payload.containerId())
				ch.receiveOs(payload.action(), payload.data());
		});
	}
}
