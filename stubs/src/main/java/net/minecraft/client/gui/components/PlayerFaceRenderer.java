// Stand-in for Minecraft's PlayerFaceRenderer (net.minecraft.client.gui.components): draws a player's face (placeholder square).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {
        g.blit(skin.texture(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
    }
}
