/*
 * Shows an energy report that the server sends back for the "energy" action. It asks once when the
 * app opens and again every 40 ticks, and each reply replaces the stored tag. Rendering reads
 * everything from that tag. It shows a loading line until the first reply, a notice when the reply
 * says nothing was found, and otherwise stored, produced and used figures, a net balance and a
 * per-producer list.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.block.GeneratorBlock;
import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.item.LaptopStorage;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Handheld energy readout. The stats are requested from the server when the
 * app opens and again every 40 ticks.
 */
public class EnergyApp extends OsApp {

    /**
     * The tag stays null until the first "energy" reply arrives, and render treats null as still
     * loading.
     */
    private CompoundTag stats;
    /**
     * Counts ticks since the last request; pre-incrementing it makes every 40th call send a new
     * request.
     */
    private int ticks;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.energy");
    }

    @Override
    public void opened() {
        request("energy");
    }

    @Override
    public void tick() {
        if (++ticks >= 40) {
            ticks = 0;
            request("energy");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        // Replies for any other action are ignored.
        if (action.equals("energy")) stats = data;
    }

    private static String n(long v) {
        // Groups thousands with commas under Locale.ROOT whatever the player's locale, so 1234567
        // becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", v);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (stats == null) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.loading"),
                    x + w / 2, y + 40, 0xFF9AA0AA);
            return;
        }
        // A reply without found set to true shows only the notice.
        if (!stats.getBoolean("found")) {
            wrap(g, Component.translatable("os.laptopmod.energy.none"),
                    x + 8, y + 30, w - 16, 0xFF9AA0AA, 5);
            return;
        }
        long stored = stats.getLong("stored"), cap = stats.getLong("capacity");
        long made = stats.getLong("made"), peak = stats.getLong("peak");
        long watts = stats.getLong("watts"); int chargeRate = stats.getInt("chargeRate");
        int pct = LaptopStorage.percent(stored, cap);

        fit(g, Component.translatable("gui.laptopmod.terminal.stored", pct, n(stored), n(cap)),
                x, y, w, 0xFFE6E6E6);
        // The bar is BAD at 15% or less, WARN from 16% to 40%, and GOOD above that; for example,
        // 30% is drawn in WARN.
        bar(g, x, y + 10, 140, 5, pct / 100f, pct <= 15 ? BAD : pct <= 40 ? WARN : GOOD);

        fit(g, Component.translatable("gui.laptopmod.terminal.produced", n(made)),
                x, y + 20, 140, 0xFFE6E6E6);
        // Production is drawn relative to the peak, so made 50 against peak 200 fills a quarter of
        // the bar. A peak of zero or less gives an empty bar and avoids dividing by zero.
        bar(g, x, y + 30, 140, 5, peak <= 0 ? 0f : (float) made / peak, WARN);

        fit(g, Component.translatable("gui.laptopmod.terminal.used", n(watts), n(chargeRate)),
                x, y + 40, 140, 0xFFE6E6E6);
        fit(g, Component.translatable("gui.laptopmod.terminal.computers",
                        stats.getInt("running"), stats.getInt("computers"),
                        stats.getInt("charging"), stats.getInt("chargers")),
                x, y + 50, 140, 0xFF9AA0AA);
        // The watts figure is divided by 20 with truncating long division. For example, made 100,
        // chargeRate 30 and watts 450 give 100 - 30 - 22 = 48.
        long net = made - chargeRate - watts / 20L;
        // Non-negative values get an explicit "+" while negatives keep the minus sign from
        // formatting, so zero shows as "+0" in GOOD.
        fit(g, Component.translatable("gui.laptopmod.terminal.balance",
                        (net >= 0 ? "+" : "") + n(net)),
                x, y + 62, 140, net >= 0 ? GOOD : BAD);
        fit(g, Component.translatable("gui.laptopmod.terminal.ups", stats.getInt("ups")),
                x, y + 74, 140, 0xFF9AA0AA);

        int rx = x + 148;
        g.fill(rx - 3, y - 1, x + w, y + h, 0xC0101218);
        text(g, Component.translatable("os.laptopmod.energy.producers"), rx, y, 0xFFE6E6E6);
        // Each producer line drawn moves ry down 9 pixels.
        int ry = y + 11;
        if (stats.getInt("solar") > 0) {
            fit(g, Component.translatable("os.laptopmod.energy.line",
                    stats.getInt("solar"),
                    Component.translatable("os.laptopmod.energy.solar"),
                    n(stats.getLong("solarMade"))), rx, ry, w - 150, 0xFF9AA0AA);
            ry += 9;
        }
        // Both arrays are indexed by generator type ordinal. The length checks skip types beyond
        // byType's end and show 0 made when madeByType is shorter.
        int[] byType = stats.getIntArray("byType");
        long[] madeByType = stats.getLongArray("madeByType");
        for (var t : GeneratorBlock.Type.values()) {
            int i = t.ordinal();
            if (i < byType.length && byType[i] > 0) {
                fit(g, Component.translatable("os.laptopmod.energy.line",
                        byType[i], Component.translatable("block.laptopmod." + t.id + "_generator"),
                        n(i < madeByType.length ? madeByType[i] : 0)),
                        rx, ry, w - 150, 0xFF9AA0AA);
                ry += 9;
            }
        }
        // If ry never moved, no producer line was drawn, so the empty message takes the list's
        // place.
        if (ry == y + 11) wrap(g, Component.translatable("os.laptopmod.energy.no_producers"),
                rx, ry, w - 150, 0xFF9AA0AA, 4);
    }
}
