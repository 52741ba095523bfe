// Stand-in for Blaze3D's NativeImage (com.mojang.blaze3d.platform): an in-memory ABGR pixel grid.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Pixel as ABGR (alpha high, red low). */
    public int getPixelRGBA(int x, int y) {
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    @Override
    public void close() {
    }
}
