/*
 * Client screen for a computer menu. It draws a background chosen by computer kind and screen
 * tier, the part sockets, a 9×6 storage grid with a search box and scroll bar, and power, heat and
 * capacity readouts, all from values the menu exposes. Each edit of the search text is sent to the
 * server as a SearchPayload. Grid scrolling is sent as an inventory button click whose id is 100
 * plus the target row. renderBg draws the panels and bars, renderLabels draws text relative to the
 * panel corner, and render adds tooltips after the superclass has drawn everything. Slots 0–17 are
 * treated as part sockets and slots 18–71 as storage cells.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.item.BatteryItem;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.LaptopStorage;
import com.ralberen.laptopmod.menu.LaptopMenu;
import com.ralberen.laptopmod.net.SearchPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import yalter.mousetweaks.api.MouseTweaksDisableWheelTweak;

/**
 * The Mouse Tweaks API annotation keeps that mod's wheel tweak off this screen, so the wheel
 * reaches mouseScrolled and scrolls the grid.
 */
@MouseTweaksDisableWheelTweak
public class LaptopScreen extends AbstractContainerScreen<LaptopMenu> {

    // [kind][tier 0..5]
    private static final ResourceLocation[][] BG =
            new ResourceLocation[ComputerKind.values().length][6];
    static {
        for (ComputerKind k : ComputerKind.values()) {
            for (int t = 0; t <= 5; t++) {
                // Each texture is textures/gui/<kind id>_<tier>.png in the laptopmod namespace;
                // for example, tier 3 ends in _3.png.
                BG[k.ordinal()][t] = ResourceLocation.fromNamespaceAndPath("laptopmod",
                        "textures/gui/" + k.id + "_" + t + ".png");
            }
        }
    }

    /**
     * The grid is 9 columns by 6 rows of 18 px cells, so 9×18 = 162 and 6×18 = 108.
     */
    private static final int GRID_W = 162, GRID_H = 108;
    /**
     * These y offsets are relative to the panel top. renderLabels and the hover boxes in render
     * both use them, so tooltips stay lined up with the text they explain.
     */
    private static final int POWER_LABEL_Y = 165, POWER_BAR_Y = 176;
    private static final int HEAT_LABEL_Y = 187, HEAT_BAR_Y = 198;
    private static final int CAP_LABEL_Y = 212, CAP_PERCENT_Y = 222;
    private static final int SCROLL_W = 4;
    /**
     * drawFit shrinks any label wider than this many pixels.
     */
    private static final int LABEL_W = 70;
    // device bit flags reported by the menu, with their lang key suffixes
    private static final int[] DEVICE_BITS = {1, 2, 4, 8};
    /**
     * Parallel to DEVICE_BITS by index. The extra 0x10 bit is read separately in render to pick
     * the cable line.
     */
    private static final String[] DEVICE_NAMES = {"keyboard", "mouse", "speaker", "printer"};
    /**
     * Device short labels start here and are 10 px apart. The hover box in render spans roughly
     * the same strip.
     */
    private static final int DEVICE_X = 42;

    /**
     * Set by a left click on the track and cleared on any release. It also brightens the handle.
     */
    private boolean dragging;
    /**
     * Last row requested from the server, or -1 for none. It stops the same row being sent again
     * while a drag repeats it before menu.scroll() has caught up.
     */
    private int lastScrollSent = -1;
    private EditBox search;
    /**
     * Outlives init(), which runs again when the screen is resized, so a rebuilt search box gets
     * its text back.
     */
    private String searchText = "";

    public LaptopScreen(LaptopMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = 256;
        imageHeight = 246;
        // Moves the default title label far off the panel so it never shows.
        titleLabelX = -1000;
        inventoryLabelX = 84;
        inventoryLabelY = 130;
    }

    @Override
    protected void init() {
        super.init();
        // The box sits right above the grid, starting at the same x and matching its width.
        search = new EditBox(font, leftPos + 84, topPos + 3, GRID_W, 13,
                Component.translatable("gui.laptopmod.search"));
        search.setHint(Component.translatable("gui.laptopmod.search").withStyle(ChatFormatting.DARK_GRAY));
        search.setMaxLength(64);
        // The value is set before the responder is attached, so restoring text on init sends no
        // search packet.
        search.setValue(searchText);
        // Every text change is stored and sent at once with this menu's container id.
        search.setResponder(text -> {
            searchText = text;
            PacketDistributor.sendToServer(
                    new SearchPayload(menu.containerId, text));
        });
        addRenderableWidget(search);
    }

    /**
     * The track starts 3 px right of the grid's right edge.
     */
    private int trackX() {
        return leftPos + 84 + GRID_W + 3;
    }

    /**
     * The handle shows 6 visible rows out of the total, with a 12 px minimum. For 12 rows,
     * 108×6/12 gives 54. For 100 rows, 6.48 rounds to 6 and is raised to 12. Six rows or fewer
     * fill the whole 108 px track.
     */
    private int handleHeight() {
        int rows = Math.max(1, menu.rows());
        return Math.max(12, Math.round(GRID_H * 6.0F / Math.max(rows, 6)));
    }

    /**
     * The hit area covers the grid and the scroll track, so the wheel works over either.
     */
    private boolean overFiles(double mx, double my) {
        return mx >= leftPos + 84 && mx < trackX() + SCROLL_W + 1
                && my >= topPos + 18 && my < topPos + 18 + GRID_H;
    }

    /**
     * Clamps to 0..maxScroll and skips rows that are already shown or already requested. Row 3,
     * for example, is sent as button id 103.
     */
    private void scrollTo(int row) {
        row = Math.max(0, Math.min(menu.maxScroll(), row));
        if (row == menu.scroll() || row == lastScrollSent) return;
        lastScrollSent = row;
        press(100 + row);
    }

    /**
     * Keeps the handle centred on the cursor. With 12 rows, the handle is 54 px and the range is
     * 54. A cursor 54 px below the grid top gives f = (54−27)/54 = 0.5, so with maxScroll 6 it
     * requests row 3.
     */
    private void dragTo(double my) {
        int range = GRID_H - handleHeight();
        // Nothing to do when the handle fills the track or the list cannot scroll.
        if (range <= 0 || menu.maxScroll() <= 0) return;
        double f = (my - (topPos + 18) - handleHeight() / 2.0) / range;
        scrollTo((int) Math.round(Math.max(0, Math.min(1, f)) * menu.maxScroll()));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (menu.booted() && overFiles(mx, my) && menu.maxScroll() > 0) {
            // Cleared so an earlier drag request cannot block this wheel step. A positive sy
            // (wheel up) moves one row up.
            lastScrollSent = -1;
            scrollTo(menu.scroll() + (sy > 0 ? -1 : 1));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left click on a booted, scrollable grid starts a drag. The track is widened by 1
        // px on each side to make it easier to hit.
        if (button == 0 && menu.booted() && menu.maxScroll() > 0
                && mx >= trackX() - 1 && mx < trackX() + SCROLL_W + 1
                && my >= topPos + 18 && my < topPos + 18 + GRID_H) {
            dragging = true;
            lastScrollSent = -1;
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
        // Any button release ends a drag.
        dragging = false;
        return super.mouseReleased(mx, my, button);
    }

    /**
     * Sends the button id through the client game mode. Nothing is sent while the game mode or
     * client is missing.
     */
    private void press(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the container before the search box sees it, so it works even while
        // typing.
        if (keyCode == 256 /* esc */ && minecraft != null && minecraft.player != null) {
            minecraft.player.closeContainer();
            return true;
        }
        // let the search box consume keys before the container's own key handling
        return search.keyPressed(keyCode, scanCode, modifiers)
                || search.canConsumeInput()
                || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The superclass draws the background, slots and labels, then the standard item tooltip.
        // The custom tooltips below are drawn after it, on top.
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
        Slot hovered = hoveredSlot;
        // Only an empty, active part socket that the board disables gets an explanation.
        if (hovered != null && hovered.index < 18
                && hovered.getItem().isEmpty() && hovered.isActive()
                && !menu.partSlotEnabled(hovered.index)) {
            int i = hovered.index;
            Component reason;
            // The order matters. Socket 0, or having no board, gives no_board. Then 1–2 are CPU,
            // 16–17 cooler, 14–15 M.2, 11–13 GPU and 3–8 RAM, and the remaining 9–10 are storage.
            // Each message includes the board's slot count for that part.
            if (i == 0 || menu.mbTier() == 0) {
                reason = Component.translatable("gui.laptopmod.locked.no_board");
            } else if (i >= 1 && i < 3) {
                reason = Component.translatable("gui.laptopmod.locked.cpu", menu.boardCpuSlots());
            } else if (i >= 16) {
                reason = Component.translatable("gui.laptopmod.locked.cooler", menu.boardCoolerSlots());
            } else if (i >= 14 && i < 16) {
                reason = Component.translatable("gui.laptopmod.locked.m2", menu.boardM2Slots());
            } else if (i >= 11 && i < 14) {
                reason = Component.translatable("gui.laptopmod.locked.gpu", menu.boardGpuSlots());
            } else if (i < 9) {
                reason = Component.translatable("gui.laptopmod.locked.ram", menu.boardRamSlots());
            } else {
                reason = Component.translatable("gui.laptopmod.locked.storage", menu.boardStorageSlots());
            }
            g.renderTooltip(font, reason, mouseX, mouseY);
        }

        // hover tooltips for the side panels
        int rx = mouseX - leftPos, ry = mouseY - topPos;
        // deployed-battery charge on the power bar
        ItemStack cell = menu.batteryStack();
        // Over the power label and bar, a deployed battery shows its charge and maximum, both
        // formatted by BatteryItem.wh.
        if (cell.getItem() instanceof BatteryItem cb
                && rx >= 8 && rx <= 80 && ry >= POWER_LABEL_Y - 2 && ry <= POWER_BAR_Y + 8) {
            g.renderTooltip(font, Component.translatable("tooltip.laptopmod.battery.charge",
                    BatteryItem.wh(BatteryItem.getCharge(cell)),
                    BatteryItem.wh(cb.maxCharge())), mouseX, mouseY);
        }
        // native device indicators (not shown for held computers)
        if (!menu.isHeld() && rx >= 40 && rx <= 42 + DEVICE_BITS.length * 10
                && ry >= 5 && ry <= 17) {
            // Lists every device, green when its bit is set in menu.devices() and dark grey
            // otherwise, then one cable line chosen by bit 0x10.
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.laptopmod.dev.title").withStyle(ChatFormatting.WHITE));
            int found = menu.devices();
            for (int i = 0; i < DEVICE_BITS.length; i++) {
                boolean on = (found & DEVICE_BITS[i]) != 0;
                lines.add(Component.translatable("gui.laptopmod.dev." + DEVICE_NAMES[i])
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            }
            lines.add(Component.translatable((found & 0x10) != 0
                    ? "gui.laptopmod.dev.cable" : "gui.laptopmod.dev.no_cable")
                    .withStyle(ChatFormatting.GRAY));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }

        // The capacity breakdown only appears once a board is fitted.
        if (menu.mbTier() > 0 && rx >= 8 && rx <= 80 && ry >= 210 && ry <= CAP_PERCENT_Y + 12) {
            int ram = menu.ramLimit();
            int drives = menu.storageCapacity();
            int limit = menu.cpuLimit();
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.laptopmod.capacity.used",
                    menu.usedItems(), menu.capacity()).withStyle(ChatFormatting.WHITE));
            lines.add(Component.translatable("gui.laptopmod.capacity.ram", ram)
                    .withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("gui.laptopmod.capacity.storage", drives)
                    .withStyle(ChatFormatting.GRAY));
            // A negative CPU limit is shown as the red no_cpu line instead of a number.
            if (limit < 0) {
                lines.add(Component.translatable("gui.laptopmod.capacity.no_cpu")
                        .withStyle(ChatFormatting.RED));
            } else {
                // The CPU is marked as the cap when it is below drive capacity and not above RAM.
                // A tie with RAM counts as the CPU, because ramCapped needs RAM strictly lower.
                // With RAM 500 and drives 1000, a limit of 500 marks the CPU, while a limit of 800
                // marks RAM.
                boolean cpuCapped = limit < drives && limit <= ram;
                boolean ramCapped = ram < drives && ram < limit;
                lines.add(Component.translatable("gui.laptopmod.capacity.cpu", limit)
                        .withStyle(cpuCapped ? ChatFormatting.GOLD : ChatFormatting.GRAY));
                if (cpuCapped) {
                    lines.add(Component.translatable("gui.laptopmod.capacity.capped")
                            .withStyle(ChatFormatting.GOLD));
                }
                if (ramCapped) {
                    lines.add(Component.translatable("gui.laptopmod.capacity.ram_capped")
                            .withStyle(ChatFormatting.GOLD));
                }
            }
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
        // Computers other than laptops get a heat tooltip. It says no_cooler when cooling is 0 or
        // less, over when heat exceeds cooling, and ok otherwise. Only the ok case is green.
        if (menu.kind() != ComputerKind.LAPTOP
                && rx >= 8 && rx <= 80 && ry >= HEAT_LABEL_Y - 2 && ry <= HEAT_BAR_Y + 10) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.laptopmod.heat.tip",
                    menu.heat(), menu.cooling()).withStyle(ChatFormatting.WHITE));
            lines.add(Component.translatable(menu.cooling() <= 0 ? "gui.laptopmod.heat.no_cooler"
                    : menu.heat() > menu.cooling() ? "gui.laptopmod.heat.over" : "gui.laptopmod.heat.ok")
                    .withStyle(menu.cooling() > 0 && menu.heat() <= menu.cooling()
                            ? ChatFormatting.GREEN : ChatFormatting.RED));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    /**
     * A storage cell holding more than one item gets an exact count with grouping commas; 12345
     * becomes "12,345".
     */
    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> tip = super.getTooltipFromContainerItem(stack);
        if (hoveredSlot != null && isStorageSlot(hoveredSlot) && stack.getCount() > 1) {
            tip.add(Component.translatable("gui.laptopmod.stored",
                            String.format(Locale.ROOT, "%,d", stack.getCount()))
                    .withStyle(ChatFormatting.GRAY));
        }
        return tip;
    }

    /**
     * Indices 18 to 71 are the 54 cells of the 9×6 grid.
     */
    private boolean isStorageSlot(Slot slot) {
        return slot.index >= 18
                && slot.index < 72;
    }

    /** Cells show one sample item + a 0.6x-scaled count (12k, 5.2M, ...). */
    @Override
    protected void renderSlotContents(GuiGraphics g, ItemStack stack, Slot slot, String countString) {
        // A filled storage cell draws one sample item plus its own small count instead of the
        // default count text.
        if (isStorageSlot(slot) && !stack.isEmpty()) {
            // keep the 3D block look for block items in the cells
            g.renderItem(stack, slot.x, slot.y, slot.x + slot.y * imageWidth);
            // Decorations are drawn for a single-item copy with an empty string, so bars still
            // appear but the default count does not.
            g.renderItemDecorations(font, stack.copyWithCount(1), slot.x, slot.y, "");
            if (stack.getCount() > 1) {
                drawCount(g, shortCount(stack.getCount()), slot.x + 17, slot.y + 17);
            }
            return;
        }
        super.renderSlotContents(g, stack, slot, countString);
    }

    /**
     * Examples: 999 stays "999"; 1500 becomes "1.5k"; 2000 gives "2.0k", trimmed to "2k"; 9999
     * rounds to "10.0k", trimmed to "10k". 12345 truncates to "12k", 999999 to "999k", 5234567
     * becomes "5.2M" and 3000000 becomes "3M".
     */
    static String shortCount(int n) {
        if (n < 1000) {
            return Integer.toString(n);
        }
        if (n < 10000) {
            return String.format(Locale.ROOT, "%.1fk", n / 1000.0).replace(".0k", "k");
        }
        if (n < 1_000_000) {
            return (n / 1000) + "k";
        }
        return String.format(Locale.ROOT, "%.1fM", n / 1_000_000.0).replace(".0M", "M");
    }

    /** Count text at 0.6x, still bottom-right anchored like the vanilla stack count. */
    private void drawCount(GuiGraphics g, String text, int x, int y) {
        {
            // The width is measured at full size and drawn at −w after scaling, so the text's
            // right edge lands on x after the 0.6 shrink. The z offset of 200 keeps the count
            // above the item.
            int w = this.font.width(text);
            g.pose().pushPose();
            g.pose().translate(x, y, 200.0F);
            g.pose().scale(0.6F, 0.6F, 1.0F);
            g.drawString(this.font, text, -w, -9 + 1, -1, true);
            g.pose().popPose();
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The texture comes from the computer kind and the screen tier reported by the menu.
        g.blit(BG[menu.kind().ordinal()][menu.screenTier()], leftPos, topPos, 0, 0, imageWidth, imageHeight);

        // shade part sockets locked by the board tier
        for (int i = 0; i < LaptopMenu.PART_POS.length; i++) {
            // Darkens sockets that exist but are disabled by the board, leaving any socket that
            // still holds an item unshaded.
            if (menu.partSlotExists(i) && !menu.partSlotEnabled(i)
                    && menu.slots.get(i).getItem().isEmpty()) {
                int x = leftPos + LaptopMenu.PART_POS[i][0];
                int y = topPos + LaptopMenu.PART_POS[i][1];
                g.fill(x, y, x + 16, y + 16, 0xB0202020);
            }
        }

        int gx = leftPos + 84, gy = topPos + 18;
        // Before boot, the whole grid is blacked out. The loading bar is shown only while powered.
        if (!menu.booted()) {
            g.fill(gx - 1, gy - 1, gx + GRID_W + 1, gy + GRID_H + 1, 0xF0080808);
            if (menu.powered()) {
                drawLoadingBar(g, gx, gy);
            }
        } else {
                // cover the cells beyond what the drives hold
                int visible = menu.visibleSlots(), base = menu.scroll() * 9;
                // base is the absolute index of the first cell shown. Any of the 54 cells at or
                // past visibleSlots is covered. With 30 visible slots at scroll 1, base is 9, so
                // cells from k = 21 (row 2, column 3) onward are covered.
                for (int k = 0; k < 54; k++) {
                    if (base + k >= visible) {
                        int x = gx + (k % 9) * 18;
                        int y = gy + (k / 9) * 18;
                        g.fill(x, y, x + 16, y + 16, 0xE6FFFFFF);
                    }
                }
            }

        // ---- scroll bar beside the grid ----
        int tx = trackX(), ty = topPos + 18;
        g.fill(tx, ty, tx + SCROLL_W, ty + GRID_H, 0xFF101014);
        if (menu.booted()) {
            int hh = handleHeight();
            // The handle's offset is scroll/maxScroll of the free track. A 54 px handle at scroll
            // 3 of 6 sits 27 px down.
            int hy = menu.maxScroll() <= 0 ? ty
                    : ty + Math.round((GRID_H - hh) * ((float) menu.scroll() / menu.maxScroll()));
            // The handle is dim when the grid cannot scroll and brighter while being dragged.
            int color = menu.maxScroll() <= 0 ? 0xFF3A3C46
                    : dragging ? 0xFFB8C8E8 : 0xFF8090B0;
            g.fill(tx, hy, tx + SCROLL_W, hy + hh, color);
            g.fill(tx, hy, tx + 1, hy + hh, 0x40FFFFFF); // tiny highlight edge
        }

        // ---- storage bar: used/capacity ----
        int fx = leftPos + 38, fy = topPos + 222 + 1, fw = 40;
        g.fill(fx - 1, fy - 1, fx + fw + 1, fy + 8, 0xFF141418);
        g.fill(fx, fy, fx + fw, fy + 7, 0xFF262830);
        // The bar is 40 px wide, so 80% fills round(40×0.8) = 32 px in amber. Amber starts at 75%,
        // red at 95%, and anything lower is blue.
        int percent = LaptopStorage.fillPercent(menu.usedItems(), menu.capacity());
        int fill = Math.round(fw * percent / 100f);
        int fillColor = percent >= 95 ? 0xFFE05050
                : percent >= 75 ? 0xFFE0A030
                        : 0xFF4A9AE0;
        g.fill(fx, fy, fx + fill, fy + 7, fillColor);
        g.fill(fx, fy, fx + fill, fy + 2, 0x40FFFFFF);   // light top edge

        // ---- power bar: deployed-battery charge, or PSU wattage load ----
        int bx = leftPos + 11, by = topPos + POWER_BAR_Y;
        ItemStack battery = menu.batteryStack();
        // The battery bar width is 68 × charge / max, computed in float because of the 68.0F; half
        // charge gives 34 px.
        if (battery.getItem() instanceof BatteryItem b) {
            int width = Math.round(68.0F * BatteryItem.getCharge(battery)
                    / b.maxCharge());
            g.fill(bx, by, bx + width, by + 6, 0xFF35D06A);
            g.fill(bx, by, bx + width, by + 2, 0xFF7CF0A0); // charged: green-ish
        } else if (menu.psuRating() > 0) {
            // Load is measured against 80% of the PSU rating. A 500 W unit drawing 300 W gives
            // 30000/40000 = 0.75, which fills 51 px and stays green, since amber needs more than
            // 0.75.
            float load = menu.watts() * 100f / (menu.psuRating() * 80);
            int width = Math.round(68 * Math.min(1f, load));
            int fill2 = load > 1f ? 0xFFE05050 : load > 0.75f ? 0xFFE0A030 : 0xFF35D06A;
            g.fill(bx, by, bx + width, by + 6, fill2);
            g.fill(bx, by, bx + width, by + 2, 0x40FFFFFF);
        }

        // ---- heat bar: turns red past the cooling rating (computers only) ----
        if (menu.kind() != ComputerKind.LAPTOP) {
            int cooling = menu.cooling(), heat = menu.heat();
            // With no cooling, any heat shows a full red bar and zero heat an empty one. Otherwise
            // the load is heat/cooling: amber above 0.8, red above 1, and the bar never grows past
            // full width.
            float load = cooling <= 0 ? (heat > 0 ? 1f : 0f) : heat / (float) cooling;
            int width = Math.round(68 * Math.min(1f, load));
            int fill2 = cooling <= 0 || load > 1f ? 0xFFE05050
                    : load > 0.8f ? 0xFFE0A030 : 0xFF35A8D0;
            int hy = topPos + HEAT_BAR_Y;
            g.fill(bx, hy, bx + width, hy + 6, fill2);
            g.fill(bx, hy, bx + width, hy + 2, 0x40FFFFFF);
        }
    }

    /** Boot progress bar with a percentage caption above it. */
    private void drawLoadingBar(GuiGraphics g, int gx, int gy) {
        // A total of at least 1 avoids dividing by zero, and progress is capped at 100%. At 45 of
        // 60 ticks, the 110 px bar fills round(82.5) = 83 px and the caption reads 75.
        int total = Math.max(1, menu.bootTotal());
        float progress = Math.min(1f, menu.bootProgress() / (float) total);
        int w = 110, x = gx + (GRID_W - w) / 2, y = gy + GRID_H / 2 - 2;
        g.fill(x - 2, y - 2, x + w + 2, y + 10, 0xFF3A3C46);      // border
        g.fill(x - 1, y - 1, x + w + 1, y + 9, 0xFF0E0E12);       // track
        int fill = Math.round(w * progress);
        g.fill(x, y, x + fill, y + 8, 0xFF4A9AE0);
        g.fill(x, y, x + fill, y + 3, 0x55FFFFFF);                 // shine
        Component text = Component.translatable("gui.laptopmod.loading",
                Math.round(progress * 100));
        g.drawCenteredString(font, text, gx + GRID_W / 2, y - 14, 0xC8D0E0);
    }

    /** Draws a label at (x, y), shrinking (not clipping) it when wider than {@code LABEL_W}. */
    private void drawFit(GuiGraphics g, Component text, int x, int y, int color) {
        // A 100 px label gets a scale of 70/100 = 0.7 and is moved down by 0.15 of a line height,
        // so it keeps its vertical centre.
        int w = font.width(text);
        if (w <= LABEL_W) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        float scale = LABEL_W / (float) w;
        g.pose().pushPose();
        // keep the label's vertical centre while shrinking
        g.pose().translate(x, y + (1f - scale) * font.lineHeight / 2f, 0f);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // These coordinates are relative to the panel corner, unlike the screen coordinates used
        // in render.
        super.renderLabels(g, mouseX, mouseY);
        int light = 0xE0E0E0, dim = 0x9AA0AA;
        g.drawString(font, Component.translatable("gui.laptopmod.parts"), 10, 8, light, false);
        // Held computers skip the device row. Otherwise each short label is bright when its bit is
        // set and dim when it is not.
        if (!menu.isHeld()) {
            // grey out native devices that are missing - at a glance you can see
            // what needs to be plugged in (mouse, speaker, ...)
            int found = menu.devices();
            for (int i = 0; i < DEVICE_BITS.length; i++) {
                boolean on = (found & DEVICE_BITS[i]) != 0;
                g.drawString(font, Component.translatable("gui.laptopmod.dev." + DEVICE_NAMES[i] + ".short"),
                        DEVICE_X + i * 10, 8, on ? 0x55FF77 : 0x50545C, false);
            }
        }
        // RAM / storage column labels
        g.drawString(font, Component.translatable("gui.laptopmod.ram"), 10, 59, dim, false);
        g.drawString(font, Component.translatable("gui.laptopmod.storage"), 34, 59, dim, false);

        // left power column: battery percentage (with low-charge warning) or PSU wattage
        ItemStack battery = menu.batteryStack();
        // The battery reading turns red at 15% or less. With no battery, a PSU shows watts over
        // rating, and with neither a dim "none" label is shown.
        if (battery.getItem() instanceof BatteryItem b) {
            int percent = LaptopStorage.batteryPercent(battery);
            drawFit(g, Component.translatable("gui.laptopmod.battery", percent), 10, POWER_LABEL_Y, percent <= 15 ? 0xFF7070 : light);
        } else if (menu.psuRating() > 0) {
            drawFit(g, Component.translatable("gui.laptopmod.psu", menu.watts(), menu.psuRating()),
                    10, POWER_LABEL_Y, light);
        } else {
            drawFit(g, Component.translatable("gui.laptopmod.battery_none"), 10, POWER_LABEL_Y, dim);
        }
        // heat readout (computers)
        if (menu.kind() != ComputerKind.LAPTOP) {
            // This is the same condition that turns the heat bar red.
            boolean bad = menu.cooling() <= 0 || menu.heat() > menu.cooling();
            drawFit(g, Component.translatable("gui.laptopmod.heat", menu.heat(), menu.cooling()),
                    10, HEAT_LABEL_Y, bad ? 0xFF7070 : light);
        }
        // storage fill readout
        int capacity = menu.capacity();
        int percent = LaptopStorage.fillPercent(menu.usedItems(), capacity);
        g.drawString(font, Component.translatable("gui.laptopmod.capacity"), 10, CAP_LABEL_Y, dim, false);
        int limit = menu.cpuLimit();
        // Matches the tooltip. The percentage turns orange when a CPU is present and the lower of
        // the CPU and RAM limits is below the drive capacity.
        boolean capped = limit >= 0 && Math.min(limit, menu.ramLimit()) < menu.storageCapacity();
        g.drawString(font, Component.literal(percent + "%"), 10, CAP_PERCENT_Y, capped ? 0xFFB040 : light, false);

        // status message over the grid, wrapped and centred
        int status = menu.status();
        // A nonzero status picks a translated message by its number. It is wrapped to 146 px and
        // each line is centred over the grid, starting at y 64 and stepping down 10 px.
        if (status != 0) {
            Component msg = Component.translatable("gui.laptopmod.status." + status);
            FormattedText text = FormattedText.of(msg.getString());
            int gy = 64;
            for (FormattedCharSequence line : font.split(text, GRID_W - 16)) {
                int w = font.width(line);
                // status over the grid, in light red
                g.drawString(font, line, 84 + (GRID_W - w) / 2, gy, 0xFF8080, false);
                gy += 10;
            }
        }
    }
}
