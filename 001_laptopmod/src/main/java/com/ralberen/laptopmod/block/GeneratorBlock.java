/*
 * Turns each generator block into a power source whose Type fixes its buffer size, peak output,
 * shape and way of making energy. The block passes player use to its GeneratorEntity. Using an
 * item adds fuel or pours water, an empty hand shows a status line, and sneaking with an empty
 * hand takes the fuel back. On the server only, the ticker hands the entity to
 * PowerBoxEntity.serverTick, and the entity's produce override picks, by Type, among burning fuel,
 * sampling the surroundings, recovering tower heat and running the reactor, and keeps the LIT
 * state in step. The fuel stack, burn counters, coolant tank, heat and scram flag are shared by
 * hand use, the automation item handler, ticking and NBT save and load.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModItems;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps;

/** Generator family: each block carries its own Type. */
public class GeneratorBlock extends PowerBoxBlock {

    /**
     * Per-machine constants: peakOutput returns peak and bufferSize returns buffer. The REACTOR
     * peak of 1,200 equals REACTOR_OUTPUT, and the TEG peak caps recoveredHeat.
     */
    public enum Type {
        FUEL(40, 40_000),
        BIO(20, 20_000),
        WIND(90, 30_000),
        WATER(30, 20_000),
        LAVA(108, 40_000),
        TEG(60, 20_000),
        REACTOR(1_200, 1_000_000);

        public final int peak;
        public final int buffer;
        /** Used in the status message key. */
        public final String id = name().toLowerCase(java.util.Locale.ROOT);

        Type(int peak, int buffer) {
            this.peak = peak;
            this.buffer = buffer;
        }

        /** Which machines take item fuel. */
        public boolean takesItems() {
            // For every other type fuelTicks returns 0, so items() exposes the slot only for these
            // three.
            return this == FUEL || this == BIO || this == REACTOR;
        }
    }

    /**
     * Decoding always builds a FUEL block, because the Type is a constructor argument and not part
     * of the properties.
     */
    public static final MapCodec<GeneratorBlock> CODEC =
            simpleCodec(p -> new GeneratorBlock(p, Type.FUEL));
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public final Type type;

    public GeneratorBlock(BlockBehaviour.Properties properties, Type type) {
        super(properties, Kind.GENERATOR);
        this.type = type;
        // setValue throws for a property the state definition lacks, so createBlockStateDefinition
        // has to register both FACING and LIT.
        registerDefaultState(stateDefinition.any()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer: a player looking north places a block with FACING south.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING,
                context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // FUEL, BIO and LAVA fall to the default inset box.
        return switch (type) {
            case WIND -> MAST;
            case TEG -> SLAB;
            case WATER, REACTOR -> FULL;
            default -> BOX;
        };
    }

    /**
     * Block.box works in sixteenths of a block: BOX is one pixel in from each side and 14 high,
     * and SLAB is 10 high.
     */
    private static final VoxelShape BOX = Block.box(1, 0, 1, 15, 14, 15);
    private static final VoxelShape MAST = Block.box(5, 0, 5, 11, 16, 11);
    private static final VoxelShape SLAB = Block.box(1, 0, 1, 15, 10, 15);
    private static final VoxelShape FULL = Block.box(0, 0, 0, 16, 16, 16);

    /**
     * Capacity and peak come straight from the block's Type constants.
     */
    @Override
    public int bufferSize() {
        return type.buffer;
    }

    @Override
    public int peakOutput() {
        return type.peak;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every Type shares one entity class, and the entity reads its behaviour from type() at
        // run time.
        return new GeneratorEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> beType) {
        // With no client ticker, all burning, sampling and heat changes run on the server.
        // createTickerHelper returns null unless beType is GENERATOR, so the lambda only receives
        // that entity type.
        return level.isClientSide ? null : createTickerHelper(beType,
                ModBlockEntities.GENERATOR.get(),
                (l, p, s, be) -> PowerBoxEntity.serverTick(l, p, s, (PowerBoxEntity) be));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // interact returns false when the held item is neither accepted fuel nor a water bucket
        // for a reactor, and the default item use then goes ahead.
        if (level.getBlockEntity(pos) instanceof GeneratorEntity be) {
            return be.interact(player, hand) ? ItemInteractionResult.sidedSuccess(level.isClientSide)
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof GeneratorEntity be) {
            // The work happens only on the server, but the client still reports success so both
            // sides agree the click was used.
            if (!level.isClientSide) {
                // Sneaking returns the whole slot, including leftovers that no longer burn.
                // placeItemBackInInventory drops anything that does not fit.
                if (player.isShiftKeyDown() && !be.fuel.isEmpty()) {
                    player.getInventory().placeItemBackInInventory(be.fuel.copy());
                    be.fuel = ItemStack.EMPTY;
                    be.setChanged();
                } else {
                    player.displayClientMessage(be.status(), true);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // Drops fuel only when the block itself is replaced, not when just its state (such as LIT)
        // changes.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof GeneratorEntity be && !be.fuel.isEmpty()) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), be.fuel);
            be.fuel = ItemStack.EMPTY;
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** How long one fuel item keeps a generator running, per machine. */
    public static int fuelTicks(Type type, ItemStack stack) {
        // Returns 0 for an empty stack and for any Type without item fuel, and that 0 is what
        // makes isItemValid reject the item.
        if (stack.isEmpty()) return 0;
        return switch (type) {
            // Uses the smelting burn time, clamped so a negative value counts as 0.
            case FUEL -> Math.max(0, stack.getBurnTime(RecipeType.SMELTING));
            // Maps the compostable chance to ticks, with a floor of 40: a chance of 0.3 gives
            // round(120) = 120, and 0.05 gives 20, raised to 40. Items without composting data
            // give 0.
            case BIO -> {
                var compostable = stack.getItemHolder().getData(NeoForgeDataMaps.COMPOSTABLES);
                yield compostable == null ? 0
                        : Math.max(40, Math.round(400.0F * compostable.chance()));
            }
            // The reactor accepts only fuel cells, each lasting CELL_TICKS.
            case REACTOR -> stack.is(ModItems.FUEL_CELL.get()) ? CELL_TICKS : 0;
            default -> 0;
        };
    }

    /**
     * FUEL_RATE and BIO_RATE are the energy produced per tick while an item burns.
     */
    public static final int FUEL_RATE = 40;
    public static final int BIO_RATE = 20;
    public static final int REACTOR_OUTPUT = 1_200;
    public static final int CELL_TICKS = 12_000;
    /**
     * Coolant capacity in millibuckets, so eight water buckets.
     */
    public static final int COOLANT_CAPACITY = 8_000;
    /**
     * Heat scale: reaching MAX_HEAT triggers a scram, scram clears at or below SAFE_HEAT, and from
     * WARN_HEAT up a warning sound repeats.
     */
    public static final int MAX_HEAT = 1_000;
    public static final int SAFE_HEAT = 200;
    public static final int WARN_HEAT = 800;
    /** Fraction of nearby tower heat a TEG turns back into power. */
    public static final double TEG_RECOVERY = 0.25;

    /**
     * Per-position state for every generator Type. Fields a given Type does not use simply stay at
     * their defaults.
     */
    public static class GeneratorEntity extends PowerBoxEntity {
        /**
         * The single fuel slot, package-visible so the block's sneak and removal code can empty it
         * directly.
         */
        ItemStack fuel = ItemStack.EMPTY;
        private int burn;        // ticks left on the current item
        private int burnTotal;
        /**
         * Output from the last once-a-second sample, returned unchanged on the ticks in between.
         */
        private int cached;      // environmental generators sample once a second
        private int sources;     // what they are sitting on, for the readout
        private int heat;        // reactor
        /**
         * Latched when heat hits MAX_HEAT; it stops the reactor until heat falls to SAFE_HEAT.
         */
        private boolean scram;
        /**
         * Recomputed every 40 ticks and not saved, so after loading the reactor stays idle until
         * the next casing check.
         */
        private boolean formed;
        private int casings;
        /**
         * Accepts only water, and any change marks the entity dirty so it gets saved.
         */
        public final FluidTank coolant = new FluidTank(COOLANT_CAPACITY,
                f -> f.getFluid().isSame(Fluids.WATER)) {
            @Override
            protected void onContentsChanged() {
                setChanged();
            }
        };

        public GeneratorEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.GENERATOR.get(), pos, state);
        }

        public Type type() {
            // Falls back to FUEL if the block at this position is not a generator.
            return getBlockState().getBlock() instanceof GeneratorBlock g ? g.type : Type.FUEL;
        }

        public int heat() {
            return heat;
        }

        public boolean formed() {
            return formed;
        }

        // Null when this kind of generator has no item or fluid side.
        @Nullable
        public IItemHandler items() {
            // Returns the same handler instance each time; it is null for WIND, WATER, LAVA and
            // TEG.
            return type().takesItems() ? items : null;
        }

        @Nullable
        public IFluidHandler fluids() {
            return type() == Type.REACTOR ? coolant : null;
        }

        /** Automation: fuel in, spent leftovers out. */
        private final IItemHandler items = new IItemHandler() {
            @Override
            public int getSlots() {
                return 1;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return fuel;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Refuses anything fuelTicks scores 0 for this machine, and only merges with an
                // identical item and components.
                if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
                if (!fuel.isEmpty() && !ItemStack.isSameItemSameComponents(fuel, stack)) {
                    return stack;
                }
                // Room is the smaller of the item's max stack and 64, minus what is held. A
                // 16-stack item with 10 held has room 6, so inserting 10 moves 6 and returns 4.
                int room = Math.min(stack.getMaxStackSize(), 64) - fuel.getCount();
                if (room <= 0) return stack;
                int moved = Math.min(room, stack.getCount());
                if (!simulate) {
                    if (fuel.isEmpty()) {
                        // Stores a copy, so the slot never shares the caller's stack object.
                        fuel = stack.copyWithCount(moved);
                    } else {
                        fuel.grow(moved);
                    }
                    setChanged();
                }
                // The returned stack is whatever did not fit; it is empty when everything moved.
                return stack.copyWithCount(stack.getCount() - moved);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Only leftovers that no longer burn can be pulled out.
                if (fuel.isEmpty() || fuelTicks(type(), fuel) > 0) return ItemStack.EMPTY;
                // Reached only for a remainder such as an empty bucket, because anything that
                // still burns returns EMPTY above.
                ItemStack out = fuel.copyWithCount(Math.min(amount, fuel.getCount()));
                if (!simulate) {
                    fuel.shrink(out.getCount());
                    setChanged();
                }
                return out;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 64;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Validity is just "burns in this machine", so a remainder cannot be pushed back
                // in.
                return fuelTicks(type(), stack) > 0;
            }
        };

        /** Put fuel in by hand; a reactor also takes water buckets. */
        public boolean interact(Player player, InteractionHand hand) {
            var stack = player.getItemInHand(hand);
            var lvl = getLevel();
            // The entity is not yet placed in a level, so nothing is handled.
            if (lvl == null) return false;
            // Reactors take water buckets as coolant.
            if (type() == Type.REACTOR
                    && stack.is(net.minecraft.world.item.Items.WATER_BUCKET)) {
                // A simulated fill first ensures the full 1000 mB fits, so a tank holding more
                // than 7000 mB keeps the bucket. The method returns true either way, so the bucket
                // is not used on the world.
                if (!lvl.isClientSide
                        && coolant.fill(new FluidStack(Fluids.WATER, 1000),
                        IFluidHandler.FluidAction.SIMULATE) == 1000) {
                    coolant.fill(new FluidStack(Fluids.WATER, 1000),
                            IFluidHandler.FluidAction.EXECUTE);
                    // Creative players keep their full bucket.
                    if (!player.getAbilities().instabuild) {
                        player.setItemInHand(hand,
                                new ItemStack(net.minecraft.world.item.Items.BUCKET));
                    }
                    lvl.playSound(null, getBlockPos(), net.minecraft.sounds.SoundEvents.BUCKET_EMPTY,
                            net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                }
                return true;
            }
            // This check runs on both sides, so client and server agree on whether the click is
            // consumed.
            if (!items.isItemValid(0, stack)) {
                return false;
            }
            if (!lvl.isClientSide) {
                // A copy is inserted and the player's hand gets the remainder; in creative the
                // held stack is left untouched.
                var rest = items.insertItem(0, stack.copy(), false);
                if (!player.getAbilities().instabuild) {
                    player.setItemInHand(hand, rest);
                }
                lvl.playSound(null, getBlockPos(),
                        net.minecraft.sounds.SoundEvents.ITEM_FRAME_ADD_ITEM,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 0.8f);
            }
            return true;
        }

        /** Burns one tick of fuel, starting a new item when the last one has run out. */
        private boolean burnFuel(int perTick) {
            // The buffer check applies only when a new item would start, so an item already
            // burning runs to the end even if the buffer is full.
            if (burn <= 0) {
                // Don't start a new item while the buffer can't take a tick's output.
                if (fuel.isEmpty() || energy.getEnergyStored() > capacity() - perTick) return false;
                int ticks = fuelTicks(type(), fuel);
                if (ticks <= 0) return false;
                // The remainder is read before shrinking and only fills the slot once the stack is
                // used up, so the last item burned can leave its container behind for extractItem.
                var remainder = fuel.getCraftingRemainingItem();
                fuel.shrink(1);
                if (fuel.isEmpty() && !remainder.isEmpty()) {
                    fuel = remainder.copy();
                }
                burnTotal = ticks;
                burn = ticks;
                setChanged();
            }
            // The first tick of a new item counts as burned, so a 1600-tick item produces output
            // on exactly 1600 calls.
            burn--;
            return true;
        }

        @Override
        protected int produce(Level level, BlockPos pos, BlockState state) {
            // Offsetting the game time by the position spreads the once-every-20-ticks samples of
            // different generators across ticks.
            boolean slow = (level.getGameTime() + pos.asLong()) % 20 == 0;
            // FUEL and BIO never touch cached; the sampled Types return it on every tick between
            // samples.
            int made = switch (type()) {
                case FUEL -> burnFuel(FUEL_RATE) ? FUEL_RATE : 0;
                case BIO -> burnFuel(BIO_RATE) ? BIO_RATE : 0;
                case WIND -> {
                    if (slow) cached = wind(level, pos);
                    yield cached;
                }
                case WATER -> {
                    if (slow) cached = water(level, pos);
                    yield cached;
                }
                case LAVA -> {
                    if (slow) cached = lava(level, pos);
                    yield cached;
                }
                case TEG -> {
                    if (slow) cached = recoveredHeat(level, pos);
                    yield cached;
                }
                case REACTOR -> reactor(level, pos);
            };
            // Only write the state when it changes.
            boolean lit = made > 0;
            // Flag 2 sends the new state to clients without triggering neighbour updates.
            if (state.hasProperty(LIT) && state.getValue(LIT) != lit) {
                level.setBlock(pos, state.setValue(LIT, lit), 2);
            }
            return made;
        }

        private int wind(Level level, BlockPos pos) {
            // Wind needs open sky directly above the block.
            if (!level.canSeeSky(pos.above())) return 0;
            // Rises with height: 10 at y=64, clamped to 4..40.
            double base = Math.max(4, Math.min(40, 10 + (pos.getY() - 64) * 0.6));
            // Example: at y = 120 the base is 10 + 56 × 0.6 = 43.6, clamped to 40, then ×1.5 gives
            // 60, and in a thunderstorm ×1.6 gives 96.
            if (pos.getY() > 100) base *= 1.5;
            if (level.isThundering()) base *= 1.6;
            else if (level.isRaining()) base *= 1.25;
            // Slow sine gusts.
            double gust = 0.9 + 0.2 * Math.sin((level.getGameTime() + pos.asLong()) / 240.0);
            // The gust factor swings between 0.9 and 1.1, with one full cycle about every 1,508
            // ticks.
            return (int) Math.round(base * gust);
        }

        /**
         * Checks all six neighbours and records how many hold water for the readout. Example: two
         * flowing neighbours and one source give 5 + 5 + 1 = 11; six flowing ones give 30, the
         * WATER peak.
         */
        private int water(Level level, BlockPos pos) {
            int made = 0;
            sources = 0;
            for (var d : Direction.values()) {
                var fs = level.getFluidState(pos.relative(d));
                if (fs.is(FluidTags.WATER)) {
                    sources++;
                    made += fs.isSource() ? 1 : 5;   // flowing water gives more than still
                }
            }
            return made;
        }

        /**
         * Pays 12 per adjacent lava block, ×1.5 in ultra-warm dimensions such as the Nether, so
         * six lava neighbours there give 72 × 1.5 = 108, the LAVA peak.
         */
        private int lava(Level level, BlockPos pos) {
            sources = 0;
            for (var d : Direction.values()) {
                if (level.getFluidState(pos.relative(d)).is(FluidTags.LAVA)) sources++;
            }
            double made = sources * 12.0;
            if (level.dimensionType().ultraWarm()) made *= 1.5;
            return (int) Math.round(made);
        }

        private int recoveredHeat(Level level, BlockPos pos) {
            double watts = 0;
            sources = 0;
            for (var tower : DeviceNet.around(level, pos, 5, LaptopBlockEntity.class)) {
                // Only running tower blocks with positive heat count as sources.
                if (!(tower.getBlockState().getBlock() instanceof TowerBlock) || !tower.isRunning()) continue;
                int heat = LaptopStorage.heat(tower.parts());
                if (heat <= 0) continue;
                // A tower's heat is split between all TEGs near it.
                int tegs = 0;
                for (var gen : DeviceNet.around(level, tower.getBlockPos(), 5, GeneratorEntity.class)) {
                    if (gen.type() == Type.TEG) tegs++;
                }
                // Dividing by the TEG count near that tower splits its heat among them; Math.max
                // keeps a zero count from dividing by zero.
                watts += (double) heat / Math.max(1, tegs);
                sources++;
            }
            return (int) Math.min(Type.TEG.peak, Math.round(watts * TEG_RECOVERY / 20));
        }

        /**
         * Counts casings in the 26 blocks of the 3×3×3 cube around the core, skipping the core
         * itself.
         */
        private int countCasings(Level level, BlockPos pos) {
            int n = 0;
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
                if (!p.equals(pos) && level.getBlockState(p).getBlock() instanceof ReactorCasingBlock) n++;
            }
            return n;
        }

        private int reactor(Level level, BlockPos pos) {
            long t = level.getGameTime() + pos.asLong();
            if (t % 40 == 0) {
                casings = countCasings(level, pos);
                // The reactor is formed only when every one of the 26 surrounding blocks is a
                // casing.
                formed = casings == 26;
            }
            // Hysteresis: scram clears only once heat is back down to SAFE_HEAT or below.
            if (scram && heat <= SAFE_HEAT) {
                scram = false;
                setChanged();
            }
            // Checking the buffer here, on every tick, pauses a reactor even in the middle of a
            // cell, and short-circuiting keeps burnFuel from consuming fuel on those ticks.
            boolean run = formed && !scram && energy.getEnergyStored() <= capacity() - REACTOR_OUTPUT
                    && burnFuel(REACTOR_OUTPUT);
            if (run) {
                // A running tick with coolant drains 1 mB and cools by 1, so a full tank lasts
                // 8,000 running ticks. Dry, heat climbs 3 per tick, reaching 1,000 from 0 in 334
                // ticks.
                if (coolant.getFluidAmount() > 0) {
                    coolant.drain(1, IFluidHandler.FluidAction.EXECUTE);
                    heat = Math.max(0, heat - 1);
                } else {
                    heat += 3;
                }
            } else {
                // Idle cooling is 2 per tick, so after a scram it takes 400 ticks to fall from
                // 1,000 to 200.
                heat = Math.max(0, heat - 2);
            }
            // Heat is clamped at MAX_HEAT, and the scram sound plays only on the tick the scram
            // begins.
            if (heat >= MAX_HEAT) {
                heat = MAX_HEAT;
                if (!scram) {
                    scram = true;
                    level.playSound(null, pos, net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                            net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.6f);
                }
            } else if (heat >= WARN_HEAT && t % 40 == 0) {
                // Between WARN_HEAT and MAX_HEAT a warning beep sounds every 40 ticks, on the same
                // phase as the casing check.
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BIT.value(),
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 2.0f);
            }
            // Sync the heat readout once a second.
            if (t % 20 == 0) setChanged();
            return run ? REACTOR_OUTPUT : 0;
        }

        /**
         * The translation key ends in the Type id, and each Type passes its own argument list, so
         * a translation's placeholders must follow this order. The burn percentage is time left:
         * 300 of 1,200 ticks left gives 25.
         */
        public Component status() {
            String key = "message.laptopmod.generator." + type().id;
            int buffer = LaptopStorage.percent(energy.getEnergyStored(), capacity());
            return switch (type()) {
                case FUEL, BIO -> Component.translatable(key,
                        made, fuel.isEmpty() ? 0 : fuel.getCount(),
                        fuel.isEmpty() ? Component.translatable("message.laptopmod.generator.nothing")
                                : fuel.getHoverName(),
                        burnTotal <= 0 ? 0 : burn * 100 / burnTotal, buffer);
                case WIND -> Component.translatable(key, made, getBlockPos().getY(), buffer);
                case WATER, LAVA -> Component.translatable(key, made, sources, buffer);
                case TEG -> Component.translatable(key, made, sources, buffer);
                // An unformed reactor reports only how many of the 26 casings are in place; a
                // scrammed one swaps the key but keeps the same arguments.
                case REACTOR -> !formed
                        ? Component.translatable("message.laptopmod.generator.reactor_unformed", casings)
                        : Component.translatable(scram ? "message.laptopmod.generator.reactor_scram"
                                        : key,
                                made, heat * 100 / MAX_HEAT, coolant.getFluidAmount(),
                                fuel.getCount(), burnTotal <= 0 ? 0 : burn * 100 / burnTotal, buffer);
            };
        }

        /**
         * Heat, scram and coolant are written only for reactors; formed, casings, cached and
         * sources are never saved and are rebuilt by ticking.
         */
        @Override
        protected void saveAdditional(CompoundTag tag,
                                      net.minecraft.core.HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            if (!fuel.isEmpty()) tag.put("fuel", fuel.save(registries));
            tag.putInt("burn", burn);
            tag.putInt("burnTotal", burnTotal);
            if (type() == Type.REACTOR) {
                tag.put("coolant", coolant.writeToNBT(registries, new CompoundTag()));
                tag.putInt("heat", heat);
                tag.putBoolean("scram", scram);
            }
        }

        @Override
        protected void loadAdditional(CompoundTag tag,
                                      net.minecraft.core.HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // A missing or unreadable fuel tag loads as an empty slot.
            fuel = tag.contains("fuel")
                    ? ItemStack.parse(registries, tag.getCompound("fuel")).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            burn = tag.getInt("burn");
            burnTotal = tag.getInt("burnTotal");
            if (tag.contains("coolant")) coolant.readFromNBT(registries, tag.getCompound("coolant"));
            // Missing keys read as 0 or false, so entities saved without reactor data load with no
            // heat and no scram.
            heat = tag.getInt("heat");
            scram = tag.getBoolean("scram");
        }
    }
}
