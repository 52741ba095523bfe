// Stand-in for Minecraft's Entity (net.minecraft.world.entity): a thing in a level with a position, id and UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    @Nullable
    private Component customName;
    private boolean invisible;
    private boolean shiftKeyDown;
    private int remainingFireTicks;
    @Nullable
    private RemovalReason removalReason;
    public int tickCount;
    /** Whether the entity keeps blocks from being placed where it stands. */
    public boolean blocksBuilding;
    private final net.minecraft.nbt.CompoundTag persistentData = new net.minecraft.nbt.CompoundTag();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** NeoForge's per-entity data that mods keep on an entity. */
    public net.minecraft.nbt.CompoundTag getPersistentData() {
        return persistentData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Host side: the level this entity lives in (set when it is added). */
    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public void tick() {
        // Only counts ticks; Minecraft's tick also runs baseTick, which updates fire, fluid
        // contact and other per-tick state.
        tickCount++;
    }

    // ---- position ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 pos) {
        setPos(pos);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The horizontal direction faced, from the yaw. */
    public Direction getDirection() {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /**
     * The motion is dropped in this stub, unlike Minecraft, which stores it for getDeltaMovement
     * and the entity's movement each tick.
     */
    public void setDeltaMovement(Vec3 motion) {
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        // Always 0.85 of the type's height; Minecraft takes the eye height from the entity's
        // dimensions, which can vary by type and pose.
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        // partialTick is ignored, so there is no interpolation; Minecraft blends the previous and
        // current position by it.
        return getEyePosition();
    }

    /** Unit vector of where the entity looks, from pitch and yaw. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here too; the formula matches Minecraft's, but Minecraft reads
        // the pitch and yaw for that partial tick.
        double p = Math.toRadians(xRot);
        double yw = Math.toRadians(-yRot);
        double c = Math.cos(p);
        return new Vec3(Math.sin(yw) * c, -Math.sin(p), Math.cos(yw) * c);
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    /** Ray-casts from the eyes along the view for `distance` blocks. */
    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public double distanceToSqr(Entity e) {
        return distanceToSqr(e.getX(), e.getY(), e.getZ());
    }

    // ---- names and flags ----

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public void sendSystemMessage(Component message) {
    }

    // ---- removal ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        // Only records the reason; Minecraft's removal also dismounts riders and passengers and
        // notifies the level's callback.
        this.removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public enum RemovalReason {
        DISCARDED,
        UNLOADED_WITH_PLAYER
    }
}
