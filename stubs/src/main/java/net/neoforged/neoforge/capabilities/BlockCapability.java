// Stand-in for NeoForge's BlockCapability: a named capability of blocks; keeps the providers registered per block and per block entity type.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> CAPABILITIES = new LinkedHashMap<>();

    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new LinkedHashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /** One capability per name; asking again with the same name gives the same object. */
    @SuppressWarnings("unchecked")
    public static synchronized <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        BlockCapability<?, ?> cap = CAPABILITIES.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
        if (cap.typeClass != typeClass || cap.contextClass != contextClass) {
            throw new IllegalStateException("Capability " + name + " already exists with other types");
        }
        return (BlockCapability<T, C>) cap;
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    /** Host side: every capability created so far. */
    public static List<BlockCapability<?, ?>> getAll() { return List.copyOf(CAPABILITIES.values()); }

    void addBlockProvider(Block block, IBlockCapabilityProvider<T, C> provider) {
        blockProviders.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    void addBlockEntityProvider(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>()).add(provider);
    }

    /** Host side: how many providers are registered for this capability. */
    public int providerCount() {
        int n = 0;
        for (var l : blockProviders.values()) n += l.size();
        for (var l : blockEntityProviders.values()) n += l.size();
        return n;
    }

    /**
     * Asks the providers registered for the block at {@code pos}, then those for its block entity's type;
     * the first non-null answer wins. A missing state or block entity is looked up in the level.
     */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        List<IBlockCapabilityProvider<T, C>> byBlock = blockProviders.get(state.getBlock());
        if (byBlock != null) {
            if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
            for (IBlockCapabilityProvider<T, C> p : byBlock) {
                T found = p.getCapability(level, pos, state, blockEntity, context);
                if (found != null) return found;
            }
        }
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || blockEntity.isRemoved()) return null;
        List<ICapabilityProvider<BlockEntity, C, T>> byType = blockEntityProviders.get(blockEntity.getType());
        if (byType != null) {
            for (ICapabilityProvider<BlockEntity, C, T> p : byType) {
                T found = p.getCapability(blockEntity, context);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Override
    public String toString() { return "BlockCapability[" + name + "]"; }
}
