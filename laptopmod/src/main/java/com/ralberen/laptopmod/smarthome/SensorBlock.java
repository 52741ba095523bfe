/*
 * Sensor blocks of nine kinds that share one class, with a server-ticked block entity turning a
 * periodic measurement into a redstone output. Each server tick calls SensorEntity.serverTick,
 * which calls measure every EVERY ticks with a per-position offset. measure stores the raw reading
 * in value and the derived strength in signal, and only when the signal changes does it flip the
 * POWERED state or notify neighbours. getSignal reads signal back, but only while POWERED is set.
 * Right-clicking cycles the motion filter or shows the reading; swiping a bank card on a card
 * reader records the card and measures at once.
 */
package com.ralberen.laptopmod.smarthome;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.electronics.ElectricNet;
import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.registry.ModSmartHome;
import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * One block class for every sensor kind; the {@link Kind} decides what is
 * measured. Each sensor measures periodically and drives a redstone signal
 * from its reading.
 */
public class SensorBlock extends DeviceBlock implements EntityBlock, CableDevice {
    /**
     * Mirrors whether signal is above zero; getSignal outputs nothing unless this is set, so
     * measure must keep the two in step.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * Ranges in blocks from the sensor. The motion box grows the sensor's unit cube by 6 on each
     * side, making 13 blocks across, and the smoke scan covers a 9×9×9 cube (729 states).
     */
    public static final int MOTION_RANGE = 6;
    public static final int SMOKE_RANGE = 4;
    /**
     * The heat scan covers a 7×7×7 cube (343 states), the sensor's own position included.
     */
    public static final int HEAT_RANGE = 3;
    /** How long a swiped card keeps the reader active, in ticks. */
    public static final int CARD_TICKS = 40;
    /** Measure every half second. */
    public static final int EVERY = 10;

    /** Marker value for "nothing to read". */
    public static final int NONE = Integer.MIN_VALUE;

    /**
     * key is the lower-case enum name, used to build the "os.laptopmod.home.val.<key>" translation
     * keys and SmartDevices' "sensor.<key>" type.
     */
    public enum Kind {
        MOTION("motion_sensor"),
        LIGHT("light_sensor"),
        TEMPERATURE("temperature_sensor"),
        CONTACT("contact_sensor"),
        SMOKE("smoke_detector"),
        LEAK("leak_sensor"),
        ENERGY("energy_meter"),
        LEVEL("level_sensor"),
        CARD("card_reader");

        public final String id;
        public final String key;

        Kind(String id) {
            this.id = id;
            this.key = name().toLowerCase(Locale.ROOT);
        }

        /** True when the value is a measurement rather than on/off. */
        public boolean numeric() {
            // Numeric kinds show their raw value; the other kinds get an ".on"/".off" suffix in
            // reading(), except CARD, which reading() handles first.
            return this == MOTION || this == LIGHT || this == TEMPERATURE || this == ENERGY || this == LEVEL;
        }
    }

    public final Kind kind;

    public SensorBlock(BlockBehaviour.Properties props, Kind kind) {
        super(props, 3, 3, 13, 13, 13, 16);
        this.kind = kind;
        // A newly placed sensor starts facing north and unpowered.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec captures this block's kind, because the properties alone cannot tell which
        // sensor to rebuild.
        return simpleCodec(props -> new SensorBlock(props, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    @Override
    public boolean acceptsCable(BlockState state, Direction side) {
        // Only the energy meter takes a cable.
        return kind == Kind.ENERGY;
    }

    /** The block the sensor's back faces. */
    public static BlockPos behind(BlockState state, BlockPos pos) {
        // Returns the neighbour on the opposite side from FACING; a sensor facing north reads the
        // block to its south. Contact and level sensors watch this block.
        return pos.relative(state.getValue(FACING).getOpposite());
    }

    /* ---------- block entity ---------- */

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SensorEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client and for foreign entity types, so measurements only ever
        // happen on the server.
        if (level.isClientSide || type != ModSmartHome.SENSOR_BE.get()) return null;
        return (lvl, pos, st, be) -> ((SensorEntity) be).serverTick();
    }

    /* ---------- redstone: a sensor can drive contraptions too ---------- */

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Gives the same strength toward every direction; the entity's signal is returned only
        // when POWERED is set and an entity is present.
        return state.getValue(POWERED) && level.getBlockEntity(pos) instanceof SensorEntity s ? s.signal : 0;
    }

    /* ---------- interaction ---------- */

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SensorEntity s) {
            if (kind == Kind.MOTION) {
                // Cycles 0 → 1 → 2 → 0: players only, anything alive, hostiles only. setChanged
                // makes the new mode part of the saved data.
                s.mode = (s.mode + 1) % 3;
                s.setChanged();
                player.displayClientMessage(Component.translatable("message.laptopmod.sensor.mode",
                        Component.translatable("os.laptopmod.home.mode." + s.mode)), true);
            } else {
                player.displayClientMessage(Component.translatable("message.laptopmod.sensor.reads",
                        s.displayName(), s.reading()), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything other than a bank card on a card reader falls through to the default handling,
        // which for an empty hand is useWithoutItem.
        if (kind != Kind.CARD || !(stack.getItem() instanceof BankCardItem)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        BankCardItem.Holder holder = BankCardItem.holder(stack);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SensorEntity s) {
            // A card without a holder is refused with a low bass note and is not recorded.
            if (holder == null) {
                player.displayClientMessage(Component.translatable("message.laptopmod.sensor.blank_card"), true);
                level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.6f, 0.6f);
            } else {
                s.readCard(holder);
                player.displayClientMessage(Component.translatable(
                        "message.laptopmod.sensor.card", holder.name()), true);
            }
        }
        // Returns success on both sides even when the server did nothing, so the hand swings
        // either way.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /* =============================== entity ============================== */

    public static class SensorEntity extends NamedDeviceEntity {
        /** The latest measurement, or NONE when there is nothing to read. */
        int value;
        /** Redstone strength derived from {@link #value}. */
        int signal;
        /** Motion filter: 0 = players only, 2 = hostiles only, anything else = anything alive. */
        int mode;

        /** Name on the last card swiped. */
        String lastCard = "";
        /** Owner of the last card swiped, if known. */
        @Nullable
        UUID lastCardOwner;

        /**
         * Game time until which a card reader reads 1; set by readCard and not written by
         * saveAdditional.
         */
        long cardUntil;

        /** -1 until the deterministic stagger has been chosen; see {@link #serverTick()}. */
        private int timer = -1;

        public SensorEntity(BlockPos pos, BlockState state) {
            super(ModSmartHome.SENSOR_BE.get(), pos, state);
        }

        public Kind kind() {
            // Assumes the entity sits on a SensorBlock; the kind is read from the block, not
            // stored in the entity.
            return ((SensorBlock) getBlockState().getBlock()).kind;
        }

        /** The latest measurement. */
        public int value() {
            return value;
        }

        /** The current redstone output strength. */
        public int signal() {
            return signal;
        }

        public int mode() {
            return mode;
        }

        public String lastCard() {
            return lastCard;
        }

        @Nullable
        public UUID lastCardOwner() {
            return lastCardOwner;
        }

        /** True for a positive reading. */
        public boolean active() {
            // NONE is negative, so a sensor with nothing to read counts as inactive.
            return value != NONE && value > 0;
        }

        /** Human-readable form of the current reading. */
        public Component reading() {
            if (value == NONE) return Component.translatable("os.laptopmod.home.val.none");
            if (kind() == Kind.CARD) {
                return value > 0
                        ? Component.translatable("os.laptopmod.home.val.card", lastCard)
                        : Component.translatable("os.laptopmod.home.val.card_idle");
            }
            // For example, a light reading of 12 uses "os.laptopmod.home.val.light" with 12, and
            // an open contact uses "os.laptopmod.home.val.contact.on" with 1.
            return Component.translatable("os.laptopmod.home.val." + kind().key
                    + (kind().numeric() ? "" : value > 0 ? ".on" : ".off"), value);
        }

        /** Records a swiped card and keeps the reader active for {@link #CARD_TICKS}. */
        void readCard(BankCardItem.Holder holder) {
            lastCard = holder.name();
            lastCardOwner = holder.owner();
            // cardUntil must be set before measure runs, so the CARD case already sees the reader
            // as active.
            cardUntil = level.getGameTime() + CARD_TICKS;
            level.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_PLING.value(),
                    SoundSource.BLOCKS, 0.6f, 1.8f);
            // Measures at once so the output turns on without waiting up to EVERY ticks for the
            // next scheduled measurement.
            measure();
        }

        /** Measures every {@link #EVERY} ticks, staggered by position. */
        void serverTick() {
            // floorMod keeps the start in 0..9 even for a negative hash. A start of 7 runs 8, 9,
            // 10, so the first measurement comes on the third tick and then every 10 ticks, and
            // sensors at different positions spread over different ticks.
            if (timer < 0) timer = Math.floorMod(worldPosition.hashCode(), EVERY);
            if (++timer < EVERY) return;
            timer = 0;
            measure();
        }

        public void measure() {
            // Readings need a ServerLevel; on a client level nothing changes.
            if (!(level instanceof ServerLevel server)) return;
            BlockState state = getBlockState();
            int before = value;
            int beforeSignal = signal;
            value = read(server, state);
            // A NONE reading always drives 0 rather than going through signalOf.
            signal = value == NONE ? 0 : signalOf(value);

            // Chirp while smoke is detected.
            if (kind() == Kind.SMOKE && value > 0 && server.getGameTime() % 20 < 10) {
                server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BIT.value(),
                        SoundSource.BLOCKS, 1.5f, 2.0f);
            }

            // When the strength changes but POWERED already matches (light 8 → 12), the state
            // stays the same, so neighbours must be told directly to re-read the new strength.
            if (signal != beforeSignal) {
                boolean on = signal > 0;
                if (state.getValue(POWERED) != on) {
                    // setBlock to a different state fires neighbour updates on its own.
                    server.setBlock(worldPosition, state.setValue(POWERED, on), Block.UPDATE_ALL);
                } else {
                    server.updateNeighborsAt(worldPosition, state.getBlock());
                }
            }
            // Only a changed reading marks the entity dirty; mode changes are marked in
            // useWithoutItem.
            if (value != before) setChanged();
        }

        /** Redstone strength for a reading. */
        private int signalOf(int v) {
            return switch (kind()) {
                case LIGHT -> Mth.clamp(v, 0, 15);
                // For example, 20 °C gives 40 * 15 / 80 = 7 after integer division, and 30 °C
                // gives 9. Anything at or below -20 gives 0, and anything at or above 60 gives 15.
                case TEMPERATURE -> Mth.clamp((v + 20) * 15 / 80, 0, 15); // -20..60 °C → 0..15
                case ENERGY -> {
                    ElectricNet.Stats s = ElectricNet.stats(level, worldPosition);
                    // Strength follows the network's use() scaled to 15, not the watt reading, but
                    // is at least 1 whenever watts are positive. A use of 0.5 rounds 7.5 up to 8.
                    yield v <= 0 ? 0 : Mth.clamp((int) Math.round(s.use() * 15.0), 1, 15);
                }
                // For example, 1% gives 1, 50% gives 1 + 7 = 8, and 100% gives 15.
                case LEVEL -> v <= 0 ? 0 : 1 + Math.min(14, v * 14 / 100); // 1 anything..15 full
                // Motion counts, contact, smoke, leak and card readings give full strength for any
                // positive value.
                default -> v > 0 ? 15 : 0;
            };
        }

        private int read(ServerLevel level, BlockState state) {
            BlockPos pos = worldPosition;
            return switch (kind()) {
                case MOTION -> {
                    AABB box = new AABB(pos).inflate(MOTION_RANGE);
                    // The value is the number of matching living entities, so motion readings are
                    // counts and the signal is 15 for one or more.
                    yield level.getEntitiesOfClass(LivingEntity.class, box, e ->
                            e.isAlive() && !e.isSpectator() && switch (mode) {
                                case 0 -> e instanceof Player;
                                case 2 -> e instanceof Enemy;
                                default -> true;
                            }).size();
                }
                case LIGHT -> level.getMaxLocalRawBrightness(pos);
                case TEMPERATURE -> {
                    // Roughly the number a thermometer on this wall would give:
                    // biome baseline, a colder night, rain hitting the block,
                    // heat from furnaces and fire, and cold from ice and snow.
                    float base = level.getBiome(pos).value().getBaseTemperature();
                    // Scales the biome base temperature to degrees. A base of 0.8 gives
                    // round(18.0) = 18.
                    int c = Math.round(base * 25.0F - 2.0F);
                    // Night only cools dimensions with sky light, and rain counts only if it falls
                    // on the block above.
                    if (level.dimensionType().hasSkyLight() && !level.isDay()) c -= 4;
                    if (level.isRainingAt(pos.above())) c -= 3;
                    int heat = 0;
                    for (BlockPos p : BlockPos.betweenClosed(pos.offset(-HEAT_RANGE, -HEAT_RANGE, -HEAT_RANGE),
                            pos.offset(HEAT_RANGE, HEAT_RANGE, HEAT_RANGE))) {
                        BlockState s = level.getBlockState(p);
                        // Fire, lava and magma add 8, lit campfires and furnaces add 6, and ice
                        // and snow take 2. The hasProperty check keeps getValue from failing on
                        // blocks without LIT.
                        if (s.is(BlockTags.FIRE) || s.getFluidState().is(FluidTags.LAVA) || s.is(Blocks.MAGMA_BLOCK)) {
                            heat += 8;
                        } else if ((s.is(BlockTags.CAMPFIRES) || s.getBlock() instanceof AbstractFurnaceBlock)
                                && s.hasProperty(BlockStateProperties.LIT) && s.getValue(BlockStateProperties.LIT)) {
                            heat += 6;
                        } else if (s.is(BlockTags.ICE) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW)) {
                            heat -= 2;
                        }
                    }
                    // Heat is capped to -30..60 before it is added, and the total to -40..120.
                    // Base 18 with two lit furnaces and one fire gives 18 + 20 = 38.
                    yield Mth.clamp(c + Mth.clamp(heat, -30, 60), -40, 120);
                }
                case CONTACT -> {
                    BlockState s = level.getBlockState(behind(state, pos));
                    // A block behind without an OPEN property, such as a wall, gives NONE: signal
                    // 0 and the "none" reading.
                    if (!s.hasProperty(BlockStateProperties.OPEN)) yield NONE;
                    yield s.getValue(BlockStateProperties.OPEN) ? 1 : 0;
                }
                case SMOKE -> {
                    boolean any = false;
                    for (BlockPos p : BlockPos.betweenClosed(pos.offset(-SMOKE_RANGE, -SMOKE_RANGE, -SMOKE_RANGE),
                            pos.offset(SMOKE_RANGE, SMOKE_RANGE, SMOKE_RANGE))) {
                        BlockState s = level.getBlockState(p);
                        if (s.is(BlockTags.FIRE) || s.getFluidState().is(FluidTags.LAVA) ||
                                (s.is(BlockTags.CAMPFIRES) && s.getValue(BlockStateProperties.LIT))) {
                            any = true;
                            // Stops at the first burning block; entities on fire are searched only
                            // when no block is found.
                            break;
                        }
                    }
                    if (!any) {
                        any = !level.getEntitiesOfClass(Entity.class, new AABB(pos).inflate(SMOKE_RANGE), Entity::isOnFire).isEmpty();
                    }
                    yield any ? 1 : 0;
                }
                case LEAK -> {
                    // Checks the sensor's own position, then the six neighbours, then two blocks
                    // straight down.
                    if (level.getFluidState(pos).is(FluidTags.WATER)) yield 1;
                    for (Direction d : Direction.values()) {
                        if (level.getFluidState(pos.relative(d)).is(FluidTags.WATER)) yield 1;
                    }
                    // Water two blocks below also counts.
                    yield level.getFluidState(pos.below(2)).is(FluidTags.WATER) ? 1 : 0;
                }
                case ENERGY -> {
                    // Reads the electric network the meter is cabled to.
                    ElectricNet.Stats s = ElectricNet.stats(level, pos);
                    // An uncabled meter reads NONE; a cabled one reports the network's watts.
                    yield s.cabled() ? s.watts() : NONE;
                }
                case LEVEL -> {
                    Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
                    // Queries the block behind through its face that touches the sensor; for a
                    // sensor facing north that is the north face of the block to the south.
                    IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, behind(state, pos), facing);
                    // A container with no handler or no slots reads NONE, not 0.
                    if (h == null || h.getSlots() == 0) yield NONE;
                    double full = 0;
                    for (int i = 0; i < h.getSlots(); i++) {
                        ItemStack s = h.getStackInSlot(i);
                        if (s.isEmpty()) continue;
                        // Fill of each slot, relative to what that slot can hold of this item.
                        int max = Math.max(1, Math.min(h.getSlotLimit(i), s.getMaxStackSize()));
                        full += (double) s.getCount() / max;
                    }
                    // Averages over every slot, empty ones included. One item in a 27-slot chest
                    // gives 1/64/27*100 ≈ 0.06, floored to 0, then shown as 1. A single full stack
                    // of 64 gives 100/27, floored to 3.
                    int pct = (int) Math.floor(full * 100 / h.getSlots());
                    yield full > 0 ? Math.max(1, pct) : 0; // any content shows at least 1
                }
                // Reads 1 for CARD_TICKS after a swipe and 0 afterwards, once a scheduled
                // measurement sees the time has passed.
                case CARD -> level.getGameTime() < cardUntil ? 1 : 0;
                default -> 0;
            };
        }

        /** Sets the custom name; blank clears it. */
        public void rename(String name) {
            // A blank or whitespace-only name removes the custom name, so displayName falls back
            // to its default.
            setCustomName(name.isBlank() ? null : Component.literal(name));
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("mode", mode);
            tag.putString("lastCard", lastCard);
            // The owner is written only when known, so loadAdditional can tell an absent owner
            // from a present one.
            if (lastCardOwner != null) tag.putUUID("lastCardOwner", lastCardOwner);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // Missing keys load as 0 and "". value and signal are not stored, so they stay at 0
            // until the first measurement after loading.
            mode = tag.getInt("mode");
            lastCard = tag.getString("lastCard");
            lastCardOwner = tag.hasUUID("lastCardOwner") ? tag.getUUID("lastCardOwner") : null;
        }
    }
}
