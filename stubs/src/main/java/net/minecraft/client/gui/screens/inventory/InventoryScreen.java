// Stand-in for Minecraft's InventoryScreen (net.minecraft.client.gui.screens.inventory): only the entity preview the mod draws (a placeholder box).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {
    }

    /** Draws the entity's name in a box where the game draws the entity model. */
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
            float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        g.enableScissor(x1, y1, x2, y2);
        g.renderOutline(x1, y1, x2 - x1, y2 - y1, 0xFF808080);
        g.drawCenteredString(net.minecraft.client.Minecraft.getInstance().font, entity.getName(), (x1 + x2) / 2,
                (y1 + y2) / 2 - 4, 0xFFFFFF);
        g.disableScissor();
    }
}
