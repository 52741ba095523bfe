/*
 * Draws the ATM's moving parts each frame from its block entity: a fifteen-key keypad, a bank card
 * sliding into the slot, and a glowing screen panel with centred text. render looks up the current
 * use for the block position in AtmAnimation and turns the local frame to match the block's
 * facing. It always draws the keys, and draws the card and screen only while a use exists. The
 * use's fields and its elapsed time t decide which parts and which screen text appear. All
 * geometry is written in model pixels and divided by 16 to get block units.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * ATM 3D overlay: the keypad keys, the card sliding into the slot and the
 * screen panel with its text.
 */
public class AtmScreenRenderer implements BlockEntityRenderer<AtmBlock.AtmEntity> {

    /** Screen rectangle in model/block pixels. */
    private static final float GX0 = 3.00f, GY0 = 19.80f, GX1 = 13.0f, GY1 = 27.60f, GZ = 3.17f;
    /** Text units across the screen width. */
    private static final float UNITS = 100f;
    /** Block size of one text unit. */
    private static final float UNIT = 0.00625f;
    /**
     * Slot position in model pixels; the card is moved here before it slides along Z.
     */
    private static final float SLOT_X = 4.10f;
    private static final float SLOT_Y = 13.60f;
    /**
     * Card depth in pixels at the start and end of the slide; the negative start puts it in front
     * of the face, outside the slot.
     */
    private static final float CARD_OUT = -2.70f, CARD_IN = 0.20f;

    /**
     * Bottom height in pixels of an unpressed key; a press lowers both bottom and top below this.
     */
    private static final float KEY_Y = 13.00f;
    /**
     * Key height, width along X and depth along Z, all in pixels.
     */
    private static final float KEY_H = 0.35f, KEY_W = 0.95f, KEY_D = 0.75f;

    /**
     * Screen panel sprite; only the top part of its V range is mapped, as worked out in screen.
     */
    private static final ResourceLocation UI =
            tex("atm_screen_ui");
    private static final ResourceLocation KEY_SIDE = tex("atm_key");
    /**
     * Builds a block-atlas sprite id in the mod's bank3d folder from a bare name.
     */
    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("laptopmod", "block/bank3d/" + name);
    }

    /**
     * Colours are packed ARGB with full alpha.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DIM = 0xFFBFD7EE;     // soft gray-blue
    private static final int GREEN = 0xFF5BE38F;
    private static final int GOLD = 0xFFE2B33C;    // warm
    private static final int RED = 0xFFFF6B6B;
    /**
     * Background drawn only behind the PIN slot glyphs; other text is drawn with no background.
     */
    private static final int BOX = 0xFF0B2440;

    /** Key cells by key id: {row, column, top texture}. */
    private static final Object[][] KEYS = new Object[15][]; // {row, col, tex}
    static {
        // Digits fill a three-wide grid at row 3 - (d-1)/3 and column (d-1)%3, so 1 to 3 sit on
        // row 3 and 7 to 9 on row 1; key 5 lands at row 2, column 1.
        for (int d = 1; d <= 9; d++)
            KEYS[d] = new Object[]{3 - (d - 1) / 3, (d - 1) % 3,
                    tex("atm_key_" + d)};
        // Row 0 holds star, 0 and hash, and column 3 holds the three coloured keys; all fifteen
        // slots end up filled, which the loop in keys relies on.
        KEYS[0] = new Object[]{0, 1, tex("atm_key_0")};
        KEYS[11] = new Object[]{0, 3, tex("atm_key_green")};
        KEYS[10] = new Object[]{1, 3, tex("atm_key_yellow")};
        KEYS[12] = new Object[]{2, 3, tex("atm_key_red")};
        KEYS[13] = new Object[]{0, 0, tex("atm_key_star")};
        KEYS[14] = new Object[]{0, 2, tex("atm_key_hash")};
    }

    private final Font font;
    /**
     * Created lazily on the first card frame and reused after that.
     */
    private ItemStack card;

    public AtmScreenRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(AtmBlock.AtmEntity be, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Null when the block has no current use; the keys still draw then, with none pressed.
        AtmAnimation.Use use = AtmAnimation.useAt(be.getBlockPos());
        // Face the unit's local block space along the real facing.
        Direction facing = be.getBlockState().getValue(AtmBlock.FACING);
        // With Minecraft's 2D values south 0, west 1, north 2, east 3, north gives ((2+2)%4)*90 =
        // 0 degrees and south gives 180, so the local layout is authored facing north.
        int rot = ((facing.get2DDataValue() + 2) % 4) * 90;
        // Turns about the block centre by moving it to the origin, rotating and moving back;
        // popPose at the end undoes all of it for later renderers.
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-rot));
        pose.translate(-0.5, 0, -0.5);
        keys(use, pt, pose, buffers, light);
        if (use != null) {
            float t = AtmAnimation.time(use, pt);
            // The slide ends at t = 24, so the card rests in the slot for the last tick before it
            // disappears at 25.
            if (use.animated && use.okStart < 0 && t >= 18f && t < 25f)
                card(pose, buffers, light, t);
            // An animated use keeps the screen dark for its first ticks.
            if (!use.animated || t >= 3f) screen(use, pose, buffers, t);
        }
        pose.popPose();
    }

    /** Draws the keypad; the pressed key sinks by the key-down amount. */
    private void keys(AtmAnimation.Use use, float pt, PoseStack pose,
                      MultiBufferSource buffers, int light) {
        Function<ResourceLocation, TextureAtlasSprite> getSprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        VertexConsumer vc = buffers.getBuffer(
                RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite side = getSprite.apply(KEY_SIDE);
        float bob = use == null ? 0f : AtmAnimation.keyDown(use, pt);
        for (int i = 0; i < KEYS.length; i++) {
            int row = (int) KEYS[i][0], col = (int) KEYS[i][1];
            // Columns run toward -X, rows toward +Z.
            float x0 = 10f - col * 1.20f, z0 = -1.25f + row * 0.95f;
            // A key sinks only when pressKey equals its KEYS index, so key ids and array indices
            // must agree.
            boolean hit = use != null && use.pressKey == i;
            // The drop is in pixels: a bob of 1 lowers the key by 0.24 px.
            float pr = hit ? -0.24f * bob : 0f;
            TextureAtlasSprite top = getSprite.apply((ResourceLocation) KEYS[i][2]);
            key(vc, pose.last(), top, side, x0 / 16f, (KEY_Y + pr) / 16f, z0 / 16f,
                    (x0 + KEY_W) / 16f, (KEY_Y + KEY_H + pr) / 16f,
                    (z0 + KEY_D) / 16f, light);
        }
    }

    /** Top face (the per-key sprite) + shared side walls. */
    private static void key(VertexConsumer vc, PoseStack.Pose p, TextureAtlasSprite top,
                            TextureAtlasSprite side,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            int light) {
        // The top face is one quad, with u running from x1 toward x0 and v from z1 toward z0; no
        // bottom face is emitted.
        float u0 = top.getU0(), u1 = top.getU1(), v0 = top.getV0(), v1 = top.getV1();
        quad(vc, p, light, 0, 1, 0, x1, y1, z1, u0, v0, x0, y1, z1, u1, v0,
                x0, y1, z0, u1, v1, x1, y1, z0, u0, v1);
        // Side walls map only the top quarter of the side texture.
        float su0 = side.getU0(), su1 = side.getU1(), sv0 = side.getV0();
        float sv1 = sv0 + (side.getV1() - side.getV0()) * 0.25f;
        // Four walls follow, facing -Z, +Z, +X and -X, each with a constant normal.
        quad(vc, p, light, 0, 0, -1, x1, y1, z0, su0, sv0, x0, y1, z0, su1, sv0,
                x0, y0, z0, su1, sv1, x1, y0, z0, su0, sv1);
        quad(vc, p, light, 0, 0, 1, x0, y1, z1, su0, sv0, x1, y1, z1, su1, sv0,
                x1, y0, z1, su1, sv1, x0, y0, z1, su0, sv1);
        quad(vc, p, light, 1, 0, 0, x1, y1, z1, su0, sv0, x1, y1, z0, su1, sv0,
                x1, y0, z0, su1, sv1, x1, y0, z1, su0, sv1);
        quad(vc, p, light, -1, 0, 0, x0, y1, z0, su0, sv0, x0, y1, z1, su1, sv0,
                x0, y0, z1, su1, sv1, x0, y0, z0, su0, sv1);
    }

    /**
     * q packs four vertices of five floats (x, y, z, u, v), so every call passes twenty values in
     * winding order; each vertex is opaque white with no overlay.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, int light,
            float nx, float ny, float nz, float... q) {
        for (int i = 0; i < 4; i++)
            vc.addVertex(p, q[i * 5], q[i * 5 + 1], q[i * 5 + 2]).setColor(255, 255, 255, 255)
                    .setUv(q[i * 5 + 3], q[i * 5 + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p, nx, ny, nz);
    }

    private void card(PoseStack pose, MultiBufferSource buffers, int light, float t) {
        if (card == null) card = new ItemStack(ModItems.BANK_CARD.get());
        // t from 18 to 24 maps onto 0 to 1 and is clamped; t = 21 gives 0.5, smoothstep keeps 0.5,
        // and z = lerp(0.5, -2.70, 0.20) = -1.25 px, halfway in.
        float k = Mth.clamp((t - 18f) / 6f, 0f, 1f);
        k = k * k * (3 - 2 * k); // smoothstep
        float z = Mth.lerp(k, CARD_OUT, CARD_IN);
        pose.pushPose();
        pose.translate(SLOT_X / 16f, SLOT_Y / 16f, z / 16f);
        pose.mulPose(Axis.YP.rotationDegrees(90f)); // long edge through the slot
        // Shrinks the item to about a quarter block and lifts it half a unit in that scaled space.
        pose.scale(0.24f, 0.24f, 0.24f);
        pose.translate(0, 0.5f, 0);

        // The card uses the block's light and the current pose, so it follows the facing rotation
        // set in render.
        Minecraft.getInstance().getItemRenderer()
                .renderStatic(card, ItemDisplayContext.NONE,
                        light, OverlayTexture.NO_OVERLAY, pose, buffers,
                        Minecraft.getInstance().level, 0);

        pose.popPose();
    }

    private void screen(AtmAnimation.Use use, PoseStack pose,
                        MultiBufferSource buffers, float t) {
        // The panel is an emissive surface: render it at full brightness so
        // the lights-off room doesn't paint the whole ATM black.
        int light = 0xF000F0;
        // Short flicker while booting.
        if (use.animated && t < 5f && (int) (t * 3) % 2 == 1) return;

        // Screen panel quad on the front face, with the panel texture.
        float z = GZ / 16f;
        TextureAtlasSprite sp = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(UI);
        float u0 = sp.getU0(), u1 = sp.getU1();
        // (27.60 - 19.80) / 10 = 0.78, the panel's height-to-width ratio, so only the top 78% of
        // the V range is used and the 10 by 7.8 px panel keeps the texture's aspect.
        float splitU = (GY1 - GY0) / 10f;
        float v0 = sp.getV0(), v1 = v0 + (sp.getV1() - sp.getV0()) * splitU;
        // The no-cull type keeps the panel visible whichever way its winding faces.
        VertexConsumer vc = buffers.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        PoseStack.Pose last = pose.last();
        quad(vc, last, light, 0, 0, -1, GX1 / 16f, GY1 / 16f, z, u0, v0,
                GX0 / 16f, GY1 / 16f, z, u1, v0,
                GX0 / 16f, GY0 / 16f, z, u1, v1,
                GX1 / 16f, GY0 / 16f, z, u0, v1);

        // Text frame: origin at the panel's top corner, flipped to face the
        // customer, one text unit per UNIT block.
        pose.pushPose();
        // The text sits 0.02 px in front of the panel, along the panel's -Z normal, so it does not
        // z-fight with the panel quad.
        pose.translate(GX1 / 16f, GY1 / 16f, (GZ - 0.02f) / 16f);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        // 100 units of 0.00625 block make 10 px, exactly GX1 - GX0, and 78 units fill the 7.8 px
        // height; the negative Y scale makes y grow downward.
        pose.scale(UNIT, -UNIT, UNIT);
        // Local text coords: x 0..100 (the panel width), y 0..78.
        final float W = UNITS;
        // Branch order sets priority: an accepted PIN beats the animation stages, which beat the
        // PIN entry view.
        if (use.okStart >= 0) {
            text(pose, buffers, "\u2714 " + tr("pin_ok"), 32, 1.0f, GREEN);
            text(pose, buffers, tr("preparing"), 50, 0.75f, DIM);
        } else if (use.animated && t < 18f) {
            text(pose, buffers, tr("welcome"), 26, 1.20f, WHITE);
            text(pose, buffers, tr("insert"), 44, 0.80f, DIM);
            // The arrow is shown while (int)(t/4) is even, for example t 8 to 12, and hidden for t
            // 4 to 8.
            if ((int) (t / 4) % 2 == 0) text(pose, buffers, "\u25bc", 58, 1.0f, GREEN);
        } else if (use.animated && t < 26f) {
            // The dots cycle 1 to 3: t = 18 gives 6 % 3 + 1 = 1 dot, and t = 21 gives 2.
            text(pose, buffers, tr("reading")
                    + ".".repeat(1 + (int) (t / 3) % 3), 38, 0.85f, WHITE);
        } else {
            String prompt = use.setPin ? (use.again ? tr("pin_again") : tr("pin_new"))
                    : tr("pin");
            text(pose, buffers, prompt, 24, 0.95f, WHITE);
            // Four PIN slots, each measured and centered at a fixed spacing.
            for (int i = 0; i < 4; i++) {
                // Only filled or empty markers are drawn, never the digits; filled ones are gold.
                String g = i < use.typed ? " \u25cf " : " _ ";
                float sc = 1.4f;
                // Slot centres sit at 50 + (i - 1.5) * 18, giving 23, 41, 59 and 77; subtracting
                // half the scaled glyph width centres each glyph.
                float dx = W * 0.5f + (i - 1.5f) * 18f - font.width(g) * sc / 2f;
                pose.pushPose();
                pose.translate(dx, 38, 0);
                pose.scale(sc, sc, 1f);
                font.drawInBatch(g, 0, 0, i < use.typed ? GOLD : DIM,
                        false, pose.last().pose(), buffers,
                        Font.DisplayMode.POLYGON_OFFSET, BOX, light);
                pose.popPose();
            }
            // Shown for 50 AtmAnimation clock counts after the last wrong entry, with triesLeft
            // filled into the translation.
            if (AtmAnimation.clock() - use.wrongTick < 50)
                text(pose, buffers, Component
                        .translatable("screen.laptopmod.atm.pin_wrong", use.triesLeft)
                        .getString(), 60, 0.7f, RED);
        }
        pose.popPose();
    }

    /**
     * Resolves a screen.laptopmod.atm.* translation to plain text.
     */
    private static String tr(String k) {
        return Component
                .translatable("screen.laptopmod.atm." + k).getString();
    }

    private void text(PoseStack pose, MultiBufferSource buffers, String s,
                      float y, float scale, int color) {
        final float W = UNITS; // local panel width (matches render transform)
        // Shrinks the text, never growing it past scale, to fit 92 units with a 4-unit margin each
        // side; a 115-unit string at scale 1.0 gets 92/115 = 0.8. Math.max keeps an empty string
        // from dividing by zero.
        float sc = Math.min(scale, (W - 8f) / Math.max(1, font.width(s)));
        pose.pushPose();
        pose.translate(W * 0.5f, y, 0);
        pose.scale(sc, sc, 1f);
        // Starts at minus half the unscaled width, so the text stays centred on x = 50 after
        // scaling.
        font.drawInBatch(s, -font.width(s) / 2f, 0, color, false, pose.last().pose(),
                buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(AtmBlock.AtmEntity be) {
        // The box reaches one block up because the screen top is at 27.6/16 ≈ 1.73 blocks, and
        // 0.25 of inflation covers the card at -2.7 px.
        return new AABB(be.getBlockPos()).expandTowards(0, 1, 0).inflate(0.25);
    }
}
