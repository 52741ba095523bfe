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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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
 * The microcontroller. It carries an {@link EepromItem} holding a script, runs it in a {@link Vm},
 * reads and drives redstone on its four horizontal faces, and can read and switch named smart
 * devices, run hub scenes and message other chips of the same owner within {@link #RANGE} blocks.
 *
 * <p><b>Pins:</b> front is the facing direction; right, back and left follow clockwise
 * (see {@link #side(BlockState, int)}).
 */
public class McuBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<McuBlock> CODEC = simpleCodec(McuBlock::new);
    /** True while a sketch is running. */
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    /** How far a microcontroller reaches for named devices and for a {@code transmit()}. */
    public static final int RANGE = 48;
    /** How many lines of serial text a chip remembers. */
    public static final int CONSOLE = 16;
    /** How often the name → location map is rebuilt — a chip caches a lookup; it does not do one a tick. */
    public static final int RESCAN = 40;

    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 3, 15);

    /** The four pin names, indexed by pin number as used by {@link #side(BlockState, int)}. */
    public static final List<String> PINS = List.of("front", "right", "back", "left");

    public McuBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(RUNNING, false));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, RUNNING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front pin points the way the placer was looking.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    /** The world face a pin occupies: front in facing, right rotates clockwise, back, left counter. */
    public static Direction side(BlockState state, int pin) {
        Direction f = state.getValue(FACING);
        return switch (pin) {
            // Example: facing north gives right = east, back = south, left = west.
            case 1 -> f.getClockWise();
            case 2 -> f.getOpposite();
            case 3 -> f.getCounterClockWise();
            default -> f;
        };
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new McuEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Ticks only on the server and only for this chip's own block entity type.
        return !level.isClientSide && type == ModProgramming.MCU_BE.get()
                ? (l, p, s, be) -> ((McuEntity) be).serverTick() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // A chip belongs to whoever put it down; the owner decides who may use it and which
        // locks it may drive.
        if (placer instanceof Player p && level.getBlockEntity(pos) instanceof McuEntity e) {
            e.setOwner(p);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean moving) {
        // Only a real block change counts. updateRunning rewrites this block with a new RUNNING
        // value, and without this check every start or stop would drop the eeprom.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof McuEntity e && !e.eeprom.isEmpty()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, e.eeprom);
                e.eeprom = ItemStack.EMPTY;
            }
            super.onRemove(state, level, pos, newState, moving);
            // Called after super.onRemove so that neighbours re-reading getSignal find no
            // McuEntity here and read 0.
            level.updateNeighborsAt(pos, this);       // the pins just went to zero
            return;
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    // --- pins: it speaks voltage ---

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        if (!(level.getBlockEntity(pos) instanceof McuEntity e)) return 0;
        Direction toward = direction.getOpposite();
        // direction is given from the neighbour's side, so its opposite is the face of this block
        // being asked. The pin on that face answers.
        for (int i = 0; i < 4; i++) if (side(state, i) == toward) return e.out[i];
        return 0;
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction side) {
        // Redstone connects on the four horizontal faces only, never on a null side.
        return side != null && side.getAxis().isHorizontal();
    }

    // --- using it is using a chip ---

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(stack.getItem() instanceof EepromItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof McuEntity e) {
            if (!e.mayUse(player)) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.not_yours",
                        e.ownerName), true);
            } else if (!e.eeprom.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.full"), true);
            } else {
                // Exactly one eeprom goes in. In creative mode the held stack is not reduced.
                e.insert(stack.copyWithCount(1));
                if (!player.getAbilities().instabuild) stack.shrink(1);
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.6f, 1.4f);
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.status",
                        e.displayName(), e.statusText()), true);
            }
        }
        // Success on both sides once an eeprom is held, even when it is refused, so the item is
        // not used further.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success. All decisions are made on the server.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof McuEntity e)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (player.isShiftKeyDown()) {
            // Pull the eeprom: stop what is running and hand the chip back.
            if (!e.mayUse(player)) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.not_yours",
                        e.ownerName), true);
            } else if (!e.eeprom.isEmpty()) {
                // The eeprom is taken out of the chip before halt, and halt never touches it.
                ItemStack out = e.eeprom;
                e.eeprom = ItemStack.EMPTY;
                e.halt();
                player.getInventory().placeItemBackInInventory(out);
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.6f, 1.4f);
            }
        } else {
            // A running program is never restarted by a plain click, which only reports status. A
            // stopped, finished or failed one restarts for a permitted player.
            if ((e.vm == null || e.vm.status() != Vm.Status.RUNNING) && e.mayUse(player)) e.restart();
            player.displayClientMessage(Component.translatable("message.laptopmod.mcu.status",
                    e.displayName(), e.statusText()), true);
        }
        return InteractionResult.CONSUME;
    }

    /** A chip on a pad: its running program, its console, its inbox, and what it is driving. */
    public static class McuEntity extends NamedDeviceEntity implements Vm.Host {
        /** Inserted chip. {@link EepromItem.Program} once it has a program written onto it. */
        ItemStack eeprom = ItemStack.EMPTY;
        private @Nullable UUID owner;
        String ownerName = "";
        /** What each pin is driving. */
        final int[] out = new int[4];
        /** Null while there is no program. Not saved: rebuilt by a restart after a load. */
        @Nullable Vm vm;
        /** The last compile error, surfaced to the screen. */
        private @Nullable Script.Error compileError;
        /** Restart the program after a load. */
        private boolean wantRun;

        /** The console window: serial output. */
        private final List<String> console = new ArrayList<>();
        /** name → location, rebuilt on a rhythm. Runtime state; it is cheap to earn back. */
        private final Map<String, BlockPos> names = new HashMap<>();
        /**
         * This value differs from any game time, so the first lookup is never held back by the
         * once-per-tick guard. The empty map also forces that first scan.
         */
        private long scannedAt = Long.MIN_VALUE;

        private boolean started;
        /** Lines to halt at, set through {@link #debug(String, int[])}. */
        private final List<Integer> breakpoints = new ArrayList<>();

        /** Mail waiting to be collected, oldest first. */
        private final Deque<Message> inbox = new ArrayDeque<>();
        /** A message waiting in the inbox, with the channel it was sent on. */
        record Message(String channel, Object value) {}

        /** How many letters a chip keeps. A full inbox drops its <i>oldest</i> letter. */
        public static final int INBOX = 32;

        public McuEntity(BlockPos pos, BlockState state) {
            this(ModProgramming.MCU_BE.get(), pos, state);
        }

        /** For subclasses with their own block entity type. */
        protected McuEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        /**
         * Take over the state of another chip: eeprom, owner, pins, running program, console,
         * breakpoints and inbox. The other chip is left without its eeprom and program.
         */
        protected void adopt(McuEntity other) {
            eeprom = other.eeprom;
            owner = other.owner;
            ownerName = other.ownerName;
            System.arraycopy(other.out, 0, out, 0, out.length);
            vm = other.vm;
            compileError = other.compileError;
            wantRun = other.wantRun;
            // These are appended, so anything already in this chip's console, breakpoints or inbox
            // is kept ahead of the adopted entries.
            console.addAll(other.console);
            breakpoints.addAll(other.breakpoints);
            inbox.addAll(other.inbox);
            // Marks this chip as started so its next tick does not restart the program it just
            // took over.
            started = true;
            if (other.hasCustomName()) setCustomName(other.displayName());
            // The other chip is left with no eeprom, so its removal drops nothing and the chip is
            // not duplicated.
            other.eeprom = ItemStack.EMPTY;
            other.vm = null;
            setChanged();
        }

        // --- ownership: the answer to privilege ---

        public @Nullable UUID owner() { return owner; }

        void setOwner(Player p) {
            owner = p.getUUID();
            ownerName = p.getGameProfile().getName();
            setChanged();
        }

        /** A chip is usable by its owner and by a server operator — never silently by someone else. */
        public boolean mayUse(Player p) {
            // An unowned chip, for example one not placed by a player, is open to everyone.
            // Permission level 2 is operator level.
            return owner == null || owner.equals(p.getUUID()) || p.hasPermissions(2);
        }

        public String ownerName() { return ownerName; }

        // --- the chip, as the screen sees it ---

        public ItemStack eeprom() { return eeprom; }

        public @Nullable EepromItem.Program program() {
            return eeprom.isEmpty() ? null : EepromItem.program(eeprom);
        }

        public List<String> console() { return console; }

        public String status() {
            if (eeprom.isEmpty()) return "empty";
            if (program() == null) return "blank";
            if (compileError != null) return "error";
            if (vm == null) return "stopped";
            return switch (vm.status()) {
                case RUNNING -> vm.paused() ? "paused"
                        : (level != null && vm.waiting(level.getGameTime())) ? "waiting" : "running";
                case DONE -> "done";
                case STOPPED -> "stopped";
                case ERROR -> "error";
            };
        }

        /** What the screen reports: a compile error caught before the sketch ever ran, or a runtime one in it. */
        public @Nullable Script.Error error() {
            // A compile error takes precedence, because there is no running copy to have failed.
            return compileError != null ? compileError : vm != null ? vm.error() : null;
        }

        public int line() { return vm == null ? 0 : vm.line(); }

        public Component statusText() {
            // Say what happened and where.
            Script.Error err = error();
            if (err != null) {
                return Component.translatable("os.laptopmod.ide.st.error_at",
                        err.line, errorText(err));
            }
            return Component.translatable("os.laptopmod.ide.st." + status(), line());
        }

        public static Component errorText(Script.Error e) {
            // The cast passes args as the format arguments, not as a single argument.
            return Component.translatable("os.laptopmod.ide.err." + e.key, (Object[]) e.args);
        }

        public void insert(ItemStack chip) {
            eeprom = chip;
            restart();
        }

        public boolean upload(String name, String source) {
            // Returns false when no eeprom is inserted, and nothing is written.
            if (eeprom.isEmpty()) return false;
            EepromItem.write(eeprom, name, source);
            restart();
            return true;
        }

        /** Uploading and reboot are the same act: the chip runs what is on it now, fresh. */
        public void restart() {
            // halt clears the pins and any old compile error first. After a failed compile, vm
            // stays null and compileError is set.
            halt();
            EepromItem.Program p = program();
            if (p == null) return;
            wantRun = true;
            console.clear();
            // Mail is cleared on every restart. Breakpoints are kept and handed to the new Vm.
            inbox.clear();             // it has just been flashed: it owes nobody anything
            try {
                vm = new Vm(Script.compile(p.source()));
                vm.setBreakpoints(breakpoints);
            } catch (Script.Error e) {
                compileError = e;
            }
            // Set here too, so a restart before the first tick is not repeated by serverTick.
            started = true;
            updateRunning();
            setChanged();
        }

        /** Stop and forget the running copy and clear the pins. The eeprom is unchanged. */
        public void halt() {
            vm = null;
            compileError = null;
            wantRun = false;
            for (int i = 0; i < 4; i++) setPin(i, 0);
            updateRunning();
            setChanged();
        }

        /** Stop what is running and keep the program; {@link #restart()} runs it again. */
        public void stopProgram() {
            // Unlike halt, the Vm is kept, so status and error still describe it and the pins keep
            // their last values.
            if (vm != null) vm.stop();
            wantRun = false;
            updateRunning();
            setChanged();
        }

        protected void updateRunning() {
            if (level == null || level.isClientSide || isRemoved()) return;
            BlockState s = getBlockState();
            boolean on = vm != null && vm.status() == Vm.Status.RUNNING;
            // A subclass block may lack RUNNING. Flag 3 updates neighbours and sends the new state
            // to clients.
            if (s.hasProperty(RUNNING) && s.getValue(RUNNING) != on) {
                level.setBlock(worldPosition, s.setValue(RUNNING, on), 3);
            }
        }

        /** One tick of the chip: restores a saved run once, then advances the program. */
        protected void serverTick() {
            // started is not saved, so it is false on the first tick after a load. A run saved as
            // wanted is restarted once. A freshly placed chip only sets the flag.
            if (!started) {                       // first tick after a load
                started = true;
                if (wantRun) restart();
            }
            if (this.vm == null) return;
            // A local reference, because vm.tick may halt or restart the chip and replace this.vm.
            // The status before and after must come from the same Vm.
            Vm vm = this.vm;
            Vm.Status before = vm.status();
            vm.tick(this);
            if (isRemoved()) return;              // the sketch may have torn down the chip mid-tick
            if (vm.status() != before) {
                updateRunning();
                if (vm.status() == Vm.Status.ERROR && level != null) {
                    // A runtime error is announced with a low bass note.
                    level.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BASS.value(),
                            SoundSource.BLOCKS, 0.5f, 0.5f);
                }
            }
        }

        // --- pins ---

        protected void setPin(int i, int value) {
            // Writing the same value does nothing, so a sketch setting a pin every tick causes no
            // neighbour updates.
            if (out[i] == value) return;
            out[i] = value;
            if (level != null && !level.isClientSide) {
                BlockPos n = worldPosition.relative(side(getBlockState(), i));
                level.neighborChanged(n, getBlockState().getBlock(), worldPosition);
                // The neighbour's own neighbours are also updated, except back toward this chip,
                // so a solid block powered by the pin passes the change on.
                level.updateNeighborsAtExceptFromFacing(n, getBlockState().getBlock(),
                        side(getBlockState(), i).getOpposite());
            }
        }

        // --- the running program ---

        public @Nullable Vm vm() { return vm; }

        /** The current breakpoints. */
        public List<Integer> breakpoints() { return breakpoints; }

        /** The debugger surface, addressed by the command strings the IDE sends. */
        public void debug(String op, int[] bps) {
            // Unknown ops are ignored. Pause, resume and step do nothing without a Vm.
            switch (op) {
                case "breaks" -> {
                    breakpoints.clear();
                    // Breakpoints are kept only if positive, with no duplicates, in the order
                    // given, and at most 16. Later entries are ignored.
                    for (int b : bps) if (b > 0 && breakpoints.size() < 16 && !breakpoints.contains(b)) breakpoints.add(b);
                    if (vm != null) vm.setBreakpoints(breakpoints);
                    setChanged();
                }
                case "pause" -> { if (vm != null) vm.pause(); }
                case "resume" -> { if (vm != null) vm.resume(); }
                case "step" -> { if (vm != null) vm.step(); }
            }
        }

        // --- the message bus ---

        /**
         * Send to every other chip of the same owner within {@link McuBlock#RANGE} blocks. Lists
         * are copied so the receiver does not share them with the sender.
         */
        @Override
        public void send(String channel, Object value, int line) {
            for (McuEntity e : DeviceNet.around(level, worldPosition, RANGE, McuEntity.class)) {
                if (e == this || e.isRemoved()) continue;
                // Objects.equals also pairs unowned chips with each other. An unowned chip never
                // reaches an owned one.
                if (!Objects.equals(e.owner, owner)) continue;
                if (e.getBlockPos().distSqr(worldPosition) > (double) RANGE * RANGE) continue;
                // Only the outer list is copied. Lists nested inside it are still the same
                // objects.
                e.deliver(channel, value instanceof List<?> l ? new ArrayList<>(l) : value);
            }
        }

        /**
         * Mail from something other than a chip. The caller decides that it is allowed. Same
         * inbox, same overflow rule; the channel is cut to 24 characters.
         */
        public void deliverFromOutside(String channel, Object value) {
            deliver(channel.length() > 24 ? channel.substring(0, 24) : channel,
                    value);
        }

        void deliver(String channel, Object value) {
            // With 32 letters waiting, the 33rd pushes out the oldest.
            if (inbox.size() >= INBOX) inbox.pollFirst();   // drop the oldest
            inbox.addLast(new Message(channel, value));
        }

        @Override
        public @Nullable Object receive(String channel, boolean take) {
            var it = inbox.iterator();
            while (it.hasNext()) {
                Message m = it.next();
                // Channels match ignoring case, and the oldest matching letter is answered first.
                // With take false, the letter stays.
                if (!m.channel.equalsIgnoreCase(channel)) continue;
                if (take) it.remove();
                return m.value;
            }
            return null;
        }

        @Override
        public int messages(String channel) {
            int n = 0;
            for (Message m : inbox) if (m.channel.equalsIgnoreCase(channel)) n++;
            return n;
        }

        @Override public long now() { return level.getGameTime(); }

        // --- Vm.Host: the chip reading and writing the voltages around it ---

        @Override
        public int input(String side) {
            // A name not in PINS gives -1, which side() maps to the front face.
            int pin = PINS.indexOf(side);
            // Read the redstone input arriving on the pin's face.
            return FlatLogicBlock.input(level, worldPosition, side(getBlockState(), pin));
        }

        @Override
        public void output(String side, int value) {
            setPin(PINS.indexOf(side), value);
        }

        /**
         * Resolve a name to the nearest loaded smart device in range carrying that name. "lamp" is
         * whatever lamp this chip can see.
         */
        private BlockPos find(String name, int line) throws Script.Error {
            // Names are lower-cased and trimmed on both sides, so "Lamp " finds a device shown as
            // "lamp".
            String key = name.toLowerCase(Locale.ROOT).trim();
            long now = level.getGameTime();
            BlockPos p = names.get(key);
            // Rescan when the name is not cached or the cache is more than RESCAN (40) ticks old.
            if (p == null || now - scannedAt > RESCAN) {
                // A name still unknown after a scan is not rescanned again in the same tick, so a
                // script asking for many missing names costs one scan per tick.
                if (now != scannedAt) {
                    scannedAt = now;
                    names.clear();
                    List<NamedDeviceEntity> near = DeviceNet.around(level, worldPosition, RANGE, NamedDeviceEntity.class);
                    // Nearest first, so putIfAbsent keeps the closest device for a shared name.
                    // For two "lamp" devices at 5 and 20 blocks, the one at 5 wins.
                    near.sort((first, second) -> Double.compare(first.getBlockPos().distSqr(worldPosition),
                            second.getBlockPos().distSqr(worldPosition)));
                    for (NamedDeviceEntity d : near) {
                        if (SmartDevices.type(d.getBlockState()) == null) continue;
                        // Only devices within a sphere of RANGE count: squared distance at most 48
                        // * 48 = 2304.
                        if (d.getBlockPos().distSqr(worldPosition) > (double) RANGE * RANGE) continue;
                        names.putIfAbsent(d.displayName().getString().toLowerCase(Locale.ROOT).trim(),
                                d.getBlockPos().immutable());
                    }
                }
                p = names.get(key);
            }
            // A cached position can go stale, so every call checks that it is loaded and still
            // holds a smart device.
            if (p == null || !level.isLoaded(p) || SmartDevices.type(level, p) == null) {
                throw new Script.Error(line, "no_device", name);
            }
            return p;
        }

        @Override
        public Object world(String fn, List<Object> args, int line) throws Script.Error {
            // Day time, not game time, so hour, minute and day follow the world clock as it is
            // set.
            long t = level.getDayTime();
            return switch (fn) {
                case "read" -> {
                    BlockPos p = find(Script.text(args.get(0)), line);
                    // A sensor answers with its value. Any other device answers 0/1. All readings are longs.
                    yield level.getBlockEntity(p) instanceof SensorBlock.SensorEntity s
                            ? (long) (s.value() == Integer.MIN_VALUE ? 0 : s.value())
                            : (SmartDevices.isOn(level, p) ? 1L : 0L);
                }
                case "active" -> SmartDevices.isOn(level, find(Script.text(args.get(0)), line)) ? 1L : 0L;
                case "hour" -> (long) HomeRules.hour(t);
                case "minute" -> (long) HomeRules.minute(t);
                // The first day is 1. For example, t = 30000 gives 30000 / 24000 + 1 = 2.
                case "day" -> t / 24000 + 1;
                case "raining" -> level.isRaining() ? 1L : 0L;
                // This relies on the order of Script.FUNCTIONS: every function listed at or after
                // "forward" reports robot_only.
                default -> throw new Script.Error(line, Script.FUNCTIONS.indexOf(fn) >= Script.FUNCTIONS.indexOf("forward") ? "robot_only" : "no_function", fn);
            };
        }

        @Override
        public void set(String name, String cmd, int line) throws Script.Error {
            BlockPos p = find(name, line);
            String type = SmartDevices.type(level, p);
            if (!SmartDevices.commands(type).contains(cmd)) {
                throw new Script.Error(line, "bad_cmd", cmd, name);
            }
            // A lock answers only to a chip of its own owner.
            if ("lock".equals(type) && level.getBlockEntity(p) instanceof ActuatorBlock.ActuatorEntity actuator
                    && actuator.owner() != null && !actuator.owner().equals(owner)) {
                throw new Script.Error(line, "not_yours", name);
            }
            SmartDevices.run(level, p, cmd, displayName(), "");
        }

        @Override
        public void scene(String name, int line) throws Script.Error {
            for (HubBlock.HubEntity hub : DeviceNet.around(level, worldPosition, RANGE, HubBlock.HubEntity.class)) {
                // Only hubs that are powered and unowned or of the same owner are searched. The
                // first scene whose name matches, ignoring case, runs.
                if ((hub.owner() == null || hub.owner().equals(owner)) && hub.powered()) {
                    for (int i = 0; i < hub.scenes().size(); i++) {
                        if (hub.scenes().get(i).getString("name").equalsIgnoreCase(name.trim())) {
                            // world calls come from serverTick, so level is a ServerLevel here.
                            hub.runScene((ServerLevel) level, i, 0);
                            return;
                        }
                    }
                }
            }
            throw new Script.Error(line, "no_scene", name);
        }

        @Override
        public void print(String text) {
            console.add(text);
            while (console.size() > CONSOLE) console.remove(0);
        }

        // --- persistence ---

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.saveAdditional(tag, reg);
            // The eeprom is saved only when present, and a missing tag loads as empty. The Vm and
            // pins are not saved. wantRun brings the program back on the first tick.
            if (!eeprom.isEmpty()) tag.put("eeprom", eeprom.save(reg));
            if (owner != null) tag.putUUID("owner", owner);
            tag.putString("ownerName", ownerName);
            tag.putBoolean("run", wantRun);
            ListTag lines = new ListTag();
            for (String s : console) lines.add(StringTag.valueOf(s));
            tag.put("console", lines);
            tag.putIntArray("breaks", breakpoints);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.loadAdditional(tag, reg);
            // An eeprom that fails to parse loads as empty.
            eeprom = tag.contains("eeprom")
                    ? ItemStack.parse(reg, tag.getCompound("eeprom")).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
            ownerName = tag.getString("ownerName");
            wantRun = tag.getBoolean("run");
            console.clear();
            for (Tag t : tag.getList("console", Tag.TAG_STRING)) console.add(t.getAsString());
            breakpoints.clear();
            for (int b : tag.getIntArray("breaks")) breakpoints.add(b);
        }
    }
}
