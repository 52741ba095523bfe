/*
 * Datacenter monitor that requests dc_info when opened and again every 20 ticks. Each reply
 * replaces the whole info tag, and the controller list is read from that tag on each use. selected
 * is -1 for the list view or the index of a controller whose detail page is shown; canGoBack and
 * back let the OS back action return to the list. On a controller flagged "mine", the mode button
 * sends dc_mode with the controller's position and the opposite of its current mining flag.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.bank.Money;
import com.ralberen.laptopmod.client.os.OsApp;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * LaptopOS — datacenters. Lists the datacenter controllers and shows a detail
 * page for each: power, servers, racks, compute, cooling and income or mining.
 */
public class DatacenterApp extends OsApp {
    /**
     * Row height and row count of the list view, which together set its 96-pixel height.
     */
    private static final int ROW = 12;
    private static final int ROWS = 8;

    /**
     * Starts empty, so controllers() returns an empty list until the first reply arrives.
     */
    private CompoundTag info = new CompoundTag();
    /** Index into the controllers list; -1 is the list itself. */
    private int selected = -1;
    private int scroll;
    /**
     * Counts ticks between polls; it runs whatever page is shown.
     */
    private int timer;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.dc");
    }

    @Override
    public void opened() {
        request("dc_info");
    }

    @Override
    public boolean canGoBack() {
        // Also checks the range, because a newer reply can shrink the list below the stored index.
        return selected >= 0 && selected < controllers().size();
    }

    @Override
    public void back() {
        selected = -1;
    }

    @Override
    public void tick() {
        if (++timer >= 20) {
            timer = 0;
            request("dc_info");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (action.equals("dc_info"))
            info = data;
    }

    private ListTag controllers() {
        return info.getList("controllers", Tag.TAG_COMPOUND);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        ListTag list = controllers();
        // With no controllers, the hint is shown and selected is left as it is.
        if (list.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.dc.none"), x + w / 2, y + 30,
                    0xFF9AA0AA);
            wrap(g, Component.translatable("os.laptopmod.dc.hint"), x + 6, y + 44, w - 12, 0xFF9AA0AA, 4);
            return;
        }
        if (selected >= 0 && selected < list.size()) {
            renderOne(g, list.getCompound(selected), mx, my);
            return;
        }
        // Reached when the selection is -1 or has fallen out of range after the list shrank;
        // either way it resets to the list view.
        selected = -1;
        int top = y + 2;
        // Clamps scroll against the current list size, since the wheel handler only bounds it at
        // 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - ROWS)));
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= list.size())
                break;
            CompoundTag c = list.getCompound(i);
            int ry = top + r * ROW;
            boolean on = c.getBoolean("powered");
            // Alternating row tints; the last pixel of each row stays empty as a gap.
            g.fill(x, ry, x + w, ry + ROW - 1, i % 2 == 0 ? 0x30FFFFFF : 0x18FFFFFF);
            fit(g, shell.parse(c.getString("name")), x + 4, ry + 2, 120, on ? 0xFFE6E6E6 : 0xFF9AA0AA);
            text(g, Component.translatable("os.laptopmod.dc.row", c.getInt("running"), c.getInt("servers")),
                    x + 128, ry + 2, on ? GOOD : 0xFF9AA0AA);
            // Income is shown only for controllers reported as online.
            if (c.getBoolean("online"))
                small(g, Component.translatable("os.laptopmod.dc.row_income", Money.format(c.getLong("income"))),
                        x + w - 70, ry + 3, ACCENT, 0.8f);
            // clicked takes the index after "open:" as the controller whose detail page to show.
            area("open:" + i, x, ry, w, ROW - 1);
        }
        scrollBar(g, x + w - 3, top, ROW * ROWS, scroll, ROWS, list.size());
    }

    /** One label/value pair of the detail page — fixed rows, written plainly. */
    private void line(GuiGraphics g, int row, String k, Component v, int color) {
        // Detail rows are 11 pixels apart, starting 28 pixels below the top; the callers leave row
        // 5 for the cooling bar.
        int ly = y + 28 + row * 11;
        text(g, Component.translatable("os.laptopmod.dc." + k), x + 6, ly, 0xFF9AA0AA);
        fit(g, v, x + 96, ly, w - 100, color);
    }

    private void renderOne(GuiGraphics g, CompoundTag c, int mx, int my) {
        button(g, "back", x, y, 40, 11, Component.translatable("os.laptopmod.dc.back"), mx, my);
        boolean on = c.getBoolean("powered");
        fit(g, shell.parse(c.getString("name")), x + 46, y + 1, w - 50, on ? 0xFFE6E6E6 : 0xFF9AA0AA);

        line(g, 0, "state", Component.translatable(on ? "os.laptopmod.dc.powered" : "os.laptopmod.dc.unpowered"),
                on ? GOOD : BAD);
        line(g, 1, "servers",
                Component.translatable("os.laptopmod.dc.run_of", c.getInt("running"), c.getInt("servers")), 0xFFE6E6E6);
        // Fewer racks than running servers is shown as a warning.
        line(g, 2, "racks", Component.literal(String.valueOf(c.getInt("racks"))),
                c.getInt("racks") >= c.getInt("running") ? 0xFFE6E6E6 : WARN);
        line(g, 3, "compute",
                Component.translatable("os.laptopmod.dc.compute_units", c.getLong("compute")), 0xFFE6E6E6);

        int pool = c.getInt("coolPool");
        int used = c.getInt("coolUsed");
        line(g, 4, "cooling",
                Component.translatable("os.laptopmod.dc.cool_of", used, pool, c.getInt("coolers")),
                used > pool ? BAD : 0xFFE6E6E6);
        // The bar shows used / pool, so 30 of 40 fills 0.75 of it; a pool of 0 or less draws it
        // empty instead of dividing by zero.
        bar(g, x + 96, y + 28 + 5 * 11, w - 102, 6, pool <= 0 ? 0f : (float) used / pool,
                used > pool ? BAD : ACCENT);
        int eff = c.getInt("coolEff");
        small(g, Component.translatable("os.laptopmod.dc.aisle", eff), x + 96, y + 28 + 5 * 11 + 7,
                eff >= 100 ? GOOD : eff >= 75 ? 0xFFE6E6E6 : WARN, 0.8f);

        boolean online = c.getBoolean("online");
        boolean mining = c.getBoolean("mining");
        // Mining shows the hashrate while online; hosting shows the daily income.
        if (mining)
            line(g, 6, "mining",
                    online ? Component.literal(c.getLong("hash") + " H/s")
                            : Component.translatable("os.laptopmod.dc.offline_mining"),
                    online ? GOOD : WARN);
        else
            line(g, 6, "income",
                    online ? Component.translatable("os.laptopmod.dc.per_day", Money.format(c.getLong("income")))
                            : Component.translatable("os.laptopmod.dc.offline"),
                    online ? GOOD : WARN);
        // The mode switch is offered only when the reply marks the controller "mine".
        if (c.getBoolean("mine"))
            button(g, "mode", x + w - 82, y + h - 12, 82, 11,
                    Component.translatable(mining ? "os.laptopmod.dc.to_hosting" : "os.laptopmod.dc.to_mining"),
                    mx, my);
        if (!c.getString("owner").isEmpty())
            line(g, 7, "owner", Component.literal(c.getString("owner")), 0xFF9AA0AA);
        // The position arrives as a packed long and is unpacked with BlockPos.of for display.
        BlockPos p = BlockPos.of(c.getLong("pos"));
        small(g, Component.literal(p.getX() + " " + p.getY() + " " + p.getZ()),
                x + 6, y + h - 9, 0xFF9AA0AA, 0.7f);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.equals("back")) {
            selected = -1;
        } else if (id.equals("mode") && selected >= 0 && selected < controllers().size()) {
            CompoundTag c = controllers().getCompound(selected);
            CompoundTag data = new CompoundTag();
            data.putLong("pos", c.getLong("pos"));
            // Asks for the mode opposite to the current one; the change appears only after a later
            // dc_info reply.
            data.putBoolean("mine", !c.getBoolean("mining"));
            request("dc_mode", data);
        } else if (id.startsWith("open:")) {
            selected = Integer.parseInt(id.substring(5));
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // The detail page does not scroll, so the wheel is passed on there.
        if (selected >= 0)
            return false;
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
