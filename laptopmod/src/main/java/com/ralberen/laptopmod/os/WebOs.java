/*
 * Serves the laptop's network apps: a web directory and browser over DNS entries, the owner's site
 * editor, cloud backups and two-player games in rooms. The browser turns a DNS entry into a
 * running computer through host and reads that computer's site data. Backups copy the
 * OsData.BACKED_UP keys of the OS tag into BackupData under the player's UUID, and a restore
 * writes them back. Games live in GameRooms, shared by a code. Each call looks up the room, may
 * apply a move, then replies with the full room state, or "none" when there is no room. Most
 * actions begin with requireOnline and stop when it fails.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.netinfra.DnsData;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** «Сеть»: веб-каталог (свои сайты в DNS), бэкапы в облаке провайдера и сетевые игры. */
final class WebOs extends OsContext {

    WebOs(OsContext from) { super(from); }

    /* ---- Браузер: веб-каталог и просмотр сайтов ---- */

    /** Компьютер по адресу из записи DNS; null, если измерение не разбирается. */
    private LaptopBlockEntity host(DnsData.Entry e) {
        // A dimension string that cannot be parsed gives null, which callers treat like a missing
        // or stopped host.
        ResourceLocation dim = ResourceLocation.tryParse(e.dim());
        if (dim == null) return null;
        return computerAt(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim), e.pos()));
    }

    void webGet(CompoundTag in) {
        if (!requireOnline("web_get")) return;
        String url = in.getString("url").trim().toLowerCase(Locale.ROOT);
        if (url.startsWith("http://")) url = url.substring(7);
        if (url.startsWith("https://")) url = url.substring(8);

        CompoundTag out = new CompoundTag();
        out.putString("url", url);
        // An empty URL or "home" shows the directory of every DNS entry instead of a page.
        if (url.isEmpty() || url.equals("home")) {
            out.putString("kind", "dir");
            ListTag sites = new ListTag();
            for (DnsData.Entry e : DnsData.get(server).all()) {
                LaptopBlockEntity c = host(e);
                CompoundTag t = new CompoundTag();
                t.putString("name", e.name());
                t.putString("owner", e.ownerName());
                // A site counts as up only if its host resolves, is running and has a site; only
                // then is its title read.
                boolean up = c != null && c.isRunning() && OsData.hasSite(OsData.get(c.getComputer()));
                t.putBoolean("up", up);
                if (up) t.putString("title", OsData.site(OsData.get(c.getComputer())).getString("title"));
                sites.add(t);
            }
            out.put("sites", sites);
            reply("web_get", out);
            return;
        }
        int slash = url.indexOf('/');
        String hostName = slash < 0 ? url : url.substring(0, slash);
        // The page is the text after the first slash. "shop" and "shop/" give "index",
        // "shop/about" gives "about", and "shop/a/b" gives "a/b".
        String page = (slash < 0 || slash == url.length() - 1) ? "index" : url.substring(slash + 1);
        DnsData.Entry e = DnsData.get(server).find(hostName);
        if (e == null) {
            out.putString("kind", "error");
            out.putString("error", "notfound");
            reply("web_get", out);
            return;
        }
        LaptopBlockEntity c = host(e);
        CompoundTag site = (c != null && c.isRunning()) ? OsData.site(OsData.get(c.getComputer())) : null;
        // site is null when the host is missing or not running, which is reported as "down". A
        // site with an empty pages tag is reported as "nosite".
        if (site == null || site.getCompound("pages").isEmpty()) {
            out.putString("kind", "error");
            out.putString("error", site == null ? "down" : "nosite");
            reply("web_get", out);
            return;
        }
        CompoundTag pages = site.getCompound("pages");
        if (!pages.contains(page)) {
            // An unknown page falls back to "index", or else to the first page key. The
            // empty-pages check above ensures that next() has a key to return.
            page = pages.contains("index") ? "index" : pages.getAllKeys().iterator().next();
        }
        out.putString("kind", "page");
        out.putString("host", e.name());
        out.putString("owner", e.ownerName());
        out.putString("page", page);
        out.putString("title", site.getString("title"));
        out.putString("text", pages.getString(page));
        ListTag names = new ListTag();
        for (String n : pages.getAllKeys()) {
            names.add(StringTag.valueOf(n));
        }
        out.put("pages", names);
        reply("web_get", out);
    }

    /* ---- Редактор сайта (хозяин) ---- */

    void siteGet() {
        // Replies with this laptop's own site plus the DNS names that point at its placed
        // position. The list stays empty when the laptop is not placed.
        CompoundTag out = OsData.site(os());
        ListTag names = new ListTag();
        if (menu.placedPos() != null) {
            String dim = level.dimension().location().toString();
            for (DnsData.Entry e : DnsData.get(server).all()) {
                // A DNS entry matches only when both the dimension string and the block position
                // equal this laptop's.
                if (e.dim().equals(dim) && e.pos().equals(menu.placedPos())) {
                    names.add(StringTag.valueOf(e.name()));
                }
            }
        }
        out.put("names", names);
        out.putBoolean("placed", menu.placedPos() != null);
        reply("web_site", out);
    }

    void siteSave(CompoundTag in) {
        CompoundTag os = os();
        CompoundTag raw = new CompoundTag();
        // The incoming site is wrapped under "site" in a fresh tag, so OsData.site reads it the
        // same way it reads the os tag.
        raw.put("site", in.getCompound("site"));
        os.put("site", OsData.site(raw)); // пропустим через санитайзер
        saveOs(os);
        message("web_site_save", true, Component.translatable("os.laptopmod.web.saved"));
        siteGet();
    }

    /* ---- Бэкапы (облако провайдера, кап 3, привязаны к аккаунту) ---- */

    void backupList() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        // Each backup is listed by name, day and the number of backed-up keys, without sending the
        // data itself.
        for (CompoundTag b : BackupData.get(server).of(player.getUUID())) {
            CompoundTag t = new CompoundTag();
            t.putString("name", b.getString("name"));
            t.putLong("day", b.getLong("day"));
            t.putInt("keys", b.getCompound("data").size());
            list.add(t);
        }
        out.put("backups", list);
        // The cap of 3 is written here and in the "full" message of backupMake.
        out.putInt("max", 3);
        reply("backup_list", out);
    }

    void backupMake(CompoundTag in) {
        if (!requireOnline("backup_make")) return;
        CompoundTag os = os();
        CompoundTag data = new CompoundTag();
        for (String k : OsData.BACKED_UP) {
            // Only keys present in the OS are stored, and each one is a deep copy, so later edits
            // to the OS leave the backup unchanged.
            if (os.contains(k)) data.put(k, os.get(k).copy());
        }
        CompoundTag b = new CompoundTag();
        // The name is stripped and clipped to 24 characters. If it is empty, the computer item's
        // display name is used.
        String name = clip(in.getString("name").strip(), 24);
        b.putString("name", name.isEmpty() ? menu.computerStack().getHoverName().getString() : name);
        // The in-game day number, counted from 1. For example, a day time of 50000 gives 50000 /
        // 24000 + 1 = 3.
        b.putLong("day", level.getDayTime() / 24000L + 1);
        b.put("data", data);
        // add returning false means the player's backups are full; a failure message is sent and
        // the list is not resent.
        if (!BackupData.get(server).add(player.getUUID(), b)) {
            message("backup_make", false, Component.translatable("os.laptopmod.backup.full", 3));
            return;
        }
        message("backup_make", true, Component.translatable("os.laptopmod.backup.made"));
        backupList();
    }

    void backupRestore(CompoundTag in) {
        if (!requireOnline("backup_restore")) return;
        List<CompoundTag> list = BackupData.get(server).of(player.getUUID());
        int i = in.getInt("index");
        // An index out of range is ignored with no reply at all.
        if (i < 0 || i >= list.size()) return;
        CompoundTag data = list.get(i).getCompound("data");
        CompoundTag os = os();
        for (String k : OsData.BACKED_UP) {
            // Every backed-up key is replaced from the backup, and keys missing from it are
            // removed. Those keys then match the backup exactly, while keys outside BACKED_UP are
            // left untouched.
            if (data.contains(k)) os.put(k, data.get(k).copy());
            else os.remove(k);
        }
        saveOs(os);
        message("backup_restore", true, Component.translatable("os.laptopmod.backup.restored"));
    }

    void backupDelete(CompoundTag in) {
        // Deletion needs no online check; the list is resent afterwards.
        BackupData.get(server).remove(player.getUUID(), in.getInt("index"));
        backupList();
    }

    /* ---- 4-в-ряд: комнаты между двумя ноутами ---- */

    private void roomState(String action, GameRooms.Room r) {
        CompoundTag out = new CompoundTag();
        if (r == null) {
            out.putBoolean("none", true);
            reply(action, out);
            return;
        }
        out.putString("code", r.code);
        out.putInt("seat", r.seat(player.getUUID()));
        // An empty seat is sent as an empty name rather than left out.
        out.putString("p1", r.names[0] == null ? "" : r.names[0]);
        out.putString("p2", r.names[1] == null ? "" : r.names[1]);
        out.putInt("turn", r.game.turn());
        out.putInt("winner", r.game.winner());
        out.put("cells", new ByteArrayTag(r.game.cells()));
        reply(action, out);
    }

    void fourNew() {
        // Offline is answered as the join reply, which the game apps show as a message.
        if (!requireOnline("four_join")) return;
        roomState("four_state", GameRooms.open(player.getUUID(),
                player.getGameProfile().getName(), level.getGameTime(), level.random));
    }

    void fourJoin(CompoundTag in) {
        if (!requireOnline("four_join")) return;
        GameRooms.Room r = GameRooms.join(in.getString("code"), player.getUUID(),
                player.getGameProfile().getName(), level.getGameTime());
        if (r == null) {
            message("four_join", false, Component.translatable("os.laptopmod.four.no_room"));
            return;
        }
        roomState("four_state", r);
    }

    void fourMove(CompoundTag in) {
        if (!requireOnline("four_join")) return;
        GameRooms.Room r = GameRooms.get(in.getString("code"), level.getGameTime());
        // A move is applied only once a second player has joined. The state is sent even when r is
        // null, which gives "none".
        if (r != null && r.players[1] != null) {
            r.game.drop(r.seat(player.getUUID()), in.getInt("col"));
        }
        roomState("four_state", r);
    }

    void fourGet(CompoundTag in) {
        if (!requireOnline("four_join")) return;
        roomState("four_state", GameRooms.get(in.getString("code"), level.getGameTime()));
    }

    /* ---- Игры в комнатах: общие состояния, ходы/счёт на сервере ---- */

    private long clock() {
        // Pong start and advance use the overworld's game time, while room lookups use the laptop
        // level's time.
        return server.overworld().getGameTime();
    }

    /** Комната по коду, только своего вида. */
    private GameRooms.Room room(String kind, CompoundTag in) {
        GameRooms.Room r = GameRooms.get(in.getString("code"), level.getGameTime());
        // A room of another kind is treated as missing, so chess calls cannot act on a pong room.
        return (r != null && r.kind.equals(kind)) ? r : null;
    }

    /** Ответ с состоянием комнаты: поле или счёт. */
    private void gameState(String kind, GameRooms.Room r) {
        // The reply action is the kind plus "_state", for example "chess_state" or "pong_state".
        String action = kind + "_state";
        CompoundTag out = new CompoundTag();
        if (r == null) {
            out.putBoolean("none", true);
            reply(action, out);
            return;
        }
        out.putString("code", r.code);
        out.putInt("seat", r.seat(player.getUUID()));
        out.putString("p1", r.names[0] == null ? "" : r.names[0]);
        out.putString("p2", r.names[1] == null ? "" : r.names[1]);
        if (kind.equals("chess")) {
            Chess c = r.chess;
            out.put("board", new ByteArrayTag(c.board()));
            out.putBoolean("white", c.whiteToMove());
            out.putInt("result", c.result());
            out.putBoolean("check", c.inCheck(c.whiteToMove()));
            out.putInt("from", c.lastFrom());
            out.putInt("to", c.lastTo());
            // The castling squares the side to move may reach now; only the server knows the rights.
            int home = c.whiteToMove() ? 60 : 4;
            out.putIntArray("castles", c.legal(home).stream().filter(t -> Math.abs(t - home) == 2).toList());
        } else {
            Pong p = r.pong;
            long now = clock();
            // The pong state is advanced to the current clock before it is read, so each reply
            // shows the ball where it is now.
            p.advance(now);
            out.putFloat("bx", p.ballX());
            out.putFloat("by", p.ballY());
            out.putFloat("vx", p.velX());
            out.putFloat("vy", p.velY());
            out.putFloat("p1y", p.paddle(1));
            out.putFloat("p2y", p.paddle(2));
            out.putInt("s1", p.score(1));
            out.putInt("s2", p.score(2));
            out.putInt("winner", p.winner());
            out.putBoolean("started", p.started());
        }
        reply(action, out);
    }

    /** Создать комнату новой игры (та же механика, что у 4-в-ряд). */
    void gameNew(String kind) {
        if (!requireOnline(kind + "_join")) return;
        gameState(kind, GameRooms.open(kind, player.getUUID(),
                player.getGameProfile().getName(), level.getGameTime(), level.random));
    }

    void gameJoin(String kind, CompoundTag in) {
        if (!requireOnline(kind + "_join")) return;
        GameRooms.Room r = GameRooms.join(kind, in.getString("code"), player.getUUID(),
                player.getGameProfile().getName(), level.getGameTime());
        if (r == null) {
            message(kind + "_join", false, Component.translatable("os.laptopmod.four.no_room"));
            return;
        }
        // The ball is started only when the join leaves the room with both seats filled.
        if (kind.equals("pong") && r.players[1] != null) {
            r.pong.start(clock()); // вошёл второй — мяч в игру
        }
        gameState(kind, r);
    }

    void gameGet(String kind, CompoundTag in) {
        if (!requireOnline(kind + "_join")) return;
        gameState(kind, room(kind, in));
    }

    /** Ход в шахматах из клетки в клетку; зритель (место 0) не ходит. */
    void chessMove(CompoundTag in) {
        if (!requireOnline("chess_join")) return;
        GameRooms.Room r = room("chess", in);
        if (r != null && r.players[1] != null) {
            int seat = r.seat(player.getUUID());
            // Seat 1 passes true and seat 2 passes false to move; seat 0 is skipped.
            if (seat != 0) {
                r.chess.move(seat == 1, in.getInt("from"), in.getInt("to"));
            }
        }
        gameState("chess", r);
    }

    void chessResign(CompoundTag in) {
        if (!requireOnline("chess_join")) return;
        GameRooms.Room r = room("chess", in);
        if (r != null && r.players[1] != null && r.seat(player.getUUID()) != 0) {
            // Resigning follows the same seat rules as a move: it needs both players and a
            // non-zero seat, and seat 1 passes true.
            r.chess.resign(r.seat(player.getUUID()) == 1);
        }
        gameState("chess", r);
    }

    /** Движение ракетки; в ответ сразу состояние комнаты. */
    void pongPaddle(CompoundTag in) {
        if (!requireOnline("pong_join")) return;
        GameRooms.Room r = room("pong", in);
        if (r != null) {
            r.pong.advance(clock());          // сначала дотикать, потом установить
            r.pong.setPaddle(r.seat(player.getUUID()), in.getFloat("y"));
        }
        gameState("pong", r);
    }
}
