/*
 * Describes, for each ComputerKind, where the assembly view places the tray, covers, screws, view
 * centre and part slots, in block pixels. Three shared instances are built once through chained
 * private setters that each return this, and of selects one by kind. Places live in a fixed array
 * indexed by role number, so a role a kind never sets stays null. NaN marks a value left to the
 * layout default: maxH falls back to flatH and levelY falls back to floor.
 */
package com.ralberen.laptopmod.client.assembly;

import com.ralberen.laptopmod.item.ComputerKind;

/**
 * Per-kind layout of the assembly view: tray rectangle, removable covers, screw
 * positions, view centre and each part slot's place, all in block pixels.
 */
final class AssemblyLayout {
    final ComputerKind kind;

    /** Tray rectangle {u0, v0, u1, v1} in pixels. */
    final float[] tray;

    /** Default base height for places that have no base of their own. */
    final float floor;

    /** Wall height in pixels. */
    final float wall;

    /**
     * A part slot: rectangle (u0, v0)-(u1, v1), stacking level, own base height
     * (NaN = floor), occupancy space, height limit (NaN = flatH) and whether the part
     * stands on edge.
     */
    record Place(float u0, float v0, float u1, float v1, int level, float base, int space, float maxH, boolean stand) {
        /**
         * Midpoint in u; laptop role 4 spans 2 to 14, so its centre is 8.
         */
        float cu() {
            return (u0 + u1) / 2;
        }

        float cv() {
            return (v0 + v1) / 2;
        }

        /**
         * Copies the slot, keeping rectangle, level, base and space, and replaces only the height
         * limit and the standing flag.
         */
        Place with(float newMaxH, boolean newStand) {
            return new Place(u0, v0, u1, v1, level, base, space, newMaxH, newStand);
        }
    }

    /**
     * A removable cover: rectangle, height range y0..y1, offset (du, dy, dv), texture
     * name and occupancy space.
     */
    record Cover(float u0, float v0, float u1, float v1, float y0, float y1,
            float du, float dy, float dv, String tex, int space) {}

    /**
     * Indexed by role, so roles 0 to 21 are possible.
     */
    final Place[] places = new Place[22];

    /**
     * Defaults stay in effect unless view replaces them.
     */
    float[] centre = {8, 8, 8};
    /**
     * Extra tray entries of seven numbers each; among these layouts only LAPTOP gets one, set in
     * the static block.
     */
    float[][] moreTrays = new float[0][];
    float half = 0.65f;
    float[][] screws = new float[0][];
    Cover[] covers = new Cover[0];

    private AssemblyLayout(ComputerKind kind, float[] tray, float floor, float wall) {
        this.kind = kind;
        this.tray = tray;
        this.floor = floor;
        this.wall = wall;
    }

    /**
     * Left as NaN unless flat is called, which only LAPTOP does, so desktop and server places
     * without their own limit get NaN from maxH.
     */
    float flatH = Float.NaN; // height limit for places without their own

    /**
     * New places take the floor as their base, space 0 and the flatH limit, all through NaN or
     * zero defaults.
     */
    private AssemblyLayout put(int role, float u0, float v0, float u1, float v1, int level) {
        places[role] = new Place(u0, v0, u1, v1, level, Float.NaN, 0, Float.NaN, false);
        return this;
    }

    /** A place with its own base height, in occupancy space 1. */
    private AssemblyLayout putLid(int role, float u0, float v0, float u1, float v1, float base) {
        // Lids sit at level 0 with an explicit base and space 1.
        places[role] = new Place(u0, v0, u1, v1, 0, base, 1, Float.NaN, false);
        return this;
    }

    /**
     * Must follow the put for the same role, since it reads the existing place and keeps its
     * standing flag.
     */
    private AssemblyLayout high(int role, float h) {
        places[role] = places[role].with(h, places[role].stand());
        return this;
    }

    /**
     * Marks the part as standing on edge and sets its limit in one step.
     */
    private AssemblyLayout stand(int role, float h) {
        places[role] = places[role].with(h, true);
        return this;
    }

    /** Height limit for every place that doesn't set its own. */
    private AssemblyLayout flat(float h) {
        flatH = h;
        return this;
    }

    /**
     * Laptop role 4 has 0.7 of its own and returns it; laptop role 9 has none and returns flatH
     * 0.45; desktop role 1 returns NaN.
     */
    float maxH(Place p) {
        return Float.isNaN(p.maxH) ? flatH : p.maxH;
    }

    /**
     * Replaces the whole array; covers[0] is what screwY reads.
     */
    private AssemblyLayout covers(Cover... c) {
        covers = c;
        return this;
    }

    private AssemblyLayout screws(float[]... s) {
        screws = s;
        return this;
    }

    private AssemblyLayout view(float x, float y, float z, float half) {
        centre = new float[] {x, y, z};
        this.half = half;
        return this;
    }

    static AssemblyLayout of(ComputerKind kind) {
        // The switch covers every kind with no default branch, so a new ComputerKind fails to
        // compile here until it is given a layout.
        return switch (kind) {
            case LAPTOP -> LAPTOP;
            case DESKTOP -> DESKTOP;
            case SERVER -> SERVER;
        };
    }

    /**
     * Built in a field initializer above the static block, so static initialization order
     * guarantees LAPTOP exists when that block changes its moreTrays.
     */
    private static final AssemblyLayout LAPTOP = new AssemblyLayout(
            ComputerKind.LAPTOP, new float[] {1.3f, 1.3f, 14.7f, 12.7f}, 1.15f, 1.25f)
            .covers(
                    new Cover(1, 1, 15, 13, 2.47f, 2.66f, 0, 5f, 15f, "laptop", 0),
                    new Cover(1.1f, 1.6f, 14.9f, 12.9f, 1.08f, 1.24f, 0, 5f, 15f, "lid", 1))
            .screws(
                    new float[] {1.8f, 1.8f}, new float[] {8, 1.8f}, new float[] {14.2f, 1.8f},
                    new float[] {1.8f, 7}, new float[] {14.2f, 7},
                    new float[] {1.8f, 12.2f}, new float[] {8, 12.2f}, new float[] {14.2f, 12.2f})
            .view(8, 1.4f, 7, 0.55f)
            .flat(0.45f)
            .put(4, 2, 1.7f, 14, 4.1f, 0)
            .put(0, 2, 4.6f, 14, 12.3f, 0)
            .put(9, 2.6f, 5.2f, 5.8f, 6.2f, 1)
            .put(10, 2.6f, 6.5f, 5.8f, 7.5f, 1)
            .put(21, 11.4f, 5.2f, 13.4f, 6.2f, 1)
            .put(1, 3, 8.6f, 5.4f, 11, 1)
            .put(11, 6.4f, 8.4f, 9, 11, 1)
            .put(5, 10.2f, 8.4f, 13.4f, 9.1f, 1)
            .put(6, 10.2f, 9.4f, 13.4f, 10.1f, 1)
            .put(7, 10.2f, 10.4f, 13.4f, 11.1f, 1)
            .put(8, 10.2f, 11.4f, 13.4f, 12.1f, 1)
            .putLid(3, 2.2f, 2.4f, 13.8f, 12.2f, 0.1f)
            .high(4, 0.7f)
            .high(0, 0.25f);

    /**
     * Assigned in the static block below instead of inline.
     */
    private static final AssemblyLayout DESKTOP;

    static {
        // Set after construction because there is no chained setter for extra trays.
        LAPTOP.moreTrays = new float[][] {{1.4f, 1.9f, 14.6f, 12.6f, 0.05f, 0.95f, 1f}};

        // The desktop floor is 0 and its wall 9.6, so unbased places rest at 0.3 or 0.65.
        DESKTOP = new AssemblyLayout(
                ComputerKind.DESKTOP, new float[] {2.4f, 0.4f, 13.6f, 14.6f}, 0, 9.6f)
                .covers(new Cover(2.05f, 0.05f, 13.95f, 14.95f, 9.6f, 9.95f, 15f, 3f, 0f, "side", 0))
                .screws(new float[] {2.7f, 1}, new float[] {2.7f, 14}, new float[] {13.3f, 1}, new float[] {13.3f, 14})
                .view(8, 7.5f, 8, 0.6f)
                .put(0, 6, 4.4f, 13.4f, 14, 0)
                .put(1, 7.6f, 10.2f, 10, 12.6f, 1)
                .put(16, 7, 9.6f, 10.6f, 13.2f, 2)
                .put(5, 10.9f, 9.4f, 11.4f, 13.4f, 1)
                .put(6, 11.5f, 9.4f, 12, 13.4f, 1)
                .put(7, 12.1f, 9.4f, 12.6f, 13.4f, 1)
                .put(8, 12.7f, 9.4f, 13.2f, 13.4f, 1)
                .put(14, 6.3f, 8.4f, 9.3f, 9, 1)
                .put(15, 9.6f, 8.4f, 12.6f, 9, 1)
                .put(11, 6.2f, 6.8f, 13.2f, 8.1f, 1)
                .put(12, 6.2f, 5.1f, 13.2f, 6.4f, 1)
                .put(4, 7, 0.8f, 13.4f, 3.8f, 0)
                .put(9, 2.8f, 1, 5.6f, 3.6f, 0).put(10, 2.8f, 4, 5.6f, 6.6f, 0).put(21, 2.8f, 7.2f, 5.6f, 8.6f, 0)
                .stand(11, 4.6f)
                .stand(12, 4.6f)
                .stand(5, 2.2f).stand(6, 2.2f).stand(7, 2.2f).stand(8, 2.2f)
                .high(0, 0.4f)
                .high(16, 6.5f)
                .high(4, 5.5f)
                .high(9, 3f).high(10, 3f);
    }

    /**
     * The server's only cover spans heights -0.02 to 0.3, so screwY returns 0.3 here.
     */
    private static final AssemblyLayout SERVER = new AssemblyLayout(
            ComputerKind.SERVER, new float[] {1.4f, 1.2f, 14.6f, 14.6f}, 6.5f, 1.4f)
            .covers(new Cover(0.9f, 0, 15.1f, 16, -0.02f, 0.3f, 16f, 3f, 0f, "front", 0))
            .screws(
                    new float[] {1.8f, 1.4f}, new float[] {14.2f, 1.4f},
                    new float[] {1.8f, 14.6f}, new float[] {14.2f, 14.6f})
            .view(8, 7.5f, 7, 0.72f)
            .put(9, 1.5f, 1.5f, 4.7f, 3.9f, 0).put(10, 4.9f, 1.5f, 8, 3.9f, 0)
            .put(18, 8.1f, 1.5f, 11.2f, 3.9f, 0).put(19, 11.4f, 1.5f, 14.5f, 3.9f, 0)
            .put(0, 1.5f, 4.3f, 14.5f, 14.5f, 0)
            .put(1, 2.4f, 5, 5.2f, 7.8f, 1).put(16, 2, 4.6f, 5.6f, 8.2f, 2)
            .put(2, 9, 5, 11.8f, 7.8f, 1).put(17, 8.6f, 4.6f, 12.2f, 8.2f, 2)
            .put(5, 5.9f, 4.8f, 6.5f, 8.4f, 1).put(6, 6.7f, 4.8f, 7.3f, 8.4f, 1)
            .put(7, 12.6f, 4.8f, 13.2f, 8.4f, 1).put(8, 13.4f, 4.8f, 14, 8.4f, 1)
            .put(11, 2, 9, 9.4f, 10.9f, 1).put(12, 2, 11.2f, 9.4f, 13.1f, 1)
            .put(4, 10, 9, 14.2f, 11.4f, 1).put(20, 10, 11.7f, 14.2f, 14.1f, 1)
            .put(21, 2, 13.4f, 5, 14.3f, 1)
            .high(0, 0.4f);

    /** Resting height of a place: its base (or the floor), raised for stacked levels. */
    float levelY(Place p) {
        // Laptop role 9 has no base and level 1, giving 1.15 + 0.3 + 0.35 = 1.8; the laptop lid,
        // role 3, gives 0.1 + 0.3 = 0.4. Level 2 gets the same 0.35 lift as level 1.
        float base = Float.isNaN(p.base) ? floor : p.base;
        return base + 0.3f + (p.level >= 1 ? 0.35f : 0f);
    }

    float screwY() {
        // Screws sit at the top of the first cover: 2.66 for the laptop, 9.95 for the desktop and
        // 0.3 for the server.
        return covers[0].y1;
    }

    static final float SLIDE = 13.0f;
}
