// Stand-in for Minecraft's TextureAtlasSprite (net.minecraft.client.renderer.texture): a named sprite covering the whole (virtual) atlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    public float getU0() {
        return 0.0F;
    }

    public float getU1() {
        return 1.0F;
    }

    public float getV0() {
        return 0.0F;
    }

    public float getV1() {
        return 1.0F;
    }

    /** u at a fraction (0..1) across the sprite. */
    public float getU(float fraction) {
        return getU0() + (getU1() - getU0()) * fraction;
    }

    public float getV(float fraction) {
        return getV0() + (getV1() - getV0()) * fraction;
    }
}
