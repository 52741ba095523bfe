package com.ralberen.laptopmod.client.os;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * The laptop's colour theme: the accent swatches, the picture palette, and the
 * light/dark switch that flips the status tones.
 */
public final class OsTheme {

    /** The accent swatches, by index. */
    public static final int[] ACCENTS = {
            0xFF4A9AE0, 0xFF2EB8A8, 0xFF4CBF5A, 0xFFE0A830, 0xFFE07A30, 0xFFE05050,
            0xFFE060A8, 0xFF8A6AE0};

    /** The picture palette, indexed by pixel value. These are fixed, not themed. */
    public static final int[] PALETTE = {
            0xFF101218, 0xFFFFFFFF, 0xFF8A8F99, 0xFF3A3E48, 0xFFE05050, 0xFFE07A30,
            0xFFF0D040, 0xFF4CBF5A, 0xFF1F7A3A, 0xFF2EB8A8, 0xFF4A9AE0, 0xFF22408A,
            0xFF8A6AE0, 0xFFE060A8, 0xFF8A5A30, 0xFFF0C8A0};

    /**
     * Always a valid index into ACCENTS once apply has run, because of the floorMod.
     */
    private static int accent;

    /** Whether the light theme is active. */
    private static boolean light;

    /**
     * The untinted originals are kept here so apply always flips from these. Calling apply
     * repeatedly never inverts an already inverted tone.
     */
    private static final int GOOD = 0xFF55DD77;
    private static final int BAD = 0xFFFF7070;
    private static final int WARN = 0xFFF0C040;

    private OsTheme() {
    }

    /** Activates a swatch, keeping the current light/dark setting. */
    public static void apply(int index) {
        apply(index, light);
    }

    /**
     * Applies an accent and the theme. The accent and status tones are tuned for
     * a dark ground, so in the light theme they are flipped.
     */
    public static void apply(int index, boolean lightTheme) {
        // floorMod wraps out-of-range indices, negatives included. With 8 swatches, -1 becomes 7.
        accent = Math.floorMod(index, ACCENTS.length);
        light = lightTheme;
        int c = ACCENTS[accent];
        OsApp.ACCENT = light ? flip(c) : c;
        // Derived from the final (possibly flipped) accent, with alpha forced to 0x80.
        OsApp.ROW_SELECTED = 0x80000000 | (OsApp.ACCENT & 0xFFFFFF);
        OsApp.GOOD = light ? flip(GOOD) : GOOD;
        OsApp.BAD = light ? flip(BAD) : BAD;
        OsApp.WARN = light ? flip(WARN) : WARN;
    }

    /** Whether the light theme is active. */
    public static boolean light() {
        return light;
    }

    /** Inverts the colour channels, keeping alpha. */
    public static int flip(int c) {
        // Example: 0xFF4A9AE0 becomes 0xFFB5651F.
        return c & 0xFF000000 | ~c & 0xFFFFFF;
    }

    /**
     * Inverts whatever is already on screen under the rectangle. Call after the
     * content is drawn.
     */
    public static void invert(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // Flushes queued draws first, so the inversion applies to content already submitted.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        // With a white source this yields 1 − destination colour, inverting it. The alpha factors
        // (ZERO, ONE) leave destination alpha untouched.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                GlStateManager.DestFactor.ZERO, GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        b.addVertex(m, x0, y0, 0f).setColor(255, 255, 255, 255);
        b.addVertex(m, x0, y1, 0f).setColor(255, 255, 255, 255);
        b.addVertex(m, x1, y1, 0f).setColor(255, 255, 255, 255);
        b.addVertex(m, x1, y0, 0f).setColor(255, 255, 255, 255);
        BufferUploader.drawWithShader(b.buildOrThrow());
        // Restores the default blend and depth test so later drawing is unaffected.
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    /** The current accent index. */
    public static int index() {
        return accent;
    }

    /** The current accent swatch at 45% brightness. */
    public static int dark() {
        int c = ACCENTS[accent];
        // Example: channel 0x4A (74) becomes 74 × 45 / 100 = 33.
        int r = (c >> 16 & 0xFF) * 45 / 100;
        int g = (c >> 8 & 0xFF) * 45 / 100;
        int b = (c & 0xFF) * 45 / 100;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Draws a {@code pw}×{@code ph} picture of palette indices scaled into the
     * {@code w}×{@code h} rectangle at {@code x0,y0}. Indices outside the palette
     * wrap.
     */
    public static void drawPicture(GuiGraphics g, byte[] px, int pw, int ph,
            int x0, int y0, int w, int h) {
        for (int py = 0; py < ph; py++) {
            // Integer edges make cells tile with no gaps. Example: w 10 and pw 3 give edges 0, 3,
            // 6, 10.
            int ya = y0 + py * h / ph, yb = y0 + (py + 1) * h / ph;
            for (int col = 0; col < pw; col++) {
                int xa = x0 + col * w / pw, xb = x0 + (col + 1) * w / pw;
                // px must hold at least pw × ph entries, in row-major order.
                g.fill(xa, ya, xb, yb, PALETTE[Math.floorMod(px[py * pw + col], PALETTE.length)]);
            }
        }
    }
}
