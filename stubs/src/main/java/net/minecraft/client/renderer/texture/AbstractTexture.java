// Stand-in for Minecraft's AbstractTexture (net.minecraft.client.renderer.texture): a texture's sampling settings.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /** Sampling only matters when drawing textures, which the headless client does not: nothing is kept. */
    public void setFilter(boolean blur, boolean mipmap) {
    }

    @Override
    public void close() {
    }
}
