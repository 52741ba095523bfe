/*
 * Runs a script-driven robot or drone as a block that steps one block at a time. The block class
 * handles placement, shape, EEPROM insertion and ejection, and opening the menu, while the nested
 * entity answers script world calls: moving, digging, placing, sensing and moving items. A move
 * places a copy of the block at the target, lets the new entity adopt the old one's inventory,
 * energy, home and path, then removes the old block with the moving flag set so onRemove drops
 * nothing. Goto and home compute a breadth-first path once and take one step per call, keeping
 * goal and path across moves. Drones reuse the robot entity type, but they hold one slot, work
 * downward, refuse dig, place and transfer, and supply camera view values.
 */
package com.ralberen.laptopmod.mcu;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.CameraView;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.registry.ModProgramming;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A programmable robot or drone block. It moves by re-placing itself one block at a
 * time, digs, places, detects, picks up and drops items, transfers between its own
 * slots and adjacent inventories, finds paths, and charges from the grid.
 *
 * Drones cannot dig, place or transfer (robot_only), carry a single slot, work
 * downward and act as a camera view.
 */
public class RobotBlock extends HorizontalDirectionalBlock implements EntityBlock, CableDevice {
    /**
     * Per-kind constants: registry id, energy capacity in FE, the FE charged per move, the delay
     * in ticks after a move, and the shape. For example, a full robot can make 50_000 / 25 = 2000
     * moves before it must recharge.
     */
    public enum Kind {
        /**
         * Block.box works in sixteenths of a block, so the robot is a 12x13x12 body standing on
         * the floor and the drone a 14x6x14 slab raised 3 pixels.
         */
        ROBOT("robot", 50_000, 25, 8, Block.box(2, 0, 2, 14, 13, 14)),
        DRONE("drone", 20_000, 12, 4, Block.box(1, 3, 1, 15, 9, 15));

        public final String id;
        public final int capacity;
        public final int stepCost;   // FE per move
        public final int stepTicks;  // delay after a move
        final VoxelShape shape;

        Kind(String id, int capacity, int stepCost, int stepTicks, VoxelShape shape) {
            this.id = id;
            this.capacity = capacity;
            this.stepCost = stepCost;
            this.stepTicks = stepTicks;
            this.shape = shape;
        }
    }

    /**
     * FE added per successful grid draw, and serverTick draws at most once every 20 ticks, so an
     * empty robot needs 125 draws, or 2500 ticks, to fill its 50_000.
     */
    public static final int CHARGE_WATTS = 400;
    /**
     * Size of the backing container for both kinds; drones can only address index 0 because
     * slots() reports 1.
     */
    public static final int SLOTS = 16;

    public final Kind kind;

    /**
     * The kind is fixed per block instance, so a robot and a drone need separate RobotBlock
     * instances; the default state faces north and is not running.
     */
    public RobotBlock(BlockBehaviour.Properties p, Kind kind) {
        super(p);
        this.kind = kind;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(McuBlock.RUNNING, false));
    }

    /**
     * The codec rebuilds the block with this instance's kind, since the properties alone cannot
     * tell a robot from a drone.
     */
    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(p -> new RobotBlock(p, kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Both properties must be registered here because the constructor sets default values for
        // them.
        b.add(FACING, McuBlock.RUNNING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces the placer's horizontal look direction, so a forward call first moves away from
        // the player who placed it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return kind.shape;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Drones get the subclass so they can act as a camera view, but both kinds are constructed
        // with the same block entity type.
        return kind == Kind.DRONE ? new DroneEntity(pos, state) : new RobotEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker runs only on the server; the type check also matches drones, because
        // DroneEntity passes ROBOT_BE up through the RobotEntity constructor.
        if (!level.isClientSide && type == ModProgramming.ROBOT_BE.get()) {
            return (l, p, s, be) -> ((RobotEntity) be).serverTick();
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer instanceof Player player
                && level.getBlockEntity(pos) instanceof RobotEntity be) {
            // The placing player becomes the owner that mayUse is later asked about before any
            // EEPROM or menu interaction.
            be.setOwner(player);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos,
                           BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Also fires when move() places the block at its next position, with the old and new
        // states passed along.
        com.ralberen.laptopmod.block.DeviceNet.changed(level, oldState, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean movedByPiston) {
        // Only a real removal drops the EEPROM and the inventory; a robot moving
        // itself to the next block keeps both.
        if (!state.is(newState.getBlock())) {
            // Same-block changes, such as turning or switching RUNNING, never reach this branch.
            com.ralberen.laptopmod.block.DeviceNet.changed(level);
            // move() sets moving before removing its old block, and adopt has already emptied that
            // entity's items, so a step drops nothing.
            if (level.getBlockEntity(pos) instanceof RobotEntity be && !be.moving) {
                if (!be.eeprom.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5,
                            pos.getZ() + 0.5, be.eeprom);
                }
                // Clearing the field stops the entity from still holding the stack that now lies
                // in the world.
                be.eeprom = ItemStack.EMPTY;
                Containers.dropContents(level, pos, be.items);
            }
        }
        // super runs after the drops because it removes the block entity that the code above reads
        // from.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Only EEPROM items are handled here; any other held item falls through to the empty-hand
        // interaction.
        if (!(stack.getItem() instanceof EepromItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RobotEntity be) {
            if (!be.mayUse(player)) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.not_yours",
                        be.ownerName()), true);
            } else if (!be.eeprom.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.full"), true);
            } else {
                // A single-item copy is inserted, so a stack of EEPROMs loses just one, and
                // players in creative keep theirs.
                be.insert(stack.copyWithCount(1));
                if (!player.getAbilities().instabuild) stack.shrink(1);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ITEM_FRAME_ADD_ITEM,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.4f);
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.status",
                        be.displayName(), be.statusText()), true);
            }
        }
        // Reports success on both sides, even when the server refused because of the owner or a
        // full slot.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RobotEntity be) {
            if (!be.mayUse(player)) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.not_yours",
                        be.ownerName()), true);
                return InteractionResult.CONSUME;
            }
            // A sneaking click ejects the EEPROM and halts the program; with no EEPROM present it
            // still consumes the click, so no menu opens.
            if (player.isShiftKeyDown()) {
                if (!be.eeprom.isEmpty()) {
                    ItemStack out = be.eeprom;
                    be.eeprom = ItemStack.EMPTY;
                    be.halt();
                    player.getInventory().placeItemBackInInventory(out);
                    level.playSound(null, pos, net.minecraft.sounds.SoundEvents.ITEM_FRAME_REMOVE_ITEM,
                            net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.4f);
                }
                return InteractionResult.CONSUME;
            }
            // The block position is written into the open-menu buffer so the receiving side can
            // find this entity.
            player.openMenu(be, buf -> buf.writeBlockPos(pos));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Holds the inventory, energy, facing-dependent actions and path state, and answers script
     * world calls by name. A new instance takes over this state through adopt on every step.
     */
    public static class RobotEntity extends McuBlock.McuEntity implements net.minecraft.world.MenuProvider {
        /**
         * Every container change also marks the block entity dirty, so item edits made from the
         * menu or by scripts are saved.
         */
        public final SimpleContainer items = new SimpleContainer(SLOTS) {
            @Override public void setChanged() { super.setChanged(); RobotEntity.this.setChanged(); }
        };
        /**
         * Stored FE, kept within 0 and the kind's capacity by setEnergy and by charging; pay and
         * each move lower it.
         */
        int energy;
        /**
         * Zero-based index of the active slot; scripts pass 1-based numbers, which slot()
         * converts.
         */
        int selected;
        boolean moving;          // set by move(): the old block's removal isn't a real destruction
        @Nullable private BlockPos goal;     // path continuity across block moves
        @Nullable private BlockPos home;     // sethome/home
        /**
         * Remaining cells to walk, nearest first, not including the current position; walk
         * consumes one entry per call.
         */
        private final java.util.List<BlockPos> path = new ArrayList<>();
        /**
         * Ticks to wait after the last action, handed out once and reset by takeDelay.
         */
        private int delay;
        private int chargeTimer;
        private boolean syncedPower;  // last energy > 0 state sent to clients

        /**
         * Maximum Manhattan distance between the current position and a goto target.
         */
        public static final int GOTO_RANGE = 96;
        /**
         * Caps the nodes findPath records. For targets a few blocks away the margin box stays
         * smaller, but a target 10 blocks off on one axis already gives a 27x17x17 box of 7803
         * cells.
         */
        public static final int GOTO_NODES = 6000;
        /** Distance within which ownerpos reports the owner's position. */
        public static final int OWNER_RANGE = 128;

        public RobotEntity(BlockPos pos, BlockState state) {
            super(ModProgramming.ROBOT_BE.get(), pos, state);
        }

        // The kind comes from the current block; anything else counts as a robot.
        public Kind kind() {
            // Reading the kind from the block state means an entity that took over a drone block
            // behaves as a drone.
            return getBlockState().getBlock() instanceof RobotBlock r ? r.kind : Kind.ROBOT;
        }
        public int energy() { return energy; }
        public int selected() { return selected; }
        /**
         * Clamps to the current kind's capacity; for example, 60_000 on a robot stores 50_000 and
         * a negative value stores 0.
         */
        public void setEnergy(int e) { energy = Math.max(0, Math.min(kind().capacity, e));
            setChanged(); }

        @Override
        protected void adopt(McuBlock.McuEntity from) {
            super.adopt(from);
            if (from instanceof RobotEntity old) {
                for (int i = 0; i < SLOTS; i++) items.setItem(i, old.items.getItem(i).copy());
                old.items.clearContent();
                energy = old.energy;
                selected = old.selected;
                goal = old.goal;
                home = old.home;
                path.addAll(old.path);
            }
        }

        @Override
        protected void serverTick() {
            // Every 20 ticks, draw CHARGE_WATTS from the grid until the kind's capacity is reached.
            if (++chargeTimer >= 20) {
                chargeTimer = 0;
                int cap = kind().capacity;
                // Only a draw result of 1 adds energy, always the full 400, then clipped, so
                // 49_900 becomes 50_000 rather than 50_300.
                if (energy < cap && GridPower.draw(level, worldPosition, CHARGE_WATTS, 20) == 1) {
                    energy = Math.min(cap, energy + CHARGE_WATTS);
                    setChanged();
                }
                // Resync clients when the powered state flips.
                if (syncedPower != (energy > 0)) {
                    syncedPower = energy > 0;
                    level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
                }
            }
            super.serverTick();
        }

        /**
         * Returns the pending delay and zeroes it, so each action's wait is reported only once.
         */
        @Override public int takeDelay() { int d = delay; delay = 0; return d; }
        @Override public void output(String side, int value) {} // no redstone ports

        /**
         * Spends FE only when enough is stored; on a shortage nothing is deducted and the caller
         * treats the action as failed.
         */
        private boolean pay(int fe) {
            if (energy < fe) return false;
            energy -= fe; setChanged(); return true;
        }

        private Direction dir(String fn) {
            // Names ending in up or down pick that direction, for example digup or detectdown;
            // every other name uses the current facing.
            if (fn.endsWith("up")) return Direction.UP;
            if (fn.endsWith("down")) return Direction.DOWN;
            return getBlockState().getValue(FACING);
        }

        // Digging, placing and slot transfers are robot-only; drones fail with robot_only.
        private void robotOnly(int line) throws Script.Error {
            if (kind() == Kind.DRONE) throw new Script.Error(line, "robot_only");
        }

        @Override
        public Object world(String fn, java.util.List<Object> args, int line) throws Script.Error {
            Direction facing = getBlockState().getValue(FACING);
            return switch (fn) {
                case "forward" -> move(facing) ? 1L : 0L;
                case "back" -> move(facing.getOpposite()) ? 1L : 0L;
                case "up" -> move(Direction.UP) ? 1L : 0L;
                case "down" -> move(Direction.DOWN) ? 1L : 0L;
                case "turnleft", "turnright" -> {
                    // A turn costs 2 FE and waits 4 ticks; without the energy it yields 0 and the
                    // block keeps its facing.
                    if (!pay(2)) yield 0L;
                    level.setBlock(worldPosition, getBlockState().setValue(FACING,
                            fn.equals("turnleft") ? facing.getCounterClockWise() : facing.getClockWise()), 3);
                    delay = 4;
                    yield 1L;
                }
                // robotOnly throws before any energy is spent, so a drone loses nothing on these
                // calls.
                case "dig", "digup", "digdown" -> { robotOnly(line); yield dig(dir(fn)) ? 1L : 0L; }
                case "place", "placeup", "placedown" -> { robotOnly(line); yield place(dir(fn)) ? 1L : 0L; }
                // Yields 1 only when the block there can't be replaced, so air and water both read
                // as empty.
                case "detect", "detectup", "detectdown" ->
                        level.getBlockState(worldPosition.relative(dir(fn))).canBeReplaced() ? 0L : 1L;
                case "inspect", "inspectup", "inspectdown" -> {
                    var s = level.getBlockState(worldPosition.relative(dir(fn)));
                    // Air yields an empty string. Vanilla blocks drop their namespace, giving
                    // stone rather than minecraft:stone, while blocks from other namespaces keep
                    // the full id.
                    if (s.isAir()) yield "";
                    var id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
                    yield id.getNamespace().equals("minecraft") ? id.getPath() : id.toString();
                }
                // The count defaults to 64 and is clamped to 0..64, so suck(100) takes at most 64
                // items.
                case "suck" -> (long) suck(facing,
                        args.isEmpty() ? 64 : (int) Math.max(0, Math.min(64, Script.number(args.get(0), line))), null);
                case "suckitem" -> {
                    String want = itemId(Script.text(args.get(0)));
                    int n = args.size() < 2 ? 64 : (int) Math.max(0, Math.min(64, Script.number(args.get(1), line)));
                    yield (long) suck(facing, n, want);
                }
                case "drop" -> (long) drop(facing,
                        args.isEmpty() ? Integer.MAX_VALUE : (int) Math.max(0, Script.number(args.get(0), line)));
                // slot() validates the number and returns the zero-based index that is stored.
                case "select" -> { selected = slot(args.get(0), line); yield 1L; }
                case "count" -> (long) items.getItem(
                        args.isEmpty() ? selected : slot(args.get(0), line)).getCount();
                case "itemname" -> name(items.getItem(args.isEmpty() ? selected : slot(args.get(0), line)));
                case "finditem" -> {
                    // Yields the 1-based slot of the first match, or 0 if there is none; a bare
                    // name such as cobblestone is matched as minecraft:cobblestone.
                    String want = itemId(Script.text(args.get(0)));
                    long found = 0;
                    for (int i = 0; i < slots() && found == 0; i++)
                        if (!items.getItem(i).isEmpty() && id(items.getItem(i)).equals(want)) found = i + 1;
                    yield found;
                }
                case "freeslots" -> {
                    long n = 0;
                    for (int i = 0; i < slots(); i++) if (items.getItem(i).isEmpty()) n++;
                    yield n;
                }
                case "transfer" -> {
                    robotOnly(line);
                    // Moves from the selected slot into the given slot, 64 items at most unless a
                    // count is given.
                    int to = slot(args.get(0), line);
                    yield (long) transfer(to, args.size() < 2 ? 64
                            : (int) Math.max(0, Script.number(args.get(1), line)));
                }
                // Yields 0 when no item handler sits at the hand side, which for a drone is the
                // block below.
                case "chestsize" -> { var h = container(facing); yield h == null ? 0L : (long) h.getSlots(); }
                case "chestitem" -> {
                    var h = container(facing);
                    long n = Script.number(args.get(0), line);
                    // The chest slot is 1-based, and out-of-range or missing slots yield an empty
                    // string.
                    yield h == null || n < 1 || n > h.getSlots() ? ""
                            : name(h.getStackInSlot((int) n - 1));
                }
                case "chestcount" -> {
                    var h = container(facing);
                    String want = itemId(Script.text(args.get(0)));
                    long n = 0;
                    // Adds up the counts of every matching stack across all slots of the
                    // container.
                    if (h != null) for (int i = 0; i < h.getSlots(); i++) {
                        var s = h.getStackInSlot(i);
                        if (!s.isEmpty() && id(s).equals(want)) n += s.getCount();
                    }
                    yield n;
                }
                case "goto" -> {
                    // Script numbers are cast to int, so fractional coordinates are truncated.
                    BlockPos to = new BlockPos((int) Script.number(args.get(0), line),
                            (int) Script.number(args.get(1), line),
                            (int) Script.number(args.get(2), line));
                    yield walk(to);
                }
                case "sethome" -> { home = worldPosition.immutable(); setChanged(); yield 1L; }
                // Without a prior sethome this yields 0 and nothing moves.
                case "home" -> home == null ? 0L : walk(home);
                case "face" -> {
                    // Accepts horizontal direction names such as east in any case; up, down or an
                    // unknown name raises bad_facing.
                    Direction d = Direction.byName(Script.text(args.get(0)).toLowerCase(java.util.Locale.ROOT));
                    if (d == null || !d.getAxis().isHorizontal())
                        throw new Script.Error(line, "bad_facing");
                    // Already facing that way costs nothing.
                    if (d == facing) yield 1L;
                    if (!pay(2)) yield 0L;
                    level.setBlock(worldPosition, getBlockState().setValue(FACING, d), 3);
                    delay = 4;
                    yield 1L;
                }
                // The owner's block position, or an empty list when there is no owner
                // or they are farther than OWNER_RANGE.
                case "ownerpos" -> {
                    java.util.List<Object> out = new ArrayList<>();
                    var p = owner() == null ? null : level.getPlayerByUUID(owner());
                    if (p != null && p.distanceToSqr(Vec3.atCenterOf(worldPosition))
                            <= OWNER_RANGE * OWNER_RANGE) {
                        out.add((long) p.getBlockX());
                        out.add((long) p.getBlockY());
                        out.add((long) p.getBlockZ());
                    }
                    yield out;
                }
                // Reports (free).
                case "energy" -> (long) energy;
                case "posx" -> (long) worldPosition.getX();
                case "posy" -> (long) worldPosition.getY();
                case "posz" -> (long) worldPosition.getZ();
                case "facing" -> facing.getName().toLowerCase(Locale.ROOT);
                default -> super.world(fn, args, line);
            };
        }

        // ===== actions =====

        private boolean move(Direction d) { return move(d, false); }

        private boolean free(BlockPos to) {
            // The target must be loaded, inside build height and the world border, and replaceable.
            return level.isLoaded(to) && !level.isOutsideBuildHeight(to)
                    && level.getWorldBorder().isWithinBounds(to)
                    && level.getBlockState(to).canBeReplaced();
        }

        /**
         * Re-places the block: the new entity adopts this one's state and pays the step cost, then
         * the old block is removed. The energy check runs on this entity, but the cost is charged
         * to the new one after adopt copies the energy. With turn set, as walk uses it, a
         * horizontal step also turns the block to face the step direction.
         */
        private boolean move(Direction d, boolean turn) {
            Kind kind = kind();
            BlockPos to = worldPosition.relative(d);
            if (energy < kind.stepCost || !free(to)) return false;
            BlockState me = getBlockState();
            if (turn && d.getAxis().isHorizontal()) me = me.setValue(FACING, d);
            // Set before anything else changes, so when removeBlock later reaches onRemove for
            // this position, the inventory and EEPROM are not dropped.
            moving = true;
            level.setBlock(to, me, 3);
            if (level.getBlockEntity(to) instanceof RobotEntity next) {
                next.adopt(this);
                next.energy -= kind.stepCost;
                // Removal comes after adopt, so the state has already moved to the new entity.
                level.removeBlock(worldPosition, false);
                // A piston sound for robots, a bee hum for drones.
                level.playSound(null, to, kind == Kind.DRONE
                                ? net.minecraft.sounds.SoundEvents.BEE_LOOP
                                : net.minecraft.sounds.SoundEvents.PISTON_EXTEND,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.25F, 1.7F);
                delay = kind.stepTicks;
                return true;
            }
            // Reached only when no RobotEntity appeared at the target; the flag is reset so a
            // later real removal still drops the contents.
            moving = false;
            return false;
        }

        /**
         * Spends 40 FE only after the skip checks pass. Drops are computed from the saved state
         * before destroyBlock, which is told not to drop anything itself. Drops that don't fit pop
         * out at the robot's own position. The delay is destroy speed × 4 + 4, clamped to 4..40,
         * so stone at 1.5 gives 10 ticks and obsidian caps at 40.
         */
        private boolean dig(Direction d) {
            BlockPos p = worldPosition.relative(d);
            BlockState s = level.getBlockState(p);
            // Skip air, unbreakable blocks (destroy speed < 0), other robots and replaceable fluids.
            if (s.isAir() || s.getDestroySpeed(level, p) < 0 || s.getBlock() instanceof RobotBlock
                    || (!s.getFluidState().isEmpty() && s.canBeReplaced())) return false;
            if (!pay(40)) return false;
            // Drops as if mined with a diamond pickaxe.
            List<ItemStack> drops = Block.getDrops(s, (net.minecraft.server.level.ServerLevel) level,
                    p, level.getBlockEntity(p), null, new ItemStack(Items.DIAMOND_PICKAXE));
            level.destroyBlock(p, false);
            for (ItemStack drop : drops) {
                ItemStack left = items.addItem(drop);
                if (!left.isEmpty()) Block.popResource(level, worldPosition, left);
            }
            delay = Math.max(4, Math.min(40, (int) (s.getDestroySpeed(level, p) * 4) + 4));
            return true;
        }

        /**
         * Places the selected block item through normal BlockItem placement with no player, as if
         * clicking the target cell's face that points back at the robot. pay runs before bi.place,
         * so its 10 FE is spent even when placement is refused.
         */
        private boolean place(Direction d) {
            BlockPos p = worldPosition.relative(d);
            ItemStack stack = items.getItem(selected);
            if (!(stack.getItem() instanceof BlockItem bi) || !level.getBlockState(p).canBeReplaced()
                    || !pay(10)) return false;
            BlockPlaceContext ctx = new BlockPlaceContext(level, null, InteractionHand.MAIN_HAND,
                    stack, new BlockHitResult(Vec3.atCenterOf(p), d.getOpposite(), p, false));
            var result = bi.place(ctx);
            boolean ok = result.consumesAction();
            // The placement shrinks the stack in place, bypassing the container, so the change has
            // to be flagged by hand.
            items.setChanged();
            delay = 4;
            return ok;
        }

        /** Takes one step along a path to the target per call and throws Vm.Again until it
         *  arrives. Returns 0 when out of range, out of energy or unreachable. */
        private long walk(BlockPos to) {
            // Standing on the target clears the goal and path and yields 1 at once.
            if (worldPosition.equals(to)) { goal = null; path.clear(); return 1L; }
            if (worldPosition.distManhattan(to) > GOTO_RANGE || energy < kind().stepCost) return 0L;
            // The path is recomputed when the target differs, the list has run out, or its next
            // cell is no longer free; otherwise the list kept from earlier calls, carried over by
            // adopt, is reused.
            if (!to.equals(goal) || path.isEmpty() || !free(path.get(0))) {
                goal = to.immutable();
                path.clear();
                List<BlockPos> found = findPath(worldPosition, to);
                if (found == null) { goal = null; return 0L; }
                path.addAll(found);
            }
            BlockPos next = path.remove(0);
            // fromDelta returns null unless the next cell is exactly one block away, which the
            // null check below treats like a blocked step.
            Direction d = Direction.fromDelta(next.getX() - worldPosition.getX(),
                    next.getY() - worldPosition.getY(), next.getZ() - worldPosition.getZ());
            if (d == null || !move(d, true)) {
                // Something appeared in the path: drop it and recompute next time.
                path.clear();
                delay = 4;
                throw Vm.Again.INSTANCE;
            }
            // The arrival check runs on this old entity after the move, so the inherited goal and
            // path are cleared on the new entity, looked up through the world.
            if (next.equals(to)) {
                // Arrived: clear the goal on the entity at the new position.
                if (level.getBlockEntity(next) instanceof RobotEntity moved) {
                    moved.goal = null;
                    moved.path.clear();
                }
                return 1L;
            }
            throw Vm.Again.INSTANCE; // continue with the next step
        }

        /** Breadth-first search over free blocks, 6-connected, bounded to an 8-block margin around both ends. */
        private @Nullable List<BlockPos> findPath(BlockPos from, BlockPos to) {
            // A target that is not free fails at once, so a goto into a solid block yields 0.
            if (!free(to)) return null;
            // came[p] = previous node; follow back from `to` to produce an ordered path.
            Map<BlockPos, BlockPos> came = new HashMap<>();
            ArrayDeque<BlockPos> open = new ArrayDeque<>();
            open.add(from);
            // The start maps to itself. Backtracking stops there, so the path excludes the start
            // and includes the target; with clear air, (0,64,0) to (2,64,0) gives (1,64,0) then
            // (2,64,0).
            came.put(from, from);
            // Each axis spans both endpoints plus 8 blocks, so x from 0 to 10 is searched over
            // -8..18.
            int minX = Math.min(from.getX(), to.getX()) - 8, maxX = Math.max(from.getX(), to.getX()) + 8;
            int minY = Math.min(from.getY(), to.getY()) - 8, maxY = Math.max(from.getY(), to.getY()) + 8;
            int minZ = Math.min(from.getZ(), to.getZ()) - 8, maxZ = Math.max(from.getZ(), to.getZ()) + 8;
            // Also stops once GOTO_NODES positions are recorded, returning null even if a path
            // lies beyond.
            while (!open.isEmpty() && came.size() < GOTO_NODES) {
                BlockPos at = open.poll();
                if (at.equals(to)) {
                    List<BlockPos> out = new ArrayList<>();
                    for (BlockPos p = to; !p.equals(from); p = came.get(p)) out.add(0, p);
                    return out;
                }
                // Direction.values() has a fixed order, so among equally short paths the same one
                // is always chosen.
                for (Direction d : Direction.values()) {
                    BlockPos n = at.relative(d);
                    if (n.getX() < minX || n.getX() > maxX || n.getY() < minY || n.getY() > maxY
                            || n.getZ() < minZ || n.getZ() > maxZ) continue;
                    // Each cell is recorded on first discovery, so the breadth-first order
                    // guarantees a path with the fewest steps within the box.
                    if (came.containsKey(n) || !free(n)) continue;
                    came.put(n, at);
                    open.add(n);
                }
            }
            return null;
        }

        // ===== inventory =====

        /** Robots use 16 slots, drones a single cargo slot. */
        int slots() { return kind() == Kind.DRONE ? 1 : SLOTS; }

        /**
         * Converts a 1-based script number to an index; on a robot 16 becomes 15, while on a drone
         * 2 raises bad_slot with 1 as the slot count.
         */
        private int slot(Object v, int line) throws Script.Error {
            long n = Script.number(v, line);
            if (n < 1 || n > slots()) throw new Script.Error(line, "bad_slot", String.valueOf(slots()));
            return (int) n - 1;
        }

        /** Stores a stack and returns the remainder; drones only use slot 0. */
        private net.minecraft.world.item.ItemStack store(net.minecraft.world.item.ItemStack stack) {
            // Robots use the container's own addItem, which merges into matching stacks and fills
            // empty slots.
            if (kind() != Kind.DRONE) return items.addItem(stack);
            var in = items.getItem(0);
            // The given stack object itself is stored, so callers pass copies.
            if (in.isEmpty()) { items.setItem(0, stack); return net.minecraft.world.item.ItemStack.EMPTY; }
            if (!net.minecraft.world.item.ItemStack.isSameItemSameComponents(in, stack))
                return stack; // one cargo slot, occupied by another item
            // For example, 60 in the slot with a max of 64 and 10 incoming gives room 4, and a
            // stack of 6 comes back.
            int room = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
            in.grow(room);
            stack.shrink(room);
            items.setChanged();
            return stack;
        }

        private static String id(net.minecraft.world.item.ItemStack s) {
            // Always the full namespaced id, which is the form itemId produces for comparison.
            return BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        }

        private static String itemId(String name) {
            // A name such as " Oak_Log " becomes minecraft:oak_log, while a name with a colon
            // keeps its own namespace.
            String n = name.trim().toLowerCase(java.util.Locale.ROOT);
            return n.contains(":") ? n : "minecraft:" + n;
        }

        private static String name(net.minecraft.world.item.ItemStack s) {
            // Empty slots read as an empty string; ids are shortened the same way inspect shortens
            // block ids.
            if (s.isEmpty()) return "";
            var id = BuiltInRegistries.ITEM.getKey(s.getItem());
            return id.getNamespace().equals("minecraft") ? id.getPath() : id.toString();
        }

        /** Robots work through their front face, drones downward. */
        private Direction handSide(Direction facing) {
            return kind() == Kind.DRONE ? Direction.DOWN : facing;
        }

        /** The item handler at the hand side, if any. */
        private @Nullable net.neoforged.neoforge.items.IItemHandler container(Direction facing) {
            // Asks for the item handler capability of the neighbouring block on its face that
            // points back at this block.
            Direction d = handSide(facing);
            return level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                    worldPosition.relative(d), d.getOpposite());
        }

        /**
         * Moves up to n items from the selected slot into slot to. An empty target receives a
         * split of the source; an occupied one accepts only the same item with the same
         * components, up to its max stack. For example, 40 selected into 50 of max 64 with n = 64
         * moves 14.
         */
        private int transfer(int to, int n) {
            var from = items.getItem(selected);
            var there = items.getItem(to);
            if (to == selected || from.isEmpty() || n <= 0) return 0;
            if (there.isEmpty()) {
                // setItem marks the container changed, so only the merge branch below needs an
                // explicit setChanged.
                var moved = from.split(Math.min(n, from.getCount()));
                items.setItem(to, moved);
                return moved.getCount();
            }
            if (!net.minecraft.world.item.ItemStack.isSameItemSameComponents(from, there)) return 0;
            int k = Math.min(Math.min(n, from.getCount()), there.getMaxStackSize() - there.getCount());
            there.grow(k);
            from.shrink(k);
            items.setChanged();
            return k;
        }

        /** Grabs items from the ground at the hand side, else from the inventory there. */
        private int suck(Direction facing, int max, @Nullable String want) {
            // Item entities within a quarter block around the target cell are taken first,
            // possibly from several entities, up to max. Only if none were taken is the inventory
            // there tried, and that stops at the first slot that yields anything.
            BlockPos p = worldPosition.relative(handSide(facing));
            int got = 0;
            for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                    new net.minecraft.world.phys.AABB(p).inflate(0.25))) {
                if (got >= max) break;
                var s = e.getItem();
                if (want != null && !id(s).equals(want)) continue;
                int take = Math.min(max - got, s.getCount());
                // store gets a copy of the amount wanted; the item entity is then reduced by what
                // actually fitted and removed once empty.
                var left = store(s.copyWithCount(take));
                int moved = take - left.getCount();
                got += moved;
                var rest = s.copy(); rest.shrink(moved);
                if (rest.isEmpty()) e.discard(); else e.setItem(rest);
            }
            if (got == 0) {
                var h = container(facing);
                if (h != null) for (int i = 0; i < h.getSlots() && got == 0; i++) {
                    // The simulated extraction is stored first, and only the amount that fitted is
                    // then actually extracted.
                    var can = h.extractItem(i, max, true);
                    if (can.isEmpty() || want != null && !id(can).equals(want)) continue;
                    var left = store(can.copy());
                    int moved = can.getCount() - left.getCount();
                    if (moved > 0) h.extractItem(i, moved, false);
                    got = moved;
                }
            }
            if (got > 0) delay = 2;
            return got;
        }

        /** Pushes the selected slot into the inventory at the hand side, or drops it there as an item. */
        private int drop(Direction facing, int n) {
            // The amount is split off the selected stack first, and whatever the inventory rejects
            // is grown back, so the count reflects what really left. For example, 32 held, drop
            // 10, room for 4 gives 4 returned and 28 kept. With no inventory there, the items are
            // spawned as a motionless item entity in the target cell.
            var stack = items.getItem(selected);
            if (stack.isEmpty() || n <= 0) return 0;
            Direction d = handSide(facing);
            BlockPos p = worldPosition.relative(d);
            var out = stack.split(Math.min(n, stack.getCount()));
            int count = out.getCount();
            var h = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                    p, d.getOpposite());
            if (h != null) {
                var left = net.neoforged.neoforge.items.ItemHandlerHelper.insertItemStacked(h, out, false);
                if (!left.isEmpty()) { count -= left.getCount(); stack.grow(left.getCount()); }
            } else {
                ItemEntity e = new ItemEntity(level, p.getX() + 0.5, p.getY() + 0.3,
                        p.getZ() + 0.5, out);
                e.setDeltaMovement(Vec3.ZERO);
                level.addFreshEntity(e);
            }
            items.setChanged();
            delay = 2;
            return count;
        }

        // ===== menu + persistence =====

        @Override public net.minecraft.network.chat.Component getDisplayName() { return displayName(); }
        @Override public @Nullable net.minecraft.world.inventory.AbstractContainerMenu createMenu(
                int id, net.minecraft.world.entity.player.Inventory inv, Player player) {
            // The menu gets this entity directly along with its position.
            return new RobotMenu(id, inv, worldPosition, this);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider r) {
            super.saveAdditional(tag, r);
            // Each entry carries its slot index so the layout survives a reload.
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (int i = 0; i < items.getContainerSize(); i++) {
                ItemStack s = items.getItem(i);
                if (s.isEmpty()) continue;
                CompoundTag e = new CompoundTag();
                e.putByte("Slot", (byte) i);
                list.add(s.save(r, e));
            }
            tag.put("items", list);
            tag.putInt("energy", energy);
            tag.putInt("selected", selected);
            // Home is stored as a packed long and left out when unset, so loading restores it as
            // null.
            if (home != null) tag.putLong("home", home.asLong());
        }

        @Override
        protected void loadAdditional(CompoundTag tag, net.minecraft.core.HolderLookup.Provider r) {
            super.loadAdditional(tag, r);
            // Type 10 selects compound entries, which is the form saveAdditional writes.
            net.minecraft.nbt.ListTag list = tag.getList("items", 10);
            // Clearing first means slots that are missing from the tag end up empty instead of
            // keeping old contents.
            items.clearContent();
            // Slot bytes are read with & 255, so an index stored as a negative byte maps back into
            // 0..255.
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                ItemStack s = ItemStack.parseOptional(r, e);
                // Entries without a slot index are added in order.
                if (e.contains("Slot")) items.setItem(e.getByte("Slot") & 255, s);
                else items.addItem(s);
            }
            energy = tag.getInt("energy");
            selected = tag.getInt("selected");
            home = tag.contains("home") ? BlockPos.of(tag.getLong("home")) : null;
        }

        @Override
        public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
            CompoundTag tag = super.getUpdateTag(registries);
            // serverTick triggers a block update whenever energy > 0 flips, which sends this tag.
            tag.putInt("energy", energy); // clients need the energy for the powered state
            return tag;
        }
    }

    /** The drone variant, which also serves as a camera view. */
    public static class DroneEntity extends RobotEntity implements CameraView {
        /**
         * Goes through the RobotEntity constructor and so shares its block entity type and ticker.
         */
        public DroneEntity(BlockPos pos, BlockState state) { super(pos, state); }

        // Powered while it has energy.
        public boolean powered() { return energy > 0; }

        // The camera looks along the facing, tilted down, from just below the block centre.
        public float yaw() { return getBlockState().getValue(FACING).toYRot(); }
        public float tilt() { return 20f; }
        public float pan() { return 0f; }
        /**
         * The view can't be turned on its own; its direction changes only with the block's facing.
         */
        public boolean turnable() { return false; }
        public Vec3 eye() { return Vec3.atCenterOf(worldPosition).add(0, -0.2, 0); }
    }
}
