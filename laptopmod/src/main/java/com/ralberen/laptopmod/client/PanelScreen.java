/*
 * Base for the mod's container screens. The constructor fixes the panel size and label positions.
 * renderBg draws a flat panel with a border and a sunken frame under every slot of the menu, and
 * renderLabels draws the title and inventory captions; subclasses call these through super and
 * then draw their own content. menuButton makes buttons that send a numeric id to the open menu,
 * and slot and bar are shared drawing helpers.
 */
package com.ralberen.laptopmod.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class PanelScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * Colours are ARGB with full alpha, shared by the subclasses for text and fills.
     */
    public static final int LIGHT = 0xFFE6E8EE;
    public static final int DIM = 0xFF9AA0AA;
    public static final int ACCENT = 0xFF4A9AE0;
    public static final int GOOD = 0xFF55DD77;
    public static final int BAD = 0xFFFF7070;
    public static final int WARN = 0xFFF0C040;

    protected PanelScreen(T menu, Inventory inventory, Component title, int width, int height, int inventoryY) {
        super(menu, inventory, title);
        this.imageWidth = width;
        this.imageHeight = height;
        // The inventory caption sits 11 px above inventoryY; RobotScreen passes 104, which puts it
        // at 93.
        this.inventoryLabelY = inventoryY - 11;
        this.titleLabelY = 5;
    }

    protected Button menuButton(Component label, int x, int y, int w, int h, int id) {
        // Bounds are offset by leftPos and topPos, which AbstractContainerScreen sets in init, so
        // call this only after super.init().
        return addRenderableWidget(Button.builder(label, b -> press(id))
                .bounds(leftPos + x, topPos + y, w, h).build());
    }

    protected void press(int id) {
        // The click is sent with the menu's container id and the button id, and only when the
        // client and its game mode are both available.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Drawn after everything else so that tooltips appear on top.
        renderTooltip(g, mx, my);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos;
        int y = topPos;
        // A 2 px dark border, then the panel body, then a one-pixel lighter line along the top
        // edge.
        g.fill(x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, 0xFF1C1E24);
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF33373F);
        g.fill(x, y, x + imageWidth, y + 1, 0xFF4E535E);
        for (Slot s : menu.slots) {
            // Slot positions are relative to the panel, so they are offset by the panel origin.
            slot(g, x + s.x, y + s.y);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, titleLabelX, titleLabelY, LIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFC8CCD4, false);
    }

    public static void slot(GuiGraphics g, int x, int y) {
        // Grey fill with dark top and left edges and white bottom and right edges, giving an 18x18
        // sunken frame around a 16 px slot.
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
        g.fill(x - 1, y - 1, x + 17, y, 0xFF373737);
        g.fill(x - 1, y - 1, x, y + 17, 0xFF373737);
        g.fill(x - 1, y + 16, x + 17, y + 17, 0xFFFFFFFF);
        g.fill(x + 16, y - 1, x + 17, y + 17, 0xFFFFFFFF);
    }

    public static void bar(GuiGraphics g, int x, int y, int w, int h, float f, int color) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF15161A);
        g.fill(x, y, x + w, y + h, 0xFF24262C);
        // f is clamped to 0..1, so 1.3 fills the whole bar and a negative value fills nothing.
        g.fill(x, y, x + Math.round(w * Math.max(0, Math.min(1, f))), y + h, color);
    }
}
