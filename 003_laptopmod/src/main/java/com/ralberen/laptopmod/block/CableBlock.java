/*
 * Keeps a network cable's six connection flags in its blockstate and builds its outline from those
 * flags plus the cover mask held by its CableBlockEntity. Placement fills in every side, and
 * neighbour updates refresh one side at a time. Shapes are composed once per 12-bit key and cached
 * in the shapes array. Using a block item on a cover plate, mining while aimed at a plate, and
 * pick-block on a plate all find the plate through coverAt. Placement and removal report the old
 * and new state to DeviceNet, and removal first drops any covers still installed.
 */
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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cable of the {@link DeviceNet LAN}. The blockstate records which faces connect to a neighbour
 * ({@link #SIDES}), so its shape is a central core plus one arm per connection, plus a plate for
 * every face its block entity has {@linkplain CableCovers covered}.
 */
public class CableBlock extends Block implements EntityBlock {
    public static final MapCodec<CableBlock> CODEC = simpleCodec(CableBlock::new);

    /**
     * createBlockStateDefinition, connections and getShape look up every Direction in this map, so
     * it must hold all six.
     */
    public static final Map<Direction, BooleanProperty> SIDES = Map.of(
            Direction.NORTH, BlockStateProperties.NORTH,
            Direction.EAST, BlockStateProperties.EAST,
            Direction.SOUTH, BlockStateProperties.SOUTH,
            Direction.WEST, BlockStateProperties.WEST,
            Direction.UP, BlockStateProperties.UP,
            Direction.DOWN, BlockStateProperties.DOWN);

    /**
     * The core is a 2×2×2 cube spanning 7 to 9 sixteenths on each axis, which is the same span as
     * CableCovers.HOLE_MIN and HOLE_MAX.
     */
    private static final VoxelShape CORE = Block.box(7, 7, 7, 9, 9, 9);
    /**
     * getShape also uses this value as the shift that places the cover bits above the six
     * connection bits, so the key layout depends on it being 6.
     */
    private static final int OVERLAP = 6;
    /**
     * Each arm runs from a core face past the block edge by OVERLAP; for example, EAST spans x
     * from 9 to 16 + 6 = 22.
     */
    private static final Map<Direction, VoxelShape> ARMS = Map.of(
            Direction.NORTH, Block.box(7, 7, -OVERLAP, 9, 9, 7),
            Direction.SOUTH, Block.box(7, 7, 9, 9, 9, 16 + OVERLAP),
            Direction.WEST, Block.box(-OVERLAP, 7, 7, 7, 9, 9),
            Direction.EAST, Block.box(9, 7, 7, 16 + OVERLAP, 9, 9),
            Direction.DOWN, Block.box(7, -OVERLAP, 7, 9, 7, 9),
            Direction.UP, Block.box(7, 9, 7, 9, 16 + OVERLAP, 9));

    /** The composed outline for each (connection bits, covered bits) pair, built lazily. */
    private final VoxelShape[] shapes = new VoxelShape[1 << 12];

    /**
     * Every side starts unconnected; getStateForPlacement then works out the real connections from
     * the neighbours.
     */
    public CableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = stateDefinition.any();
        for (BooleanProperty p : SIDES.values())
            state = state.setValue(p, false);
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBlockEntity(pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        for (Direction d : Direction.values())
            builder.add(SIDES.get(d));
    }

    /**
     * Another cable always connects, while a CableDevice decides from the side that faces the
     * cable. For example, with a device to the east, towards is EAST and the device is asked about
     * WEST. Any other block does not connect.
     */
    private static boolean plugsInto(BlockState neighbor, Direction towards) {
        if (neighbor.getBlock() instanceof CableBlock)
            return true;
        return neighbor.getBlock() instanceof CableDevice device && device.acceptsCable(neighbor, towards.getOpposite());
    }

    /**
     * Reads all six neighbours, so a cable placed into an existing network links on every side at
     * once.
     */
    private BlockState connections(LevelReader level, BlockPos pos, BlockState state) {
        for (Direction d : Direction.values()) {
            state = state.setValue(SIDES.get(d), plugsInto(level.getBlockState(pos.relative(d)), d));
        }
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connections(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    /**
     * Only the side whose neighbour changed is recomputed, and the other flags keep their values.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state.setValue(SIDES.get(direction), plugsInto(neighborState, direction));
    }

    /** The 6-bit cover mask of the entity at {@code pos} ({@code 0} if there is no cable entity there). */
    private static int coverMask(BlockGetter level, BlockPos pos) {
        // With no cable entity at pos the mask is 0, so the shape has a core and arms but no
        // plates.
        return level.getBlockEntity(pos) instanceof CableBlockEntity be ? be.coverMask() : 0;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Low 6 bits: connected sides; high 6 bits: covered faces.
        int key = 0;
        // Connection bits take positions 0–5 by 3D data value (DOWN 0, UP 1, NORTH 2, SOUTH 3,
        // WEST 4, EAST 5). Example: NORTH and UP connected with a DOWN cover gives 2 + 4 + (1 <<
        // 6) = 70.
        for (Direction d : Direction.values()) {
            if (state.getValue(SIDES.get(d)))
                key |= 1 << d.get3DDataValue();
        }
        key |= coverMask(level, pos) << OVERLAP;
        // The array has 4096 slots, one for each 12-bit key, and a null slot means that shape has
        // not been built yet.
        VoxelShape shape = shapes[key];
        if (shape == null) {
            shape = CORE;
            for (Direction d : Direction.values()) {
                if ((key & (1 << d.get3DDataValue())) != 0)
                    shape = Shapes.or(shape, ARMS.get(d));
                if ((key & (1 << (d.get3DDataValue() + OVERLAP))) != 0) {
                    // Each plate is a full 16×16 slab one sixteenth thick, so the outline has no
                    // hole where the cable passes through.
                    float[] p = CableCovers.plate(d);
                    shape = Shapes.or(shape, Block.box(p[0], p[1], p[2], p[3], p[4], p[5]));
                }
            }
            shapes[key] = shape;
        }
        return shape;
    }

    /**
     * The cover face the {@code hit} point touches, if any. When the point lies in several plates,
     * one on the axis of {@code hitFace} wins; otherwise the first touched plate in
     * {@link Direction} order is chosen.
     */
    public static @Nullable Direction coverAt(BlockGetter level, BlockPos pos, Vec3 hit, @Nullable Direction hitFace) {
        int mask = coverMask(level, pos);
        if (mask == 0)
            return null;
        // Converts the hit point to block-local sixteenths; for example, a hit at 0.97 along x
        // becomes 15.52, which lies inside the east plate at 15 to 16.
        double x = (hit.x - pos.getX()) * 16;
        double y = (hit.y - pos.getY()) * 16;
        double z = (hit.z - pos.getZ()) * 16;
        // A hit point sits exactly on the surface it struck, so a small tolerance keeps boundary
        // points inside their plate.
        final double e = 0.01;
        Direction found = null;
        for (Direction d : Direction.values()) {
            if (!CableCovers.has(mask, d))
                continue;
            float[] p = CableCovers.plate(d);
            if (x < p[0] - e || x > p[3] + e || y < p[1] - e || y > p[4] + e || z < p[2] - e || z > p[5] + e)
                continue;
            // Where plates overlap at an edge, a plate on the struck face's axis replaces an
            // earlier match; for example, at the east–top edge a hit on the UP face picks UP over
            // EAST.
            if (found == null || d == hitFace || d.getOpposite() == hitFace)
                found = d;
        }
        return found;
    }

    /** The cover face the player is crosshair-pointing at {@code pos}, if any. */
    private static @Nullable Direction targetedCover(Level level, BlockPos pos, Player player) {
        // onDestroyedByPlayer gets no hit result, so the player's own ray is cast again with their
        // interaction range and without hitting fluids. It only counts when that ray lands on this
        // block.
        HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (hit instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK
                && bhr.getBlockPos().equals(pos)) {
            return coverAt(level, pos, bhr.getLocation(), bhr.getDirection());
        }
        return null;
    }

    /** Clicking a cover plate with a block item installs that block's look on the plate. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack,
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // Items that are not blocks, or a position without a cable entity, fall through to the
        // default interaction.
        if (!(stack.getItem() instanceof BlockItem item)
                || !(level.getBlockEntity(pos) instanceof CableBlockEntity be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        Direction face = coverAt(level, pos, hit.getLocation(), hit.getDirection());
        BlockState look = item.getBlock().defaultBlockState();
        if (face == null || !CableBlockEntity.canShow(look))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // When the plate already shows this look, CONSUME ends the interaction with no change and
        // no sound.
        if (look.equals(be.cover(face)))
            return ItemInteractionResult.CONSUME;
        // Only the server changes the cover; setCover sends a block update so clients receive the
        // new look through the entity data.
        if (!level.isClientSide) {
            be.setCover(face, look);
            SoundType sound = look.getSoundType(level, pos, player);
            // The volume and pitch follow the placed block's sound type; for example, volume 1 and
            // pitch 1 give 1.0 and 0.8.
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Mining a cover plate (look straight at the plate) knocks that plate off — drops it and stops the
     * player from mining the cable — rather than the whole cable.
     */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
            boolean willHarvest, FluidState fluid) {
        if (level.getBlockEntity(pos) instanceof CableBlockEntity be && be.coverMask() != 0) {
            // A plate is knocked off only while the crosshair is on it. A cable with covers that
            // is aimed elsewhere falls through and breaks.
            Direction face = targetedCover(level, pos, player);
            if (face != null) {
                if (!level.isClientSide) {
                    BlockState look = be.cover(face);
                    be.setCover(face, null);
                    // Creative players get no drop, but the plate is still removed.
                    if (!player.isCreative() && look != null)
                        Block.popResourceFromFace(level, pos, face, CableCoverItem.withLook(look));
                    if (look != null) {
                        SoundType sound = look.getSoundType(level, pos, player);
                        level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS,
                                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
                    }
                }
                return false;                                   // plate removed — keep the cable
            }
            // Aimed away from every plate: the cable breaks. In creative the covers are stripped
            // first so that onRemove drops nothing.
            if (!level.isClientSide && player.isCreative()) {
                for (Direction d : Direction.values())
                    if (be.hasCover(d))
                        be.setCover(d, null);
            }
        }
        // This path is reached by uncovered cables and by covered cables when no plate is
        // targeted.
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /** Pick-block on a cover yields the cover item stamped with its look. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target,
            LevelReader level, BlockPos pos, Player player) {
        // When the target is not on a cover plate, this falls back to the cable's own item.
        if (target instanceof BlockHitResult bhr && level.getBlockEntity(pos) instanceof CableBlockEntity be) {
            Direction face = coverAt(level, pos, bhr.getLocation(), bhr.getDirection());
            BlockState look = face == null ? null : be.cover(face);
            if (look != null)
                return CableCoverItem.withLook(look);
        }
        return super.getCloneItemStack(state, target, level, pos, player);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // DeviceNet receives the previous and new state whenever a cable is placed.
        DeviceNet.changed(level, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Covers drop only when the block becomes a different block, so connection changes within
        // the cable keep them. A creative break has already stripped them in onDestroyedByPlayer,
        // so nothing drops then.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof CableBlockEntity be) {
            for (Direction d : Direction.values()) {              // don't eat placed-on covers
                BlockState look = be.cover(d);
                if (look != null)
                    Block.popResource(level, pos, CableCoverItem.withLook(look));
            }
        }
        DeviceNet.changed(level, state, newState);
        // The call to super comes last because it removes the block entity, and the covers must be
        // read from that entity before it is gone.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
