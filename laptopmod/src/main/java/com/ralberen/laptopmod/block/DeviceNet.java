package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.electronics.BreakerBlock;
import com.ralberen.laptopmod.electronics.TransformerBlock;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.smarthome.ActuatorBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * How equipment is wired up: which monitors, peripherals and computers a position can reach, either by
 * proximity or along a cable network.
 *
 * The answers walk the cable graph, and that walk is steady between edits, so everything derived from it
 * (devices, lines, computers) is cached per level and dropped wholesale on {@link #changed}.
 */
public final class DeviceNet {
    /** Monitor/peripheral scan radius around a computer, in blocks. */
    public static final int PROXIMITY = 5;

    /** Flood cap for one cabled network walk. */
    public static final int MAX_CABLES = 1024;

    /** Input bits a scan reports. */
    public static final int KEYBOARD = 1;
    public static final int MOUSE = 2;
    public static final int SPEAKER = 4;
    public static final int PRINTER = 8;
    /** Set when the origin touches a cable network. */
    public static final int CABLE = 16;

    /** Total cached entries per level before the cache is dropped. */
    private static final int CACHE_LIMIT = 8192;

    public record Scan(@Nullable MonitorSpecs.Monitor monitor, int inputs, List<BlockPos> speakers) {
        public static final Scan EMPTY = new Scan(null, 0, List.of());
    }

    private static final class Acc {
        MonitorSpecs.Monitor monitor;
        int inputs;
        final List<BlockPos> speakers = new ArrayList<>();

        void add(Level level, BlockPos pos, BlockState state) {
            if (state.getBlock() instanceof MonitorWingBlock) {
                // A wing reads as its main monitor block.
                pos = MonitorWingBlock.mainPos(pos, state);
                state = level.getBlockState(pos);
            }
            if (state.getBlock() instanceof MonitorBlock mon) {
                // The highest spec index wins; on a tie the monitor seen first stays.
                if (monitor == null || mon.spec.index() > monitor.index()) monitor = mon.spec;
            } else if (state.getBlock() instanceof PeripheralBlock pb) {
                inputs |= pb.inputBits();
                // Copied because the sweep's positions are a reused mutable cursor.
                if (pb.kind == PeripheralBlock.Kind.SPEAKER) speakers.add(pos.immutable());
            }
        }
    }

    /** Everything one cabled flood learns, keyed by the position it started at. */
    private record Walk(long[] devices, boolean touches, boolean gated, int minAmps, boolean transformer,
                        long[] cables) {
        /**
         * Linear search. A walk polls at most MAX_CABLES conductors, and each conductor adds at
         * most six devices.
         */
        boolean has(long pos) {
            for (var d : devices) if (d == pos) return true;
            return false;
        }
    }

    /** One generation of derived answers. Dropped wholesale by {@link #changed}; rebuilt on demand. */
    private static final class Cache {
        final Map<Long, Walk> walks = new HashMap<>();
        final Map<Long, Scan> scans = new HashMap<>();
        final Map<Long, List<LaptopBlockEntity>> computers = new HashMap<>();
        /**
         * With this starting stamp, the first cache() call sees an age far past the tick limit at
         * ordinary game times, so it resets the generation and records the current time.
         */
        long bornAt = -1099511627776L;

        void clear() { walks.clear(); scans.clear(); computers.clear(); }
    }

    /**
     * Weak keys let a level's cache be collected once nothing else holds that level.
     */
    private static final Map<Level, Cache> CACHES = new WeakHashMap<>();

    /**
     * The level's current generation, made fresh first. Besides the explicit {@link #changed} calls, a cache
     * is dropped once it outlives the configured tick count, when game time goes backwards, or when it grows
     * past {@link #CACHE_LIMIT} entries. {@code null} on the client.
     */
    @Nullable
    private static Cache cache(Level level) {
        // No cache on the client, so callers there compute every answer afresh and store nothing.
        if (level.isClientSide) return null;
        Cache cache = CACHES.computeIfAbsent(level, l -> new Cache());
        long now = level.getGameTime();
        // The size check sums all three maps and runs only here, so a generation can overshoot
        // CACHE_LIMIT by whatever one caller adds before the next call.
        if (now - cache.bornAt >= Config.NETWORK_CACHE_TICKS.get()
                || now < cache.bornAt
                || cache.walks.size() + cache.scans.size() + cache.computers.size() > CACHE_LIMIT) {
            cache.clear();
            cache.bornAt = now;
        }
        return cache;
    }

    /**
     * The network changed: every cached answer for the level is dropped.
     */
    public static void changed(Level level) {
        if (level.isClientSide) return;
        Cache cache = CACHES.get(level);
        if (cache != null) cache.clear();
        // The backbone keeps derived state of its own; tell it too.
        Backbone.changed(level);
    }

    /**
     * Drops the caches only when the block itself changed, not just its state.
     */
    public static void changed(Level level, BlockState before, BlockState after) {
        // A property change on the same block, such as a breaker opening or a plug turning on,
        // keeps every cached answer.
        if (!before.is(after.getBlock())) changed(level);
    }

    /** One sweep of the 11³ around {@code origin}, answering both questions a computer asks of its kit. */
    public static Scan scan(Level level, BlockPos origin, boolean cables) {
        Cache cache = cache(level);
        // The low bit keeps the cabled and the proximity-only scan of one origin in separate
        // entries.
        long key = origin.asLong() * 2 + (cables ? 1 : 0);
        if (cache != null) {
            Scan hit = cache.scans.get(key);
            if (hit != null) return hit;
        }
        Scan scan = scanNow(level, origin, cables);
        if (cache != null) cache.scans.put(key, scan);
        return scan;
    }

    private static Scan scanNow(Level level, BlockPos origin, boolean cables) {
        var acc = new Acc();
        int r = PROXIMITY;
        // r = 5 gives an 11×11×11 cube, 1331 positions.
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r))) {
            // Positions in unloaded chunks are skipped, so the sweep never reads into them.
            if (!level.isLoaded(p)) continue;
            var state = level.getBlockState(p);
            if (!(state.getBlock() instanceof PeripheralBlock)
                    && !(state.getBlock() instanceof MonitorBlock)
                    && !(state.getBlock() instanceof MonitorWingBlock)) continue;
            // With cables, only gear the origin may share with counts.
            if (cables && !sameNetwork(level, origin, p)) continue;
            acc.add(level, p, state);
        }
        // A device seen by both the sweep and the walk leaves monitor and input bits unchanged,
        // since the monitor keeps the highest index and the bits are ORed.
        if (cables) walk(level, origin, pos -> {
            var state = level.getBlockState(pos);
            if (state.getBlock() instanceof PeripheralBlock || state.getBlock() instanceof MonitorBlock
                    || state.getBlock() instanceof MonitorWingBlock) acc.add(level, pos, state);
        }, anyNetwork -> acc.inputs |= anyNetwork ? CABLE : 0);
        return new Scan(acc.monitor, acc.inputs,
                acc.speakers.isEmpty() ? List.of() : List.copyOf(acc.speakers));
    }

    /**
     * Flood the cable network from {@code start}. Calls {@code found} once with whether {@code start} touches
     * any conductor, then {@code device} once per distinct device found.
     */
    public static void walk(Level level, BlockPos start, Consumer<BlockPos> device, Consumer<Boolean> found) {
        Walk walk = walkOf(level, start);
        // Reachability is reported before any device. Both come from the walk as cached, not from
        // a fresh flood.
        found.accept(walk.touches());
        var at = new BlockPos.MutableBlockPos();
        // Hand out immutables: callers may keep what they are given.
        for (long pos : walk.devices()) device.accept(at.set(pos).immutable());
    }

    /** The walk from {@code start}, from the cache or computed on a miss. */
    private static Walk walkOf(Level level, BlockPos start) {
        Cache cache = cache(level);
        Walk walk = cache == null ? null : cache.walks.get(start.asLong());
        if (walk == null) {
            walk = walkNow(level, start);
            if (cache != null) cache.walks.put(start.asLong(), walk);
        }
        return walk;
    }

    /** True if {@code pos} sits on a network gated by a private-network block. */
    public static boolean isPrivate(Level level, BlockPos pos) {
        return walkOf(level, pos).gated();
    }

    /**
     * True if {@code a} and {@code b} may share devices: always when neither network is gated; when one is
     * gated and both touch a cable network, only if either walk reaches the other position.
     */
    public static boolean sameNetwork(Level level, BlockPos a, BlockPos b) {
        if (a.equals(b)) return true;
        var wa = walkOf(level, a);
        var wb = walkOf(level, b);
        if (!wa.gated() && !wb.gated()) return true;
        // Gating separates positions only when both are on cable networks. If either touches none,
        // sharing falls through to true below.
        if (wa.touches() && wb.touches()) return wa.has(b.asLong()) || wb.has(a.asLong());
        return true;
    }

    private static Walk walkNow(Level level, BlockPos start) {
        var out = new ArrayList<Long>();
        var queue = new ArrayDeque<BlockPos>();
        var seen = new HashSet<Long>();
        var devices = new HashSet<Long>();
        // The start goes into both sets, so it is never enqueued twice and never reported as its
        // own device.
        seen.add(start.asLong());
        devices.add(start.asLong());
        var self = level.getBlockState(start);
        // If the start itself conducts, the flood begins there and its own neighbours are enqueued
        // again when it is polled.
        if (conducts(self)) queue.add(start);
        for (var dir : Direction.values()) {
            // A cable device that does not conduct itself only links on the faces that accept a cable.
            if (self.getBlock() instanceof CableDevice device && !conducts(self) && !device.acceptsCable(self, dir)) {
                continue;
            }
            BlockPos n0 = start.relative(dir);
            if (level.isLoaded(n0) && conducts(level.getBlockState(n0)) && seen.add(n0.asLong())) queue.add(n0);
        }
        // Decided before the flood: true when the start conducts or a conductor sits on a face it
        // links through.
        boolean touches = !queue.isEmpty();
        boolean gated = self.getBlock() instanceof PrivateNetworkBlock;

        int cables = 0;
        // Lowest cable rating on the run; MAX_VALUE means no cable was seen.
        int minAmps = Integer.MAX_VALUE;
        boolean transformer = false;
        var sample = new ArrayList<Long>();
        // Counts every polled conductor, not only cables. After MAX_CABLES polls the rest of the
        // queue is dropped, so a larger network is cut short.
        while (!queue.isEmpty() && cables++ < MAX_CABLES) {
            var cable = queue.poll();
            var cs = level.getBlockState(cable);
            if (cs.getBlock() instanceof CableBlock cb) {
                minAmps = Math.min(minAmps, cb.amps);
                // Keeps the first 32 cables in breadth-first order.
                if (sample.size() < 32) sample.add(cable.asLong());
            }
            if (cs.getBlock() instanceof TransformerBlock) transformer = true;
            for (var dir : Direction.values()) {
                BlockPos n = cable.relative(dir);
                // Unloaded neighbours count as absent, and seen positions are skipped before their
                // state is read.
                if (!level.isLoaded(n) || seen.contains(n.asLong())) continue;
                var state = level.getBlockState(n);
                if (conducts(state)) {
                    // Marked on enqueue, so a conductor enters the queue at most once.
                    seen.add(n.asLong());
                    queue.add(n);
                } else if (state.getBlock() instanceof CableDevice device
                        && device.acceptsCable(state, dir.getOpposite())
                        && devices.add(n.asLong())) {
                    out.add(n.asLong());
                    if (state.getBlock() instanceof PrivateNetworkBlock) gated = true;
                }
            }
        }
        long[] devicesArr = new long[out.size()];
        for (int i = 0; i < devicesArr.length; i++) devicesArr[i] = out.get(i);
        long[] cablesArr = new long[sample.size()];
        for (int i = 0; i < cablesArr.length; i++) cablesArr[i] = sample.get(i);
        return new Walk(devicesArr, touches, gated, minAmps, transformer, cablesArr);
    }

    public record Line(boolean touches, int minAmps, boolean transformer, long[] cables) {}

    /**
     * Everything a refresh asks about the line at once, from the cache. {@code minAmps} is 0 when the run has
     * no cable.
     */
    public static Line line(Level level, BlockPos pos) {
        var walk = walkOf(level, pos);
        // The cables array is the cached Walk's own, not a copy, so writing to it changes later
        // answers.
        return new Line(walk.touches(), walk.minAmps() == Integer.MAX_VALUE ? 0 : walk.minAmps(), walk.transformer(), walk.cables());
    }

    /**
     * Blocks the walk passes through: cables, terminals, reactor casings, fixed lamps, transformers, closed
     * breakers and plug actuators that are on.
     */
    private static boolean conducts(BlockState state) {
        // && binds tighter than ||, so each block test carries its own state condition. CLOSED and
        // ON are read only once the block type is known to have them.
        return state.getBlock() instanceof CableBlock || state.getBlock() instanceof TerminalBlock
                || state.getBlock() instanceof ReactorCasingBlock
                // A fixed lamp passes current; a switchable one does not.
                || state.getBlock() instanceof LampBlock lamp && !lamp.design.switchable()
                || state.getBlock() instanceof TransformerBlock
                // A breaker conducts only while closed.
                || state.getBlock() instanceof BreakerBlock
                    && state.getValue(BreakerBlock.CLOSED)
                // A plug actuator conducts only while on.
                || state.getBlock() instanceof ActuatorBlock actuator
                    && actuator.kind == ActuatorBlock.Kind.PLUG
                    && state.getValue(ActuatorBlock.ON);
    }

    /**
     * Every computer within {@link #PROXIMITY} that {@code pos} may share with, plus every computer the cable
     * walk from {@code pos} reaches. Cached; re-derived when a cached computer was removed.
     */
    public static List<LaptopBlockEntity> computersFor(Level level, BlockPos pos) {
        var cache = cache(level);
        List<LaptopBlockEntity> hit = cache == null ? null : cache.computers.get(pos.asLong());
        // A removed block entity makes the cached list stale — re-derive rather than trust it.
        if (hit != null) {
            boolean alive = true;
            for (var c : hit) alive &= !c.isRemoved();
            // The cache holds an immutable copy, and each caller gets a fresh mutable list.
            if (alive) return new ArrayList<>(hit);
        }
        List<LaptopBlockEntity> out = around(level, pos, PROXIMITY, LaptopBlockEntity.class);
        // Keep only computers this position may share with.
        out.removeIf(c -> !sameNetwork(level, pos, c.getBlockPos()));
        walk(level, pos, p -> {
            var be = level.getBlockEntity(p);
            // The contains check keeps a computer found both nearby and along the cable from being
            // listed twice.
            if (be instanceof LaptopBlockEntity c && !out.contains(c)) out.add(c);
        }, any -> {});
        if (cache != null) cache.computers.put(pos.asLong(), List.copyOf(out));
        return out;
    }

    /**
     * The computer serving {@code pos}: a non-server computer is preferred over a server, then the nearest.
     */
    @Nullable
    public static LaptopBlockEntity computerFor(Level level, BlockPos pos) {
        LaptopBlockEntity best = null;
        boolean bestServer = true;
        double bestDist = Double.MAX_VALUE;
        for (var computer : computersFor(level, pos)) {
            boolean server = computer.isServer();
            double dist = computer.getBlockPos().distSqr(pos);
            // && binds tighter than ||: a non-server beats a server at any distance, and within
            // one kind only a strictly nearer one wins. Ties keep the earlier list entry.
            if (best == null || bestServer && !server || server == bestServer && dist < bestDist) {
                best = computer;
                bestServer = server;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * Block entities of {@code type} within {@code r} of {@code pos}, without walking the cube: intersect the loaded
     * chunks by coordinate range, then scan each chunk's block-entity map. Boundary-partial chunks included.
     */
    public static <T extends BlockEntity> List<T> around(Level level, BlockPos pos, int r, Class<T> type) {
        var out = new ArrayList<T>();
        // An arithmetic shift floors toward negative infinity, so negative coordinates map to the
        // right chunk. Example: x = -3 with r = 5 gives (-8)>>4 = -1 to 2>>4 = 0.
        int cx0 = (pos.getX() - r) >> 4, cx1 = (pos.getX() + r) >> 4;
        int cz0 = (pos.getZ() - r) >> 4, cz1 = (pos.getZ() + r) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // Only chunks already present are read, so this never loads one.
                if (!level.hasChunk(cx, cz)) continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (var be : chunk.getBlockEntities().values()) {
                    if (!type.isInstance(be)) continue;
                    BlockPos p = be.getBlockPos();
                    // The same cube test as the scan sweep. Chunks span the full height, so Y has
                    // to be checked here.
                    if (Math.abs(p.getX() - pos.getX()) <= r
                            && Math.abs(p.getY() - pos.getY()) <= r
                            && Math.abs(p.getZ() - pos.getZ()) <= r) out.add(type.cast(be));
                }
            }
        }
        return out;
    }

    private DeviceNet() {}
}
