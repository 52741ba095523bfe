package com.ralberen.laptopmod.electronics;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A clock source: it toggles its output on its own scheduled ticks.
 *
 * <p>Right-click cycles the {@link #PERIODS period} of the full cycle. While the back
 * input is powered the clock is held and its output stays low.</p>
 */
public class ClockBlock extends FlatLogicBlock {
    /** Full-cycle lengths in ticks (20 = one second). */
    public static final int[] PERIODS = {4, 8, 16, 32, 64};
    /**
     * PERIOD is an index into PERIODS, so its range follows the array length and adding an entry
     * widens the property.
     */
    public static final IntegerProperty PERIOD = IntegerProperty.create("period", 0, PERIODS.length - 1);

    public ClockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default index 1 is an 8-tick cycle: 4 ticks low, then 4 high.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false)
                .setValue(PERIOD, 1));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(ClockBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PERIOD);
    }

    /** Powered from the back, the clock is held low. */
    private static boolean held(Level level, BlockPos pos, BlockState state) {
        return on(level, pos, back(state));
    }

    @Override
    protected BlockState output(BlockState state, Level level, BlockPos pos) {
        // Handled here and in tick() so a hold that started while the pulse was high
        // drops the bit immediately.
        return held(level, pos, state) ? state.setValue(POWERED, false) : state;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, block, from, moving);
        // Restart the pulse chain once the back input is released.
        if (!level.isClientSide && !held(level, pos, state) && !level.getBlockTicks().hasScheduledTick(pos, this)) {
            // Only starts a chain when none is pending, so neighbour updates never stack a second
            // chain or delay a running one.
            level.scheduleTick(pos, this, 2);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A held clock is forced low; otherwise each tick flips the output.
        BlockState next = held(level, pos, state) ? state.setValue(POWERED, false) : state.cycle(POWERED);
        // BlockState instances are shared per property combination, so reference inequality means
        // the state really changed.
        if (next != state) {
            // This flag only syncs clients; the front side is updated separately by updateFront.
            level.setBlock(pos, next, Block.UPDATE_CLIENTS);
            updateFront(level, pos, next);
        }
        // While held no new tick is scheduled and the chain stops, until neighborChanged restarts
        // it. Delay is half the period, e.g. 16 → 8 ticks per half. The shortest period gives 2,
        // and Math.max keeps it at least 1.
        if (!held(level, pos, state)) {
            // Pulse low and high each half the full period.
            level.scheduleTick(pos, this, Math.max(1, PERIODS[state.getValue(PERIOD)] / 2));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // cycle wraps from the last index back to 0, so 64 goes back to 4.
            BlockState next = state.cycle(PERIOD);
            // Flag 3 updates both neighbours and clients.
            level.setBlock(pos, next, 3);
            level.playSound(null, pos, SoundEvents.COMPARATOR_CLICK,
                    SoundSource.BLOCKS, 0.4F, 1.2F);
            // Shows the period in ticks and the rate in Hz, e.g. 8 ticks → 20 / 8 = "2.50";
            // Locale.ROOT keeps the dot as decimal separator.
            player.displayClientMessage(Component.translatable(
                    "message.laptopmod.clock.period", PERIODS[next.getValue(PERIOD)],
                    String.format(Locale.ROOT, "%.2f", 20.0D / PERIODS[next.getValue(PERIOD)])), true);
        }
        // Success on both sides; only the server changes the period.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
