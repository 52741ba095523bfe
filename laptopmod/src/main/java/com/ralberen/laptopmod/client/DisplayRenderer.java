/*
 * Renders a display block entity's text in the world, and only while the entity reports power. The
 * pose is first rotated to the block's facing, then moved to a panel whose size depends on whether
 * the block kind is SIGN. Next comes a background quad visible from both sides, then the four
 * lines, centered and scaled to fit. The entity's color index picks both ink and background from
 * two tables, and the render bounding box is widened so the larger panel is not culled.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.gadget.DisplayBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/** Draws the four display lines of a powered display block over a flat colored
 *  background quad. */
public class DisplayRenderer implements BlockEntityRenderer<DisplayBlock.Entity> {
    /**
     * Two tables indexed by be.color(), each with eight RGB entries, matching the editor's 0..7
     * color cycle. Alpha is added when drawing.
     */
    private static final int[] INK = {0xFFFFFF, 0xFFC040, 0x60FF80, 0x60E0FF, 0xFF5050, 0xFF60D0, 0x6090FF, 0x101010};
    private static final int[] BG = {0x101418, 0x101418, 0x0C1410, 0x0C1418, 0x180C0C, 0x180C14, 0x0C0C18, 0xF0F0F0};
    private final Font font;

    public DisplayRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(DisplayBlock.Entity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        if (!be.powered()) return;
        boolean sign = ((DisplayBlock) be.getBlockState().getBlock()).kind == DisplayBlock.Kind.SIGN;
        // Converts the horizontal facing to quarter turns with a half-turn offset: north (data
        // value 2) gives 0 turns, south (0) gives 2 turns, which is 180 degrees.
        int quarterTurns = (be.getBlockState().getValue(HorizontalDirectionalBlock.FACING)
                .get2DDataValue() + 2) % 4;

        pose.pushPose();
        // Moving to the block center first makes the rotation turn the panel around the middle of
        // the block.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-90.0F * quarterTurns));

        // Signs get a panel on the block face; the other kind uses a larger panel.
        float width, height;
        if (sign) {
            // A sign panel sits half a block up and 0.3095 along local +Z. The other kind is
            // raised one block and moved 3.45 along -Z, with a 3 by 2 panel.
            pose.translate(0.0, 0.5, 0.3095);
            width = 0.92F;
            height = 0.92F;
        } else {
            pose.translate(0.0, 1.0, -3.45);
            width = 3.0F;
            height = 2.0F;
        }
        // This half-turn is applied after the offset, so it turns the panel in place instead of
        // moving it.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F));

        int c = be.color();
        Matrix4f m = pose.last().pose();
        // Signs get an opaque background, the other kind a translucent one.
        VertexConsumer vc = buffers.getBuffer(sign ? RenderType.debugQuads() : RenderType.lightning());
        // Signs get alpha 255; the other kind gets alpha 140 over the translucent render type.
        quad(vc, m, -width / 2, -height / 2, width / 2, height / 2, BG[c], sign ? 255 : 140);

        // widest starts at 1, so four empty lines cannot make the scale below divide by zero.
        int widest = 1;
        for (int i = 0; i < 4; i++) widest = Math.max(widest, font.width(be.line(i)));
        // The text fits 90% of the panel, with 40 font units for four 10-unit lines. For a sign
        // with widest = 60, the width limit is 0.828 / 60 = 0.0138 and the height limit is 0.828 /
        // 40 = 0.0207, so the width wins.
        float scale = Math.min((width * 0.9F) / widest, (height * 0.9F) / 40.0F);
        // A small forward nudge keeps the text from z-fighting with the background quad.
        pose.translate(0.0, 0.0, 0.002);
        // The negative y scale flips the font's downward y axis to point up in the world.
        pose.scale(scale, -scale, scale);
        float top = -20.0F; // 4 lines x 10 units, vertically centered
        for (int i = 0; i < 4; i++) {
            String s = be.line(i);
            if (s.isEmpty()) continue;
            // Each line is centered by subtracting half its width, forced opaque, and given the
            // packed full-bright light value 0xF000F0, so world lighting does not dim it.
            font.drawInBatch(s, -font.width(s) / 2.0F, top + i * 10, 0xFF000000 | INK[c],
                    false, pose.last().pose(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        }
        pose.popPose();
    }

    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, int rgb, int a) {
        // Eight vertices are emitted: the same rectangle twice with opposite winding, so it shows
        // from both sides even with back-face culling.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        vc.addVertex(m, x0, y0, 0.0F).setColor(r, g, b, a);
        vc.addVertex(m, x1, y0, 0.0F).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, 0.0F).setColor(r, g, b, a);
        vc.addVertex(m, x0, y1, 0.0F).setColor(r, g, b, a);
        vc.addVertex(m, x0, y1, 0.0F).setColor(r, g, b, a); // reverse winding: back face too
        vc.addVertex(m, x1, y1, 0.0F).setColor(r, g, b, a);
        vc.addVertex(m, x1, y0, 0.0F).setColor(r, g, b, a);
        vc.addVertex(m, x0, y0, 0.0F).setColor(r, g, b, a);
    }

    @Override
    public AABB getRenderBoundingBox(DisplayBlock.Entity be) {
        // Grows the box by 4 blocks each way, so it contains the non-sign panel placed 3.45 blocks
        // out with a half-width of 1.5.
        return new AABB(be.getBlockPos()).inflate(4.0);
    }
}
