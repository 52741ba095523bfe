// Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui): draws fills, text and placeholders onto a headless BufferedImage.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

/**
 * Paints onto a BufferedImage through Java2D, where the game renders through GPU buffers. The
 * pose's 2D part, multiplied by SCALE, becomes the Java2D transform. Scissors are kept as
 * image-space rectangles, and each call draws at once.
 */
public class GuiGraphics {
    /** Image pixels per GUI pixel, so the saved PNG's text is easy to read. */
    public static final int SCALE = 3;
    private static java.awt.Font awtFont;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private final Minecraft minecraft;
    private final int guiWidth;
    private final int guiHeight;
    private final BufferedImage image;
    private final Graphics2D g2;
    private final PoseStack pose = new PoseStack();
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, int guiWidth, int guiHeight) {
        this.minecraft = minecraft;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.image = new BufferedImage(guiWidth * SCALE, guiHeight * SCALE, BufferedImage.TYPE_INT_ARGB);
        this.g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setComposite(AlphaComposite.SrcOver);
    }

    public GuiGraphics(Minecraft minecraft) {
        this(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Host side: the image drawn so far (SCALE image pixels per GUI pixel). */
    public BufferedImage image() {
        return image;
    }

    /** Host side: the strings drawn so far (text and tooltips), one entry per call, in drawing order. */
    public List<String> texts() {
        return texts;
    }

    /** Host side: writes the image drawn so far as a PNG. */
    public void savePng(Path file) {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Nothing is batched: every call draws at once. */
    public void flush() {
    }

    // ---- transform and clipping ----

    private AffineTransform transform() {
        Matrix4f m = pose.last().pose();
        AffineTransform t = AffineTransform.getScaleInstance(SCALE, SCALE);
        // Only the x/y part of the pose is used, so z translations give no depth ordering here,
        // unlike the game, where they decide what lies on top. Here a later draw simply covers an
        // earlier one, as with tooltips and item counts.
        t.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        return t;
    }

    private Graphics2D begin() {
        g2.setTransform(transform());
        g2.setClip(null);
        if (!scissors.isEmpty()) {
            try {
                g2.setClip(g2.getTransform().createInverse().createTransformedShape(scissors.peek()));
            } catch (java.awt.geom.NoninvertibleTransformException e) {
                g2.setClip(new Rectangle());
            }
        }
        return g2;
    }

    /** Limits drawing to the rectangle (GUI coordinates under the current pose) until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Shape r = transform().createTransformedShape(new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1));
        Rectangle2D box = r.getBounds2D();
        if (!scissors.isEmpty()) box = box.createIntersection(scissors.peek().getBounds2D());
        scissors.push(box);
    }

    public void disableScissor() {
        scissors.pop();
    }

    // ---- fills ----

    private static Color color(int argb) {
        return new Color(argb, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fill(x1, y1, x2, y2, 0, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int z, int color) {
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2), minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        if ((color >>> 24) == 0 || minX == maxX || minY == maxY) return;
        Graphics2D g = begin();
        g.setPaint(color(color));
        g.fill(new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY));
    }

    /** Vertical gradient from colorFrom (top) to colorTo (bottom). */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2), minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        if (minX == maxX || minY == maxY) return;
        Graphics2D g = begin();
        g.setPaint(new GradientPaint(0, minY, color(colorFrom), 0, maxY, color(colorTo)));
        g.fill(new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- text ----

    private static java.awt.Font awtFont() {
        if (awtFont == null) {
            java.awt.Font base = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 100);
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D pg = probe.createGraphics();
            int advance = pg.getFontMetrics(base).charWidth('M');
            pg.dispose();
            // Sized so one character advances Font.CHAR_WIDTH GUI pixels, capped to the line height.
            float size = Math.min(100f * Font.CHAR_WIDTH / Math.max(1, advance), 9.5f);
            awtFont = base.deriveFont(size);
        }
        return awtFont;
    }

    /** Colours without alpha bits draw opaque, as the game's text does. */
    private static int textColor(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    private int drawChars(FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        color = textColor(color);
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.accept((i, style, cp) -> {
            chars.add(new int[] {cp});
            styles.add(style);
            return true;
        });
        StringBuilder drawn = new StringBuilder();
        for (int[] c : chars) drawn.appendCodePoint(c[0]);
        texts.add(drawn.toString());
        Graphics2D g = begin();
        g.setFont(awtFont());
        for (int pass = shadow ? 0 : 1; pass < 2; pass++) {
            float dx = pass == 0 ? 1 : 0;
            for (int i = 0; i < chars.size(); i++) {
                int c = color;
                Style st = styles.get(i);
                // Only the colour of each Style is used. Bold, italic, underline and other
                // formatting draw as plain glyphs, unlike the game.
                TextColor tc = st == null ? null : st.getColor();
                if (tc != null) c = (color & 0xFF000000) | (tc.getValue() & 0xFFFFFF);
                if (pass == 0) c = (c & 0xFF000000) | ((c & 0xFCFCFC) >> 2);
                g.setColor(color(c));
                g.drawString(new String(Character.toChars(chars.get(i)[0])), x + i * Font.CHAR_WIDTH + dx, y + 7 + dx);
            }
        }
        return (int) x + chars.size() * Font.CHAR_WIDTH + (shadow ? 1 : 0);
    }

    /**
     * The Font argument of every drawString is ignored. Glyphs come from one monospaced AWT font
     * at a fixed 6-pixel advance, unlike the game, which draws with the given font's own glyphs
     * and widths.
     */
    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        return drawChars(FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawChars(text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawChars(text.getVisualOrderText(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        FormattedCharSequence seq = text.getVisualOrderText();
        drawString(font, seq, x - font.width(seq) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    // ---- tooltips ----

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, List.of(text.getVisualOrderText()), mouseX, mouseY);
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderTooltip(font, stack.getHoverName(), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY) {
        List<FormattedCharSequence> seqs = new ArrayList<>();
        for (FormattedText t : lines)
            seqs.add(t instanceof Component c ? c.getVisualOrderText()
                    : FormattedCharSequence.forward(t.getString(), Style.EMPTY));
        renderTooltip(font, seqs, mouseX, mouseY);
    }

    /** A dark box with the lines, placed beside the mouse and kept on screen. */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        // The box is a flat fill with a single-colour outline, unlike the game's tooltip, which
        // has a gradient border.
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence l : lines) w = Math.max(w, font.width(l));
        int h = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int x = mouseX + 12, y = mouseY - 12;
        if (x + w + 4 > guiWidth) x = Math.max(4, mouseX - 16 - w);
        if (y + h + 4 > guiHeight) y = guiHeight - h - 4;
        if (y < 4) y = 4;
        pose.pushPose();
        pose.translate(0, 0, 400);
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        renderOutline(x - 3, y - 3, w + 6, h + 6, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), x, y, 0xFFFFFFFF, true);
            y += i == 0 ? 12 : 10;
        }
        pose.popPose();
    }

    // ---- items and textures (placeholders) ----

    public void renderItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y, 0);
    }

    /** Placeholder icon: a 16x16 square tinted by the item id, with the id's first letters. */
    public void renderItem(ItemStack stack, int x, int y, int seed) {
        // The seed is ignored and no item model is rendered, unlike the game, which draws the
        // item's model.
        if (stack == null || stack.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = id == null ? "?" : id.getPath();
        int hue = path.hashCode();
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | (hue & 0x7F7F7F) + 0x303030);
        renderOutline(x + 1, y + 1, 14, 14, 0xFF000000);
        String letters = initials(path);
        pose.pushPose();
        pose.translate(x + 2, y + 5, 0);
        pose.scale(0.6f, 0.6f, 1f);
        drawString(minecraft.font, letters, 0, 0, 0xFFFFFFFF, true);
        pose.popPose();
    }

    private static String initials(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("_"))
            if (!part.isEmpty() && sb.length() < 3) sb.append(part.charAt(0));
        return sb.toString().toUpperCase(java.util.Locale.ROOT);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    /** The count (or the given text) at the slot's bottom right. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (stack == null || stack.isEmpty()) return;
        // Only the count or text is drawn. The game also draws a durability bar and a cooldown
        // overlay here.
        if (stack.getCount() != 1 || text != null) {
            String s = text == null ? String.valueOf(stack.getCount()) : text;
            pose.pushPose();
            pose.translate(0, 0, 200);
            drawString(font, s, x + 19 - 2 - font.width(s), y + 6 + 3, 0xFFFFFF, true);
            pose.popPose();
        }
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth,
            int vHeight, int texWidth, int texHeight) {
        texture(texture, x, y, width, height, u, v, uWidth, vHeight, texWidth, texHeight);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth,
            int texHeight) {
        texture(texture, x, y, width, height, u, v, width, height, texWidth, texHeight);
    }

    /** Dynamic textures draw their real pixels; file textures (not loaded headless) draw a placeholder. */
    private void texture(ResourceLocation id, int x, int y, int width, int height, float u, float v, int uWidth,
            int vHeight, int texWidth, int texHeight) {
        if (width <= 0 || height <= 0) return;
        AbstractTexture tex = minecraft.getTextureManager().getTexture(id);
        if (tex instanceof DynamicTexture dyn && dyn.getPixels() != null) {
            NativeImage px = dyn.getPixels();
            BufferedImage src = new BufferedImage(px.getWidth(), px.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int py = 0; py < px.getHeight(); py++)
                for (int pxx = 0; pxx < px.getWidth(); pxx++) {
                    int abgr = px.getPixelRGBA(pxx, py);
                    src.setRGB(pxx, py, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
                }
            // u/v are in texture pixels of a texWidth x texHeight texture; map onto the image's own size.
            float sx = px.getWidth() / (float) texWidth, sy = px.getHeight() / (float) texHeight;
            int su = Math.round(u * sx), sv = Math.round(v * sy);
            int su2 = Math.round((u + uWidth) * sx), sv2 = Math.round((v + vHeight) * sy);
            begin().drawImage(src, x, y, x + width, y + height, su, sv, su2, sv2, null);
            return;
        }
        placeholder(id.toString(), x, y, width, height);
    }

    private void placeholder(String name, int x, int y, int width, int height) {
        if (width * height > 48 * 48) {
            // A large texture is a panel background: the game's light grey panel with a dark rim.
            fill(x, y, x + width, y + height, 0xFFC6C6C6);
            renderOutline(x, y, width, height, 0xFF555555);
            return;
        }
        String file = name.substring(name.lastIndexOf('/') + 1).replace(".png", "");
        fill(x, y, x + width, y + height, 0xFF000000 | (file.hashCode() & 0x7F7F7F) + 0x404040);
        if (width >= 8 && height >= 8) {
            pose.pushPose();
            float s = Math.min(width, height) / 16f * 0.6f;
            pose.translate(x + 1, y + Math.max(1, (height - 9 * s) / 2), 0);
            pose.scale(s, s, 1f);
            drawString(minecraft.font, initials(file), 0, 0, 0xFFFFFFFF, true);
            pose.popPose();
        }
    }
}
