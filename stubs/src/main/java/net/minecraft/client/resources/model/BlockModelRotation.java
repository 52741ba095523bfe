// Stand-in for Minecraft's BlockModelRotation (net.minecraft.client.resources.model): the 90-degree model rotations.
package net.minecraft.client.resources.model;

public enum BlockModelRotation implements ModelState {
    X0_Y0
}
