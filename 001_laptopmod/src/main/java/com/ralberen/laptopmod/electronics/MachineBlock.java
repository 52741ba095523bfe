package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.registry.ModElectronics;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * A chip-fab machine. One block, one generic block entity;
 * each {@link Type} differs only by its recipe table ({@link MachineRecipes}).
 *
 * <p>A craft only advances while the grid supplies the recipe's watts, and a
 * lithography step outside clean air may turn its wafer into scrap. The
 * {@link Type#AIR_FILTER} is the one machine with no recipe slots: while
 * powered it keeps the air around it clean.
 */
public class MachineBlock extends HorizontalDirectionalBlock implements EntityBlock, CableDevice {
    /**
     * The block entity, menu and recipe lookup all switch on this type, and the menu is sent the
     * ordinal. Both sides must therefore share the same constant order.
     */
    public enum Type {
        CRYSTAL_GROWER, WAFER_SAW, LITHOGRAPHY, WAFER_DICER, AIR_FILTER;

        /** Codec/translation-key id: {@code crystal_grower}, {@code wafer_saw}, … */
        public final String id = name().toLowerCase(Locale.ROOT);
    }

    /**
     * False means idle or unpowered. For an air filter, lit is the flag that cleanAir() reads.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** Watt load of a running air filter. */
    public static final int FILTER_WATTS = 50;

    public final Type type;

    public MachineBlock(Properties properties, Type type) {
        super(properties);
        this.type = type;
        // Facing is the opposite of the placer's look direction, so the front faces the player.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(props -> new MachineBlock(props, type));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> beType) {
        // Ticks run only on the server and only for this mod's machine block entity type. Any
        // other type gets no ticker.
        if (level.isClientSide || beType != ModElectronics.MACHINE_BE.get()) return null;
        // The cast holds because the type check above passed.
        return (l, p, s, be) -> ((Entity) be).tick();
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof Entity be) {
            // The extra-data hook marshals the block type to the client menu,
            // which builds the matching slot layout without client block access.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new MachineMenu(id, inv, pos, type, be),
                    Component.translatable("block.laptopmod." + type.id)),
                    buf -> {
                        // The client constructor in MachineMenu reads these back in the same
                        // order: position, then type ordinal.
                        buf.writeBlockPos(pos);
                        buf.writeVarInt(type.ordinal());
                    });
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        DeviceNet.changed(level, old, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // setLit() changes the state in place, which also calls onRemove with the same block.
        // Contents drop only when the block itself is replaced, not when only LIT flips.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof Entity be) {
            Containers.dropContents(level, pos, be.items);
        }
        // The drop comes before super.onRemove, which removes the block entity when the block
        // changes.
        DeviceNet.changed(level, state, newState);
        super.onRemove(state, level, pos, newState, moving);
    }

    /**
     * Is the air within {@link MachineRecipes#FILTER_RANGE} of {@code from}
     * clean? True if any powered (lit) {@link Type#AIR_FILTER} is in range.
     */
    public static boolean cleanAir(Level level, BlockPos from) {
        for (Entity e : DeviceNet.around(level, from, MachineRecipes.FILTER_RANGE, Entity.class)) {
            // LIT reflects the filter's last once-a-second power sample, so coverage can lag by up
            // to 20 ticks.
            if (e.type() == Type.AIR_FILTER && e.getBlockState().getValue(LIT)) {
                return true;
            }
        }
        return false;
    }

    /** The shared machine block entity: a 4-slot handler plus the craft timer. */
    public static class Entity extends BlockEntity {
        /** Inputs (in0, tool) then outputs (out0, out1) — menu slot order. */
        public static final int IN_A = 0, IN_B = 1, OUT_A = 2, OUT_B = 3;

        public static final int SLOTS = 4;

        public final SimpleContainer items = new SimpleContainer(SLOTS) {
            @Override
            public void setChanged() {
                super.setChanged();
                Entity.this.setChanged();
            }
        };

        /** Craft ticks accumulated toward the recipe's {@code ticks}. */
        public int progress;
        /** Length of the current recipe, for the menu's progress bar. */
        public int total;
        public boolean powered;
        /**
         * Machine problem code for the menu: 0 = ok / no input,
         * 1 = unpowered, 2 = no room in the outputs for the recipe's result.
         */
        public int problem;
        private int timer;

        public Entity(BlockPos pos, BlockState state) {
            super(ModElectronics.MACHINE_BE.get(), pos, state);
        }

        public Type type() {
            // Any other block here is treated as an air filter, so tick() takes the filter branch.
            return getBlockState().getBlock() instanceof MachineBlock m ? m.type : Type.AIR_FILTER;
        }

        /** Does {@code out} fit either output slot (empty or merge-compatible)? */
        private boolean fits(ItemStack out) {
            // Each output is checked on its own and must fit whole into one slot. For example, 60
            // transistors plus 12 makes 72, which is over 64, so this only passes if the other
            // slot can take them.
            for (int s = OUT_A; s <= OUT_B; s++) {
                ItemStack in = items.getItem(s);
                if (in.isEmpty()
                        || (ItemStack.isSameItemSameComponents(in, out)
                        && in.getCount() + out.getCount() <= in.getMaxStackSize())) {
                    return true;
                }
            }
            return false;
        }

        /** Place one output into the first free or merge-compatible output slot. */
        private void put(ItemStack out) {
            // The caller's stack stays untouched, because setItem stores the copy directly.
            ItemStack left = out.copy();
            for (int s = OUT_A; s <= OUT_B && !left.isEmpty(); s++) {
                ItemStack in = items.getItem(s);
                if (in.isEmpty()) {
                    items.setItem(s, left);
                    return;
                }
                if (ItemStack.isSameItemSameComponents(in, left)) {
                    int n = Math.min(left.getCount(), in.getMaxStackSize() - in.getCount());
                    in.grow(n);
                    left.shrink(n);
                }
            }
            // Drop the remainder rather than silently voiding it.
            if (!left.isEmpty() && level != null) {
                // fits() checks each output alone and never checks the scrap wafer, so a remainder
                // can reach this point.
                Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                        worldPosition.getZ() + 0.5, left);
            }
        }

        void tick() {
            Type type = type();
            if (type == Type.AIR_FILTER) {
                // The filter's operation IS its power draw. Sample it once a
                // second: powered ⇒ lit ⇒ the nearby clean-air zone exists.
                if (++timer >= 20) {
                    timer = 0;
                    // Powered only when draw returns exactly 1. The window of 20 ticks matches the
                    // sampling interval.
                    powered = GridPower.draw(level, worldPosition, FILTER_WATTS, 20) == 1;
                    problem = powered ? 0 : 1;
                    setLit(powered);
                }
                return;
            }

            MachineRecipes.Recipe r = MachineRecipes.find(type, items.getItem(IN_A), items.getItem(IN_B));
            // Every output of the recipe must find room before any work starts.
            boolean room = r != null && r.out().stream().allMatch(this::fits);
            if (r == null || !room) {
                // No input, or a valid recipe whose output can't land. Idle,
                // and reset any progress left over from a recipe that just
                // stopped matching.
                progress = 0;
                timer = 0;
                // A blocked recipe keeps its length, so the menu shows problem 2 with total > 0
                // and working() is false.
                total = r == null ? 0 : r.ticks();
                problem = r == null ? 0 : 2;
                setLit(false);
                return;
            }

            total = r.ticks();

            // timer is 0 on the first tick after idling and every 20th tick after that. In
            // between, the last sample of powered is reused.
            if (timer == 0) {
                // Power is sampled once a second.
                powered = GridPower.draw(level, worldPosition, r.watts(), 20) == 1;
                problem = powered ? 0 : 1;
            }
            // Cycles 0..19.
            timer = (timer + 1) % 20;
            setLit(powered); // work happens this tick iff it was powered

            if (!powered) return; // progress stalls

            // A recipe of 400 ticks finishes on its 400th powered tick. Unpowered ticks neither
            // add nor reset progress.
            if (++progress < total) return;
            progress = 0;
            finish(r);
        }

        /** Consume one op's inputs, age the mask, branch on the dirty-air scrap. */
        private void finish(MachineRecipes.Recipe r) {
            // Inputs are used up before the scrap roll, so a scrapped op still costs its wafer and
            // mask wear. For example, 4 silicon go into 1 boule.
            items.getItem(IN_A).shrink(r.count());
            if (r.tool() != null) {
                ItemStack mask = items.getItem(IN_B);
                if (mask.isDamageableItem()) {
                    // A mask that cannot be damaged is never worn out or removed.
                    mask.setDamageValue(mask.getDamageValue() + 1);
                    if (mask.getDamageValue() >= mask.getMaxDamage()) {
                        items.setItem(IN_B, ItemStack.EMPTY);
                        level.playSound(null, worldPosition, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 0.7f, 1.2f);
                    }
                }
            }
            // A lithography op in dirty air may "succeed" and yield a scrap
            // wafer instead of the real output.
            boolean scrap = type() == Type.LITHOGRAPHY && !cleanAir(level, worldPosition)
                    && level.random.nextFloat() < MachineRecipes.DIRTY_SCRAP;
            if (scrap) {
                put(new ItemStack(MachineRecipes.item("scrap_wafer")));
            } else {
                for (ItemStack o : r.out()) put(o.copy());
            }
            // shrink, grow and setDamageValue on held stacks do not mark the entity dirty, so this
            // call gets the changes saved.
            items.setChanged();
            level.playSound(null, worldPosition, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS, 0.4f, 1.4f);
        }

        private void setLit(boolean lit) {
            BlockState state = getBlockState();
            if (state.getValue(LIT) != lit) {
                // The write happens only on a change, so a running machine does not send a block
                // update every tick. Changing LIT re-enters onRemove and onPlace with the same
                // block.
                level.setBlock(worldPosition, state.setValue(LIT, lit), Block.UPDATE_CLIENTS);
            }
        }

        // --- item access: automation (hoppers) ------------------------------

        public IItemHandler handler(@Nullable Direction side) {
            // A new handler is built on each call. side == null means unsided access.
            return new IItemHandler() {
                @Override
                public int getSlots() {
                    return SLOTS;
                }

                @Override
                public ItemStack getStackInSlot(int slot) {
                    return items.getItem(slot);
                }

                @Override
                public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                    // Nothing goes in from below, and output slots never accept insertion.
                    if (side == Direction.DOWN || slot >= OUT_A || !isItemValid(slot, stack)) {
                        return stack;
                    }
                    ItemStack in = items.getItem(slot);
                    if (!in.isEmpty() && !ItemStack.isSameItemSameComponents(in, stack)) {
                        return stack;
                    }
                    int max = Math.min(stack.getMaxStackSize(), 64);
                    // Inserting 10 into a slot holding 60 gives n = 4 and returns the remaining 6.
                    int n = Math.min(stack.getCount(), max - in.getCount());
                    if (n <= 0) return stack;
                    if (!simulate) {
                        if (in.isEmpty()) {
                            items.setItem(slot, stack.copyWithCount(n));
                        } else {
                            in.grow(n);
                        }
                        items.setChanged();
                    }
                    return stack.copyWithCount(stack.getCount() - n);
                }

                @Override
                public ItemStack extractItem(int slot, int amount, boolean simulate) {
                    // Only output slots can be extracted, and only from below or with no side.
                    if (slot < OUT_A || (side != null && side != Direction.DOWN)) return ItemStack.EMPTY;
                    ItemStack in = items.getItem(slot);
                    if (in.isEmpty()) return ItemStack.EMPTY;
                    int n = Math.min(amount, in.getCount());
                    ItemStack out = in.copyWithCount(n);
                    if (!simulate) {
                        in.shrink(n);
                        items.setChanged();
                    }
                    return out;
                }

                @Override
                public int getSlotLimit(int slot) {
                    return 64;
                }

                @Override
                public boolean isItemValid(int slot, ItemStack stack) {
                    // IN_B accepts only recipe tools, and IN_A only main inputs, for this machine
                    // type.
                    return slot < OUT_A && MachineRecipes.accepts(type(), slot, stack);
                }
            };
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // total and timer are not saved. tick() recomputes total, and timer restarts at 0, so
            // the first tick after a load samples power.
            NonNullList<ItemStack> list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
            for (int i = 0; i < SLOTS; i++) list.set(i, items.getItem(i));
            ContainerHelper.saveAllItems(tag, list, registries);
            tag.putInt("progress", progress);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            NonNullList<ItemStack> list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag, list, registries);
            for (int i = 0; i < SLOTS; i++) items.setItem(i, list.get(i));
            progress = tag.getInt("progress");
        }
    }
}
