/*
 * Shows the computers reported by the server's cloud_list, which is requested when the app opens
 * and whenever Refresh is pressed. Clicking a row stores its index as the selection, and Open
 * sends cloud_open with that computer's stored position; the answer only raises a toast. Each row
 * shows how the computer was reached, its name, a storage bar and one status word, six rows at a
 * time starting from scroll.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;
import com.ralberen.laptopmod.item.LaptopStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** LaptopOS — the list of computers that can be opened remotely. */
public class CloudApp extends OsApp {
    private static final int ROW = 14;
    /**
     * Number of visible rows; together with ROW it sets the 84-pixel list height.
     */
    private static final int ROWS = 6;

    /**
     * Replaced wholesale by each cloud_list reply. selected is an index, so after a refresh it
     * refers to whichever computer now sits at that index.
     */
    private final List<CompoundTag> computers = new ArrayList<>();
    private int scroll;
    private int selected = -1;
    /**
     * Tells "no reply yet" apart from an empty list, so the "none" hint only appears after an
     * answer has arrived.
     */
    private boolean loaded;

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.cloud");
    }

    @Override
    public void opened() {
        request("cloud_list");
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (action.equals("cloud_list")) {
            loaded = true;
            computers.clear();
            for (Tag t : data.getList("computers", Tag.TAG_COMPOUND))
                computers.add((CompoundTag) t);
        } else if (action.equals("cloud_open")) {
            toastAnswer(data);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        button(g, "refresh", x, y, 54, 12, Component.translatable("os.laptopmod.refresh"), mx, my);
        CompoundTag sel = selected >= 0 && selected < computers.size() ? computers.get(selected) : null;
        // Open is enabled only for a computer that is running and not busy.
        boolean can = sel != null && sel.getBoolean("running") && !sel.getBoolean("busy");
        button(g, "open", x + 56, y, 54, 12, Component.translatable("os.laptopmod.cloud.open"), mx, my, can);
        // Online or local, depending on the signal, drawn as one status word.
        fit(g, Component.translatable(menu.signal() > 0 ? "os.laptopmod.cloud.online"
                : "os.laptopmod.cloud.local"), x + 114, y + 2, w - 116,
                menu.signal() > 0 ? GOOD : 0xFF9AA0AA);

        int ly = y + 15;
        g.fill(x, ly, x + w, ly + ROW * ROWS, 0xC0101218);
        if (loaded && computers.isEmpty())
            wrap(g, Component.translatable("os.laptopmod.cloud.none"), x + 6, ly + 20, w - 12, 0xFF9AA0AA, 5);
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= computers.size())
                break;
            CompoundTag c = computers.get(i);
            int ry = ly + r * ROW;
            // Selection wins over the hover tint.
            if (i == selected)
                g.fill(x, ry, x + w - 4, ry + ROW, ROW_SELECTED);
            else if (inside(mx, my, x, ry, w - 4, ROW))
                g.fill(x, ry, x + w - 4, ry + ROW, OsApp.ROW);

            // Which path the list reached this one over.
            String via = c.getString("via");
            // Internet links are purple, modem links use the warning colour, and any other path
            // uses the accent colour.
            int viaColor = via.equals("internet") ? 0xFFB070F0 : via.equals("modem") ? WARN : ACCENT;
            // The AND keeps the RGB and caps the alpha at 0x60, so an opaque colour becomes a
            // translucent badge.
            g.fill(x + 2, ry + 2, x + 34, ry + ROW - 2, viaColor & 0x60ffffff);
            small(g, Component.translatable("os.laptopmod.cloud.via." + via), x + 4, ry + 4, 0xFFFFFFFF, 0.6f);
            fit(g, Component.literal(c.getString("name")), x + 38, ry + 3, 92,
                    c.getBoolean("running") ? 0xFFE6E6E6 : 0xFF9AA0AA);
            int pct = LaptopStorage.fillPercent(c.getInt("used"), c.getInt("capacity"));
            // The bar turns to the bad colour at 95 percent full and to the warning colour at 75
            // percent.
            bar(g, x + 134, ry + 5, 50, 4, pct / 100f, pct >= 95 ? BAD : pct >= 75 ? WARN : ACCENT);
            // Busy takes precedence over off, off over locked, and only a running, unlocked, idle
            // computer shows its fill percentage.
            Component state = c.getBoolean("busy") ? Component.translatable("os.laptopmod.cloud.busy_short")
                    : !c.getBoolean("running") ? Component.translatable("os.laptopmod.cloud.off")
                    : c.getBoolean("locked") ? Component.translatable("os.laptopmod.cloud.locked")
                    : Component.literal(pct + "%");
            fit(g, state, x + 190, ry + 3, w - 196,
                    c.getBoolean("running") && !c.getBoolean("busy") ? 0xFFE6E6E6 : BAD);
            // clicked parses the index back out of "row:<i>" to set the selection.
            area("row:" + i, x, ry, w - 4, ROW);
        }
        scrollBar(g, x + w - 3, ly, ROW * ROWS, scroll, ROWS, computers.size());
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        if (id.equals("refresh")) {
            request("cloud_list");
        } else if (id.equals("open")) {
            if (selected < 0 || selected >= computers.size())
                return;
            CompoundTag data = new CompoundTag();
            data.putLong("pos", computers.get(selected).getLong("pos"));
            request("cloud_open", data);
        } else if (id.startsWith("row:")) {
            selected = Integer.parseInt(id.substring(4));
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // A positive wheel delta scrolls up one row; scroll is kept between 0 and size - 6, so 10
        // computers allow scroll values 0 to 4.
        scroll = Math.max(0, Math.min(Math.max(0, computers.size() - ROWS), scroll - (int) Math.signum(delta)));
        return true;
    }
}
