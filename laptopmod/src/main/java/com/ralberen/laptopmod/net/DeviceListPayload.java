/*
 * Sends the terminal menu's device list from server to client as a container id followed by a
 * count and that many rows. The encoder and decoder handle each row's fields in the same fixed
 * order: position, block id, name, info and state byte. The handler replaces the list on the
 * client's open TerminalMenu through setDevices, but only when that menu's id matches the
 * payload's.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.menu.TerminalMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the pushed device list for the terminal menu. */
public record DeviceListPayload(int containerId, List<Entry> devices) implements CustomPacketPayload {
	/** One row: the device's position, block id, name, info line and state. */
	public record Entry(net.minecraft.core.BlockPos pos, ResourceLocation block, Component name, Component info,
			byte state) {}

	/** Values for {@link Entry#state()}. */
	public static final byte NEUTRAL = 0, ON = 1, OFF = 2, PROBLEM = 3;

	/**
	 * The upper bound on rows per packet, which both encode and decode apply.
	 */
	public static final int MAX_ENTRIES = 512;

	public static final CustomPacketPayload.Type<DeviceListPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "device_list"));

	public static final StreamCodec<RegistryFriendlyByteBuf, DeviceListPayload> CODEC = StreamCodec.of((buf, payload) -> {
		buf.writeVarInt(payload.containerId);
		// Rows beyond the cap are cut without notice; a list of 600 devices is sent as its first
		// 512.
		int n = Math.min(MAX_ENTRIES, payload.devices.size());
		buf.writeVarInt(n);
		for (int i = 0; i < n; i++) {
			var e = payload.devices.get(i);
			buf.writeBlockPos(e.pos());
			buf.writeResourceLocation(e.block());
			// Name and info go through ComponentSerialization's stream codec, in the same order
			// the decoder reads them back.
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, e.name());
			ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, e.info());
			// The state is written as a single byte and is meant to hold one of the state
			// constants above.
			buf.writeByte(e.state());
		}
	}, buf -> {
		int containerId = buf.readVarInt();
		// The decoder clamps the incoming count as well, so it never presizes the list for, or
		// reads, more than 512 rows.
		int n = Math.min(MAX_ENTRIES, buf.readVarInt());
		List<Entry> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			list.add(new Entry(buf.readBlockPos(), buf.readResourceLocation(),
					ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
					ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readByte()));
		return new DeviceListPayload(containerId, list);
	});

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(DeviceListPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			// only deliver to the terminal menu the list was sent for
			if (ctx.player().containerMenu instanceof TerminalMenu tm && tm.containerId == payload.containerId())
				tm.setDevices(payload.devices());
		});
	}
}
