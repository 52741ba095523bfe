package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A monitor that lights up while a nearby computer is running. Screens wider than one block
 * are flanked by wing blocks, which are removed together with the monitor.
 */
public class MonitorBlock extends HorizontalDirectionalBlock implements CableDevice {
    /**
     * Blocks decoded through this codec always get the first spec in MonitorSpecs.ALL, so that
     * list must not be empty.
     */
    public static final MapCodec<MonitorBlock> CODEC =
            simpleCodec(p -> new MonitorBlock(p, MonitorSpecs.ALL.get(0)));

    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /** Without a nearby computer the monitor re-checks this many times less often. */
    private static final int IDLE_FACTOR = 4;

    public final MonitorSpecs.Monitor spec;

    /** Outline per facing, built in the constructor. */
    private final VoxelShape[] shapes = new VoxelShape[4];

    /**
     * Builds the four outlines once, so the per-facing spec values are fixed for the block's
     * lifetime.
     */
    public MonitorBlock(BlockBehaviour.Properties properties, MonitorSpecs.Monitor spec) {
        super(properties);
        this.spec = spec;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, Boolean.FALSE));

        // The screen is clamped to the block bounds and centred on x 8. For example, a width of 12
        // gives 2..14 and a width of 24 gives 0..16, with the overhang left to the wings. With w 8
        // the foot uses half 6 * 0.75 = 4.5, and with w 32 it uses 6 * 1.5 = 9, clamped to 0..16.
        double w = spec.widthPx();
        double x0 = Math.max(0, 8 - w / 2);
        double x1 = Math.min(16, 8 + w / 2);
        // wide screens have a fixed height, the others are 0.75× their width
        double h = spec.wide() ? 12 : 0.75 * w;
        // the foot grows with the screen but stays inside the block
        double half = 6.0 * Math.max(0.75, Math.min(1.5, w / 16.0));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Indexed by get2DDataValue (0 to 3 for horizontal facings), the same index getShape
            // reads.
            shapes[d.get2DDataValue()] = Shapes.or(
                    rotated(x0, 4, 6.5, x1, 4 + h, 9.5, d),
                // the stand and the foot below the screen
                rotated(6, 1, 7, 10, 4, 9, d),
                rotated(Math.max(0, 8 - half), 0, 4, Math.min(16, 8 + half), 1, 12, d));
        }
    }

    /** Builds a box given for a north-facing block, rotated to the given facing. */
    static VoxelShape rotated(double x1, double y1, double z1, double x2, double y2, double z2, Direction facing) {
        // The turn count is relative to NORTH. It can be negative, e.g. SOUTH gives -2, which the
        // modulo below turns into 2.
        int turns = facing.get2DDataValue() - Direction.NORTH.get2DDataValue();
        // each quarter turn maps (x, z) to (16 - z, x)
        double ax = x1, az = z1, bx = x2, bz = z2;
        for (int i = 0; i < (turns % 4 + 4) % 4; i++) {
            // The new min x comes from the old max z, so each axis keeps min <= max. For example,
            // x 6..10, z 7..9 becomes x 7..9, z 6..10 after one turn.
            double nax = 16 - bz, nbx = 16 - az;
            double naz = ax, nbz = bx;
            ax = nax;
            bx = nbx;
            az = naz;
            bz = nbz;
        }
        return Block.box(ax, y1, az, bx, y2, bz);
    }

    /** How far the screen pokes out to each side. */
    public double overhang() {
        // For example, a width of 24 gives 4 on each side; widths of 16 or less give 0.
        return Math.max(0, (spec.widthPx() - 16) / 2.0);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, POWERED});
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // the screen faces the player placing it
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Needs a sturdy top face on the block below.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below can break the monitor; it then turns into air.
        return direction == Direction.DOWN && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /** The position beside the monitor: counter-clockwise of the facing for a negative sign,
     *  clockwise otherwise. */
    public static BlockPos side(BlockPos main, Direction facing, int sign) {
        return main.relative(sign < 0 ? facing.getCounterClockWise() : facing.getClockWise());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skips state-only changes such as toggling POWERED, so lighting the screen never removes
        // the wings.
        if (!state.is(newState.getBlock()) && overhang() > 0) {
            Direction f = state.getValue(FACING);
            for (int sign : new int[]{-1, 1}) {
                BlockPos p = side(pos, f, sign);
                // Only wing blocks are cleared; anything else beside the monitor stays.
                if (level.getBlockState(p).getBlock() instanceof MonitorWingBlock) {
                    level.removeBlock(p, false);
                }
            }
        }
        DeviceNet.changed(level, state, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void onPlace(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
                           BlockState oldState, boolean movedByPiston) {
        // Server only. The check on oldState stops the tick's own setBlock from starting a second
        // tick chain.
        if (!level.isClientSide && !oldState.is(this)) level.scheduleTick(pos, this, 1);
        DeviceNet.changed(level, oldState, state);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        LaptopBlockEntity computer = MonitorLink.computerNear(level, pos);
        boolean on = isOn(level, pos, computer);
        // Writes only on a real change. Flag 3 notifies neighbours and sends the new state to
        // clients.
        if (on != state.getValue(POWERED)) level.setBlock(pos, state.setValue(POWERED, on), 3);
        int wait = Config.MONITOR_CHECK_TICKS.get();
        // re-check less often while no computer is nearby
        level.scheduleTick(pos, this, computer == null ? wait * IDLE_FACTOR : wait);
    }

    /**
     * A server monitor is lit while any server on its network is awake; any other monitor
     * follows the screen of its own computer.
     */
    private static boolean isOn(net.minecraft.world.level.Level level, BlockPos pos, LaptopBlockEntity computer) {
        // A server monitor checks every server reachable on the network, not just the linked one.
        if (computer == null) return false;
        if (computer.getComputer().getItem() instanceof ComputerItem item
                && item.kind == com.ralberen.laptopmod.item.ComputerKind.SERVER) {
            for (LaptopBlockEntity c : DeviceNet.computersFor(level, pos)) {
                if (c.getComputer().getItem() instanceof ComputerItem it
                        && it.kind == com.ralberen.laptopmod.item.ComputerKind.SERVER
                        && c.isAwake()) return true;
            }
            return false;
        }
        return computer.screenLit();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level,
                                               BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; all work happens on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        LaptopBlockEntity computer = MonitorLink.computerNear(level, pos);
        if (computer == null) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.laptopmod.monitor_no_computer"), true);
        } else if (player instanceof ServerPlayer sp
                && computer.getComputer().getItem() instanceof ComputerItem item) {
            if (item.kind == com.ralberen.laptopmod.item.ComputerKind.SERVER) {
                ServerPoolMenu.open(sp, pos);
                // light the screen right away instead of waiting for the next tick
                if (!state.getValue(POWERED) && isOn(level, pos, computer)) {
                    level.setBlock(pos, state.setValue(POWERED, Boolean.TRUE), 3);
                }
            } else {
                // opens the menu of the linked computer
                LaptopMenu.open(sp, computer.getBlockPos(), item, true);
            }
        }
        // CONSUME is returned on the server on every path, including when no computer is found.
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // The picked item carries this block's own spec.
        return ModItems.monitor(spec);
    }
}
