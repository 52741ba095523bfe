package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.MonitorSpecs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * One cable network query, used by everything that can plug cables in:
 * parts BFS out to {@link #MAX_CABLES} cable blocks and collect edge
 * devices (peripherals + monitors).
 *
 * <p>The walk is seeded from the start block and its direct neighbours.
 */
public final class DeviceNet {

    /**
     * Cube radius in blocks, so the scan covers an 11x11x11 cube centred on the origin.
     */
    public static final int PROXIMITY = 5;
    /**
     * Caps how many conducting blocks are expanded per walk. Anything still queued when the cap is
     * hit is dropped without being visited.
     */
    public static final int MAX_CABLES = 1024;

    // Input bits
    public static final int KEYBOARD = 1;
    public static final int MOUSE = 2;
    public static final int SPEAKER = 4;
    public static final int PRINTER = 8;
    public static final int CABLE = 16; // a cable touches the origin

    /** What a computer can reach: best monitor, input bits, all speakers. */
    public record Scan(@Nullable com.ralberen.laptopmod.item.MonitorSpecs.Monitor monitor,
            int inputs, List<BlockPos> speakers) {
        public static final Scan EMPTY = new Scan(null, 0, List.of());
    }

    /**
     * Merges every device found by one scan. It keeps only the highest-index monitor and ORs input
     * bits together, so finding the same peripheral twice changes nothing but the speaker list.
     */
    private static final class Acc {
        @Nullable MonitorSpecs.Monitor monitor;
        int inputs;
        final List<BlockPos> speakers = new ArrayList<>();

        void add(Level level, BlockPos pos, BlockState state) {
            // A wing is redirected to its main block, so any part of a multi-block monitor counts
            // as that one monitor.
            if (state.getBlock() instanceof MonitorWingBlock) {
                pos = MonitorWingBlock.mainPos(pos, state);
                state = level.getBlockState(pos);
            }
            if (state.getBlock() instanceof MonitorBlock mb) {
                if (monitor == null || mb.spec.index() > monitor.index())
                    monitor = mb.spec;
            } else if (state.getBlock() instanceof PeripheralBlock pb) {
                inputs |= pb.inputBits();
                if (pb.kind == PeripheralBlock.Kind.SPEAKER)
                    speakers.add(pos.immutable());
            }
        }
    }

    /**
     * Edge devices around a computer: proximity cube + (optionally) cable
     * network.
     */
    public static Scan scan(Level level, BlockPos origin, boolean cables) {
        Acc acc = new Acc();
        int r = PROXIMITY;
        // Unloaded positions are skipped so the scan never loads chunks.
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r))) {
            if (!level.isLoaded(p))
                continue;
            BlockState state = level.getBlockState(p);
            if (state.getBlock() instanceof PeripheralBlock || state.getBlock() instanceof MonitorBlock
                    || state.getBlock() instanceof MonitorWingBlock)
                acc.add(level, p, state);
        }
        if (cables) {
            walk(level, origin, p -> {
                BlockState s = level.getBlockState(p);
                if (s.getBlock() instanceof PeripheralBlock || s.getBlock() instanceof MonitorBlock
                        || s.getBlock() instanceof MonitorWingBlock)
                    acc.add(level, p, s);
            }, found -> acc.inputs |= found ? CABLE : 0);
        }
        // The speaker list is copied so the returned Scan never shares the accumulator's list.
        return new Scan(acc.monitor, acc.inputs,
                acc.speakers.isEmpty() ? List.of() : List.copyOf(acc.speakers));
    }

    /**
     * BFS from {@code start} THROUGH cable blocks, yielding every
     * {@link CableDevice} block found on the way. Cable is gated by
     * {@link #MAX_CABLES}.
     * {@code found} fires once with whether any cable is present.
     * Chunks entered must be loaded — unloaded walls stop the walk.
     */
    public static void walk(Level level, BlockPos start,
            Consumer<BlockPos> device, Consumer<Boolean> found) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        Set<Long> devices = new HashSet<>();
        // The start is marked seen first, so it is never reported as its own device.
        seen.add(start.asLong());
        // seed: the start itself if it conducts, plus conducting neighbours
        if (conducts(level.getBlockState(start)))
            queue.add(start);
        for (Direction d : Direction.values()) {
            BlockPos n = start.relative(d);
            if (!level.isLoaded(n))
                continue;
            // Non-conducting neighbours are not marked seen here. A device beside the start is
            // reported only if some cable also reaches it.
            if (conducts(level.getBlockState(n)) && seen.add(n.asLong()))
                queue.add(n);
        }
        // Fires exactly once, before any expansion, and reflects only the start and its six
        // neighbours.
        found.accept(!queue.isEmpty());
        int cables = 0;
        // The count rises once per polled cable, so at most MAX_CABLES cables have their
        // neighbours examined.
        while (!queue.isEmpty() && cables++ < MAX_CABLES) {
            BlockPos cable = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = cable.relative(d);
                // Marking seen before the type check means each position is inspected at most
                // once, whatever it holds.
                if (!level.isLoaded(n) || !seen.add(n.asLong()))
                    continue;
                BlockState s = level.getBlockState(n);
                if (conducts(s)) {
                    queue.add(n);
                } else if (s.getBlock() instanceof CableDevice && devices.add(n.asLong())) {
                    device.accept(n);
                }
            }
        }
    }

    /** Trunks (cables + terminals) conduct the network; devices are endpoints. */
    private static boolean conducts(BlockState state) {
        return state.getBlock() instanceof CableBlock || state.getBlock() instanceof TerminalBlock;
    }

    /**
     * Every computer this block can see: all in the proximity cube
     * PLUS all reachable through cables (BFS).
     */
    public static List<LaptopBlockEntity> computersFor(Level level, BlockPos pos) {
        // Proximity hits come first. Cable hits are appended only if not already present, so each
        // computer appears once.
        List<LaptopBlockEntity> all = around(level, pos, PROXIMITY, LaptopBlockEntity.class);
        walk(level, pos, p -> {
            BlockEntity blockEntity = level.getBlockEntity(p);
            if (blockEntity instanceof LaptopBlockEntity c && !all.contains(c))
                all.add(c);
        }, ignored -> {
        });
        return all;
    }

    /** Nearest computer by the same rules. */
    @Nullable
    public static LaptopBlockEntity computerFor(Level level, BlockPos pos) {
        LaptopBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LaptopBlockEntity c : computersFor(level, pos)) {
            double d = c.getBlockPos().distSqr(pos);
            // Strict less-than keeps the first of equally distant computers. An empty list returns
            // null.
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * Every block entity of a type within a cube — by scanning loaded
     * chunks, not the world.
     */
    public static <T extends BlockEntity> List<T> around(Level level, BlockPos pos, int r, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The shift by 4 floors toward negative infinity, so x = -1 maps to chunk -1. For x = 30
        // and r = 5 this gives chunks 1..2.
        int cx0 = (pos.getX() - r) >> 4, cx1 = (pos.getX() + r) >> 4;
        int cz0 = (pos.getZ() - r) >> 4, cz1 = (pos.getZ() + r) >> 4;
        for (int cx = cx0; cx <= cx1; cx++)
            for (int cz = cz0; cz <= cz1; cz++) {
                if (!level.hasChunk(cx, cz))
                    continue;
                LevelChunk chunk = level.getChunk(cx, cz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!type.isInstance(be))
                        continue;
                    BlockPos p = be.getBlockPos();
                    // Chunks are whole columns, so each axis is rechecked against the cube,
                    // including Y.
                    if (Math.abs(p.getX() - pos.getX()) <= r
                            && Math.abs(p.getY() - pos.getY()) <= r
                            && Math.abs(p.getZ() - pos.getZ()) <= r)
                        out.add(type.cast(be));
                }
            }
        return out;
    }

    private DeviceNet() {}
}
