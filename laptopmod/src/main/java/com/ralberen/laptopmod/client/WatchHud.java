/*
 * Keeps a static last message and counter, fed by note and reset by clear, and render draws them
 * in a small top-left panel under the in-game clock and day. render returns early unless a player
 * and level exist, the GUI is shown, the debug screen is off and a WATCH-kind HandheldItem sits in
 * a hotbar slot or the offhand. The panel is 22 pixels tall, or 33 when a message is stored, to
 * fit that message's first wrapped line.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.gadget.HandheldItem;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * While a watch is in the hotbar or offhand, the HUD shows the time, the day, a count
 * of received messages and the first line of the latest one.
 */
public final class WatchHud {
    private static Component last;
    private static int received;

    private WatchHud() {}

    /** Records a received message for display. */
    public static void note(Component text) {
        last = text;
        // Every call counts, repeats of the same text included; only clear brings it back to zero.
        received++;
    }

    public static void clear() {
        last = null;
        received = 0;
    }

    static boolean wearing(Inventory inv) {
        // Slots 0 to 8 of the main inventory are the hotbar.
        for (int i = 0; i < 9; i++) {
            if (isWatch(inv.items.get(i))) return true;
        }
        return isWatch(inv.offhand.get(0));
    }

    private static boolean isWatch(ItemStack s) {
        return s.getItem() instanceof HandheldItem h
                && h.kind == HandheldItem.Kind.WATCH;
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        if (mc.getDebugOverlay().showDebugScreen()) return;
        if (!wearing(mc.player.getInventory())) return;

        Font font = mc.font;
        long t = mc.level.getDayTime();
        // Each 1000 ticks is one hour: t = 0 gives 6000 * 60 / 1000 = 360 minutes, shown as 06:00,
        // and t = 18000 wraps to 0, shown as 00:00.
        int minute = (int) (((t + 6000) % 24000) * 60 / 1000); // day time 0 is 06:00
        String time = String.format("%02d:%02d", (minute / 60) % 24, minute % 60);
        // The day number starts at 1 and advances at the displayed midnight, not at tick 0: t =
        // 18000 gives 24000 / 24000 + 1 = 2.
        Component day = Component.translatable("gui.laptopmod.watch.day", (t + 6000) / 24000 + 1);

        int w = 110, x = 4, y = 4;
        int h = last == null ? 22 : 33;
        g.fill(x, y, x + w, y + h, 0xB0101218);
        g.fill(x, y, x + 2, y + h, 0xFF4A9AE0);
        g.drawString(font, time, x + 6, y + 3, 0xFFFFFFFF, false);
        // The day text starts six pixels after the measured width of the time string.
        g.drawString(font, day, x + 12 + font.width(time), y + 3, 0xFF9AA0AA, false);
        g.drawString(font, Component.translatable("gui.laptopmod.watch.count", received),
                x + 6, y + 12, 0xFF9AA0AA, false);
        if (last != null) {
            // The message is wrapped to the panel width minus 10 pixels, 100 pixels, and only the
            // first line is drawn.
            List<FormattedCharSequence> lines = font.split(last, w - 10);
            if (!lines.isEmpty()) {
                g.drawString(font, lines.get(0), x + 6, y + 22, 0xFFE6E6E6, false);
            }
        }
    }
}
