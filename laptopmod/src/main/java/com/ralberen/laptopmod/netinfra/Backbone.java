package com.ralberen.laptopmod.netinfra;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.block.RouterBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Routing for the backbone.
 *
 * A device is internet-connected when the network it plugs into reaches
 * an upstream source: a router, a satellite dish, or a modem. Fiber,
 * copper and antenna links form a graph, and routing finds the source
 * with the best bottleneck bandwidth, then the lowest latency. Switches
 * set to different vlan numbers partition what they serve.
 */
public final class Backbone {

    public static final int WIRED_MBPS = 1000;
    public static final int FIBER_MBPS = 10000;
    public static final int MAX_NODES = 256;

    /** Caps how far a single fiber walk goes. */
    public static final int MAX_FIBER = 8192;

    /** Source latencies (ms) beyond the modeled last mile. */
    public static final int ROUTER_MS = 20;
    public static final int MODEM_MS = 30;

    public enum Source {
        ROUTER, DISH, MODEM
    }

    /** One node along the chosen route, origin first. */
    public record Hop(BlockPos pos, Component name, String via) {
    }

    /** A route to one upstream, chosen for bandwidth/latency. */
    public record Route(BlockPos source, Source kind, int mbps, int latencyMs,
            List<Hop> hops, long daysLeft, int vlan) {
    }

    /** A backbone link out of a node: where it goes, how fast, how slow. */
    private record Edge(BlockPos to, int mbps, int ms, String via) {
    }

    private record Node(BlockPos pos, int mbps, int ms, int hops) {
    }

    private static final class Cache {
        /**
         * Route from a device to its internet source, or "no route" —
         * both states cached.
         */
        final Map<Long, Optional<Route>> routes = new HashMap<>();
        final Map<Long, List<Edge>> fiber = new HashMap<>();
        /**
         * Starts far in the past so the first lookup always trips the age check and stamps a real
         * tick.
         */
        long bornAt = -1_099_511_627_776L;
    }

    private static final Map<Level, Cache> CACHES = new WeakHashMap<>();

    @Nullable
    private static Cache cache(final Level level) {
        // The client keeps no cache; callers then get null and recompute every time.
        if (level.isClientSide)
            return null;
        final Cache c = CACHES.computeIfAbsent(level, l -> new Cache());
        // TTL covers link changes without plumbing events into every
        // block entity's onLoad/onRemove; the cap bounds memory.
        final long now = level.getGameTime();
        // Entries live 20 ticks. A clock that went backwards, such as a time reset, also clears,
        // and so does passing 4096 cached routes.
        if (now - c.bornAt >= 20 || now < c.bornAt
                || c.routes.size() > 4096) {
            c.routes.clear();
            c.fiber.clear();
            c.bornAt = now;
        }
        return c;
    }

    /**
     * Drops everything at once but keeps the current age stamp. It does nothing if this level
     * never built a cache.
     */
    public static void changed(final Level level) {
        final Cache c = CACHES.get(level);
        if (c != null) {
            c.routes.clear();
            c.fiber.clear();
        }
    }

    /**
     * Edges only exist between fiber ports, so this is the test for a graph node.
     */
    private static boolean isPort(final Level level, final BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof FiberPort;
    }

    /** May traffic pass through this node on vlan id? */
    private static boolean passes(final Level level, final BlockPos pos, final int vlan) {
        final BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof final InfraBlock.InfraEntity e) {
            if (!e.powered())
                return false;
            // A switch tagged onto a different vlan repeats it away.
            return e.kind() != InfraBlock.Kind.SWITCH || e.setting() == vlan;
        }
        if (be instanceof final RouterBlock.RouterEntity r)
            return r.powered();
        // Modems pass traffic only while powered.
        if (level.getBlockState(pos).getBlock() instanceof ModemBlock)
            return ModemBlock.powered(level, pos);
        // Anything else, such as a missing block entity, blocks traffic.
        return false;
    }

    @Nullable
    private static Source source(final Level level, final BlockPos pos) {
        final BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof final RouterBlock.RouterEntity r) {
            // An inactive router upstreams nothing.
            return r.active() ? Source.ROUTER : null;
        }
        if (be instanceof final InfraBlock.InfraEntity e)
            return e.kind() == InfraBlock.Kind.DISH && e.online()
                    ? Source.DISH
                    : null;
        if (level.getBlockState(pos).getBlock() instanceof ModemBlock)
            return ModemBlock.sharesInternet(level, pos)
                    ? Source.MODEM
                    : null;
        return null;
    }

    /**
     * Per-source bandwidth. Routers are LAN-range (1 Gb/s), dishes
     * 150 Mb/s, modems as configured.
     */
    private static int sourceMbps(final Source s) {
        return switch (s) {
            case ROUTER -> WIRED_MBPS;
            case DISH -> InfraBlock.DISH_MBPS;
            case MODEM -> Config.MODEM_MBPS.get();
        };
    }

    private static int sourceMs(final Source s) {
        return switch (s) {
            case ROUTER -> ROUTER_MS;
            case DISH -> InfraBlock.DISH_MS;
            case MODEM -> MODEM_MS;
        };
    }

    private static long sourceDays(final Level level, final BlockPos pos) {
        final BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof final RouterBlock.RouterEntity r)
            return r.daysLeft();
        if (be instanceof final InfraBlock.InfraEntity e)
            return e.daysLeft();
        // -1 means the source reports no day count, as with a modem.
        return -1;
    }

    public static Component name(final Level level, final BlockPos pos) {
        return level.getBlockEntity(pos) instanceof final NamedDeviceEntity n
                ? n.displayName()
                : level.getBlockState(pos).getBlock().getName();
    }

    /** Fiber ports reachable over the copper from pos. */
    private static List<BlockPos> copperPorts(final Level level, final BlockPos pos) {
        final List<BlockPos> out = new ArrayList<>();
        DeviceNet.walk(level, pos, p -> {
            if (isPort(level, p))
                out.add(p);
        }, p -> {
        });
        return out;
    }

    /** How many laptops hang off the copper reachable from this port. */
    public static int computersOnCopper(final Level level, final BlockPos pos) {
        final int[] n = { 0 };
        DeviceNet.walk(level, pos, p -> {
            if (level.getBlockEntity(p) instanceof LaptopBlockEntity)
                n[0]++;
        }, p -> {
        });
        return n[0];
    }

    /** Channelled antennas this one can reach by radio. */
    public static List<InfraBlock.InfraEntity> antennaPeers(
            final Level level, final InfraBlock.InfraEntity antenna) {
        final List<InfraBlock.InfraEntity> out = new ArrayList<>();
        if (!antenna.powered() || antenna.kind() != InfraBlock.Kind.ANTENNA)
            return out;
        // Radio range in blocks; the squared-distance test below keeps only peers within this
        // straight-line radius.
        final int r = 256;
        final BlockPos at = antenna.getBlockPos();
        for (final InfraBlock.InfraEntity e : DeviceNet.around(
                level, at, r, InfraBlock.InfraEntity.class))
            if (e != antenna
                    && e.kind() == InfraBlock.Kind.ANTENNA
                    && e.powered()
                    && e.setting() == antenna.setting()
                    && e.getBlockPos().distSqr(at) <= (double) r * r)
                out.add(e);
        return out;
    }

    /** Every port reachable by fiber from this port, one pass, memoized. */
    private static List<Edge> fiberEdges(
            final Level level, final BlockPos port, @Nullable final Cache cache) {
        // Memoized per port; with no cache (client side) the walk repeats on every call.
        final List<Edge> known = cache == null ? null : cache.fiber.get(port.asLong());
        if (known != null)
            return known;
        final List<Edge> out = new ArrayList<>();
        // Shared across all six directions, so a port reachable down two fiber runs gets only one
        // edge, the first one found.
        final Set<Long> ends = new HashSet<>();
        for (final Direction d : Direction.values()) {
            final BlockPos first = port.relative(d);
            if (!level.isLoaded(first)
                    || !(level.getBlockState(first).getBlock() instanceof FiberBlock))
                continue;
            // Breadth-first fibre walk with distances: span length is
            // propagation delay, the finite span budget caps reach.
            final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            final Map<Long, Integer> dist = new HashMap<>();
            queue.add(first);
            dist.put(first.asLong(), 1);
            // The cap counts fiber blocks visited in one direction's walk, so a huge fiber mass
            // cannot stall the tick.
            while (!queue.isEmpty() && dist.size() < MAX_FIBER) {
                final BlockPos f = queue.poll();
                final int len = dist.get(f.asLong());
                for (final Direction e : Direction.values()) {
                    final BlockPos n = f.relative(e);
                    // Never walk back into the starting port, or it would list itself as a
                    // neighbour.
                    if (!level.isLoaded(n) || dist.containsKey(n.asLong()) || n.equals(port))
                        continue;
                    final BlockState s = level.getBlockState(n);
                    if (s.getBlock() instanceof FiberBlock) {
                        dist.put(n.asLong(), len + 1);
                        queue.add(n);
                    } else if (s.getBlock() instanceof FiberPort && ends.add(n.asLong())) {
                        // Ports end a walk; they are recorded, not queued. Latency grows by 1 ms
                        // for every 1000 blocks of span: a 2500-block run gives 1 + 2 = 3 ms.
                        out.add(new Edge(n.immutable(), FIBER_MBPS, 1 + len / 1000, "fiber"));
                    }
                }
            }
        }
        if (cache != null)
            cache.fiber.put(port.asLong(), out);
        return out;
    }

    /** All live backbone links out of a port: fiber spans plus its copper. */
    private static List<Edge> edges(
            final Level level, final BlockPos port, @Nullable final Cache cache) {
        final List<Edge> out = new ArrayList<>(fiberEdges(level, port, cache));
        for (final BlockPos p : copperPorts(level, port))
            out.add(new Edge(p, WIRED_MBPS, 1, "copper"));
        // Wireless: channelled antennas reach each other over the air. A
        // shorter link is faster, with a 50 Mb/s floor.
        if (level.getBlockEntity(port) instanceof final InfraBlock.InfraEntity a
                && a.kind() == InfraBlock.Kind.ANTENNA)
            for (final InfraBlock.InfraEntity peer : antennaPeers(level, a)) {
                final double d = Math.sqrt(peer.getBlockPos().distSqr(port));
                // Bandwidth falls off linearly with distance: 0 blocks gives 500, 128 gives 350,
                // and 256 gives 200 Mb/s.
                final int mbps = (int) Math.max(50, Math.round(500 * (1 - 0.6 * d / 256.0)));
                out.add(new Edge(peer.getBlockPos(), mbps, 5, "radio"));
            }
        return out;
    }

    /**
     * The lowest vlan number among the powered switches on the copper;
     * untagged copper is vlan 1.
     */
    public static int vlan(final Level level, final BlockPos origin) {
        // MAX_VALUE means no powered switch was seen, which maps to vlan 1.
        int best = Integer.MAX_VALUE;
        for (final BlockPos p : copperPorts(level, origin))
            if (level.getBlockEntity(p) instanceof final InfraBlock.InfraEntity e
                    && e.kind() == InfraBlock.Kind.SWITCH && e.powered())
                best = Math.min(best, e.setting());
        return best == Integer.MAX_VALUE ? 1 : best;
    }

    @Nullable
    public static Route route(final Level level, final BlockPos origin) {
        final Cache c = cache(level);
        if (c != null) {
            final Optional<Route> known = c.routes.get(origin.asLong());
            // A present Optional, even an empty one, is a cached answer; only null means not yet
            // computed.
            if (known != null)
                return known.orElse(null);
        }
        final Route r = routeNow(level, origin, c);
        if (c != null)
            c.routes.put(origin.asLong(), Optional.ofNullable(r));
        return r;
    }

    @Nullable
    private static Route routeNow(
            final Level level, final BlockPos origin, @Nullable final Cache cache) {
        final int vlan = vlan(level, origin);
        final Map<Long, Node> best = new HashMap<>();
        final Map<Long, Long> parent = new HashMap<>();
        final Map<Long, String> via = new HashMap<>();
        // Widest path first: a higher bottleneck bandwidth wins, and ties go to lower latency.
        final PriorityQueue<Node> queue = new PriorityQueue<>((a, b) -> a.mbps != b.mbps
                ? Integer.compare(b.mbps, a.mbps)
                : Integer.compare(a.ms, b.ms));
        for (final BlockPos p : copperPorts(level, origin)) {
            if (!passes(level, p, vlan))
                continue; // Behind the wrong vlan's switch.
            // Each copper-reachable port starts at wired speed, 1 ms and one hop.
            final Node n = new Node(p.immutable(), WIRED_MBPS, 1, 1);
            best.put(p.asLong(), n);
            via.put(p.asLong(), "copper");
            queue.add(n);
        }
        final Set<Long> done = new HashSet<>();
        BlockPos found = null;
        Source foundKind = null;
        int foundMbps = 0;
        int foundMs = 0;
        // At most MAX_NODES nodes are settled, which bounds work on large networks at the cost of
        // missing far sources.
        while (!queue.isEmpty() && done.size() < MAX_NODES) {
            final Node n = queue.poll();
            // Stale queue entries lose to the improved record and skip.
            if (!done.add(n.pos.asLong()))
                continue;
            final Source s = source(level, n.pos);
            if (s != null) {
                // A route's bandwidth is its narrowest link, the source's own rate included. A
                // dish behind 1000 Mb/s copper yields min(1000, 150) = 150.
                final int mbps = Math.min(n.mbps, sourceMbps(s));
                final int ms = n.ms + sourceMs(s);
                // The search keeps going after the first source; a later one replaces it only if
                // it is wider, or equally wide and faster.
                if (found == null
                        || mbps > foundMbps
                        || (mbps == foundMbps && ms < foundMs)) {
                    found = n.pos;
                    foundKind = s;
                    foundMbps = mbps;
                    foundMs = ms;
                }
            }
            for (final Edge e : edges(level, n.pos, cache)) {
                // Tagged switches only carry their own vlan.
                if (done.contains(e.to.asLong()) || !passes(level, e.to, vlan))
                    continue;
                final Node next = new Node(
                        e.to,
                        Math.min(n.mbps, e.mbps),
                        n.ms + e.ms,
                        n.hops + 1);
                final Node old = best.get(e.to.asLong());
                // The same ordering as the queue. A node is re-queued only when strictly better,
                // so it cannot loop.
                if (old == null
                        || next.mbps > old.mbps
                        || (next.mbps == old.mbps && next.ms < old.ms)) {
                    best.put(e.to.asLong(), next);
                    parent.put(e.to.asLong(), n.pos.asLong());
                    via.put(e.to.asLong(), e.via);
                    queue.add(next);
                }
            }
        }
        if (found == null)
            return null;
        final List<Hop> hops = new ArrayList<>();
        // Walks parents back from the source; seed ports have no parent, which ends the walk. The
        // size bound stops it even if the parent links formed a cycle.
        for (Long at = found.asLong(); at != null && hops.size() <= MAX_NODES; at = parent.get(at)) {
            final BlockPos p = BlockPos.of(at);
            // Inserting at the front builds the list origin first.
            hops.add(0, new Hop(p, name(level, p), via.getOrDefault(at, "copper")));
        }
        return new Route(found, foundKind, foundMbps, foundMs, List.copyOf(hops), sourceDays(level, found), vlan);
    }

    /** Computers reachable on the same vlan from origin, excluding origin itself. */
    public static List<LaptopBlockEntity> lan(final Level level, final BlockPos origin) {
        final int vlan = vlan(level, origin);
        final Cache cache = cache(level);
        // Computers on the origin's own copper are included even if no port passes the vlan.
        final List<LaptopBlockEntity> out = new ArrayList<>(DeviceNet.computersFor(level, origin));
        final Set<Long> seen = new HashSet<>();
        final ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (final BlockPos p : copperPorts(level, origin))
            if (passes(level, p, vlan) && seen.add(p.asLong()))
                queue.add(p.immutable());
        // Stops once MAX_NODES ports have been seen, which bounds the search.
        while (!queue.isEmpty() && seen.size() < MAX_NODES) {
            final BlockPos p = queue.poll();
            for (final LaptopBlockEntity c : DeviceNet.computersFor(level, p))
                if (!out.contains(c))
                    out.add(c);
            for (final Edge e : edges(level, p, cache))
                if (passes(level, e.to, vlan) && seen.add(e.to.asLong()))
                    queue.add(e.to);
        }
        // The origin is removed last, since it can also turn up through a port's copper.
        out.removeIf(c -> c.getBlockPos().equals(origin));
        return out;
    }

    private Backbone() {
    }
}
