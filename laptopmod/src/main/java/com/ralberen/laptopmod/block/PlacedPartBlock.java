/*
 * Lets a drive, cooler or computer part item be set down as a small block whose shape matches the
 * part, with the item itself kept in the block's Entity. place is called from an item's use; it
 * resolves a Kind from the stack, builds a state facing the player and, on the server, sets the
 * block and stores one copy of the item. An empty-hand pickup, a creative break and onRemove all
 * go through takePart, which empties the slot so the item leaves the block only once. setPart and
 * takePart mark the entity changed and, on the server, send a block update so clients receive the
 * item through the update tag.
 */
package com.ralberen.laptopmod.block;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.CoolerItem;
import com.ralberen.laptopmod.item.CoolerType;
import com.ralberen.laptopmod.item.DriveItem;
import com.ralberen.laptopmod.item.DriveType;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.registry.ModBlockEntities;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A component lying on a surface, one shape per {@link Kind} — drives, coolers and computer parts
 * alike. The part's item rides along in a {@link Entity}; an empty-hand right-click picks the
 * part back up, and breaking the block drops it.
 */
public class PlacedPartBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Returned by codec(); simpleCodec rebuilds the block from its properties alone, since the
     * part lives in the block entity rather than in the block.
     */
    public static final MapCodec<PlacedPartBlock> CODEC = simpleCodec(PlacedPartBlock::new);

    /**
     * Each constant holds the serialized id for the kind property and a north-facing box in
     * sixteenths of a block (x0, y0, z0, x1, y1, z1); every box starts on the floor at y0 = 0.
     */
    public enum Kind implements StringRepresentable {
        /**
         * HDD, for example, spans x 3 to 13 and z 1 to 15.4 and stands 2.6 sixteenths tall.
         */
        HDD("hdd", 3, 0, 1, 13, 2.6, 15.4),
        SSD("ssd", 4.5, 0, 3, 11.5, 1.5, 13.3),
        NVME("nvme", 6.5, 0, 2, 9.5, 1.5, 14),
        FAN_COOLER("fan_cooler", 2, 0, 2, 14, 14, 14),
        LIQUID_COOLER("liquid_cooler", 0.5, 0, 2, 15.5, 3.2, 15),
        // Server parts
        SERVER_CPU("server_cpu", 3.8, 0, 2.3, 12.2, 1.15, 13.7),
        SERVER_GPU("server_gpu", 1, 0, 4.8, 15, 2.2, 11.3),
        SERVER_BOARD("server_board", 2, 0, 1.5, 14, 1.6, 14.5),
        SERVER_PSU("server_psu", 5.3, 0, 0.7, 10.7, 2.9, 16),
        SERVER_RAM("server_ram", 1.4, 0, 6.6, 14.6, 0.42, 9.4),
        // Desktop parts
        DESKTOP_CPU("desktop_cpu", 4.6, 0, 4.6, 11.4, 1, 11.4),
        DESKTOP_GPU("desktop_gpu", 1, 0, 4.8, 15.6, 3.1, 11.3),
        DESKTOP_BOARD("desktop_board", 1.75, 0, 3, 14.25, 1.9, 13),
        DESKTOP_PSU("desktop_psu", 4.6, 0, 3.5, 11.4, 3.4, 12.5),
        DESKTOP_RAM("desktop_ram", 1.4, 0, 5.3, 14.6, 0.75, 9.6),
        // Laptop parts
        LAPTOP_CPU("laptop_cpu", 4.75, 0, 5.5, 11.25, 0.6, 10.5),
        LAPTOP_GPU("laptop_gpu", 2.5, 0, 4.5, 13.5, 0.6, 11.5),
        LAPTOP_BOARD("laptop_board", 1.5, 0, 4, 14.5, 0.95, 12),
        LAPTOP_RAM("laptop_ram", 4.2, 0, 6.3, 11.8, 0.4, 9.7),
        LAPTOP_SCREEN("laptop_screen", 1, 0, 4, 15, 0.5, 13.3),
        LAPTOP_BATTERY("laptop_battery", 1.5, 0, 5, 15.5, 1, 11);

        private final String id;
        /**
         * Filled once per constant in the constructor, so getShape only does a map lookup and
         * never rebuilds a box.
         */
        private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

        Kind(String id, double x0, double y0, double z0, double x1, double y1, double z1) {
            this.id = id;
            // Only the four horizontal directions get an entry, which matches the values FACING
            // can take.
            for (Direction sector : Direction.Plane.HORIZONTAL)
                shapes.put(sector, turned(sector, x0, y0, z0, x1, y1, z1));
        }

        @Override
        public String getSerializedName() {
            // This id is the value shown for the kind property in block states, so renaming it
            // changes what saved states and models refer to.
            return id;
        }

        public static Kind of(DriveType type) {
            // No default branch, so each DriveType constant needs its own case here.
            return switch (type) {
                case HDD -> HDD;
                case SSD -> SSD;
                case NVME -> NVME;
            };
        }

        public static Kind of(CoolerType type) {
            // Any cooler type other than FAN is treated as the liquid cooler.
            return type == CoolerType.FAN ? FAN_COOLER : LIQUID_COOLER;
        }

        /** The kind of component a placed part is, or null for an item that isn't one. */
        @Nullable
        public static Kind of(ItemStack stack) {
            // Drives and coolers are checked before general parts; anything else yields null, and
            // place then passes.
            if (stack.getItem() instanceof DriveItem drive) return of(drive.driveType);
            if (stack.getItem() instanceof CoolerItem cooler) return of(cooler.coolerType);
            if (stack.getItem() instanceof PartItem part) return of(part.kind, part.type);
            return null;
        }

        /**
         * The kind for a computer part of the given type. Null when the computer is null or
         * has no shape for the type.
         */
        @Nullable
        public static Kind of(@Nullable ComputerKind serverKind, PartType type) {
            // A part type with no shape for the given computer falls to default and gives null; a
            // server SCREEN or a laptop PSU, for example, cannot be placed.
            if (serverKind == ComputerKind.SERVER) {
                return switch (type) {
                    case CPU -> SERVER_CPU;
                    case GPU -> SERVER_GPU;
                    case MOTHERBOARD -> SERVER_BOARD;
                    case PSU -> SERVER_PSU;
                    case RAM -> SERVER_RAM;
                    default -> null;
                };
            }
            if (serverKind == ComputerKind.LAPTOP) {
                return switch (type) {
                    case CPU -> LAPTOP_CPU;
                    case GPU -> LAPTOP_GPU;
                    case MOTHERBOARD -> LAPTOP_BOARD;
                    case RAM -> LAPTOP_RAM;
                    case SCREEN -> LAPTOP_SCREEN;
                    case BATTERY -> LAPTOP_BATTERY;
                    default -> null;
                };
            }
            if (serverKind == ComputerKind.DESKTOP) {
                return switch (type) {
                    case CPU -> DESKTOP_CPU;
                    case GPU -> DESKTOP_GPU;
                    case MOTHERBOARD -> DESKTOP_BOARD;
                    case PSU -> DESKTOP_PSU;
                    case RAM -> DESKTOP_RAM;
                    default -> null;
                };
            }
            return null;
        }
    }

    /**
     * Together with FACING this picks the shape; each kind and direction pair is its own block
     * state.
     */
    public static final EnumProperty<Kind> KIND = EnumProperty.create("kind", Kind.class);

    public PlacedPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // HDD facing north is only a default; place always sets both properties from the held item
        // and the player.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(KIND, Kind.HDD));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KIND);
    }

    static VoxelShape turned(Direction sector, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Rotates a north-facing box in 90° steps to the given facing.
        return switch ((sector.get2DDataValue() + 2) % 4) {
            // HDD facing east: box(16 - 15.4, 0, 3, 16 - 1, 2.6, 13) gives x 0.6 to 15 and z 3 to
            // 13, the north box turned a quarter turn.
            case 1 -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1); // east
            case 2 -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0); // south
            case 3 -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0); // west
            default -> Block.box(x0, y0, z0, x1, y1, z1); // north
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(KIND).shapes.get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The chunk mesh draws no model for this block, so what is seen depends on a block entity
        // renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The block below must offer a sturdy centre on its top face, so a part can rest on a slab
        // or post as well as a full block.
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below matters; when support is lost the part turns to air, and onRemove
        // then drops the stored item.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    /**
     * Places the held part on the clicked face, facing the placing player.
     */
    public static InteractionResult place(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Kind kind = Kind.of(stack);
        if (kind == null) return InteractionResult.PASS;
        // BlockPlaceContext works out the target position, either the clicked block if replaceable
        // or the one beside the clicked face, and canPlace checks that it can be replaced.
        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        if (!placeContext.canPlace()) return InteractionResult.PASS;
        Level level = placeContext.getLevel();
        BlockPos pos = placeContext.getClickedPos();
        Player player = placeContext.getPlayer();
        // A player without build rights, as in adventure mode, cannot place parts; with no player
        // the check is skipped.
        if (player != null && !player.mayBuild()) return InteractionResult.PASS;
        BlockState state = ModBlocks.PLACED_PART.get().defaultBlockState()
                .setValue(FACING, placeContext.getHorizontalDirection().getOpposite())
                .setValue(KIND, kind);
        if (!state.canSurvive(level, pos)) return InteractionResult.PASS;
        CollisionContext collision = player == null ? CollisionContext.empty() : CollisionContext.of(player);
        // Fails if an entity stands inside the part's shape, the same check normal block placement
        // makes.
        if (!level.isUnobstructed(state, pos, collision)) return InteractionResult.PASS;
        // The client answers SUCCESS without changing the world; the server does the placing and
        // syncs the result.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!level.setBlock(pos, state, 11)) return InteractionResult.PASS;
        // copyWithCount makes a separate one-item stack, so consuming the held stack below leaves
        // the stored part untouched.
        if (level.getBlockEntity(pos) instanceof Entity part) part.setPart(stack.copyWithCount(1));
        level.playSound(null, pos, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 0.7f, 1.2f);
        level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(player, state));
        // Done last, only after the block and its part are in place; consume leaves the stack
        // alone for a creative player.
        stack.consume(1, player);
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand falls through to useWithoutItem; any held item skips the block's own interaction.
        return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Hands the part back to the player and removes the block.
        if (!(level.getBlockEntity(pos) instanceof Entity part) || part.getPart().isEmpty())
            return InteractionResult.PASS;
        // The client reports success while only the server moves the item, so it is never handed
        // out twice.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // The slot is emptied before the block is removed, so onRemove finds nothing and does not
        // pop a second copy.
        ItemStack removed = part.takePart();
        level.removeBlock(pos, false);
        // When the inventory has no room, the part is thrown at the player's feet instead.
        if (!player.getInventory().add(removed)) player.drop(removed, false);
        level.playSound(null, pos, SoundEvents.METAL_BREAK, SoundSource.BLOCKS, 0.6f, 1.3f);
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative mode drops nothing, so empty the slot before onRemove would pop the item.
        if (player.isCreative() && level.getBlockEntity(pos) instanceof Entity part)
            part.takePart();
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only when the block is replaced by a different block; a state change on this same block
        // keeps the entity and its part.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof Entity part)
            if (!part.getPart().isEmpty()) // creative already took it
                Block.popResource(level, pos, part.takePart());
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // Pick-block copies the stored stack with all its data, and gives nothing when no Entity
        // is present.
        return level.getBlockEntity(pos) instanceof Entity part ? part.getPart().copy() : ItemStack.EMPTY;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    /** Carries the placed part's item. */
    public static class Entity extends BlockEntity {
        /**
         * Starts as EMPTY rather than null, so the isEmpty checks in the block never meet null.
         */
        private ItemStack part = ItemStack.EMPTY;

        public Entity(BlockPos pos, BlockState state) {
            super(ModBlockEntities.PLACED_PART.get(), pos, state);
        }

        public ItemStack getPart() {
            return part;
        }

        /**
         * Stores the given stack as is with no copy, so callers hand in their own copy, as place
         * does.
         */
        public void setPart(ItemStack part) {
            this.part = part;
            changed();
        }

        /** Empties the slot and hands back what was in it. */
        public ItemStack takePart() {
            ItemStack out = part;
            this.part = ItemStack.EMPTY;
            changed();
            return out;
        }

        private void changed() {
            // setChanged flags the chunk for saving; the update below is what reaches clients.
            setChanged();
            // Sending the same state as old and new changes nothing in the world but makes the
            // server send this entity's update packet; on the client, or before a level is set,
            // only setChanged runs.
            if (level != null && !level.isClientSide)
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // An empty slot writes no Part tag, and loadAdditional reads that absence back as
            // EMPTY.
            if (!part.isEmpty()) tag.put("Part", part.save(registries));
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // parseOptional gives EMPTY for an empty compound instead of failing, so bad saved
            // data loads as an empty slot.
            part = tag.contains("Part")
                    ? ItemStack.parseOptional(registries, tag.getCompound("Part"))
                    : ItemStack.EMPTY;
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            CompoundTag tag = super.getUpdateTag(registries);
            // The chunk data sent to a client carries the Part tag too, so a freshly loaded part
            // is visible at once.
            saveAdditional(tag, registries);
            return tag;
        }

        @Nullable
        @Override
        public Packet<ClientGamePacketListener> getUpdatePacket() {
            // create builds the packet from getUpdateTag, so later syncs carry the same Part data.
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}
