// Stand-in for Minecraft's BlockFaceUV (net.minecraft.client.renderer.block.model): a face's UV rectangle and rotation.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
    public float[] uvs;
    public final int rotation;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.uvs = uvs;
        this.rotation = rotation;
    }
}
