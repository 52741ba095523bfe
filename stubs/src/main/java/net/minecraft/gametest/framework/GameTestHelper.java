// Stand-in for Minecraft's GameTestHelper: a running game test's view of its area (relative positions) and its outcome.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final TreeMap<Long, List<Runnable>> delayed = new TreeMap<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successConditions = new ArrayList<>();
    private final List<ServerPlayer> mockPlayers = new ArrayList<>();
    private long tick;
    private boolean done;
    @Nullable
    private String failure;
    @Nullable
    private String lastConditionMessage;

    /** Host side: made by the runner for one test whose area starts at {@code origin}. */
    public GameTestHelper(ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative.getX(), relative.getY(), relative.getZ()); }

    public void setBlock(BlockPos pos, Block block) { setBlock(pos, block.defaultBlockState()); }

    public void setBlock(BlockPos pos, BlockState state) { level.setBlock(absolutePos(pos), state, 3); }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(absolutePos(pos)); }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) { return (T) level.getBlockEntity(absolutePos(pos)); }

    public void destroyBlock(BlockPos pos) { level.destroyBlock(absolutePos(pos), true); }

    /** A new ServerPlayer (random UUID) that has joined the server in this level; it leaves when the test ends. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        // Minecraft's helper gives its mock player a connection and makes it report creative and
        // not spectator; this stub builds a plain ServerPlayer with neither override.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "test-mock-player"));
        level.getServer().getPlayerList().placeNewPlayer(player);
        mockPlayers.add(player);
        return player;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw new GameTestAssertException(message);
    }

    public void assertItemEntityPresent(Item item, BlockPos pos, double range) {
        BlockPos abs = absolutePos(pos);
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(abs).inflate(range))) {
            if (e.isAlive() && e.getItem().is(item)) return;
        }
        // Minecraft's helper reports this failure with the block position attached to the
        // exception; here it is a plain GameTestAssertException whose message carries the relative
        // position.
        throw new GameTestAssertException("Expected " + item + " item at " + pos + " within " + range);
    }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void succeed() {
        if (!done) done = true;
    }

    /** Runs the task {@code ticks} ticks from now. */
    public void runAfterDelay(long ticks, Runnable task) {
        delayed.computeIfAbsent(tick + ticks, t -> new ArrayList<>()).add(task);
    }

    public void onEachTick(Runnable task) { eachTick.add(task); }

    /** Each tick the assertion is tried; the test succeeds on the first tick it passes. */
    public void succeedWhen(Runnable assertion) { successConditions.add(assertion); }

    // ---- host side: used by the runner ----

    public boolean isDone() { return done; }

    @Nullable
    public String failure() { return failure; }

    public void failWith(String message) {
        if (!done) {
            done = true;
            failure = message;
        }
    }

    /** One test tick after the server tick: due delayed tasks, each-tick tasks, success conditions, then the timeout. */
    public void tick() {
        if (done) return;
        tick++;
        try {
            while (!done && !delayed.isEmpty() && delayed.firstKey() <= tick) {
                Map.Entry<Long, List<Runnable>> due = delayed.pollFirstEntry();
                for (Runnable r : due.getValue()) {
                    if (!done) r.run();
                }
            }
            for (Runnable r : List.copyOf(eachTick)) {
                if (!done) r.run();
            }
            for (Runnable r : List.copyOf(successConditions)) {
                if (done) break;
                try {
                    r.run();
                    succeed();
                } catch (GameTestAssertException e) {
                    lastConditionMessage = e.getMessage();
                }
            }
        } catch (RuntimeException e) {
            failWith(describe(e));
        }
        if (!done && tick >= timeoutTicks) {
            failWith("Didn't succeed or fail within " + timeoutTicks + " ticks"
                    + (lastConditionMessage == null ? "" : ": " + lastConditionMessage));
        }
    }

    public List<ServerPlayer> mockPlayers() { return mockPlayers; }

    public static String describe(Throwable e) {
        return e instanceof GameTestAssertException ? e.getMessage() : e.toString();
    }
}
