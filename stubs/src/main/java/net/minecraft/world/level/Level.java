// Stand-in for Minecraft's Level (net.minecraft.world.level): block states and block entities by position, entities,
// scheduled ticks, redstone queries, time and weather. The storage can be shared by a second (client) level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** The one biome of the stand-in world. */
    public static final Holder<Biome> PLAINS = new Holder.Reference<>(ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome")),
            ResourceLocation.withDefaultNamespace("plains")), new Biome(0.8F, true));

    /** What a server level and its client twin share: the world itself. */
    private static final class Storage {
        final Map<Long, BlockState> blocks = new HashMap<>();
        final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
        final Map<Long, Map<BlockPos, BlockEntity>> blockEntitiesByChunk = new HashMap<>();
        final Map<Long, Integer> columnTop = new HashMap<>();
        final Map<Long, Integer> lightSources = new HashMap<>();
        final java.util.Set<Long> touchedChunks = new java.util.HashSet<>();
        final List<Entity> entities = new ArrayList<>();
        final LevelTicks<Block> blockTicks = new LevelTicks<>();
        final PrimaryLevelData levelData = new PrimaryLevelData();
        final WorldBorder worldBorder = new WorldBorder();
        final RegistryAccess registryAccess;
        final ResourceKey<Level> dimension;

        Storage(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
            this.dimension = dimension;
            this.registryAccess = registryAccess;
        }
    }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final Storage storage;
    private final ChunkSource chunkSource = new ChunkSource(this);
    private int shapeUpdateDepth;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.storage = new Storage(dimension, registryAccess);
        this.isClientSide = isClientSide;
    }

    /** A level over the same world as {@code shared} (the client's view of the server's level). */
    protected Level(Level shared, boolean isClientSide) {
        this.storage = shared.storage;
        this.isClientSide = isClientSide;
    }

    // ---- identity ----
    public ResourceKey<Level> dimension() { return storage.dimension; }
    /**
     * Always the overworld type in this stub, whatever the dimension key, where Minecraft uses the
     * level's own dimension type.
     */
    @Override public DimensionType dimensionType() { return DimensionType.OVERWORLD; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RegistryAccess registryAccess() { return storage.registryAccess; }
    /**
     * Always null here, where a Minecraft server level returns its server.
     */
    @Override @Nullable public MinecraftServer getServer() { return null; }
    @Override public RandomSource getRandom() { return random; }
    public abstract RecipeManager getRecipeManager();
    protected PrimaryLevelData levelData() { return storage.levelData; }
    public WorldBorder getWorldBorder() { return storage.worldBorder; }
    @Override public int getSeaLevel() { return 63; }
    @Override public int getMinBuildHeight() { return dimensionType().minY(); }
    @Override public int getHeight() { return dimensionType().height(); }
    /**
     * Does nothing here, where Minecraft's Level closes its chunk source.
     */
    @Override public void close() {}

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = storage.blocks.get(pos.asLong());
        // Unset positions read as air here, even outside the build height, where Minecraft returns
        // void air.
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Chunks within this distance of a player are loaded (the server's view distance). */
    public static final int VIEW_DISTANCE = 10;
    /** Chunks within this distance of the world spawn (0, 0) stay loaded. */
    public static final int SPAWN_CHUNK_RADIUS = 2;

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Loaded: a chunk something was ever placed in, the spawn chunks, or one within view distance of a player. */
    @Override
    public boolean hasChunk(int x, int z) {
        // Minecraft answers from its chunk source and tickets; here loading comes from placements,
        // spawn distance and player positions. For example, a player at block x 200, z 0 is in
        // chunk 12, 0, so chunk 22, 0 is loaded (distance 10) and 23, 0 is not.
        if (storage.touchedChunks.contains(ChunkPos.asLong(x, z))) return true;
        if (Math.max(Math.abs(x), Math.abs(z)) <= SPAWN_CHUNK_RADIUS) return true;
        for (Entity e : storage.entities) {
            if (e instanceof Player p && !p.isRemoved()
                    && Math.max(Math.abs((p.getBlockX() >> 4) - x), Math.abs((p.getBlockZ() >> 4) - z)) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /**
     * Builds a new LevelChunk view on every call rather than returning a stored chunk as Minecraft
     * does, so two calls give different objects.
     */
    @Override public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public ChunkSource getChunkSource() { return chunkSource; }

    /**
     * Sets a state: the old block's onRemove, the new block's onPlace (server side), the block entity made or
     * dropped, then neighbour updates (flag 1) and neighbour shape updates (unless flag 16).
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        store(pos, state);
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        boolean blockChanged = !old.is(state.getBlock());
        BlockEntity oldBe = storage.blockEntities.get(pos.asLong());
        if (oldBe != null && (blockChanged || !state.hasBlockEntity()) && !oldBe.getType().isValid(state)) removeBlockEntity(pos);
        if (getBlockState(pos) != state) return true; // onRemove changed the block again
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity() && getBlockState(pos) == state) {
            BlockEntity be = getBlockEntity(pos);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            blockUpdated(pos, old.getBlock());
            if (!isClientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && shapeUpdateDepth < 512) {
            shapeUpdateDepth++;
            try {
                state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS));
            } finally {
                shapeUpdateDepth--;
            }
        }
        return true;
    }

    private void store(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        if (state.isAir()) storage.blocks.remove(key);
        else storage.blocks.put(key, state);
        int light = state.getLightEmission();
        if (light > 0) storage.lightSources.put(key, light);
        else storage.lightSources.remove(key);
        storage.touchedChunks.add(ChunkPos.asLong(pos));
        long col = ChunkPos.asLong(pos.getX(), pos.getZ());
        Integer top = storage.columnTop.get(col);
        if (!state.isAir()) {
            if (top == null || pos.getY() > top) storage.columnTop.put(col, pos.getY());
        } else if (top != null && pos.getY() == top) {
            storage.columnTop.remove(col);
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.getX(), top, pos.getZ());
            for (int y = top - 1; y >= getMinBuildHeight(); y--) {
                if (storage.blocks.containsKey(p.setY(y).asLong())) {
                    storage.columnTop.put(col, y);
                    break;
                }
            }
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moved) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Breaks the block: its drops (when asked) as item entities, then the fluid it held (usually air). */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        // Unlike Minecraft, this sends no break level event (sound and particles) and does not run
        // the state's spawnAfterBreak; only the dropped stacks are spawned.
        if (drop && this instanceof net.minecraft.server.level.ServerLevel sl) {
            for (ItemStack s : Block.getDrops(state, sl, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY)) Block.popResource(this, pos, s);
        }
        boolean done = setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
        if (done) gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(breaker, state));
        return done;
    }

    /** Whether no entity stands where the state's collision shape would be. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        VoxelShape shape = state.getCollisionShape(this, pos, ctx);
        if (shape.isEmpty()) return true;
        for (Entity e : List.copyOf(storage.entities)) {
            if (e.isRemoved() || !e.blocksBuilding || e == ctx.entity()) continue;
            for (AABB b : shape.toAabbs()) if (b.move(pos).intersects(e.getBoundingBox())) return false;
        }
        return true;
    }

    /** Tells clients a block changed; the client level shares this storage, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ---- block entities ----
    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = storage.blockEntities.get(pos.asLong());
        // Only returns a block entity already stored, where Minecraft's chunk makes one on demand
        // when the state has a block entity but none is stored.
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        long key = pos.asLong();
        BlockEntity old = storage.blockEntities.remove(key);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        storage.blockEntities.put(key, be);
        chunkBlockEntities(pos.getX() >> 4, pos.getZ() >> 4).put(pos, be);
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = storage.blockEntities.remove(pos.asLong());
        if (be != null) {
            chunkBlockEntities(pos.getX() >> 4, pos.getZ() >> 4).remove(pos);
            be.setRemoved();
        }
    }

    /** Host side: the live map of one chunk column's block entities. */
    public Map<BlockPos, BlockEntity> chunkBlockEntities(int chunkX, int chunkZ) {
        return storage.blockEntitiesByChunk.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LinkedHashMap<>());
    }

    /** Marks the chunk holding a block entity as changed (nothing to do for in-memory storage). */
    public void blockEntityChanged(BlockPos pos) {}

    /** Runs each block entity's ticker for its current state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(storage.blockEntities.values())) {
            if (be.isRemoved() || be.getLevel() == null) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!be.getType().isValid(state)) continue;
            BlockEntityTicker ticker = state.getTicker(this, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // ---- host side: the blocks saved and loaded, as the game writes and reads its chunks ----

    /** Host side: every block state with its position, and every block entity's full save. */
    public CompoundTag saveBlocks() {
        ListTag blocks = new ListTag(), entities = new ListTag();
        storage.blocks.forEach((key, state) -> {
            CompoundTag b = NbtUtils.writeBlockState(state);
            b.putLong("pos", key);
            blocks.add(b);
        });
        for (BlockEntity be : storage.blockEntities.values())
            if (!be.isRemoved()) entities.add(be.saveWithFullMetadata(registryAccess()));
        CompoundTag out = new CompoundTag();
        out.put("blocks", blocks);
        out.put("block_entities", entities);
        return out;
    }

    /**
     * Host side: drops every stored block and block entity, then loads them back from {@link #saveBlocks}'s tag as a
     * chunk loads: the states as they were (no place hooks), each block entity made from its saved id and loaded.
     */
    public void loadBlocks(CompoundTag tag) {
        for (BlockEntity be : storage.blockEntities.values()) be.setRemoved();
        storage.blockEntities.clear();
        storage.blockEntitiesByChunk.clear();
        storage.blocks.clear();
        storage.columnTop.clear();
        storage.lightSources.clear();
        var lookup = registryAccess().lookupOrThrow(Registries.BLOCK);
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            store(BlockPos.of(b.getLong("pos")), NbtUtils.readBlockState(lookup, b));
        }
        ListTag entities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            BlockPos pos = BlockEntity.getPosFromTag(entities.getCompound(i));
            BlockEntity be = BlockEntity.loadStatic(pos, getBlockState(pos), entities.getCompound(i), registryAccess());
            if (be != null) setBlockEntity(be);
        }
    }

    // ---- capabilities ----
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, @Nullable C context) {
        return cap.getCapability(this, pos, null, null, context);
    }

    // ---- neighbour updates and redstone ----
    @Override public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : UPDATE_ORDER) neighborChanged(pos.relative(d), block, pos);
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        for (Direction d : UPDATE_ORDER) if (d != skip) neighborChanged(pos.relative(d), block, pos);
    }

    /** Tells the block at {@code pos} that its neighbour at {@code from} changed. */
    public void neighborChanged(BlockPos pos, Block from, BlockPos fromPos) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, from, fromPos, false);
    }

    /** Comparators are the only listeners of output-signal changes, and the stand-in world has none. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}

    public int getDirectSignal(BlockPos pos, Direction dir) { return getBlockState(pos).getDirectSignal(this, pos, dir); }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    /** Signal the block at {@code pos} gives towards {@code dir}; a conductor passes on the strong power it receives. */
    public int getSignal(BlockPos pos, Direction dir) {
        BlockState state = getBlockState(pos);
        int s = state.getSignal(this, pos, dir);
        return state.isRedstoneConductor(this, pos) ? Math.max(s, getDirectSignalTo(pos)) : s;
    }

    public boolean hasSignal(BlockPos pos, Direction dir) { return getSignal(pos, dir) > 0; }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (hasSignal(pos.relative(d), d)) return true;
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    // ---- scheduled ticks ----
    @Override public LevelTicks<Block> getBlockTicks() { return storage.blockTicks; }

    /** Runs the scheduled block ticks that are due, for blocks still in place. */
    protected void runBlockTicks() {
        if (!(this instanceof net.minecraft.server.level.ServerLevel sl)) return;
        storage.blockTicks.tick(getGameTime(), (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(sl, pos, random);
        });
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this) entity.setLevel(this);
        if (!storage.entities.contains(entity)) storage.entities.add(entity);
        // Always accepts the entity and returns true, where Minecraft can refuse one, such as when
        // its chunk is not loaded, and then returns false.
        return true;
    }

    @Nullable
    public Entity getEntity(UUID id) {
        for (Entity e : storage.entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(storage.entities)) {
            if (e.isRemoved() || !type.isInstance(e) || !e.getBoundingBox().intersects(box)) continue;
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(storage.entities))
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : storage.entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Ticks every entity, then drops the removed ones. */
    protected void tickEntities() {
        for (Entity e : List.copyOf(storage.entities)) if (!e.isRemoved()) e.tick();
        storage.entities.removeIf(Entity::isRemoved);
    }

    // ---- time, weather, light ----
    @Override public long getGameTime() { return storage.levelData.getGameTime(); }
    public long getDayTime() { return storage.levelData.getDayTime(); }

    /** Advances game time and (daylight cycle) day time by one tick. */
    protected void tickTime() {
        storage.levelData.setGameTime(storage.levelData.getGameTime() + 1);
        // Day time always advances here; Minecraft advances it only while the daylight-cycle game
        // rule is on.
        storage.levelData.setDayTime(storage.levelData.getDayTime() + 1);
    }

    public boolean isRaining() { return storage.levelData.isRaining(); }
    public boolean isThundering() { return isRaining() && storage.levelData.isThundering(); }
    /**
     * Rain and thunder levels jump straight to 0 or 1 here, where Minecraft fades them over ticks
     * and interpolates with the partial tick.
     */
    public float getRainLevel(float partial) { return isRaining() ? 1 : 0; }
    public float getThunderLevel(float partial) { return isThundering() ? 1 : 0; }

    public boolean isRainingAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos) || getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY()) return false;
        return getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    public float getTimeOfDay(float partial) { return dimensionType().timeOfDay(getDayTime()); }
    public float getSunAngle(float partial) { return getTimeOfDay(partial) * (float) (Math.PI * 2); }
    public int getMoonPhase() { return dimensionType().moonPhase(getDayTime()); }

    /** Darkening of the sky (0 at day, up to 11 at night; rain and thunder darken it). */
    public int getSkyDarken() {
        double d = 1.0 - (Math.cos(getSunAngle(1.0F)) * 2.0 + 0.5);
        d = 1.0 - Math.max(0, Math.min(1, d));
        d *= 1.0 - getRainLevel(1) * 5.0 / 16.0;
        d *= 1.0 - getThunderLevel(1) * 5.0 / 16.0;
        return (int) ((1.0 - d) * 11.0);
    }

    public boolean isDay() { return dimensionType().hasSkyLight() && getSkyDarken() < 4; }

    @Override public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Ignores the heightmap type: the highest stored non-air block counts, whatever it is,
        // where Minecraft's heightmaps differ by type. An empty column gives the minimum build
        // height.
        Integer top = storage.columnTop.get(ChunkPos.asLong(x, z));
        return top == null ? getMinBuildHeight() : top + 1;
    }

    /** Open sky: nothing opaque above the position. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        Integer top = storage.columnTop.get(ChunkPos.asLong(pos.getX(), pos.getZ()));
        // Only occluding blocks at or above the position hide the sky here; Minecraft compares the
        // sky light value, which other blocks can lower too.
        if (top == null || top < pos.getY()) return true;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(pos.getX(), pos.getY(), pos.getZ());
        for (int y = pos.getY(); y <= top; y++) {
            BlockState s = storage.blocks.get(p.setY(y).asLong());
            if (s != null && s.canOcclude()) return false;
        }
        return true;
    }

    /** Sky light (15 under open sky, less at night) or block light (emission minus distance), whichever is more. */
    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        int light = canSeeSky(pos) ? 15 - getSkyDarken() : 0;
        for (Map.Entry<Long, Integer> e : storage.lightSources.entrySet()) {
            long k = e.getKey();
            // Block light falls by Manhattan distance and ignores walls, so emission 14 three
            // blocks away gives 11; Minecraft's light engine spreads light around opaque blocks
            // instead of through them.
            int dist = Math.abs(BlockPos.getX(k) - pos.getX()) + Math.abs(BlockPos.getY(k) - pos.getY()) + Math.abs(BlockPos.getZ(k) - pos.getZ());
            light = Math.max(light, e.getValue() - dist);
        }
        return Math.max(0, Math.min(15, light));
    }

    // ---- sounds, particles, game events (nothing is played or shown) ----
    @Override public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {}
}
