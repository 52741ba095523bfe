/*
 * Puts a powered firewall device on the cable network and lets other code ask how strongly a
 * network node is protected. The block carries a POWERED state property. Its block entity keeps
 * the mode (1 or 2), the last known power flag and a count of blocked routes. The server ticker
 * asks GridPower for power every 20 ticks and mirrors the result into the block state. The static
 * guard method walks DeviceNet from a node and reports the best powered mode it finds, and defence
 * turns that mode into a rating.
 */
package com.ralberen.laptopmod.security;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.registry.ModSecurity;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
 * The hardware firewall: a powered cable peripheral that guards the devices it reaches over
 * {@link DeviceNet#walk}. Shift-right-click swaps between standard (mode 1) and strict
 * (mode 2); a plain right-click shows its status.
 */
public class FirewallBlock extends DeviceBlock implements EntityBlock, CableDevice {

    public static final BooleanProperty POWERED = BooleanProperty.create("powered");

    /** Watts drawn while in circuit; an unpowered firewall offers no protection. */
    public static final int WATTS = 15;
    /** Defence ratings of the standard and strict modes. */
    public static final int STANDARD_DEFENCE = 3;
    public static final int STRICT_DEFENCE = 5;

    public FirewallBlock(BlockBehaviour.Properties props) {
        super(props, 1, 0, 3, 15, 5, 13);
        // POWERED starts false, so a newly placed firewall shows as unpowered until its first
        // server poll confirms grid power.
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(FirewallBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        // The parent's properties are added first and kept; POWERED must be in the definition
        // before the constructor's setValue on the default state can work.
        b.add(POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FirewallEntity(pos, state);
    }

    /** Server-side power poll once every 20 ticks. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null stops all client-side ticking, and the type check is what makes the cast
        // in the lambda hold.
        if (level.isClientSide || type != ModSecurity.FIREWALL_BE.get()) return null;
        return (l, p, s, be) -> ((FirewallEntity) be).serverTick();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client, or a position without a FirewallEntity, only gets the sided result; the mode
        // and status logic runs on the server alone.
        if (level.isClientSide
                || !(level.getBlockEntity(pos) instanceof FirewallEntity fe)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (player.isShiftKeyDown()) {
            // Flips between 1 and 2; any other value becomes 1.
            fe.mode = fe.mode == 1 ? 2 : 1;
            fe.setChanged();
            level.playSound(null, pos, SoundEvents.LEVER_CLICK,
                    SoundSource.BLOCKS, 0.5F,
                    fe.mode == 2 ? 1.2F : 0.9F);
            player.displayClientMessage(Component.translatable(
                            "message.laptopmod.hardware_firewall.mode",
                            Component.translatable("os.laptopmod.security.fw_mode." + fe.mode)),
                    true);
            return InteractionResult.CONSUME;
        }
        player.displayClientMessage(fe.status(), true);
        return InteractionResult.CONSUME;
    }

    /**
     * The strongest <em>powered</em> firewall reachable from the given node over DeviceNet:
     * returns its mode, or 0 when none is found. When {@code out} is given, {@code out[0]} is
     * set to that firewall.
     */
    public static int guard(Level level, BlockPos at, @Nullable FirewallEntity[] out) {
        // A one-element array, because the walk callback cannot assign to a local variable.
        int[] best = {0};
        DeviceNet.walk(level, at, p -> {
            BlockEntity be = level.getBlockEntity(p);
            // Unpowered firewalls are skipped, and the strict greater-than keeps the first
            // firewall found on a tie. For example, a powered standard firewall and an unpowered
            // strict one give 1. If nothing qualifies, the result is 0 and out[0] is left as it
            // was.
            if (be instanceof FirewallEntity fe && fe.powered
                    && fe.mode > best[0]) {
                best[0] = fe.mode;
                if (out != null) out[0] = fe;
            }
        }, p -> {});
        return best[0];
    }

    /** The defence rating a firewall mode offers. */
    public static int defence(int mode) {
        // Worked values: mode 2 gives 5, mode 1 gives 3, and anything else, such as guard's 0,
        // gives 0.
        return mode == 2 ? STRICT_DEFENCE
                : mode == 1 ? STANDARD_DEFENCE : 0;
    }

    /** The firewall's block entity. */
    public static class FirewallEntity extends NamedDeviceEntity {
        int mode = 1;
        boolean powered;
        int blocked;
        /**
         * Starting at -1 makes the very first tick poll power at once instead of waiting 20 ticks.
         */
        private int timer = -1;

        public FirewallEntity(BlockPos pos, BlockState state) {
            super(ModSecurity.FIREWALL_BE.get(), pos, state);
        }

        public int mode() { return mode; }

        public boolean powered() { return powered; }

        public int blocked() { return blocked; }

        public void setMode(int m) {
            // Clamps to the two valid modes, so 0 or 7 become 1.
            this.mode = m == 2 ? 2 : 1;
            setChanged();
        }

        /** Sets the power flag directly. */
        public void forcePowered(boolean on) {
            // Unlike serverTick, this neither marks the entity changed nor updates the POWERED
            // block state. The next 20-tick poll replaces the value with the grid result.
            powered = on;
        }

        /** Records another blocked route. */
        public void countBlocked() {
            blocked++;
            setChanged();
        }

        void serverTick() {
            // Trace: at -1 the check is skipped and a poll runs. The timer is then reset to 0, the
            // next 19 calls raise it to 1 through 19 and return, and the 20th call reaches 20 and
            // polls again.
            if (timer >= 0 && ++timer < 20) return;
            timer = 0;
            // Only a draw result of exactly 1 counts as powered.
            boolean now = GridPower.draw(level, worldPosition, WATTS, 20) == 1;
            // An unchanged result returns before setChanged and any block update, so steady power
            // costs no writes.
            if (now == powered) return;
            powered = now;
            setChanged();
            BlockState st = getBlockState();
            // The saved block state may already match, for example right after loading, so the
            // block is only rewritten when it differs.
            if (st.getValue(POWERED) != now) {
                level.setBlock(worldPosition, st.setValue(POWERED, now), Block.UPDATE_CLIENTS);
            }
        }

        /** Right-click status line. */
        Component status() {
            if (!powered) {
                // An unpowered firewall reports its WATTS need instead of its mode and counters.
                return Component.translatable("message.laptopmod.infra.no_power",
                        displayName(), WATTS);
            }
            return Component.translatable("message.laptopmod.hardware_firewall.status",
                    displayName(),
                    Component.translatable("os.laptopmod.security.fw_mode." + mode),
                    Backbone.computersOnCopper(level, worldPosition), blocked);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.saveAdditional(tag, reg);
            tag.putInt("mode", mode);
            tag.putBoolean("powered", powered);
            tag.putInt("blocked", blocked);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.loadAdditional(tag, reg);
            // Any stored value other than 2, including a missing tag read as 0, loads as standard
            // mode 1.
            mode = tag.getInt("mode") == 2 ? 2 : 1;
            powered = tag.getBoolean("powered");
            blocked = tag.getInt("blocked");
        }
    }
}
