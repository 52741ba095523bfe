/*
 * Lists redstone controllers reported by the server, asking with redstone_list on open and again
 * every 40 ticks, and replaces the list with each answer. Each row shows a lamp, name, coordinates
 * and a switch. Clicking a switch, or All on / All off, sends redstone_set with the controller's
 * position and new state, and also updates the local tag so the row changes before the next
 * refresh. Six rows are visible and the wheel scrolls them.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Remote control for nearby redstone controllers. */
public class RedstoneApp extends OsApp {
    private static final int ROW = 14;
    private static final int ROWS = 6;

    private final List<CompoundTag> controllers = new ArrayList<>();
    private int scroll;
    private int ticks;
    /**
     * Set by the first answer, so the "none" message is not shown while the first request is
     * pending.
     */
    private boolean loaded;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.redstone");
    }

    @Override
    public void opened() {
        request("redstone_list");
    }

    @Override
    public void tick() {
        // Asks for the list again every 40 ticks; each answer overwrites the local states,
        // including those already written by set.
        if (++ticks >= 40) {
            ticks = 0;
            request("redstone_list");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (!action.equals("redstone_list")) return;
        loaded = true;
        controllers.clear();
        for (Tag t : data.getList("controllers", Tag.TAG_COMPOUND)) controllers.add((CompoundTag) t);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        button(g, "all_on", x, y, 54, 12, Component.translatable("os.laptopmod.redstone.all_on"), mx, my, !controllers.isEmpty());
        button(g, "all_off", x + 56, y, 54, 12, Component.translatable("os.laptopmod.redstone.all_off"), mx, my, !controllers.isEmpty());
        small(g, Component.translatable("os.laptopmod.redstone.range"), x + 114, y + 3, 0xFF9AA0AA, 0.7f);
        int ly = y + 15;
        g.fill(x, ly, x + w, ly + ROWS * ROW, 0xC0101218);
        if (loaded && controllers.isEmpty())
            wrap(g, Component.translatable("os.laptopmod.redstone.none"), x + 6, ly + 20, w - 12, 0xFF9AA0AA, 5);

        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= controllers.size()) break;
            CompoundTag c = controllers.get(i);
            int ry = ly + r * ROW;
            boolean on = c.getBoolean("on");
            g.fill(x + 3, ry + 4, x + 9, ry + 10, on ? 0xFFFF3030 : 0xFF501010); // lamp
            fit(g, Component.literal(c.getString("name")), x + 14, ry + 3, 110, 0xFFE6E6E6);
            // The position arrives packed in a long and is unpacked by BlockPos.of.
            BlockPos p = BlockPos.of(c.getLong("pos"));
            small(g, Component.literal(p.getX() + " " + p.getY() + " " + p.getZ()), x + 128, ry + 4, 0xFF9AA0AA, 0.7f);
            int tx = x + w - 40;
            boolean over = inside(mx, my, tx, ry + 2, 30, 10);
            g.fill(tx, ry + 2, tx + 30, ry + 12, on ? 0xFF2F9E4F : 0xFF3A3E4A);
            // The knob sits on the right half when on and on the left when off, and turns white
            // under the mouse.
            g.fill(on ? tx + 16 : tx + 1, ry + 3, on ? tx + 29 : tx + 14, ry + 11,
                    over ? 0xFFFFFFFF : 0xFFD0D4DC);
            area("toggle:" + i, tx, ry + 2, 30, 10);
        }
        scrollBar(g, x + w - 3, ly, ROWS * ROW, scroll, ROWS, controllers.size());
    }

    /**
     * Sends the new state for one controller by position and writes it into the local tag at once.
     */
    private void set(CompoundTag c, boolean on) {
        CompoundTag t = new CompoundTag();
        t.putLong("pos", c.getLong("pos"));
        t.putBoolean("on", on);
        c.putBoolean("on", on);
        request("redstone_set", t);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.equals("all_on") || id.equals("all_off")) {
            for (CompoundTag c : controllers) set(c, id.equals("all_on"));
            return;
        }
        if (id.startsWith("toggle:")) {
            int i = Integer.parseInt(id.substring(7));
            // The index is checked against the current size because a refresh may have shortened
            // the list since the row was drawn.
            if (i < controllers.size()) set(controllers.get(i), !controllers.get(i).getBoolean("on"));
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Clamps to 0..size-6: with 8 controllers scroll stays within 0..2, and a positive delta
        // moves the view one row up.
        scroll = Math.max(0, Math.min(Math.max(0, controllers.size() - ROWS), scroll - (int) Math.signum(delta)));
        return true;
    }
}
