// Stand-in for NeoForge's PacketDistributor: sends payloads in-process — encodes and decodes with the registered codec, then runs the receiving side's handler.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;

import host.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Client to server: the server handler runs with the host's ServerPlayer. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer(payload);
        for (CustomPacketPayload p : payloads) toServer(p);
    }

    /**
     * Server to one player: only the host's player has a client; payloads to other (mock) players go nowhere. The
     * payload is encoded now and handled at the client's next tick, as a client handles what it receives.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient(player, payload);
        for (CustomPacketPayload p : payloads) toClient(player, p);
    }

    /** Server to the players that see the entity (here: the host's player when it is in the same level). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player = Host.player();
        if (player == null || player == entity || player.level() != entity.level()) return;
        sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, payloads);
        sendToPlayersTrackingEntity(entity, payload, payloads);
    }

    private static void toServer(CustomPacketPayload payload) {
        PayloadRegistrar.Registered<?> reg = registered(payload);
        if (reg.serverHandler() == null) {
            throw new IllegalStateException("Payload " + reg.type().id() + " is not registered to be sent to the server");
        }
        ServerPlayer player = Host.player();
        if (player == null) throw new IllegalStateException("No server player to receive " + reg.type().id());
        deliver(reg, payload, reg.serverHandler(), player).run();
    }

    private static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        PayloadRegistrar.Registered<?> reg = registered(payload);
        if (reg.clientHandler() == null) {
            throw new IllegalStateException("Payload " + reg.type().id() + " is not registered to be sent to clients");
        }
        if (target != Host.player()) return;
        Minecraft mc = Host.minecraft();
        if (mc == null || mc.player == null) return;
        mc.receive(deliver(reg, payload, reg.clientHandler(), mc.player));
    }

    private static PayloadRegistrar.Registered<?> registered(CustomPacketPayload payload) {
        PayloadRegistrar.Registered<?> reg = PayloadRegistrar.lookup(payload.type().id());
        if (reg == null) throw new IllegalStateException("Payload " + payload.type().id() + " was not registered");
        return reg;
    }

    /** Encodes the payload now; the returned handling decodes it and runs the handler with the receiving side's player. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Runnable deliver(PayloadRegistrar.Registered<?> reg, CustomPacketPayload payload,
            IPayloadHandler<?> handler, Player receiver) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = (StreamCodec<? super RegistryFriendlyByteBuf, T>) reg.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), Host.server().registryAccess());
        codec.encode(buf, (T) payload);
        return () -> {
            T received = codec.decode(buf);
            try {
                ((IPayloadHandler<T>) handler).handle(received, new Context(receiver));
            } catch (RuntimeException e) {
                System.err.println("[host] handler of payload " + reg.type().id() + " failed: " + e);
                e.printStackTrace();
            }
        };
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                System.err.println("[host] payload work failed: " + e);
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
