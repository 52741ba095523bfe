package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.assembly.AssemblySession;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A placed computer: the laptop, and through {@link TowerBlock} the desktop and server cases. The
 * computer item lives in its {@link LaptopBlockEntity}; right-click opens it, breaking the block
 * hands it back. A running computer powers redstone and a comparator reads how full its disk is.
 */
public class LaptopBlock extends DeviceBlock implements EntityBlock {
    /**
     * Built from the codec, the block gets the laptop's box.
     */
    public static final MapCodec<LaptopBlock> CODEC = simpleCodec(p -> new LaptopBlock(p, 1, 0, 3, 15, 12, 15));

    /** The box is given in pixels for a NORTH facing, as for every {@link DeviceBlock}. */
    public LaptopBlock(Properties properties, double x1, double y1, double z1, double x2, double y2, double z2) {
        super(properties, x1, y1, z1, x2, y2, z2);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaptopBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Laptops and towers share the entity class but not the type, so the entity is checked
        // instead of the type. The client only moves the lid.
        if (level.isClientSide) return (l, p, s, be) -> {
            if (be instanceof LaptopBlockEntity c) LaptopBlockEntity.clientTick(l, p, s, c);
        };
        return (l, p, s, be) -> {
            if (be instanceof LaptopBlockEntity c) LaptopBlockEntity.serverTick(l, p, s, c);
        };
    }

    /** Opens the computer's screen, unless someone has its case open with a screwdriver. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success; the menu is opened on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof LaptopBlockEntity be)) return InteractionResult.PASS;
        if (AssemblySession.busy(pos)) {
            player.displayClientMessage(Component.translatable("message.laptopmod.assembly.busy"), true);
        } else if (player instanceof ServerPlayer sp && be.getComputer().getItem() instanceof ComputerItem item) {
            LaptopMenu.open(sp, pos, item);
        }
        return InteractionResult.CONSUME;
    }

    /** Breaking the block hands the computer back as an item, files and parts included. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only when the block itself goes away; takeComputer gives the stack out once, so no
        // second drop can follow.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof LaptopBlockEntity be) {
            Block.popResource(level, pos, be.takeComputer());
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    // --- redstone ---

    /** A running computer gives full power on every side. */
    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return level.getBlockEntity(pos) instanceof LaptopBlockEntity be && be.runningForRedstone() ? 15 : 0;
    }

    /** A comparator reads the disk fill: 0 empty, 1..15 by use. */
    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof LaptopBlockEntity be ? be.fillSignal() : 0;
    }
}
