/*
 * Splits a cable network with a block that carries an INTERNET flag in its block state, which
 * other code reads through passesInternet. Sneak-use flips the flag, writes the new state,
 * notifies DeviceNet of the change, and plays a click. Plain use counts the devices reachable
 * through each neighbouring cable, sorted by whether that cable is on the facing side, and shows
 * both counts with the flag. All interaction work runs on the server; the client only returns the
 * sided result.
 */
package com.ralberen.laptopmod.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Splits a cable network in two: the cable in front of this block is the public side, the cables
 * on the other sides are the private side. The INTERNET state decides whether the internet passes
 * through; sneak-use toggles it, plain use shows the device counts of both sides.
 */
public class PrivateNetworkBlock extends DeviceBlock implements CableDevice {
    public static final MapCodec<PrivateNetworkBlock> CODEC = simpleCodec(PrivateNetworkBlock::new);
    public static final BooleanProperty INTERNET = BooleanProperty.create("internet");

    public PrivateNetworkBlock(BlockBehaviour.Properties properties) {
        super(properties, 2, 0, 2, 14, 10, 14);
        // New blocks start with the internet passing through.
        registerDefaultState(defaultBlockState().setValue(INTERNET, true));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call keeps the properties DeviceBlock defines, including FACING, which
        // sideDevices reads.
        super.createBlockStateDefinition(builder);
        builder.add(INTERNET);
    }

    /** True when the block at the position is a private network block that lets the internet through. */
    public static boolean passesInternet(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The instanceof check comes first so getValue is never called on a state without
        // INTERNET, which would throw.
        return state.getBlock() instanceof PrivateNetworkBlock && state.getValue(INTERNET);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            boolean internet = state.getValue(INTERNET);
            if (player.isShiftKeyDown()) {
                internet = !internet;
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos, state.setValue(INTERNET, internet), 3);
                DeviceNet.changed(level);
                level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
                        0.5f, internet ? 1.4f : 0.9f);
                player.displayClientMessage(Component.translatable(internet
                        ? "message.laptopmod.private_network.internet_on"
                        : "message.laptopmod.private_network.internet_off"), true);
            } else {
                int[] sides = sideDevices(level, pos);
                player.displayClientMessage(Component.translatable(
                        "message.laptopmod.private_network.status",
                        sides[0], sides[1],
                        Component.translatable(internet
                                ? "message.laptopmod.private_network.internet_yes"
                                : "message.laptopmod.private_network.internet_no")), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Devices on the private side (index 0) and on the public side (index 1).                 */
    private static int[] sideDevices(Level level, BlockPos pos) {
        // The facing direction marks the public side; every other direction is private.
        Direction front = level.getBlockState(pos).getValue(FACING);
        int[] out = new int[2];
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (!(level.getBlockState(n).getBlock() instanceof CableBlock)) continue;
            // A one-element array, because the lambda cannot reassign a local int.
            int[] count = {0};
            // The block's own position is not counted if the walk reaches it.
            DeviceNet.walk(level, n, p -> { if (!p.equals(pos)) count[0]++; }, p -> { });
            // Takes the largest single walk per side instead of summing. Several private cables
            // that reach the same network would otherwise be counted more than once; cables
            // reaching 5 and 3 devices report 5.
            if (d == front) out[1] = Math.max(out[1], count[0]);
            else out[0] = Math.max(out[0], count[0]);
        }
        return out;
    }
}
