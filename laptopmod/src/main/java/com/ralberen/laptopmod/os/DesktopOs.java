/*
 * Handles the desktop shell's requests against the machine's saved OS tag. init makes sure the
 * machine has an id, then sends a single "init" reply. That reply carries identity, best scores,
 * theme, settings, installed apps, layout, network link, unread count and server count. The
 * password, settings, layout and score handlers each read os(), change it and call saveOs so the
 * change persists. Results go back through reply or message. The server pool is reported as empty
 * for an unplaced machine or for a server itself.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.security.EncryptionKeyItem;
import com.ralberen.laptopmod.security.SecurityData;
import com.ralberen.laptopmod.security.SecurityOs;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** The desktop shell: machine identity, passwords, settings, layout, game scores and the server pool. */
final class DesktopOs extends OsContext {
    DesktopOs(OsContext c) { super(c); }

    void init() {                                                   // once the shell has loaded
        CompoundTag tag = os();
        // The tag is saved only when ensureId reports that it changed it, so the id read just
        // below stays the same on later inits.
        if (OsData.ensureId(tag)) saveOs(tag);
        CompoundTag reply = new CompoundTag();
        reply.putUUID("uid", OsData.id(tag));
        reply.put("best", OsData.bestScores(tag));
        reply.put("theme", ExtraOs.themeOf(tag));
        reply.putInt("wallpaper", OsData.wallpaper(tag));
        reply.putBoolean("lidSleep", OsData.lidSleep(tag));
        reply.putBoolean("autoSort", OsData.autoSort(tag));
        reply.putString("ownerName", OsData.ownerName(tag));
        // With no owner the key is left out rather than written empty, so the client has to check
        // for it.
        if (OsData.owner(tag) != null) reply.putUUID("owner", OsData.owner(tag));
        reply.putBoolean("webcam", OsData.hasCard(menu.cards(), ExpansionItem.Card.WEBCAM));
        reply.putInt("unread", OsWorldData.get(server).unread(player.getUUID()));
        reply.put("net", menu.link().toTag());
        reply.putBoolean("store", AppCatalog.usesStore(menu.kind()));
        reply.putInt("servers", networkServers());
        ListTag apps = new ListTag();
        for (String a : AppCatalog.installed(tag)) apps.add(StringTag.valueOf(a));
        reply.put("apps", apps);
        reply.put("layout", OsData.layout(tag));
        reply("init", reply);
    }

    // ---- password (+ encryption key bypass) ----------------------------------------------
    void unlock(CompoundTag in) {
        CompoundTag tag = os();
        boolean ok = OsData.checkPassword(tag, in.getString("password"));
        // A wrong password still unlocks when the player carries the encryption key whose id
        // matches the drive's key id.
        if (!ok && EncryptionKeyItem.carries(player,
                SecurityData.keyId(tag))) ok = true;   // the drive's key
        // Both successes and failures are logged, and the log entry is stored by the save that
        // follows.
        SecurityOs.logUnlock(tag, level, ok, player.getGameProfile().getName());
        saveOs(tag);
        if (ok) menu.setUnlocked(true);
        else level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.PLAYERS, 0.6F, 0.6F);
        message("unlock", ok, Component.translatable(ok
                ? "os.laptopmod.unlocked" : "os.laptopmod.wrong_password"));
    }

    void password(CompoundTag in) {
        CompoundTag tag = os();
        // With no password set, "old" is not checked, so whoever has the menu open can set the
        // first one.
        if (OsData.hasPassword(tag) && !OsData.checkPassword(tag, in.getString("old"))) {
            message("password", false, Component.translatable("os.laptopmod.wrong_password"));
            return;
        }
        String next = in.getString("new");
        // Caps the password at 32 characters: a 40-character entry keeps only its first 32.
        if (next.length() > 32) next = next.substring(0, 32);
        OsData.setPassword(tag, next);
        if (next.isEmpty()) SecurityData.setEncrypted(tag, false);   // removing the password strips the encryption too
        saveOs(tag);
        // The player who just changed or set the password is left unlocked.
        menu.setUnlocked(true);
        message("password", true, Component.translatable(
                next.isEmpty() ? "os.laptopmod.password_removed" : "os.laptopmod.password_set"));
    }

    // ---- settings ----------------------------------------------------------------------
    void settings(CompoundTag in) {
        CompoundTag tag = os();
        // floorMod keeps the wallpaper index in 0..5 even for negative input: -1 becomes 5 and 7
        // becomes 1.
        if (in.contains("wallpaper")) tag.putInt("wallpaper", Math.floorMod(in.getInt("wallpaper"), 6));
        if (in.contains("lidSleep"))  tag.putBoolean("lidSleep", in.getBoolean("lidSleep"));
        saveOs(tag);                                    // wallpaper and lid policy live here
    }

    void layout(CompoundTag in) {
        CompoundTag tag = os();
        OsData.setLayout(tag, in);
        saveOs(tag);
    }

    void gameScore(CompoundTag in) {                    // saved only when it is a new best
        CompoundTag tag = os();
        if (OsData.recordScore(tag, in.getString("game"), in.getInt("score"))) saveOs(tag);
    }

    // ---- server pool -------------------------------------------------------------------
    int networkServers() {
        // Zero also makes serversOpen refuse, so unplaced machines and servers never open the pool
        // screen.
        return menu.placedPos() == null || menu.kind() == ComputerKind.SERVER ? 0
                : ServerPoolMenu.serversFor(level, menu.placedPos()).size();
    }

    void serversOpen() {
        if (networkServers() <= 0) {
            message("servers_open", false, Component.translatable("os.laptopmod.servers.none"));
            return;
        }
        ServerPoolMenu.open(player, menu.placedPos(), true);
    }
}
