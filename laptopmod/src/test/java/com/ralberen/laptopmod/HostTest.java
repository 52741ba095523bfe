package com.ralberen.laptopmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.registry.ModBlocks;
import com.ralberen.laptopmod.registry.ModComponents;
import com.ralberen.laptopmod.registry.ModCreativeTabs;
import com.ralberen.laptopmod.registry.ModItems;
import host.Host;
import host.Launcher;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the job tests: boots the mod once in the stand-in host, as the launcher does, and drives it the way a
 * player does (use a block or an item, type a command, tick the game). Each test takes its own empty area.
 */
public abstract class HostTest {
    private static int areas;
    /** Other players a test let join (see {@link #otherPlayer}); they leave when it ends. */
    private static final List<ServerPlayer> others = new ArrayList<>();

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

    /** Each test ends with no screen open, an empty hand and the other players it let join gone. */
    @AfterEach
    void closeScreenAndEmptyHand() {
        if (mc().screen != null) mc().player.closeContainer();
        hold(ItemStack.EMPTY);
        for (ServerPlayer p : others) level().getServer().getPlayerList().remove(p);
        others.clear();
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

    // ---------------------------------------------------------------- shared helpers of the job tests

    /** Places a block item on the floor at {@code at} as the player does; returns {@code at}. */
    protected static BlockPos place(ItemStack stack, BlockPos at) {
        hold(stack);
        useOn(at.below(), Direction.UP);
        hold(ItemStack.EMPTY);
        return at;
    }

    /** Places this item's block on the floor at {@code at} as the player does; returns {@code at}. */
    protected static BlockPos place(ItemLike item, BlockPos at) {
        return place(new ItemStack(item), at);
    }

    /** Right-clicks the north face of a block with what is in hand, sneaking if asked. */
    protected static void use(BlockPos pos, boolean sneak) {
        player().setShiftKeyDown(sneak);
        useOn(pos, Direction.NORTH);
        player().setShiftKeyDown(false);
    }

    /** A UPS item charged with {@code energy} FE. */
    protected static ItemStack ups(int energy) {
        ItemStack ups = new ItemStack(ModItems.UPS.get());
        ups.set(ModComponents.ENERGY.get(), energy);
        return ups;
    }

    /** A row of cables from {@code from} going east, {@code n} long. */
    protected static void cables(BlockPos from, int n) {
        for (int i = 0; i < n; i++) place(ModItems.CABLE.get(), from.offset(i, 0, 0));
    }

    /** A charged UPS at {@code pos} and a line of {@code n} cables east of it. */
    protected static void upsAndCables(BlockPos pos, int n) {
        place(ups(1_000_000), pos);
        cables(pos.east(), n);
    }

    /** A paid router on a charged UPS: the UPS at {@code at}, the router east of it; Wi-Fi for the laptops around. */
    protected static void router(BlockPos at) {
        place(ups(1_000_000), at);
        place(new ItemStack(ModBlocks.ROUTER.get()), at.east());
        hold(new ItemStack(Items.EMERALD));
        useOn(at.east(), Direction.NORTH);
        hold(ItemStack.EMPTY);
        tick(2);
    }

    /** A ready-built tier-3 laptop with these Store apps on it (and no Wi-Fi card). */
    protected static ItemStack laptopNoWifi(String... apps) {
        ItemStack pc = ModCreativeTabs.loadedComputer(ComputerKind.LAPTOP, 3);
        CompoundTag os = OsData.get(pc);
        AppCatalog.setInstalled(os, List.of(apps));
        OsData.set(pc, os);
        return pc;
    }

    /** A ready-built tier-3 laptop with a Wi-Fi card and these Store apps on it. */
    protected static ItemStack laptop(String... apps) {
        ItemStack pc = laptopNoWifi(apps);
        OsData.setExpansions(pc, List.of(new ItemStack(ModItems.CARDS.get(ExpansionItem.Card.WIFI).get())));
        return pc;
    }

    /** A laptop as {@link #laptop} holding these files. */
    protected static ItemStack laptopWith(List<ItemStack> files, String... apps) {
        ItemStack pc = laptop(apps);
        LaptopStorage.writeStorage(pc, files);
        return pc;
    }

    /** Right-clicks the placed computer with an empty hand and waits until its OS desktop is up; returns {@code pos}. */
    protected static BlockPos openDesktop(BlockPos pos) {
        hold(ItemStack.EMPTY);
        useOn(pos, Direction.NORTH);
        for (int i = 0; i < 400 && !(menu().osView && menu().osAnswer("init") != null); i++) tick(1);
        assertTrue(menu().osView, () -> "the OS desktop is shown; status " + menu().status() + " powered " + menu().powered());
        return pos;
    }

    /** Places the laptop and opens it on its desktop, as the player does; returns {@code at}. */
    protected static BlockPos openLaptop(ItemStack pc, BlockPos at) {
        return openDesktop(place(pc, at));
    }

    /** The client's open computer menu. */
    protected static LaptopMenu menu() {
        return (LaptopMenu) mc().player.containerMenu;
    }

    /** Sends an OS request as a payload on the open menu, as the apps do, and runs a tick. */
    protected static void send(String action, CompoundTag data) {
        PacketDistributor.sendToServer(new OsPayload(menu().containerId, action, data));
        tick(1);
    }

    /** Sends an OS request as {@link #send(String, CompoundTag)} does; returns the client's latest answer {@code reply}. */
    protected static CompoundTag send(String action, CompoundTag data, String reply) {
        send(action, data);
        return menu().osAnswer(reply);
    }

    /** The OS data of the computer placed at {@code pos}. */
    protected static CompoundTag osOf(BlockPos pos) {
        return OsData.get(((LaptopBlockEntity) level().getBlockEntity(pos)).getComputer());
    }

    /** A tag of key, value pairs (int, long, float, boolean, text, tag or list values). */
    protected static CompoundTag tag(Object... kv) {
        CompoundTag t = new CompoundTag();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Integer n) t.putInt(k, n);
            else if (v instanceof Long n) t.putLong(k, n);
            else if (v instanceof Float f) t.putFloat(k, f);
            else if (v instanceof Boolean b) t.putBoolean(k, b);
            else if (v instanceof String s) t.putString(k, s);
            else if (v instanceof CompoundTag c) t.put(k, c);
            else if (v instanceof ListTag l) t.put(k, l);
        }
        return t;
    }

    /** A second player, online, standing next to the player; leaves when the test ends. */
    protected static ServerPlayer otherPlayer(String name) {
        ServerPlayer p = new ServerPlayer(level().getServer(), level(), new GameProfile(UUID.randomUUID(), name));
        level().getServer().getPlayerList().placeNewPlayer(p);
        others.add(p);
        p.moveTo(player().getX(), player().getY(), player().getZ(), 0, 0);
        return p;
    }

    /** The last message the player got, as "key[args]" (arguments that are components shown the same way), or "". */
    protected static String last() {
        var m = player().messages;
        return m.isEmpty() ? "" : show(m.get(m.size() - 1).text());
    }

    /** A component as "key[args]" (arguments that are components shown the same way); plain text as is. */
    protected static String show(Component c) {
        if (!(c.getContents() instanceof TranslatableContents t)) return c.getString();
        List<String> args = new ArrayList<>();
        for (Object a : t.getArgs()) args.add(a instanceof Component x ? show(x) : String.valueOf(a));
        return t.getKey() + args;
    }

    /** The translation key of the last message the player got. */
    protected static String lastKey() {
        return ((TranslatableContents) player().messages.get(player().messages.size() - 1).text().getContents()).getKey();
    }

    /** The value of a field (private or inherited) of {@code o}. */
    protected static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " on " + o.getClass());
    }

    /** Sets a field (private or inherited) of {@code o}. */
    protected static void setField(Object o, String name, Object value) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Calls a method (private or inherited) of {@code o} that takes no arguments. */
    protected static Object call(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no method " + name + " on " + o.getClass());
    }
}
