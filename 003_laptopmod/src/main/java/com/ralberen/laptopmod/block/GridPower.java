package com.ralberen.laptopmod.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Energy accounting for devices wired onto the electricity grid. Loads see
 * one pool: every power box they reach. Boxes that are not producers are
 * drained first; producers are drained last.
 */
public final class GridPower {
    public static final int NONE = 0;     // no power box behind this device
    public static final int OK = 1;       // pool covered the draw
    public static final int STARVED = 2;  // boxes found, but together they can't cover the draw; nothing drained

    /** All power boxes this device reaches: directly adjacent ones on the
     *  same network, plus those over the wire net. */
    public static List<PowerBoxBlock.PowerBoxEntity> boxes(Level level, BlockPos pos) {
        return boxes(level, pos, true);
    }

    /** As {@link #boxes}, optionally without the directly adjacent boxes. */
    public static List<PowerBoxBlock.PowerBoxEntity> boxes(Level level, BlockPos pos, boolean adjacent) {
        List<PowerBoxBlock.PowerBoxEntity> found = new ArrayList<>();
        if (adjacent) {
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                if (level.getBlockEntity(n) instanceof PowerBoxBlock.PowerBoxEntity b
                        && DeviceNet.sameNetwork(level, pos, n)) {
                    found.add(b);
                }
            }
        }
        DeviceNet.walk(level, pos, p -> {
            if (level.getBlockEntity(p) instanceof PowerBoxBlock.PowerBoxEntity b
                    && !found.contains(b)) {
                found.add(b);
            }
        }, p -> {});
        return found;
    }

    public static int draw(Level level, BlockPos pos, int perSecond, int ticks) {
        return draw(boxes(level, pos), perSecond, ticks);
    }

    /** Draw only from boxes reached over the wire net, ignoring directly
     *  adjacent ones. Returns {@link #NONE} if no box is reached and
     *  {@link #STARVED} if the reachable boxes can't cover the draw. */
    public static int drawCabled(Level level, BlockPos pos, int perSecond, int ticks) {
        return draw(boxes(level, pos, false), perSecond, ticks);
    }

    public static int draw(List<PowerBoxBlock.PowerBoxEntity> boxes, int perSecond, int ticks) {
        if (boxes.isEmpty()) return NONE;
        // Math.min caps a long product, so perSecond * ticks can't overflow int. Integer division
        // truncates: 20 W over 20 ticks needs 20, but 14 W over 1 tick needs 0, which returns OK
        // and drains nothing.
        int need = (int) Math.min(Integer.MAX_VALUE, (long) perSecond * ticks / 20);
        long have = 0;
        for (PowerBoxBlock.PowerBoxEntity b : boxes) have += b.energy.getEnergyStored();
        // All or nothing: a short pool drains no box at all.
        if (have < need) return STARVED;
        // Non-producers supply the load first, so producers keep their
        // charge as long as the others can cover it.
        List<PowerBoxBlock.PowerBoxEntity> order = new ArrayList<>(boxes);
        // false sorts before true, and List.sort is stable, so boxes keep their found order within
        // each group.
        order.sort((a, b) -> Boolean.compare(a.producer(), b.producer()));
        int left = need;
        for (PowerBoxBlock.PowerBoxEntity b : order) {
            if (left <= 0) break;
            // Never takes more than a box holds. Since the pool covered the need, left reaches
            // zero by the last box.
            int take = Math.min(left, b.energy.getEnergyStored());
            if (take > 0) b.energy.drain(take);
            left -= take;
        }
        return OK;
    }

    private GridPower() {}
}
