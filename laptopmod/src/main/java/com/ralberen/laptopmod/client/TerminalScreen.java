/*
 * Client-side container screen that draws a power summary and a scrollable device list from values
 * read off the menu. renderBg paints the panel, three fill bars, device row backgrounds, state
 * dots, block icons and the scrollbar, while renderLabels draws the text on top in panel-local
 * coordinates. render adds a per-row device tooltip in place of the normal slot tooltip. The two
 * mutable fields are shared by all of these: serverScroll is the index of the first visible row,
 * moved by the wheel and by dragging the thumb. dragging is set by a click on the bar and cleared
 * on release.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.TerminalMenu;
import com.ralberen.laptopmod.net.DeviceListPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Power overview GUI for {@code TerminalMenu}. */
public class TerminalScreen extends AbstractContainerScreen<TerminalMenu> {

    private static final int LIGHT = 0xE0E0E0;
    private static final int DIM = 0x9AA0AA;
    // Device state colours, indexed by the clamped device state.
    private static final int[] STATE_COLOR = {0x9AA0AA, 0x55DD77, 0x80868F, 0xFF7070};
    // Scrollable device list near the bottom of the screen.
    private static final int LIST_Y = 148;
    private static final int ROW_H = 12;
    private static final int ROWS = 8;
    private static final int LIST_H = ROWS * ROW_H;
    private static final int BAR_W = 6;   // scrollbar track width

    /**
     * Index of the first visible device row, kept between 0 and maxServerScroll(); renderBg
     * re-clamps it every frame before rows and the thumb are drawn.
     */
    private int serverScroll;
    private boolean dragging;

    /**
     * The panel is 240 by 254; the inventory label's y of -1000 places it far outside the panel,
     * so only the title label shows.
     */
    public TerminalScreen(TerminalMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 240;
        this.imageHeight = 254;
        this.inventoryLabelY = -1000;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    /**
     * Last valid first-row index; for example 11 devices with 8 rows gives 3, and any list of 8 or
     * fewer gives 0, which disables scrolling.
     */
    private int maxServerScroll() {
        return Math.max(0, menu.deviceList().size() - ROWS);
    }

    /**
     * Covers the whole list width including the scrollbar column, so callers that must ignore the
     * bar also test overBar.
     */
    private boolean overServerList(double mx, double my) {
        return mx >= leftPos + 8 && mx < leftPos + imageWidth - 8
                && my >= topPos + LIST_Y && my < topPos + LIST_Y + LIST_H;
    }

    // The scrollbar track at the right edge of the device list; dragging its thumb
    // maps to the same scroll offset the mouse wheel changes.
    private int barX() {
        return leftPos + imageWidth - 8 - BAR_W;
    }

    private boolean overBar(double mx, double my) {
        return mx >= barX() && mx < barX() + BAR_W
                && my >= topPos + LIST_Y && my < topPos + LIST_Y + LIST_H;
    }

    /**
     * Thumb height is the visible fraction of the 96-pixel track with a 10-pixel floor: 16 devices
     * gives 96*8/16 = 48, 100 devices gives 7 and is raised to 10, and 8 or fewer fills the track.
     */
    private int handleH() {
        return Math.max(10, LIST_H * ROWS / Math.max(ROWS, menu.deviceList().size()));
    }

    /**
     * Maps the cursor so the thumb centre follows it; with 16 devices the thumb is 48 and travel
     * 48, so a cursor 48 pixels into the list gives f = (48-24)/48 = 0.5 and an offset of
     * round(0.5*8) = 4.
     */
    private void dragTo(double my) {
        int travel = LIST_H - handleH();
        if (travel <= 0) return;
        double f = (my - topPos - LIST_Y - handleH() / 2.0) / travel;
        serverScroll = (int) Math.round(Math.max(0, Math.min(1, f)) * maxServerScroll());
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Dragging starts only for the left button and only when the list overflows; the first
        // click already jumps the thumb under the cursor.
        if (button == 0 && maxServerScroll() > 0 && overBar(mx, my)) {
            dragging = true;
            dragTo(my);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            dragTo(my);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared for every button before delegating, so a drag cannot outlive any release.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (overServerList(mx, my) && maxServerScroll() > 0) {
            // Moves exactly one row per event whatever the wheel delta; a positive scrollY (wheel
            // up) lowers the offset toward the top of the list.
            serverScroll = Math.max(0, Math.min(maxServerScroll(),
                    serverScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The hovered row index is the scroll offset plus the cursor's row within the list; the
        // scrollbar column is excluded so the thumb never shows a device tooltip.
        if (overServerList(mouseX, mouseY) && !overBar(mouseX, mouseY)) {
            int i = serverScroll + (mouseY - topPos - LIST_Y) / ROW_H;
            List<DeviceListPayload.Entry> devices = menu.deviceList();
            if (i >= 0 && i < devices.size()) {
                DeviceListPayload.Entry e = devices.get(i);
                BlockPos pos = e.pos();
                List<Component> lines = new ArrayList<>(List.of(e.name()));
                // The info line is added only when it has text, so the tooltip is the name,
                // optional info, then the block position.
                if (!e.info().getString().isEmpty()) {
                    lines.add(e.info());
                }
                lines.add(Component.translatable("gui.laptopmod.terminal.dev.at",
                        pos.getX(), pos.getY(), pos.getZ()));
                g.renderComponentTooltip(font, lines, mouseX, mouseY);
                // Returning here skips renderTooltip, so a device tooltip replaces any slot
                // tooltip for this frame.
                return;
            }
        }
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF2A2C34);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF101218);
        g.fill(x, y + 18, x + imageWidth, y + 19, 0xFF3A3E4A);

        // Fill colour follows the percentage: 15 or below is red, 16 to 40 amber, above 40 green.
        int percent = LaptopStorage.percent(menu.stored(), menu.capacity());
        int bw = imageWidth - 16;
        bar(g, x + 8, y + 44, bw, percent / 100f,
                percent <= 15 ? 0xFFE05050 : percent <= 40 ? 0xFFE0A030 : 0xFF35D06A);
        // Production relative to peak; running computers relative to all computers.
        int peak = Math.max(1, menu.peak());
        // A peak of at least 1 avoids dividing by zero, and production above the peak is capped at
        // a full bar.
        bar(g, x + 8, y + 77, bw, Math.min(1f, menu.made() / (float) peak), 0xFFF0C040);
        // With no computers the bar stays empty instead of dividing by zero.
        bar(g, x + 8, y + 110, bw,
                menu.computers() == 0 ? 0 : menu.running() / (float) menu.computers(), 0xFF4A9AE0);

        // ── Device list ──────────────────────────────────────────────────────────
        g.fill(x, y + LIST_Y - 15, x + imageWidth, y + LIST_Y - 14, 0xFF3A3E4A);
        g.fill(x + 8, y + LIST_Y - 1, x + imageWidth - 8, y + LIST_Y + LIST_H, 0xFF181A20);
        List<DeviceListPayload.Entry> devices = menu.deviceList();
        // Keeps the offset valid when the list is now shorter than when it was scrolled;
        // renderLabels then reads the same clamped value.
        serverScroll = Math.max(0, Math.min(maxServerScroll(), serverScroll));
        int rowRight = x + imageWidth - 10 - BAR_W;   // stop short of the scrollbar
        for (int row = 0; row < ROWS; row++) {
            int i = serverScroll + row;
            if (i >= devices.size()) break;
            DeviceListPayload.Entry e = devices.get(i);
            int ry = y + LIST_Y + row * ROW_H;
            boolean over = mouseX >= x + 9 && mouseX < rowRight
                    && mouseY >= ry && mouseY < ry + ROW_H;
            // A hovered row is highlighted; otherwise rows alternate between two dark shades.
            g.fill(x + 9, ry, rowRight, ry + ROW_H - 1,
                    over ? 0xFF2C3040 : (row % 2 == 0 ? 0xFF20222A : 0xFF1C1E25));
            // State dot — drawn opaque, with an explicit alpha byte.
            g.fill(x + 9, ry, x + 11, ry + ROW_H - 1,
                    0xFF000000 | STATE_COLOR[Math.max(0, Math.min(3, e.state()))]);
            // Blocks with no item form yield an empty stack and get no icon.
            ItemStack icon = new ItemStack(BuiltInRegistries.BLOCK.get(e.block()).asItem());
            if (!icon.isEmpty()) {
                g.pose().pushPose();
                // The 16-pixel item is scaled by 0.65 to about 10 pixels so it fits inside a
                // 12-pixel row.
                g.pose().translate(x + 13, ry + 0.5f, 0);
                g.pose().scale(0.65f, 0.65f, 1f);
                g.renderItem(icon, 0, 0);
                g.pose().popPose();
            }
        }

        // Scrollbar: always drawn, thumb spanning the whole track when the list fits.
        int bx = barX();
        g.fill(bx, y + LIST_Y, bx + BAR_W, y + LIST_Y + LIST_H, 0xFF101218);
        g.fill(bx, y + LIST_Y, bx + 1, y + LIST_Y + LIST_H, 0xFF2A2C34);
        int hh = handleH();
        // Thumb top moves in proportion to the offset; with 16 devices and offset 4 of 8 it sits
        // (96-48)*0.5 = 24 pixels down.
        int hy = y + LIST_Y + (maxServerScroll() == 0 ? 0
                : Math.round((LIST_H - hh) * (serverScroll / (float) maxServerScroll())));
        boolean hot = dragging || overBar(mouseX, mouseY);
        // A grey thumb marks a list that cannot scroll; otherwise it brightens while dragged or
        // hovered.
        int handle = maxServerScroll() == 0 ? 0xFF3A3E4A : hot ? 0xFFA8B8D8 : 0xFF8090B0;
        g.fill(bx + 1, hy, bx + BAR_W, hy + hh, handle);
        g.fill(bx + 1, hy, bx + BAR_W, hy + 1, 0x40FFFFFF); // top glint
    }

    /**
     * Draws a one-pixel outline, a dark track, then a fill of w times f clamped to 0 to 1 with a
     * two-pixel highlight; for example w = 224 and f = 0.5 fills 112 pixels.
     */
    private static void bar(GuiGraphics g, int x, int y, int w, float f, int color) {
        g.fill(x - 1, y - 1, x + w + 1, y + 8, 0xFF3A3E4A);
        g.fill(x, y, x + w, y + 7, 0xFF1C1E26);
        int fill = Math.round(w * Math.max(0, Math.min(1, f)));
        g.fill(x, y, x + fill, y + 7, color);
        g.fill(x, y, x + fill, y + 2, 0x40FFFFFF);
    }

    /**
     * Locale.ROOT gives comma grouping on any client locale, e.g. 12345 becomes 12,345.
     */
    private static String formatNumber(int v) {
        return java.lang.String.format(Locale.ROOT, "%,d", v);
    }

    // Draws a line, scaling it down (vertically centred) only when it is wider than
    // maxW. Short lines stay 1:1.
    private void line(GuiGraphics g, Component t, int tx, int ty, int maxW, int color) {
        int tw = font.width(t);
        if (tw <= maxW) {
            g.drawString(font, t, tx, ty, color, false);
            return;
        }
        // Scale factor shrinks the text to exactly maxW; a 200-pixel line in 100 pixels gets s =
        // 0.5 and is shifted down by a quarter of the line height to stay centred.
        float s = (float) maxW / tw;
        g.pose().pushPose();
        g.pose().translate(tx, ty + font.lineHeight * (1 - s) / 2f, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, t, 0, 0, color, false);
        g.pose().popPose();
    }

    private void lineRight(GuiGraphics g, Component t, int right, int ty, int maxW, int color) {
        // Starts the text at right minus its drawn width, which is capped at maxW because longer
        // text is scaled down to maxW.
        line(g, t, right - Math.min(maxW, font.width(t)), ty, maxW, color);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel's top-left corner, unlike renderBg.
        int full = imageWidth - 16;   // usable column width
        int right = imageWidth - 8;   // right-aligned columns end here

        // Title gets whatever width remains after the devices column; stats use the
        // full row width.
        Component devices = Component.translatable("gui.laptopmod.terminal.devices",
                menu.devices());
        // The devices column width is capped at 70, matching the maxW passed to lineRight, so the
        // title's width budget always matches what is drawn.
        int devW = Math.min(70, font.width(devices));
        line(g, title, titleLabelX, titleLabelY, full - devW - 6, LIGHT);
        lineRight(g, devices, right, 6, 70, DIM);

        int percent = LaptopStorage.percent(menu.stored(), menu.capacity());
        line(g, Component.translatable("gui.laptopmod.terminal.stored", percent,
                formatNumber(menu.stored()), formatNumber(menu.capacity())), 8, 23, full, LIGHT);
        line(g, Component.translatable("gui.laptopmod.terminal.ups", menu.upsUnits()), 8, 33, full, DIM);
        line(g, Component.translatable("gui.laptopmod.terminal.produced", formatNumber(menu.made())),
                8, 56, full, LIGHT);
        line(g, Component.translatable("gui.laptopmod.terminal.producers", menu.producers(),
                menu.solarPanels(), menu.producers() - menu.solarPanels()), 8, 66, full, DIM);
        line(g, Component.translatable("gui.laptopmod.terminal.used",
                formatNumber(menu.watts()), formatNumber(menu.chargeRate())), 8, 89, full, LIGHT);
        line(g, Component.translatable("gui.laptopmod.terminal.computers", menu.running(),
                menu.computers(), menu.charging(), menu.chargers()), 8, 99, full, DIM);

        // The import/export mode gets a fixed right column, and the balance is capped
        // to end short of it — no overlap at any length.
        int net = menu.made() - menu.chargeRate() - menu.watts() / 20;
        Component mode = Component.translatable(menu.exporting()
                ? "gui.laptopmod.terminal.export" : "gui.laptopmod.terminal.import");
        int modeW = Math.min(80, font.width(mode));
        line(g, Component.translatable("gui.laptopmod.terminal.balance",
                        (net >= 0 ? "+" : "") + formatNumber(net)),
                8, 123, full - modeW - 8, net >= 0 ? 0x55FF77 : 0xFF7070);
        lineRight(g, mode, right, 123, 80, menu.exporting() ? 0xF0C040 : DIM);

        List<DeviceListPayload.Entry> list = menu.deviceList();
        line(g, Component.translatable("gui.laptopmod.terminal.device_list", list.size()),
                8, LIST_Y - 11, full, LIGHT);
        if (list.isEmpty()) {
            line(g, Component.translatable("gui.laptopmod.terminal.no_devices"),
                    14, LIST_Y + 2, full - 14, DIM);
        }
        // Text ends at 213 in panel coordinates, leaving room for the scrollbar.
        int textRight = imageWidth - 13 - BAR_W;  // columns stop short of the scrollbar
        for (int row = 0; row < ROWS; row++) {
            int i = serverScroll + row;
            if (i >= list.size()) break;
            DeviceListPayload.Entry e = list.get(i);
            int ty = LIST_Y + 2 + row * ROW_H;
            int nameX = 25;
            // Info takes at most 100 pixels at the right and the name gets the rest; empty info
            // has width 0, so the name uses the whole row and no info is drawn.
            int infoW = Math.min(font.width(e.info()), 100);
            // The info text reuses the state colour, clamped to the four table entries like the
            // dot.
            int color = STATE_COLOR[Math.max(0, Math.min(3, e.state()))];
            line(g, e.name(), nameX, ty, textRight - nameX - infoW - 6, LIGHT);
            if (infoW > 0) {
                lineRight(g, e.info(), textRight, ty, 100, color);
            }
        }
    }
}
