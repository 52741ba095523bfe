// Stand-in for Minecraft's LayeredDraw (net.minecraft.client.gui): an ordered list of HUD layers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public void render(GuiGraphics g, DeltaTracker delta) {
        for (Layer layer : layers) layer.render(g, delta);
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics g, DeltaTracker delta);
    }
}
