/*
 * A mountable camera block with a server-side block entity that polls cable power and holds the
 * lens aim. Placement picks a FACE (floor, wall or ceiling) and a horizontal FACING. That pair
 * selects the collision shape from a precomputed table, the lens position and the default tilt.
 * The entity keeps pan and tilt clamped to fixed limits and writes them, with the powered flag,
 * into both saved data and the client update tag. It only pushes a block update when aim is
 * committed or power changes, and clicking the block reports its name and power state to the
 * player.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** 摄像头：可挂地/墙/顶，形状随挂点和朝向变化。 */
public class CameraBlock extends DeviceBlock implements EntityBlock, CableDevice {
    /**
     * The codec is built from the one-argument constructor, so blocks decoded through it always
     * get tier 0.
     */
    public static final MapCodec<CameraBlock> CODEC = simpleCodec(CameraBlock::new);
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    /** 视场角/可视距离。 */
    public static final float FOV = 70f;
    public static final float VIEW_DISTANCE = 64f;
    /** 转头上限：左右各 80°，俯仰在 -30° 到 80° 之间。 */
    public static final float MAX_PAN = 80f;
    public static final float MIN_TILT = -30f;
    public static final float MAX_TILT = 80f;
    /** 待机功耗。 */
    public static final int WATTS = 4;
    /** 各档分辨率：0 = 基础摄像头，之后每档一个方块。 */
    public static final String[] TIER_ID = {"480p", "720p", "1080p"};

    /** 本方块的档位，TIER_ID 的下标。 */
    public final int tier;

    public CameraBlock(BlockBehaviour.Properties props) {
        this(props, 0);
    }

    /**
     * Passes the floor-mounted, north-facing box to the parent and defaults the state to facing
     * north on the floor; the tier is kept as given and is meant to index TIER_ID.
     */
    public CameraBlock(BlockBehaviour.Properties props, int tier) {
        super(props, 5, 0, 2, 11, 10, 12);
        this.tier = tier;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(FACE, AttachFace.FLOOR));
    }

    /** 按挂点（地面/墙面/天花板）与朝向索引的碰撞形状。 */
    private static final VoxelShape[][] SHAPES = {
            rotations(5, 0, 2, 11, 10, 12),   // 地面：朝北的底座
            rotations(5, 4, 2, 11, 10, 16),   // 墙面：靠北墙的长方盒
            rotations(5, 6, 2, 11, 16, 12)    // 天花板：吸顶
    };

    /**
     * Builds the four horizontal variants of one box by rotating it 90° clockwise about the block
     * centre, storing each under its direction's 2D data value (south 0, west 1, north 2, east 3).
     * The input box is the north-facing variant; for example the floor box x 5–11, z 2–12 becomes
     * x 4–14, z 5–11 for east and x 5–11, z 4–14 for south.
     */
    private static VoxelShape[] rotations(double x1, double y1, double z1,
                                          double x2, double y2, double z2) {
        VoxelShape[] out = new VoxelShape[4];
        double ax = x1, az = z1, bx = x2, bz = z2;
        Direction d = Direction.NORTH;
        for (int i = 0; i < 4; i++) {
            out[d.get2DDataValue()] = Block.box(ax, y1, az, bx, y2, bz);
            // 绕中心转 90°
            double nx = 16 - bz, nz = ax, nbx = 16 - az, nbz = bx;
            ax = nx; az = nz; bx = nbx; bz = nbz;
            // Stepping the direction clockwise alongside the box keeps each box paired with the
            // way it now faces, and four steps fill every slot.
            d = d.getClockWise();
        }
        return out;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, FACE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The clicked face points out of the supporting block, so a wall camera faces away from
        // the wall it hangs on.
        Direction hit = ctx.getClickedFace();
        if (hit.getAxis().isHorizontal()) {
            return defaultBlockState()
                    .setValue(FACE, AttachFace.WALL).setValue(FACING, hit);
        }
        // Clicking a block's underside hangs the camera from the ceiling and clicking its top
        // stands it on the floor; either way it faces the player's horizontal look direction.
        AttachFace face = hit == Direction.DOWN ? AttachFace.CEILING : AttachFace.FLOOR;
        return defaultBlockState()
                .setValue(FACE, face).setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext ctx) {
        // The row index is AttachFace's ordinal (floor 0, wall 1, ceiling 2), which matches the
        // order of the SHAPES rows; the column is the same 2D data value that rotations used to
        // fill them.
        return SHAPES[state.getValue(FACE).ordinal()][state.getValue(FACING).get2DDataValue()];
    }

    /** 镜头的世界坐标：方块中心，地面挂件再抬高 0.2。 */
    public static Vec3 lens(BlockState s, BlockPos pos) {
        // For example, a floor camera at (10, 64, 3) looks from (10.5, 64.7, 3.5), while wall and
        // ceiling cameras use the plain centre.
        Vec3 c = Vec3.atCenterOf(pos);
        return s.getValue(FACE) == AttachFace.FLOOR ? c.add(0, 0.2, 0) : c;
    }

    /** 默认俯仰角：天花板 35°，其余 15°。 */
    public static float defaultTilt(BlockState s) {
        return s.getValue(FACE) == AttachFace.CEILING ? 35f : 15f;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CameraEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Ticking runs only on the server and only for the camera entity type, so the cast inside
        // the lambda always matches.
        if (level.isClientSide || type != ModBlockEntities.CAMERA.get()) return null;
        return (l, p, s, be) -> CameraEntity.serverTick((CameraEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server sends the status, as an action-bar overlay (the true argument); the
        // client side still returns success so the hand swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof CameraEntity cam) {
            // 只报名称和供电状态。
            player.displayClientMessage(cam.powered()
                    ? Component.translatable("message.laptopmod.camera_on", cam.displayName(), WATTS)
                    : Component.translatable("message.laptopmod.camera_no_power", cam.displayName()), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Per-block camera state: pan is relative to the block's FACING, tilt stays NaN until first
     * aimed, and powered is refreshed by serverTick.
     */
    public static class CameraEntity extends NamedDeviceEntity implements CameraView {
        private float pan;
        private float tilt = Float.NaN; // NaN = 随挂点的默认俯仰
        private boolean powered;
        /**
         * -1 marks a camera that has never polled, so the first server tick checks power at once
         * instead of waiting a full interval.
         */
        private int timer = -1;

        public CameraEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.CAMERA.get(), pos, state);
        }

        @Override public boolean powered() { return powered; }
        @Override public float pan() { return pan; }
        /**
         * Reads the tier from whichever CameraBlock owns this entity, so blocks of every tier
         * share this one entity class.
         */
        @Override public int tier() { return ((CameraBlock) getBlockState().getBlock()).tier; }

        /** 未设置俯仰时用挂点决定的默认值。 */
        @Override public float tilt() {
            return Float.isNaN(tilt) ? defaultTilt(getBlockState()) : tilt;
        }

        @Override
        public Vec3 eye() { return lens(getBlockState(), worldPosition); }

        @Override
        public float yaw() {
            // toYRot gives south 0, west 90, north 180 and east 270, so an east-facing camera with
            // pan −80 looks along yaw 190.
            return getBlockState().getValue(HorizontalDirectionalBlock.FACING).toYRot() + pan;
        }

        /** 夹紧角度后保存并同步给客户端。 */
        public void aim(float pan, float tilt) {
            // aim(120, −50) stores pan 80 and tilt −30; setting tilt here replaces the NaN default
            // for good.
            this.pan = Mth.clamp(pan, -MAX_PAN, MAX_PAN);
            this.tilt = Mth.clamp(tilt, MIN_TILT, MAX_TILT);
            sync();
        }

        /** 只改内存，不标记保存也不同步。 */
        public void preview(float pan, float tilt) {
            this.pan = Mth.clamp(pan, -MAX_PAN, MAX_PAN);
            this.tilt = Mth.clamp(tilt, MIN_TILT, MAX_TILT);
        }

        private void sync() {
            // setChanged marks the entity for saving; the block update with flag 3 notifies
            // neighbours and clients of the change.
            setChanged();
            if (level != null && !level.isClientSide) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }

        static void serverTick(CameraEntity cam) {
            // After the first poll the timer counts 1 to 19 and returns, so power is checked on
            // every 20th tick. Only a result of exactly 1 from drawCabled, given WATTS and the
            // 20-tick interval, counts as powered.
            if (cam.timer >= 0 && ++cam.timer < 20) return;
            cam.timer = 0;
            boolean now = GridPower.drawCabled(cam.level, cam.worldPosition, WATTS, 20) == 1;
            // Syncing only on a change keeps saves and client updates from firing on every poll.
            if (now != cam.powered) {
                cam.powered = now;
                cam.sync();
            }
        }

        private void write(CompoundTag tag) {
            tag.putFloat("pan", pan);
            // Tilt is left out while it is NaN, so loading restores the mount-based default
            // instead of a fixed number.
            if (!Float.isNaN(tilt)) tag.putFloat("tilt", tilt);
            tag.putBoolean("powered", powered);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            write(tag);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            pan = tag.getFloat("pan");
            // A missing tilt key brings back NaN, so a camera that was never aimed keeps using
            // defaultTilt.
            tilt = tag.contains("tilt") ? tag.getFloat("tilt") : Float.NaN;
            powered = tag.getBoolean("powered");
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // Reuses write so clients receive the same pan, tilt and powered fields that are
            // saved.
            CompoundTag tag = super.getUpdateTag(registries);
            write(tag);
            return tag;
        }
    }
}
