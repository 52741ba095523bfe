package com.ralberen.laptopmod.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where a cable stub meets a device: computes the plug boxes that extend a cable's stub
 * into an adjacent device's shape, in 0..16 block-pixel coordinates of the cable block.
 * The cable core spans 7..9 across the stub axis.
 */
public final class CablePlugs {
    /** Plug cross-section half-width. */
    private static final float R = 1f;
    /**
     * Block centre in pixels. The stub and core band is MID ± 1, i.e. 7..9.
     */
    private static final float MID = 8f;

    /**
     * Plug boxes reaching from the cable at {@code cablePos} into the device on side {@code d},
     * derived from the device's shape. Empty if the neighbor is no device or has no shape.
     */
    public static List<float[]> plug(BlockGetter level, BlockPos cablePos, Direction d) {
        BlockPos npos = cablePos.relative(d);
        BlockState state = level.getBlockState(npos);
        // Only devices get plugs; cables join at the core.
        if (!(state.getBlock() instanceof CableDevice) || state.getBlock() instanceof CableBlock)
            return List.of();
        // An empty collision context gives the shape without reference to any entity.
        VoxelShape shape = state.getShape(level, npos, CollisionContext.empty());
        if (shape.isEmpty()) return List.of();

        Direction.Axis axis = d.getAxis();
        // u and v are the two axes across the stub: Y gives (X, Z), X gives (Y, Z), Z gives (Y,
        // X).
        Direction.Axis uAxis = axis == Direction.Axis.Y ? Direction.Axis.X : Direction.Axis.Y;
        Direction.Axis vAxis = axis == Direction.Axis.Z ? Direction.Axis.X
                : axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.Z;
        // positive means the neighbour lies toward higher coordinates, so its near face is its
        // min.
        boolean positive = d.getAxisDirection() == Direction.AxisDirection.POSITIVE;

        // bestT: depth into the neighbor block, measured from the shared face.
        float bestT = 0, bestU = MID, bestV = MID;
        float bestLen = Float.MAX_VALUE;
        boolean straight = false;
        for (AABB box : shape.toAabbs()) {
            float t0 = depth(box, axis, positive, true), t1 = depth(box, axis, positive, false);
            float u0 = (float) box.min(uAxis) * 16f, u1 = (float) box.max(uAxis) * 16f;
            float v0 = (float) box.min(vAxis) * 16f, v1 = (float) box.max(vAxis) * 16f;
            // A box that reaches the center line: straight stub to it. Nearest entry depth wins.
            if (u0 < 9f && u1 > 7f && v0 < 9f && v1 > 7f) {
                // Strict <, so on equal length the earlier box wins.
                if (t0 < bestLen) {
                    bestLen = t0;
                    bestT = t0;
                    bestU = MID;
                    bestV = MID;
                    straight = true;
                }
                continue;
            }
            // Off the center line: elbow toward the nearest point of the box.
            float tu = clamp(MID, u0 + 1f, u1 - 1f), tv = clamp(MID, v0 + 1f, v1 - 1f);
            // One pixel past the entry face, but no deeper than the box's middle. Example: t0 = 2,
            // t1 = 3 gives min(3, 2.5) = 2.5.
            float tt = Math.min(t0 + 1f, (t0 + t1) / 2f);
            // Manhattan length, so straight candidates (length t0) and elbows compare on one
            // scale.
            float len = tt + Math.abs(tu - MID) + Math.abs(tv - MID);
            if (len < bestLen) {
                bestLen = len;
                bestT = tt;
                bestU = tu;
                bestV = tv;
                straight = false;
            }
        }
        // Reached only when the shape yields no boxes.
        if (bestLen == Float.MAX_VALUE) return List.of();

        List<float[]> out = new ArrayList<>(3);
        if (straight) {
            // Depth 0 means the device touches the shared face, which the cable's own stub already
            // reaches, so no box is needed.
            if (bestT > 0.01f)
                out.add(toCable(axis, uAxis, vAxis, positive, 0f, bestT + 1f, 7f, 9f, 7f, 9f));
            return out;
        }
        // Straight part along the stub axis, plus an elbow per off-center axis.
        out.add(toCable(axis, uAxis, vAxis, positive, 0f, bestT + 1f, 7f, 9f, 7f, 9f));
        // The u elbow sits at depth bestT ± 1 and spans from the centre to bestU, padded 1 pixel
        // each side. Example: bestU = 11 gives u 7..12.
        if (Math.abs(bestU - MID) > 0.01f)
            out.add(toCable(axis, uAxis, vAxis, positive, bestT - 1f, bestT + 1f,
                    Math.min(MID, bestU) - 1f, Math.max(MID, bestU) + 1f, 7f, 9f));
        // The v elbow is centred on bestU, so it joins the end of the u elbow.
        if (Math.abs(bestV - MID) > 0.01f)
            out.add(toCable(axis, uAxis, vAxis, positive, bestT - 1f, bestT + 1f, bestU - 1f, bestU + 1f,
                    Math.min(MID, bestV) - 1f, Math.max(MID, bestV) + 1f));
        return out;
    }

    /** Depth of the near (near=true) or far (near=false) face of a box, 0..16 from the cable side. */
    private static float depth(AABB box, Direction.Axis axis, boolean positive, boolean near) {
        // Example: toward WEST (negative), a box at x 0.75..1.0 gives hi = 16, so near depth = 0
        // and far depth = 4.
        float lo = (float) box.min(axis) * 16f, hi = (float) box.max(axis) * 16f;
        if (positive) return near ? lo : hi;
        return near ? 16f - hi : 16f - lo;
    }

    /** Clamp a value into a band (degenerate bands give their center instead). */
    private static float clamp(float x, float lo, float hi) {
        // A box narrower than 2 pixels inverts the band. Example: u 10..11 gives lo 11 and hi 10,
        // so the result is 10.5.
        if (hi < lo) return (lo + hi) / 2f;
        return Math.max(lo, Math.min(hi, x));
    }

    /** Converts depth (t) and cross-axis (u, v) ranges into a 6-float box in the cable's coordinates. */
    private static float[] toCable(Direction.Axis axis, Direction.Axis uAxis, Direction.Axis vAxis,
                                    boolean positive, float t0, float t1, float u0, float u1,
                                    float v0, float v1) {
        // The neighbour occupies 16..32 on the positive side and -16..0 on the negative side.
        // Example: negative, t 0..3 becomes -3..0.
        float axisLo = positive ? 16f + t0 : -t1, axisHi = positive ? 16f + t1 : -t0;
        float[] lo = new float[3], hi = new float[3];
        set(lo, hi, axis, axisLo, axisHi);
        set(lo, hi, uAxis, u0, u1);
        set(lo, hi, vAxis, v0, v1);
        return new float[]{lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]};
    }

    private static void set(float[] lo, float[] hi, Direction.Axis axis, float from, float to) {
        // Axis ordinals X 0, Y 1, Z 2 match the box's x, y, z slots.
        int i = axis.ordinal();
        // min/max is needed because the negative side maps depth to descending coordinates.
        lo[i] = Math.min(from, to);
        hi[i] = Math.max(from, to);
    }

    private CablePlugs() {}
}
