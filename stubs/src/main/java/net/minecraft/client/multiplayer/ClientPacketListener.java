// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer): the client's connection; its player list is the integrated server's.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    public Collection<PlayerInfo> getOnlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        for (ServerPlayer p : host.Host.server().getPlayerList().getPlayers()) out.add(new PlayerInfo(p.getGameProfile()));
        return out;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        for (PlayerInfo info : getOnlinePlayers()) if (info.getProfile().getId().equals(id)) return info;
        return null;
    }
}
