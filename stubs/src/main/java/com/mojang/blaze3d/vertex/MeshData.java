// Stand-in for Blaze3D's MeshData (com.mojang.blaze3d.vertex): a built batch of vertices.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
}
