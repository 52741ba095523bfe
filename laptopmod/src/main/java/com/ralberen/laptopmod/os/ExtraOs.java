/*
 * Serves the laptop OS's server-side requests for chat, calendar alarms and real-date events, the
 * picture gallery, the State summary, NAS drive transfers and the theme. Most handlers read the
 * computer's OS tag with os(), check or rebuild the part they change, write it back with saveOs,
 * and answer through reply or message. Many then call the matching get handler so the client
 * redraws from stored data. alarmTick and eventTick are static and work on a LaptopBlockEntity
 * instead of the open menu. The NAS handlers find a drive by packed position, do a dry-run insert
 * or extract, edit the laptop's files, and only then commit the move on the drive.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.PeripheralBlock;
import com.ralberen.laptopmod.gadget.NasBlock;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.item.StoredStack;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.security.SecurityData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** ChatOS chat, Calendar alarms and events, PaintOS gallery, State's task
 * summary, File Explorer's NAS drives, and OS appearance. */
final class ExtraOs extends OsContext {

    ExtraOs(OsContext base) { super(base); }

    // ---- ChatOS --------------------------------------------------------

    static final int CHAT_PAGE = 50;

    void chatGet(CompoundTag tag) {
        // When requireOnline returns false, this handler sends nothing more itself.
        if (!requireOnline("chat_get")) return;
        reply("chat_get", chatState(tag.getString("channel")));
    }

    void chatSend(CompoundTag tag) {
        if (!requireOnline("chat_send")) return;
        ChatData data = ChatData.get(server);
        // channelName yields null for a channel it rejects, and post returns false when the
        // message is refused; both cases end in the same "cannot" message.
        String channel = ChatData.channelName(tag.getString("channel"));
        // The author is the player's profile name and the timestamp is the level's game time in
        // ticks.
        if (channel == null || !data.post(channel, player.getGameProfile().getName(),
                tag.getString("text"), level.getGameTime())) {
            message("chat_send", false, Component.translatable("os.laptopmod.chat.cannot"));
            return;
        }
        // On success the answer goes out as chat_get with the refreshed channel, so the client
        // handles it the same way as a plain fetch.
        reply("chat_get", chatState(channel));
    }

    /** The channel list plus the latest messages of one channel. */
    private CompoundTag chatState(String channelRaw) {
        ChatData data = ChatData.get(server);
        String channel = ChatData.channelName(channelRaw);
        // An unknown or invalid channel falls back to "general" rather than failing.
        if (channel == null) channel = "general";
        CompoundTag out = new CompoundTag();
        ListTag channels = new ListTag();
        for (String c : data.channels()) channels.add(StringTag.valueOf(c));
        out.put("channels", channels);
        out.putString("channel", channel);
        ListTag messages = new ListTag();
        List<ChatData.Message> stored = data.messages(channel);
        // Only the newest CHAT_PAGE (50) messages are sent: with 120 stored, i runs from 70 to
        // 119; with fewer than 50, it starts at 0.
        for (int i = Math.max(0, stored.size() - CHAT_PAGE); i < stored.size(); i++) {
            ChatData.Message m = stored.get(i);
            CompoundTag t = new CompoundTag();
            t.putString("from", m.from());
            t.putString("text", m.text());
            t.putLong("time", m.time());
            t.putLong("id", m.id());
            messages.add(t);
        }
        out.put("messages", messages);
        // The requesting player's name goes along with the messages.
        out.putString("me", player.getGameProfile().getName());
        return out;
    }

    // ---- Calendar ------------------------------------------------------

    /** Alarms for editing plus the live reference clocks: the Minecraft
     * in-game day/time (what the alarms ring against) and today's real date
     * (what the event planner works in). */
    void calendarGet() {
        CompoundTag out = new CompoundTag();
        long day = level.getDayTime();
        // dayTime 0 is the start of the Minecraft morning, so adding 6000 moves the rollover to
        // in-game midnight, and the +1 makes the first day 1: dayTime 0 gives day 1, and 18000
        // gives 24000/24000+1 = 2.
        out.putLong("day", (day + 6000L) / 24000L + 1L);
        out.putInt("minute", OsData.minuteOfDay(day));
        out.putInt("moon", level.getMoonPhase());
        out.putBoolean("rain", level.isRaining());
        ListTag alarms = new ListTag();
        alarms.addAll(OsData.alarms(os()));
        out.put("alarms", alarms);
        // The event planner works in REAL dates; the alarm clock stays in
        // Minecraft game time above.
        LocalDateTime now = LocalDateTime.now();
        // The real date is sent as days since 1970-01-01 and the real time as minutes since
        // midnight (14:30 gives 870), both from the server's default time zone.
        out.putLong("epoch", now.toLocalDate().toEpochDay());
        out.putInt("real", now.getHour() * 60 + now.getMinute());
        ListTag events = new ListTag();
        events.addAll(OsData.events(os()));
        out.put("events", events);
        // Whether this laptop is placed as a block.
        out.putBoolean("placed", menu.placedPos() != null);
        reply("calendar_get", out);
    }

    void calendarSave(CompoundTag tag) {
        CompoundTag os = os();
        // Round-trip through OsData.alarms so saved alarms are sanitised.
        CompoundTag wrap = new CompoundTag();
        // Type 10 asks for a list of compound tags; a missing or differently typed list comes back
        // empty, so an absent "alarms" key clears every alarm.
        wrap.put("alarms", tag.getList("alarms", 10));
        ListTag clean = new ListTag();
        clean.addAll(OsData.alarms(wrap));
        os.put("alarms", clean);
        // Events are replaced only when the request carries them; otherwise the stored events stay
        // as they were.
        if (tag.contains("events")) {
            CompoundTag evWrap = new CompoundTag();
            evWrap.put("events", tag.getList("events", 10));
            ListTag cleanEvents = new ListTag();
            cleanEvents.addAll(OsData.events(evWrap));
            os.put("events", cleanEvents);
        }
        saveOs(os);
        // Sends the stored, sanitised calendar back, so the client sees what was actually kept.
        calendarGet();
    }

    /** Rings due real-time events, then every enabled alarm whose in-game
     * minute falls in (fromMinute, toMinute]. */
    static void alarmTick(ServerLevel level, LaptopBlockEntity laptop,
                          long fromMinute, long toMinute) {
        // Skip backward clock jumps and gaps longer than a whole day.
        if (toMinute <= fromMinute || toMinute - fromMinute > 1440) return;
        CompoundTag os = OsData.get(laptop.getComputer());
        // Real-time events are checked on every call that passes the window guard, before any
        // game-time alarm.
        eventTick(level, laptop, os);
        for (CompoundTag alarm : OsData.alarms(os)) {
            if (!alarm.getBoolean("on")) continue;
            // The alarm's time as a minute of the in-game day, 0 to 1439.
            int at = alarm.getInt("h") * 60 + alarm.getInt("m");
            // First minute q in (fromMinute, toMinute] with q mod 1440 == at.
            long q = fromMinute + 1 + Math.floorMod(at - (fromMinute + 1), 1440L);
            if (q > toMinute) continue;
            String label = alarm.getString("label");
            // The time is zero-padded (7:05 becomes "07:05"), and a blank label falls back to the
            // generic alarm name.
            Component text = Component.translatable("os.laptopmod.calendar.ring",
                    String.format("%02d:%02d", alarm.getInt("h"), alarm.getInt("m")),
                    label.isBlank() ? Component.translatable("os.laptopmod.calendar.alarm")
                            : Component.literal(label));
            Notifications.post(laptop, "calendar", text, Notifications.Severity.INFO);
            // Besides the notice, every peripheral on the laptop's device list is told about the
            // alarm.
            PeripheralBlock.announce(level,
                    laptop.devices(),
                    PeripheralBlock.Event.ALARM);
        }
    }

    /** Fire-once reminders: an event is due once its date+time is at or
     * before the real clock (a few minutes late still fires; more than a day
     * late quietly retires as missed). */
    private static void eventTick(ServerLevel level, LaptopBlockEntity laptop, CompoundTag os) {
        LocalDateTime now = LocalDateTime.now();
        List<CompoundTag> events = OsData.events(os);
        boolean changed = false;
        for (CompoundTag e : events) {
            // Events already fired, and events with a negative hour, are never rung.
            if (e.getBoolean("fired") || e.getInt("h") < 0) continue;
            // The stored date is read in ISO year-month-day form and combined with the event's
            // hour and minute.
            LocalDateTime at = LocalDate.parse(e.getString("date"))
                    .atTime(e.getInt("h"), e.getInt("m"));
            if (at.isAfter(now)) continue;
            // The event is marked fired before the lateness check, so overdue events are retired
            // as well as rung ones.
            e.putBoolean("fired", true);
            changed = true;
            // Example: an event due at 09:00 and checked at 09:01 two days later is more than a
            // day late, so it is retired with no notice or peripheral signal.
            if (at.plusDays(1).isBefore(now)) continue; // more than a day late
            String label = e.getString("label");
            Component text = Component.translatable("os.laptopmod.calendar.event_ring",
                    e.getString("date"),
                    String.format("%02d:%02d", e.getInt("h"), e.getInt("m")),
                    label.isBlank() ? Component.translatable("os.laptopmod.calendar.alarm")
                            : Component.literal(label));
            Notifications.post(laptop, "calendar", text, Notifications.Severity.INFO);
            PeripheralBlock.announce(level,
                    laptop.devices(),
                    PeripheralBlock.Event.ALARM);
        }
        // The OS tag is written only when at least one event changed state.
        if (changed) {
            ListTag list = new ListTag();
            list.addAll(events);
            // Read again: the notices posted above were saved on the computer after os was read.
            CompoundTag fresh = OsData.get(laptop.getComputer());
            // Only the events list is replaced in the freshly read tag, so notices posted during
            // this call are not overwritten.
            fresh.put("events", list);
            OsData.set(laptop.getComputer(), fresh);
            // Marks the block entity dirty so the computer's updated data is saved with it.
            laptop.setChanged();
        }
    }

    // ---- PaintOS -------------------------------------------------------

    void paintGet() {
        CompoundTag out = new CompoundTag();
        ListTag names = new ListTag();
        names.addAll(OsData.pictures(os()));
        out.put("pictures", names);
        reply("paint_get", out);
    }

    void paintSave(CompoundTag tag) {
        // OsData.picture builds the stored entry from the name and pixels; a null result means it
        // was rejected, and the request is dropped without a message.
        CompoundTag pic = OsData.picture(tag.getString("name"), tag.getByteArray("px"));
        if (pic == null) return;
        CompoundTag os = os();
        List<CompoundTag> pictures = OsData.pictures(os);
        int index = tag.getInt("index");
        // An in-range index overwrites that picture, even when the gallery is full; any other
        // index, such as -1, asks for a new one.
        if (index >= 0 && index < pictures.size()) {
            pictures.set(index, pic); // re-save over itself
        } else if (pictures.size() >= 8) {
            message("paint_save", false,
                    Component.translatable("os.laptopmod.paint.full", 8));
            return;
        } else {
            pictures.add(pic);
        }
        ListTag out = new ListTag();
        out.addAll(pictures);
        os.put("pictures", out);
        saveOs(os);
        message("paint_save", true, Component.translatable("os.laptopmod.paint.saved"));
        paintGet();
    }

    void paintDelete(CompoundTag tag) {
        CompoundTag os = os();
        List<CompoundTag> pictures = OsData.pictures(os);
        int index = tag.getInt("index");
        // An out-of-range index is ignored without any reply.
        if (index < 0 || index >= pictures.size()) return;
        pictures.remove(index);
        ListTag out = new ListTag();
        out.addAll(pictures);
        os.put("pictures", out);
        // The wallpaper index follows the deletion.
        int wall = os.contains("wallpic") ? os.getInt("wallpic") : -1;
        // Keeps the wallpaper on the same picture. With five pictures and the wallpaper at 3:
        // deleting 1 moves it to 2, deleting 3 clears it to -1, and deleting 4 leaves it at 3.
        if (wall == index) os.putInt("wallpic", -1);
        else if (wall > index) os.putInt("wallpic", wall - 1);
        saveOs(os);
        paintGet();
    }

    // ---- State ---------------------------------------------------------

    /** State's summary: power, heat, storage numbers, the installed-app
     * footprint and installed malware. */
    void tasksInfo() {
        CompoundTag os = os();
        CompoundTag out = new CompoundTag();
        // Power, heat and storage figures come straight from the menu's current readings.
        out.putInt("status", menu.status());
        out.putInt("watts", menu.watts());
        out.putInt("psu", menu.psuRating());
        out.putInt("heat", menu.heat());
        out.putInt("cooling", menu.cooling());
        out.putInt("used", menu.usedItems());
        out.putInt("capacity", menu.fileCapacity());
        out.putInt("appSpace", menu.appSpace());
        ListTag apps = new ListTag();
        // Each installed app goes out with its catalog size, so the client can show where app
        // space is used.
        for (String id : AppCatalog.installed(os)) {
            CompoundTag t = new CompoundTag();
            t.putString("id", id);
            t.putInt("size", AppCatalog.size(id));
            apps.add(t);
        }
        out.put("apps", apps);
        // State lists every installed malware entry.
        ListTag malware = new ListTag();
        // Copies keep the reply's tags separate from the stored malware entries.
        for (CompoundTag m : SecurityData.malware(os)) malware.add(m.copy());
        out.put("malware", malware);
        reply("tasks_info", out);
    }

    // ---- File Explorer: NAS drives -------------------------------------

    List<NasBlock.Entity> nasBoxes() {
        // Boxes on the connected device network, plus any within 5 blocks
        // of the laptop.
        LinkedHashMap<BlockPos, NasBlock.Entity> found
                = new LinkedHashMap<>();
        BlockPos origin = menu.origin();
        // The device network is walked only for a placed laptop; a held one finds boxes by
        // distance alone.
        if (menu.placedPos() != null) {
            DeviceNet.walk(level, menu.placedPos(), p -> {
                BlockEntity be = level.getBlockEntity(p);
                if (be instanceof NasBlock.Entity nas)
                    found.putIfAbsent(p.immutable(), nas);
            }, q -> {});
        }
        // Boxes within 5 blocks are added after the network's boxes; a box found both ways is
        // listed once, in its network order.
        for (NasBlock.Entity nas : DeviceNet.around(level, origin, 5,
                NasBlock.Entity.class))
            found.putIfAbsent(nas.getBlockPos(), nas);
        return new ArrayList<>(found.values());
    }

    void nasList() {
        CompoundTag out = new CompoundTag();
        ListTag boxes = new ListTag();
        for (NasBlock.Entity nas : nasBoxes()) {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", nas.getBlockPos().asLong());
            t.putBoolean("powered", nas.powered());
            t.putInt("used", nas.used());
            t.putInt("capacity", nas.capacity());
            // The number of distinct stored entries, compared with maxTypes.
            t.putInt("types", nas.contents().size());
            t.putInt("maxTypes", nas.maxTypes());
            // Hardware summary of the box.
            t.putInt("bays", nas.bays());
            t.putInt("nvme", nas.nvme());
            t.putInt("watts", nas.watts());
            t.putInt("drives", nas.driveCount());
            t.putInt("slots", nas.slots());
            ListTag items = new ListTag();
            for (StoredStack s : nas.contents()) {
                CompoundTag i = new CompoundTag();
                i.put("item", itemTag(s.item(), registries()));
                i.putInt("count", s.count());
                items.add(i);
            }
            t.put("items", items);
            boxes.add(t);
        }
        out.put("boxes", boxes);
        // This laptop's own file space, shown beside the drives.
        out.putInt("capacity", 16384);
        out.putInt("pcCapacity", menu.fileCapacity());
        out.putInt("pcUsed", menu.usedItems());
        // Storage of the server pool behind this laptop (servers don't
        // count themselves).
        long serverCap = 0;
        long serverUsed = 0;
        int servers = 0;
        // The server pool is summed only for a placed computer that is not itself a server.
        if (menu.placedPos() != null && menu.kind() != ComputerKind.SERVER) {
            for (LaptopBlockEntity s : ServerPoolMenu
                    .serversFor(level, menu.placedPos())) {
                servers++;
                // Totals are kept in long and clamped to Integer.MAX_VALUE when written, so many
                // large servers cannot wrap to a negative int.
                serverCap += OsData.fileCapacity(
                        s.getComputer(), s.parts());
                serverUsed += LaptopStorage
                        .usedItems(s.getComputer());
            }
        }
        out.putInt("servers", servers);
        out.putInt("serverCapacity",
                (int) Math.min(Integer.MAX_VALUE, serverCap));
        out.putInt("serverUsed", (int) Math.min(Integer.MAX_VALUE, serverUsed));
        ListTag files = new ListTag();
        for (ItemStack s : menu.fileTypes()) {
            // At most 60 of the laptop's own file entries are listed.
            if (files.size() >= 60) break;
            CompoundTag t = new CompoundTag();
            t.put("item", itemTag(s, registries()));
            t.putInt("count", s.getCount());
            files.add(t);
        }
        out.put("files", files);
        reply("nas_list", out);
    }

    private NasBlock.Entity nasAt(long posLong) {
        // Looks the box up again among those reachable now; null when it has been removed or is
        // out of reach.
        for (NasBlock.Entity nas : nasBoxes()) if (nas.getBlockPos().asLong() == posLong) return nas;
        return null;
    }

    /** Move items from this laptop's file space into the drive. */
    void nasPut(CompoundTag tag) {
        NasBlock.Entity nas = nasAt(tag.getLong("pos"));
        ItemStack item = readItem(tag.getCompound("item"));
        // Negative counts become 0, and the request then stops at the check below.
        int count = Math.max(0, tag.getInt("count"));
        if (nas == null || item.isEmpty() || count == 0) return;
        if (!nas.powered()) {
            message("nas_put", false, Component.translatable("os.laptopmod.nas.offline"));
            return;
        }
        // Locked file space can't be moved out.
        if (SecurityData.filesLocked(menu.computerStack())) {
            message("nas_put", false, Component.translatable("os.laptopmod.mail.files_locked"));
            return;
        }
        // Moves no more than the laptop holds: asking for 64 when it holds 20 gives held = 20.
        int held = Math.min(count, countIn(menu.fileTypes(), item));
        // The true argument is a dry run, so the drive changes only after the laptop's files have
        // been edited. If it can take 10 of the 20 held, accepted is 10.
        int accepted = Math.min(held, nas.insert(item, count, true));
        // The negative change removes the accepted amount from the laptop. A refused file edit and
        // a drive with no room give the same "full" message.
        if (accepted <= 0 || !menu.editFiles(list -> change(list, item, -accepted))) {
            message("nas_put", false, Component.translatable("os.laptopmod.nas.full"));
            return;
        }
        // The real insert, now that the items have left the laptop.
        nas.insert(item, accepted, false);
        message("nas_put", true, Component.translatable("os.laptopmod.nas.moved",
                accepted, item.getHoverName()));
        nasList();
    }

    /** Move items from the drive into this laptop's file space. */
    void nasTake(CompoundTag tag) {
        NasBlock.Entity nas = nasAt(tag.getLong("pos"));
        ItemStack item = readItem(tag.getCompound("item"));
        int count = Math.max(0, tag.getInt("count"));
        if (nas == null || item.isEmpty() || count == 0) return;
        if (!nas.powered()) {
            message("nas_take", false, Component.translatable("os.laptopmod.nas.offline"));
            return;
        }
        int room = freeSpace();
        // Takes the smallest of the request, the free space and what the drive can give (dry run):
        // asking 32 with room for 10 from a drive holding 50 moves 10.
        int moved = Math.min(Math.min(count, room), nas.extract(item, count, true));
        if (moved <= 0 || !menu.editFiles(list -> change(list, item, moved))) {
            // The failure message names the requested count, not the amount that would have fit.
            message("nas_take", false, Component.translatable("os.laptopmod.mail.no_room", count));
            return;
        }
        // The real extract, done only after the items were added to the laptop's files.
        nas.extract(item, moved, false);
        message("nas_take", true, Component.translatable("os.laptopmod.nas.moved",
                moved, item.getHoverName()));
        nasList();
    }

    // ---- Appearance ----------------------------------------------------

    /** Whole-theme save: accent palette index, light/dark mode, and the
     * wallpaper picture (index into the gallery). */
    void theme(CompoundTag tag) {
        CompoundTag os = os();
        // floorMod keeps the accent in 0..7 even for negative input: -1 becomes 7 and 9 becomes 1.
        if (tag.contains("accent")) os.putInt("accent",
                Math.floorMod(tag.getInt("accent"), 8));
        if (tag.contains("light")) os.putBoolean("light", tag.getBoolean("light"));
        if (tag.contains("wallpic")) {
            int idx = tag.getInt("wallpic");
            // A wallpaper index outside the current gallery is stored as -1, meaning no wallpaper.
            os.putInt("wallpic",
                    idx >= 0 && idx < OsData.pictures(os).size() ? idx : -1);
        }
        saveOs(os);
        // Replies with the theme rebuilt from the saved tag, not the raw request.
        reply("theme", themeOf(os));
    }

    /** The theme as the client reads it: accent, light mode, the wallpaper
     * index and its pixels, and the gallery's picture names. */
    static CompoundTag themeOf(CompoundTag os) {
        CompoundTag out = new CompoundTag();
        out.putInt("accent", OsData.accent(os));
        out.putBoolean("light", os.getBoolean("light"));
        int w = OsData.wallPicture(os);
        out.putInt("wallpic", w);
        List<CompoundTag> pics = OsData.pictures(os);
        // Wallpaper pixels are added only when there is a wallpaper, so the client can draw it
        // without a separate gallery fetch.
        if (w >= 0) out.putByteArray("wallpx", pics.get(w).getByteArray("px"));
        ListTag names = new ListTag();
        // Only picture names are sent for the gallery list; pixels go out only for the wallpaper.
        for (var p : pics) names.add(StringTag.valueOf(p.getString("name")));
        out.put("pictures", names);
        return out;
    }
}
