/*
 * Fills the block columns beside a monitor whose screen is wider than one block. FACING and RIGHT
 * alone locate the main MonitorBlock one step to the side. The hitbox is worked out on each query
 * from the main block's overhang, and use and pick-block are handed to the main block. Breaking or
 * removing a wing destroys the main block, whose own onRemove then clears the wing beside it.
 * Without a MonitorBlock at the main position, a wing has no shape and ignores use.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An INVISIBLE wing of a wide monitor: it forwards interactions to the main monitor block
 * ({@link #mainPos}) and contributes only its slice of the hitbox.
 */
public class MonitorWingBlock extends HorizontalDirectionalBlock implements CableDevice {
    public static final MapCodec<MonitorWingBlock> CODEC = simpleCodec(MonitorWingBlock::new);
    /** Which wing this is: true = the right column (relative to the facing). */
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");

    public MonitorWingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // By default a wing faces north and is the left column.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(RIGHT, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RIGHT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn for the wing itself. It only supplies a shape and forwards actions.
        return RenderShape.INVISIBLE;
    }

    /** The main monitor position this wing belongs to. */
    public static BlockPos mainPos(BlockPos pos, BlockState state) {
        Direction f = state.getValue(FACING);
        // A right wing sits on the clockwise side of its main block, so the main block lies one
        // counter-clockwise step away, hence the flipped sign.
        return MonitorBlock.side(pos, f, state.getValue(RIGHT) ? -1 : 1);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BlockState main = level.getBlockState(mainPos(pos, state));
        if (main.getBlock() instanceof MonitorBlock mb) {
            // this column's slice of the screen: the part that overhangs into THIS block
            double o = Math.min(16.0, mb.overhang());
            double h = 12.0;
            boolean right = state.getValue(RIGHT);
            double x1 = right ? 0.0 : 16.0 - o;
            double x2 = right ? o : 16.0;
            return MonitorBlock.rotated(x1, 4.0, 6.5, x2, 4.0 + h, 9.5, state.getValue(FACING));
        }
        // An orphaned wing has an empty shape, so it can be neither targeted nor collided with.
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The hit is moved to the main block's position with the same location and face, so the
        // main handler finds its computer from its own position.
        BlockPos main = mainPos(pos, state);
        BlockState mainState = level.getBlockState(main);
        return mainState.getBlock() instanceof MonitorBlock
            ? mainState.useWithoutItem(level, player, new BlockHitResult(hit.getLocation(), hit.getDirection(), main, hit.isInside()))
            : InteractionResult.PASS;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // Pick-block gives the main monitor's item, and nothing when the wing is orphaned.
        return level.getBlockState(mainPos(pos, state)).getBlock() instanceof MonitorBlock mb
            ? ModItems.monitor(mb.spec) : ItemStack.EMPTY;
    }

    @Override
    public BlockState playerWillDestroy(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, Player player) {
        // breaking ANY part breaks the whole monitor
        BlockPos main = mainPos(pos, state);
        // Only the server breaks the main block, with drops unless the player is in creative mode.
        if (!level.isClientSide && level.getBlockState(main).getBlock() instanceof MonitorBlock) {
            level.destroyBlock(main, !player.isCreative());
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs for any removal that changes the block, such as explosions, and drops the monitor
        // as an item. When a player broke the wing, playerWillDestroy has already removed the main
        // block, so this check finds nothing.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            BlockPos main = mainPos(pos, state);
            if (level.getBlockState(main).getBlock() instanceof MonitorBlock) {
                level.destroyBlock(main, true); // the monitor drops as an item
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
