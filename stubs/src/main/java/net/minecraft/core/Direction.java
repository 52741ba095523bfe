// Stand-in for Minecraft's Direction (net.minecraft.core): the six block faces, their axes, planes and data values.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(1, 0, -1, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(2, 3, 2, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(3, 2, 0, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(4, 5, 1, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(5, 4, 3, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    private final int data3d, opposite, data2d;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, Axis axis, AxisDirection axisDirection, int x, int y, int z) {
        this.data3d = data3d;
        this.opposite = opposite;
        this.data2d = data2d;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = new Vec3i(x, y, z);
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Direction getOpposite() { return values()[opposite]; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }

    @Override
    public String getSerializedName() { return getName(); }

    /** Yaw of a horizontal face: south 0, west 90, north 180, east 270. */
    public float toYRot() { return (data2d & 3) * 90; }

    /** Turned a quarter clockwise seen from above (north to east); up and down have none. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public static Direction from3DDataValue(int v) { return values()[Math.abs(v % 6)]; }

    /** The face whose normal is exactly (dx, dy, dz), or null. */
    public static Direction fromDelta(int dx, int dy, int dz) {
        for (Direction d : values())
            if (d.getStepX() == dx && d.getStepY() == dy && d.getStepZ() == dz) return d;
        return null;
    }

    /** By lower-case name ("north"), or null. */
    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }

    @Override
    public String toString() { return getName(); }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }

        @Override
        public String toString() { return name().toLowerCase(Locale.ROOT); }
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
