// Stand-in for NeoForge's IPayloadContext: the receiving side's view of a payload (its player, work on the main thread).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The ServerPlayer that sent it (server side) or the local player (client side). */
    Player player();

    /** Runs the task on the main thread; here the handler already is on it, so the task runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
