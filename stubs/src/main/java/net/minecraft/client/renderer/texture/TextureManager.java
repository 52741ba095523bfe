// Stand-in for Minecraft's TextureManager (net.minecraft.client.renderer.texture): registered textures by id, and sprite atlases.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();
    private final Map<ResourceLocation, Map<ResourceLocation, TextureAtlasSprite>> atlases = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Registers under a fresh id "minecraft:dynamic/<name>_<n>" and returns it. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int n = dynamicIds.merge(name, 1, Integer::sum);
        ResourceLocation id = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + n);
        register(id, texture);
        return id;
    }

    /**
     * Unregistered ids give null; Minecraft's loads a SimpleTexture for them.
     */
    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }

    public void release(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** Sprites of an atlas by name (made on first use). */
    public Function<ResourceLocation, TextureAtlasSprite> atlas(ResourceLocation atlas) {
        Map<ResourceLocation, TextureAtlasSprite> sprites = atlases.computeIfAbsent(atlas, a -> new HashMap<>());
        // Unknown names get a new sprite; Minecraft's atlases return the missing sprite.
        return name -> sprites.computeIfAbsent(name, n -> new TextureAtlasSprite());
    }
}
