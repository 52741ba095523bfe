/*
 * Finds the power boxes that supply an origin block and drains stored energy from them for a
 * wattage held over a tick interval. The one-argument-list draw adds up the energy of every box
 * first and returns STARVED without draining anything if the total falls short, so a request is
 * met in full or not at all. Otherwise it drains boxes one by one, non-producers before producers,
 * until the need is covered. boxes builds that list from boxes on adjacent faces that DeviceNet
 * puts on the same network, then from blocks visited by DeviceNet.walk, skipping duplicates.
 */
package com.ralberen.laptopmod.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class GridPower {
    /**
     * Result codes of draw: NONE when the list is empty, OK when drained, STARVED when stored
     * energy is short.
     */
    public static final int NONE = 0;
    public static final int OK = 1;
    public static final int STARVED = 2;

    public static List<PowerBoxBlock.PowerBoxEntity> boxes(Level level, BlockPos origin) {
        return boxes(level, origin, true);
    }

    /** When {@code withEdges} is false only boxes reached by the network
     *  walk count, not ones that merely sit next to the origin. */
    public static List<PowerBoxBlock.PowerBoxEntity> boxes(
            Level level, BlockPos origin, boolean withEdges) {
        List<PowerBoxBlock.PowerBoxEntity> out = new ArrayList<>();
        if (withEdges) for (Direction d : Direction.values()) {
            BlockPos n = origin.relative(d);
            if (level.getBlockEntity(n) instanceof PowerBoxBlock.PowerBoxEntity box
                    && DeviceNet.sameNetwork(level, origin, n)) out.add(box);
        }
        // Boxes reached over the network walk.
        DeviceNet.walk(level, origin, p -> {
            BlockEntity be = level.getBlockEntity(p);
            // The contains check keeps a box found on an adjacent face from being added again by
            // the walk.
            if (be instanceof PowerBoxBlock.PowerBoxEntity box && !out.contains(box)) {
                out.add(box);
            }
        }, p -> {});
        return out;
    }

    public static int draw(
            Level level, BlockPos origin, int watts, int intervalTicks) {
        return draw(boxes(level, origin), watts, intervalTicks);
    }

    /** Cabled boxes only. */
    public static int drawCabled(
            Level level, BlockPos origin, int watts, int intervalTicks) {
        return draw(boxes(level, origin, false), watts, intervalTicks);
    }

    public static int draw(
            List<PowerBoxBlock.PowerBoxEntity> source, int watts,
            int intervalTicks) {
        if (source.isEmpty()) return NONE;
        // Watts times ticks over 20 ticks per second gives the energy for the interval, e.g. 300 W
        // over 40 ticks needs 300 * 40 / 20 = 600; the long product avoids int overflow and the
        // result is capped at Integer.MAX_VALUE.
        int needed = (int) Math.min(Integer.MAX_VALUE,
                (long) watts * intervalTicks / 20);
        long available = 0;
        for (PowerBoxBlock.PowerBoxEntity b : source) {
            available += b.energy.getEnergyStored();
        }
        if (available < needed) return STARVED;
        // Producers' batteries spend last.
        List<PowerBoxBlock.PowerBoxEntity> order = new ArrayList<>(source);
        // Boolean.compare sorts false first, so non-producer boxes are drained before producers;
        // List.sort is stable, so ties keep their discovery order.
        order.sort((a, b) -> Boolean.compare(a.producer(), b.producer()));
        int left = needed;
        for (PowerBoxBlock.PowerBoxEntity b : order) {
            if (left <= 0) break;
            int take = Math.min(left, b.energy.getEnergyStored());
            if (take > 0) {
                b.energy.drain(take);
                b.noteLoad(take);
            }
            left -= take;
        }
        return OK;
    }

    private GridPower() {}
}
