// Stand-in for Blaze3D's PoseStack (com.mojang.blaze3d.vertex): a real stack of pose/normal matrices (joml).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.add(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        Pose p = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(p.pose)));
    }

    public void popPose() {
        stack.removeLast();
    }

    public Pose last() {
        return stack.getLast();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        stack.getLast().pose.scale(x, y, z);
    }

    public void mulPose(Quaternionf q) {
        stack.getLast().pose.rotate(q);
    }

    public void mulPose(Matrix4f m) {
        stack.getLast().pose.mul(m);
    }

    /**
     * This Pose holds only the position matrix, while Blaze3D's Pose also keeps a normal matrix
     * that rotations and scales update.
     */
    public static final class Pose {
        final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }
    }
}
