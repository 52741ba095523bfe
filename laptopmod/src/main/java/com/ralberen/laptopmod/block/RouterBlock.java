/*
 * A router block that counts as online only while its emerald-bought subscription lasts and it has
 * grid power. Clicking with emeralds extends paidUntil on the RouterEntity and shows the days
 * left, while an empty-hand click shows whether it is unpaid, unpowered or active. On the server
 * the ticker runs serverTick every 20 ticks; it asks GridPower for the configured watts, or 0
 * watts while unpaid, and stores the result in the powered flag. A static event hook forces block
 * use for emerald clicks on routers and dish-kind InfraBlocks, so sneak-clicks still reach
 * useItemOn. paidUntil and powered are saved in the block entity's tag.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.netinfra.FiberPort;
import com.ralberen.laptopmod.netinfra.InfraBlock;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A router. It is active only while its subscription is paid and it has power.
 * <p>
 * The subscription is fed with emeralds (one click = one day, holding shift
 * burns the whole stack).
 * <br><br>
 * 路由器。付了订阅且有电才在线。用绿宝石（每颗一天，潜行整堆）续费。
 */
@EventBusSubscriber(modid = "laptopmod")
public class RouterBlock extends DeviceBlock implements EntityBlock, CableDevice, FiberPort {
    /**
     * Built from the properties-only constructor and handed out by codec().
     */
    public static final MapCodec<RouterBlock> CODEC = simpleCodec(RouterBlock::new);

    /** Range reported in the active status message. */
    public static final int RANGE = 48;

    /** 绿宝石续费：一颗一天 */
    public static final int TICKS_PER_EMERALD = 24000;

    public RouterBlock(BlockBehaviour.Properties properties) {
        super(properties, 3, 0, 4, 13, 9, 12);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RouterEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The ticker exists only on the server and only for the router's own entity type, so the
        // cast in the lambda holds.
        if (level.isClientSide || type != ModBlockEntities.ROUTER.get())
            return null;
        return (l, p, s, be) -> RouterEntity.serverTick((RouterEntity) be);
    }

    /** A sneak-click with an item skips the block's use; emeralds on a router or dish must still reach it to pay the stack. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        var block = event.getLevel().getBlockState(event.getPos()).getBlock();
        // Only clicks with an emerald in hand on a router or a dish-kind InfraBlock are changed;
        // every other click keeps its default handling.
        if (event.getEntity().getItemInHand(event.getHand()).is(Items.EMERALD) && (block instanceof RouterBlock
                || block instanceof InfraBlock infra && infra.kind == InfraBlock.Kind.DISH))
            event.setUseBlock(TriState.TRUE);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item passes to the default interaction, so the status message in
        // useWithoutItem still shows.
        if (!stack.is(Items.EMERALD))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!(level.getBlockEntity(pos) instanceof RouterEntity router))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            // Sneaking pays the whole stack, for example 5 emeralds buy 5 days of 24000 ticks
            // each.
            int pay = player.isShiftKeyDown() ? stack.getCount() : 1;
            // Example: with paidUntil 30000 at time 10000, 2 emeralds give 78000; with an expired
            // paidUntil 5000 they give 58000. The product is computed as a long.
            long now = level.getGameTime();
            // still-paid subscriptions extend from their end, not from now
            router.paidUntil = Math.max(router.paidUntil, now) + pay * (long) TICKS_PER_EMERALD;
            router.setChanged();
            // Creative players keep their emeralds but still get the days.
            if (!player.getAbilities().instabuild)
                stack.shrink(pay);
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6f, 1.4f);
            player.displayClientMessage(Component.translatable("message.laptopmod.router.paid",
                    pay, router.daysLeft()), true);
        }
        // Success is reported on both sides so the client also treats the click as handled.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RouterEntity router) {
            Component msg;
            // Payment is checked before power, so an unpaid router reports inactive even while it
            // has power.
            if (!router.paid())
                msg = Component.translatable("message.laptopmod.router.inactive", router.displayName());
            else if (!router.powered())
                msg = Component.translatable("message.laptopmod.router.no_power",
                        router.displayName(), Config.ROUTER_WATTS.get());
            else
                msg = Component.translatable("message.laptopmod.router.active",
                        router.displayName(), router.daysLeft(), RANGE);
            player.displayClientMessage(msg, true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public static class RouterEntity extends NamedDeviceEntity {
        /** Game time the subscription expires at. */
        long paidUntil;

        /** 上次供电判定的结果 */
        boolean powered;

        /** 供电判定节流计数，-1 = 首 tick */
        private int timer = -1;

        public RouterEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.ROUTER.get(), pos, state);
        }

        /** 在线的条件：付了钱且有电 */
        public boolean active() {
            // powered is the last value serverTick stored, so active can trail a real power change
            // by up to 20 ticks.
            return paid() && powered;
        }

        public boolean paid() {
            // With no level the router counts as unpaid, and a new entity with paidUntil 0 is
            // unpaid too.
            return level != null && level.getGameTime() < paidUntil;
        }

        public boolean powered() {
            return powered;
        }

        /** 服务端：每 20 tick 向电网取一次电，未付费时只取 0 瓦 */
        static void serverTick(RouterEntity router) {
            // A timer of -1 lets the first tick check at once; after that the counter climbs from
            // 0, and the check runs again when it reaches 20.
            if (router.timer >= 0 && ++router.timer < 20)
                return;
            router.timer = 0;
            int watts = Config.ROUTER_WATTS.get();
            // A watt setting of zero or below keeps the router powered without touching the grid;
            // otherwise powered means draw returned 1.
            boolean now = watts <= 0
                    || GridPower.draw(router.level, router.worldPosition, router.paid() ? watts : 0, 20) == 1;
            // The entity is marked changed only when the flag flips, not on every check.
            if (now != router.powered) {
                router.powered = now;
                router.setChanged();
            }
        }

        public long daysLeft() {
            if (level == null)
                return 0;
            long left = paidUntil - level.getGameTime();
            // Rounds up to whole days: 1 tick left shows 1 day, 24000 shows 1, and 24001 shows 2.
            return left <= 0 ? 0 : (left + TICKS_PER_EMERALD - 1) / TICKS_PER_EMERALD;
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putLong("paidUntil", paidUntil);
            tag.putBoolean("powered", powered);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // Missing keys load as 0 and false, so an entity saved without them comes back unpaid
            // and unpowered.
            paidUntil = tag.getLong("paidUntil");
            powered = tag.getBoolean("powered");
        }
    }
}
