package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Generators. One block, eight flavors ({@link Type}) sharing the power-box plumbing (buffer and
 * output); what differs is how a {@link GeneratorEntity} produces Mfe/t.
 */
public class GeneratorBlock extends PowerBoxBlock {

    public enum Type {
        FUEL(40, 40_000),  // burn vanilla furnace fuel
        BIO(20, 20_000),   // burn compostables
        WIND(90, 30_000),  // needs open sky; height and storms boost it
        WATER(30, 20_000), // adjacent water, flowing counts more than sources
        LAVA(108, 40_000), // adjacent lava, more in ultra-warm dimensions
        TEG(60, 20_000),   // takes no items — recovers heat from running towers nearby
        REACTOR(1_200, 1_000_000),   // the big one: 26-casing 3×3×3 shell, heat, SCRAM
        // Buys power from the grid; the bill is charged to the owner's bank account.
        GRID(400, 20_000);
        public final int peak;      // rate it can make at the optimum moment
        public final int buffer;
        /** lowercase name; also the stem of the status lang key */
        public final String id = name().toLowerCase(java.util.Locale.ROOT);
        Type(int peak, int buffer) { this.peak = peak; this.buffer = buffer; }
        /**
         * This gates both the item capability and the fuel slot's use.
         */
        public boolean takesItems() { return this == FUEL || this == BIO || this == REACTOR; }
    }

    public static final MapCodec<GeneratorBlock> CODEC =
            simpleCodec(p -> new GeneratorBlock(p, Type.FUEL));
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public GeneratorBlock(Properties props, Type type) {
        super(props, Kind.GENERATOR);
        this.type = type;
        registerDefaultState(stateDefinition.any()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH)
                .setValue(LIT, false));
    }

    public final Type type;

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING, LIT);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource rng) {
        if (!state.getValue(LIT)) return;
        double cx = pos.getX() + 0.5, cy = pos.getY(), cz = pos.getZ() + 0.5;
        switch (type) {
            case FUEL -> {
                // smoke from the exhaust stack
                double ox = 0.21875, oz = 0.21875; // stack offset from the block centre, rotated with FACING
                // Rotates the north offset in 90° steps: east gives (-0.21875, 0.21875), south (-,
                // -), west (0.21875, -0.21875).
                switch (state.getValue(HorizontalDirectionalBlock.FACING)) {
                    case EAST -> { double t = ox; ox = -oz; oz = t; }
                    case SOUTH -> { ox = -ox; oz = -oz; }
                    case WEST -> { double t = ox; ox = oz; oz = -t; }
                    default -> {}
                }
                level.addParticle(ParticleTypes.SMOKE, cx + ox, cy + 1.02, cz + oz, 0, 0.04, 0);
            }
            case BIO -> { if (rng.nextInt(3) == 0) level.addParticle(ParticleTypes.COMPOSTER,
                    cx + (rng.nextDouble() - 0.5) * 0.5, cy + 1.02, cz + (rng.nextDouble() - 0.5) * 0.5, 0, 0, 0); }
            case LAVA -> { if (rng.nextInt(5) == 0) level.addParticle(ParticleTypes.LAVA, cx, cy + 1, cz, 0, 0, 0); }
            case TEG -> { if (rng.nextInt(4) == 0) level.addParticle(ParticleTypes.WHITE_ASH,
                    cx + (rng.nextDouble() - 0.5) * 0.7, cy + 0.95, cz + (rng.nextDouble() - 0.5) * 0.7, 0, 0.03, 0); }
            case REACTOR -> { if (rng.nextInt(2) == 0) level.addParticle(ParticleTypes.CLOUD,
                    cx + (rng.nextDouble() - 0.5) * 0.6, cy + 1.05, cz + (rng.nextDouble() - 0.5) * 0.6, 0, 0.06, 0); }
            default -> {} // the other types have no particles
        }
    }

    /** The grid meter is bound to whoever places it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer sets an owner. A GRID placed any other way stays unowned and
        // produces nothing.
        if (type == Type.GRID && placer instanceof Player p
                && level.getBlockEntity(pos) instanceof GeneratorEntity be) {
            be.owner = p.getUUID();
            be.ownerName = p.getGameProfile().getName();
            be.setChanged();
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the player who places it.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, ctx.getHorizontalDirection().getOpposite());
    }

    // Silhouette per flavor: a mast for wind, a slab for the TEG, a full cube for water and the
    // reactor, a box for the rest.
    private static final VoxelShape BOX = Block.box(1, 0, 1, 15, 14, 15);
    private static final VoxelShape MAST = Block.box(5, 0, 5, 11, 16, 11);
    private static final VoxelShape SLAB = Block.box(1, 0, 1, 15, 10, 15);
    private static final VoxelShape FULL = Block.box(0, 0, 0, 16, 16, 16); // water / reactor

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (type) {
            case WIND -> MAST;
            case WATER, REACTOR -> FULL;
            case TEG -> SLAB;
            default -> BOX;
        };
    }

    @Override public int bufferSize() { return type.buffer; }
    @Override public int peakOutput() { return type.peak; }
    @Override @Nullable public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GeneratorEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks. The client shows LIT only through animateTick particles.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.GENERATOR.get(),
                (l, p, s, e) -> PowerBoxEntity.serverTick(l, p, s, (PowerBoxEntity) e));
    }

    // Right click: drop fuel in; for the reactor a water bucket tops up the coolant.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof GeneratorEntity be) {
            return be.interact(player, hand) ? ItemInteractionResult.sidedSuccess(level.isClientSide)
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hit) {
        if (level.getBlockEntity(pos) instanceof GeneratorEntity be) {
            if (!level.isClientSide) {
                // Shift with an empty hand returns the whole slot, live fuel included, unlike
                // extractItem, which only gives up non-fuel.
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
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The block check keeps LIT toggles from dropping fuel: produce() calls setBlock on this
        // same block whenever LIT flips, and that also runs onRemove.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GeneratorEntity be
                && !be.fuel.isEmpty()) {
            net.minecraft.world.Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), be.fuel);
            be.fuel = ItemStack.EMPTY;
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Burn ticks a single item yields for this flavor (0 = not a fuel). */
    public static int fuelTicks(Type type, ItemStack stack) {
        if (stack.isEmpty()) return 0;
        return switch (type) {
            case FUEL -> Math.max(0, stack.getBurnTime(RecipeType.SMELTING)); // -1 (not fuel) clamps to 0
            case BIO -> {
                var data = stack.getItemHolder().getData(net.neoforged.neoforge.registries
                        .datamaps.builtin.NeoForgeDataMaps.COMPOSTABLES);
                // likelier compost burns longer, at least 40 ticks
                yield data == null ? 0 : Math.max(40, Math.round(400f * data.chance()));
            }
            case REACTOR -> stack.is(com.ralberen.laptopmod.registry.ModItems.FUEL_CELL.get()) ? CELL_TICKS : 0;
            default -> 0;
        };
    }

    // ── reactor constants ─────────────────────────────────────────────────────────────────────
    public static final int REACTOR_OUTPUT = 1_200;
    /**
     * 12,000 ticks at 20 ticks per second is 10 minutes.
     */
    public static final int CELL_TICKS = 12_000;        // ~10 min per cell
    public static final int COOLANT_CAPACITY = 8_000;   // 8 water buckets
    public static final int MAX_HEAT = 1_000;
    public static final int SAFE_HEAT = 200;            // SCRAM requires cooling back under this
    public static final int WARN_HEAT = 800;

    // ── thermoelectric (TEG) constants ────────────────────────────────────────────────────────
    /** Fraction of a running tower's heat the TEGs around it convert, split among them. */
    public static final double TEG_RECOVERY = 0.25;

    // ── fuel burn rates (Mfe/t) ───────────────────────────────────────────────────────────────
    public static final int FUEL_RATE = 40;
    public static final int BIO_RATE = 20;

    // ── block entity ──────────────────────────────────────────────────────────────────────────
    public static class GeneratorEntity extends PowerBoxEntity {
        ItemStack fuel = ItemStack.EMPTY;   // current burn item (one stack max)
        private int burn, burnTotal;        // fuel ticks left / total for the current item
        private int cached;                 // last measured rate of the once-a-second flavors
        private int sources, heat;          // fluid blocks or heated towers seen / reactor heat
        private boolean scram, formed;      // reactor SCRAM latch; shell check result
        private int casings;                // reactor: ReactorCasing blocks in the surrounding 3³
        // GRID: produce nothing when unowned or cut off. Billing accrues in micro-cents
        // (GridTariff) and is charged per whole cent.
        @Nullable java.util.UUID owner; String ownerName = "";
        long owedMicro, billed;  // unbilled micro-cents / total cents billed
        boolean cutOff;  // the owner couldn't pay; no power until the account has a balance again
        /** Cooling tank (IFluidHandler face); only the reactor uses it. Water only. */
        public final net.neoforged.neoforge.fluids.capability.templates.FluidTank coolant =
                new net.neoforged.neoforge.fluids.capability.templates.FluidTank(COOLANT_CAPACITY,
                        fs -> fs.getFluid().isSame(net.minecraft.world.level.material.Fluids.WATER)) {
            @Override protected void onContentsChanged() { setChanged(); }
        };

        public GeneratorEntity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.GENERATOR.get(), pos, state);
        }

        public Type type() {
            // A state whose block is not a GeneratorBlock is treated as FUEL.
            return getBlockState().getBlock() instanceof GeneratorBlock gb ? gb.type : Type.FUEL;
        }

        /** Reactor heat, 0..MAX_HEAT. */
        public int heat() { return heat; }

        /** Reactor shell complete (all 26 casings present). */
        public boolean formed() { return formed; }

        @Nullable public IItemHandler items() { return type().takesItems() ? items : null; }
        /**
         * Only the reactor exposes a fluid handler, and the tank accepts water only.
         */
        @Nullable public IFluidHandler fluids() { return type() == Type.REACTOR ? coolant : null; }

        // Single fuel slot: only valid fuel goes in; only items that no longer count as fuel
        // (e.g. burn remainders) can be pulled out.
        private final IItemHandler items = new IItemHandler() {
            @Override public int getSlots() { return 1; }
            @Override public ItemStack getStackInSlot(int slot) { return fuel; }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean sim) {
                if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
                // The slot takes one item and component set only. Anything else comes back
                // untouched.
                if (!fuel.isEmpty() && !ItemStack.isSameItemSameComponents(fuel, stack)) return stack;
                // For example, 60 coal in the slot leaves room for 4, and the caller gets back a
                // copy holding what did not fit.
                int room = Math.min(stack.getMaxStackSize(), 64) - fuel.getCount();
                if (room <= 0) return stack;
                int moved = Math.min(room, stack.getCount());
                if (!sim) {
                    // Insert and extract change state only when sim is false, so simulated calls
                    // leave the slot as it was.
                    if (fuel.isEmpty()) fuel = stack.copyWithCount(moved);
                    else fuel.grow(moved);
                    setChanged();
                }
                return stack.copyWithCount(stack.getCount() - moved);
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean sim) {
                // Live fuel cannot be pulled out, so automation can only take burn remainders.
                if (fuel.isEmpty() || fuelTicks(type(), fuel) > 0) return ItemStack.EMPTY; // still live
                ItemStack out = fuel.copyWithCount(Math.min(amount, fuel.getCount()));
                if (!sim) { fuel.shrink(out.getCount()); setChanged(); }
                return out;
            }
            @Override public int getSlotLimit(int slot) { return 64; }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return fuelTicks(type(), stack) > 0;
            }
        };

        /**
         * Right-click result, true = consumed (SUCCESS), false = let the default block
         * interaction proceed.
         */
        public boolean interact(Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            Level level = getLevel();
            if (level == null) return false;

            // reactor only: water bucket → coolant (server-side; a full tank is just a no-op)
            if (type() == Type.REACTOR && stack.is(Items.WATER_BUCKET)) {
                // Simulating first means the bucket is taken only when all 1000 mB fit. Returning
                // true even when the tank is full keeps the bucket from pouring water into the
                // world.
                if (!level.isClientSide && coolant.fill(new net.neoforged.neoforge.fluids.FluidStack(
                        net.minecraft.world.level.material.Fluids.WATER, 1000),
                        IFluidHandler.FluidAction.SIMULATE) == 1000) {
                    coolant.fill(new net.neoforged.neoforge.fluids.FluidStack(
                            net.minecraft.world.level.material.Fluids.WATER, 1000),
                            IFluidHandler.FluidAction.EXECUTE);
                    if (!player.getAbilities().instabuild) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
                    level.playSound(null, getBlockPos(), SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1f, 1f);
                }
                return true;
            }
            // everything else goes through the same validity the item handler uses; anything that
            // isn't fuel falls through to the default interaction
            if (!items.isItemValid(0, stack)) return false;
            if (!level.isClientSide) {
                // The insert works on a copy, and the remainder goes back into the hand. In
                // creative the held stack is left as it was.
                ItemStack rest = items.insertItem(0, stack.copy(), false);
                if (!player.getAbilities().instabuild) player.setItemInHand(hand, rest);
                level.playSound(null, getBlockPos(), SoundEvents.ITEM_FRAME_ADD_ITEM,
                        SoundSource.BLOCKS, 0.7f, 0.8f);
            }
            // On the client a valid fuel returns true without inserting, which only predicts the
            // swing. The server does the real insert.
            return true;
        }

        // ── production ────────────────────────────────────────────────────────────────────

        /** Start the next fuel item when due. Never starts one while the buffer can't take a tick's output. */
        private boolean burnFuel(int perTick) {
            if (burn <= 0) {
                // A new item starts only when the buffer can take one whole tick's output, so fuel
                // never burns into a full buffer. burn-- then runs on the starting tick too, so a
                // 1600-tick item gives exactly 1600 producing ticks.
                if (fuel.isEmpty() || energy.getEnergyStored() > capacity() - perTick) return false;
                int ticks = fuelTicks(type(), fuel);
                if (ticks <= 0) return false;
                // lava buckets & co swap to their empty bucket, like a furnace
                var remainder = fuel.getCraftingRemainingItem();
                fuel.shrink(1);
                if (fuel.isEmpty() && !remainder.isEmpty()) fuel = remainder.copy();
                burn = burnTotal = ticks;
                setChanged();
            }
            burn--;
            return true;
        }

        @Override
        protected int produce(Level level, BlockPos pos, BlockState state) {
            // measured flavors refresh once a second, staggered by position
            boolean tick = (level.getGameTime() + pos.asLong()) % 20L == 0L;
            int made = switch (type()) {
                case FUEL -> burnFuel(FUEL_RATE) ? FUEL_RATE : 0;
                case BIO -> burnFuel(BIO_RATE) ? BIO_RATE : 0;
                case WIND -> tick ? (cached = wind(level, pos)) : cached;
                case WATER -> tick ? (cached = water(level, pos)) : cached;
                case LAVA -> tick ? (cached = lava(level, pos)) : cached;
                case TEG -> tick ? (cached = recoveredHeat(level, pos)) : cached;
                case REACTOR -> reactor(level, pos);
                case GRID -> grid(level, pos, tick);
            };
            boolean lit = made > 0;
            if (state.hasProperty(LIT) && state.getValue(LIT) != lit) {
                // LIT is written only when it changes, so lit generators don't cause a block
                // update every tick.
                level.setBlock(pos, state.setValue(LIT, lit), UPDATE_CLIENTS);
            }
            return made;
        }

        /** Needs open sky above; stronger with altitude, in rain and in thunder. */
        private int wind(Level level, BlockPos pos) {
            if (!level.canSeeSky(pos.above())) return 0;
            // Base is 10 + 0.6 per block above y 64, clamped to 4..40. For example, y 80 gives
            // 19.6, rain makes that 24.5, and the gust factor then scales it.
            double base = Math.max(4, Math.min(40, 10 + (pos.getY() - 64) * 0.6));
            if (pos.getY() > 100) base *= 1.5; // high wind
            if (level.isThundering()) base *= 1.6;
            else if (level.isRaining()) base *= 1.25;
            // sin lies in -1..1, so this factor swings between 0.7 and 1.1. Its period is about
            // 1508 ticks, but it is sampled only once a second.
            double gust = 0.9 + 0.2
                    * Math.sin((level.getGameTime() + pos.asLong()) / 240.0); // up to a ±10% breath
            return (int) Math.round(base * gust);
        }

        /** Count adjacent water blocks: source = 1, flowing = 5. */
        private int water(Level level, BlockPos pos) {
            int total = 0; sources = 0;
            for (Direction dir : Direction.values()) {
                var fluid = level.getFluidState(pos.relative(dir));
                if (!fluid.is(FluidTags.WATER)) continue;
                // Six flowing neighbours give 6 × 5 = 30, which is WATER.peak.
                sources++; total += fluid.isSource() ? 1 : 5;
            }
            return total; // six flowing neighbours reach WATER.peak
        }

        /** Adjacent lava blocks × 12, ×1.5 in ultra-warm dimensions. */
        private int lava(Level level, BlockPos pos) {
            sources = 0;
            for (Direction dir : Direction.values())
                if (level.getFluidState(pos.relative(dir)).is(FluidTags.LAVA)) sources++;
            double rate = sources * 12.0;
            if (level.dimensionType().ultraWarm()) rate *= 1.5;
            // Six sides give 72, and × 1.5 in an ultra-warm dimension gives 108.
            return (int) Math.round(rate); // LAVA.peak is all six sides in an ultra-warm dimension
        }

        /** Heat recovered from running towers nearby, each tower's heat split among the TEGs around it. */
        private int recoveredHeat(Level level, BlockPos pos) {
            double watts = 0.0; sources = 0;
            for (LaptopBlockEntity console : DeviceNet.around(level, pos, 5, LaptopBlockEntity.class)) {
                if (!(console.getBlockState().getBlock() instanceof TowerBlock) || !console.isRunning()) continue;
                int heat = LaptopStorage.heat(console.parts());
                if (heat <= 0) continue;
                int tegs = 0; // every TEG around this tower shares its heat
                for (GeneratorEntity teg : DeviceNet.around(level, console.getBlockPos(), 5, GeneratorEntity.class))
                    if (teg.type() == Type.TEG) tegs++;
                // max(1, tegs) keeps this from dividing by zero. For example, a tower at heat 400
                // shared by two TEGs adds 200, and 200 × 0.25 / 20 = 2.5 rounds to 3.
                watts += heat / (double) Math.max(1, tegs);
                sources++;
            }
            // sources counts the contributing towers, not the TEGs, and the status line shows that
            // number.
            return (int) Math.min(Type.TEG.peak, Math.round(watts * TEG_RECOVERY / 20));
        }

        // ── the reactor (3×3×3 ReactorCasing shell) ───────────────────────────────────────────

        private int countCasings(Level level, BlockPos pos) {
            int n = 0;
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1)))
                if (!p.equals(pos) && level.getBlockState(p).getBlock() instanceof ReactorCasingBlock) n++;
            return n;
        }

        /**
         * Runs while the shell is formed, not scrammed and the buffer has room. Coolant keeps it
         * cool; dry it heats up and scrams at MAX_HEAT.
         */
        private int reactor(Level level, BlockPos pos) {
            long t = level.getGameTime() + pos.asLong();
            // formed and casings are not saved, so after a load the reactor stays unformed until
            // the next 40-tick check. Adding or removing a casing also takes up to two seconds to
            // register.
            if (t % 40 == 0) { // re-check the shell every two seconds
                casings = countCasings(level, pos);
                formed = casings == 26;
            }
            // The scram latch clears only here, at 200 heat or less. Idle cooling is 2 per tick,
            // so a scram at 1000 takes 400 ticks (20 s) to release. Dry running adds 3 per tick,
            // so it goes from 0 to 1000 in 334 ticks.
            if (scram && heat <= SAFE_HEAT) { // cooled back off → running again
                scram = false;
                setChanged();
            }
            int out = 0;
            // The && chain short-circuits, so burnFuel, and with it any fuel use, runs only once
            // the shell is formed, the reactor is not scrammed and the buffer has room.
            boolean run = formed && !scram
                    && energy.getEnergyStored() <= capacity() - REACTOR_OUTPUT
                    && burnFuel(REACTOR_OUTPUT);
            if (run) {
                // Cooled running uses 1 mB per tick and sheds 1 heat, so a full 8000 mB tank lasts
                // 8000 running ticks.
                if (coolant.getFluidAmount() > 0) {
                    coolant.drain(1, IFluidHandler.FluidAction.EXECUTE);
                    heat = Math.max(0, heat - 1);
                } else heat += 3; // dry: runs hot
                out = REACTOR_OUTPUT;
            } else {
                heat = Math.max(0, heat - 2); // idle: cools down
            }
            if (heat >= MAX_HEAT) {
                heat = MAX_HEAT;
                if (!scram) {
                    scram = true;
                    level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 0.6f);
                }
            } else if (heat >= WARN_HEAT && t % 40 == 0) {
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 1f, 2f);
            }
            if (t % 20 == 0) setChanged(); // save the heat at least once a second
            return out;
        }

        // ── the grid meter ────────────────────────────────────────────────────────────────────
        private int grid(Level level, BlockPos pos, boolean stepBeat) {
            // Unowned meters, and any call without a server, make nothing and bill nothing.
            if (owner == null || level.getServer() == null) return 0; // unowned: make ZERO
            if (stepBeat) {
                // charge whole cents of the accrued bill to the owner's account, keep the rest
                long cents = owedMicro / 1_000_000L;
                var bank = com.ralberen.laptopmod.bank.BankData.get(level.getServer());
                long day = 1 + level.getDayTime() / 24000L;
                if (cents > 0) {
                    if (bank.book(owner, ownerName, -cents, day,
                            "bank.history.electricity", "")) {
                        owedMicro -= cents * 1_000_000L;
                        billed += cents;
                        cutOff = false;
                    } else if (!cutOff) { // unpayable: lights out, tell the owner once
                        cutOff = true;
                        com.ralberen.laptopmod.os.Notifications.post(level.getServer(), owner, "energy",
                                net.minecraft.network.chat.Component.translatable("os.laptopmod.notify.grid_cut"),
                                com.ralberen.laptopmod.os.Notifications.Severity.CRITICAL, "grid_cut", 6000);
                    }
                } else if (cutOff) {
                    var acc = bank.existing(owner);
                    cutOff = acc == null || acc.balance <= 0; // a positive balance reconnects
                }
                setChanged();
            }
            // While cut off nothing is made and no new charge accrues.
            if (cutOff) return 0;
            int room = capacity() - energy.getEnergyStored();
            // It buys only what fits in the buffer, up to 400 per tick, and that amount is priced
            // at this tick's day time.
            int out = Math.max(0, Math.min(Type.GRID.peak, room));
            owedMicro += GridTariff.microCents(out,
                    level.getDayTime()); // price at the moment of sale
            return out;
        }

        /** Status line shown to the player. */
        public Component status() {
            String key = "message.laptopmod.generator." + type().id; // the enum name IS the key stem
            int pct = LaptopStorage.percent(energy.getEnergyStored(), capacity());
            return switch (type()) {
                case FUEL, BIO -> Component.translatable(key, made,
                        fuel.isEmpty() ? 0 : fuel.getCount(),        // count (or 0)
                        fuel.isEmpty() ? Component.translatable("message.laptopmod.generator.nothing")
                                : fuel.getHoverName(),
                        burnTotal <= 0 ? 0 : burn * 100 / burnTotal, pct);
                case WIND -> Component.translatable(key, made, getBlockPos().getY(), pct);
                case WATER, LAVA -> Component.translatable(key, made, sources, pct);
                case TEG -> Component.translatable(key, made, sources, pct);
                case REACTOR -> !formed
                        ? Component.translatable("message.laptopmod.generator.reactor_unformed", casings)
                        : Component.translatable(scram ? "message.laptopmod.generator.reactor_scram" : key,
                                made, heat * 100 / MAX_HEAT, coolant.getFluidAmount(),
                                fuel.getCount(), burnTotal <= 0 ? 0 : burn * 100 / burnTotal, pct);
                case GRID -> owner == null ? Component.translatable("message.laptopmod.generator.grid_unowned")
                        : Component.translatable(cutOff ? "message.laptopmod.generator.grid_cut" : key, made,
                                com.ralberen.laptopmod.bank.Money // the rate the bill reads at right now
                                        .format(GridTariff.centsPerMfe(getLevel() == null ? 0L
                                                : getLevel().getDayTime())),
                                com.ralberen.laptopmod.bank.Money.format(billed), ownerName, pct);
            };
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
            super.saveAdditional(tag, provider);
            if (!fuel.isEmpty()) tag.put("fuel", fuel.save(provider));
            tag.putInt("burn", burn);
            tag.putInt("burnTotal", burnTotal);
            // Billing fields are written only for an owned meter, and reactor fields only for a
            // reactor.
            if (owner != null) {
                tag.putUUID("owner", owner); tag.putString("ownerName", ownerName);
                tag.putLong("owed", owedMicro); tag.putLong("billed", billed);
                tag.putBoolean("cutOff", cutOff);
            }

            if (type() == Type.REACTOR) {
                tag.put("coolant", coolant.writeToNBT(provider, new CompoundTag()));
                tag.putInt("heat", heat);
                tag.putBoolean("scram", scram);
            }
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
            super.loadAdditional(tag, provider);
            // Missing keys read back as 0, false or an empty string, so unsaved fields reset on
            // load.
            fuel = tag.contains("fuel")
                    ? ItemStack.parse(provider, tag.getCompound("fuel")).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            burn = tag.getInt("burn");
            burnTotal = tag.getInt("burnTotal");
            // Without a coolant tag the tank keeps its current contents instead of being emptied.
            if (tag.contains("coolant")) coolant.readFromNBT(provider, tag.getCompound("coolant"));

            heat = tag.getInt("heat");
            scram = tag.getBoolean("scram");
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
            ownerName = tag.getString("ownerName");
            owedMicro = tag.getLong("owed");
            billed = tag.getLong("billed");
            cutOff = tag.getBoolean("cutOff");
        }

        // ── owner / billing accessors ─────────────────────────────────────────────
        public void setOwner(java.util.UUID id, String name) { owner = id; ownerName = name; }
        public long billed() { return billed; }
        public boolean cutOff() { return cutOff; }

        /** One metering step; whatever it made goes into the buffer. */
        public int gridTick(boolean stepBeat) {
            int out = grid(getLevel(), getBlockPos(), stepBeat);
            // A caller that drives the meter directly gets its output put straight into the
            // buffer.
            if (out > 0) energy.make(out);
            return out;
        }
    }
}
