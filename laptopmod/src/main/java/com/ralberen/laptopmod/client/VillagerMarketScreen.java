/*
 * Client screen that lists villagers reported by the server, shows the selected villager's offers
 * and a portrait card, and sends trade requests. request sends named actions through an OsPayload,
 * and onData takes the "villager_list" and "villager_trade" replies through the menu listener,
 * which init registers and removed clears. Selection is held as a villager UUID plus an offer
 * index, so a refreshed list keeps the choice while that villager is still present. The busy flag
 * disables trading and pauses the 40-tick auto refresh while a reply is pending. renderBg draws
 * panels and bars in screen coordinates, renderLabels draws text relative to leftPos/topPos, and
 * render adds tooltips last.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.menu.VillagerMarketMenu;
import com.ralberen.laptopmod.net.OsPayload;
import com.ralberen.laptopmod.registry.ModItems;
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
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * OS Villagers app: villager list on the left, offers of the selected villager in the
 * middle, portrait card with level and XP on the right, trade controls below.
 */
public class VillagerMarketScreen extends AbstractContainerScreen<VillagerMarketMenu> {
    /**
     * ARGB text colours: light, dim, and green, red and yellow for good, bad and warning states.
     */
    private static final int LIGHT = 0xFFE6E6E6, DIM = 0xFF9AA0AA, GOOD = 0xFF55DD77, BAD = 0xFFFF7070, WARN = 0xFFF0C040;
    /**
     * Villager list panel: 8 rows of 16 px, so the list is 100 x 128 px.
     */
    private static final int LX = 8, LY = 32, LW = 100, VROW = 16, VROWS = 8;
    /**
     * Offer panel: 6 rows of 20 px, 120 px tall.
     */
    private static final int OX = 114, OY = 32, OW = 154, OROWS = 6, OROW = 20;
    /**
     * Portrait card: it reuses the list height (VROW * VROWS), and the figure takes its top 70 px.
     */
    private static final int CX = 274, CY = 32, CW = 60, FIGURE_H = 70;
    private static final int XP = 0xFF7EFC20, XP_BACK = 0xFF2A3A1A;

    /**
     * Replaced as a whole on each "villager_list" reply.
     */
    private List<VillagerView> villagers = new ArrayList<>();
    /**
     * Chooses both the colour and the translation key of the status label; it stays "no_network"
     * until the first reply.
     */
    private String status = "no_network";
    /**
     * refresh counts ticks toward the next automatic list request.
     */
    private int watts, range, emeralds, refresh;
    /**
     * Stored as a UUID rather than an index, so reordering the list between refreshes does not
     * move the selection.
     */
    private UUID selectedVillager;
    /**
     * selectedOffer is -1 when no offer is chosen, and each scroll value is the index of the first
     * visible row.
     */
    private int selectedOffer = -1, villagerScroll, offerScroll;
    /**
     * Trade repetition count, which the buttons keep within 1..64.
     */
    private int times = 1;
    private Component message;
    /**
     * busy is set when a trade is sent and cleared by the next reply of either kind.
     */
    private boolean messageOk, busy;
    private Button less, more, trade;

    public VillagerMarketScreen(VillagerMarketMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // 342 px holds the card's right edge at CX + CW = 334 plus an 8 px margin.
        this.imageWidth = 342;
        this.imageHeight = 196;
        // Moves the inherited player-inventory label far off screen.
        this.inventoryLabelY = -1000;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    @Override protected void init() {
        super.init();
        // The listener is set before the first request at the end of init, so that reply has
        // somewhere to go.
        this.menu.setListener(this::onData);
        // 166 = OY + OROW * OROWS + 14, the same row renderLabels uses for the count and total
        // text.
        int by = topPos + 166;
        // Shift steps by 10, for example 5 minus 10 clamps to 1.
        less = addRenderableWidget(Button.builder(Component.literal("-"),
                b -> times = Math.max(1, times - (Screen.hasShiftDown() ? 10 : 1)))
                .bounds(leftPos + OX, by, 14, 14).build());
        // For example 60 plus 10 clamps to 64.
        more = addRenderableWidget(Button.builder(Component.literal("+"),
                b -> times = Math.min(64, times + (Screen.hasShiftDown() ? 10 : 1)))
                .bounds(leftPos + OX + 40, by, 14, 14).build());
        trade = addRenderableWidget(Button.builder(Component.translatable("gui.laptopmod.villager_market.trade"),
                b -> trade()).bounds(leftPos + OX + OW - 62, by, 62, 14).build());
        addRenderableWidget(Button.builder(Component.literal("↻"), b -> request("villager_list", new CompoundTag()))
                .bounds(leftPos + LX + LW - 14, by, 14, 14).build());
        request("villager_list", new CompoundTag());
    }

    @Override public void removed() {
        // After this, replies that arrive for the closed screen no longer reach onData.
        this.menu.setListener(null);
        super.removed();
    }

    private void request(String action, CompoundTag data) {
        PacketDistributor.sendToServer(new OsPayload(menu.containerId, action, data));
    }

    private void onData(String action, CompoundTag d) {
        ClientLevel level = minecraft == null ? null : minecraft.level;
        // Decoding villagers and messages needs the level's registry access, so a reply that
        // arrives with no level is dropped.
        if (level == null) return;
        if (action.equals("villager_list")) {
            // A list reply also clears busy, even while a trade reply is still pending.
            busy = false;
            villagers = VillagerView.read(d.getList("villagers", Tag.TAG_COMPOUND), level.registryAccess());
            status = d.getString("status");
            watts = d.getInt("watts");
            range = d.getInt("range");
            emeralds = d.getInt("emeralds");
            // The old selection survives if its UUID is still listed; otherwise the first
            // villager, or none, is chosen and the offer selection is reset.
            if (selected() == null) {
                selectedVillager = villagers.isEmpty() ? null : villagers.get(0).id();
                selectedOffer = -1;
            }
        } else if (action.equals("villager_trade")) {
            busy = false;
            messageOk = d.getBoolean("ok");
            // msg holds a JSON text component, and a reply without it clears the previous message.
            message = d.contains("msg") ? Component.Serializer.fromJson(d.getString("msg"), level.registryAccess()) : null;
        }
    }

    private VillagerView selected() {
        for (VillagerView v : villagers) if (v.id().equals(selectedVillager)) return v;
        return null;
    }

    private void trade() {
        VillagerView v = selected();
        // The index is checked again because a refresh may have shortened the offer list since it
        // was chosen.
        if (v == null || selectedOffer < 0 || selectedOffer >= v.offers().size()) return;
        CompoundTag t = new CompoundTag();
        t.putUUID("id", v.id());
        t.putInt("index", selectedOffer);
        t.putInt("times", times);
        // Set before sending so the next containerTick disables the button and skips the auto
        // refresh.
        busy = true;
        request("villager_trade", t);
    }

    @Override protected void containerTick() {
        super.containerTick();
        // At 20 ticks per second this is about every 2 s; the counter resets even when busy skips
        // the request, so the next try waits another 40 ticks.
        if (++refresh >= 40) { refresh = 0; if (!busy) request("villager_list", new CompoundTag()); }
        VillagerView v = selected();
        // Trading is allowed only when idle, with an in-range offer selected that is not out of
        // stock.
        boolean canTrade = !busy && v != null && selectedOffer >= 0 && selectedOffer < v.offers().size()
                && !v.offers().get(selectedOffer).outOfStock();
        trade.active = canTrade;
        less.active = more.active = v != null && selectedOffer >= 0;
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        int lx = leftPos + LX, ly = topPos + LY;
        if (mx >= lx && mx < lx + LW && my >= ly && my < ly + VROW * VROWS) {
            // Row equals pixel offset / 16 plus scroll, so a click 40 px down with scroll 2 hits
            // index 4.
            int i = villagerScroll + (int) ((my - ly) / VROW);
            if (i < villagers.size()) {
                // Switching to another villager resets offer, offer scroll and count; clicking the
                // selected one keeps them.
                if (!villagers.get(i).id().equals(selectedVillager)) { selectedOffer = -1; offerScroll = 0; times = 1; }
                selectedVillager = villagers.get(i).id();
            }
            // Clicks inside the list are consumed even on an empty row.
            return true;
        }
        int ox = leftPos + OX, oy = topPos + OY;
        VillagerView v = selected();
        if (v != null && mx >= ox && mx < ox + OW && my >= oy && my < oy + OROW * OROWS) {
            int i = offerScroll + (int) ((my - oy) / OROW);
            if (i < v.offers().size()) {
                // Picking a different offer resets the count to 1.
                if (i != selectedOffer) times = 1;
                selectedOffer = i;
            }
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Scrolling up (positive sy) gives d = -1, which moves toward the top of the list.
        int d = -(int) Math.signum(sy);
        // Only x decides the side: anything left of the offer panel scrolls villagers, and
        // everything else, including the card, scrolls offers.
        if (mx < leftPos + OX)
            villagerScroll = Math.max(0, Math.min(Math.max(0, villagers.size() - VROWS), villagerScroll + d));
        else {
            VillagerView v = selected();
            int n = v == null ? 0 : v.offers().size();
            // The largest first index is n - OROWS, so 9 offers allow scroll values 0..3.
            offerScroll = Math.max(0, Math.min(Math.max(0, n - OROWS), offerScroll + d));
        }
        return true;
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render so they sit above the panels, widgets and labels.
        super.render(g, mouseX, mouseY, partialTick);
        VillagerView v = selected();
        if (v != null) {
            for (int r = 0; r < OROWS; r++) {
                int i = offerScroll + r;
                if (i >= v.offers().size()) break;
                VillagerView.Offer o = v.offers().get(i);
                // hovered returns one of the offer's own stack objects, so the identity checks
                // below tell which slot it is.
                ItemStack s = VillagerOfferRow.hovered(o, leftPos + OX + 4, topPos + OY + r * OROW + 2, mouseX, mouseY);
                // Stacks priced in cents show the formatted amount instead of the item's own
                // tooltip.
                boolean money = !s.isEmpty() && (s == o.a() && o.aCents() > 0 || s == o.b() && o.bCents() > 0
                        || s == o.result() && o.resultCents() > 0);
                if (money) g.renderTooltip(font, VillagerOfferRow.name(o, s), mouseX, mouseY);
                else if (!s.isEmpty()) g.renderTooltip(font, s, mouseX, mouseY);
            }
        }
        renderTooltip(g, mouseX, mouseY);
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // A 2 px frame, then the body, then a separator under the title row.
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF2A2C34);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF101218);
        g.fill(x, y + 28, x + imageWidth, y + 29, 0xFF3A3E4A);

        g.fill(x + LX, y + LY, x + LX + LW, y + LY + VROW * VROWS, 0xFF181A20);
        // Clamped here because a refresh may have shortened the list below the current scroll.
        villagerScroll = Math.max(0, Math.min(villagerScroll, Math.max(0, villagers.size() - VROWS)));
        for (int r = 0; r < VROWS; r++) {
            int i = villagerScroll + r;
            if (i >= villagers.size()) break;
            int ry = y + LY + r * VROW;
            boolean sel = villagers.get(i).id().equals(selectedVillager);
            boolean over = mouseX >= x + LX && mouseX < x + LX + LW && mouseY >= ry && mouseY < ry + VROW;
            if (sel) g.fill(x + LX, ry, x + LX + LW, ry + VROW, 0x804A9AE0);
            else if (over) g.fill(x + LX, ry, x + LX + LW, ry + VROW, 0x30FFFFFF);
            VillagerView vv = villagers.get(i);
            VillagerPortraits.draw(g, vv, x + LX + 1, ry, x + LX + 15, ry + VROW, 7, mouseX, mouseY);
            // The XP bar spans 77 px and leaves room for the scroll bar, so a progress of 0.5
            // fills round(38.5) = 39 px.
            int bx = x + LX + 17, bw = LW - 17 - 6;
            g.fill(bx, ry + VROW - 2, bx + bw, ry + VROW - 1, XP_BACK);
            g.fill(bx, ry + VROW - 2, bx + Math.round(bw * vv.progress()), ry + VROW - 1, XP);
        }
        scrollBar(g, x + LX + LW - 3, y + LY, VROW * VROWS, villagerScroll, VROWS, villagers.size());

        g.fill(x + OX, y + OY, x + OX + OW, y + OY + OROW * OROWS, 0xFF181A20);
        VillagerView v = selected();
        if (v != null) {
            // Clamped in case a refresh shortened the offer list.
            offerScroll = Math.max(0, Math.min(offerScroll, Math.max(0, v.offers().size() - OROWS)));
            for (int r = 0; r < OROWS; r++) {
                int i = offerScroll + r;
                if (i >= v.offers().size()) break;
                int ry = y + OY + r * OROW;
                boolean over = mouseX >= x + OX && mouseX < x + OX + OW && mouseY >= ry && mouseY < ry + OROW;
                if (i == selectedOffer) g.fill(x + OX, ry, x + OX + OW, ry + OROW, 0x804A9AE0);
                else if (over) g.fill(x + OX, ry, x + OX + OW, ry + OROW, 0x30FFFFFF);
                VillagerView.Offer o = v.offers().get(i);
                VillagerOfferRow.draw(g, font, o, x + OX + 4, ry + 2);
                // The uses/max counter sits to the right of the row, turning red when the offer is
                // out of stock.
                g.drawString(font, o.uses() + "/" + o.max(), x + OX + 4 + VillagerOfferRow.WIDTH + 6, ry + 6,
                        o.outOfStock() ? BAD : DIM, false);
            }
            scrollBar(g, x + OX + OW - 3, y + OY, OROW * OROWS, offerScroll, OROWS, v.offers().size());
        }

        // Card: portrait, XP bar and level pips.
        g.fill(x + CX, y + CY, x + CX + CW, y + CY + VROW * VROWS, 0xFF181A20);
        if (v != null) {
            g.fillGradient(x + CX + 1, y + CY + 1, x + CX + CW - 1, y + CY + FIGURE_H, 0xFF2A3550, 0xFF181A20);
            VillagerPortraits.draw(g, v, x + CX, y + CY + 2, x + CX + CW, y + CY + FIGURE_H, 30, mouseX, mouseY);
            // The bar is 52 px wide and sits 30 px below the figure, under the level pips.
            int bx = x + CX + 4, bw = CW - 8, by = y + CY + FIGURE_H + 30;
            g.fill(bx - 1, by - 1, bx + bw + 1, by + 5, 0xFF000000);
            g.fill(bx, by, bx + bw, by + 4, XP_BACK);
            g.fill(bx, by, bx + Math.round(bw * v.progress()), by + 4, XP);
            // A translucent 1 px line adds a highlight on top of the filled part.
            g.fill(bx, by, bx + Math.round(bw * v.progress()), by + 1, 0x60FFFFFF);
            // Five 8 px pips at a 10 px pitch, lit up to the villager's level; wandering traders
            // get none.
            for (int l = 1; l <= 5 && !v.wanderingTrader(); l++) {
                int px = x + CX + 6 + (l - 1) * 10;
                g.fill(px, y + CY + FIGURE_H + 20, px + 8, y + CY + FIGURE_H + 24, l <= v.level() ? WARN : 0xFF3A3E4A);
            }
        }

        // Money icon drawn beside the emerald count that renderLabels prints at imageWidth - 26.
        g.renderItem(new ItemStack(ModItems.money(10_000)), x + imageWidth - 44, y + 4);
    }

    private static void scrollBar(GuiGraphics g, int sx, int sy, int sh, int first, int visible, int total) {
        // No bar is drawn when every row fits.
        if (total <= visible) return;
        // The thumb is proportional with an 8 px minimum: a height of 128, 8 visible and 16 total
        // gives 64 px, and first = 4 puts it at sy + 32.
        int hh = Math.max(8, sh * visible / total);
        int hy = sy + Math.round((sh - hh) * ((float) first / Math.max(1, total - visible)));
        g.fill(sx, sy, sx + 3, sy + sh, 0xFF101218);
        g.fill(sx, hy, sx + 3, hy + hh, 0xFF8090B0);
    }

    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, LIGHT, false);
        // Green for online, yellow for no_power, and red for any other status.
        int color = status.equals("online") ? GOOD : status.equals("no_power") ? WARN : BAD;
        Component st = Component.translatable("gui.laptopmod.villager_market.status." + status);
        // Right-aligned to end 52 px before the right edge, clear of the money icon and count.
        g.drawString(font, st, imageWidth - 52 - font.width(st), 6, color, false);
        g.drawString(font, Integer.toString(emeralds), imageWidth - 26, 8, GOOD, false);
        g.drawString(font, Component.translatable("gui.laptopmod.villager_market.info",
                villagers.size(), range * 2 + 1, watts), LX, 17, DIM, false);
        if (villagers.isEmpty()) {
            Component empty = Component.translatable(status.equals("online")
                    ? "gui.laptopmod.villager_market.none" : "gui.laptopmod.villager_market.offline");
            int ty = LY + 4;
            // The empty-list text wraps to LW - 8 px at 10 px line spacing.
            for (FormattedCharSequence line : font.split(empty, LW - 8)) { g.drawString(font, line, LX + 4, ty, DIM, false); ty += 10; }
        }
        for (int r = 0; r < VROWS; r++) {
            int i = villagerScroll + r;
            if (i >= villagers.size()) break;
            VillagerView v = villagers.get(i);
            int ry = LY + r * VROW;
            fit(g, v.name(), LX + 17, ry + 1, LW - 22, LIGHT);
            small(g, Component.translatable("gui.laptopmod.villager_market.distance", v.dist(), v.offers().size()),
                    LX + 17, ry + 9, DIM, LW - 22);
        }
        VillagerView v = selected();
        if (v == null) g.drawString(font, Component.translatable("gui.laptopmod.villager_market.pick"), OX + 6, OY + 6, DIM, false);
        else {
            int ty = CY + FIGURE_H + 2;
            fit(g, v.name(), CX + 3, ty, CW - 6, LIGHT);
            Component lvl = v.wanderingTrader() ? Component.translatable("gui.laptopmod.villager_market.wanderer")
                    : Component.translatable("merchant.level." + Math.max(1, v.level()));
            fit(g, lvl, CX + 3, ty + 10, CW - 6, WARN);
            // A villager with xpToNext of 0 shows either the max-level text or, for a wandering
            // trader, the no-levels text.
            Component xp = v.xpToNext() > 0 ? Component.translatable("gui.laptopmod.villager_market.xp", v.xp(), v.xpToNext())
                    : Component.translatable(v.wanderingTrader() ? "gui.laptopmod.villager_market.no_levels"
                    : "gui.laptopmod.villager_market.max_level");
            small(g, xp, CX + 3, ty + 35, DIM, CW - 6);
            small(g, Component.translatable("gui.laptopmod.villager_market.distance", v.dist(), v.offers().size()),
                    CX + 3, ty + 43, DIM, CW - 6);
        }

        int by = OY + OROW * OROWS + 14;
        // The count is centred at OX + 27, between the "-" button (OX..OX+14) and the "+" button
        // (OX+40..OX+54).
        g.drawCenteredString(font, Integer.toString(times), OX + 27, by + 3, LIGHT);
        if (v != null && selectedOffer >= 0 && selectedOffer < v.offers().size()) {
            VillagerView.Offer o = v.offers().get(selectedOffer);
            Component total = Component.translatable("os.laptopmod.villagers.total_of", times, o.total(times));
            // The total text gets 32 px between the "+" button and the Trade button.
            small(g, total, OX + 58, by + 4, DIM, OW - 62 - 58 - 2);
        }
        if (message != null) fit(g, message, LX, OY + OROW * OROWS + 32, imageWidth - 16, messageOk ? GOOD : BAD);
    }

    /**
     * Text that fits is drawn as is; otherwise it is scaled down, but not below 0.5, so a width of
     * 150 in a 100 px space scales by about 0.67.
     */
    private void fit(GuiGraphics g, Component t, int tx, int ty, int maxW, int color) {
        int tw = font.width(t);
        if (tw <= maxW) { g.drawString(font, t, tx, ty, color, false); return; }
        float s = Math.max(0.5F, maxW / (float) tw);
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }

    private void small(GuiGraphics g, Component t, int tx, int ty, int color, int maxW) {
        // The scale is never above 0.6 and has no lower bound, so a text 200 px wide in 54 px is
        // drawn at 0.27.
        float s = Math.min(0.6F, maxW / (float) Math.max(1, font.width(t)));
        g.pose().pushPose();
        g.pose().translate(tx, ty, 0);
        g.pose().scale(s, s, 1);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }
}
