// Stand-in for Minecraft's LayeredDraw (net.minecraft.client.gui): an ordered list of HUD layers.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker delta);
    }
}
