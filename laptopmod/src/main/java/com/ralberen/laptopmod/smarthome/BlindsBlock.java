/*
 * Provides a panel block with FACING, OPEN and POWERED states, whose shape switches between a flat
 * panel and a strip rolled to the top. set walks breadth-first over same-facing blinds joined
 * above, below or sideways in the panel's plane, and gives every one of them the same OPEN value.
 * Both a click and a change in redstone signal go through set: the click toggles using the clicked
 * panel's state, and a redstone edge tracked in POWERED sets OPEN to the signal. Placement copies
 * OPEN from an adjacent same-facing blind so a new panel matches its group.
 */
package com.ralberen.laptopmod.smarthome;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Blinds: a panel hangs flat when closed and rolls up to its top edge when open. Toggling
 * one, by hand or by redstone, opens or closes every connected panel with the same facing.
 */
public class BlindsBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<BlindsBlock> CODEC = simpleCodec(BlindsBlock::new);
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * Records the last redstone level seen, so neighborChanged acts only on edges.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** The most panels a single toggle will reach. */
    public static final int MAX_PANEL = 64;

    /** Per-facing shapes, indexed by Direction.get2DDataValue: closed, and rolled up at the top. */
    private static final VoxelShape[] CLOSED = rotations(0, 0, 13, 16, 16, 16);
    /**
     * North-oriented boxes: closed is a full-height slab 3 units deep, and rolled is the top 3
     * units, 4 deep.
     */
    private static final VoxelShape[] ROLLED = rotations(0, 13, 12, 16, 16, 16);

    public BlindsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(OPEN, false).setValue(POWERED, false));
    }

    /** Rotate a north-oriented box to all four facings. */
    private static VoxelShape[] rotations(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Each step turns (x, z) into (16 − z, x), a quarter turn about the block centre. For
        // example, CLOSED's north box x 0–16, z 13–16 becomes x 0–3, z 0–16, which is stored under
        // EAST.
        VoxelShape[] out = new VoxelShape[4];
        double ax = x1, az = z1, bx = x2, bz = z2;
        Direction d = Direction.NORTH;
        for (int i = 0; i < 4; i++) {
            out[d.get2DDataValue()] = Block.box(ax, y1, az, bx, y2, bz);
            // The new minimum comes from the old maximum and vice versa, so each box keeps min ≤
            // max after the turn.
            double nax = 16 - bz, nbx = 16 - az, naz = ax, nbz = bx;
            ax = nax; bx = nbx; az = naz; bz = nbz;
            d = d.getClockWise();
        }
        return out;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, POWERED);
    }

    /**
     * Faces the clicked side, or toward the player when placed on a top or bottom face, and
     * takes the open state of an adjacent blind with the same facing.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clicked = context.getClickedFace();
        Direction facing = clicked.getAxis().isHorizontal()
                ? clicked : context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState()
                .setValue(FACING, facing)
                .setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
        // All six neighbours are checked, including front and back, and the first match in
        // Direction.values() order decides OPEN.
        for (Direction d : Direction.values()) {
            BlockState n = context.getLevel().getBlockState(context.getClickedPos().relative(d));
            if (n.is(this) && n.getValue(FACING) == facing) {
                return state.setValue(OPEN, n.getValue(OPEN));
            }
        }
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Indexed by the same 2D data value that rotations used to store each shape.
        return (state.getValue(OPEN) ? ROLLED : CLOSED)[state.getValue(FACING).get2DDataValue()];
    }

    /** Blinds share the actuators' block entity. */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ActuatorBlock.ActuatorEntity(pos, state);
    }

    /** Open or close every connected, same-facing panel, up to {@link #MAX_PANEL} of them. */
    public static boolean set(Level level, BlockPos pos, boolean open) {
        BlockState start = level.getBlockState(pos);
        // Any blind returns true, even when no panel changed.
        if (!(start.getBlock() instanceof BlindsBlock)) return false;
        Direction facing = start.getValue(FACING);
        // breadth-first walk over the connected panels
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(pos.immutable());
        seen.add(pos.immutable());
        boolean changed = false;
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            BlockState s = level.getBlockState(p);
            // Only panels in the wrong state are written, and any write makes changed true, which
            // triggers the single sound.
            if (s.getValue(OPEN) != open) {
                level.setBlock(p, s.setValue(OPEN, open), 3);
                changed = true;
            }
            // Only up, down and the two sideways directions count as connections, so blinds
            // directly in front or behind are never joined.
            for (Direction d : new Direction[]{Direction.UP, Direction.DOWN,
                    facing.getClockWise(), facing.getCounterClockWise()}) {
                BlockPos n = p.relative(d);
                // Once 64 positions are seen, nothing more is queued, so at most 64 panels, the
                // start included, are touched.
                if (seen.size() >= MAX_PANEL || seen.contains(n)) continue;
                BlockState ns = level.getBlockState(n);
                if (ns.getBlock() instanceof BlindsBlock && ns.getValue(FACING) == facing) {
                    seen.add(n);
                    queue.add(n);
                }
            }
        }
        if (changed) {
            level.playSound(null, pos, open ? SoundEvents.CHAIN_PLACE : SoundEvents.CHAIN_BREAK,
                    SoundSource.BLOCKS, 0.8f, open ? 0.7f : 0.6f);
        }
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The clicked panel's state decides the new value for the whole group, even if the group
        // was mixed.
        if (!level.isClientSide) set(level, pos, !state.getValue(OPEN));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A redstone signal opens the blinds; losing it closes them. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from,
                                   boolean moving) {
        if (level.isClientSide) return;
        boolean powered = level.hasNeighborSignal(pos);
        if (powered == state.getValue(POWERED)) return;
        // Flag 2 stores the edge without neighbour notification. Only this panel's POWERED
        // changes, though set opens or closes the whole group.
        level.setBlock(pos, state.setValue(POWERED, powered), 2);
        set(level, pos, powered);
    }

}
