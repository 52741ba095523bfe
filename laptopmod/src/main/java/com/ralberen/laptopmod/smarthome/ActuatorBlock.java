/*
 * Lets one block class serve five actuator kinds, which share one block entity and keep their
 * switched state in the ON property. The static helpers set, isOn, doors, guarded and announce let
 * other code switch actuators, move nearby doors, test whether a lock guards a position, and
 * broadcast speaker lines. Clicking a block routes through the same set helper. Sirens and
 * sprinklers draw grid watts: set calls the entity's check after each switch, the server ticker
 * calls check again about once a second, and the cached fed flag gates the siren's sound and the
 * sprinkler's effects. A player who places the block becomes its owner, and locks consult that
 * owner.
 */
package com.ralberen.laptopmod.smarthome;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.registry.ModSmartHome;
import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * One block class for five actuator kinds: smart plug, smart lock, siren, sprinkler and
 * smart speaker. The {@link Kind} carries each one's shape and id; all share the
 * {@link ActuatorEntity} block entity.
 */
public class ActuatorBlock extends DeviceBlock implements EntityBlock, CableDevice {
    /**
     * The switched state; for a lock, true means locked, since useWithoutItem locks by setting it
     * true and guarded looks for locks with it set.
     */
    public static final BooleanProperty ON = BooleanProperty.create("on");

    /** Reach of a lock: a 5×5×5 cube around it. */
    public static final int LOCK_RANGE = 2;
    /** Horizontal reach of a sprinkler. */
    public static final int SPRINKLER_RANGE = 4;
    /** Distance in blocks within which players hear a speaker's broadcast. */
    public static final int SPEAKER_RANGE = 24;
    /** Grid watts the siren needs to blare. */
    public static final int SIREN_WATTS = 15;
    /** Grid watts the sprinkler needs to spray. */
    public static final int SPRINKLER_WATTS = 20;

    /**
     * Each constant also gets a key, which is its lowercase enum name: SPRINKLER gives
     * "sprinkler", while PLUG gives "plug" but has the id "smart_plug".
     */
    public enum Kind {
        // shape box: {x1, y1, z1, x2, y2, z2}
        PLUG("smart_plug", 4, 0, 4, 12, 10, 12),
        LOCK("smart_lock", 5, 2, 13, 11, 13, 16),
        SIREN("siren", 4, 0, 4, 12, 10, 12),
        SPRINKLER("sprinkler", 4, 0, 4, 12, 8, 12),
        SPEAKER("smart_speaker", 5, 0, 5, 11, 11, 11);

        public final String id;
        public final String key;
        final double[] box;

        /**
         * The box varargs must hold at least six values, because the ActuatorBlock constructor
         * reads indexes 0 to 5.
         */
        Kind(String id, double... box) {
            this.key = name().toLowerCase(Locale.ROOT);
            this.id = id;
            this.box = box;
        }

        /** Kinds that draw grid power while they're on. */
        public boolean needsPower() {
            // Only these two kinds; getTicker, acceptsCable and check all rely on this test.
            return this == SIREN || this == SPRINKLER;
        }
    }

    public final Kind kind;

    public ActuatorBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties, kind.box[0], kind.box[1], kind.box[2],
                kind.box[3], kind.box[4], kind.box[5]);
        this.kind = kind;
        // plugs start switched on, the other kinds off
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(ON, kind == Kind.PLUG));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // Rebuilds the block with this instance's kind, so each registered kind keeps its own kind
        // through the codec.
        return simpleCodec(p -> new ActuatorBlock(p, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ON);
    }

    public boolean acceptsCable(BlockState state, Direction side) {
        // The side is ignored: plugs, sirens and sprinklers accept cables on every face, while
        // locks and speakers accept none.
        return kind == Kind.PLUG || kind.needsPower();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ActuatorEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // only the power-drawing kinds tick, and only on the server
        if (!level.isClientSide && kind.needsPower()
                && type == ModSmartHome.DEVICE_BE.get()) {
            // The cast holds because newBlockEntity always creates an ActuatorEntity for this
            // type.
            return (l, p, s, be) -> ((ActuatorEntity) be).serverTick();
        }
        // Plugs, locks and speakers get no ticker, and neither does any actuator on the client.
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only player placers set an owner; otherwise owner stays null and mayUse lets anyone
        // operate the block.
        if (placer instanceof Player p && level.getBlockEntity(pos) instanceof ActuatorEntity a) {
            a.setOwner(p);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old,
                           boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // a plug switching on or off changes the device network
        if (kind == Kind.PLUG && old.is(this) && old.getValue(ON) != state.getValue(ON)) {
            DeviceNet.changed(level);
        }
    }

    /**
     * Switch an actuator with its kind's sound. Returns whether it's an actuator it could
     * switch (speakers can't be).
     */
    public static boolean set(Level level, BlockPos pos, boolean on) {
        BlockState state = level.getBlockState(pos);
        // Returns false for speakers and for any block that is not an actuator, so callers can
        // tell that nothing was switched.
        if (!(state.getBlock() instanceof ActuatorBlock a) || a.kind == Kind.SPEAKER) return false;
        // Already in the requested state: reports success with no sound and no grid recheck.
        if (state.getValue(ON) == on) return true;
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(ON, on), 3);
        // Plugs click higher when switched on (1.30) than off (0.90); locks sound a trapdoor
        // closing when locking; other kinds click at 1.00 on and 0.70 off.
        switch (a.kind) {
            case PLUG -> level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.4f,
                    on ? 1.30f : 0.90f);
            case LOCK -> level.playSound(null, pos, on ? SoundEvents.IRON_TRAPDOOR_CLOSE
                    : SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.6f, 1.6f);
            default -> level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.4f,
                    on ? 1.00f : 0.70f);
        }
        // a watt-drawing kind just switched on or off — the grid's demand just changed
        if (level.getBlockEntity(pos) instanceof ActuatorEntity e) e.check();
        return true;
    }

    public static boolean isOn(BlockState state) {
        // The block test comes first so that ON is never read from a state that lacks the
        // property.
        return state.getBlock() instanceof ActuatorBlock && state.getValue(ON);
    }

    /**
     * Open or close the doors, trapdoors and fence gates within {@link #LOCK_RANGE} of a
     * lock. Returns how many it found.
     */
    public static int doors(Level level, BlockPos lock, boolean open) {
        // Scans 5×5×5 = 125 positions. Trapdoors and gates are counted even when they were already
        // in the wanted state, so the result counts openings found, not openings changed.
        int moved = 0;
        for (BlockPos pos : BlockPos.betweenClosed(lock.offset(-LOCK_RANGE, -LOCK_RANGE, -LOCK_RANGE),
                lock.offset(LOCK_RANGE, LOCK_RANGE, LOCK_RANGE))) {
            BlockState block = level.getBlockState(pos);
            if (block.getBlock() instanceof DoorBlock door) {
                // Only a door's lower half is handled, so a two-high door is moved and counted
                // once.
                if (block.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
                // betweenClosed hands back one reused mutable position, so a copy is taken before
                // it is passed on.
                door.setOpen(null, level, block, pos.immutable(), open);
                moved++;
            } else if (block.getBlock() instanceof TrapDoorBlock || block.getBlock() instanceof FenceGateBlock) {
                // Writes and plays the sound only when OPEN differs, which avoids redundant block
                // updates.
                if (block.getValue(BlockStateProperties.OPEN) != open) {
                    level.setBlock(pos, block.setValue(BlockStateProperties.OPEN, open), 3);
                    level.playSound(null, pos, open ? SoundEvents.WOODEN_TRAPDOOR_OPEN
                            : SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.8f, 1f);
                }
                moved++;
            }
        }
        return moved;
    }

    /**
     * Whether a locked lock is within {@link #LOCK_RANGE} of the position (measured from the
     * lower half when the position is a door's upper half).
     */
    public static boolean guarded(Level level, BlockPos pos) {
        BlockState at = level.getBlockState(pos);
        // Measuring from the lower half gives both halves of a door the same cube to search.
        BlockPos base = at.getBlock() instanceof DoorBlock && at.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                ? pos.below() : pos;
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-LOCK_RANGE, -LOCK_RANGE, -LOCK_RANGE),
                base.offset(LOCK_RANGE, LOCK_RANGE, LOCK_RANGE))) {
            BlockState s = level.getBlockState(p);
            // A lock counts only while ON, that is, while locked.
            if (s.getBlock() instanceof ActuatorBlock a && a.kind == Kind.LOCK && s.getValue(ON)) return true;
        }
        return false;
    }

    /** Broadcast a line through a speaker: chats it to everyone in earshot, chime and all. */
    public static void announce(Level level, BlockPos pos, Component from, String text) {
        // Two chimes at pitches 1.2 and 1.6 always play; blank text stops after them, which is how
        // a click on a speaker just chimes.
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 1.2f, 1.2f);
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 1.2f, 1.6f);
        if (text.isBlank()) return;
        Component msg = Component.translatable("message.laptopmod.speaker.says", from, text);
        for (Player p : level.players()) {
            // Compares squared distance from the block centre with 24² = 576, so no square root is
            // needed.
            if (p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= SPEAKER_RANGE * SPEAKER_RANGE)
                p.displayClientMessage(msg, false);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success; all state changes happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ActuatorEntity e)) return InteractionResult.PASS;
        switch (kind) {
            case LOCK -> {
                // A non-owner without permission gets a status-bar message and the lock stays as
                // it was.
                if (!e.mayUse(player)) {
                    player.displayClientMessage(Component.translatable(
                            "message.laptopmod.lock.not_yours", e.ownerName()), true);
                    return InteractionResult.CONSUME;
                }
                // Toggling: an unlocked lock (ON false) becomes locked.
                boolean lock = !state.getValue(ON);
                set(level, pos, lock);
                player.displayClientMessage(Component.translatable(lock
                        ? "message.laptopmod.lock.locked" : "message.laptopmod.lock.unlocked"), true);
            }
            case SPEAKER -> announce(level, pos, e.displayName(), "");
            default -> {
                boolean on = !state.getValue(ON);
                set(level, pos, on);
                // fed is already fresh here, because set ran check synchronously on this same
                // entity. The warning shows only when a powered kind was switched on but the grid
                // did not feed it.
                if (on && kind.needsPower() && !e.fed)
                    player.displayClientMessage(Component.translatable("message.laptopmod.lamp_no_power"), true);
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The block entity shared by every actuator. It keeps an owner (locks answer to them)
     * and whether the grid currently feeds the actuator.
     */
    public static class ActuatorEntity extends NamedDeviceEntity {
        /**
         * A null owner means unowned, which mayUse treats as open to everyone.
         */
        @Nullable
        private UUID owner;
        private String ownerName = "";
        /**
         * Cached result of the last check; package-visible so useWithoutItem can read it directly.
         */
        boolean fed;
        /**
         * -1 means no check has run since the entity was created or loaded, so the first server
         * tick runs one; otherwise it counts ticks since the last check.
         */
        private int timer = -1;
        /**
         * Counts siren blasts; its parity alternates the pitch.
         */
        private int beat;

        public ActuatorEntity(BlockPos pos, BlockState state) {
            super(ModSmartHome.DEVICE_BE.get(), pos, state);
        }

        void setOwner(Player p) {
            this.owner = p.getUUID();
            this.ownerName = p.getGameProfile().getName();
            setChanged();
        }

        public String ownerName() {
            return ownerName;
        }

        @Nullable
        public UUID owner() {
            return owner;
        }

        /** Unowned gear is open to all; otherwise the owner or players with permission level 2. */
        public boolean mayUse(Player p) {
            // Permission level 2 lets operators use any owned actuator.
            return owner == null || owner.equals(p.getUUID()) || p.hasPermissions(2);
        }

        public boolean fed() {
            return fed;
        }

        public void rename(String name) {
            // A blank name clears the custom name instead of storing an empty one.
            setCustomName(name.isBlank() ? null : Component.literal(name));
        }

        /** (Re)draw the watts this actuator needs and note whether the grid could feed it. */
        void check() {
            // Runs only on the server; on the client, fed is left as loaded.
            if (!(level instanceof ServerLevel server)) return;
            BlockState state = getBlockState();
            if (!(state.getBlock() instanceof ActuatorBlock a) || !a.kind.needsPower()) return;
            // Resetting the timer puts the next poll 20 ticks after this one, whether it came from
            // a tick or from set.
            timer = 0;
            int watts = a.kind == Kind.SIREN ? SIREN_WATTS : SPRINKLER_WATTS;
            // Short-circuit: an actuator that is off never calls drawCabled and is never fed. When
            // it is on, fed is true only if drawCabled returns 1.
            fed = state.getValue(ON)
                    && GridPower.drawCabled(server, worldPosition, watts, 20) == 1;
            // The sprinkler acts only at check time, once per poll (about every 20 ticks) while
            // fed and right after it is switched on, not every tick.
            if (fed && a.kind == Kind.SPRINKLER) spray(server);
        }

        void serverTick() {
            // After a check the timer is 0; it counts 1 to 19, and on reaching 20 check runs again
            // and resets it to 0.
            if (timer < 0 || ++timer >= 20) check(); // re-poll once a second
            if (!fed || !(level instanceof ServerLevel server)) return;
            BlockState state = getBlockState();
            // Even when fed is true, nothing plays while the block is off.
            if (!state.getValue(ON)) return;
            Kind kind = ((ActuatorBlock) state.getBlock()).kind;
            // The timer is reset to 0 by check, so blasts land at 0 and 10: two per second,
            // alternating pitch 1.4 and 0.9.
            if (kind == Kind.SIREN && timer % 10 == 0) {
                beat++;
                server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS,
                        3f, beat % 2 == 0 ? 1.4f : 0.9f);
                server.sendParticles(DustParticleOptions.REDSTONE, worldPosition.getX() + 0.5,
                        worldPosition.getY() + 0.7, worldPosition.getZ() + 0.5,
                        4, 0.25, 0.1, 0.25, 0.0);
            } else if (kind == Kind.SPRINKLER && timer % 4 == 0) {
                // On ticks 0, 4, 8, 12 and 16, six splash bursts land at a random angle and a
                // random distance of up to 4 blocks from the centre.
                for (int i = 0; i < 6; i++) {
                    double a = server.random.nextDouble() * Math.PI * 2;
                    double r = server.random.nextDouble() * SPRINKLER_RANGE;
                    server.sendParticles(ParticleTypes.SPLASH, worldPosition.getX() + 0.5 + Math.cos(a) * r,
                            worldPosition.getY() + 0.6, worldPosition.getZ() + 0.5 + Math.sin(a) * r, 2, 0.1, 0.05, 0.1, 0.1);
                }
            }
        }

        /**
         * Scans a 9×5×9 box (±4 horizontally, ±2 vertically), which is 405 positions.
         */
        private void spray(ServerLevel level) {
            BlockPos c = worldPosition;
            int r = SPRINKLER_RANGE;
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -2, -r), c.offset(r, 2, r))) {
                BlockState s = level.getBlockState(p);
                if (s.is(BlockTags.FIRE)) {
                    level.removeBlock(p, false);
                    level.playSound(null, p, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 1.4f);
                } else if (s.getBlock() instanceof CampfireBlock && s.getValue(CampfireBlock.LIT)) {
                    // The campfire is dowsed and then explicitly set unlit.
                    CampfireBlock.dowse(null, level, p, s);
                    level.setBlock(p, s.setValue(CampfireBlock.LIT, false), 3);
                } else if (s.getBlock() instanceof FarmBlock && s.getValue(FarmBlock.MOISTURE) < 7) {
                    // Flag 2 sends the change to clients without notifying neighbours; 7 is the
                    // farmland moisture maximum, so already-wet farmland is skipped.
                    level.setBlock(p, s.setValue(FarmBlock.MOISTURE, 7), 2); // fully moisten the farmland
                } else if (s.getBlock() instanceof BonemealableBlock && s.is(BlockTags.CROPS)
                        && level.random.nextFloat() < 0.04f) {
                    s.randomTick(level, p.immutable(), level.random); // occasional extra growth tick
                }
            }
            // The unit box at the sprinkler, inflated ±4 horizontally and ±2 vertically, matches
            // the block scan above.
            for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(c).inflate(r, 2, r),
                    Entity::isOnFire)) {
                e.clearFire();
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // The key is left out when there is no owner; loadAdditional maps its absence back to
            // null.
            if (owner != null) tag.putUUID("owner", owner);
            tag.putString("ownerName", ownerName);
            tag.putBoolean("fed", fed);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // A tag without these keys loads as unowned, with an empty name and fed false.
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
            ownerName = tag.getString("ownerName");
            fed = tag.getBoolean("fed");
        }
    }
}
