// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.geom): a model bone's rotation and offset.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public float xRot;
    public float yRot;
    public float zRot;
}
