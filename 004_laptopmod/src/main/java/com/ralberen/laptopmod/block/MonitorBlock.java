package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.MonitorSpecs;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.registry.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A monitor on a stand. Its hitbox is sized from {@link #spec}: the unrotated shape is wide in X and
 * thin in Z, and getShape returns a precomputed VoxelShape per facing.
 *
 * {@link #POWERED} follows the computer found through {@link MonitorLink#computerNear}; it is rechecked
 * on a scheduled tick every {@link #CHECK_TICKS} ticks.
 */
public class MonitorBlock extends HorizontalDirectionalBlock implements CableDevice {
    /**
     * Decoding through this codec always uses the first entry of MonitorSpecs.ALL, so the spec is
     * not carried by the codec.
     */
    public static final MapCodec<MonitorBlock> CODEC = simpleCodec(p -> new MonitorBlock(p, MonitorSpecs.ALL.get(0)));
    /** Whether the screen is on ({@link net.minecraft.world.level.block.state.properties.BlockStateProperties#POWERED}). */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    private static final int CHECK_TICKS = 20;

    public final MonitorSpecs.Monitor spec;
    /**
     * Indexed by Direction.get2DDataValue(), which is 0..3 for the four horizontal facings.
     */
    private final VoxelShape[] shapes = new VoxelShape[4];

    public MonitorBlock(BlockBehaviour.Properties properties, MonitorSpecs.Monitor spec) {
        super(properties);
        this.spec = spec;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
        // unrotated (north) geometry: screen panel clamped to the block, a neck, and a base plate
        double w = spec.widthPx();
        // The panel is clamped to the block's 0..16 range. For example, w = 10 gives 3..13, and w
        // = 24 gives 0..16, with the rest left to the wing columns.
        double x0 = Math.max(0.0, 8.0 - w / 2.0);
        double x1 = Math.min(16.0, 8.0 + w / 2.0);
        // A wide screen is always 12 px tall; otherwise the height is 3/4 of the width, e.g. w =
        // 12 gives 9.
        double h = spec.wide() ? 12.0 : 0.75 * w;
        // half-width of the base plate, scaled with the screen width
        double ear = 6.0 * Math.max(0.75, Math.min(1.5, w / 16.0));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            shapes[d.get2DDataValue()] = Shapes.or(
                rotated(x0, 4.0, 6.5, x1, 4.0 + h, 9.5, d),
                rotated(6.0, 1.0, 7.0, 10.0, 4.0, 9.0, d),
                rotated(Math.max(0.0, 8.0 - ear), 0.0, 4.0, Math.min(16.0, 8.0 + ear), 1.0, 12.0, d));
        }
    }


    /** A box given for the north facing, rotated in quarter turns to {@code facing}. */
    static VoxelShape rotated(double x1, double y1, double z1, double x2, double y2, double z2, Direction facing) {
        // Java's % can be negative, so 4 is added and taken modulo again. With south = 0, west =
        // 1, north = 2, east = 3, this gives north 0, east 1, south 2 and west 3 quarter turns.
        int steps = ((facing.get2DDataValue() - Direction.NORTH.get2DDataValue()) % 4 + 4) % 4;
        double ax = x1, az = z1, bx = x2, bz = z2;
        for (int i = 0; i < steps; i++) {
            // Each turn maps (x, z) to (16 − z, x) about the block centre while keeping min below
            // max. For example, x 0..16, z 6.5..9.5 becomes x 6.5..9.5, z 0..16. All four values
            // must come from the previous turn, hence the temporaries.
            double nax = 16 - bz, nbx = 16 - az, naz = ax, nbz = bx;
            ax = nax; bx = nbx; az = naz; bz = nbz;
        }
        return Block.box(ax, y1, az, bx, y2, bz);
    }

    /** How far the screen overhangs each side of its block, in pixels. */
    public double overhang() {
        // For example, width 24 gives 4 px per side; any width of 16 or less gives 0.
        return Math.max(0.0, (spec.widthPx() - 16.0) / 2.0);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The screen faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same precomputed shape is used whatever the collision context.
        return shapes[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Survival is rechecked only when the block below changes; if support is lost, this block
        // becomes air.
        return direction == Direction.DOWN && !state.canSurvive(level, pos)
            ? Blocks.AIR.defaultBlockState()
            : super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /** The position of a wing column (sign −1 = counter-clockwise side, +1 = clockwise side) of the monitor at {@code main}. */
    public static BlockPos side(BlockPos main, Direction facing, int sign) {
        return main.relative(sign < 0 ? facing.getCounterClockWise() : facing.getClockWise());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This skips state-only changes such as toggling POWERED, which keep the same block.
        // Monitors with no overhang have no wings to clear.
        if (!state.is(newState.getBlock()) && overhang() > 0) {
            Direction f = state.getValue(FACING);
            for (int sign : new int[]{-1, 1}) {
                BlockPos p = side(pos, f, sign);
                // Only wing blocks are removed; any other block beside the monitor is left alone.
                // The wing's own onRemove destroys the main position only while it still holds a
                // MonitorBlock.
                if (level.getBlockState(p).getBlock() instanceof MonitorWingBlock) {
                    level.removeBlock(p, false);
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // A POWERED change from tick() comes back through here with the same block as oldState.
        // Skipping that case keeps exactly one self-rescheduling tick chain per monitor.
        if (!level.isClientSide && !oldState.is(this)) {
            level.scheduleTick(pos, this, 1); // sync POWERED with the current link state right away
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        LaptopBlockEntity computer = MonitorLink.computerNear(level, pos);
        boolean on = isOn(level, pos, computer);
        // The state is written only on a change, so the once-a-second check does not cause block
        // updates when nothing differs.
        if (on != state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, on), Block.UPDATE_ALL);
        }
        // The check always reschedules itself, so it keeps running for as long as the block
        // exists.
        level.scheduleTick(pos, this, CHECK_TICKS);
    }

    /** Lit = the linked device draws power. An ordinary computer needs itself running; a SERVER needs only
     *  SOME server on the same link running. */
    private static boolean isOn(Level level, BlockPos pos, LaptopBlockEntity computer) {
        if (computer == null) return false;
        // For a server, any running SERVER among the computers on this position's net keeps the
        // screen lit, even if the linked one is stopped.
        if (computer.getComputer().getItem() instanceof ComputerItem item && item.kind == ComputerKind.SERVER) {
            for (LaptopBlockEntity c : DeviceNet.computersFor(level, pos)) {
                if (c.getComputer().getItem() instanceof ComputerItem it
                    && it.kind == ComputerKind.SERVER && c.isRunning()) return true;
            }
            return false;
        }
        return computer.isRunning();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        LaptopBlockEntity computer = MonitorLink.computerNear(level, pos);
        if (computer == null) {
            player.displayClientMessage(Component.translatable("message.laptopmod.monitor_no_computer"), true);
        } else if (player instanceof ServerPlayer sp && computer.getComputer().getItem() instanceof ComputerItem item) {
            // a server opens the pool menu instead of the computer's own menu
            if (item.kind == ComputerKind.SERVER) {
                ServerPoolMenu.open(sp, pos);
            } else {
                // The menu is opened for the computer's position, not the monitor's.
                LaptopMenu.open(sp, computer.getBlockPos(), item, true);
            }
        }
        return InteractionResult.CONSUME;
    }

    /** Pick-block gives back this monitor's own item. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        return ModItems.monitor(spec);
    }
}
