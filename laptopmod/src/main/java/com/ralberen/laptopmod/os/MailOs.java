/*
 * Serves the mail endpoints of the laptop OS: listing the stored file items that can be attached,
 * listing the player's mailbox, taking an attachment into the files, and sending mail to a player
 * who is online or found in the server's profile cache. Each endpoint works on the shared context
 * it inherits (menu, server, player, level) and answers through reply or message, tagged with its
 * endpoint name. Mailboxes live in OsWorldData. A successful take finishes by calling mailList, so
 * the client's list shows the attachment as taken.
 */
package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.security.SecurityData;
import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** Mailbox endpoints of the OS. */
final class MailOs extends OsContext {
    /**
     * Upper bound on the attached item count per mail; a request for 100 is clamped to 64.
     */
    static final int MAX_ATTACH = 64;

    MailOs(OsContext from) { super(from); }

    void mailFiles() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        for (ItemStack s : menu.fileTypes()) {
            // Stops at 60 entries, so any further file types are left out of the reply.
            if (list.size() >= 60) break;
            CompoundTag t = new CompoundTag();
            t.put("item", itemTag(s, registries()));
            t.putInt("count", s.getCount());
            list.add(t);
        }
        out.put("files", list);
        reply("mail_files", out);
    }

    void mailTake(CompoundTag in) {
        OsWorldData data = OsWorldData.get(server);
        CompoundTag mail = data.mailById(player.getUUID(), in.getLong("id"));
        // Returns with no reply when this player's mailbox has no mail with that id, or when
        // untakenAttachment rejects it.
        if (mail == null || !OsWorldData.untakenAttachment(mail)) return;
        ItemStack item = readItem(mail.getCompound("item"));
        int count = mail.getInt("count");
        if (item.isEmpty() || count <= 0) return;
        // Either lack of free space or a failed edit gives no_room; the taken flag is set only
        // after the files accept the items, so a failure leaves the mail unchanged.
        if (count > freeSpace()
            || !menu.editFiles(files -> change(files, item, count))) {
            message("mail_take", false,
                Component.translatable("os.laptopmod.mail.no_room", count));
            return;
        }
        mail.putBoolean("taken", true);
        // Marks the world data as changed so the taken flag is saved.
        data.setDirty();
        message("mail_take", true,
            Component.translatable("os.laptopmod.mail.taken", count, item.getHoverName()));
        mailList();
    }

    void mailList() {
        CompoundTag out = new CompoundTag();
        ListTag list = new ListTag();
        // Copies each stored tag so the reply never shares tags with the saved mailbox.
        for (CompoundTag m : OsWorldData.get(server).mailbox(player.getUUID())) list.add(m.copy());
        out.put("mail", list);
        reply("mail_list", out);
    }

    void mailSend(CompoundTag in) {
        if (!requireOnline("mail_send")) return;
        String to = in.getString("to").trim();
        String subject = clip(in.getString("subject"), 64);
        String body = clip(in.getString("body"), 2000);
        // Since && binds tighter than ||, this rejects an empty recipient, or a subject and body
        // that are both blank.
        if (to.isEmpty() || subject.isBlank() && body.isBlank()) {
            message("mail_send", false, Component.translatable("os.laptopmod.mail.empty"));
            return;
        }
        // Online players are matched first; otherwise the profile cache resolves offline players,
        // and its spelling of the name replaces the typed one.
        ServerPlayer online = server.getPlayerList().getPlayerByName(to);
        UUID target = online != null ? online.getUUID() : null;
        String targetName = online != null ? online.getGameProfile().getName() : to;
        if (target == null && server.getProfileCache() != null) {
            Optional<GameProfile> profile = server.getProfileCache().get(to);
            if (profile.isPresent()) {
                target = profile.get().getId();
                targetName = profile.get().getName();
            }
        }
        if (target == null) {
            message("mail_send", false, Component.translatable("os.laptopmod.mail.unknown", to));
            return;
        }
        ItemStack attach = ItemStack.EMPTY;
        int count = 0;
        if (in.contains("attach")) {
            attach = readItem(in.getCompound("attach"));
            // Count is capped at MAX_ATTACH; a zero or negative count, or an empty item, drops the
            // attachment and the mail is sent without one.
            count = Math.min(MAX_ATTACH, in.getInt("count"));
            if (attach.isEmpty() || count <= 0) {
                attach = ItemStack.EMPTY;
            } else {
                if (SecurityData.filesLocked(menu.computerStack())) {
                    message("mail_send", false,
                        Component.translatable("os.laptopmod.mail.files_locked"));
                    return;
                }
                // Checks the stored amount before removing anything; a failed edit below is also
                // reported as not_enough.
                if (countIn(menu.fileTypes(), attach) < count) {
                    message("mail_send", false,
                        Component.translatable("os.laptopmod.mail.not_enough"));
                    return;
                }
                // Effectively final copies so the lambda can capture them.
                ItemStack attached = attach;
                int amount = count;
                if (!menu.editFiles(files -> change(files, attached, -amount))) {
                    message("mail_send", false,
                        Component.translatable("os.laptopmod.mail.not_enough"));
                    return;
                }
            }
        }
        CompoundTag mail = new CompoundTag();
        if (!attach.isEmpty()) {
            mail.put("item", itemTag(attach, registries()));
            mail.putInt("count", count);
        }
        mail.putUUID("from", player.getUUID());
        mail.putString("fromName", player.getGameProfile().getName());
        mail.putString("toName", targetName);
        mail.putString("subject", subject);
        mail.putString("body", body);
        // In-game day number and tick within that day
        mail.putLong("day", level.getDayTime() / 24000L);
        mail.putLong("time", level.getDayTime() % 24000L);
        // Flags the mail when the sender has a webcam card installed.
        mail.putBoolean("face", OsData.hasCard(menu.cards(), ExpansionItem.Card.WEBCAM));
        OsWorldData.get(server).deliver(target, mail);
        Notifications.post(server, target, "mail",
            Component.translatable("os.laptopmod.notify.mail", player.getGameProfile().getName(),
                subject.isBlank() ? "-" : subject),
            Notifications.Severity.INFO);
        // The notification is posted whether or not the recipient is online; the chat line and
        // sound go only to an online recipient.
        ServerPlayer recipient = server.getPlayerList().getPlayer(target);
        if (recipient != null) {
            recipient.sendSystemMessage(Component.translatable("message.laptopmod.mail.new",
                player.getGameProfile().getName(), subject));
            recipient.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 1.8F);
        }
        message("mail_send", true, Component.translatable("os.laptopmod.mail.sent", targetName));
    }
}
