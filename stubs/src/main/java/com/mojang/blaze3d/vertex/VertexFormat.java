// Stand-in for Blaze3D's VertexFormat (com.mojang.blaze3d.vertex): a vertex layout described by its size.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum Mode { LINES, LINE_STRIP, DEBUG_LINES, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }
}
