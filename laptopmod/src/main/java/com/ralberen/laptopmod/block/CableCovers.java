package com.ralberen.laptopmod.block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The six covers on a cable, as per-face blocks ({@code null} = uncovered), shipped to the client
 * as {@linkplain net.neoforged.neoforge.client.model.data.ModelProperty model data}. Compared by
 * the contents of {@link #looks}.
 */
public record CableCovers(BlockState[] looks) {
    /** Plate thickness (16ths of a block). */
    public static final float THICKNESS = 1;
    /** The core pillar's face cross-section is 7..9/16, so a plate's hole spans exactly that. */
    public static final float HOLE_MIN = 7, HOLE_MAX = 9;

    /** The block covering {@code face}, or {@code null} if that face is uncovered. */
    public @Nullable BlockState look(Direction face) {
        return looks[face.get3DDataValue()];
    }

    /** Bit set of which faces carry a cover ({@link Direction#get3DDataValue()} bits). */
    public int mask() {
        int mask = 0;
        for (int i = 0; i < 6; i++)
            if (looks[i] != null)
                mask |= 1 << i;
        return mask;
    }

    /** The plate slab for {@code face} as {@code {x0,y0,z0,x1,y1,z1}} in 16ths of a block. */
    public static float[] plate(Direction face) {
        // Positive faces sit at 15..16 and negative faces at 0..1, e.g. EAST gives
        // {15,0,0,16,16,16}.
        float lo = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 16 - THICKNESS : 0;
        float hi = lo + THICKNESS;
        return switch (face.getAxis()) {
            case X -> new float[] { lo, 0, 0, hi, 16, 16 };
            case Y -> new float[] { 0, lo, 0, 16, hi, 16 };
            case Z -> new float[] { 0, 0, lo, 16, 16, hi };
        };
    }

    /**
     * The plate for {@code face} as boxes {@code {x0,y0,z0,x1,y1,z1}} (16ths of a block). Side plates
     * stop short of covered top and bottom plates, and X plates also of covered north and south
     * plates, so no two plates overlap.
     *
     * @param mask which faces carry a cover ({@link Direction#get3DDataValue()} bits)
     * @param hole cut the square hole in the middle where the cable passes through the plate
     */
    public static List<float[]> pieces(Direction face, int mask, boolean hole) {
        float lo = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 16 - THICKNESS : 0;
        float hi = lo + THICKNESS;
        // Face-plane rectangle: a is x for Y/Z plates and z for X plates; b is z for Y plates, else y.
        float a0 = 0, a1 = 16, b0 = 0, b1 = 16;
        // Side plates shrink to clear covered top and bottom plates: NORTH with UP and DOWN
        // covered spans y 1..15.
        if (face.getAxis() != Direction.Axis.Y) {
            if (has(mask, Direction.DOWN)) b0 = THICKNESS;
            if (has(mask, Direction.UP)) b1 = 16 - THICKNESS;
        }
        // X plates also clear north and south plates; Z plates are never trimmed for X, so they
        // own the vertical edges.
        if (face.getAxis() == Direction.Axis.X) {
            if (has(mask, Direction.NORTH)) a0 = THICKNESS;
            if (has(mask, Direction.SOUTH)) a1 = 16 - THICKNESS;
        }
        List<float[]> rects = new ArrayList<>(4);
        // An untrimmed plate splits into bottom 0..16×0..7, top 0..16×9..16, left 0..7×7..9 and
        // right 9..16×7..9.
        if (hole) {
            // Rows below and above the hole, then the strips left and right of it.
            rect(rects, a0, b0, a1, HOLE_MIN);      // row: bottom
            rect(rects, a0, HOLE_MAX, a1, b1);      // row: top
            rect(rects, a0, HOLE_MIN, HOLE_MIN, HOLE_MAX); // middle: left
            rect(rects, HOLE_MAX, HOLE_MIN, a1, HOLE_MAX); // middle: right
        } else {
            rect(rects, a0, b0, a1, b1);
        }
        // Plane coordinates → cable-local boxes, adding the plate's extent along the normal axis.
        List<float[]> boxes = new ArrayList<>(rects.size());
        for (float[] r : rects) {
            // r = {a0, b0, a1, b1}
            float[] c = switch (face.getAxis()) {
                // An X plate's face plane is (z, y), so a and b are swapped into the z and y
                // slots.
                case X -> new float[] { lo, r[1], r[0], hi, r[3], r[2] }; // a=z, b=y
                case Y -> new float[] { r[0], lo, r[1], r[2], hi, r[3] }; // a=x, b=z
                case Z -> new float[] { r[0], r[1], lo, r[2], r[3], hi }; // a=x, b=y
            };
            boxes.add(c);
        }
        return boxes;
    }

    private static void rect(List<float[]> out, float a0, float b0, float a1, float b1) {
        // Empty or inverted rectangles are dropped.
        if (a1 > a0 && b1 > b0)
            out.add(new float[] { a0, b0, a1, b1 });
    }

    public static boolean has(int mask, Direction side) {
        return (mask & (1 << side.get3DDataValue())) != 0;
    }

    @Override
    public boolean equals(Object o) {
        // A record's default equals would compare the array by identity, so contents are compared
        // instead.
        return o instanceof CableCovers other && Arrays.equals(looks, other.looks);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(looks);
    }
}
