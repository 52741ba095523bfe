package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.CableCoverItem;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cable block: a thin core with up to six stubs ({@link #SIDES}) toward things that plug in,
 * namely other cables and {@link CableDevice}s that accept a cable on that side. Cover plates
 * (kept in {@link CableBlockEntity}) can hide a cable face behind another block's look.
 */
public class CableBlock extends Block implements EntityBlock {
    /**
     * Builds only the standard tier, because the one-argument constructor fixes the current limit.
     * codec() covers the other tiers.
     */
    public static final MapCodec<CableBlock> CODEC = simpleCodec(CableBlock::new);

    /** Current limit of the standard cable tier. */
    public static final int STANDARD_AMPS = 16;
    /** Current limit of the heavy cable tier. */
    public static final int HEAVY_AMPS = 63;

    /** This tier's current limit. */
    public final int amps;

    /** Stub property per side. */
    public static final Map<Direction, BooleanProperty> SIDES = Map.of(
            Direction.NORTH, BlockStateProperties.NORTH,
            Direction.EAST, BlockStateProperties.EAST,
            Direction.SOUTH, BlockStateProperties.SOUTH,
            Direction.WEST, BlockStateProperties.WEST,
            Direction.UP, BlockStateProperties.UP,
            Direction.DOWN, BlockStateProperties.DOWN);

    /**
     * Boxes are in 0..16 block pixels. The core is the 2-pixel cube at the centre (7..9 on every
     * axis).
     */
    private static final VoxelShape CORE = Block.box(7, 7, 7, 9, 9, 9);
    /**
     * Each arm runs from a core face out to the block edge. For example, NORTH spans z 0..7 in the
     * core's 7..9 cross band.
     */
    private static final Map<Direction, VoxelShape> ARMS = Map.of(
            Direction.NORTH, Block.box(7, 7, 0, 9, 9, 7),
            Direction.SOUTH, Block.box(7, 7, 9, 9, 9, 16),
            Direction.WEST, Block.box(0, 7, 7, 7, 9, 9),
            Direction.EAST, Block.box(9, 7, 7, 16, 9, 9),
            Direction.DOWN, Block.box(7, 0, 7, 9, 7, 9),
            Direction.UP, Block.box(7, 9, 7, 9, 16, 9));
    /**
     * Shape cache indexed by key: bit d set if the stub on side d is present; bit d+6 set
     * if face d has a cover plate. Shapes are built on first use.
     */
    private final VoxelShape[] shapes = new VoxelShape[1 << (2 * Direction.values().length)];

    public CableBlock(BlockBehaviour.Properties properties) {
        this(properties, STANDARD_AMPS);
    }

    /** Other tiers, e.g. {@code new CableBlock(properties, CableBlock.HEAVY_AMPS)}. */
    public CableBlock(BlockBehaviour.Properties properties, int amps) {
        super(properties);
        this.amps = amps;
        // Every stub starts off. getStateForPlacement then fills them in from the neighbours.
        BlockState state = stateDefinition.any();
        for (BooleanProperty p : SIDES.values()) state = state.setValue(p, false);
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Other tiers get a codec that captures their own amps, so a decoded block keeps its tier.
        // This codec is built anew on each call.
        return amps == STANDARD_AMPS ? CODEC : simpleCodec(p -> new CableBlock(p, amps));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBlockEntity(pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Map.of has no fixed iteration order, so the properties are added in Direction order
        // rather than by walking SIDES.
        for (Direction d : Direction.values()) builder.add(SIDES.get(d));
    }

    /** Does a neighbor grow a stub toward us? Other cables and accepting {@link CableDevice}s. */
    private static boolean plugsInto(BlockState neighbor, Direction towards) {
        // Any cable connects, whatever its tier.
        if (neighbor.getBlock() instanceof CableBlock) return true;
        // towards points from this cable to the neighbour. The device is asked about its own side
        // facing back, which is the opposite direction.
        return neighbor.getBlock() instanceof CableDevice device && device.acceptsCable(neighbor, towards.getOpposite());
    }

    /**
     * Recomputes all six stubs from the current neighbours.
     */
    private BlockState connections(LevelReader level, BlockPos pos, BlockState state) {
        for (Direction d : Direction.values())
            state = state.setValue(SIDES.get(d), plugsInto(level.getBlockState(pos.relative(d)), d));
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connections(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the side whose neighbour changed is re-evaluated. The other stubs keep their
        // values.
        return state.setValue(SIDES.get(direction), plugsInto(neighborState, direction));
    }

    private static int coverMask(BlockGetter level, BlockPos pos) {
        // A missing block entity, or one of another type, counts as no plates.
        return level.getBlockEntity(pos) instanceof CableBlockEntity be ? be.coverMask() : 0;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Key example: stubs on UP (data value 1) and NORTH (2) plus a plate on DOWN (0) give 2 +
        // 4 + (1 << 6) = 70.
        int key = 0;
        for (Direction d : Direction.values()) {
            if (state.getValue(SIDES.get(d))) key |= 1 << d.get3DDataValue();
        }
        key |= coverMask(level, pos) << 6;
        // The cache is per instance, so each tier has its own 4096 (1 << 12) slots. A miss is
        // built once and then stored.
        VoxelShape shape = shapes[key];
        if (shape == null) {
            shape = CORE;
            for (Direction d : Direction.values()) {
                if ((key & (1 << d.get3DDataValue())) != 0) shape = Shapes.or(shape, ARMS.get(d));
                if ((key & (1 << (d.get3DDataValue() + 6))) != 0) {
                    // plate returns minX, minY, minZ, maxX, maxY, maxZ in block pixels, the order
                    // Block.box takes.
                    float[] p = CableCovers.plate(d);
                    shape = Shapes.or(shape, Block.box(p[0], p[1], p[2], p[3], p[4], p[5]));
                }
            }
            shapes[key] = shape;
        }
        return shape;
    }

    // --- Cover plate interactions ---

    /**
     * Which present cover was hit, or null. Resolved from the hit point: inside a plate's
     * box means that face. Tie-break: prefer the plate that is the hit face or its opposite.
     */
    @Nullable
    public static Direction coverAt(BlockGetter level, BlockPos pos, Vec3 hit, @Nullable Direction hitFace) {
        // With no plates nothing can be hit, so the box tests are skipped.
        int mask = coverMask(level, pos);
        if (mask == 0) return null;
        // Plate boxes are in 0..16 block-pixel space.
        double x = (hit.x - pos.getX()) * 16.0, y = (hit.y - pos.getY()) * 16.0, z = (hit.z - pos.getZ()) * 16.0;
        // Inclusive bounds with a little slack: a hit lying exactly on a rim is a tie
        // (disambiguated below), not a miss.
        final double eps = 0.01;
        Direction found = null;
        for (Direction d : Direction.values()) {
            if (!CableCovers.has(mask, d)) continue;
            float[] p = CableCovers.plate(d);
            // Box test against the plate, widened by eps on every side. For example, a hit at
            // pos.x + 0.5 scales to x = 8.
            if (x < p[0] - eps || x > p[3] + eps || y < p[1] - eps || y > p[4] + eps
                    || z < p[2] - eps || z > p[5] + eps) continue;
            // The first plate containing the point is kept, unless a later match is the hit face
            // or its opposite.
            if (found == null || d == hitFace || d.getOpposite() == hitFace) found = d;
        }
        return found;
    }

    /**
     * Which cover does this player's crosshair resolve to? Re-raycasts from the player.
     * Null = aiming at the cable itself.
     */
    @Nullable
    private static Direction targetedCover(Level level, BlockPos pos, Player player) {
        // onDestroyedByPlayer receives no hit result, so the crosshair is cast again. It uses the
        // block interaction range and partial tick 1.0, and ignores fluids.
        HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, false);
        // A hit on any other block means no plate here is targeted.
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK
                && bhr.getBlockPos().equals(pos))
            return coverAt(level, pos, bhr.getLocation(), bhr.getDirection());
        return null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only block items can re-skin a plate. Anything else falls through to the normal
        // interaction.
        if (!(stack.getItem() instanceof BlockItem item) || !(level.getBlockEntity(pos) instanceof CableBlockEntity be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // coverAt returns only faces that already have a plate. So this only re-skins existing
        // plates and never adds one.
        Direction face = coverAt(level, pos, hit.getLocation(), hit.getDirection());
        BlockState look = item.getBlock().defaultBlockState();
        if (face == null || !CableBlockEntity.canShow(look)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (look.equals(be.cover(face))) return ItemInteractionResult.CONSUME;  // same look: no-op, no sound
        // Only the server changes the plate; setCover then syncs it to clients. The null player
        // makes the sound reach everyone nearby, the placer included.
        if (!level.isClientSide) {
            be.setCover(face, look);
            SoundType sound = look.getSoundType(level, pos, player);
            // Volume is scaled to (volume + 1) / 2 and pitch to pitch * 0.8.
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        }
        // SUCCESS on the client, so the hand swings; CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Only a cable with plates needs special breaking. Otherwise the normal path runs.
        if (level.getBlockEntity(pos) instanceof CableBlockEntity be && be.coverMask() != 0) {
            Direction face = targetedCover(level, pos, player);
            if (face != null) {
                // Plate at the crosshair: remove only the plate, keep the cable. Creative
                // discards the plate instead of dropping it.
                if (!level.isClientSide) {
                    BlockState look = be.cover(face);
                    // The look is read before clearing, since the drop and the sound both need it.
                    be.setCover(face, null);
                    if (!player.isCreative() && look != null)
                        Block.popResourceFromFace(level, pos, face, CableCoverItem.withLook(look));
                    if (look != null) {
                        SoundType sound = look.getSoundType(level, pos, player);
                        level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS,
                                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
                    }
                }
                // false reports that the block was not destroyed, so the cable and its other
                // plates stay.
                return false;
            }
            // Creative break of the cable itself: clear plates so onRemove drops nothing.
            if (!level.isClientSide && player.isCreative())
                for (Direction d : Direction.values())
                    if (be.hasCover(d)) be.setCover(d, null);
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level,
                                       BlockPos pos, Player player) {
        if (target instanceof BlockHitResult bhr && level.getBlockEntity(pos) instanceof CableBlockEntity be) {
            // Picking a plate gives a cover item with that look. Picking the cable body falls back
            // to the block's own item.
            Direction face = coverAt(level, pos, bhr.getLocation(), bhr.getDirection());
            BlockState look = face == null ? null : be.cover(face);
            if (look != null) return CableCoverItem.withLook(look);
        }
        return super.getCloneItemStack(state, target, level, pos, player);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        DeviceNet.changed(level, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // When the cable is replaced by another block, remaining plates drop as items.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof CableBlockEntity be) {
            // Drops happen before super.onRemove, which removes the block entity when the block
            // changes.
            for (Direction d : Direction.values()) {
                BlockState look = be.cover(d);
                if (look != null) Block.popResource(level, pos, CableCoverItem.withLook(look));
            }
        }
        DeviceNet.changed(level, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
