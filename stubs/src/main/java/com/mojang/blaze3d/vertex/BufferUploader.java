// Stand-in for Blaze3D's BufferUploader (com.mojang.blaze3d.vertex): the headless host uploads nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    /** Pure rendering: nothing to draw headless. */
    public static void drawWithShader(MeshData mesh) {
    }
}
