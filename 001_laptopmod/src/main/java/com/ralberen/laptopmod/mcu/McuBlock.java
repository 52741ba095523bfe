package com.ralberen.laptopmod.mcu;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.electronics.FlatLogicBlock;
import com.ralberen.laptopmod.registry.ModProgramming;
import com.ralberen.laptopmod.smarthome.ActuatorBlock;
import com.ralberen.laptopmod.smarthome.HomeRules;
import com.ralberen.laptopmod.smarthome.HubBlock;
import com.ralberen.laptopmod.smarthome.SensorBlock;
import com.ralberen.laptopmod.smarthome.SmartDevices;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The microcontroller: runs the program stored on a socketed {@link EepromItem} in a
 * {@link Vm} and drives a redstone level on each of its four horizontal sides. It can
 * also read and control nearby smart-home devices by name.
 */
public class McuBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<McuBlock> CODEC = simpleCodec(McuBlock::new);
    /** Set while the program is running. */
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    /** How far an MCU reaches for {@code read()}/{@code set()}/{@code scene()}. */
    public static final int RANGE = 48;
    /** Console lines kept. */
    public static final int CONSOLE = 16;
    /** Re-scan the device names at most this often, in ticks, per MCU. */
    public static final int RESCAN = 40;

    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 3, 15);

    /** Pin names in pin order, relative to the block's facing. */
    public static final List<String> PINS = List.of("front", "right", "back", "left");

    public McuBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(RUNNING, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RUNNING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front pin faces the way the placing player looks.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** The world side a pin is wired on: the face itself, rotated by the block's facing. */
    public static Direction side(BlockState state, int pin) {
        Direction facing = state.getValue(FACING);
        // Any pin other than 1 to 3, including -1, maps to the front.
        return switch (pin) {
            case 1 -> facing.getClockWise();        // right
            case 2 -> facing.getOpposite();         // back
            case 3 -> facing.getCounterClockWise(); // left
            default -> facing;                      // front
        };
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new McuEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server; the client copy never runs a Vm.
        return !level.isClientSide && type == ModProgramming.MCU_BE.get()
                ? (lvl, pos, st, be) -> ((McuEntity) be).serverTick()
                : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only players become owners.
        if (placer instanceof Player p && level.getBlockEntity(pos) instanceof McuEntity e) e.setOwner(p);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only when the block itself goes away. Toggling RUNNING or FACING keeps the same block
        // and must keep the chip.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof McuEntity e && !e.eeprom.isEmpty()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, e.eeprom);
                // Cleared so the chip is dropped only once.
                e.eeprom = ItemStack.EMPTY;
            }
            super.onRemove(state, level, pos, newState, moving);
            // Neighbours were powered by the pins; this makes them re-read the signal.
            level.updateNeighborsAt(pos, this);
            return;
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    // One redstone level per face: the pin outputs.
    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        if (level.getBlockEntity(pos) instanceof McuEntity e) {
            Direction toward = direction.getOpposite(); // neighbours ask us "from over there"
            for (int i = 0; i < 4; i++) if (side(state, i) == toward) return e.out[i];
        }
        return 0;
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction side) {
        // All four horizontal faces accept wires; up, down and a null side don't.
        return side != null && side.getAxis().isHorizontal();
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof EepromItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof McuEntity e) {
            // Only the owner (or an op) may insert a chip.
            if (!e.mayUse(player)) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.not_yours", e.ownerName), true);
            } else if (!e.eeprom.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.full"), true);
            } else {
                // One item goes into the socket as a copy; the held stack shrinks only outside
                // creative mode.
                e.insert(stack.copyWithCount(1));
                if (!player.getAbilities().instabuild) stack.shrink(1);
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.6f, 1.4f);
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.status", e.displayName(), e.statusText()), true);
            }
        }
        // Both sides report success, refused or not, so the held EEPROM's own use doesn't also
        // run.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof McuEntity e) {
            if (player.isShiftKeyDown()) {
                if (!e.mayUse(player)) {
                    player.displayClientMessage(Component.translatable("message.laptopmod.mcu.not_yours", e.ownerName), true);
                } else if (!e.eeprom.isEmpty()) {
                    // The chip leaves with whatever program it holds; halt() then drops the Vm and
                    // zeroes the pins.
                    ItemStack out = e.eeprom;
                    e.eeprom = ItemStack.EMPTY;
                    e.halt();
                    player.getInventory().placeItemBackInInventory(out); // the program comes back whole
                    level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.6f, 1.4f);
                }
            } else {
                // Tap to run/restart a program that isn't running.
                if ((e.vm == null || e.vm.status() != Vm.Status.RUNNING) && e.mayUse(player)) e.restart();
                // The status is shown to anyone, even when the restart was refused.
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.status", e.displayName(), e.statusText()), true);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public static class McuEntity extends NamedDeviceEntity implements Vm.Host {

        /** The socketed chip, or empty. */
        ItemStack eeprom = ItemStack.EMPTY;
        /** The player who placed the block. */
        @Nullable
        private UUID owner;
        String ownerName = "";
        /** Per-side output levels. */
        final int[] out = new int[4];
        /** The running program, null when none is loaded. Not saved; rebuilt from the chip after a reload. */
        @Nullable Vm vm;
        /** Set when the socketed program fails to compile. */
        @Nullable private Script.Error compileError;
        /** Whether the program should be running; saved so it restarts after a reload. */
        private boolean wantRun;
        /** Recent {@code print} lines, oldest first. */
        private final List<String> console = new ArrayList<>();
        /** {@code read()}/{@code set()} name cache, refreshed at most every {@link #RESCAN} ticks. */
        private final Map<String, BlockPos> names = new HashMap<>();
        private long scannedAt = Long.MIN_VALUE;
        /** False until the first tick; then a saved running program is restarted. */
        private boolean started;

        public McuEntity(BlockPos pos, BlockState state) {
            this(ModProgramming.MCU_BE.get(), pos, state);
        }

        protected McuEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        /** Carry another MCU's program, console and ownership over to this block. The
         *  EEPROM itself moves once: the source's copy is emptied so exactly one drive exists. */
        protected void adopt(McuEntity other) {
            eeprom = other.eeprom;
            owner = other.owner;
            ownerName = other.ownerName;
            System.arraycopy(other.out, 0, out, 0, out.length);
            vm = other.vm;
            compileError = other.compileError;
            wantRun = other.wantRun;
            console.addAll(other.console);
            started = true; // keeps the adopted Vm running instead of restarting it
            if (other.hasCustomName()) setCustomName(other.displayName());
            // The source is emptied so its own onRemove drops nothing and the chip isn't
            // duplicated.
            other.eeprom = ItemStack.EMPTY;
            other.vm = null;
            setChanged();
        }

        // === owner ==============================================================================

        @Nullable
        public UUID owner() { return owner; }

        void setOwner(Player p) {
            owner = p.getUUID();
            ownerName = p.getGameProfile().getName();
            setChanged();
        }

        /** The owner, or an op, may change the program. */
        public boolean mayUse(Player p) {
            // An MCU with no owner, such as one placed by a non-player, is open to everyone.
            // Permission level 2 is the op level.
            return owner == null || owner.equals(p.getUUID()) || p.hasPermissions(2);
        }

        // === program ============================================================================

        public String ownerName() { return ownerName; }

        public ItemStack eeprom() { return eeprom; }

        @Nullable
        public EepromItem.Program program() {
            return eeprom.isEmpty() ? null : EepromItem.program(eeprom);
        }

        /** Recent {@code print} lines, oldest first. */
        public List<String> console() { return console; }

        /** {@code empty} / {@code blank} / {@code stopped} / {@code running} /
         *  {@code waiting} / {@code done} / {@code error}. */
        public String status() {
            // The checks run in order: missing chip, blank chip, compile error, and only then the
            // Vm's own status.
            if (eeprom.isEmpty()) return "empty";
            if (program() == null) return "blank";
            if (compileError != null) return "error";
            if (vm == null) return "stopped";
            return switch (vm.status()) {
                case RUNNING -> level != null && vm.waiting(level.getGameTime()) ? "waiting" : "running";
                case DONE -> "done";
                case STOPPED -> "stopped";
                case ERROR -> "error";
            };
        }

        @Nullable
        public Script.Error error() {
            // A compile error comes first; with one, no Vm was built.
            return compileError != null ? compileError : vm != null ? vm.error() : null;
        }

        /**
         * 0 when no program is loaded.
         */
        public int line() {
            return vm == null ? 0 : vm.line();
        }

        /** The current status as a short translated line. */
        public Component statusText() {
            Script.Error err = error();
            if (err != null) {
                return Component.translatable(
                        "os.laptopmod.ide.st.error_at", err.line, errorText(err));
            }
            return Component.translatable(
                    "os.laptopmod.ide.st." + status(), line());
        }

        /** One script error as its translated message. */
        public static Component errorText(Script.Error e) {
            // The cast passes the arguments as the format arguments themselves, not as one array
            // argument.
            return Component.translatable("os.laptopmod.ide.err." + e.key, (Object[]) e.args);
        }

        /** Insert/swap a chip: the program it carries starts running. */
        public void insert(ItemStack chip) {
            eeprom = chip;
            restart();
        }

        /** Overwrite the socketed chip's program in place and restart.
         *  False when no EEPROM is socketed. */
        public boolean upload(String name, String source) {
            if (eeprom.isEmpty()) return false;
            // Writes into the socketed stack itself, so the chip carries the new program when
            // removed.
            EepromItem.write(eeprom, name, source);
            restart();
            return true;
        }

        /** Recompile the socketed program from scratch; the tap-to-run handler. */
        public void restart() {
            // halt() also clears an earlier compile error and zeroes the pins, so every run starts
            // from fresh outputs.
            halt();
            EepromItem.Program p = program();
            // A blank chip leaves the MCU halted, with wantRun false.
            if (p == null) return;
            // Set even if compilation fails, so a reload retries the chip.
            wantRun = true;
            console.clear();
            try {
                vm = new Vm(Script.compile(p.source()));
            } catch (Script.Error e) {
                compileError = e;
            }
            started = true; // so the next tick doesn't restart it again
            updateRunning();
            setChanged();
        }

        /** Drop the program and clear all pins. */
        public void halt() {
            vm = null;
            compileError = null;
            wantRun = false;
            // All four pins go to 0, each with neighbour updates.
            for (int i = 0; i < 4; i++) setPin(i, 0);
            updateRunning();
            setChanged();
        }

        /** Stop the running program but keep the chip (and the console) in place. */
        public void stopProgram() {
            // The Vm is kept in its stopped state, so its line and error stay readable. With
            // wantRun false a reload doesn't restart it.
            if (vm != null) vm.stop();
            wantRun = false;
            updateRunning();
            setChanged();
        }

        // === simulation ======================================================================

        /** Mirror the program's running state onto the RUNNING block state. */
        protected void updateRunning() {
            // Client copies and removed entities never write the block state.
            if (level == null || level.isClientSide || isRemoved()) return;
            BlockState s = getBlockState();
            boolean on = vm != null && vm.status() == Vm.Status.RUNNING;
            if (s.hasProperty(RUNNING) && s.getValue(RUNNING) != on) {
                // This keeps the same block, so onRemove takes the branch that keeps the chip.
                level.setBlock(worldPosition, s.setValue(RUNNING, on), Block.UPDATE_ALL);
            }
        }

        protected void serverTick() {
            // First tick after creation or load. The Vm isn't saved, so a program saved as wanting
            // to run is recompiled from the chip here.
            if (!started) {
                started = true;
                if (wantRun) restart(); // chunk reload with a program aboard
            }
            if (this.vm == null) return;
            // A local reference, so the status before and after the tick is compared on the same
            // Vm even if this.vm changes during the tick.
            Vm vm = this.vm;
            Vm.Status before = vm.status();
            vm.tick(this);
            // The program's commands act on the world; if they removed this block, stop before
            // touching its block state.
            if (isRemoved()) return;
            // The block state and the error sound change only on a status transition, not every
            // tick.
            if (vm.status() != before) {
                updateRunning();
                // Play a sound when the program hits an error.
                if (vm.status() == Vm.Status.ERROR && level != null) {
                    level.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.5f, 0.5f);
                }
            }
        }

        /** Set one pin's output level. Only emit block updates when the level changes. */
        protected void setPin(int i, int value) {
            // Equal values are skipped, so halt() and repeated outputs send no needless updates.
            if (out[i] == value) return;
            out[i] = value;
            if (level != null && !level.isClientSide) {
                BlockPos n = worldPosition.relative(side(getBlockState(), i));
                // The block on the pin's side is updated first, then its own neighbours except
                // this MCU, so blocks powered through that block also notice.
                level.neighborChanged(n, getBlockState().getBlock(), worldPosition);
                level.updateNeighborsAtExceptFromFacing(n, getBlockState().getBlock(), side(getBlockState(), i).getOpposite());
            }
        }

        // === Vm.Host =========================================================================

        @Override public long now() { return level.getGameTime(); }

        @Override public int input(String side) {
            // An unknown side name gives -1, which side() treats as the front pin.
            int pin = PINS.indexOf(side);
            return FlatLogicBlock.input(level, worldPosition, side(getBlockState(), pin));
        }

        @Override public void output(String side, int value) {
            // Precondition: side is one of PINS.
            setPin(PINS.indexOf(side), value);
        }

        // === read(name)/set(name, cmd): smart-home devices =======================================

        /** Resolve a device name within RANGE; the nearest device with that name wins. */
        private BlockPos find(String name, int line) throws Script.Error {
            // Names match case-insensitively and ignore outer spaces, the same way the cache keys
            // are built below.
            String key = name.toLowerCase(Locale.ROOT).trim();
            long now = level.getGameTime();
            BlockPos p = names.get(key);
            // A cached name is used for up to RESCAN ticks; a miss or a stale entry forces a
            // rescan. On the first lookup scannedAt is Long.MIN_VALUE, so this subtraction
            // overflows to a negative number and only the empty cache triggers the scan.
            if (p == null || now - scannedAt > RESCAN) {
                // At most one scan per tick. A name still missing after this tick's scan fails
                // without another scan, so a program looping over an unknown name costs one scan
                // per tick.
                if (now != scannedAt) {
                    scannedAt = now;
                    names.clear();
                    List<NamedDeviceEntity> near = DeviceNet.around(level, worldPosition, RANGE, NamedDeviceEntity.class);
                    // Nearest first, so putIfAbsent below keeps the closest of several devices
                    // sharing a name.
                    near.sort(Comparator.comparingDouble(d -> d.getBlockPos().distSqr(worldPosition)));
                    for (NamedDeviceEntity d : near) {
                        if (SmartDevices.type(d.getBlockState()) == null) continue;
                        // Only devices within RANGE blocks in straight-line distance are named:
                        // distSqr is compared against 48 * 48 = 2304.
                        if (d.getBlockPos().distSqr(worldPosition) > (double) RANGE * RANGE) continue;
                        names.putIfAbsent(d.displayName().getString().toLowerCase(Locale.ROOT).trim(),
                                d.getBlockPos().immutable());
                    }
                }
                p = names.get(key);
            }
            // A cached position may since have been unloaded or replaced by a non-device block;
            // both fail like an unknown name.
            if (p == null || !level.isLoaded(p) || SmartDevices.type(level, p) == null) {
                throw new Script.Error(line, "no_device", name);
            }
            return p;
        }

        @Override public Object world(String fn, List<Object> args, int line) throws Script.Error {
            // Day time, not game time: hour, minute and day follow the daylight cycle.
            long time = level.getDayTime();
            return switch (fn) {
                case "read" -> {
                    BlockPos p = find(Script.text(args.get(0)), line);
                    // A sensor value of Integer.MIN_VALUE reads as 0.
                    yield level.getBlockEntity(p) instanceof SensorBlock.SensorEntity s
                            ? (long) (s.value() == Integer.MIN_VALUE ? 0 : s.value())
                            : SmartDevices.isOn(level, p) ? 1L : 0L; // devices read back as active()
                }
                case "active" -> SmartDevices.isOn(level, find(Script.text(args.get(0)), line)) ? 1L : 0L;
                case "hour" -> (long) HomeRules.hour(time);
                case "minute" -> (long) HomeRules.minute(time);
                // Days count from 1: day times 0 to 23999 are day 1, and 30000 is day 2.
                case "day" -> time / 24000L + 1;
                case "raining" -> level.isRaining() ? 1L : 0L;
                default -> throw new Script.Error(line, "no_function", fn);
            };
        }

        @Override public void set(String name, String cmd, int line) throws Script.Error {
            BlockPos p = find(name, line);
            String type = SmartDevices.type(level, p);
            // The command is checked before ownership, so a bad command on someone else's lock
            // reports bad_cmd.
            if (!SmartDevices.commands(type).contains(cmd)) {
                throw new Script.Error(line, "bad_cmd", cmd, name);
            }
            // A lock is personal: only a program of its owner may command it.
            if ("lock".equals(type) && level.getBlockEntity(p) instanceof ActuatorBlock.ActuatorEntity a
                    && a.owner() != null && !a.owner().equals(owner)) {
                // A lock without an owner obeys any program; an MCU without an owner is refused by
                // every owned lock.
                throw new Script.Error(line, "not_yours", name);
            }
            SmartDevices.run(level, p, cmd, displayName(), "");
        }

        @Override public void scene(String name, int line) throws Script.Error {
            // Only powered hubs answer: a dead hub must be dead to the program too.
            for (HubBlock.HubEntity hub : DeviceNet.around(level, worldPosition, RANGE, HubBlock.HubEntity.class)) {
                // A hub's scenes are its owner's alone to fire, programs too.
                if (hub.owner() != null && !hub.owner().equals(owner)) continue;
                if (!hub.powered()) continue;
                // Matching ignores case, and only the requested name is trimmed. The first
                // matching hub in DeviceNet order wins, and only that one scene runs.
                for (int i = 0; i < hub.scenes().size(); i++) {
                    if (((CompoundTag) hub.scenes().get(i)).getString("name").equalsIgnoreCase(name.trim())) {
                        // The ticker only exists on the server, so level is a ServerLevel here.
                        hub.runScene((ServerLevel) level, i, 0);
                        return;
                    }
                }
            }
            // Also thrown when the scene exists only on hubs that are unpowered or owned by
            // someone else.
            throw new Script.Error(line, "no_scene", name);
        }

        /**
         * Keeps the last CONSOLE lines: the 17th print drops the oldest.
         */
        @Override public void print(String text) {
            console.add(text);
            while (console.size() > CONSOLE) console.remove(0);
        }

        // === persistence =====================================================================

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            if (!eeprom.isEmpty()) tag.put("eeprom", eeprom.save(registries));
            if (owner != null) tag.putUUID("owner", owner);
            // Always written, empty when there is no owner.
            tag.putString("ownerName", ownerName);
            tag.putBoolean("run", wantRun);
            ListTag lines = new ListTag();
            for (String s : console) lines.add(StringTag.valueOf(s));
            tag.put("console", lines);
            // pins and the Vm aren't saved; the program is recompiled from the chip
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // A chip that fails to parse loads as an empty socket.
            eeprom = tag.contains("eeprom")
                    ? ItemStack.parse(registries, tag.getCompound("eeprom")).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
            ownerName = tag.getString("ownerName");
            // Only the wish to run is loaded; the first serverTick recompiles the program. Pins
            // start at 0 until it sets them.
            wantRun = tag.getBoolean("run");
            console.clear();
            for (Tag t : tag.getList("console", Tag.TAG_STRING)) console.add(t.getAsString());
        }
    }
}
