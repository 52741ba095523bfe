/*
 * Shows the server's list of nearby villagers and the offers of the one picked, and lets the
 * player send trades. The screen asks for the list on open, every 40 ticks while no trade is
 * pending, and from the refresh button. Replies come back through the menu listener into onData,
 * which replaces the list, status and counters. Clicks pick a villager and an offer by row index
 * plus scroll offset, and the trade button sends the villager id, offer index and repeat count.
 * renderBg draws panels, highlights and offer rows, renderLabels draws the text, and render adds
 * item tooltips on top.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.menu.VillagerMarketMenu;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.trade.VillagerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client GUI for the Villager Market app: a scrollable villager list and, for the selected
 *  villager, a scrollable list of its offers. */
public class VillagerMarketScreen extends AbstractContainerScreen<VillagerMarketMenu> {
    /**
     * Colours are ARGB with a fully opaque alpha byte.
     */
    private static final int LIGHT = 0xFFE6E6E6;
    private static final int DIM = 0xFF9AA0AA;
    private static final int GOOD = 0xFF55DD77;
    private static final int BAD = 0xFFFF7070;
    private static final int WARN = 0xFFF0C040;

    /**
     * Layout offsets are relative to leftPos/topPos; the villager panel is VROWS * VROW = 128 px
     * tall and the offer panel is OROWS * OROW = 120 px tall.
     */
    private static final int LIST_X = 8, LIST_Y = 32, LIST_W = 100, VROW = 16, VROWS = 8;
    private static final int OFFER_X = 114, OFFER_W = 154, OROW = 20, OROWS = 6;

    private List<VillagerView> villagers = new ArrayList<>();
    /**
     * Stays at "no_network" until the first list reply arrives; renderLabels builds both the
     * status colour and the translation key from this string.
     */
    private String status = "no_network";
    private int watts, range, emeralds;
    private int refresh;
    /**
     * The selection is kept as a UUID rather than a list index, so a refresh that reorders or
     * rebuilds the list keeps the same villager; selected() resolves it each time it is needed.
     */
    private UUID selectedVillager;
    /**
     * -1 means no offer is chosen, which keeps the trade, minus and plus buttons inactive.
     */
    private int selectedOffer = -1;
    private int villagerScroll, offerScroll;
    private int times = 1;
    private Component message;
    /**
     * busy is set when a trade is sent and cleared by a reply to either action; while set, the
     * trade button is off and the periodic refresh is skipped.
     */
    private boolean messageOk, busy;

    private Button less, more, trade;

    public VillagerMarketScreen(VillagerMarketMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 276;
        this.imageHeight = 196;
        // Moves the inherited inventory label far off the panel so it is never seen.
        this.inventoryLabelY = -1000;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // Runs first because it sets leftPos and topPos, which every button position below depends
        // on.
        super.init();
        ((VillagerMarketMenu) menu).setListener(this::onData);

        int by = topPos + 166;
        // Shift steps by 10 and the result is floored at 1; for example times 5 with shift gives
        // max(1, -5) = 1.
        less = addRenderableWidget(Button.builder(Component.literal("-"),
                b -> times = Math.max(1, times - (Screen.hasShiftDown() ? 10 : 1)))
                .bounds(leftPos + OFFER_X, by, 14, 14).build());
        // Capped at 64; for example 60 with shift gives min(64, 70) = 64.
        more = addRenderableWidget(Button.builder(Component.literal("+"),
                b -> times = Math.min(64, times + (Screen.hasShiftDown() ? 10 : 1)))
                .bounds(leftPos + OFFER_X + 40, by, 14, 14).build());
        trade = addRenderableWidget(Button.builder(Component.translatable("gui.laptopmod.villager_market.trade"),
                b -> trade()).bounds(leftPos + imageWidth - 70, by, 62, 14).build());
        addRenderableWidget(Button.builder(Component.literal("↻"),
                b -> request("villager_list", new CompoundTag())).bounds(leftPos + LIST_X + LIST_W - 14, by, 14, 14).build());

        // Until this reply arrives the villager list is empty and the empty-list message is shown.
        request("villager_list", new CompoundTag());
    }

    /**
     * Clears the listener set in init so replies arriving after the screen closes no longer reach
     * it.
     */
    @Override
    public void removed() {
        ((VillagerMarketMenu) menu).setListener(null);
        super.removed();
    }

    /**
     * Every request carries the menu's containerId so the server can match it to this open menu.
     */
    private void request(String action, CompoundTag data) {
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, action, data));
    }

    private void onData(String action, CompoundTag data) {
        // Item data in the reply is decoded against the level's registries, so replies are dropped
        // while no level is loaded.
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null) return;
        if (action.equals("villager_list")) {
            busy = false;
            villagers = VillagerView.read(data.getList("villagers", Tag.TAG_COMPOUND), level.registryAccess());
            status = data.getString("status");
            watts = data.getInt("watts");
            range = data.getInt("range");
            emeralds = data.getInt("emeralds");
            // If the selected villager is missing from the new list, the selection falls back to
            // the first villager, or to none when the list is empty, and the offer choice is
            // cleared.
            if (selected() == null) {
                selectedVillager = villagers.isEmpty() ? null : villagers.get(0).id();
                selectedOffer = -1;
            }
        } else if (action.equals("villager_trade")) {
            busy = false;
            messageOk = data.getBoolean("ok");
            // The message is read as a JSON text component and stays shown until the next trade
            // reply replaces it.
            message = data.contains("msg") ? Component.Serializer.fromJson(data.getString("msg"), level.registryAccess()) : null;
        }
    }

    /**
     * Linear search by UUID; it returns null when nothing is selected or the selected villager has
     * left the list.
     */
    private VillagerView selected() {
        for (VillagerView v : villagers) if (v.id().equals(selectedVillager)) return v;
        return null;
    }

    private void trade() {
        VillagerView v = selected();
        // Bounds are checked again because a refresh can shorten the offer list after the offer
        // was picked.
        if (v == null || selectedOffer < 0 || selectedOffer >= v.offers().size()) return;
        CompoundTag t = new CompoundTag();
        t.putUUID("id", v.id());
        t.putInt("index", selectedOffer);
        t.putInt("times", times);
        busy = true;
        request("villager_trade", t);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The counter keeps running while busy, so a skipped refresh waits a further 40 ticks.
        if (++refresh >= 40) {
            refresh = 0;
            if (!busy) request("villager_list", new CompoundTag());
        }
        VillagerView v = selected();
        // Recomputed each tick from the latest data, so an offer that runs out of stock disables
        // the button on the next tick.
        boolean canTrade = !busy && v != null && selectedOffer >= 0 && selectedOffer < v.offers().size()
                && !v.offers().get(selectedOffer).outOfStock();
        trade.active = canTrade;
        // The count buttons need only a selected offer; they stay usable even when that offer is
        // out of stock.
        less.active = more.active = v != null && selectedOffer >= 0;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int lx = leftPos + LIST_X, ly = topPos + LIST_Y;
        // Row = (my - ly) / 16 plus scroll; for example a click 40 px below the list top with
        // villagerScroll 3 lands on row 2, index 5. Clicks on empty rows are still consumed.
        if (mx >= lx && mx < lx + LIST_W && my >= ly && my < ly + VROWS * VROW) {
            int i = villagerScroll + (int) ((my - ly) / VROW);
            if (i < villagers.size()) {
                // Choosing another villager resets the offer choice, offer scroll and count;
                // clicking the current one keeps them.
                if (!villagers.get(i).id().equals(selectedVillager)) {
                    selectedOffer = -1;
                    offerScroll = 0;
                    times = 1;
                }
                selectedVillager = villagers.get(i).id();
            }
            return true;
        }
        int ox = leftPos + OFFER_X, oy = topPos + LIST_Y;
        VillagerView v = selected();
        // Offer clicks count only while a villager is selected; with 20 px rows, a click 45 px
        // down with offerScroll 1 picks index 3.
        if (v != null && mx >= ox && mx < ox + OFFER_W && my >= oy && my < oy + OROWS * OROW) {
            int i = offerScroll + (int) ((my - oy) / OROW);
            if (i < v.offers().size()) {
                if (i != selectedOffer) times = 1;
                selectedOffer = i;
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Wheel up gives d = -1, moving toward index 0; the result is clamped to 0..size -
        // visible, so 12 villagers with 8 visible allow at most 4.
        int d = -(int) Math.signum(scrollY);
        // The panel is chosen by x alone: anything left of the offer column scrolls the villager
        // list.
        if (mx < leftPos + OFFER_X) villagerScroll = Math.max(0, Math.min(Math.max(0, villagers.size() - VROWS), villagerScroll + d));
        else {
            VillagerView v = selected();
            int n = v == null ? 0 : v.offers().size();
            offerScroll = Math.max(0, Math.min(Math.max(0, n - OROWS), offerScroll + d));
        }
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        VillagerView v = selected();
        if (v != null) {
            for (int r = 0; r < OROWS; r++) {
                int i = offerScroll + r;
                if (i >= v.offers().size()) break;
                // Uses the same row origin as renderBg (x + 4, row top + 2) so the hit boxes match
                // the drawn stacks.
                ItemStack s = VillagerOfferRow.hovered(v.offers().get(i),
                        leftPos + OFFER_X + 4, topPos + LIST_Y + r * OROW + 2, mouseX, mouseY);
                if (!s.isEmpty()) g.renderTooltip(font, s, mouseX, mouseY);
            }
        }
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF2A2C34);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF101218);
        g.fill(x, y + 28, x + imageWidth, y + 29, 0xFF3A3E4A);

        // villager list
        g.fill(x + LIST_X, y + LIST_Y, x + LIST_X + LIST_W, y + LIST_Y + VROWS * VROW, 0xFF181A20);
        // Clamped again here because a refresh may have shrunk the list below the current scroll.
        villagerScroll = Math.max(0, Math.min(villagerScroll, Math.max(0, villagers.size() - VROWS)));
        for (int r = 0; r < VROWS; r++) {
            int i = villagerScroll + r;
            if (i >= villagers.size()) break;
            int ry = y + LIST_Y + r * VROW;
            boolean sel = villagers.get(i).id().equals(selectedVillager);
            boolean over = mouseX >= x + LIST_X && mouseX < x + LIST_X + LIST_W && mouseY >= ry && mouseY < ry + VROW;
            if (sel) g.fill(x + LIST_X, ry, x + LIST_X + LIST_W, ry + VROW, 0x804A9AE0);
            else if (over) g.fill(x + LIST_X, ry, x + LIST_X + LIST_W, ry + VROW, 0x30FFFFFF);
        }
        scrollBar(g, x + LIST_X + LIST_W - 3, y + LIST_Y, VROWS * VROW, villagerScroll, VROWS, villagers.size());

        // offer list
        g.fill(x + OFFER_X, y + LIST_Y, x + OFFER_X + OFFER_W, y + LIST_Y + OROWS * OROW, 0xFF181A20);
        VillagerView v = selected();
        if (v != null) {
            // Same clamp as the villager list, since the selected villager's offers can shrink
            // between refreshes.
            offerScroll = Math.max(0, Math.min(offerScroll, Math.max(0, v.offers().size() - OROWS)));
            for (int r = 0; r < OROWS; r++) {
                int i = offerScroll + r;
                if (i >= v.offers().size()) break;
                int ry = y + LIST_Y + r * OROW;
                boolean over = mouseX >= x + OFFER_X && mouseX < x + OFFER_X + OFFER_W && mouseY >= ry && mouseY < ry + OROW;
                if (i == selectedOffer) g.fill(x + OFFER_X, ry, x + OFFER_X + OFFER_W, ry + OROW, 0x804A9AE0);
                else if (over) g.fill(x + OFFER_X, ry, x + OFFER_X + OFFER_W, ry + OROW, 0x30FFFFFF);

                VillagerView.Offer o = v.offers().get(i);
                VillagerOfferRow.draw(g, font, o, x + OFFER_X + 4, ry + 2);
                // The uses/max text sits just right of the drawn strip and turns red when the
                // offer is out of stock.
                g.drawString(font, o.uses() + "/" + o.max(), x + OFFER_X + 4 + VillagerOfferRow.WIDTH + 6, ry + 6,
                        o.outOfStock() ? 0xFFFF7070 : DIM, false);
            }
            scrollBar(g, x + OFFER_X + OFFER_W - 3, y + LIST_Y, OROWS * OROW, offerScroll, OROWS, v.offers().size());
        }

        // emerald counter in the header
        g.renderItem(new ItemStack(Items.EMERALD), x + imageWidth - 44, y + 4);
    }

    /** Thin scroll indicator on the right edge of a list. */
    private static void scrollBar(GuiGraphics g, int sx, int sy, int sh, int first, int visible, int total) {
        // No bar is drawn when every row fits.
        if (total <= visible) return;
        // The thumb is proportional with an 8 px minimum; for sh 128, visible 8 and total 20 it is
        // 51 px, and first 6 of a maximum 12 puts it round(77 * 0.5) = 39 px down.
        int hh = Math.max(8, sh * visible / total);
        int hy = sy + Math.round((sh - hh) * ((float) first / Math.max(1, total - visible)));
        g.fill(sx, sy, sx + 3, sy + sh, 0xFF101218);
        g.fill(sx, hy, sx + 3, hy + hh, 0xFF8090B0);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel origin, not the screen.
        g.drawString(font, title, titleLabelX, titleLabelY, LIGHT, false);

        // status, right-aligned, before the emerald counter
        int color = switch (status) {
            case "online" -> GOOD;
            case "no_power" -> WARN;
            default -> BAD;
        };
        // The status string becomes the key suffix; the text is right-aligned to end 52 px from
        // the right edge, clear of the emerald icon.
        Component st = Component.translatable("gui.laptopmod.villager_market.status." + status);
        g.drawString(font, st, imageWidth - 52 - font.width(st), 6, color, false);
        g.drawString(font, Integer.toString(emeralds), imageWidth - 26, 8, GOOD, false);

        // info line
        g.drawString(font, Component.translatable("gui.laptopmod.villager_market.info",
                villagers.size(), range * 2 + 1, watts), LIST_X, 17, DIM, false);

        // The empty-list text depends on status: one message when online, another otherwise.
        if (villagers.isEmpty()) {
            // wrapped so it never runs past the villager list panel
            Component empty = Component.translatable(status.equals("online")
                    ? "gui.laptopmod.villager_market.none" : "gui.laptopmod.villager_market.offline");
            int ty = LIST_Y + 4;
            // Wrapped to LIST_W - 8 = 92 px with 10 px between lines.
            for (FormattedCharSequence line : font.split(empty, LIST_W - 8)) {
                g.drawString(font, line, LIST_X + 4, ty, DIM, false);
                ty += 10;
            }
        }
        for (int r = 0; r < VROWS; r++) {
            int i = villagerScroll + r;
            if (i >= villagers.size()) break;
            VillagerView v = villagers.get(i);
            int ry = LIST_Y + r * VROW;
            // The title is shrunk to fit the row; the distance and offer count go underneath at
            // 0.6 scale.
            fit(g, v.title(), LIST_X + 3, ry + 1, LIST_W - 8, LIGHT);
            small(g, Component.translatable("gui.laptopmod.villager_market.distance", v.dist(), v.offers().size()),
                    LIST_X + 3, ry + 10, DIM);
        }

        VillagerView v = selected();
        if (v == null) {
            g.drawString(font, Component.translatable("gui.laptopmod.villager_market.pick"), OFFER_X + 6, LIST_Y + 6, DIM, false);
        }

        // trade row
        int by = 166;
        // Centred in the gap between the minus button (ends at +14) and the plus button (starts at
        // +40).
        g.drawCenteredString(font, Integer.toString(times), OFFER_X + 27, by + 3, LIGHT);
        if (v != null && selectedOffer >= 0 && selectedOffer < v.offers().size()) {
            VillagerView.Offer o = v.offers().get(selectedOffer);
            // The total is the result count times the repeat count; for example 3 per trade with
            // times 4 shows 12.
            Component total = Component.translatable("gui.laptopmod.villager_market.total", times,
                    o.result().getCount() * times, o.result().getHoverName());
            // Width works out to 276 - 114 - 72 - 58 = 32 px, the space before the trade button.
            fit(g, total, OFFER_X + 58, by + 3, imageWidth - OFFER_X - 72 - 58, DIM);
        }

        if (message != null) fit(g, message, LIST_X, 184, imageWidth - LIST_X * 2, messageOk ? GOOD : BAD);
    }

    /** Draws text scaled down (to at most half size) to fit {@code maxW} pixels. */
    private void fit(GuiGraphics g, Component t, int tx, int ty, int maxW, int color) {
        int tw = font.width(t);
        if (tw <= maxW) {
            g.drawString(font, t, tx, ty, color, false);
            return;
        }
        // The scale never drops below 0.5, so text wider than twice maxW still runs past it; for
        // example 80 px in 32 gives 0.4, raised to 0.5, drawing 40 px.
        float s = Math.max(0.5f, (float) maxW / tw);
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Always draws at 0.6 scale with no width check, with the text's top-left corner at (tx, ty).
     */
    private void small(GuiGraphics g, Component t, int tx, int ty, int color) {
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(0.6f, 0.6f, 1f);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }
}
