/*
 * Serves the notification list inside one computer's OS: it always shows that computer's own log
 * and adds the player's log only when the player owns the computer. read and all change the
 * matching log, save only when something changed, and then reply with a fresh list.
 */
package com.ralberen.laptopmod.os;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Services the {@code notif_*} actions: the merged per-computer + per-player
 * notification list.
 */
final class NotifyOs extends OsContext {
    NotifyOs(OsContext from) {
        super(from);
    }

    private boolean showsPlayerLog(CompoundTag os) {
        UUID owner = OsData.owner(os);
        // A computer with no recorded owner never shows a player log.
        return owner != null && owner.equals(player.getUUID());
    }

    void list() {
        CompoundTag os = os();
        OsWorldData world = OsWorldData.get(server);
        // List.of is wrapped in ArrayList because the player log may be appended next.
        java.util.List<CompoundTag> logs = new java.util.ArrayList<>(List.of(Notifications.log(os)));
        java.util.List<String> scopes = new java.util.ArrayList<>(List.of("c"));
        java.util.List<CompoundTag> extras = new java.util.ArrayList<>(List.of(new CompoundTag()));
        if (showsPlayerLog(os)) {
            logs.add(world.noticeLog(player.getUUID()));
            scopes.add("p");
            extras.add(new CompoundTag());
        }
        ListTag list = Notifications.merge(logs, scopes, extras);
        CompoundTag out = new CompoundTag();
        out.put("list", list);
        out.putInt("unread", Notifications.unread(list));
        reply("notif_list", out);
    }

    void read(CompoundTag in) {
        long id = in.getLong("id");
        // Scope "p" needs ownership; any other scope is treated as this computer's log.
        if (in.getString("scope").equals("p")) {
            if (showsPlayerLog(os())
                    && NotificationLog.markRead(OsWorldData.get(server).noticeLog(player.getUUID()), id))
                OsWorldData.get(server).noticesChanged();
        } else {
            CompoundTag os = os();
            // Notifications.log returns a copy, so the edited log must be put back and saved.
            CompoundTag log = Notifications.log(os);
            if (NotificationLog.markRead(log, id)) {
                Notifications.putLog(os, log);
                saveOs(os);
            }
        }
        list();
    }

    void all(boolean clear) {
        CompoundTag os = os();
        CompoundTag log = Notifications.log(os);
        if ((clear ? NotificationLog.clear(log) : NotificationLog.markAllRead(log)) > 0) {
            Notifications.putLog(os, log);
            saveOs(os);
        }
        if (showsPlayerLog(os)) {
            OsWorldData world = OsWorldData.get(server);
            CompoundTag mine = world.noticeLog(player.getUUID());
            if ((clear ? NotificationLog.clear(mine) : NotificationLog.markAllRead(mine)) > 0)
                world.noticesChanged();
        }
        // Replies with the refreshed list after either change.
        list();
    }
}
