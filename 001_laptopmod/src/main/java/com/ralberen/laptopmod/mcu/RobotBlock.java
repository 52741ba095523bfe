package com.ralberen.laptopmod.mcu;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.CameraView;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.registry.ModProgramming;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * The robot: a small MCU that moves through the world by relocating its block — forward/back/up/down
 * plus turning in place. Two kinds: a grounded {@link Kind#ROBOT} that digs, places, sucks up and drops
 * items, and a {@link Kind#DRONE} with a smaller buffer but a faster, cheaper step. Both carry a 16-slot
 * inventory, their own FE buffer and an EEPROM. Calling a robot-only action on a drone raises a
 * "robot_only" script error.
 */
public class RobotBlock extends HorizontalDirectionalBlock implements EntityBlock, CableDevice {
    public static final int SLOTS = 16;
    /** FE drawn from a neighbouring grid per charge cycle. */
    public static final int CHARGE_WATTS = 400;

    /** What a robot is: the grounded worker (digs, places, sucks up items) or the drone,
     *  which lacks those actions but steps faster and cheaper. */
    public enum Kind {
        /**
         * Shapes are in sixteenths of a block. On a full buffer a robot can take 2,000 steps
         * (50,000 / 25) and a drone 1,666.
         */
        ROBOT("robot", 50_000, 25, 8, Block.box(2, 0, 2, 14, 13, 14)),
        DRONE("drone", 20_000, 12, 4, Block.box(1, 3, 1, 15, 9, 15));

        public final String id;
        public final int capacity, stepCost, stepTicks;
        final VoxelShape shape;

        Kind(String id, int cap, int stepCost, int stepTicks, VoxelShape shape) {
            this.id = id; this.capacity = cap; this.stepCost = stepCost;
            this.stepTicks = stepTicks; this.shape = shape;
        }
    }

    public final Kind kind;

    public RobotBlock(BlockBehaviour.Properties props, Kind kind) {
        super(props);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(McuBlock.RUNNING, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(p -> new RobotBlock(p, kind)); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, McuBlock.RUNNING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return kind.shape;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return kind == Kind.DRONE ? new DroneEntity(pos, state) : new RobotEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // DroneEntity passes ROBOT_BE to its constructor too, so this one ticker drives both
        // kinds, and only on the server.
        if (!level.isClientSide && type == ModProgramming.ROBOT_BE.get())
            return (l, p, s, be) -> ((RobotEntity) be).serverTick();
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (placer instanceof Player p && level.getBlockEntity(pos) instanceof RobotEntity e) e.setOwner(p);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        DeviceNet.changed(level, old, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change of block counts; turning and the RUNNING toggle keep the same block, so
        // they never drop cargo or the EEPROM.
        if (!state.is(newState.getBlock())) {
            DeviceNet.changed(level);
            // Mid-move the BE is deliberately evacuated into the block at the destination — don't
            // let this vacancy drop the robot's cargo or eject its disk.
            if (level.getBlockEntity(pos) instanceof RobotEntity e && !e.moving) {
                if (!e.eeprom.isEmpty()) Containers.dropItemStack(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, e.eeprom);
                // Cleared after dropping so the stack cannot be handed out a second time by this
                // entity.
                e.eeprom = ItemStack.EMPTY;
                Containers.dropContents(level, pos, e.items); // the carried inventory drops as items
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything but an EEPROM falls through to useWithoutItem.
        if (!(held.getItem() instanceof EepromItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RobotEntity e) {
            if (!e.mayUse(player)) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.not_yours", e.ownerName()), true);
            } else if (!e.eeprom.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.full"), true);
            } else {
                // Exactly one item is inserted. Creative players keep theirs.
                e.insert(held.copyWithCount(1));
                if (!player.getAbilities().instabuild) held.shrink(1);
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.6f, 1.4f);
                player.displayClientMessage(Component.translatable("message.laptopmod.mcu.status", e.displayName(), e.statusText()), true);
            }
        }
        // Returned on both sides so the client also plays the hand swing.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof RobotEntity e)) return InteractionResult.sidedSuccess(level.isClientSide);
        if (!e.mayUse(player)) {
            player.displayClientMessage(Component.translatable("message.laptopmod.mcu.not_yours", e.ownerName()), true);
            return InteractionResult.CONSUME;
        }
        if (player.isShiftKeyDown()) {
            // Sneak-use ejects the EEPROM and halts the program. Without an EEPROM it does nothing
            // but still consumes the click.
            if (!e.eeprom.isEmpty()) {
                ItemStack out = e.eeprom;
                e.eeprom = ItemStack.EMPTY;
                e.halt();
                player.getInventory().placeItemBackInInventory(out);
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.6f, 1.4f);
            }
            return InteractionResult.CONSUME;
        }
        // The position is written for the client side of the menu.
        player.openMenu(e, buf -> buf.writeBlockPos(pos));
        return InteractionResult.CONSUME;
    }

    /** The robot itself: an MCU brain plus an energy buffer, a 16-slot inventory, and a delay
     *  counter for timed actions. The energy level is sent to the client in the update tag. */
    public static class RobotEntity extends McuBlock.McuEntity implements MenuProvider {
        public final SimpleContainer items = new SimpleContainer(SLOTS) {
            @Override public void setChanged() { super.setChanged(); RobotEntity.this.setChanged(); }
        };
        int energy;             // FE currently buffered
        int selected;           // index into items
        boolean moving;         // true on the entity that retracts mid-move so its onRemove doesn't drop loot
        private int delay;      // ticks of action/move time remaining (script yields this long)
        private int chargeTimer;

        public RobotEntity(BlockPos pos, BlockState state) {
            super(ModProgramming.ROBOT_BE.get(), pos, state);
        }

        /** This unit's kind, read from its block so the behaviour and the menu stay in step. */
        public Kind kind() { return getBlockState().getBlock() instanceof RobotBlock r ? r.kind : Kind.ROBOT; }
        public int energy() { return energy; }
        public int selected() { return selected; }
        /**
         * Clamped to 0..capacity of the current kind.
         */
        public void setEnergy(int e) { this.energy = Math.max(0, Math.min(kind().capacity, e)); setChanged(); }

        @Override
        protected void adopt(McuBlock.McuEntity from) {
            super.adopt(from);
            if (from instanceof RobotEntity o) {
                for (int i = 0; i < SLOTS; i++) this.items.setItem(i, o.items.getItem(i).copy());
                // The source is removed right after adoption; clearing it here keeps each stack in
                // exactly one place.
                o.items.clearContent();        // ownership moves with the cargo — don't also dup it on drop
                this.energy = o.energy;
                this.selected = o.selected;
            }
        }

        @Override
        protected void serverTick() {
            // Runs once every 20 ticks. The buffer is credited only when the draw returns 1, and
            // the final cycle is clamped to capacity. From empty a robot needs 125 cycles (50,000
            // / 400) and a drone 50.
            if (++chargeTimer >= 20) { // recharge from a neighbouring grid at a fixed rate
                chargeTimer = 0;
                int cap = kind().capacity;
                if (energy < cap && GridPower.draw(level, worldPosition, CHARGE_WATTS, 20) == 1) {
                    energy = Math.min(cap, energy + CHARGE_WATTS);
                    setChanged();
                }
                // Send a block update whenever the buffer goes empty or non-empty.
                if (syncedPower != (energy > 0)) { syncedPower = energy > 0; level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2); }
            }
            super.serverTick();
        }

        /** Override: the script sleeps out the move/turn/dig/place time. */
        @Override public int takeDelay() { int d = delay; delay = 0; return d; }

        @Override public void output(String side, int value) { /* robots have no redstone outputs */ }

        private boolean syncedPower;
        private boolean pay(int fe) {
            if (energy < fe) return false;
            energy -= fe; setChanged(); return true;
        }

        private Direction dir(String fn) {
            // Suffix checks pick the vertical variants, e.g. "digup" or "placedown"; the bare
            // names fall back to the block's facing.
            if (fn.endsWith("up")) return Direction.UP;
            if (fn.endsWith("down")) return Direction.DOWN;
            return getBlockState().getValue(FACING);
        }

        private void robotOnly(int line) throws Script.Error {
            if (kind() == Kind.DRONE) throw new Script.Error(line, "robot_only");
        }

        @Override
        public Object world(String fn, List<Object> a, int line) throws Script.Error {
            // Facing is read once, before any action in this call can rotate the block.
            Direction f = getBlockState().getValue(FACING);
            return switch (fn) {
                // Ground-only handling (and blocked outright on a drone by robotOnly).
                case "dig", "digup", "digdown" -> { robotOnly(line); yield dig(dir(fn)) ? 1L : 0L; }
                case "place", "placeup", "placedown" -> { robotOnly(line); yield place(dir(fn)) ? 1L : 0L; }
                case "suck" -> { robotOnly(line); yield (long) suck(f); }
                // With no argument the whole selected stack is offered; negative counts clamp to
                // 0, which drops nothing and returns 0.
                case "drop" -> { robotOnly(line); yield (long) drop(f, a.isEmpty() ? Integer.MAX_VALUE : (int) Math.max(0, Script.number(a.get(0), line))); }
                case "forward" -> move(f) ? 1L : 0L;
                case "back" -> move(f.getOpposite()) ? 1L : 0L;
                case "up" -> move(Direction.UP) ? 1L : 0L;
                case "down" -> move(Direction.DOWN) ? 1L : 0L;
                case "turnleft", "turnright" -> {
                    // A turn costs 2 FE and 4 ticks. The block is the same, so onRemove leaves the
                    // unit's contents alone.
                    if (!pay(2)) yield 0L;
                    level.setBlock(worldPosition, getBlockState().setValue(FACING, fn.equals("turnleft") ? f.getCounterClockWise() : f.getClockWise()), 3);
                    delay = 4; yield 1L;
                }
                case "detect", "detectup", "detectdown" ->
                        level.getBlockState(worldPosition.relative(dir(fn))).canBeReplaced() ? 0L : 1L;
                case "inspect", "inspectup", "inspectdown" -> {
                    BlockState s = level.getBlockState(worldPosition.relative(dir(fn)));
                    // Air yields an empty string. Vanilla blocks give only their path, e.g.
                    // "stone"; other namespaces give the full id.
                    if (s.isAir()) yield "";
                    var id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
                    yield id.getNamespace().equals("minecraft") ? id.getPath() : id.toString();
                }
                case "select" -> { robotOnly(line);
                    long n = Script.number(a.get(0), line);
                    // Slots are 1-based for scripts: 1..16 map to indices 0..15. Anything else
                    // raises bad_slot, with the slot count as its argument.
                    if (n < 1 || n > SLOTS) throw new Script.Error(line, "bad_slot", String.valueOf(SLOTS));
                    selected = (int) n - 1; yield 1L;
                }
                // Unlike select, count is allowed on a drone. With no argument it reads the
                // selected slot.
                case "count" -> {
                    int slot = selected;
                    if (!a.isEmpty()) {
                        long n = Script.number(a.get(0), line);
                        if (n < 1 || n > SLOTS) throw new Script.Error(line, "bad_slot", String.valueOf(SLOTS));
                        slot = (int) n - 1;
                    }
                    yield (long) items.getItem(slot).getCount();
                }
                case "energy" -> (long) energy;
                case "posx" -> (long) worldPosition.getX();
                case "posy" -> (long) worldPosition.getY();
                case "posz" -> (long) worldPosition.getZ();
                case "facing" -> f.getName().toLowerCase(Locale.ROOT);
                default -> super.world(fn, a, line);
            };
        }

        // ---- actions ----

        /** Move one cell towards {@code d}: re-create this block there and hand all state to the new
         *  entity, burning a step's worth of energy and taking a few ticks to read as motion. */
        private boolean move(Direction d) {
            Kind kind = kind();
            BlockPos to = worldPosition.relative(d);
            if (energy < kind.stepCost || !level.isLoaded(to) || level.isOutsideBuildHeight(to)
                    || !level.getWorldBorder().isWithinBounds(to)) return false;
            if (!level.getBlockState(to).canBeReplaced()) return false;
            BlockState me = getBlockState();
            // Set before the destination block is created so that, once the origin is removed
            // below, onRemove sees a unit in transit and drops neither cargo nor EEPROM.
            moving = true;
            level.setBlock(to, me, 3);  // re-creates this block at the destination with a fresh entity
            if (level.getBlockEntity(to) instanceof RobotEntity next) {
                // adopt copies energy, cargo and selection and empties this entity's slots, so the
                // step cost is taken from the new entity afterwards, not from this one.
                next.adopt(this);
                next.energy -= kind.stepCost;
                level.removeBlock(worldPosition, false); // moving stays true, so onRemove drops nothing
                level.playSound(null, to, kind == Kind.DRONE ? SoundEvents.BEE_LOOP : SoundEvents.PISTON_EXTEND,
                        SoundSource.BLOCKS, .25f, 1.7f);
                delay = kind.stepTicks;
                return true;
            }
            // Reached only when the destination holds no RobotEntity; the flag is cleared so a
            // later removal of this block drops its contents again.
            moving = false; return false;
        }

        private boolean dig(Direction d) {
            BlockPos p = worldPosition.relative(d);
            BlockState s = level.getBlockState(p);
            // Refuses air, unbreakable blocks (negative hardness), other robots, and replaceable
            // blocks that carry fluid.
            if (s.isAir() || s.getDestroySpeed(level, p) < 0 || s.getBlock() instanceof RobotBlock
                    || !s.getFluidState().isEmpty() && s.canBeReplaced()) return false;
            // Energy is paid only once every refusal check has passed.
            if (!pay(40)) return false;
            // Drops match what the block would give when mined with a diamond pickaxe.
            List<ItemStack> drops = Block.getDrops(s, (ServerLevel) level, p,
                    level.getBlockEntity(p), null, new ItemStack(Items.DIAMOND_PICKAXE));
            level.destroyBlock(p, false);
            for (ItemStack drop : drops) {
                ItemStack left = items.addItem(drop);
                // Whatever doesn't fit in the 16 slots pops out at the robot's own cell.
                if (!left.isEmpty()) Block.popResource(level, worldPosition, left);
            }
            // Hardness × 4 + 4, clamped to 4..40 ticks: stone (1.5) gives 10 ticks, obsidian (50)
            // would give 204 and is capped at 40.
            delay = Math.max(4, Math.min(40, (int) (s.getDestroySpeed(level, p) * 4) + 4));
            return true;
        }

        private boolean place(Direction d) {
            BlockPos p = worldPosition.relative(d);
            ItemStack stack = items.getItem(selected);
            if (!(stack.getItem() instanceof BlockItem bi)) return false;
            // The 10 FE is paid before placing, so a placement the item refuses still costs
            // energy.
            if (!level.getBlockState(p).canBeReplaced() || !pay(10)) return false;
            // There is no player. The hit sits at p's centre, on the face pointing back toward the
            // robot.
            BlockPlaceContext ctx = new BlockPlaceContext(level, null, InteractionHand.MAIN_HAND, stack,
                    new BlockHitResult(Vec3.atCenterOf(p), d.getOpposite(), p, false));
            boolean ok = bi.place(ctx).consumesAction();
            // The placement shrinks the slot's stack in place, bypassing the container, so the
            // change is flagged by hand.
            items.setChanged();
            delay = 4;
            return ok;
        }

        /** Pick up item entities in front; if none were taken, pull from an adjacent inventory. */
        private int suck(Direction d) {
            BlockPos p = worldPosition.relative(d);
            int got = 0;
            // The cell in front, widened by a quarter block so items resting at its edges are
            // caught.
            for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(p).inflate(0.25))) {
                ItemStack s = e.getItem();
                int before = s.getCount();
                // A copy is offered so the entity keeps its stack until we know how much was
                // taken.
                ItemStack left = items.addItem(s.copy());
                got += before - left.getCount();
                if (left.isEmpty()) e.discard(); else e.setItem(left);
            }
            if (got == 0) { // then pull from an adjacent inventory
                var h = level.getCapability(Capabilities.ItemHandler.BLOCK, p, d.getOpposite());
                if (h != null) {
                    // At most one slot is pulled, since the loop stops at the first slot that
                    // moves anything. At most 64 items are taken, simulated first, then only the
                    // amount that fit is extracted for real.
                    for (int i = 0; i < h.getSlots() && got == 0; i++) {
                        ItemStack can = h.extractItem(i, 64, true);
                        if (can.isEmpty()) continue;
                        ItemStack left = items.addItem(can.copy());
                        int moved = can.getCount() - left.getCount();
                        if (moved > 0) h.extractItem(i, moved, false);
                        got = moved;
                    }
                }
            }
            // Sucking costs no energy and takes time only when something was taken.
            if (got > 0) delay = 2;
            return got;
        }

        /** Drop (up to n of) the selected stack into the block in front: an inventory first, else spawn an item entity. */
        private int drop(Direction d, int n) {
            ItemStack stack = items.getItem(selected);
            if (stack.isEmpty() || n <= 0) return 0;
            BlockPos p = worldPosition.relative(d);
            // Removes the items from the slot up front; anything the target inventory refuses is
            // grown back below.
            ItemStack out = stack.split(Math.min(n, stack.getCount()));
            int count = out.getCount();
            var h = level.getCapability(Capabilities.ItemHandler.BLOCK, p, d.getOpposite());
            if (h != null) {
                ItemStack left = ItemHandlerHelper.insertItemStacked(h, out, false);
                if (!left.isEmpty()) { count -= left.getCount(); stack.grow(left.getCount()); }
            } else {
                // Spawned 0.3 above the floor of the front cell with no motion, so it stays in
                // that cell.
                ItemEntity e = new ItemEntity(level, p.getX() + .5, p.getY() + .3, p.getZ() + .5, out);
                e.setDeltaMovement(Vec3.ZERO);
                level.addFreshEntity(e);
            }
            items.setChanged();
            delay = 2;
            return count;
        }

        // ---- menu / persistence ----
        @Override public Component getDisplayName() { return displayName(); }
        @Nullable
        @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
            return new RobotMenu(id, inv, worldPosition, this);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.put("items", items.createTag(registries));
            tag.putInt("energy", energy); tag.putInt("selected", selected);
        }
        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // Tag type 10 is CompoundTag, matching the list written by createTag.
            items.fromTag(tag.getList("items", 10), registries);
            energy = tag.getInt("energy"); selected = tag.getInt("selected");
        }

        @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            CompoundTag t = super.getUpdateTag(registries);
            // The energy is also included in the client update tag, on top of the normal data.
            t.putInt("energy", energy);
            return t;
        }
    }

    /** The drone: a robot that also serves as a fixed camera looking along its facing. */
    public static class DroneEntity extends RobotEntity implements CameraView {
        public DroneEntity(BlockPos pos, BlockState state) { super(pos, state); }

        /** Counts as powered while it has a charge. */
        @Override public boolean powered() { return energy > 0; }

        // CameraView: the block's facing plus a shallow downward tilt; it doesn't pan.
        @Override public float yaw() { return getBlockState().getValue(FACING).toYRot(); }
        @Override public float tilt() { return 20f; }
        @Override public float pan() { return 0f; }
        /**
         * 0.2 below the cell's centre, 0.3 above the floor, inside the drone's 3..9 px hull.
         */
        @Override public Vec3 eye() { return Vec3.atCenterOf(worldPosition).add(0, -0.2, 0); }
        /** The camera can't be turned independently of the drone. */
        @Override public boolean turnable() { return false; }
    }
}
