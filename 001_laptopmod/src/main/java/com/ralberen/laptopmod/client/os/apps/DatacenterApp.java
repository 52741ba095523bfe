/*
 * Shows the datacenter controllers from the latest "dc_info" reply, which is requested on opening
 * and again every 20 ticks, as a paged list or as the detail page of one controller. render picks
 * between the empty-state hint, the detail page and the list. Clicking a list row sets selected,
 * "back" clears it, and "mode" sends a "dc_mode" request that flips mining for the selected
 * controller's position. selected is an index into the list from the last reply, so it is checked
 * against the current list size before each use and reset to -1 when it no longer fits.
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
 * DATACENTER — lists the datacenter controllers reported by the server and shows
 * one controller's details: power state, servers, racks, compute, cooling and
 * income or mining output. Owners can switch a controller between hosting and mining.
 */
public class DatacenterApp extends OsApp {

    /** height of one list row */
    private static final int ROW = 12;
    /** rows per list page */
    private static final int ROWS = 8;

    /**
     * Starts empty, so render shows the no-controllers hint until the first reply arrives; each
     * reply replaces the whole tag.
     */
    private CompoundTag info = new CompoundTag();
    /**
     * -1 means the list view; any in-range index shows that controller's detail page.
     */
    private int selected = -1;
    /**
     * First visible list row. mouseScrolled only keeps it at zero or above, and render clamps the
     * upper end.
     */
    private int scroll;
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
    public void tick() {
        // Counts ticks and re-requests on the 20th, then restarts the count, so the data refreshes
        // every 20 ticks while the app is open.
        if (++timer >= 20) {
            timer = 0;
            request("dc_info");
        }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (action.equals("dc_info")) {
            info = data;
        }
    }

    private ListTag controllers() {
        // getList returns an empty list when the key is missing or holds another tag type, so
        // render falls into the empty-state branch before any reply.
        return info.getList("controllers", Tag.TAG_COMPOUND);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        ListTag list = controllers();
        if (list.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("os.laptopmod.dc.none"), x + w / 2, y + 30, 0xFF9AA0AA);
            wrap(g, Component.translatable("os.laptopmod.dc.hint"), x + 6, y + 44, w - 12, 0xFF9AA0AA, 4);
            return;
        }
        if (selected >= 0 && selected < list.size()) {
            renderOne(g, list.getCompound(selected), mx, my);
            return;
        }
        // Reached when the selection no longer fits, for example after the controller list shrank;
        // resetting it keeps a later "mode" click from acting on a stale index.
        selected = -1;
        int top = y + 2;
        // Clamps scroll to the last full page. With 11 controllers and 8 rows the maximum is 3, so
        // a scroll of 5 becomes 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - ROWS)));
        for (int r = 0; r < ROWS && scroll + r < list.size(); r++) {
            int i = scroll + r;
            CompoundTag c = list.getCompound(i);
            int ry = top + r * ROW;
            boolean on = c.getBoolean("powered");
            // The stripe shade follows the absolute index, so each controller keeps its shade
            // while the list scrolls.
            g.fill(x, ry, x + w, ry + ROW - 1, i % 2 == 0 ? 0x30ffffff : 0x18ffffff);
            fit(g, shell.parse(c.getString("name")), x + 4, ry + 2, 120, on ? 0xFFE6E6E6 : 0xFF9AA0AA);
            text(g, Component.translatable("os.laptopmod.dc.row", c.getInt("running"), c.getInt("servers")),
                    x + 128, ry + 2, on ? 0xFF55DD77 : 0xFF9AA0AA);
            if (c.getBoolean("online")) {
                small(g, Component.translatable("os.laptopmod.dc.row_income", Money.format(c.getLong("income"))),
                        x + w - 70, ry + 3, 0xFF4A9AE0, 0.8f);
            }
            // The click id carries the absolute list index; clicked parses it back into selected.
            area("open:" + i, x, ry, w, ROW - 1);
        }
        scrollBar(g, x + w - 3, top, ROWS * ROW, scroll, ROWS, list.size());
    }

    private void line(GuiGraphics g, int row, String k, Component v, int color) {
        // Detail row n sits at y + 28 + n * 11, with the label at x + 6 and the value clipped to w
        // - 100 starting at x + 96.
        int ly = y + 28 + row * 11;
        text(g, Component.translatable("os.laptopmod.dc." + k), x + 6, ly, 0xFF9AA0AA);
        fit(g, v, x + 96, ly, w - 100, color);
    }

    /** Single-controller page. */
    private void renderOne(GuiGraphics g, CompoundTag c, int mx, int my) {
        button(g, "back", x, y, 40, 11, Component.translatable("os.laptopmod.dc.back"), mx, my);
        boolean on = c.getBoolean("powered");
        fit(g, shell.parse(c.getString("name")), x + 46, y + 1, w - 50, on ? 0xFFE6E6E6 : 0xFF9AA0AA);

        line(g, 0, "state", Component.translatable(on ? "os.laptopmod.dc.powered" : "os.laptopmod.dc.unpowered"),
                on ? 0xFF55DD77 : 0xFFFF7070);
        line(g, 1, "servers", Component.translatable("os.laptopmod.dc.run_of",
                c.getInt("running"), c.getInt("servers")), 0xFFE6E6E6);
        // The rack count turns amber when there are fewer racks than running servers.
        line(g, 2, "racks", Component.literal(String.valueOf(c.getInt("racks"))),
                c.getInt("racks") >= c.getInt("running") ? 0xFFE6E6E6 : 0xFFF0C040);
        line(g, 3, "compute", Component.translatable("os.laptopmod.dc.compute_units", c.getLong("compute")),
                0xFFE6E6E6);

        int pool = c.getInt("coolPool"), used = c.getInt("coolUsed");
        line(g, 4, "cooling", Component.translatable("os.laptopmod.dc.cool_of", used, pool, c.getInt("coolers")),
                used > pool ? 0xFFFF7070 : 0xFFE6E6E6);
        // Fill fraction is used / pool, for example 30 / 40 = 0.75. A pool of zero or less gives 0
        // instead of dividing by zero. The bar occupies detail row 5, under the cooling line.
        bar(g, x + 96, y + 28 + 5 * 11, w - 102, 6, pool <= 0 ? 0f : (float) used / pool,
                used > pool ? 0xFFFF7070 : 0xFF4A9AE0);
        int eff = c.getInt("coolEff");
        // Colour bands for the aisle value: 100 or more is green, 75 to 99 is the normal colour,
        // and below 75 is amber.
        small(g, Component.translatable("os.laptopmod.dc.aisle", eff),
                x + 96, y + 28 + 5 * 11 + 7, eff >= 100 ? 0xFF55DD77 : eff >= 75 ? 0xFFE6E6E6 : 0xFFF0C040, 0.8f);

        boolean online = c.getBoolean("online"), mining = c.getBoolean("mining");
        if (mining) {
            line(g, 6, "mining", online ? Component.literal(c.getLong("hash") + " H/s")
                            : Component.translatable("os.laptopmod.dc.offline_mining"),
                    online ? 0xFF55DD77 : 0xFFF0C040);
        } else {
            line(g, 6, "income", online ? Component.translatable("os.laptopmod.dc.per_day",
                            Money.format(c.getLong("income"))) : Component.translatable("os.laptopmod.dc.offline"),
                    online ? 0xFF55DD77 : 0xFFF0C040);
        }
        if (c.getBoolean("mine")) { // owner: mining-mode toggle
            button(g, "mode", x + w - 82, y + h - 12, 82, 11, Component.translatable(
                    mining ? "os.laptopmod.dc.to_hosting" : "os.laptopmod.dc.to_mining"), mx, my);
        }
        if (!c.getString("owner").isEmpty()) {
            line(g, 7, "owner", Component.literal(c.getString("owner")), 0xFF9AA0AA);
        }
        // The position arrives as a packed long and is unpacked into its coordinates for the
        // footer.
        BlockPos p = BlockPos.of(c.getLong("pos"));
        small(g, Component.literal(p.getX() + " " + p.getY() + " " + p.getZ()), x + 6, y + h - 9, 0xFF9AA0AA, 0.7f);
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.equals("back")) {
            selected = -1;
        } else if (id.equals("mode") && selected >= 0 && selected < controllers().size()) {
            CompoundTag c = controllers().getCompound(selected);
            CompoundTag t = new CompoundTag();
            t.putLong("pos", c.getLong("pos"));
            // Asks for the opposite of the current mining flag; the page changes only once a later
            // "dc_info" reply reflects the new mode.
            t.putBoolean("mine", !c.getBoolean("mining"));
            request("dc_mode", t);
        } else if (id.startsWith("open:")) {
            // Strips the five-character "open:" prefix to get the row's absolute index.
            selected = Integer.parseInt(id.substring(5));
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (selected >= 0) {
            // The wheel does nothing on the detail page, and false reports the scroll as not
            // handled.
            return false;
        }
        // signum turns any wheel delta into -1, 0 or 1, so a positive delta moves one row toward
        // the top.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
