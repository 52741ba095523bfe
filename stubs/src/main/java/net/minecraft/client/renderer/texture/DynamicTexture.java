// Stand-in for Minecraft's DynamicTexture (net.minecraft.client.renderer.texture): a texture whose pixels the code writes (GuiGraphics.blit draws them).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this(new NativeImage(width, height, clear));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** The pixels are read straight from memory when drawn; counts uploads only. */
    public void upload() {
        uploads++;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
