/*
 * Declares the client-side settings as one NeoForge config spec. Every static field adds one entry
 * to the shared builder while the class initializes, and SPEC freezes those entries into the spec.
 * Static initializers run in source order, so the builder must be declared first and SPEC last; an
 * entry placed below SPEC would be left out.
 */
package com.ralberen.laptopmod;

import com.ralberen.laptopmod.os.Notifications;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Клиентские настройки: карточки уведомлений, оверлеи, анимации. */
public final class ClientConfig {

    /** Угол экрана, из которого выезжают карточки уведомлений. */
    public enum Corner {
        TOP_RIGHT,
        TOP_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    /**
     * Shared by every field below; each define call appends to it, so the order of the fields is
     * the order of the entries.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue HUD_NOTIFICATIONS = B
            .comment("Show a card in a corner of the screen when a notification arrives (the key \"Toggle HUD notifications\" flips this)")
            .define("hudNotifications", true);

    public static final ModConfigSpec.EnumValue<Corner> HUD_CORNER = B
            .comment("Corner the cards slide in from")
            .defineEnum("hudCorner", Corner.BOTTOM_RIGHT);

    public static final ModConfigSpec.IntValue HUD_SECONDS = B
            .comment("Seconds a card stays on the screen")
            .defineInRange("hudSeconds", 6, 1, 60);

    public static final ModConfigSpec.EnumValue<Notifications.Severity> HUD_MIN_SEVERITY = B
            .comment("Least important kind of notification that still shows a card (INFO shows all, CRITICAL only the worst)")
            .defineEnum("hudMinSeverity", Notifications.Severity.INFO);

    public static final ModConfigSpec.BooleanValue NOTIFICATION_SOUND = B
            .comment("A short sound when a card appears")
            .define("notificationSound", true);

    public static final ModConfigSpec.BooleanValue SHOW_OVERLAYS = B
            .comment("Draw the connection and range overlays (devices on a cable network, Wi-Fi rings and chunk border of a router, a modem's search cube) while holding the multimeter, a cable, a modem or a router")
            .define("showOverlays", true);

    public static final ModConfigSpec.BooleanValue ATM_ANIMATION = B
            .comment("Play the ATM animation (hands on the panel, card in, PIN, camera to the screen) before the ATM opens")
            .define("atmAnimation", true);

    /**
     * Built only after every entry above has been defined, which is why it sits below them.
     */
    public static final ModConfigSpec SPEC = B.build();

    private ClientConfig() {
    }
}
