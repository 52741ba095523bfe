// Stand-in for Minecraft's ModelState (net.minecraft.client.resources.model): a model's bake-time rotation.
package net.minecraft.client.resources.model;

public interface ModelState {
}
