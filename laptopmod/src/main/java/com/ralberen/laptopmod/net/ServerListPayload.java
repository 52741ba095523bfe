/*
 * Sends the server pool menu's list of servers from server to client. The packet holds the
 * container id, then a count and up to 200 rows, each with a position, used and capacity as
 * var-ints, and a running flag. On receipt the handler runs on the game thread. It passes the rows
 * to the open ServerPoolMenu through setServers only if that menu's containerId matches the
 * payload's.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.menu.ServerPoolMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the pushed server pool list. */
public record ServerListPayload(int containerId, List<Entry> servers) implements CustomPacketPayload {
	/** One row: a server's position, used and total capacity, and whether it is running. */
	public record Entry(net.minecraft.core.BlockPos pos, int used, int capacity, boolean running) {}

	/**
	 * The cap on rows per packet, applied on both the write side and the read side.
	 */
	public static final int MAX_ENTRIES = 200;

	public static final CustomPacketPayload.Type<ServerListPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "server_list"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ServerListPayload> CODEC = StreamCodec.of((buf, payload) -> {
		buf.writeVarInt(payload.containerId);
		List<Entry> servers = payload.servers;
		// The count written matches the loop's bound below; a list of 250 sends a count of 200 and
		// exactly 200 rows.
		buf.writeVarInt(Math.min(MAX_ENTRIES, servers.size()));
		for (int i = 0; i < servers.size() && i < MAX_ENTRIES; i++) {
			Entry e = servers.get(i);
			buf.writeBlockPos(e.pos());
			buf.writeVarInt(e.used());
			buf.writeVarInt(e.capacity());
			buf.writeBoolean(e.running());
		}
	}, buf -> {
		int containerId = buf.readVarInt();
		// Clamping on read keeps the presized list at no more than 200 rows, even if the count
		// says more.
		int n = Math.min(MAX_ENTRIES, buf.readVarInt());
		List<Entry> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			list.add(new Entry(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
		return new ServerListPayload(containerId, list);
	});

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ServerListPayload payload, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			AbstractContainerMenu menu = ctx.player().containerMenu;
			// A list meant for a menu that has since closed or been replaced is ignored.
			if (menu instanceof ServerPoolMenu sm && sm.containerId == payload.containerId())
				sm.setServers(payload.servers());
		});
	}
}
