// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state): one block with one set of property
// values; its behaviour calls go to the Block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.HostTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    /** Saved as {Name: block id, Properties: {name: value, ...}}; unknown properties and values are skipped. */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("Name").forGetter(s -> BuiltInRegistries.BLOCK.getKey(s.owner)),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::valueNames)
    ).apply(i, BlockState::of));

    private final Block owner;
    private final StateDefinition<Block, BlockState> definition;
    private final Comparable<?>[] values;
    private Boolean fullCube;

    public BlockState(Block owner, StateDefinition<Block, BlockState> definition, Comparable<?>[] values) {
        this.owner = owner;
        this.definition = definition;
        this.values = values;
        Block.BLOCK_STATE_REGISTRY.add(this);
    }

    // ---- properties ----
    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return HostTags.contains(tag, BuiltInRegistries.BLOCK.getKey(owner)); }
    public boolean hasProperty(Property<?> p) { return definition.indexOf(p) >= 0; }

    public Map<Property<?>, Comparable<?>> getValues() {
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>();
        List<Property<?>> props = definition.getProperties();
        for (int i = 0; i < values.length; i++) m.put(props.get(i), values[i]);
        return m;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        int i = definition.indexOf(p);
        if (i < 0) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return (T) values[i];
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        int i = definition.indexOf(p);
        if (i < 0) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner + ", it is not an allowed value");
        if (values[i].equals(value)) return this;
        Comparable<?>[] v = values.clone();
        v[i] = value;
        return definition.state(v);
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> p) {
        List<T> all = p.getPossibleValues();
        T next = all.get((all.indexOf(getValue(p)) + 1) % all.size());
        return setValue(p, next);
    }

    // ---- plain facts ----
    public boolean isAir() { return owner.properties().isAir; }
    public boolean canBeReplaced() { return owner.properties().replaceable; }
    public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(this, ctx); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public boolean isSignalSource() { return owner.isSignalSource(this); }
    public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(this); }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }
    public SoundType getSoundType() { return owner.properties().soundType; }
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return getSoundType(); }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

    /** Solid, opaque, full cube conductors carry redstone (vanilla's default rule). */
    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        Block.StatePredicate p = owner.properties().isRedstoneConductor;
        if (p != null) return p.test(this, level, pos);
        // Vanilla's default rule is a full collision cube alone, which is why glass and leaves
        // there set a never-conducting predicate; this stub also requires canOcclude.
        return canOcclude() && isCollisionShapeFullBlock(level, pos);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        // The first answer is cached for every later level and position; vanilla skips its cache
        // for blocks marked dynamicShape, which this stub ignores.
        if (fullCube == null) {
            List<AABB> boxes = getCollisionShape(level, pos).toAabbs();
            fullCube = boxes.size() == 1 && boxes.get(0).equals(new AABB(0, 0, 0, 1, 1, 1));
        }
        return fullCube;
    }

    /** Whether the face is a full square (the block's shape covers the whole face). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        VoxelShape shape = getCollisionShape(level, pos);
        for (AABB b : shape.toAabbs()) {
            boolean covers = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            };
            // Vanilla tests the block's support shape as a whole, but here one collision box alone
            // must cover the face, so a face made of two boxes is not sturdy.
            double edge = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? b.max(face.getAxis()) : 1 - b.min(face.getAxis());
            if (covers && edge >= 1) return true;
        }
        return false;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return owner.getCollisionShape(this, level, pos, ctx);
    }

    // ---- world callbacks ----
    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    public BlockState updateShape(Direction dir, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, dir, neighbor, level, pos, neighborPos);
    }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) { owner.onRemove(this, level, pos, newState, moved); }
    public void handleNeighborChanged(Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moved) {
        owner.neighborChanged(this, level, pos, from, fromPos, moved);
    }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }
    public int getSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getSignal(this, level, pos, dir); }
    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction dir) { return owner.getDirectSignal(this, level, pos, dir); }
    public int getAnalogOutputSignal(Level level, BlockPos pos) { return owner.getAnalogOutputSignal(this, level, pos); }
    public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }

    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return owner instanceof EntityBlock eb ? eb.getTicker(level, this, type) : null;
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** Runs updateShape on the six neighbours of {@code pos} (this state just changed there). */
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
        // Neighbours are visited in Direction.values() order (down, up, north, south, west, east),
        // unlike vanilla's west, east, north, south, down, up, and with no recursion limit.
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            BlockState ns = level.getBlockState(np);
            BlockState updated = ns.updateShape(d.getOpposite(), this, level, np, pos);
            if (updated != ns) Block.updateOrDestroy(ns, updated, level, np, flags & ~Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    // ---- text form ----
    @Override public String toString() {
        // Vanilla prints the block as Block{id} before the brackets; here only the bare id
        // appears, as in minecraft:stone[facing=north].
        StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(owner)));
        List<Property<?>> props = definition.getProperties();
        if (!props.isEmpty()) {
            sb.append('[');
            for (int i = 0; i < values.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(props.get(i).getName()).append('=').append(name(props.get(i), values[i]));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property p, Comparable v) { return p.getName(v); }

    private Map<String, String> valueNames() {
        Map<String, String> m = new LinkedHashMap<>();
        List<Property<?>> props = definition.getProperties();
        for (int i = 0; i < values.length; i++) m.put(props.get(i).getName(), name(props.get(i), values[i]));
        return m;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState of(ResourceLocation id, Map<String, String> valueNames) {
        BlockState s = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        for (Map.Entry<String, String> e : valueNames.entrySet()) {
            Property prop = s.definition.getProperty(e.getKey());
            if (prop == null) continue;
            Optional<Comparable> v = prop.getValue(e.getValue());
            if (v.isPresent()) s = s.setValue(prop, v.get());
        }
        return s;
    }
}
