/*
 * Defines a cable-connected terminal block that, on a server-side right-click without an item,
 * opens a TerminalMenu bound to the block's position.
 */
package com.ralberen.laptopmod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Terminal: a cable-connected device that opens the
 * {@link com.ralberen.laptopmod.menu.TerminalMenu} for its position on right-click.
 */
public class TerminalBlock extends DeviceBlock implements CableDevice {
    public static final MapCodec<TerminalBlock> CODEC = simpleCodec(TerminalBlock::new);

    public TerminalBlock(Properties p) {
        super(p, 1, 0, 1, 15, 12, 15);
    }

    @Override
    protected MapCodec<? extends net.minecraft.world.level.block.HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The position goes into the open-menu buffer as well as the server menu, so the
            // client side can build its menu for the same block.
            sp.openMenu(
                    new SimpleMenuProvider((id, inv, p) -> new com.ralberen.laptopmod.menu.TerminalMenu(id, inv, pos),
                            Component.translatable("container.laptopmod.terminal")),
                    buf -> buf.writeBlockPos(pos));
        }
        // Reports success on the client and consume on the server, so the click is handled and not
        // passed on.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
