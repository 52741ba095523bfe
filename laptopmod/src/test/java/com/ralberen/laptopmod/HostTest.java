package com.ralberen.laptopmod;

import host.Host;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the job tests: boots the mod once in the stand-in host, as the launcher does, and drives it the way a
 * player does (use a block or an item, type a command, tick the game). Each test takes its own empty area.
 */
public abstract class HostTest {
    private static int areas;

    @BeforeAll
    static void bootHost() {
        Launcher.boot();
    }

    /**
     * The tests run the game far faster than real time, so the mod's per-player request budget (refilled by the
     * wall clock, net/RateLimit) would drain across tests; each test starts with a fresh one, as after a pause.
     */
    @BeforeEach
    void freshRequestBudget() throws ReflectiveOperationException {
        java.lang.reflect.Field buckets = com.ralberen.laptopmod.net.RateLimit.class.getDeclaredField("BUCKETS");
        buckets.setAccessible(true);
        ((java.util.Map<?, ?>) buckets.get(null)).clear();
    }

    protected static ServerLevel level() {
        return Host.level();
    }

    protected static ServerPlayer player() {
        return Host.player();
    }

    protected static Minecraft mc() {
        return Host.minecraft();
    }

    /**
     * A fresh 16x8x16 area of air over a stone floor, away from the game tests' grid, with the player standing
     * just outside its north edge; returns its lowest corner (the first air layer).
     */
    protected static BlockPos area() {
        int n = areas++;
        BlockPos o = new BlockPos(-1000 - (n % 16) * 48, 64, -1000 - (n / 16) * 48);
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                level().setBlock(o.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 0; y < 8; y++) level().setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        player().moveTo(o.getX() + 8.5, o.getY(), o.getZ() - 1.5, 0, 0);
        return o;
    }

    /** Runs the game for {@code n} ticks: the server, then the client. */
    protected static void tick(int n) {
        for (int i = 0; i < n; i++) Launcher.tick();
    }

    /** Lets the client handle what the server sent it (payloads arrive at the client's next tick, as in the game). */
    protected static void receive() {
        mc().tick();
    }

    /** Puts the stack in the player's main hand. */
    protected static ItemStack hold(ItemStack stack) {
        player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** Right-clicks the face of a block with what the main hand holds, as the player's game mode does. */
    protected static InteractionResult useOn(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        return player().gameMode.useItemOn(player(), level(), player().getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /** Right-clicks the air with what the main hand holds. */
    protected static InteractionResult useItem() {
        return player().gameMode.useItem(player(), level(), player().getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** Runs a typed command line as the player; returns its source with the feedback it collected. */
    protected static CommandSourceStack command(String line) {
        CommandSourceStack source = player().createCommandSourceStack();
        Host.server().getCommands().performPrefixedCommand(source, line);
        return source;
    }
}
