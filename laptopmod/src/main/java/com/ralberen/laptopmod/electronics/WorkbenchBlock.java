/*
 * Defines a horizontally facing block whose only state is FACING, and whose right-click on the
 * server opens a menu bound to the clicked position. Placement turns FACING toward the placing
 * player; the client side of the click only returns the sided result.
 */
package com.ralberen.laptopmod.electronics;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The circuit workbench. Right-click opens the {@link WorkbenchMenu}, where a truth table is set
 * and etched into a custom IC. The bench itself keeps nothing; the menu holds its slots.
 */
public class WorkbenchBlock extends HorizontalDirectionalBlock {
    /**
     * Built from the one-argument constructor, since the bench carries no settings beyond its
     * properties.
     */
    public static final MapCodec<WorkbenchBlock> CODEC = simpleCodec(WorkbenchBlock::new);

    public WorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the fallback; getStateForPlacement replaces it with the direction back
        // toward the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The working side faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only a server player passes this check, so the menu is opened once, by the server.
        if (player instanceof ServerPlayer sp) {
            // The server menu gets pos from the lambda, and the same position is written into the
            // opening data so the client can build its menu for this bench.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new WorkbenchMenu(id, inv, pos),
                    Component.translatable("container.laptopmod.circuit_workbench")),
                    buf -> buf.writeBlockPos(pos));
        }
        // This gives SUCCESS on the client, which swings the arm, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
