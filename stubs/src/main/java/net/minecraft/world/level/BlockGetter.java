// Stand-in for Minecraft's BlockGetter (net.minecraft.world.level): read access to block states, block entities
// and fluids by position, plus ray clipping against block shapes.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Fixed defaults in this stub; in Minecraft, BlockGetter gets these from LevelHeightAccessor
     * with no fixed values, and each level takes them from its dimension type.
     */
    default int getMinBuildHeight() { return -64; }
    default int getHeight() { return 384; }
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    /** Walks the blocks along the ray and returns the first block (or fluid) shape it hits, else a miss. */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return miss(from, to);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1 - frac(from.x) : frac(from.x));
        double ty = tdy * (sy > 0 ? 1 - frac(from.y) : frac(from.y));
        double tz = tdz * (sz > 0 ? 1 - frac(from.z) : frac(from.z));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // This stub stops after 4096 blocks and reports a miss, where Minecraft walks the ray to
        // its end with no step cap.
        for (int steps = 0; steps < 4096; steps++) {
            pos.set(x, y, z);
            BlockHitResult hit = clipBlock(ctx, pos.immutable());
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; }
            else if (ty < tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        return miss(from, to);
    }

    private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos) {
        BlockState state = getBlockState(pos);
        BlockHitResult best = null;
        VoxelShape shape = ctx.getBlockShape(state, this, pos);
        if (!shape.isEmpty()) best = shape.clip(ctx.getFrom(), ctx.getTo(), pos);
        FluidState fluid = getFluidState(pos);
        if (!fluid.isEmpty() && ctx.canPick(fluid)) {
            BlockHitResult f = Shapes.box(0, 0, 0, 1, fluid.getAmount() / 9.0, 1).clip(ctx.getFrom(), ctx.getTo(), pos);
            if (f != null && (best == null || f.getLocation().distanceToSqr(ctx.getFrom()) < best.getLocation().distanceToSqr(ctx.getFrom()))) best = f;
        }
        return best;
    }

    private static double frac(double v) { return v - Math.floor(v); }

    private static BlockHitResult miss(Vec3 from, Vec3 to) {
        Vec3 d = from.subtract(to);
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        Direction face = ax >= ay && ax >= az ? (d.x >= 0 ? Direction.EAST : Direction.WEST)
                : ay >= az ? (d.y >= 0 ? Direction.UP : Direction.DOWN) : (d.z >= 0 ? Direction.SOUTH : Direction.NORTH);
        return BlockHitResult.miss(to, face, BlockPos.containing(to.x, to.y, to.z));
    }
}
