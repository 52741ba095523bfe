/*
 * Switch, antenna and dish blocks share one class, chosen by Kind, which sets the outline, the
 * power draw and whether open sky is required. On the server the block entity re-evaluates once
 * every 20 ticks. It stays unpowered when it can't run (an unpaid dish or a blocked sky);
 * otherwise it draws power from GridPower. It stores the result in its powered flag and the
 * POWERED block state and notifies DeviceNet when that changes. Emeralds extend the dish
 * subscription, shift-use cycles the setting on the other kinds, and a plain use shows a status
 * line. setting, paidUntil and powered are saved with the entity.
 */
package com.ralberen.laptopmod.netinfra;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.registry.ModNetwork;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Infrastructure devices sharing one block/entity pair: the network switch, the long-range
 * antenna and the satellite dish. Antenna and dish need an open sky; the dish also needs a
 * subscription paid in emeralds.
 */
public class InfraBlock extends DeviceBlock implements EntityBlock, CableDevice, FiberPort {

    public enum Kind {
        // id, power draw in watts, needs open sky, model cuboid: {x0,y0,z0,x1,y1,z1}
        SWITCH ("network_switch", 10, false,  1, 0,  3, 15,  4, 13),
        ANTENNA("long_range_antenna", 25, true, 4, 0,  4, 12, 16, 12),
        DISH   ("satellite_dish", 60, true,    1, 0,  1, 15, 14, 15);

        public final String id;
        /** Power drawn from the grid while running. */
        public final int watts;
        /** Needs open sky above the block. */
        public final boolean needsSky;
        /**
         * The six numbers after needsSky in each constant, read by index 0 to 5 in the block
         * constructor as the outline corners.
         */
        final double[] box;

        Kind(String id, int watts, boolean needsSky, double... b) {
            this.id = id; this.watts = watts; this.needsSky = needsSky; this.box = b;
        }

        /** Whether this kind has a setting the player can cycle; the dish has none. */
        public boolean hasSetting() { return this != DISH; }
    }

    /**
     * Block-state copy of the entity's powered flag, written by serverTick only when the two
     * differ.
     */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    public static final int ANTENNA_RANGE = 256, ANTENNA_MBPS = 500, DISH_MBPS = 150;
    /** Dish latency in milliseconds, and the number of setting values. */
    public static final int DISH_MS = 600, SETTINGS = 16;

    public final Kind kind;

    public InfraBlock(BlockBehaviour.Properties props, Kind kind) {
        super(props, kind.box[0], kind.box[1], kind.box[2], kind.box[3], kind.box[4], kind.box[5]);
        this.kind = kind;
        // defaultBlockState here is the one the superclass registered, extended with POWERED off.
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Each decode builds a block with this instance's kind, since kind is captured by the
        // lambda.
        return simpleCodec(p -> new InfraBlock(p, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(POWERED);
    }

    @Nullable @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InfraEntity(pos, state);
    }

    @Nullable @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                                     BlockEntityType<T> type) {
        // Ticks only on the server, and only for the infra entity type, so the cast to InfraEntity
        // holds.
        return !level.isClientSide && type == ModNetwork.INFRA_BE.get()
                ? (l, p, s, be) -> ((InfraEntity) be).serverTick() : null;
    }

    /** Satellite dish only: an emerald buys one day of subscription; shift-use pays the whole stack. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Everything except an emerald on a dish with its entity present falls through to
        // useWithoutItem.
        if (kind != Kind.DISH || !stack.is(Items.EMERALD)
                || !(level.getBlockEntity(pos) instanceof InfraEntity dish)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            int pay = player.isShiftKeyDown() ? stack.getCount() : 1;
            // Time is added from now if the subscription has lapsed, or from the old end if not.
            // At game time 30000 with paidUntil 10000, three emeralds give 30000 + 72000 = 102000.
            // With paidUntil 50000, one emerald gives 74000.
            dish.paidUntil = Math.max(dish.paidUntil, level.getGameTime()) + pay * 24000L;
            dish.setChanged();
            // Creative-mode players keep their emeralds.
            if (!player.getAbilities().instabuild) stack.shrink(pay);
            level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6f, 1.4f);
            player.displayClientMessage(Component.translatable("message.laptopmod.router.paid", pay, dish.daysLeft()), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Shift-use cycles the setting (switch, antenna); otherwise shows the device status. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only acknowledges the click; the server does the work. A missing entity also
        // ends here.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof InfraEntity e)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (player.isShiftKeyDown() && kind.hasSetting()) {
            // Wraps within 1..16: 5 becomes 6, and 16 becomes 16 % 16 + 1 = 1.
            e.setting = e.setting % SETTINGS + 1;
            e.setChanged();
            DeviceNet.changed(level);
            // Pitch rises with the value, from 0.85 at setting 1 to 1.6 at setting 16.
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5f, 0.8f + 0.05f * e.setting);
            player.displayClientMessage(Component.translatable("message.laptopmod." + kind.id + ".set", e.setting), true);
            return InteractionResult.CONSUME;
        }
        player.displayClientMessage(e.status(), true);
        return InteractionResult.CONSUME;
    }

    public static class InfraEntity extends NamedDeviceEntity {
        /** Setting value 1..16. */
        int setting = 1;
        /** Dish only: the game time at which the subscription runs out. */
        long paidUntil;
        /** Whether the last power draw succeeded. */
        boolean powered;
        /**
         * Starting at -1 makes the first tick evaluate at once; after that the counter runs 0 to
         * 19 between evaluations.
         */
        private int timer = -1;

        public InfraEntity(BlockPos pos, BlockState state) {
            super(ModNetwork.INFRA_BE.get(), pos, state);
        }

        public Kind kind() { return ((InfraBlock) getBlockState().getBlock()).kind; }
        public int setting() { return setting; }
        public boolean powered() { return powered; }
        public boolean paid() { return level != null && level.getGameTime() < paidUntil; }
        /** Powered and, for the dish, paid. */
        public boolean online() { return powered && (kind() != Kind.DISH || paid()); }
        public long daysLeft() {
            if (level == null) return 0;
            long left = paidUntil - level.getGameTime();
            // Whole days are rounded up: 24000 ticks left gives 1, and 24001 gives 2.
            return left <= 0 ? 0 : (left + 24000 - 1) / 24000;
        }
        public boolean seesSky() {
            return level != null && level.canSeeSky(worldPosition.above());
        }

        public void forcePowered(boolean on) { powered = on; }
        /**
         * Out-of-range values are clamped, so 0 becomes 1 and 40 becomes 16.
         */
        public void setSetting(int value) { setting = Math.max(1, Math.min(SETTINGS, value)); setChanged(); }
        public void pay(long ticks) {
            // Same rule as paying with emeralds: extend from the later of the current end and now.
            paidUntil = Math.max(paidUntil, level.getGameTime()) + ticks;
            setChanged();
        }

        void serverTick() {
            // On the first call timer is -1, so the check is skipped. Then timer is 0, and later
            // calls increment it to 1..19 and return, so the evaluation runs once every 20 ticks.
            if (timer >= 0 && ++timer < 20) return;
            timer = 0;

            Kind k = kind();
            boolean wants = k != Kind.DISH || paid();
            boolean sky = !k.needsSky || seesSky();
            // Runs only when wanted, with sky where needed, and the grid delivers the power.
            boolean now = wants && sky && GridPower.draw(level, worldPosition, sky ? k.watts : 0, 20) == 1;

            // Work is done only on a change, so a steady state causes no saves, network notices or
            // block updates.
            if (now != powered) {
                powered = now;
                setChanged();
                DeviceNet.changed(level);
                BlockState s = getBlockState();
                if (s.getValue(InfraBlock.POWERED) != now) {
                    // Flag 2 sends the new state to clients without notifying neighbours.
                    level.setBlock(worldPosition, s.setValue(InfraBlock.POWERED, now), 2);
                }
            }
        }

        /** Status line shown to the player. */
        Component status() {
            Kind k = kind();
            // Checks run in order: sky, then payment, then power, and only a running device shows
            // its kind-specific line.
            if (k.needsSky && !seesSky()) return Component.translatable("message.laptopmod.infra.no_sky", displayName());
            if (k == Kind.DISH && !paid())
                return Component.translatable("message.laptopmod.satellite_dish.unpaid", displayName());
            if (!powered) return Component.translatable("message.laptopmod.infra.no_power", displayName(), k.watts);
            return switch (k) {
                case SWITCH -> Component.translatable("message.laptopmod.network_switch.status",
                        displayName(), setting, Backbone.computersOnCopper(level, worldPosition));
                case ANTENNA -> Component.translatable("message.laptopmod.long_range_antenna.status",
                        displayName(), setting, Backbone.antennaPeers(level, this).size(), ANTENNA_RANGE);
                case DISH -> Component.translatable("message.laptopmod.satellite_dish.status",
                        displayName(), daysLeft(), DISH_MBPS);
            };
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("setting", setting);
            tag.putLong("paidUntil", paidUntil);
            tag.putBoolean("powered", powered);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // A missing or out-of-range setting loads as 1 or is clamped into 1..16. A missing
            // paidUntil or powered reads as 0 or false.
            setting = Math.max(1, Math.min(SETTINGS, tag.contains("setting") ? tag.getInt("setting") : 1));
            paidUntil = tag.getLong("paidUntil");
            powered = tag.getBoolean("powered");
        }
    }
}
