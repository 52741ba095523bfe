package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The charging pad and the charging stand: right-click with a laptop puts it on, right-click with
 * an empty hand takes it off. The {@link ChargerBlockEntity} charges it from the cable network.
 */
public class ChargerBlock extends DeviceBlock implements EntityBlock, CableDevice {
    /**
     * Built from the codec, the block is always a pad.
     */
    public static final MapCodec<ChargerBlock> CODEC = simpleCodec(p -> new ChargerBlock(p, false));
    /** True while the laptop on it is being charged; the stand glows then. */
    public static final BooleanProperty CHARGING = BooleanProperty.create("charging");

    /** The stand charges at STAND_WATTS, the pad at CHARGER_WATTS. */
    public final boolean stand;

    public ChargerBlock(Properties properties, boolean stand) {
        // A flat pad, or a stand that holds the laptop up.
        super(properties, stand ? 2 : 1, 0, stand ? 3 : 2, stand ? 14 : 15, stand ? 6 : 1.5, stand ? 13 : 14);
        this.stand = stand;
        registerDefaultState(defaultBlockState().setValue(CHARGING, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(CHARGING);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChargerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Charging runs on the server only; the type check makes the cast safe.
        if (level.isClientSide || type != ModBlockEntities.CHARGER.get()) return null;
        return (l, p, s, be) -> ChargerBlockEntity.serverTick(l, p, s, (ChargerBlockEntity) be);
    }

    /** A laptop in hand goes onto an empty charger. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only laptops carry a battery; anything else falls through to taking the laptop off.
        if (!(stack.getItem() instanceof ComputerItem item) || item.kind != ComputerKind.LAPTOP
                || !(level.getBlockEntity(pos) instanceof ChargerBlockEntity be) || !be.getLaptop().isEmpty())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            // One laptop, copied before the held stack shrinks.
            be.setLaptop(stack.copyWithCount(1));
            stack.shrink(1);
            level.playSound(null, pos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 0.8f, 1.2f);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Takes the laptop off into the player's inventory. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof ChargerBlockEntity be) || be.getLaptop().isEmpty())
            return InteractionResult.PASS;
        if (!level.isClientSide) {
            ItemStack laptop = be.takeLaptop();
            // A full inventory drops the laptop at the player instead of losing it.
            if (!player.getInventory().add(laptop)) player.drop(laptop, false);
            level.playSound(null, pos, SoundEvents.METAL_BREAK, SoundSource.BLOCKS, 0.6f, 1.3f);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A broken charger drops the laptop on it; a CHARGING change keeps the block and the laptop.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof ChargerBlockEntity be && !be.getLaptop().isEmpty()) {
            Block.popResource(level, pos, be.takeLaptop());
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /** A comparator reads the laptop's battery: 0 with none, 15 when full. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // 50 % gives 7; only a full battery reads 15.
        return level.getBlockEntity(pos) instanceof ChargerBlockEntity be ? be.laptopPercent() * 15 / 100 : 0;
    }
}
