// Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): block entity renderers by type, made from the registered providers.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
