package com.ralberen.laptopmod.diag;

import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.block.TerminalBlock;
import com.ralberen.laptopmod.electronics.MultimeterItem;
import com.ralberen.laptopmod.net.OverlayPayload;
import com.ralberen.laptopmod.net.OverlayRequestPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side overlay data: decides what the held tools may reveal (cable network,
 * routers, modems) and sends the marker data to the player, throttled per player
 * and truncated to fixed limits.
 */
@EventBusSubscriber(modid = "laptopmod")
public final class OverlayService {
    /**
     * Bit flags that are OR-ed together; ALL is the three kinds combined (1 | 2 | 4 = 7).
     */
    public static final int NETWORK = 1, ROUTERS = 2, MODEMS = 4, ALL = 7;
    /**
     * Cable and modem reach is RANGE + SLACK = 40 blocks, always compared squared (1600). Routers
     * use the wider ROUTER_SEARCH radius.
     */
    public static final int RANGE = 32, SLACK = 8, ROUTER_SEARCH = 64;
    public static final int MAX_DEVICES = 128, MAX_ROUTERS = 16, MAX_MODEMS = 16;
    /** Server-side per-player throttle, in game ticks. */
    public static final int MIN_GAP = 30;

    public record Router(BlockPos pos, boolean active) {
    }

    /** {@code feeder} null unless a running laptop feeds the modem; {@code link} a Link ordinal. */
    public record Modem(BlockPos pos, @Nullable BlockPos feeder, int link) {
    }

    /** {@code origin} non-null when the cable flood was computed. */
    public record Result(
            @Nullable BlockPos origin, List<BlockPos> network,
            List<Router> routers, List<Modem> modems) {
        public static final Result EMPTY = new Result(null, List.of(), List.of(), List.of());
    }

    /** Player id → gameTime of last compute; server-only, cleared on logout. */
    private static final Map<java.util.UUID, Long> LAST = new HashMap<>();

    private OverlayService() {
    }

    /** Overlay bits the held item grants: everything for a multimeter, one kind for cable/modem/router items. */
    public static int mask(ItemStack stack) {
        if (stack.getItem() instanceof MultimeterItem) return ALL;
        if (stack.getItem() instanceof net.minecraft.world.item.BlockItem bi) {
            if (bi.getBlock() instanceof CableBlock) return NETWORK;
            if (bi.getBlock() instanceof ModemBlock) return MODEMS;
            if (bi.getBlock() instanceof RouterBlock) return ROUTERS;
        }
        return 0;
    }

    /**
     * Both hands combine, so a cable item in one hand and a modem item in the other give 1 | 4 =
     * 5. A multimeter in either hand gives 7.
     */
    public static int mask(Player player) {
        return mask(player.getMainHandItem()) | mask(player.getOffhandItem());
    }

    private static boolean onNetwork(ServerLevel level, BlockPos pos) {
        Block b = level.getBlockState(pos).getBlock();
        return b instanceof CableBlock || b instanceof CableDevice || b instanceof TerminalBlock;
    }

    /**
     * Stateless overlay computation. {@code wanted} is the client's
     * requested bits; what actually ships is additionally clamped to the server-derived
     * {@link #mask}, and the cable flood needs a reported {@code target} that's loaded,
     * within reach, and actually on the cable/dock/terminal network.
     */
    public static Result compute(ServerPlayer player, int wanted, @Nullable BlockPos target) {
        // The client's bits are only a request. A bit ships only if a held item grants it, so
        // asking for routers while holding a cable returns no routers.
        int want = wanted & mask(player);
        if (want == 0) return Result.EMPTY;
        ServerLevel level = player.serverLevel();
        BlockPos at = player.blockPosition();
        BlockPos origin = null;
        List<BlockPos> network = new ArrayList<>();
        int reach = RANGE + SLACK;
        if ((want & NETWORK) != 0 && target != null
                && target.distSqr(at) <= (double) reach * reach
                && level.isLoaded(target) && onNetwork(level, target)) {
            origin = target.immutable();
            // Positions past the 128 cap or beyond 40 blocks are dropped from the result. The
            // callback does not stop the walk itself.
            DeviceNet.walk(level, target, pos -> {
                if (network.size() < MAX_DEVICES && pos.distSqr(at) <= (double) reach * reach) {
                    network.add(pos);
                }
            }, p -> {
            });
        }
        List<Router> routers = new ArrayList<>();
        if ((want & ROUTERS) != 0) {
            List<RouterBlock.RouterEntity> found =
                    DeviceNet.around(level, at, ROUTER_SEARCH, RouterBlock.RouterEntity.class);
            // Sorting nearest-first means the cap keeps the 16 closest routers.
            found.sort(Comparator.comparingDouble(r -> r.getBlockPos().distSqr(at)));
            for (RouterBlock.RouterEntity r : found) {
                if (routers.size() >= MAX_ROUTERS) break;
                routers.add(new Router(r.getBlockPos().immutable(), r.active()));
            }
        }
        List<Modem> modems = new ArrayList<>();
        if ((want & MODEMS) != 0) {
            List<ModemBlock.ModemBlockEntity> found =
                    DeviceNet.around(level, at, reach, ModemBlock.ModemBlockEntity.class);
            found.sort(Comparator.comparingDouble(m -> m.getBlockPos().distSqr(at)));
            for (ModemBlock.ModemBlockEntity m : found) {
                if (modems.size() >= MAX_MODEMS) break;
                BlockPos p = m.getBlockPos();
                LaptopBlockEntity feeder = ModemBlock.feeder(level, p);
                modems.add(new Modem(p.immutable(),
                        feeder != null && feeder.isRunning() ? feeder.getBlockPos().immutable() : null,
                        ModemBlock.link(level, p).ordinal()));
            }
        }
        return new Result(origin, network, routers, modems);
    }

    /** Server entry for {@link OverlayRequestPayload}; throttled, truncated, send-gated. */
    public static void handle(ServerPlayer player, OverlayRequestPayload request) {
        long now = player.serverLevel().getGameTime();
        Long last = LAST.get(player.getUUID());
        // A request inside the gap is dropped: with last = 100, now = 120 is ignored and now = 130
        // passes. If game time reads lower than the stored time, the throttle is skipped.
        if (last != null && now >= last && now - last < MIN_GAP) return;
        // This runs before the timestamp is stored, so a request without a tool never uses up the
        // player's throttle slot.
        if (mask(player) == 0) return; // the request may claim a tool the player doesn't hold
        // Clearing resets the throttle for every player at once. It only happens once more than
        // 512 ids are held.
        if (LAST.size() > 512) LAST.clear(); // opportunistic sweep; logout does the real cleanup
        // The time is recorded before computing, so the throttle applies even when nothing is
        // sent.
        LAST.put(player.getUUID(), now);
        Result r = compute(player, request.wanted(), request.hasTarget() ? request.target() : null);
        // Only send when the client has the overlay channel.
        if (player.connection != null && player.connection.hasChannel(OverlayPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new OverlayPayload(r));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST.remove(event.getEntity().getUUID());
    }
}
