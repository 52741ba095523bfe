// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer): named render layers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", DefaultVertexFormat.BLOCK);
    private static final RenderType CUTOUT = new RenderType("cutout", DefaultVertexFormat.BLOCK);
    private static final RenderType LINES = new RenderType("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL);
    private static final RenderType LIGHTNING = new RenderType("lightning", DefaultVertexFormat.POSITION_COLOR);
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", DefaultVertexFormat.POSITION_COLOR);

    private final String name;
    private final VertexFormat format;

    protected RenderType(String name, VertexFormat format) {
        this.name = name;
        this.format = format;
    }

    public VertexFormat format() {
        return format;
    }

    @Override
    public String toString() {
        return name;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    /**
     * Each call makes a new instance, so one texture gives unequal types; Minecraft memoizes these
     * by texture.
     */
    public static RenderType entityCutout(ResourceLocation texture) {
        return new RenderType("entity_cutout:" + texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull:" + texture, DefaultVertexFormat.NEW_ENTITY);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent:" + texture, DefaultVertexFormat.NEW_ENTITY);
    }

}
