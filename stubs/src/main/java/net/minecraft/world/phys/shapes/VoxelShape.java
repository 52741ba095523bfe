// Stand-in for Minecraft's VoxelShape (net.minecraft.world.phys.shapes): a union of boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }
    public boolean isEmpty() { return boxes.isEmpty(); }

    /** Nearest hit of the segment with this shape placed at {@code pos}. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // A zero or near-zero length segment is still tested here, unlike Minecraft, which returns
        // null when its squared length is under 1e-7.
        double best = 2;
        AABB bestBox = null;
        for (AABB b : boxes) {
            AABB m = b.move(pos);
            Optional<Vec3> hit = m.clip(from, to);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(from);
                if (bestBox == null || d < best) { best = d; bestBox = m; }
            }
        }
        if (bestBox == null) return null;
        Vec3 at = bestBox.clip(from, to).get();
        if (bestBox.contains(from)) return new BlockHitResult(from, nearest(from.subtract(to)), pos, true);
        return new BlockHitResult(at, faceOf(bestBox, at), pos, false);
    }

    static Direction nearest(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return v.x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return v.y >= 0 ? Direction.UP : Direction.DOWN;
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    static Direction faceOf(AABB b, Vec3 p) {
        double e = 1e-7;
        if (Math.abs(p.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - b.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
