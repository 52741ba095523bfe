/*
 * Client screen for a storage rack. It shows a scrollable server list on the left, a 9×9 file grid
 * in the middle and the player inventory below. The server list scrolls only on the client, in
 * serverScroll. File-grid scrolling, picking a server and going back are sent to the server as
 * container button clicks, and the screen redraws from menu.scroll(), menu.filter() and the other
 * menu values once they change. Each edit in the search box sends a SearchPayload. Until
 * menu.booted() is true, the grid sits behind a loading overlay and wheel and drag scrolling of
 * the files do nothing.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.menu.ServerPoolMenu;
import com.ralberen.laptopmod.net.SearchPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Rack GUI — a scrollable server list plus up to 81 large file slots. */
public class ServerPoolScreen extends AbstractContainerScreen<ServerPoolMenu> {

    private static final int LIGHT = 0xE0E0E0, DIM = 0x9AA0AA;

    // File browser (slots drawn manually, 9-wide).
    private static final int GRID_X = 72, GRID_Y = 18, GRID_W = 9 * 18, GRID_H = 9 * 18;
    private static final int SCROLL_W = 4;

    // Server list (left column) — 13 rows of 12px.
    private static final int LIST_X = 8, LIST_W = 56, ROW_H = 12, BAR_H = 11;
    /**
     * 13 rows of 12px take 156px, which fits in the 162px grid height; a 14th row would not fit.
     */
    private static final int ROWS = 13;
    /**
     * Index of the first server row shown; it never leaves this screen and renderBg re-clamps it
     * every frame in case the list has shrunk.
     */
    private int serverScroll;
    /**
     * Set by a press on the file scroll track and cleared on any mouse release; while set, drags
     * move the file grid.
     */
    private boolean dragging;
    /**
     * Last row requested through scrollTo, so a drag that keeps landing on the same row before
     * menu.scroll() updates sends it only once; -1 means nothing is pending.
     */
    private int lastScrollSent = -1;

    /** Filename search input in the panel header. */
    private EditBox search;
    /**
     * Kept outside the EditBox so the typed text survives init() running again and rebuilding the
     * box.
     */
    private String searchText = "";

    public ServerPoolScreen(ServerPoolMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 8 + 56 + 8 + 162 + 4 + 6 = 244px: list margin and column, gap, grid, scroll track and
        // right margin.
        this.imageWidth = 8 + 56 + 8 + GRID_W + SCROLL_W + 6;
        // 18 + 162 + 16 + 54 + 4 + 18 + 10 = 282px; the inventory frames in renderBg sit at 196
        // (three rows) and 254 (hotbar) inside this height.
        this.imageHeight = GRID_Y + GRID_H + 16 + 3 * 18 + 4 + 18 + 10;
        // Moving the vanilla labels to -1000 keeps them out of view; renderLabels draws its own
        // text instead.
        this.inventoryLabelY = -1000;
        this.titleLabelX = -1000;
    }

    @Override
    protected void init() {
        super.init();
        search = new EditBox(font, leftPos + LIST_X, topPos + 3, imageWidth - 16, 13,
                Component.translatable("gui.laptopmod.search"));
        search.setHint(Component.translatable("gui.laptopmod.search").withStyle(ChatFormatting.DARK_GRAY));
        search.setMaxLength(64);
        // The value is restored before the responder is attached, so restoring it sends no
        // SearchPayload.
        search.setValue(searchText);
        // Each edit is sent to the server as a search request.
        search.setResponder(text -> {
            searchText = text;
            PacketDistributor.sendToServer(new SearchPayload(menu.containerId, text));
        });
        addRenderableWidget(search);
    }

    @Override
    public boolean keyPressed(int keyCode, int scan, int modifiers) {
        // 256 is the GLFW Escape key; it returns to the laptop when the menu was opened from a
        // computer and closes the container otherwise.
        if (keyCode == 256 && minecraft != null && minecraft.player != null) { // Esc
            if (menu.fromComputer()) goBack(); else minecraft.player.closeContainer();
            return true;
        }
        // While the search box has focus it swallows all other keys.
        return search.keyPressed(keyCode, scan, modifiers) || search.canConsumeInput()
                || super.keyPressed(keyCode, scan, modifiers);
    }

    private void goBack() {
        if (minecraft != null && minecraft.gameMode != null) {
            // Button id 9000 asks the server menu to go back; it is kept apart from the 100+row
            // and 5000+index ranges.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 9000);
        }
    }

    private int maxServerScroll() {
        // With 20 servers and 13 rows, the list can scroll 7 rows; with 13 or fewer, 0.
        return Math.max(0, menu.servers().size() - ROWS);
    }

    private boolean overServerList(double mx, double my) {
        return mx >= leftPos + LIST_X && mx < leftPos + LIST_X + LIST_W
                && my >= topPos + GRID_Y && my < topPos + GRID_Y + GRID_H;
    }

    // ------------------------------------------------ file-grid scroll bar

    private int trackX() { return leftPos + GRID_X + GRID_W + 3; }

    private int handleHeight() {
        int rows = Math.max(1, menu.rows());
        // The thumb shows 9 of menu.rows() rows: 27 rows gives round(1458 / 27) = 54px; 9 rows or
        // fewer fill the whole 162px track; 200 rows gives 7, raised to 12.
        return Math.max(12, Math.round(9 * GRID_H / (float) Math.max(rows, 9)));
    }

    private boolean overFiles(double mx, double my) {
        // The hit box runs one pixel past the scroll track, so the wheel also works over the bar.
        return mx >= leftPos + GRID_X && mx < trackX() + SCROLL_W + 1
                && my >= topPos + GRID_Y && my < topPos + GRID_Y + GRID_H;
    }

    private void scrollTo(int row) {
        row = Math.max(0, Math.min(menu.maxScroll(), row));
        // Nothing is sent for the row already shown or the row just requested.
        if (row == menu.scroll() || row == lastScrollSent) return;
        lastScrollSent = row;
        // Sent as button id 100 + row, so row 0 is id 100.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                    100 + row);
        }
    }

    private void dragTo(double my) {
        int range = GRID_H - handleHeight();
        if (range <= 0 || menu.maxScroll() <= 0) return;
        // Subtracting half the thumb keeps the thumb centred on the cursor; with a 54px thumb, a
        // cursor 81px into the grid gives (81 − 27) / 108 = 0.5, which scrolls to half of
        // maxScroll.
        double f = (my - (topPos + GRID_Y) - handleHeight() / 2.0) / range;
        f = Math.max(0, Math.min(1, f));
        scrollTo((int) Math.round(f * menu.maxScroll()));
    }

    // ------------------------------------------------ input

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (overServerList(mx, my) && maxServerScroll() > 0) {
            // Only the sign of the wheel delta counts, one row per notch; scrolling up (sy > 0)
            // lowers serverScroll.
            serverScroll = Math.max(0, Math.min(maxServerScroll(), serverScroll - (int) Math.signum(sy)));
            return true;
        }
        if (menu.booted() && overFiles(mx, my) && menu.maxScroll() > 0) {
            // A wheel step resets the dedupe, so it can request a row that an earlier drag already
            // sent.
            lastScrollSent = -1;
            scrollTo(menu.scroll() + (sy > 0 ? -1 : 1));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0 && overServerList(mx, my)) {
            // A click 160px down the list gives row 13 on top of serverScroll; the next check
            // rejects that partial row because only 13 rows are drawn.
            int idx = serverScroll + (int) ((my - (topPos + GRID_Y)) / ROW_H);
            if (idx - serverScroll < ROWS && idx < menu.servers().size()
                    && minecraft != null && minecraft.gameMode != null) {
                // Button id 5000 + index selects that server as the filter, which menu.filter()
                // then reports.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                        5000 + idx);
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
                return true;
            }
        }
        // The press area reaches one pixel past each side of the 4px track and needs a booted grid
        // with something to scroll.
        if (button == 0 && menu.booted() && menu.maxScroll() > 0
                && mx >= trackX() - 1 && mx < trackX() + SCROLL_W + 1
                && my >= topPos + GRID_Y && my < topPos + GRID_Y + GRID_H) {
            dragging = true;
            lastScrollSent = -1;
            dragTo(my);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging) { dragTo(my); return true; }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Cleared on every button release, not only the left one.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    // ------------------------------------------------ rendering

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Slot tooltips are drawn before the server-list tooltip, which is handled below.
        renderTooltip(g, mouseX, mouseY);
        // Server-list tooltip: rank, used/capacity + %, idle, hint.
        int rx = mouseX - leftPos, ry = mouseY - topPos;
        if (rx >= LIST_X && rx < LIST_X + LIST_W && ry >= GRID_Y && ry < GRID_Y + GRID_H) {
            // The same row maths as mouseClicked, so the tooltip always matches the row that a
            // click would pick.
            int row = (ry - GRID_Y) / ROW_H;
            int idx = serverScroll + row;
            var servers = menu.servers();
            if (row < ROWS && idx < servers.size()) {
                com.ralberen.laptopmod.net.ServerListPayload.Entry e = servers.get(idx);
                int pct = com.ralberen.laptopmod.item.LaptopStorage.percent(e.used(), e.capacity());
                net.minecraft.network.chat.Component line = Component.translatable(
                        "gui.laptopmod.server_pool.entry", idx + 1,
                        String.format(java.util.Locale.ROOT, "%,d", e.used()),
                        String.format(java.util.Locale.ROOT, "%,d", e.capacity()), pct);
                if (!e.running()) line = line.copy().append(
                        Component.translatable("gui.laptopmod.terminal.server_idle"));
                // The hint text depends on whether this row is already the active filter.
                Component hint = Component.translatable(
                        menu.filter() == idx
                        ? "gui.laptopmod.server_pool.show_all"
                        : "gui.laptopmod.server_pool.show_one")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY);
                g.renderComponentTooltip(this.font, java.util.List.of(line, hint),
                        mouseX, mouseY);
            }
        }
    }

    /** Slot tooltips carry the exact stored count. */
    @Override
    protected java.util.List<net.minecraft.network.chat.Component> getTooltipFromContainerItem(ItemStack stack) {
        var tip = super.getTooltipFromContainerItem(stack);
        // Shows the full count with ROOT grouping, e.g. 12345 becomes "12,345", since the slot
        // itself shows only a shortened count.
        if (stack.getCount() > 1) {
            tip.add(Component.translatable("gui.laptopmod.stored",
                            String.format(java.util.Locale.ROOT, "%,d", stack.getCount()))
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        return tip;
    }

    /** Draws the item once and replaces the vanilla count with a shortened, scaled one. */
    @Override
    protected void renderSlotContents(GuiGraphics g, ItemStack stack, Slot slot, String countString) {
        if (stack.isEmpty()) {
            super.renderSlotContents(g, stack, slot, countString);
            return;
        }
        // The seed comes from the slot position, so each slot gets a stable, distinct seed.
        g.renderItem(stack, slot.x, slot.y, slot.x + slot.y * imageWidth);
        // A single-count copy lets the vanilla decorations draw without their own count, and the
        // empty text leaves room for drawCount.
        g.renderItemDecorations(font, stack.copyWithCount(1), slot.x, slot.y, "");
        if (stack.getCount() > 1) {
            // The count is anchored one pixel past the slot's bottom-right corner.
            drawCount(g, LaptopScreen.shortCount(stack.getCount()), slot.x + 17, slot.y + 17);
        }
    }

    /** A slot count scaled down and right-aligned at (slotX, slotY). */
    private void drawCount(GuiGraphics g, String text, int slotX, int slotY) {
        int w = font.width(text);
        g.pose().pushPose();
        // z = 200 lifts the text above the item drawn in the slot.
        g.pose().translate(slotX, slotY, 200f);
        g.pose().scale(0.6f, 0.6f, 1f);
        // Drawing at (−width, −8) in scaled space makes the text end at the anchor point, so it is
        // right-aligned and sits just above it.
        g.drawString(font, text, -w, -9 + 1, 0xFFFFFFFF, true);
        g.pose().popPose();
    }

    /** Sunken slot frame: grey fill, dark top/left edges, light bottom/right edges. */
    private static void slotFrame(GuiGraphics g, int ax, int ay) {
        g.fill(ax - 1, ay - 1, ax + 17, ay + 17, 0xFF8B8B8B);
        g.fill(ax - 1, ay - 1, ax + 17, ay, 0xFF373737);
        g.fill(ax - 1, ay - 1, ax, ay + 17, 0xFF373737);
        g.fill(ax - 1, ay + 16, ax + 17, ay + 17, 0xFFFFFFFF);
        g.fill(ax + 16, ay - 1, ax + 17, ay + 17, 0xFFFFFFFF);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x0 = leftPos, y0 = topPos;

        // Bay chrome.
        g.fill(x0 - 2, y0 - 2, x0 + imageWidth + 2, y0 + imageHeight + 2, 0xFF2A2C34);
        g.fill(x0, y0, x0 + imageWidth, y0 + imageHeight, 0xFF101218);
        g.fill(x0, y0 + GRID_Y, x0 + imageWidth, y0 + GRID_Y + 1, 0xFF3A3E4A);
        g.fill(x0 + LIST_X, y0 + GRID_Y - 1, x0 + LIST_X + LIST_W, y0 + GRID_Y + GRID_H, 0xFF181A20);

        // ---- left: server list — solid rows, hover/selected highlight,
        // usage bar per server.
        List<com.ralberen.laptopmod.net.ServerListPayload.Entry> servers = menu.servers();
        // Clamped here too because menu.servers() can shrink between frames while serverScroll
        // stays where it was.
        serverScroll = Math.max(0, Math.min(maxServerScroll(), serverScroll));
        for (int i = 0; i < ROWS; i++) {
            int idx = serverScroll + i;
            if (idx >= servers.size()) break;
            var e = servers.get(idx);
            int ry = y0 + GRID_Y + 1 + i * ROW_H;
            int pct = com.ralberen.laptopmod.item.LaptopStorage.percent(e.used(), e.capacity());
            // Idle servers get a fixed bar colour; running ones change colour at 75% and again at
            // 95%.
            int bar = !e.running() ? 0xFF50545C
                    : pct >= 95 ? 0xFFE05050 : pct >= 75 ? 0xFFE0A030 : 0xFF35A8D0;
            // Width is a share of the 54px inner row: 300 used of 1200 gives round(54 × 0.25) =
            // 14; a capacity of 0 or less gives 0 and skips the division.
            int fillW = e.capacity() <= 0 ? 0
                    : Math.round((LIST_W - 2) * Math.min(1f, e.used() / (float) e.capacity()));
            boolean picked = menu.filter() == idx;
            boolean hover = mouseX >= x0 + LIST_X && mouseX < x0 + LIST_X + LIST_W
                    && mouseY >= ry && mouseY < ry + BAR_H;

            g.fill(x0 + LIST_X + 1, ry, x0 + LIST_X + LIST_W - 1, ry + BAR_H,
                    picked ? 0xFF2E4A6E : (hover ? 0xFF2A2D38 : 0xFF20222A));
            if (picked) {    // solid outline — unmissable.
                g.fill(x0 + LIST_X + 1, ry, x0 + LIST_X + LIST_W - 1, ry + 1, 0xFF5AAAF0);
                g.fill(x0 + LIST_X + 1, ry + BAR_H - 1, x0 + LIST_X + LIST_W - 1, ry + BAR_H, 0xFF5AAAF0);
                g.fill(x0 + LIST_X + 1, ry, x0 + LIST_X + 2, ry + BAR_H, 0xFF5AAAF0);
                g.fill(x0 + LIST_X + LIST_W - 2, ry, x0 + LIST_X + LIST_W - 1, ry + BAR_H, 0xFF5AAAF0);
            }
            // The bar colour keeps its RGB but takes alpha 0x50, so the usage fill tints the row
            // background instead of covering it.
            g.fill(x0 + LIST_X + 1, ry, x0 + LIST_X + 1 + fillW, ry + BAR_H, (bar & 0x00FFFFFF) | 0x50000000);

            net.minecraft.network.chat.Component label = net.minecraft.network.chat.Component
                    .translatable("gui.laptopmod.server_pool.bar", idx + 1, pct);
            // Width is capped at 50px for centring, so an overlong label starts 3px in rather than
            // left of the column.
            int lw = Math.min(font.width(label), LIST_W - 6);
            g.drawString(font, label, x0 + LIST_X + (LIST_W - lw) / 2, ry + 2,
                    e.running() ? LIGHT : DIM, true);
        }
        if (maxServerScroll() > 0) {   // scrollbar on the list
            int sx = x0 + LIST_X + LIST_W - 3;
            g.fill(sx, y0 + GRID_Y, sx + 2, y0 + GRID_Y + GRID_H, 0xFF101218);
            // Thumb height is the visible share of the list: 26 servers gives 162 × 13 / 26 =
            // 81px, and it never drops below 6px.
            int h = Math.max(6, GRID_H * ROWS / Math.max(ROWS, servers.size()));
            int top = y0 + GRID_Y
                    + Math.round((GRID_H - h) * (serverScroll / (float) maxServerScroll()));
            g.fill(sx, top, sx + 2, top + h, 0xFF8090B0);
        }

        // ---- middle: 9x9 file grid, overlaid with the content segment ----
        for (int r = 0; r < 9; r++) for (int c = 0; c < 9; c++) {
            slotFrame(g, x0 + GRID_X + c * 18, y0 + GRID_Y + r * 18);
        }
        // Loading overlay with a progress bar while the files are not booted.
        if (!menu.booted()) {
            g.fill(x0 + GRID_X - 1, y0 + GRID_Y - 1, x0 + GRID_X + GRID_W + 1,
                    y0 + GRID_Y + GRID_H + 1, 0xF0080808);
            if (menu.bootTotal() > 0) {
                drawLoadingBar(g, x0 + GRID_X, y0 + GRID_Y);
            }
        }
        // Darken grid cells past the last visible slot.
        int visible = menu.visibleSlots();
        // Row scroll times nine gives the index of the first shown slot; at scroll 2 with 40
        // visible slots, base is 18, so cells 22 and later are shaded.
        int base = menu.scroll() * 9;
        for (int i = 0; i < 81 && menu.booted(); i++) {
            if (base + i >= visible) {
                int sx = x0 + GRID_X + (i % 9) * 18, sy = y0 + GRID_Y + (i / 9) * 18;
                g.fill(sx, sy, sx + 16, sy + 16, 0xE6101218);
            }
        }

        // ---- player inventory ----
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) {
            slotFrame(g, x0 + GRID_X + c * 18, y0 + 196 + r * 18);
        }
        for (int c = 0; c < 9; c++) {
            slotFrame(g, x0 + GRID_X + c * 18, y0 + 254);
        }

        // ---- scroll bar (file grid) — solid thumb, confined to this panel ----
        int tx = trackX(), ty = y0 + GRID_Y;
        g.fill(tx, ty, tx + SCROLL_W, ty + GRID_H, 0xFF101014);
        // Before boot the track is left empty, with no thumb.
        if (!menu.booted()) return; // scrolling stays locked behind the overlay
        int h = handleHeight();
        // The thumb moves over GRID_H minus its own height, in proportion to scroll / maxScroll,
        // and stays at the top when there is nothing to scroll.
        int thumbY = ty + (menu.maxScroll() > 0
                ? Math.round((GRID_H - h) * (menu.scroll() / (float) menu.maxScroll()))
                : 0);
        int thumbColor = menu.maxScroll() <= 0 ? 0xFF3A3C46 : (dragging ? 0xFFB8C8E8 : 0xFF8090B0);
        g.fill(tx, thumbY, tx + SCROLL_W, thumbY + h, thumbColor);
        g.fill(tx, thumbY, tx + 1, thumbY + h, 0x40FFFFFF);
    }

    /** Boot progress bar with a percentage label, centred in the 9×9 area at (gx,gy). */
    private void drawLoadingBar(GuiGraphics g, int gx, int gy) {
        // Clamping to 1 prevents division by zero, and frac is capped at 1 so progress past the
        // total still draws a full bar.
        int total = Math.max(1, menu.bootTotal());
        float frac = Math.min(1f, menu.bootProgress() / (float) total);
        int bw = 110, bh = 8;
        // The 110px bar is centred in the 162px grid, 26px in, and sits just above the grid's
        // middle.
        int x = gx + (GRID_W - bw) / 2, y = gy + GRID_H / 2 - 2;
        g.fill(x - 2, y - 2, x + bw + 2, y + bh + 2, 0xFF3A3C46);
        g.fill(x - 1, y - 1, x + bw + 1, y + bh + 1, 0xFF0E0E12);
        // Progress 30 of 120 gives frac 0.25, a 28px fill (round(27.5)) and a "25" label.
        int fw = Math.round(bw * frac);
        g.fill(x, y, x + fw, y + bh, 0xFF4A9AE0);
        g.fill(x, y, x + fw, y + 3, 0x55FFFFFF);
        g.drawCenteredString(font, net.minecraft.network.chat.Component.translatable(
                "gui.laptopmod.loading", Math.round(frac * 100)), gx + GRID_W / 2, y - 14, 0xC8D0E0);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to the panel. The empty-list message comes first, and the
        // offline text appears only when servers exist but bootTotal is 0 or less.
        if (menu.servers().isEmpty()) {
            g.drawString(font, Component.translatable("gui.laptopmod.server_pool.none"),
                    LIST_X + 2, GRID_Y + 4, DIM, false);
        } else if (menu.bootTotal() <= 0) {
            g.drawCenteredString(font, Component.translatable("gui.laptopmod.server_pool.offline"),
                    GRID_X + GRID_W / 2, GRID_Y + GRID_H / 2 - 4, 0xFF8080);
        }
    }
}
