package com.ralberen.laptopmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Client half of the notice system: banner + open screen handling. */
public final class ClientNotices {

    /**
     * New arrival: refresh an open laptop or Notices screen, otherwise pop a
     * banner.
     */
    public static void arrived(String app, Component title,
                               int severity) {
        Minecraft mc = Minecraft.getInstance();
        // An open laptop or Notices screen refreshes itself instead of showing a banner; the
        // watch still counts the notice, as NoticeHud.add does for the others.
        if (mc.screen instanceof LaptopScreen ls) {
            WatchHud.note(title);
            ls.noticesChanged();
            return;
        }
        if (mc.screen instanceof NoticeScreen ns) {
            WatchHud.note(title);
            ns.refresh();
            return;
        }
        NoticeHud.add(app, title, severity);
    }

    /** Opened listing from {@link NoticeScreen}'s request. */
    public static void list(String kind, CompoundTag data) {
        // Dropped unless the Notices screen is still open when the reply arrives. Kinds other than
        // "list" are ignored.
        if (kind.equals("list")
                && Minecraft.getInstance().screen instanceof NoticeScreen ns) {
            ns.received(data);
        }
    }

    private ClientNotices() {
    }
}
