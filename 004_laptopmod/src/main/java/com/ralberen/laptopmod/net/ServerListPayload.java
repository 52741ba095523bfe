/*
 * Carries a menu's containerId and a list of server entries from server to client, at most
 * MAX_ENTRIES of them. The codec writes the count first, then each entry's position, used,
 * capacity and running flag in that order, and the decoder reads them back in the same order. On
 * receipt, handle passes the list to the player's open terminal or server pool menu if its
 * containerId matches, and drops it otherwise.
 */
package com.ralberen.laptopmod.net;

import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.menu.TerminalMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: the computer servers a terminal's network can see,
 *  at most MAX_ENTRIES of them. */
public record ServerListPayload(int containerId, List<Entry> servers) implements CustomPacketPayload {

    public static final int MAX_ENTRIES = 200;

    /**
     * One server: its position, its used and capacity figures, and whether it is running.
     */
    public record Entry(BlockPos pos, int used, int capacity, boolean running) { }

    public static final Type<ServerListPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("laptopmod", "server_list"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerListPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.containerId);
                var servers = payload.servers;
                // The written count and the loop share the same cap, so the count always matches
                // the entries that follow; a list of 250 servers writes 200.
                buf.writeVarInt(Math.min(MAX_ENTRIES, servers.size()));
                for (int i = 0; i < servers.size() && i < MAX_ENTRIES; i++) {
                    Entry e = servers.get(i);
                    buf.writeBlockPos(e.pos());
                    buf.writeVarInt(e.used());
                    buf.writeVarInt(e.capacity());
                    buf.writeBoolean(e.running());
                }
            },
            buf -> {
                int id = buf.readVarInt();
                // Caps the count read from the wire as well, so a larger count never sizes the
                // list beyond 200 entries.
                int n = Math.min(MAX_ENTRIES, buf.readVarInt());
                var list = new ArrayList<Entry>(n);
                for (int i = 0; i < n; i++) {
                    list.add(new Entry(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
                }
                return new ServerListPayload(id, list);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerListPayload payload, IPayloadContext ctx) {
        // Queued onto the main thread before reading or changing the player's open menu.
        ctx.enqueueWork(() -> {
            AbstractContainerMenu menu = ctx.player().containerMenu;
            // Only the open menu with the matching containerId takes the list.
            if (menu instanceof TerminalMenu tm && tm.containerId == payload.containerId()) {
                tm.setServers(payload.servers());
            } else if (menu instanceof ServerPoolMenu sm && sm.containerId == payload.containerId()) {
                sm.setServers(payload.servers());
            }
        });
    }
}
