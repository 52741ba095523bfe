package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.bank.AtmSession;
import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The cash machine: two blocks tall, the lower half holds the {@link AtmEntity}. It draws
 * {@link Config#ATM_WATTS} from its cable network or a power box beside it and is POWERED while
 * fed. A player holding their bank card who uses a powered ATM starts the PIN pad
 * ({@link AtmSession#start}); the menu opens only after the PIN.
 */
public class AtmBlock extends DeviceBlock implements EntityBlock, CableDevice {
    public static final MapCodec<AtmBlock> CODEC = simpleCodec(AtmBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public AtmBlock(Properties properties) {
        super(properties, 0, 0, 0, 16, 16, 16);
        registerDefaultState(defaultBlockState()
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HALF, POWERED);
    }

    /** The lower half, where the entity and the session live, whichever half was hit. */
    public static BlockPos lowerPos(BlockPos pos, BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The upper half needs room above; the screen faces the player.
        if (!context.getLevel().getBlockState(context.getClickedPos().above()).canBeReplaced()) return null;
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    /** Either half going away takes the other one with it. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
            // By now this position holds the new state, so the other half's own onRemove stops here.
            if (level.getBlockState(other).is(this)) level.removeBlock(other, false);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Only the lower half takes a cable; the power is drawn there. */
    @Override
    public boolean acceptsCable(BlockState state, Direction side) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success; the session runs on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockPos lower = lowerPos(pos, state);
        BlockState atm = level.getBlockState(lower);
        if (!(atm.getBlock() instanceof AtmBlock) || !atm.getValue(POWERED)) {
            player.displayClientMessage(Component.translatable("message.laptopmod.atm.no_power"), true);
        } else if (BankCardItem.heldCard(player).isEmpty()) {
            player.displayClientMessage(Component.translatable("message.laptopmod.atm.no_card"), true);
        } else if (player instanceof ServerPlayer sp) {
            AtmSession.start(sp, lower);
        }
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new AtmEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Power is checked on the server only; the type check makes the cast safe.
        if (level.isClientSide || type != ModBlockEntities.ATM.get()) return null;
        return (l, p, s, be) -> AtmEntity.serverTick(l, p, s, (AtmEntity) be);
    }

    /** The lower half's entity: it checks the power once a second. The screen is drawn from it. */
    public static class AtmEntity extends BlockEntity {
        /** -1 makes the first tick, also after a load, check at once. */
        private int timer = -1;

        public AtmEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.ATM.get(), pos, state);
        }

        static void serverTick(Level level, BlockPos pos, BlockState state, AtmEntity atm) {
            if (atm.timer >= 0 && ++atm.timer < 20) return;
            atm.timer = 0;
            int watts = Config.ATM_WATTS.get();
            // A configured draw of 0 means ATMs need no power; otherwise a second's worth is drawn.
            boolean powered = watts <= 0 || GridPower.draw(level, pos, watts, 20) == GridPower.OK;
            if (state.getValue(POWERED) == powered) return;
            // Both halves carry POWERED, so both light up together.
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_ALL);
            BlockState upper = level.getBlockState(pos.above());
            if (upper.is(state.getBlock())) level.setBlock(pos.above(), upper.setValue(POWERED, powered), Block.UPDATE_ALL);
        }
    }
}
