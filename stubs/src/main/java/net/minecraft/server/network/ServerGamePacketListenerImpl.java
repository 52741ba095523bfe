// Stand-in for Minecraft's ServerGamePacketListenerImpl (net.minecraft.server.network): a player's server-side connection.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    /** The in-process client knows every payload type the mod registered. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return PayloadRegistrar.lookup(type.id()) != null;
    }
}
