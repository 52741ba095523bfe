/*
 * Draws the terminal container screen from values held by TerminalMenu: renderBg paints the frame,
 * three progress bars and the shaded server rows, and renderLabels writes the matching text over
 * them. Both passes read the same menu getters and the shared serverScroll offset, so each row's
 * shading and its text line up at LIST_Y + row * ROW_H. mouseScrolled changes serverScroll only
 * while the pointer is over the list, and renderBg clamps it every frame before renderLabels reads
 * it, so a list that has shrunk cannot leave the offset past its end.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.TerminalMenu;
import com.ralberen.laptopmod.net.ServerListPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Terminal screen. The upper part shows device usage: stored energy, UPS
 * units, solar made vs used, and computers running. Below it is a
 * scrollable list of servers with their storage use.
 */
public class TerminalScreen extends AbstractContainerScreen<TerminalMenu> {
    private static final int LIGHT = 0xE0E0E0;
    private static final int DIM = 0x9AA0AA;

    /**
     * The list starts 138 px below topPos and shows six rows of 11 px, so it spans 66 px and ends
     * at 204, inside the 214 px image.
     */
    private static final int LIST_Y = 138;
    private static final int ROW_H = 11;
    private static final int ROWS = 6;
    private static final int LIST_H = ROW_H * ROWS;
    /** Which server the list is scrolled to; corrected each frame. */
    private int serverScroll;

    public TerminalScreen(TerminalMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 200;
        this.imageHeight = 214;
        // Moves the player inventory label far above the screen so it is never visible.
        this.inventoryLabelY = -1000;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
    }

    /**
     * Index of the highest allowed first row: with 10 servers it is 4, so the last view shows
     * servers 4 to 9; with six or fewer it is 0, which turns off scrolling and the scrollbar.
     */
    private int maxServerScroll() {
        return Math.max(0, ((TerminalMenu) menu).servers().size() - ROWS);
    }

    /**
     * Uses the same 8 px side inset and vertical span as the list background, so only the visible
     * rows react to the wheel.
     */
    private boolean overServerList(double mx, double my) {
        return mx >= leftPos + 8 && mx < leftPos + imageWidth - 8
                && my >= topPos + LIST_Y && my < topPos + LIST_Y + LIST_H;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Each wheel event moves exactly one row, whatever its size: signum turns any positive
        // scrollY into -1, so the list moves up, and the result is clamped to 0..maxServerScroll.
        // Returning true consumes the event; outside the list it goes to the default handling.
        if (overServerList(mx, my) && maxServerScroll() > 0) {
            serverScroll = Math.max(0, Math.min(maxServerScroll(),
                    serverScroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    @SuppressWarnings("null")
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // Outer 2 px border, then the panel body, then a 1 px divider under the title row at y +
        // 18.
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF2A2C34);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF101218);
        g.fill(x, y + 18, x + imageWidth, y + 19, 0xFF3A3E4A);

        int percent = LaptopStorage.percent(menu.stored(), menu.capacity());
        // Red at 15 % or less, amber up to 40 %, green above.
        int fill = percent <= 15 ? 0xFFE05050 : percent <= 40 ? 0xFFE0A030 : 0xFF35D06A;
        bar(g, x + 8, y + 50, 184, percent / 100f, fill);

        // Full scale is 30 per solar panel, and Math.max keeps the divisor at least 1 with no
        // panels; for example 4 panels give 120, and made = 90 fills 0.75 of 184 px, or 138 px.
        // Output above full scale is capped at a full bar.
        int peak = Math.max(1, menu.solarPanels() * 30);
        bar(g, x + 8, y + 82, 184, Math.min(1f, menu.made() / (float) peak), 0xFFF0C040);

        // With no computers the bar is empty, so there is no division by zero.
        bar(g, x + 8, y + 114, 184,
                menu.computers() == 0 ? 0 : menu.running() / (float) menu.computers(),
                0xFF4A9AE0);

        // Server list.
        g.fill(x, y + LIST_Y - 10, x + imageWidth, y + LIST_Y - 9, 0xFF3A3E4A);
        g.fill(x + 8, y + LIST_Y - 1, x + imageWidth - 8, y + LIST_Y + LIST_H, 0xFF181A20);
        List<ServerListPayload.Entry> servers = menu.servers();
        // Clamped here, not only when scrolling, because the server list from the menu can shrink
        // between frames.
        serverScroll = Math.max(0, Math.min(maxServerScroll(), serverScroll));
        for (int row = 0; row < ROWS; row++) {
            int index = serverScroll + row;
            if (index >= servers.size()) {
                break;
            }
            ServerListPayload.Entry server = servers.get(index);
            int row_y = y + LIST_Y + 1 + row * ROW_H;
            int fillPercent = LaptopStorage.percent(server.used(), server.capacity());
            // Idle servers are grey whatever their fill; running ones turn red at 95 % or more,
            // amber at 75 % or more, otherwise blue.
            int color = !server.running() ? 0xFF50545C
                    : fillPercent >= 95 ? 0xFFE05050
                    : fillPercent >= 75 ? 0xFFE0A030
                    : 0xFF35A8D0;
            // Scales to imageWidth - 20 = 180 px; for example 300 used of 1200 gives 45 px. Use
            // above capacity is capped at the full width, and a capacity of zero or less draws no
            // fill.
            int fillW = server.capacity() <= 0 ? 0
                    : Math.round((imageWidth - 20)
                    * Math.min(1f, server.used() / (float) server.capacity()));
            g.fill(x + 9, row_y, x + imageWidth - 9, row_y + ROW_H - 1, 0xFF20222A);
            // Keeps the status RGB but forces alpha to 0x50, so the fill only tints the row and
            // the text drawn later stays readable.
            g.fill(x + 9, row_y, x + 9 + fillW, row_y + ROW_H - 1, (color & 0x00FFFFFF) | 0x50000000);
        }
        // Scrollbar, drawn only when the list overflows the frame.
        if (maxServerScroll() > 0) {
            int trackX = x + imageWidth - 6;
            g.fill(trackX, y + LIST_Y, trackX + 3, y + LIST_Y + LIST_H, 0xFF101218);
            // Thumb height is the visible share of the 66 px track, at least 8 px: 12 servers give
            // 396 / 12 = 33 px, while 60 servers give 6, which is raised to 8.
            int thumb = Math.max(8, LIST_H * ROWS / Math.max(ROWS, servers.size()));
            // Places the thumb over the free part of the track in proportion to the scroll: with
            // 12 servers, scroll 3 of 6 gives (66 - 33) * 0.5 = 16.5, which rounds to 17 px.
            int thumbY = y + LIST_Y + Math.round(
                    (LIST_H - thumb) * (serverScroll / (float) maxServerScroll()));
            g.fill(trackX, thumbY, trackX + 3, thumbY + thumb, 0xFF8090B0);
        }
    }

    /**
     * Draws a 1 px outline, a dark 7 px track, the fill clamped to 0..1 of the width, and a
     * translucent 2 px highlight along the top of the fill.
     */
    private static void bar(GuiGraphics g, int x, int y, int w, float fraction, int color) {
        g.fill(x - 1, y - 1, x + w + 1, y + 8, 0xFF3A3E4A);
        g.fill(x, y, x + w, y + 7, 0xFF1C1E26);
        int fill = Math.round(w * Math.max(0f, Math.min(1f, fraction)));
        g.fill(x, y, x + fill, y + 7, color);
        g.fill(x, y, x + fill, y + 2, 0x40FFFFFF);
    }

    private static String formatNumber(int value) {
        // Locale.ROOT fixes comma grouping whatever the client's language, so 1234567 always shows
        // as "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to leftPos/topPos, so the text at y 24, 62 and 94 sits
        // above the bars drawn at y + 50, y + 82 and y + 114 in renderBg.
        g.drawString(font, title, titleLabelX, titleLabelY, LIGHT, false);
        g.drawString(font, Component.translatable("gui.laptopmod.terminal.devices", menu.devices()),
                130, 6, DIM, false);

        int percent = LaptopStorage.percent(menu.stored(), menu.capacity());
        g.drawString(font, Component.translatable("gui.laptopmod.terminal.stored",
                percent, formatNumber(menu.stored()), formatNumber(menu.capacity())), 8, 24, LIGHT, false);
        g.drawString(font, Component.translatable("gui.laptopmod.terminal.ups", menu.upsUnits()), 8, 36, DIM, false);

        g.drawString(font, Component.translatable("gui.laptopmod.terminal.produced", formatNumber(menu.made())),
                8, 62, LIGHT, false);
        g.drawString(font, Component.translatable("gui.laptopmod.terminal.solar", menu.solarPanels()),
                8, 72, DIM, false);

        g.drawString(font, Component.translatable("gui.laptopmod.terminal.used",
                formatNumber(menu.watts()), formatNumber(menu.chargeRate())), 8, 94, LIGHT, false);
        g.drawString(font, Component.translatable("gui.laptopmod.terminal.computers",
                menu.running(), menu.computers(), menu.charging(), menu.chargers()), 8, 104, DIM, false);

        // Net is made minus chargeRate minus watts / 20, using integer division: made 120,
        // chargeRate 30 and watts 500 give 120 - 30 - 25 = 65, shown as "+65" in green. A negative
        // result is shown in red, with its own minus sign.
        int net = menu.made() - menu.chargeRate() - menu.watts() / 20;
        g.drawString(font, Component.translatable("gui.laptopmod.terminal.balance",
                        (net >= 0 ? "+" : "") + formatNumber(net)),
                8, 122, net >= 0 ? 0x55FF77 : 0xFF7070, false);

        List<ServerListPayload.Entry> servers = menu.servers();
        g.drawString(font, Component.translatable("gui.laptopmod.terminal.servers", servers.size()),
                8, LIST_Y - 9, LIGHT, false);
        if (servers.isEmpty()) {
            g.drawString(font, Component.translatable("gui.laptopmod.terminal.no_servers"), 12, LIST_Y + 2, DIM, false);
        }
        // Mirrors the row loop in renderBg and uses the serverScroll value clamped there this
        // frame; index + 1 makes the shown server numbers start at 1.
        for (int row = 0; row < ROWS; row++) {
            int index = serverScroll + row;
            if (index >= servers.size()) {
                break;
            }
            ServerListPayload.Entry server = servers.get(index);
            int fillPercent = LaptopStorage.percent(server.used(), server.capacity());
            Component line = Component.translatable("gui.laptopmod.terminal.server_entry",
                    index + 1, formatNumber(server.used()), formatNumber(server.capacity()), fillPercent);
            if (!server.running()) {
                // The line is typed as Component, so copy() gives a mutable component that the
                // idle suffix can be appended to.
                line = line.copy().append(Component.translatable("gui.laptopmod.terminal.server_idle"));
            }
            g.drawString(font, line, 12, LIST_Y + 2 + row * ROW_H, server.running() ? LIGHT : DIM, false);
        }
    }
}
