/*
 * Connects a grid's power boxes to outside energy through TerminalEntity. Its single NetworkEnergy
 * instance either accepts energy into non-producer boxes (import) or gives energy from all boxes
 * (export), depending on the entity's export flag. Sneak-use flips that flag on the server, and
 * plain use opens TerminalMenu with the block position written to the open buffer. In export mode
 * the server ticker runs on every second game tick and offers energy to each neighbouring block
 * that is neither a cable nor a cable device. Every NetworkEnergy call walks the network anew
 * through boxes(), so the list reflects the grid at the time of the call.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.menu.TerminalMenu;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Links the grid's power boxes to outside energy. In import mode it fills the boxes; in export mode
 * it drains them into neighbouring blocks that are not part of the grid. Sneak-use toggles the mode,
 * plain use opens the terminal menu.
 */
public class TerminalBlock extends DeviceBlock implements CableDevice, EntityBlock {
    public static final MapCodec<TerminalBlock> CODEC = simpleCodec(TerminalBlock::new);
    /**
     * The ticker runs every other tick and offers EXPORT_RATE × 2 = 8000 per neighbour each time,
     * which averages to at most 4000 per tick per neighbour.
     */
    public static final int EXPORT_RATE = 4000;

    public TerminalBlock(BlockBehaviour.Properties properties) { super(properties, 1, 0, 1, 15, 12, 15); }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TerminalEntity(pos, state); }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only server-side terminals of the registered type get a ticker; the client gets null.
        return !level.isClientSide && type == ModBlockEntities.TERMINAL.get()
                ? (l, p, s, be) -> ((TerminalEntity) be).serverTick(l, p) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            if (player.isShiftKeyDown()
                    && level.getBlockEntity(pos) instanceof TerminalEntity terminal) {
                // Sneaking toggles the mode instead of opening the menu. The message names the
                // mode that is now set.
                terminal.export = !terminal.export;
                terminal.setChanged();
                player.displayClientMessage(Component.translatable(terminal.export
                        ? "message.laptopmod.terminal.export"
                        : "message.laptopmod.terminal.import"), true);
            } else {
                // The block position goes into the open buffer alongside the menu.
                sp.openMenu(new SimpleMenuProvider((id, inv, p) -> new TerminalMenu(id, inv, pos),
                        Component.translatable("container.laptopmod.terminal")), buf -> buf.writeBlockPos(pos));
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public static class TerminalEntity extends BlockEntity {
        /**
         * Defaults to false, so a new terminal is in import mode.
         */
        boolean export;
        /**
         * NetworkEnergy reads export on every call, so a toggle takes effect at once without
         * rebuilding this object.
         */
        public final IEnergyStorage energy = new NetworkEnergy();

        public TerminalEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.TERMINAL.get(), pos, state);
        }

        public boolean exporting() { return export; }

        /** Every power box on this cable network, the producers last.   */
        private List<PowerBoxBlock.PowerBoxEntity> boxes(boolean withProducers) {
            List<PowerBoxBlock.PowerBoxEntity> out = new ArrayList<>();
            // Without a level there is nothing to walk, so every caller sees an empty grid.
            if (level == null) return out;
            DeviceNet.walk(level, worldPosition, p -> {
                if (level.getBlockEntity(p) instanceof PowerBoxBlock.PowerBoxEntity box
                        && (withProducers || !box.producer())) out.add(box);
            }, p -> { });
            // Boolean.compare puts false first, so storage boxes come before producers, and the
            // stable sort keeps walk order within each group. Export therefore drains storage
            // before producers.
            out.sort((a, b) -> Boolean.compare(a.producer(), b.producer()));
            return out;
        }

        void serverTick(Level level, BlockPos pos) {
            // Export work runs only on even game ticks, and never in import mode.
            if (!export || level.getGameTime() % 2 != 0) return;
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                // Neighbouring cables and cable devices are skipped so the terminal never pushes
                // energy back into a grid.
                if (level.getBlockState(n).getBlock() instanceof CableDevice
                        || level.getBlockState(n).getBlock() instanceof CableBlock) continue;
                // The capability is requested on the neighbour's face that touches the terminal.
                IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, n, d.getOpposite());
                if (target == null || !target.canReceive()) continue;
                // A simulated extract sets the offer, and the real extract afterwards removes only
                // what the target took, so the boxes never lose energy that was not delivered.
                int offer = energy.extractEnergy(EXPORT_RATE * 2, true);
                // Once the grid has nothing to give, the remaining sides are not checked this
                // tick.
                if (offer <= 0) return;
                int taken = target.receiveEnergy(offer, false);
                if (taken > 0) energy.extractEnergy(taken, false);
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putBoolean("export", export);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            export = tag.getBoolean("export");
        }

        /** What a wire sees: in import mode the network is a pile to fill, in export mode a tap to drain. */
        private class NetworkEnergy implements IEnergyStorage {
            @Override
            public int receiveEnergy(int max, boolean simulate) {
                // In export mode, or for a non-positive amount, nothing is accepted.
                if (export || max <= 0) return 0;
                int left = max;
                for (PowerBoxBlock.PowerBoxEntity box : boxes(false)) {
                    // Fills boxes in order with what is left. For example, max 1000 with a first
                    // box taking 600 leaves 400 for the next box.
                    left -= box.energy.receiveEnergy(left, simulate);
                    if (left <= 0) break;
                }
                return max - left;
            }

            @Override
            public int extractEnergy(int max, boolean simulate) {
                if (!export || max <= 0) return 0;
                int left = max;
                // Producers are included here, so export can also pull from generators and panels
                // after storage runs out.
                for (PowerBoxBlock.PowerBoxEntity box : boxes(true)) {
                    left -= box.energy.extractEnergy(left, simulate);
                    if (left <= 0) break;
                }
                return max - left;
            }

            @Override
            public int getEnergyStored() {
                long sum = 0;
                // Stored and max energy cover only non-producer boxes, matching what import can
                // fill.
                for (PowerBoxBlock.PowerBoxEntity box : boxes(false)) sum += box.energy.getEnergyStored();
                // Summed as a long and clamped, so a large grid reports Integer.MAX_VALUE instead
                // of overflowing.
                return (int) Math.min(Integer.MAX_VALUE, sum);
            }

            @Override
            public int getMaxEnergyStored() {
                long sum = 0;
                for (PowerBoxBlock.PowerBoxEntity box : boxes(false)) sum += box.energy.getMaxEnergyStored();
                return (int) Math.min(Integer.MAX_VALUE, sum);
            }

            @Override
            public boolean canExtract() { return export; }

            @Override
            public boolean canReceive() { return !export; }
        }
    }
}
