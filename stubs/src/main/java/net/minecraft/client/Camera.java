// Stand-in for Minecraft's Camera (net.minecraft.client): the view at the local player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private Quaternionf rotation() {
        if (minecraft.player == null) return new Quaternionf();
        return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(minecraft.player.getYRot()),
                -(float) Math.toRadians(minecraft.player.getXRot()), 0);
    }

    public Vec3 getPosition() {
        // Taken straight from the player's eyes on each call, whereas Minecraft's camera keeps a
        // position it sets once per frame.
        return minecraft.player == null ? Vec3.ZERO : minecraft.player.getEyePosition();
    }

    public Vector3f getLookVector() {
        return new Vector3f(0, 0, -1).rotate(rotation());
    }

    public Vector3f getUpVector() {
        return new Vector3f(0, 1, 0).rotate(rotation());
    }

    public Vector3f getLeftVector() {
        return new Vector3f(-1, 0, 0).rotate(rotation());
    }

}
