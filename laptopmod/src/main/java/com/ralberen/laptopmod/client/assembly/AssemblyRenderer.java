package com.ralberen.laptopmod.client.assembly;

import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.TowerBlock;
import com.ralberen.laptopmod.client.LaptopModels;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.PartRules;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws the assembly view for a block entity while {@link AssemblyMode} is active at its position:
 * the block's model cut open, the case shell for servers, the covers and screws, and the trays with
 * their part places. Everywhere else it defers to the wrapped renderer.
 */
public class AssemblyRenderer<T extends LaptopBlockEntity> implements BlockEntityRenderer<T> {

    /**
     * Sprites are looked up in the block atlas, so these textures must be stitched into it.
     */
    private static final ResourceLocation TRAY = tex("tray");
    private static final ResourceLocation WALL = tex("wall");
    private static final ResourceLocation SCREW = tex("screw");
    private static final ResourceLocation WHITE = tex("white");
    private static final ResourceLocation COVER_LAPTOP = tex("cover_laptop");
    private static final ResourceLocation COVER_LID = tex("cover_lid");

    private static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("laptopmod", "block/assembly/" + name);
    }

    public AssemblyRenderer(BlockEntityRenderer<T> inner) {
        this.inner = inner; // used whenever assembly mode is not active at the block
    }

    private final BlockEntityRenderer<T> inner;

    /** Screw disc radius and height, in model pixels. */
    static final float SCREW_R = 0.27F;
    static final float SCREW_H = 0.14F;

    /** Ints per baked-quad vertex. */
    private static final int STRIDE = DefaultVertexFormat.BLOCK.getVertexSize() / 4;

    /**
     * No culling, so the shell and tray walls also show from the inside. Fills and frames go
     * through the translucent type so their alpha applies.
     */
    private static final RenderType SOLID = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
    private static final RenderType GLOW = RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS);

    @Override
    public void render(T be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockPos pos = be.getBlockPos();
        // A null layout also falls back to the wrapped renderer, since everything below reads it.
        if (!AssemblyMode.activeAt(pos) || AssemblyMode.layout == null) {
            inner.render(be, partial, pose, buffers, light, overlay);
            return;
        }
        BlockState state = be.getBlockState();

        // The block's own model, in the body pose.
        pose.pushPose();
        pose.mulPose(AssemblyMode.body(partial));
        body(state, pose, buffers, light, overlay, partial);
        pose.popPose();

        VertexConsumer solid = buffers.getBuffer(SOLID);
        var atlas = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        if (AssemblyMode.kind == ComputerKind.SERVER) {
            pose.pushPose();
            pose.mulPose(AssemblyMode.frame(partial));
            hollow(solid, pose, atlas.apply(WALL), atlas.apply(TRAY), light);
            pose.popPose();
        }
        covers(state, solid, pose, light, partial);

        inside(solid, pose, buffers, light, partial);
    }

    @Override
    public AABB getRenderBoundingBox(T be) {
        // The assembly view draws outside the block's own box.
        return new AABB(be.getBlockPos()).inflate(2);
    }

    @Override
    public boolean shouldRenderOffScreen(T be) {
        return AssemblyMode.activeAt(be.getBlockPos());
    }

    // ===== The body: the block's model, cut open =====

    private static float ease(float v) {
        v = Mth.clamp(v, 0, 1);
        // Smoothstep: 0 → 0, 0.5 → 0.5, 1 → 1. The clamp holds times outside the animation at its
        // ends.
        return v * v * (3 - 2 * v);
    }

    /**
     * Draws the model of the computer kind being assembled, keeping only the part on one side of a
     * cut along an axis: the laptop's base and lid, or the desktop/server block model.
     */
    private void body(BlockState state, PoseStack pose, MultiBufferSource buffers, int light,
                      int overlay, float partial) {
        Minecraft mc = Minecraft.getInstance();
        VertexConsumer vc = buffers.getBuffer(RenderType.cutout());
        switch (AssemblyMode.kind) {
            case LAPTOP -> {
                // The cut is tested against the quad's own model coordinates, so the translate
                // before the lid does not move its cut. The base drops quads lying wholly at or
                // below y 0.05 (0.8 px).
                quads(vc, pose, null, mc.getModelManager().getModel(LaptopModels.BASE),
                        light, overlay, Direction.Axis.Y, false, 0.05F);
                pose.pushPose();
                pose.translate(0, 1.5F / 16, 3.5F / 16);
                // Keeps only lid quads with some vertex below y 0.05625 (0.9 px).
                quads(vc, pose, null, mc.getModelManager().getModel(LaptopModels.LID),
                        light, overlay, Direction.Axis.Y, true, 0.05625F);
                pose.popPose();
            }
            // Drops quads lying wholly at x ≤ 3.3/16 (0.20625); the server below drops those
            // wholly at z ≤ 1.05/16.
            case DESKTOP -> quads(vc, pose, state, mc.getBlockRenderer().getBlockModel(state),
                    light, overlay, Direction.Axis.X, false, 3.3F / 16);
            case SERVER -> quads(vc, pose, state, mc.getBlockRenderer().getBlockModel(state),
                    light, overlay, Direction.Axis.Z, false, 1.05F / 16);
        }
    }

    /**
     * Emits the model's quads from the general list and every side list, skipping those
     * {@link #beyond} rejects, with the block model's per-face shading applied by hand.
     */
    private static void quads(VertexConsumer vc, PoseStack pose, BlockState state,
                              BakedModel model, int light, int overlay,
                              Direction.Axis axis, boolean above, float limit) {
        // Fixed seed so random model variants come out the same every frame.
        RandomSource rand = RandomSource.create(42);
        // The same packed light for all four vertices.
        int[] lights = {light, light, light, light};
        for (Direction side : new Direction[] {null, Direction.UP, Direction.DOWN,
                Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            // Reseeded per side so every getQuads call sees the same random sequence.
            rand.setSeed(42);
            for (BakedQuad q : model.getQuads(state, side, rand, ModelData.EMPTY, null)) {
                if (beyond(q, axis, above, limit)) continue;
                // Per-face brightness, as block models are shaded: top full, bottom half, north
                // and south 0.8, east and west 0.6. Quads that opt out of shading stay at 1.
                float b = switch (q.getDirection()) {
                    case UP -> 1.0F;
                    case DOWN -> 0.5F;
                    case NORTH, SOUTH -> 0.8F;
                    default -> 0.6F;
                };
                if (!q.isShade()) b = 1.0F;
                vc.putBulkData(pose.last(), q, new float[] {b, b, b, b},
                        1.0F, 1.0F, 1.0F, 1.0F, lights, overlay, false);
            }
        }
    }

    /** True when no vertex of the quad lies on the kept side of {@code limit} along the axis
     *  (below it when {@code above}, above it otherwise); such quads are skipped. */
    private static boolean beyond(BakedQuad q, Direction.Axis axis, boolean above, float limit) {
        int[] v = q.getVertices();
        // Offset of the cut axis within a vertex: x, y and z are its first three ints.
        int off = axis == Direction.Axis.X ? 0 : axis == Direction.Axis.Y ? 1 : 2;
        // Reads only the position ints at the start of each vertex; i + 2 < v.length makes sure x,
        // y and z all exist. One vertex on the kept side keeps the whole quad, so quads that cross
        // the cut are drawn uncut. A vertex exactly at the limit counts as cut away.
        for (int i = 0; i + 2 < v.length; i += STRIDE) {
            float c = Float.intBitsToFloat(v[i + off]);
            if (above ? c < limit : c > limit) return false;
        }
        return true;
    }

    // ===== The server shell, in model pixels =====

    /** A hollow case: floor, top, side walls and back, open at the low-v side, plus two rails. */
    private static void hollow(VertexConsumer vc, PoseStack pose, TextureAtlasSprite wall,
                               TextureAtlasSprite floor, int light) {
        int dark = 0xFF6A6E74;
        // Model pixels. The floor and walls run v 1.05–14.95 with the back wall at the high-v end;
        // no wall is drawn at low v.
        box(vc, pose, floor, 1.3F, 0.4F, 1.05F, 14.7F, 0.6F, 14.95F, light, 0xFF8A8E94);
        box(vc, pose, wall, 1.3F, 15.4F, 1.05F, 14.7F, 15.6F, 14.95F, light, dark); // TOP
        box(vc, pose, wall, 1.05F, 0.4F, 1.05F, 1.3F, 15.6F, 14.95F, light, dark); // LEFT
        box(vc, pose, wall, 14.7F, 0.4F, 1.05F, 14.95F, 15.6F, 14.95F, light, dark); // RIGHT
        box(vc, pose, wall, 1.3F, 0.4F, 14.7F, 14.7F, 15.6F, 14.95F, light, dark); // BACK (+Z)
        // Rails along the side walls.
        box(vc, pose, wall, 1.3F, 6.0F, 1.05F, 1.9F, 6.3F, 14.7F, light, 0xFFB0B4BA);
        box(vc, pose, wall, 14.1F, 6.0F, 1.05F, 14.7F, 6.3F, 14.7F, light, 0xFFB0B4BA);
    }

    // ===== The covers and screws =====

    private void covers(BlockState state, VertexConsumer vc, PoseStack pose, int light,
                        float partial) {
        AssemblyLayout l = AssemblyMode.layout;
        var atlas = net.minecraft.client.Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        float off = AssemblyMode.coverOff(partial);
        // Covers slide away by their offsets as they come off; fully off, they are not drawn.
        if (off < 1.0F) {
            for (AssemblyLayout.Cover c : l.covers) {
                var s = atlas.apply(coverTexture(state, c.tex()));
                // off scales each cover's offsets. Example: off 0.5, dy 4 → lift 2 px. Both
                // corners move, so the box shifts without resizing.
                float lift = off * c.dy();
                float du = off * c.du();
                float dv = off * c.dv();
                pose.pushPose();
                pose.mulPose(AssemblyMode.coverSpace(c, partial));
                box(vc, pose, s, c.u0() + du, c.y0() + lift, c.v0() + dv,
                        c.u1() + du, c.y1() + lift, c.v1() + dv, light, 0xFFFFFFFF);
                pose.popPose();
            }
        }
        pose.pushPose();
        pose.mulPose(AssemblyMode.coverSpace(partial));
        // Screws live in cover space and are drawn even while the covers are off; screws() decides
        // per stage which ones show.
        screws(vc, pose, atlas.apply(SCREW), light, l.screwY(), AssemblyMode.since(partial),
                partial);
        pose.popPose();
    }

    /** The cover texture: fixed ones for the laptop and lid, else the case texture matching the
     *  block's tier and style. */
    private static ResourceLocation coverTexture(BlockState state, String which) {
        ResourceLocation model;
        switch (which) {
            case "laptop" -> model = COVER_LAPTOP;
            case "lid" -> model = COVER_LID;
            default -> {
                String kind = AssemblyMode.kind == ComputerKind.SERVER ? "server" : "desktop";
                // States without these properties fall back to tier 1, style 0, giving a path like
                // "block/desktop_case_t1_s0_" followed by the cover's name.
                int t = state.hasProperty(TowerBlock.TIER) ? state.getValue(TowerBlock.TIER) : 1;
                int st = state.hasProperty(TowerBlock.STYLE) ? state.getValue(TowerBlock.STYLE) : 0;
                model = ResourceLocation.fromNamespaceAndPath("laptopmod",
                        "block/" + kind + "_case_t" + t + "_s" + st + "_" + which);
            }
        }
        return model;
    }

    private void screws(VertexConsumer vc, PoseStack pose, TextureAtlasSprite sprite,
                        int light, float y, float t, float partial) {
        AssemblyLayout l = AssemblyMode.layout;
        int start = AssemblyMode.liftTicks();
        for (int i = 0; i < l.screws.length; i++) {
            float su = l.screws[i][0];
            float sv = l.screws[i][1];
            float rise;
            float spin;
            switch (AssemblyMode.stage) {
                case INTRO, OUTRO -> { rise = 0; spin = 0; }
                case SCREWS -> {
                    // A removed screw rises and spins out over 8 ticks, then is gone.
                    int out = AssemblyMode.screwOut[i];
                    // A negative entry marks a screw that is still in.
                    if (out < 0) { rise = 0; spin = 0; }
                    else {
                        // k runs from 0 to 1 over 8 ticks. Example: out 100, clock 104, partial
                        // 0.5 → k 0.5625, rise 0.7875 px, spin 405°. At k ≥ 1 the screw is not
                        // drawn.
                        float k = (AssemblyMode.clock - out + partial) / 8F;
                        if (k >= 1f) continue;
                        rise = k * 1.4F;
                        spin = k * 4 * 180F;
                    }
                }
                case CLOSING -> {
                    // Screws drive back in one after another, 4 ticks apart.
                    float k = (t - start - i * 4) / 4F;
                    if (k < 0) continue; // not its turn yet
                    k = Math.min(1, k);
                    rise = (1f - k) * 1.4F;
                    spin = (1f - k) * 3 * 180F;
                }
                // No screws are drawn in other stages.
                default -> { continue; }
            }
            boolean hover = AssemblyMode.stage == AssemblyMode.Stage.SCREWS
                    && AssemblyScreen.hoveredScrew == i;
            disc(vc, pose, sprite, su, y + rise, sv, spin, hover ? LightTexture.FULL_BRIGHT : light,
                    hover ? 0xFFFFE680 : 0xFFFFFFFF); // the hovered screw is tinted and full-bright
        }
    }

    /**
     * A screw head as an n-sided disc: a top fan and darkened side faces, textured with the sprite
     * and rotated by {@code spin} degrees.
     */
    private static void disc(VertexConsumer vc, PoseStack pose, TextureAtlasSprite s, float u,
                             float y, float v, float spin, int light, int argb) {
        int n = 12;
        // Mirrored like box(): u counts from the +x side, so u 2 gives x 0.875.
        float cx = (16 - u) / 16F;
        float cz = v / 16F;
        float r = SCREW_R / 16F;
        float y0 = y / 16F;
        float y1 = (y + SCREW_H) / 16F;
        int cr = argb >> 16 & 255;
        int cg = argb >> 8 & 255;
        int cb = argb & 255;
        // The unsigned shift keeps alpha 0–255. A signed shift would give −1 for 0xFF alpha.
        int ca = argb >>> 24;
        float mu = (s.getU0() + s.getU1()) / 2f;
        float mv = (s.getV0() + s.getV1()) / 2f;
        float hu = (s.getU1() - s.getU0()) / 2f;
        float hv = (s.getV1() - s.getV0()) / 2f;
        PoseStack.Pose p = pose.last();
        double a0 = Math.toRadians(spin);
        for (int i = 0; i < n; i++) {
            // n = 12 gives 30° segments, started at the spin angle.
            double a = a0 + 2 * Math.PI * i / n;
            double b = a0 + 2 * Math.PI * (i + 1) / n;
            float xa = cx + r * (float) Math.cos(a);
            float za = cz + r * (float) Math.sin(a);
            float xb = cx + r * (float) Math.cos(b);
            float zb = cz + r * (float) Math.sin(b);
            // Texture coordinates ignore the spin, so the texture turns with the disc.
            float ua = mu + hu * (float) Math.cos(a - a0);
            float va = mv + hv * (float) Math.sin(a - a0);
            float ub = mu + hu * (float) Math.cos(b - a0);
            float vb = mv + hv * (float) Math.sin(b - a0);
            // The top is a fan slice: the triangle centre, b, a is sent as a quad by repeating a.
            // No-cull rendering makes the winding irrelevant.
            quad(vc, p, light, cr, cg, cb, ca, 0, 1, 0, cx, y1, cz, mu, mv, xb, y1, zb, ub, vb,
                    xa, y1, za, ua, va, xa, y1, za, ua, va); // top
            // The side normal points outward at the segment's middle angle.
            float nx = (float) Math.cos((a + b) / 2);
            float nz = (float) Math.sin((a + b) / 2);
            // Sides get three quarters of the tint; for example 255 becomes 191.
            quad(vc, p, light, cr * 3 / 4, cg * 3 / 4, cb * 3 / 4, ca, nx, 0, nz,
                    xa, y1, za, ua, va, xb, y1, zb, ub, vb, xb, y0, zb, ub, vb, xa, y0, za, ua, va); // side
        }
    }

    // ===== Inside: trays and part places =====

    /** Draws the trays and, while a cover is off, the part places of each space. */
    private void inside(VertexConsumer solid, PoseStack pose, MultiBufferSource buffers,
                        int light, float partial) {
        AssemblyLayout l = AssemblyMode.layout;
        var atlas = net.minecraft.client.Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        var tray = atlas.apply(TRAY);
        var wall = atlas.apply(WALL);
        // Places show as soon as the covers start to move, not only once they are fully off.
        boolean open = AssemblyMode.coverOff(partial) > 0;
        // A second space exists only when the layout has extra trays.
        int spaces = l.moreTrays.length > 0 ? 2 : 1;
        for (int space = 0; space < spaces; space++) {
            pose.pushPose();
            pose.mulPose(AssemblyMode.space(space, partial));
            // Fetched again for the second space, because places() asked the same source for GLOW
            // in between and the older consumer may no longer be usable.
            if (space > 0) solid = buffers.getBuffer(SOLID);
            if (space == 0) tray(solid, pose, tray, wall,
                    l.tray[0], l.tray[1], l.tray[2], l.tray[3], l.floor, l.wall, light);
            // Extra tray rows are {u0, v0, u1, v1, floor, height, space}; the space index is
            // stored as a float.
            for (float[] t : l.moreTrays) {
                if ((int) t[6] == space) tray(solid, pose, tray, wall, t[0], t[1], t[2], t[3],
                        t[4], t[5], light);
            }
            if (open) places(pose, buffers, light, partial, atlas.apply(WHITE), space);
            pose.popPose();
        }
    }

    /** A tray: an open box of floor and four walls. */
    private static void tray(VertexConsumer vc, PoseStack pose, TextureAtlasSprite floor,
                             TextureAtlasSprite wall, float u0, float v0, float u1, float v1,
                             float f, float h, int light) {
        float top = f + h;
        float w = 0.3F; // wall thickness
        // The floor slab is 0.25 px thick and sits below f, so the walls start on its top.
        box(vc, pose, floor, u0, f - 0.25F, v0, u1, f, v1, light, 0xFFFFFFFF);
        box(vc, pose, wall, u0, f, v0, u1, top, v0 + w, light, 0xFFFFFFFF); // near short wall
        box(vc, pose, wall, u0, f, v1 - w, u1, top, v1, light, 0xFFFFFFFF); // far short wall
        box(vc, pose, wall, u0, f, v0, u0 + w, top, v1, light, 0xFFFFFFFF); // left wall
        box(vc, pose, wall, u1 - w, f, v0, u1, top, v1, light, 0xFFFFFFFF); // right wall
    }

    private void places(PoseStack pose, MultiBufferSource buffers, int light, float partial,
                        TextureAtlasSprite white, int space) {
        AssemblyLayout l = AssemblyMode.layout;
        // sin of clock × 0.35 repeats about every 18 ticks (2π / 0.35 ≈ 17.95).
        float pulse = 0.5f + 0.5f * Mth.sin((AssemblyMode.clock + partial) * 0.35f); // 0–1
        // Level by level, then slot by slot within a level.
        for (int level = 0; level <= 2; level++) {
        for (int slot = 0; slot < l.places.length; slot++) {
            AssemblyLayout.Place p = l.places[slot];
            // Skips empty entries, places of other levels or spaces, and slots the computer kind
            // does not have.
            if (p == null || p.level() != level || p.space() != space
                    || !PartRules.slotExists(l.kind, slot)) continue;
            // Slots beyond the parts list count as empty.
            ItemStack st = slot < AssemblyMode.parts.size() ? AssemblyMode.parts.get(slot) : ItemStack.EMPTY;
            float y = l.levelY(p);
            Integer anim = AssemblyMode.animStart.get(slot);
            ItemStack gone = AssemblyMode.leaving.get(slot);
            boolean hover = AssemblyScreen.hoveredSlot == slot;
            if (!st.isEmpty()) {
                // A newly placed part drops in from 6 px above over 8 ticks.
                float drop = anim == null ? 0f
                        : 6f * (1f - ease((AssemblyMode.clock - anim + partial) / 8f));
                part(pose, buffers, light, st, p, l.maxH(p), y + drop, 1f);
                if (hover) frame(buffers.getBuffer(GLOW), pose, white, p, y, 0xC0FFFFFF);
            } else {
                // A removed part rises 6 px and shrinks while leaving.
                if (gone != null && anim != null) {
                    float k = ease((AssemblyMode.clock - anim + partial) / 8f);
                    // Shrink goes from 1 to 0.4 as k reaches 1; the part also rises 6 px.
                    part(pose, buffers, light, gone, p, l.maxH(p), y + 6f * k, 1f - 0.6f * k);
                }
                // Empty slots the selected part fits pulse green; the others get a dim fill.
                boolean fits = AssemblyScreen.selectedFits(slot);
                int fill = fits
                        ? ((int) (0x50 + 0x50 * pulse) << 24) | 0x38D07A : 0x356A8BB8;
                int edge = hover ? 0xF0FFFFFF
                        : (fits ? 0xF038D07A : 0x906A8BB8);
                VertexConsumer glow = buffers.getBuffer(GLOW);
                // Lowered by 0.02 px so the fill does not share a plane with the rails' bottom
                // faces.
                plate(glow, pose, white, p.u0(), y - 0.02f, p.v0(), p.u1(), p.v1(), fill);
                frame(glow, pose, white, p, y, edge);
            }
        }
        }
    }

    /** Model bounds per item, computed once. */
    private static final Map<Item, float[]> BOUNDS = new HashMap<>();

    /**
     * Renders a part fitted into a place: standing parts are laid along the place's longer edge,
     * flat parts are turned so their long axis matches the place's and scaled to fit its footprint
     * and the height limit.
     */
    private static void part(PoseStack pose, MultiBufferSource buffers, int light, ItemStack stack,
                             AssemblyLayout.Place p, float maxH, float y, float shrink) {
        Minecraft mc = Minecraft.getInstance();
        // Cached per Item, not per stack, so every stack of one item uses the bounds of the first
        // stack measured.
        float[] b = BOUNDS.computeIfAbsent(stack.getItem(), k -> bounds(stack));
        // Floors keep the divisions below finite for flat models: a sheet with no thickness still
        // gets a 0.005 height.
        float mx = Math.max(0.01f, b[3] - b[0]);
        float my = Math.max(0.005f, b[4] - b[1]);
        float mz = Math.max(0.01f, b[5] - b[2]);
        // Footprint u = world X, v = world Z; maxH is in model px.
        float w = (p.u1() - p.u0()) / 16f;
        float d = (p.v1() - p.v0()) / 16f;
        float h = Float.isNaN(maxH) ? Float.MAX_VALUE : maxH / 16f;
        pose.pushPose();
        if (p.stand()) {
            boolean across = mx >= mz;
            boolean acrossU = w >= d;
            float lng = Math.max(mx, mz);
            float wide = Math.min(mx, mz);
            // Fits the long side to the place's longer edge and the short side to the height
            // limit. Example: w 0.5, d 0.25, mx 1, mz 0.2, maxH 4 px → s = min(0.5, 1.25) = 0.5.
            float s = Math.min(Math.max(w, d) / lng, h / wide) * shrink;
            // Raising by half the scaled short side puts the standing part's lower edge on y.
            pose.translate((16 - p.cu()) / 16f, y / 16f + wide * s / 2f, p.cv() / 16f);
            if (!acrossU) pose.mulPose(Axis.YP.rotationDegrees(90f));
            pose.mulPose(Axis.XP.rotationDegrees(-90f));
            if (!across) pose.mulPose(Axis.YP.rotationDegrees(90f));
            pose.scale(s, s, s);
        } else {
            // Turn 90° about Y when the part's long axis runs across the place's.
            boolean swap = (mx > mz) != (w > d) && Math.abs(mx - mz) > 0.02f;
            float ex = swap ? mz : mx; // extent along u
            float ez = swap ? mx : mz; // extent along v
            // Never enlarges (capped at 1) and leaves a 6% margin. Example: place 8×4 px (w 0.5, d
            // 0.25), part 1 × 0.4 → min(0.5, 0.625) × 0.94 = 0.47.
            float s = Math.min(1.0f, Math.min(w / ex, d / ez) * 0.94f) * shrink;
            // Height gets its own scale, so a tall part is squashed to the limit without shrinking
            // its footprint.
            float sy = Math.min(s, h / my);
            // Lifts by half the scaled height so the part's bottom rests on y.
            pose.translate((16 - p.cu()) / 16f, y / 16f + my * sy / 2f, p.cv() / 16f);
            if (swap) pose.mulPose(Axis.YP.rotationDegrees(90f));
            pose.scale(s, sy, s);
        }
        // Center the model box at the origin.
        pose.translate(0.5f - (b[0] + b[3]) / 2f, 0.5f - (b[1] + b[4]) / 2f, 0.5f - (b[2] + b[5]) / 2f);
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.NONE, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
        pose.popPose();
    }

    /** The height a place needs, in model px: its height limit plus a small margin, at least 0.6;
     *  2.5 when the place has no limit. */
    static float partHeight(AssemblyLayout l, AssemblyLayout.Place p) {
        float h = l.maxH(p);
        // Example: limit 1 → 1.2; limit 0.3 → 0.6.
        return Float.isNaN(h) ? 2.5f : Math.max(0.6f, h + 0.2f);
    }

    /** {minX,minY,minZ,maxX,maxY,maxZ} of the item's model under the {@code NONE} display
     *  transform; a unit cube when the model has no quads. */
    private static float[] bounds(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        // The model is resolved the same way the item renderer will resolve it, so the bounds
        // match what is drawn.
        BakedModel model = mc.getItemRenderer().getModel(stack, mc.level, null, 0)
                .applyTransform(ItemDisplayContext.NONE, new PoseStack(), false);
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        RandomSource rand = RandomSource.create(42);
        boolean any = false;
        for (Direction side : new Direction[] {null, Direction.UP, Direction.DOWN,
                Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
            for (BakedQuad qd : model.getQuads(null, side, rand)) {
                int[] v = qd.getVertices();
                for (int i = 0; i + 2 < v.length; i += STRIDE) {
                    float x = Float.intBitsToFloat(v[i]);
                    float yy = Float.intBitsToFloat(v[i + 1]);
                    float z = Float.intBitsToFloat(v[i + 2]);
                    b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], yy); b[2] = Math.min(b[2], z);
                    b[3] = Math.max(b[3], x); b[4] = Math.max(b[4], yy); b[5] = Math.max(b[5], z);
                    any = true;
                }
            }
        }
        // With no quads the bounds stay at ±MAX_VALUE, so a unit cube is returned instead.
        return any ? b : new float[] {0, 0, 0, 1, 1, 1};
    }

    // ===== Box with atlas UV mapping (x = 16 - u) =====

    /** {@code y0/y1} are the box's bottom/top in model pixels. */
    static void box(VertexConsumer vc, PoseStack pose, TextureAtlasSprite s,
                    float u0, float y0, float v0, float u1, float y1, float v1, int light, int argb) {
        // x is mirrored (x = 16 − u), so u1 sets the low x. Example: u0 2, u1 6 → x0 0.625, x1
        // 0.875.
        float x0 = (16 - u1) / 16F;
        float x1 = (16 - u0) / 16F;
        float z0 = v0 / 16F;
        float z1 = v1 / 16F;
        float ya = y0 / 16F;
        float yb = y1 / 16F;
        PoseStack.Pose p = pose.last();
        float a0 = s.getU0(); float a1 = s.getU1();
        float b0 = s.getV0(); float b1 = s.getV1();
        // Alpha uses the unsigned shift so 0xFF stays 255 and does not become −1.
        int r = argb >> 16 & 255; int g = argb >> 8 & 255; int b = argb & 255; int a = argb >>> 24;
        // Every face maps the whole sprite, stretched to the face's size.
        quad(vc, p, light, r, g, b, a, 0, 1, 0, x1, yb, z1, a0, b0, x0, yb, z1, a1, b0, x0, yb, z0, a1, b1, x1, yb, z0, a0, b1); // top
        quad(vc, p, light, r, g, b, a, 0, -1, 0, x1, ya, z0, a0, b0, x0, ya, z0, a1, b0, x0, ya, z1, a1, b1, x1, ya, z1, a0, b1); // bottom
        quad(vc, p, light, r, g, b, a, 0, 0, -1, x1, yb, z0, a0, b0, x0, yb, z0, a1, b0, x0, ya, z0, a1, b1, x1, ya, z0, a0, b1); // near (-z)
        quad(vc, p, light, r, g, b, a, 0, 0, 1, x0, yb, z1, a0, b0, x1, yb, z1, a1, b0, x1, ya, z1, a1, b1, x0, ya, z1, a0, b1); // far (+z)
        quad(vc, p, light, r, g, b, a, 1, 0, 0, x1, yb, z1, a0, b0, x1, yb, z0, a1, b0, x1, ya, z0, a1, b1, x1, ya, z1, a0, b1); // right (+x)
        quad(vc, p, light, r, g, b, a, -1, 0, 0, x0, yb, z0, a0, b0, x0, yb, z1, a1, b0, x0, ya, z1, a1, b1, x0, ya, z0, a0, b1); // left (-x)
    }

    /** A flat upward-facing plate at height {@code y}, drawn full-bright. */
    private static void plate(VertexConsumer vc, PoseStack pose, TextureAtlasSprite s,
                              float u0, float y, float v0, float u1, float v1, int argb) {
        float x0 = (16 - u1) / 16F;
        float x1 = (16 - u0) / 16F;
        float z0 = v0 / 16F;
        float z1 = v1 / 16F;
        float yy = y / 16F;
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255, a = argb >>> 24;
        // Always full-bright, whatever the block's light.
        quad(vc, pose.last(), LightTexture.FULL_BRIGHT, r, g, b, a, 0, 1, 0,
                x1, yy, z1, s.getU0(), s.getV0(),
                x0, yy, z1, s.getU1(), s.getV0(),
                x0, yy, z0, s.getU1(), s.getV1(),
                x1, yy, z0, s.getU0(), s.getV1());
    }

    /** Four thin full-bright rails along the edges of a place. */
    private static void frame(VertexConsumer vc, PoseStack pose, TextureAtlasSprite s,
                              AssemblyLayout.Place p, float y, int argb) {
        float w = 0.18F; // rail thickness in model px
        float h = 0.12F; // rail height in model px
        // Rails overlap at the corners; each one spans the full edge.
        box(vc, pose, s, p.u0(),     y, p.v0(),     p.u1(),     y + h, p.v0() + w, LightTexture.FULL_BRIGHT, argb); // near edge
        box(vc, pose, s, p.u0(),     y, p.v1() - w, p.u1(),     y + h, p.v1(),     LightTexture.FULL_BRIGHT, argb); // far edge
        box(vc, pose, s, p.u0(),     y, p.v0(),     p.u0() + w, y + h, p.v1(),     LightTexture.FULL_BRIGHT, argb); // left
        box(vc, pose, s, p.u1() - w, y, p.v0(),     p.u1(),     y + h, p.v1(),     LightTexture.FULL_BRIGHT, argb); // right
    }

    /** One quad from four vertices, each given as x, y, z, u, v. */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, int light,
                             int r, int g, int b, int a, float nx, float ny, float nz, float... v) {
        // Expects 20 floats: 4 vertices of x, y, z, u, v.
        for (int i = 0; i < 4; i++) {
            int k = i * 5;
            vc.addVertex(p, v[k], v[k + 1], v[k + 2])
                    .setColor(r, g, b, a)
                    .setUv(v[k + 3], v[k + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(p, nx, ny, nz);
        }
    }
}
