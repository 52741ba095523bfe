/*
 * One block class covers seven machine roles, chosen by the Type given at construction. On the
 * server, its block entity looks up a MachineRecipes recipe each tick from the two input slots and
 * draws GridPower once per 20-tick window. It advances progress only while powered, then consumes
 * inputs and stacks outputs. The LIT state mirrors running, which drives client particles and lets
 * cleanAir find working air filters for lithography's scrap roll. Placement and removal notify
 * DeviceNet, removal drops the inventory, and use opens MachineMenu.
 */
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.items.IItemHandler;

/** facility machinery: one block, seven roles. */
public class MachineBlock extends HorizontalDirectionalBlock implements EntityBlock, CableDevice {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * Power an air filter asks GridPower for on each 20-tick draw; it has no recipe, so this
     * replaces recipe watts.
     */
    public static final int FILTER_WATTS = 50;

    public enum Type {
        CRYSTAL_GROWER, WAFER_SAW, LITHOGRAPHY, WAFER_DICER, AIR_FILTER, RECYCLER, PRINTER_3D;

        /**
         * Lowercase enum name, used to build the menu title key, e.g. WAFER_SAW gives
         * "block.laptopmod.wafer_saw".
         */
        public final String id = name().toLowerCase(Locale.ROOT);
    }

    /**
     * Fixed per block instance; the block entity reads it back through its block state rather than
     * storing it.
     */
    public final Type type;

    public MachineBlock(BlockBehaviour.Properties props, Type type) {
        super(props);
        this.type = type;
        // New blocks start facing north and unlit; only the server's setLit changes LIT
        // afterwards.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Type is not part of Properties, so the codec captures this instance's type to rebuild an
        // equivalent block.
        return simpleCodec(p -> new MachineBlock(p, type));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Client effects appear only for running machines, since LIT is set by the server tick.
        if (!state.getValue(LIT)) return;
        double x = pos.getX() + 0.5, y = pos.getY(), z = pos.getZ() + 0.5;
        switch (type) {
            case CRYSTAL_GROWER -> {
                if (random.nextInt(3) == 0)
                    level.addParticle(ParticleTypes.END_ROD, x + (random.nextDouble() - 0.5) * 0.2,
                            y + 0.85, z + (random.nextDouble() - 0.5) * 0.2, 0, 0.01, 0);
            }
            case WAFER_SAW -> {
                for (int i = 0; i < 2; i++)
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y + 0.7, z,
                            (random.nextDouble() - 0.5) * 0.3, 0.05, (random.nextDouble() - 0.5) * 0.3);
            }
            case LITHOGRAPHY -> {
                if (random.nextInt(4) == 0)
                    level.addParticle(ParticleTypes.WAX_ON, x + (random.nextDouble() - 0.5) * 0.3,
                            y + 0.62, z + (random.nextDouble() - 0.5) * 0.3, 0, 0, 0);
            }
            // The dicer emits a splash on every animate tick; RECYCLER and PRINTER_3D fall to
            // default and show nothing.
            case WAFER_DICER -> level.addParticle(ParticleTypes.SPLASH, x + 0.1, y + 0.66, z, 0, 0, 0);
            case AIR_FILTER -> {
                if (random.nextInt(2) == 0)
                    level.addParticle(ParticleTypes.WHITE_ASH, x + (random.nextDouble() - 0.5) * 0.5,
                            y + 1.05, z + (random.nextDouble() - 0.5) * 0.5, 0, 0.05, 0);
            }
            default -> {
            }
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the placing player, opposite the direction they look.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> beType) {
        // Ticks only on the server and only for the machine block entity type, which makes the
        // cast in the lambda hold.
        if (level.isClientSide || beType != ModElectronics.MACHINE_BE.get()) return null;
        return (l, p, s, be) -> ((Entity) be).tick();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The menu opens only server-side for a ServerPlayer with a machine entity here; the
        // buffer carries position then type ordinal, and the reader must take them in that order.
        if (player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof Entity be) {
            sp.openMenu(new SimpleMenuProvider((id, inv, p) -> new MachineMenu(id, inv, pos, type, be),
                            Component.translatable("block.laptopmod." + type.id)),
                    buf -> {
                        buf.writeBlockPos(pos);
                        buf.writeVarInt(type.ordinal());
                    });
        }
        // Reports success on both sides even when no menu was opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // Passes old and new states so DeviceNet can react to the change.
        DeviceNet.changed(level, old, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Drops the inventory only when the block itself changes, so a LIT toggle from setLit,
        // which keeps the same block, does not spill items. This runs before super.onRemove, which
        // discards the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof Entity be)
            Containers.dropContents(level, pos, be.items);
        DeviceNet.changed(level, state, newState);
        super.onRemove(state, level, pos, newState, moving);
    }

    /** true while a lit AIR_FILTER stands within FILTER_RANGE blocks. */
    public static boolean cleanAir(Level level, BlockPos pos) {
        // Scans FILTER_RANGE (8) blocks through DeviceNet; an unpowered filter is unlit and does
        // not count.
        for (var e : DeviceNet.around(level, pos, MachineRecipes.FILTER_RANGE, Entity.class))
            if (e.type() == Type.AIR_FILTER && e.getBlockState().getValue(LIT)) return true;
        return false;
    }

    /** slots: 0 workpiece in, 1 tool in (optional), 2-3 output. */
    public static class Entity extends BlockEntity {
        /**
         * Slots 0-1 are inputs for recipes and automation; slots 2-3 receive results.
         */
        public static final int IN_A = 0, IN_B = 1, OUT_A = 2, OUT_B = 3, SLOTS = 4;

        /**
         * Forwards container changes to the block entity so inventory edits mark it for saving.
         */
        public final SimpleContainer items = new SimpleContainer(SLOTS) {
            @Override
            public void setChanged() {
                super.setChanged();
                Entity.this.setChanged();
            }
        };
        /**
         * progress counts powered ticks toward total, the current recipe's duration; only progress
         * is saved, and total is recomputed every tick.
         */
        public int progress, total;
        /**
         * Result of the latest power draw, held for the rest of the 20-tick window.
         */
        public boolean powered;
        /** 0 ok / 1 unpowered / 2 output full. */
        public int problem;

        public Entity(BlockPos pos, BlockState state) {
            super(ModElectronics.MACHINE_BE.get(), pos, state);
        }

        public Type type() {
            // Falls back to AIR_FILTER when the state's block is not a MachineBlock.
            return getBlockState().getBlock() instanceof MachineBlock m ? m.type : Type.AIR_FILTER;
        }

        /**
         * One output slot must take the whole stack: empty, or the same item with room. For
         * example, 60 transistors plus 12 exceeds 64, so that slot fails.
         */
        private boolean fits(ItemStack out) {
            for (int s = OUT_A; s <= OUT_B; s++) {
                ItemStack in = items.getItem(s);
                if (in.isEmpty() || (ItemStack.isSameItemSameComponents(in, out)
                        && in.getCount() + out.getCount() <= in.getMaxStackSize()))
                    return true;
            }
            return false;
        }

        /** stacks into the output slots; anything that won't fit drops above the block. */
        private void put(ItemStack out) {
            // Works on a copy so the recipe's stack is not changed. An empty slot takes the whole
            // remainder and ends the loop.
            ItemStack left = out.copy();
            for (int s = OUT_A; s <= OUT_B && !left.isEmpty(); s++) {
                ItemStack in = items.getItem(s);
                if (in.isEmpty()) {
                    items.setItem(s, left);
                    return;
                }
                if (ItemStack.isSameItemSameComponents(in, left)) {
                    // Moves only what the slot has room for: with 60 held, 12 incoming and a max
                    // of 64, 4 move and 8 carry to the next slot.
                    int n = Math.min(left.getCount(), in.getMaxStackSize() - in.getCount());
                    in.grow(n);
                    left.shrink(n);
                }
            }
            // Whatever neither output slot could take drops at the top centre of the block.
            if (!left.isEmpty() && level != null)
                Containers.dropItemStack(level, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 1, worldPosition.getZ() + 0.5, left);
        }

        void tick() {
            Type type = type();
            // The filter draws once per 20 ticks and counts as powered only when the draw returns
            // 1. problem and LIT follow that result.
            if (type == Type.AIR_FILTER) {
                if (++timer >= 20) {
                    timer = 0;
                    powered = GridPower.draw(level, worldPosition, FILTER_WATTS, 20) == 1;
                    problem = powered ? 0 : 1;
                    setLit(powered);
                }
                return;
            }
            MachineRecipes.Recipe r = MachineRecipes.find(level, type, items.getItem(IN_A),
                    items.getItem(IN_B));
            // Every output stack must fit before a batch may run.
            boolean room = r != null && r.out().stream().allMatch(this::fits);
            // Idle state: progress and timer reset, so the next batch starts fresh and draws power
            // on its first tick. problem is 2 when a recipe exists but output is full, otherwise
            // 0.
            if (r == null || !room) {
                progress = 0;
                timer = 0;
                total = r == null ? 0 : r.ticks();
                problem = r != null ? 2 : 0;
                setLit(false);
                return;
            }
            total = r.ticks();
            // Power is requested at the start of each 20-tick window and reused for the following
            // ticks.
            if (timer == 0) {
                powered = GridPower.draw(level, worldPosition, r.watts(), 20) == 1;
                problem = powered ? 0 : 1;
            }
            // Keeps the timer in 0..19, so the next draw comes 20 ticks later.
            timer = (timer + 1) % 20;
            setLit(powered);
            if (!powered) return;
            // Unpowered ticks leave progress where it is. A wafer saw batch (160 ticks) finishes
            // on its 160th powered tick.
            if (++progress < total) return;
            progress = 0;
            finish(r);
        }

        /**
         * Shared by the filter cadence and the recipe power window; it is not saved.
         */
        private int timer;

        private void finish(MachineRecipes.Recipe r) {
            // Takes the recipe's input count, e.g. 4 silicon for one crystal grower batch.
            items.getItem(IN_A).shrink(r.count());
            // A damageable tool loses one durability per batch and is removed with a glass sound
            // once damage reaches its maximum. Non-damageable tools stay.
            if (r.tool() != null) {
                ItemStack mask = items.getItem(IN_B);
                if (mask.isDamageableItem()) {
                    mask.setDamageValue(mask.getDamageValue() + 1);
                    if (mask.getDamageValue() >= mask.getMaxDamage()) {
                        items.setItem(IN_B, ItemStack.EMPTY);
                        level.playSound(null, worldPosition, SoundEvents.GLASS_BREAK,
                                SoundSource.BLOCKS, 0.7f, 1.2f);
                    }
                }
            }
            // Lithography without a lit filter in range has a DIRTY_SCRAP (0.40) chance to yield
            // one scrap_wafer instead of the pattern; the input and mask are still used.
            boolean scrap = type() == Type.LITHOGRAPHY
                    && !cleanAir(level, worldPosition)
                    && level.random.nextFloat() < MachineRecipes.DIRTY_SCRAP;
            if (scrap) put(new ItemStack(MachineRecipes.item("scrap_wafer")));
            else for (ItemStack o : r.out()) put(o.copy());
            // shrink, grow and damage edits bypass the container, so it is notified here to mark
            // the entity changed.
            items.setChanged();
            level.playSound(null, worldPosition, SoundEvents.UI_STONECUTTER_TAKE_RESULT,
                    SoundSource.BLOCKS, 0.4f, 1.4f);
        }

        private void setLit(boolean lit) {
            BlockState state = getBlockState();
            // Writes only on an actual change to avoid redundant block updates; the flag sends the
            // new state to clients.
            if (state.getValue(LIT) != lit)
                level.setBlock(worldPosition, state.setValue(LIT, lit), Block.UPDATE_CLIENTS);
        }

        // ---- automation ----

        public IItemHandler handler(@Nullable Direction side) {
            // Automation view of the slots: inputs accept from every side but below, and outputs
            // release only downward or to a null side.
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
                    // Refuses the down side, output slots and items MachineRecipes.accepts
                    // rejects, returning the stack untouched.
                    if (side == Direction.DOWN || slot >= OUT_A || !isItemValid(slot, stack))
                        return stack;
                    ItemStack in = items.getItem(slot);
                    if (!in.isEmpty() && !ItemStack.isSameItemSameComponents(in, stack))
                        return stack;
                    // Caps at 64 or the item's stack size: with 10 held and 64 offered, n is 54
                    // and 10 come back.
                    int max = Math.min(stack.getMaxStackSize(), 64);
                    int n = Math.min(stack.getCount(), max - in.getCount());
                    if (n <= 0) return stack;
                    if (!simulate) {
                        // An empty slot stores a fresh copy sized n, never the caller's stack.
                        if (in.isEmpty()) items.setItem(slot, stack.copyWithCount(n));
                        else in.grow(n);
                        items.setChanged();
                    }
                    return stack.copyWithCount(stack.getCount() - n);
                }

                @Override
                public ItemStack extractItem(int slot, int amount, boolean simulate) {
                    if (slot < OUT_A || (side != null && side != Direction.DOWN))
                        return ItemStack.EMPTY;
                    ItemStack in = items.getItem(slot);
                    if (in.isEmpty()) return ItemStack.EMPTY;
                    int n = Math.min(amount, in.getCount());
                    // A simulated extract returns the same copy without shrinking the slot.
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
                    // Valid only for slots 0-1, where the role's accepts rule decides, e.g.
                    // recyclable items for RECYCLER slot 0.
                    return slot < OUT_A && MachineRecipes.accepts(type(), slot, stack);
                }
            };
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // Copies the slots into the list ContainerHelper expects; timer, powered and problem
            // are not saved and are rebuilt by tick.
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
            // Restores all four slots from the list, with empty stacks where the tag had none.
            for (int i = 0; i < SLOTS; i++) items.setItem(i, list.get(i));
            progress = tag.getInt("progress");
        }
    }
}
