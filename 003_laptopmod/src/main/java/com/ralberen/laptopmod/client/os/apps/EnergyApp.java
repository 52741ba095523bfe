/*
 * Shows the energy figures the server sends for "energy". opened requests them once, tick repeats
 * the request every 40 ticks, and onData keeps the latest reply in stats. render shows a loading
 * message until the first reply, and a notice when the reply's "found" flag is false. Otherwise
 * the left column shows bank fill, production, consumption, computer and charger counts, a net
 * balance and ups. The right column lists solar and each generator type whose count is above zero.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.item.LaptopStorage;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Energy terminal: storage, production and consumption figures plus the
 *  list of producers. */
public class EnergyApp extends OsApp {
    private CompoundTag stats;
    /**
     * Counts the ticks since the last periodic request.
     */
    private int ticks;

    @Override public Component title() { return Component.translatable("os.laptopmod.app.energy"); }

    @Override public void opened() { request("energy"); }

    @Override public void tick() {
        if (++ticks >= 40) { ticks = 0; request("energy"); }
    }

    @Override public void onData(String action, CompoundTag data) {
        if (action.equals("energy")) stats = data;
    }

    /**
     * Groups digits with commas whatever the player's locale is, e.g. 1234567 becomes "1,234,567".
     */
    private static String n(long v) { return String.format(Locale.ROOT, "%,d", v); }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // stats stays null until the first reply arrives.
        if (stats == null) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.loading"), x + w / 2, y + 40, 0xFF9AA0AA);
            return;
        }
        if (!stats.getBoolean("found")) {
            wrap(g, Component.translatable("os.laptopmod.energy.none"), x + 8, y + 30, w - 16, 0xFF9AA0AA, 5);
            return;
        }
        long stored = stats.getLong("stored");
        long cap = stats.getLong("capacity");
        long made = stats.getLong("made");
        long peak = stats.getLong("peak");
        long used = stats.getLong("watts");
        int rate = stats.getInt("chargeRate");
        int pct = LaptopStorage.percent(stored, cap);

        // Left: bank state.
        fit(g, Component.translatable("gui.laptopmod.terminal.stored", pct, n(stored), n(cap)), x, y, w, 0xFFE6E6E6);
        // The bar colour steps at 15% and 40% fill, with the lowest band covering 15 or less.
        bar(g, x, y + 10, 140, 5, pct / 100f, pct <= 15 ? 0xFFFF7070 : pct <= 40 ? 0xFFF0C040 : 0xFF55DD77);
        fit(g, Component.translatable("gui.laptopmod.terminal.produced", n(made)), x, y + 20, 140, 0xFFE6E6E6);
        // A peak of zero or less would make the ratio divide by zero, so the bar is drawn empty
        // instead.
        bar(g, x, y + 30, 140, 5, peak <= 0 ? 0f : (float) made / peak, 0xFFF0C040);
        fit(g, Component.translatable("gui.laptopmod.terminal.used", n(used), n(rate)), x, y + 40, 140, 0xFFE6E6E6);
        fit(g, Component.translatable("gui.laptopmod.terminal.computers",
                stats.getInt("running"), stats.getInt("computers"),
                stats.getInt("charging"), stats.getInt("chargers")), x, y + 50, 140, 0xFF9AA0AA);
        // Worked example: made 100, chargeRate 30 and watts 400 give 100 - 30 - 20 = 50.
        long net = made - rate - used / 20;
        // Only values of zero or more get a "+" prefix; negatives already carry a minus sign from
        // the formatter.
        fit(g, Component.translatable("gui.laptopmod.terminal.balance", (net >= 0 ? "+" : "") + n(net)),
                x, y + 62, 140, net >= 0 ? 0xFF55DD77 : 0xFFFF7070);
        fit(g, Component.translatable("gui.laptopmod.terminal.ups", stats.getInt("ups")), x, y + 74, 140, 0xFF9AA0AA);

        // Right: producers.
        int px = x + 148;
        g.fill(px - 3, y - 1, x + w, y + h, 0xC0101218);
        text(g, Component.translatable("os.laptopmod.energy.producers"), px, y, 0xFFE6E6E6);
        int ry = y + 11;
        int solar = stats.getInt("solar");
        if (solar > 0) {
            fit(g, Component.translatable("os.laptopmod.energy.line", solar,
                    Component.translatable("os.laptopmod.energy.solar"), n(stats.getLong("solarMade"))),
                    px, ry, w - 150, 0xFF9AA0AA);
            ry += 9;
        }
        // Both arrays are indexed by GeneratorBlock.Type ordinal.
        int[] byId = stats.getIntArray("byType");
        long[] madeByType = stats.getLongArray("madeByType");
        for (GeneratorBlock.Type type : GeneratorBlock.Type.values()) {
            int idx = type.ordinal();
            // Types past the end of the count array, or with a count of zero, are skipped, so an
            // array shorter than the enum is tolerated.
            if (idx >= byId.length || byId[idx] <= 0) continue;
            fit(g, Component.translatable("os.laptopmod.energy.line", byId[idx],
                    Component.translatable("block.laptopmod." + type.id + "_generator"),
                    n(idx < madeByType.length ? madeByType[idx] : 0)), px, ry, w - 150, 0xFF9AA0AA);
            ry += 9;
        }
        // ry stays at its start only when no solar or generator line was drawn.
        if (ry == y + 11) {
            wrap(g, Component.translatable("os.laptopmod.energy.no_producers"), px, ry, w - 150, 0xFF9AA0AA, 4);
        }
    }
}
