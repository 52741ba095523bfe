package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.electronics.OscilloscopeBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

import org.joml.Matrix4f;

/**
 * Draws the oscilloscope's traces onto its screen — three channel traces stacked on top
 * of each other, each in its channel's colour.
 */
public class ScopeRenderer implements BlockEntityRenderer<OscilloscopeBlock.Entity> {
    // screen region in block pixels
    private static final float X_LEFT = 13.8f;   // where the trace starts
    private static final float X_RIGHT = 5.2f;
    private static final float Y_BOTTOM = 2.3f;
    private static final float Y_TOP = 9.7f;
    private static final float Z = 1.98f;         // a hair in front of the face

    // channel colours ARGB — green, yellow, blue stacked top→bottom
    private static final int[] COLORS = {0xFF55FF77, 0xFFFFD040, 0xFF60C0FF};

    public ScopeRenderer(BlockEntityRendererProvider.Context context) { }

    @Override
    public void render(OscilloscopeBlock.Entity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        byte[] s = be.shown();
        // With no sample data, no trace is drawn.
        if (s == null) return;

        // draw in unrotated block space, then rotate about the block center to the facing
        Direction facing = be.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
        // Same facing-to-quarter-turns mapping as the other block renderers: NORTH is 0 turns.
        int rot = (facing.get2DDataValue() + 2) % 4;

        pose.pushPose();
        pose.translate(0.5f, 0.0f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-90f * rot));
        pose.translate(-0.5f, 0.0f, -0.5f);
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f); // quads below in block-pixel units
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning()); // additive → phosphor glow

        final int n = 160;
        final int bands = 3;
        // The screen height is split into three equal bands: (9.7 - 2.3) / 3 ≈ 2.47 px each.
        float band = (Y_TOP - Y_BOTTOM) / bands;
        // The trace runs right to left, from X_LEFT down to X_RIGHT: (13.8 - 5.2) / 160 ≈ 0.054 px
        // per column.
        float dx = (X_LEFT - X_RIGHT) / n;
        for (int channel = 0; channel < bands; channel++) {
            // Each swing keeps 15 % of its band free below and above, so adjacent traces never
            // touch. Band 0: base ≈ 7.6, top ≈ 9.33.
            float base = Y_TOP - (channel + 1) * band + band * 0.15f; // bottom of the swing
            float amp = band * 0.7f; // vertical span of the swing within the band
            int color = COLORS[channel];
            for (int col = 0; col < n; col++) {
                // The array holds the channels back to back, 160 samples each, so at least 480
                // bytes are read. Values are clamped to 0..15 below.
                int v = s[channel * n + col]; // 0..15
                float y = base + amp * Math.min(15, Math.max(0, v)) / 15f;
                float x0 = X_LEFT - dx * col, x1 = x0 - dx;
                // The horizontal segment is 0.24 px thick, centered on the sample level.
                quad(vc, m, x0, x1, y - 0.12f, y + 0.12f, color);
                if (col > 0) { // vertical connector = the trace's jump
                    int prev = s[channel * n + col - 1];
                    if (prev != v) {
                        float py = base + amp * Math.min(15, Math.max(0, prev)) / 15f;
                        // The connector is 0.16 px wide at the column's right edge and spans from
                        // the previous level to this one.
                        quad(vc, m, x0 + 0.08f, x0 - 0.08f, Math.min(py, y), Math.max(py, y), color);
                    }
                }
            }
        }
        pose.popPose();
    }

    /** One colored quad on the z=Z plane, spanning x∈[x0,x1] (x0 = right/high side). */
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float x1, float y0, float y1, int argb) {
        // >>> keeps the alpha unsigned; a plain >> would give a negative value for alpha ≥ 0x80.
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        vc.addVertex(m, x0, y0, Z).setColor(r, g, b, a);
        vc.addVertex(m, x0, y1, Z).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, Z).setColor(r, g, b, a);
        vc.addVertex(m, x1, y0, Z).setColor(r, g, b, a);
        // back face too, so the quad shows from both sides
        vc.addVertex(m, x1, y0, Z).setColor(r, g, b, a);
        vc.addVertex(m, x1, y1, Z).setColor(r, g, b, a);
        vc.addVertex(m, x0, y1, Z).setColor(r, g, b, a);
        vc.addVertex(m, x0, y0, Z).setColor(r, g, b, a);
    }
}
