// Stand-in for Minecraft's PlayerSkin (net.minecraft.client.resources): a player's skin texture and model.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    public enum Model { SLIM, WIDE }
}
