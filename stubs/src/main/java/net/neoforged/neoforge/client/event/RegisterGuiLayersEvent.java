// Stand-in for NeoForge's RegisterGuiLayersEvent: adds HUD layers, drawn by Minecraft.renderFrame in order.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private static final Map<ResourceLocation, LayeredDraw.Layer> LAYERS = new LinkedHashMap<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (LAYERS.putIfAbsent(id, layer) != null) throw new IllegalStateException("Duplicate GUI layer " + id);
    }

    /** Host side: the layers registered so far, in order (Minecraft.renderFrame draws them under the screen). */
    public static Map<ResourceLocation, LayeredDraw.Layer> layers() {
        return LAYERS;
    }
}
