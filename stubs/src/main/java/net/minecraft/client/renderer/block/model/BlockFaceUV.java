// Stand-in for Minecraft's BlockFaceUV (net.minecraft.client.renderer.block.model): a face's UV rectangle and rotation.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
    public float[] uvs;

    public BlockFaceUV(float[] uvs, int rotation) {
        this.uvs = uvs;
    }
}
