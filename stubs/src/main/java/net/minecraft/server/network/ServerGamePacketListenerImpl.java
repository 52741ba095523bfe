// Stand-in for Minecraft's ServerGamePacketListenerImpl (net.minecraft.server.network): a player's server-side connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** The in-process client knows every payload type the mod registered. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return PayloadRegistrar.lookup(type.id()) != null;
    }
}
