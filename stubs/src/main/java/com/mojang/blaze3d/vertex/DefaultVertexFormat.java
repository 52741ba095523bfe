// Stand-in for Blaze3D's DefaultVertexFormat (com.mojang.blaze3d.vertex): the standard layouts (sizes in bytes).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** position 12, colour 4, uv 8, light 4, normal 4. */
    public static final VertexFormat BLOCK = new VertexFormat(32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(36);
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat(20);

    private DefaultVertexFormat() {
    }
}
