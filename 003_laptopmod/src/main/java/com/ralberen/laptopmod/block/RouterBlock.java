/*
 * Runs a router that stays active only while paid in emeralds. The router's block entity stores
 * the paid time as an absolute game-time deadline in paidUntil. useItemOn pushes that deadline
 * forward on the server and takes the emeralds, and useWithoutItem reports whether the router is
 * active and how many days remain. The entity's active() and daysLeft() compare the deadline with
 * the current game time, and the deadline is written to and read from the entity's NBT so paid
 * time survives a reload.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The public router. It needs fuel: each emerald keeps it active for one in-game day; sneak-use
 * pays with the whole stack.
 */
public class RouterBlock extends DeviceBlock implements EntityBlock, CableDevice {
    public static final MapCodec<RouterBlock> CODEC = simpleCodec(RouterBlock::new);
    /**
     * In this file the range only appears as a number in the active status message.
     */
    public static final int RANGE = 48;
    public static final int TICKS_PER_EMERALD = 24000; //one in-game day

    public RouterBlock(BlockBehaviour.Properties properties) { super(properties, 3, 0, 4, 13, 9, 12); }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new RouterEntity(pos, state); }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any item other than an emerald, or a position without a RouterEntity, falls through to
        // the default block interaction.
        if (!stack.is(Items.EMERALD) || !(level.getBlockEntity(pos) instanceof RouterEntity router)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Payment happens only on the server, so the deadline is moved and the emeralds are taken
        // once, not once per side.
        if (!level.isClientSide) {
            // Sneaking pays with the whole held stack, so a stack of 5 buys 5 × 24000 = 120000
            // ticks.
            int pay = player.isShiftKeyDown() ? stack.getCount() : 1;
            long now = level.getGameTime();
            // Taking the max with now means expired time is not credited. If paidUntil is 1000 and
            // now is 50000, one emerald gives 74000, not 25000. Time still left on the deadline is
            // extended instead.
            router.paidUntil = Math.max(router.paidUntil, now) + (long) pay * TICKS_PER_EMERALD;
            // Marks the entity dirty so the new deadline is saved.
            router.setChanged();
            // Players in instant-build mode get the time without losing emeralds.
            if (!player.getAbilities().instabuild) stack.shrink(pay);
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6f, 1.4f);
            player.displayClientMessage(Component.translatable(
                    "message.laptopmod.router.paid", pay, router.daysLeft()), true);
        }
        // Both sides report success: the client without doing any work, the server after charging.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The status message is built only on the server, where paidUntil holds the value that was
        // paid.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RouterEntity router) {
            player.displayClientMessage(router.active()
                    ? Component.translatable("message.laptopmod.router.active",
                            router.displayName(), router.daysLeft(), RANGE)
                    : Component.translatable("message.laptopmod.router.inactive", router.displayName()), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public static class RouterEntity extends NamedDeviceEntity {
        /**
         * Package-private so RouterBlock writes it directly. It defaults to 0, so a router that
         * was never paid is inactive.
         */
        long paidUntil; //absolute game time

        public RouterEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.ROUTER.get(), pos, state);
        }

        /**
         * With no level there is no game time to compare against, so the router counts as
         * inactive.
         */
        public boolean active() { return level != null && level.getGameTime() < paidUntil; }

        public long daysLeft() {
            if (level == null) return 0;
            long left = paidUntil - level.getGameTime();
            // Ceiling division, so a partial day counts as a whole one. 1 tick left gives 1, 24000
            // gives 1, and 24001 gives 2.
            return left <= 0 ? 0 : (left + TICKS_PER_EMERALD - 1) / TICKS_PER_EMERALD;
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putLong("paidUntil", paidUntil);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // getLong yields 0 for a missing key, so data saved without the field loads as unpaid.
            paidUntil = tag.getLong("paidUntil");
        }
    }
}
