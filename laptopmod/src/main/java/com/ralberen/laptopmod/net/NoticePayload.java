/*
 * Moves a short action name plus a compound tag of data between the sides, deferring the work to
 * the main thread through enqueueWork. The server handler passes them with the sending player to
 * Notifications.handle, and the client handler passes them to ClientNotices.list.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.client.ClientNotices;
import com.ralberen.laptopmod.os.Notifications;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** App notices, both directions. */
public record NoticePayload(String action, CompoundTag data) implements CustomPacketPayload {

	public static final Type<NoticePayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "notice"));
	/**
	 * The codec limits the action string to 16 UTF-8 characters, so a longer name makes encoding
	 * or decoding fail rather than being cut short.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, NoticePayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.stringUtf8(16), NoticePayload::action,
			ByteBufCodecs.COMPOUND_TAG, NoticePayload::data,
			NoticePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handleServer(NoticePayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			if (ctx.player() instanceof ServerPlayer sp) {
				Notifications.handle(sp, payload.action(), payload.data());
			}
		});
	}

	public static void handleClient(NoticePayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> ClientNotices.list(payload.action(), payload.data()));
	}
}
