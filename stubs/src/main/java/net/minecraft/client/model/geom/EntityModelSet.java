// Stand-in for Minecraft's EntityModelSet (net.minecraft.client.model.geom): baked entity model layers (none headless).
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
