/*
 * Posts notifications to one of two logs, a computer's log kept inside the OS data of its stored
 * item or a player's log in OsWorldData, then pushes a live HUD notice if the player is online.
 * The second half serves the notification center: handle applies a read, read-all or clear action
 * to the player's log and to every loaded computer the player recently used and still owns. send
 * then merges all those logs into one newest-first list tagged with scope and location and sends
 * it back.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.net.HudNoticePayload;
import com.ralberen.laptopmod.net.NoticePayload;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server helpers for posting OS notifications. A computer keeps its own log
 * on its stored computer item; a player posts to their profile log via OsWorldData.
 */
public final class Notifications {
    /**
     * Key of the log compound inside a computer's OS data.
     */
    private static final String KEY = "notices";

    /** Severity bands; the ordinal is stored as a byte in the log. */
    public enum Severity {
        INFO,
        WARNING,
        CRITICAL;

        public static Severity of(int i) {
            // Clamps out-of-range values instead of throwing: of(-3) gives INFO and of(7) gives
            // CRITICAL.
            return values()[Math.max(0, Math.min(values().length - 1, i))];
        }
    }

    private Notifications() {
    }

    public static boolean post(LaptopBlockEntity be, String app, Component msg, Severity sev) {
        return post(be, app, msg, sev, "", 0);
    }

    /**
     * Posts to the computer's own log and, if the owner is online, live to their
     * HUD. Returns false (and posts nothing) when throttled.
     */
    public static boolean post(LaptopBlockEntity be, String app, Component msg,
                               Severity sev, String key, int throttleTicks) {
        Level level = be.getLevel();
        // No level or no server, as on the client side, posts nothing.
        if (level == null || level.getServer() == null) return false;
        ItemStack stack = be.getComputer();
        CompoundTag os = OsData.get(stack);
        CompoundTag log = os.getCompound(KEY);
        // Stores the message as JSON text built with the level's registries.
        CompoundTag e = NotificationLog.add(log, level.getGameTime(), app,
                Component.Serializer.toJson(msg, level.registryAccess()),
                sev.ordinal(), key, throttleTicks);
        if (e == null) return false;
        // The log is written back into the OS data and the data back onto the item; the block
        // entity is then marked changed.
        os.put(KEY, log);
        OsData.set(stack, os);
        be.markComputerChanged();
        // The HUD notice goes to the owner recorded in the computer's OS data.
        hud(level.getServer(), OsData.owner(os), app, msg, sev);
        return true;
    }

    public static boolean post(Level level, BlockPos pos, String app, Component msg,
                               Severity sev, String key, int throttleTicks) {
        return level.getBlockEntity(pos) instanceof LaptopBlockEntity be
                && post(be, app, msg, sev, key, throttleTicks);
    }

    public static boolean post(MinecraftServer server, UUID player, String app,
                               Component msg, Severity sev) {
        return post(server, player, app, msg, sev, "", 0);
    }

    public static boolean post(MinecraftServer server, UUID player, String app,
                               Component msg, Severity sev, String key, int throttleTicks) {
        if (player == null) return false;
        OsWorldData data = OsWorldData.get(server);
        // Player logs are timed with the overworld's game time.
        CompoundTag e = NotificationLog.add(data.noticeLog(player), server.overworld().getGameTime(),
                app, Component.Serializer.toJson(msg, server.registryAccess()),
                sev.ordinal(), key, throttleTicks);
        if (e == null) return false;
        data.noticesChanged();
        hud(server, player, app, msg, sev);
        return true;
    }

    private static void hud(MinecraftServer server, UUID player, String app, Component msg, Severity sev) {
        ServerPlayer p = player == null ? null : server.getPlayerList().getPlayer(player);
        // Sends only when the player is online and their client has registered the HUD channel;
        // otherwise the notice stays in the log only.
        if (p != null && p.connection != null && p.connection.hasChannel(HudNoticePayload.TYPE))
            PacketDistributor.sendToPlayer(p, new HudNoticePayload(app, msg, sev.ordinal()));
    }

    // ==================================================================
    // Computer-notification center. Aggregates the per-computer logs
    // and the per-player log for every loaded computer a player has
    // recently used and still owns.
    // ==================================================================

    public static CompoundTag log(CompoundTag os) {
        // Returns a copy, so a caller that edits it must hand it to putLog and save the OS data.
        return os.getCompound(KEY).copy();
    }

    public static void putLog(CompoundTag os, CompoundTag log) {
        os.put(KEY, log);
    }

    /** Merges per-computer and per-player logs into one newest-first list. */
    static ListTag merge(java.util.List<CompoundTag> logs,
            java.util.List<String> scopes, java.util.List<CompoundTag> extras) {
        // logs, scopes and extras are parallel lists read by the same index. Each entry is copied,
        // tagged with its scope, and gets the extra keys merged over it.
        java.util.List<CompoundTag> all = new java.util.ArrayList<>();
        for (int i = 0; i < logs.size(); i++)
            for (CompoundTag e : NotificationLog.entries(logs.get(i))) {
                CompoundTag c = e.copy();
                c.putString("scope", scopes.get(i));
                c.merge(extras.get(i));
                all.add(c);
            }
        // Sorts by time, newest first; the sort is stable, so entries with equal times keep the
        // input order, which puts the player log before computers when send builds the lists.
        all.sort(java.util.Comparator.comparingLong((CompoundTag c) -> c.getLong("t")).reversed());
        ListTag out = new ListTag();
        out.addAll(all);
        return out;
    }

    static int unread(ListTag list) {
        int n = 0;
        for (Tag t : list)
            if (!((CompoundTag) t).getBoolean("read")) n++;
        return n;
    }

    /** Recently used computers that are loaded and still owned by this player. */
    public static java.util.List<LaptopBlockEntity> usedComputers(ServerPlayer player) {
        java.util.List<LaptopBlockEntity> out = new java.util.ArrayList<>();
        for (GlobalPos g : OsWorldData.get(player.server).recentComputers(player.getUUID())) {
            LaptopBlockEntity be = loadedComputer(player.server, g);
            // Keeps a computer only when its chunk is loaded and its recorded owner is this
            // player.
            if (be != null && player.getUUID().equals(OsData.owner(OsData.get(be.getComputer()))))
                out.add(be);
        }
        return out;
    }

    /** The live computer at {@code g}, or null if unloaded or no longer a computer. */
    public static LaptopBlockEntity loadedComputer(MinecraftServer server, GlobalPos g) {
        ServerLevel sl = server.getLevel(g.dimension());
        // Returns null for an unloaded position before asking for the block entity.
        if (sl == null || !sl.isLoaded(g.pos())) return null;
        return sl.getBlockEntity(g.pos()) instanceof LaptopBlockEntity be ? be : null;
    }

    // ---- Server dispatch ----

    public static void handle(ServerPlayer player, String action, CompoundTag in) {
        OsWorldData world = OsWorldData.get(player.server);
        // Computed once and used both to apply the action and to build the reply.
        java.util.List<LaptopBlockEntity> computers = usedComputers(player);
        switch (action) {
            case "read" -> {
                long id = in.getLong("id");
                // Scope "c" picks a computer by the pos and dim keys that send put on each entry;
                // only computers in the used-and-owned list can be changed this way.
                if (in.getString("scope").equals("c")) {
                    LaptopBlockEntity be = computerAt(computers, in);
                    if (be != null) changeLog(be, log -> NotificationLog.markRead(log, id));
                } else if (NotificationLog.markRead(world.noticeLog(player.getUUID()), id)) {
                    world.noticesChanged();
                }
            }
            case "read_all", "clear" -> {
                boolean clear = action.equals("clear");
                for (LaptopBlockEntity be : computers)
                    changeLog(be, log -> (clear ? NotificationLog.clear(log) : NotificationLog.markAllRead(log)) > 0);
                CompoundTag mine = world.noticeLog(player.getUUID());
                if ((clear ? NotificationLog.clear(mine) : NotificationLog.markAllRead(mine)) > 0)
                    world.noticesChanged();
            }
            // "list" changes nothing and just falls through to send.
            case "list" -> {
            }
            default -> {
                // Unknown actions return before send, so the client gets no reply.
                return;
            }
        }
        send(player, computers, world);
    }

    private static LaptopBlockEntity computerAt(java.util.List<LaptopBlockEntity> computers, CompoundTag in) {
        for (LaptopBlockEntity be : computers)
            if (be.getBlockPos().asLong() == in.getLong("pos")
                    && be.getLevel().dimension().location().toString().equals(in.getString("dim")))
                return be;
        return null;
    }

    /**
     * The predicate edits the log and returns whether anything changed; a false result skips
     * writing the OS data back and marking the computer.
     */
    private static void changeLog(LaptopBlockEntity be, java.util.function.Predicate<CompoundTag> change) {
        CompoundTag os = OsData.get(be.getComputer());
        CompoundTag log = os.getCompound(KEY);
        if (!change.test(log)) return;
        os.put(KEY, log);
        OsData.set(be.getComputer(), os);
        be.markComputerChanged();
    }

    private static void send(ServerPlayer player, java.util.List<LaptopBlockEntity> computers, OsWorldData world) {
        java.util.List<CompoundTag> logs = new java.util.ArrayList<>();
        java.util.List<String> scopes = new java.util.ArrayList<>();
        java.util.List<CompoundTag> extras = new java.util.ArrayList<>();
        // The player log goes first as scope "p" with no extras; each computer adds its position,
        // dimension id and item name so the client can show the source and send pos and dim back
        // for a read.
        logs.add(world.noticeLog(player.getUUID()));
        scopes.add("p");
        extras.add(new CompoundTag());
        for (LaptopBlockEntity be : computers) {
            logs.add(OsData.get(be.getComputer()).getCompound(KEY));
            scopes.add("c");
            CompoundTag x = new CompoundTag();
            x.putLong("pos", be.getBlockPos().asLong());
            x.putString("dim", be.getLevel().dimension().location().toString());
            x.putString("src", be.getComputer().getHoverName().getString());
            extras.add(x);
        }
        ListTag list = merge(logs, scopes, extras);
        CompoundTag out = new CompoundTag();
        out.put("list", list);
        out.putInt("unread", unread(list));
        PacketDistributor.sendToPlayer(player, new NoticePayload("list", out));
    }
}
