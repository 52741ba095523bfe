/*
 * Client-side BIOS screen listing the machine's parts with health, dust or drive status bars, plus
 * overclock buttons for CPU and GPU parts. It requests "bios_info" on open, on resume and every
 * POLL ticks. onData replaces the cached info tag and part list only from replies that contain
 * "parts", while "bios_oc" replies are only toasted. render shows a loading line until the first
 * such reply, then a summary header, a four-row scrollable part list and a hint. Overclock clicks
 * send the cached level plus or minus one, so they depend on the most recent poll.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.client.os.OsApp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** BIOS：部件状态列表与 CPU/显卡超频。 */
public class BiosApp extends OsApp {

    /**
     * ROW is the pixel height of one part row (icon plus two text lines); POLL is 60 ticks between
     * refreshes, three seconds at 20 ticks per second.
     */
    private static final int ROW = 19, ROWS = 4, POLL = 60;

    /**
     * Null until the first bios_info reply with parts; render checks it before reading any field.
     */
    private CompoundTag info;
    private final List<CompoundTag> parts = new ArrayList<>();
    private int scroll, poll;

    @Override
    public Component title() { return Component.translatable("os.laptopmod.app.bios"); }

    @Override
    public void opened() { request("bios_info"); }

    @Override
    public void resumed() { opened(); }

    @Override
    public void tick() {
        // The counter resets on each refresh, so a request goes out on every 60th tick.
        if (++poll >= POLL) { poll = 0; request("bios_info"); }
    }

    @Override
    public void onData(String action, CompoundTag data) {
        if (action.equals("bios_oc")) { toastAnswer(data); return; }
        // Replies lacking "parts" are ignored so the last good list stays shown.
        if (!action.equals("bios_info") || !data.contains("parts")) return;
        info = data;
        parts.clear();
        // 10 is the NBT compound tag type, so every element can be cast to CompoundTag.
        for (Tag t : data.getList("parts", 10)) parts.add((CompoundTag) t);
    }

    /**
     * Each 100 wear costs one point, capped at 100: wear 2500 gives 75, and wear of 10000 or more
     * gives 0.
     */
    private static int health(int wear) { return 100 - Math.min(100, wear / 100); }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (info == null) { text(g, Component.translatable("os.laptopmod.loading"), x, y, 0xFF9AA0AA); return; }
        int heat = info.getInt("heat"), cooling = info.getInt("cooling");
        // With cooling above zero the header includes heat and cooling; otherwise the top_laptop
        // variant omits them. Boot ticks are shown as seconds, so 50 becomes "2.5".
        Component top = cooling > 0
                ? Component.translatable("os.laptopmod.bios.top", info.getInt("watts"), heat, cooling,
                        String.format("%.1f", info.getInt("boot") / 20.0))
                : Component.translatable("os.laptopmod.bios.top_laptop", info.getInt("watts"),
                        String.format("%.1f", info.getInt("boot") / 20.0));
        // Red only when a cooling value exists and heat exceeds it.
        fit(g, top, x, y, w, heat > cooling && cooling > 0 ? BAD : 0xFFE6E6E6);
        int maxOc = info.getInt("maxOc");
        fit(g, maxOc > 0 ? Component.translatable("os.laptopmod.bios.oc_max", maxOc)
                : Component.translatable("os.laptopmod.bios.no_oc", 3), x, y + 10, w, 0xFF9AA0AA);
        if (!info.getBoolean("wear"))
            fit(g, Component.translatable("os.laptopmod.bios.wear_off"), x + w / 2, y + 10, w / 2, 0xFF9AA0AA);

        int ly = y + 22;
        // Same clamp as the bank history: scroll stays within 0 to size - ROWS.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, parts.size() - ROWS)));
        g.fill(x, ly, x + w, ly + ROWS * ROW, 0xC0101218);
        for (int r = 0; r < ROWS && scroll + r < parts.size(); r++) {
            CompoundTag p = parts.get(scroll + r);
            int ry = ly + r * ROW;
            ItemStack item = readItem(p.getCompound("item"));
            item(g, item, x + 1, ry + 1);
            fit(g, item.getHoverName(), x + 19, ry + 1, 92, p.getBoolean("broken") ? BAD : 0xFFE6E6E6);
            String kind = p.getString("kind");
            int value;
            Component sub;
            switch (kind) {
                case "cooler" -> {
                    // Dust/10 is the shown figure and the bar value is 100 minus it; dust 350
                    // shows 35 and fills the bar to 65.
                    value = 100 - p.getInt("dust") / 10;
                    sub = Component.translatable("os.laptopmod.bios.dust", p.getInt("dust") / 10);
                }
                case "drive" -> {
                    value = health(p.getInt("wear"));
                    sub = Component.translatable("os.laptopmod.bios.smart", value);
                }
                default -> {
                    value = health(p.getInt("wear"));
                    sub = p.getBoolean("broken") ? Component.translatable("os.laptopmod.bios.broken")
                            : kind.equals("cpu") && cooling > 0
                            ? Component.translatable("os.laptopmod.bios.health_paste", value, p.getInt("paste") / 10)
                            : Component.translatable("os.laptopmod.bios.health", value);
                }
            }
            small(g, sub, x + 19, ry + 10, 0xFF9AA0AA, 0.7f, 92);
            // Bar colour: below 20 BAD, below 50 WARN, otherwise GOOD.
            bar(g, x + 114, ry + 7, 50, 5, value / 100f, value < 20 ? BAD : value < 50 ? WARN : GOOD);
            // CPU/显卡：超频控件
            if (kind.equals("cpu") || kind.equals("gpu")) {
                int oc = p.getInt("oc"), slot = p.getInt("slot");
                // The slot in the id identifies the part; minus is enabled above level 0, plus
                // only below maxOc.
                button(g, "oc-:" + slot, x + 170, ry + 3, 12, 12, Component.literal("-"), mx, my, oc > 0);
                text(g, Component.translatable("os.laptopmod.bios.oc", oc), x + 185, ry + 5, oc > 0 ? WARN : 0xFFE6E6E6);
                button(g, "oc+:" + slot, x + w - 16, ry + 3, 12, 12, Component.literal("+"), mx, my, oc < maxOc);
            }
        }
        scrollBar(g, x + w - 3, ly, ROWS * ROW, scroll, ROWS, parts.size());

        wrap(g, Component.translatable("os.laptopmod.bios.hint"), x, ly + ROWS * ROW + 3, w, 0xFF9AA0AA, 2);
    }

    @Override
    protected void clicked(String id, int button) {
        boolean up = id.startsWith("oc+:");
        if (!up && !id.startsWith("oc-:")) return;
        int slot = Integer.parseInt(id.substring(4));
        // Every cached part with the matching slot sends its own request.
        for (CompoundTag p : parts) {
            if (p.getInt("slot") != slot) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("slot", slot);
            // The level is computed from the cached oc, so several clicks before the next poll all
            // send the same target.
            t.putInt("level", p.getInt("oc") + (up ? 1 : -1));
            request("bios_oc", t);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // No upper bound here; render clamps scroll to the list size.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }
}
