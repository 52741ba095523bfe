// Stand-in for Minecraft's BlockElementRotation (net.minecraft.client.renderer.block.model): a model element's rotation.
package net.minecraft.client.renderer.block.model;

/** Only named in FaceBakery.bakeQuad, where the mod passes null (its faces are not rotated). */
public record BlockElementRotation() {
}
