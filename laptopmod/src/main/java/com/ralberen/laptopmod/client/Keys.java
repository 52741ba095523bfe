/*
 * Registers four client key mappings and checks them after every client tick. The open-laptop and
 * remote-access keys are sent to the server as a KeyPayload carrying a numeric code. The
 * notifications key opens the notice screen locally, and the HUD key flips the toast setting and
 * saves it. The tick handler also advances NoticeHud's clock before any early return, and logging
 * out empties both the toast state and the watch state.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.ClientConfig;
import com.ralberen.laptopmod.net.KeyPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "laptopmod", value = Dist.CLIENT)
public final class Keys {

    public static final String CATEGORY = "key.categories.laptopmod";

    public static final KeyMapping OPEN_LAPTOP = key("open_laptop");
    public static final KeyMapping REMOTE_ACCESS = key("remote_access");
    public static final KeyMapping NOTIFICATIONS = key("notifications");
    public static final KeyMapping TOGGLE_HUD = key("toggle_hud");

    private static KeyMapping key(String id) {
        // Each mapping uses the translation key "key.laptopmod.<id>" and counts only in the
        // in-game conflict context. It starts unbound (InputConstants.UNKNOWN), so a player has to
        // assign a key before it does anything.
        return new KeyMapping("key.laptopmod." + id, KeyConflictContext.IN_GAME,
                InputConstants.UNKNOWN, CATEGORY);
    }

    private Keys() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // This runs ahead of the player and screen check, so toasts keep ageing and expiring while
        // a screen is open or no player exists.
        NoticeHud.tick();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return;
        // Each pending click is consumed on its own, so two presses caught in one tick send two
        // packets.
        while (OPEN_LAPTOP.consumeClick()) {
            // The server tells these two keys apart only by the number: 0 is for opening, 1 is for
            // remote access.
            PacketDistributor.sendToServer(new KeyPayload(0));
        }
        while (REMOTE_ACCESS.consumeClick()) {
            PacketDistributor.sendToServer(new KeyPayload(1));
        }
        while (NOTIFICATIONS.consumeClick()) {
            mc.setScreen(new NoticeScreen());
        }
        while (TOGGLE_HUD.consumeClick()) {
            boolean on = !ClientConfig.HUD_NOTIFICATIONS.get();
            ClientConfig.HUD_NOTIFICATIONS.set(on);
            // The flipped value is saved straight away, so it persists rather than living only in
            // memory.
            ClientConfig.HUD_NOTIFICATIONS.save();
            // Switching toasts off also removes any cards already on screen.
            if (!on) NoticeHud.clear();
            // The true flag puts the on/off message on the action bar instead of in chat.
            mc.player.displayClientMessage(Component.translatable(
                    "message.laptopmod.hud." + (on ? "on" : "off")), true);
        }
    }

    /** Drops leftover toasts and watch state when leaving a world. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        NoticeHud.clear();
        WatchHud.clear();
    }
}
