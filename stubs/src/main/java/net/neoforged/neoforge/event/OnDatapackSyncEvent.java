// Stand-in for NeoForge's OnDatapackSyncEvent: data was (re)loaded and is sent to joining or all players.
package net.neoforged.neoforge.event;

import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final List<ServerPlayer> players;
    @Nullable
    private final ServerPlayer player;

    /** {@code player} is the one joining, or null when every player in {@code players} is synced after a reload. */
    public OnDatapackSyncEvent(List<ServerPlayer> players, @Nullable ServerPlayer player) {
        this.players = List.copyOf(players);
        this.player = player;
    }

    public Stream<ServerPlayer> getRelevantPlayers() {
        return player == null ? players.stream() : Stream.of(player);
    }
}
