package com.ralberen.laptopmod.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Draws FE for a block from the power boxes on its device network. Nothing is taken unless
 * the boxes together hold the whole amount asked for.
 */
public final class GridPower {

    /** No power boxes are wired. */
    public static final int NONE = 0;
    /** Enough energy: carry on. */
    public static final int OK = 1;
    /** There are boxes and they cannot pay the amount: this one stops. */
    public static final int STARVED = 2;

    private GridPower() {}

    /** Every power box on {@code pos}'s network, including boxes right next to it. */
    public static java.util.List<PowerBoxBlock.PowerBoxEntity> boxes(
            net.minecraft.world.level.Level level, BlockPos pos) {
        return boxes(level, pos, true);
    }

    /** Every power box reached from {@code pos} through the network. With {@code adjacent},
     *  boxes touching {@code pos} on the same network count as well. */
    public static java.util.List<PowerBoxBlock.PowerBoxEntity> boxes(
            net.minecraft.world.level.Level level, BlockPos pos, boolean adjacent) {
        java.util.List<PowerBoxBlock.PowerBoxEntity> boxes = new java.util.ArrayList<>();
        if (adjacent)
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                if (level.getBlockEntity(n) instanceof PowerBoxBlock.PowerBoxEntity box
                        && com.ralberen.laptopmod.block.DeviceNet.sameNetwork(level, pos, n))
                    boxes.add(box);
            }

        com.ralberen.laptopmod.block.DeviceNet.walk(level, pos, p -> {
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(p);
            // The contains check keeps a box that is both a neighbour and on the walk from being
            // listed twice. A doubled box would count twice in stored() and be drained twice.
            if (be instanceof PowerBoxBlock.PowerBoxEntity box && !boxes.contains(box))
                boxes.add(box);
        }, b -> {});
        return boxes;
    }

    /** Draws {@code ticks} ticks' worth of {@code perSecond} FE/s from the boxes on the network,
     *  neighbouring boxes included. */
    public static int draw(net.minecraft.world.level.Level level, BlockPos pos,
            int perSecond, int ticks) {
        return draw(boxes(level, pos), perSecond, ticks);
    }

    /** Like {@link #draw(net.minecraft.world.level.Level, BlockPos, int, int)}, but only from
     *  boxes reached through the network walk, not from boxes merely touching {@code pos}. */
    public static int drawCabled(net.minecraft.world.level.Level level, BlockPos pos,
            int perSecond, int ticks) {
        return draw(boxes(level, pos, false), perSecond, ticks);
    }

    /** The FE that {@code ticks} ticks at {@code perSecond} FE/s come to, capped at
     *  {@link Integer#MAX_VALUE}. */
    public static int need(int perSecond, int ticks) {
        // Multiplied as long so large rates do not overflow. 20 ticks make a second, and the
        // division truncates: 250 FE/s for 3 ticks is 750 / 20 = 37 FE.
        return (int) Math.min(Integer.MAX_VALUE, (long) perSecond * ticks / 20L);
    }

    /** The FE stored in all the boxes together. */
    public static long stored(java.util.List<PowerBoxBlock.PowerBoxEntity> boxes) {
        long have = 0;
        // Summed as long, since many full boxes together can pass Integer.MAX_VALUE.
        for (PowerBoxBlock.PowerBoxEntity box : boxes) have += box.energy.getEnergyStored();
        return have;
    }

    /** What {@link #draw(java.util.List, int, int)} would return, without taking anything. */
    public static int peek(java.util.List<PowerBoxBlock.PowerBoxEntity> boxes,
            int perSecond, int ticks) {
        // No boxes gives NONE even when nothing is needed. With boxes present, a need of 0 is
        // always OK.
        if (boxes.isEmpty()) return NONE;
        return stored(boxes) >= need(perSecond, ticks) ? OK : STARVED;
    }

    /**
     * Takes {@code ticks} ticks' worth of {@code perSecond} FE/s from the boxes, but only when
     * they hold all of it together. Boxes that are not producers are drained first, then the
     * producers, each giving at most what it has.
     */
    public static int draw(java.util.List<PowerBoxBlock.PowerBoxEntity> boxes, int perSecond,
            int ticks) {
        // The check comes before any drain, so a network that is short loses nothing.
        int state = peek(boxes, perSecond, ticks);
        if (state != OK) return state;

        int need = need(perSecond, ticks);
        // Non-producing boxes pay first, producers last.
        java.util.List<PowerBoxBlock.PowerBoxEntity> order = new java.util.ArrayList<>(boxes);
        // false sorts before true, and List.sort is stable, so non-producers come first in their
        // own order. Sorting a copy leaves the caller's list as it was.
        order.sort((a, b) -> Boolean.compare(a.producer(), b.producer()));
        int left = need;
        for (PowerBoxBlock.PowerBoxEntity box : order) {
            // Stops once the need is paid, and the remaining boxes are left untouched.
            if (left <= 0) break;
            int take = Math.min(left, box.energy.getEnergyStored()); // never more than it has
            if (take > 0) {
                box.energy.drain(take);
                // Record the load taken from this box.
                box.noteLoad(take);
            }
            left -= take;
        }
        return OK;
    }
}
