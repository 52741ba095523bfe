package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.block.CameraBlock;
import com.ralberen.laptopmod.block.CameraView;
import com.ralberen.laptopmod.client.os.OsApp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.lwjgl.glfw.GLFW;

/**
 * CCTV viewer — a ray trace through the world, drawn into a dynamic texture.
 *
 * <p>Tiers differ in resolution and colour handling: the lowest tier renders
 * grayscale with nearest-neighbour pixels; the colour tier is slightly
 * desaturated with 5-bit channels; the true colour tier keeps the full range
 * and finer surface speckle. Rays are budgeted per frame and rows are drawn in
 * an interleaved, rotating order so every row keeps refreshing.
 */
public class CameraApp extends OsApp {

    private static final int FW = 244, FH = 92;   // on-screen feed box
    private static final int RANGE = 64;          // camera search radius and ray reach in blocks
    /** Per-tier render sizes: B/W 1:1, colour 1.5x, true colour 2x. */
    private static final int[] TIER_W = {244, 366, 488};
    private static final int[] TIER_H = {92, 138, 184};
    /** Per-tier nanosecond budget per frame for ray marching. */
    private static final long[] BUDGET = {6_000_000L, 9_000_000L, 12_000_000L};
    private static final float STEP = 10f, KEY_STEP = 4f;
    /** Per-tier strength of the pixel noise. */
    private static final double[] GRAIN = {0.05, 0.03, 0.015};

    /** Rows in interleaved order (every fourth row, phases 0, 2, 1, 3) so each
     *  tick shows something spread across the whole screen. */
    private static int[] rowOrder(int h) {
        int[] o = new int[h];
        int j = 0;
        // Each start phase walks every fourth row, so the four phases together fill all h slots
        // exactly once. For h = 6 the order is 0, 4, 2, 1, 5, 3.
        for (int start : new int[]{0, 2, 1, 3}) {
            for (int r = start; r < h; r += 4) o[j++] = r;
        }
        return o;
    }

    private DynamicTexture texture;
    private ResourceLocation textureId;
    private int pw = FW, ph = FH, texTier = -1, sendWait;
    private int[] order = rowOrder(FH);

    private CameraBlock.CameraEntity aimed;   // latest aim, flushed to the server on a cadence
    private final List<CameraView> cameras = new ArrayList<>();
    private int index, scanTicks = 999, cursor;
    private boolean nightVision, signal, powered;
    private final Random grain = new Random();

    @Override public boolean lightTheme() { return false; }
    @Override public Component title() { return Component.translatable("os.laptopmod.app.camera"); }

    @Override public void opened() { useTier(0); }   // lowest tier until the camera's tier is known

    private void useTier(int tier) {
        // Returns early when the tier is unchanged, so calling this every frame costs nothing
        // until the tier changes.
        if (tier == texTier && texture != null) return;
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        // The old texture is released before a new one is registered under the same name.
        if (textureId != null) tm.release(textureId);
        pw = TIER_W[tier];
        ph = TIER_H[tier];
        order = rowOrder(ph);
        // The row order was just rebuilt for the new height, so the old cursor may point past its
        // end.
        cursor = 0;
        texture = new DynamicTexture(pw, ph, true);
        texture.setFilter(tier > 0, false);   // linear filtering for the colour tiers
        textureId = tm.register("laptopmod_cctv", texture);
        texTier = tier;
    }

    /**
     * removed() clears the texture, so coming back after it rebuilds at the lowest tier.
     */
    @Override public void resumed() { if (texture == null) opened(); }
    @Override public boolean wantsKeys() { return true; }

    @Override public void removed() {
        if (textureId != null) Minecraft.getInstance().getTextureManager().release(textureId);
        texture = null;
        textureId = null;
        // Resetting the tier to -1 makes the next useTier call rebuild the texture, even for tier
        // 0.
        texTier = -1;
    }

    @Override public void tick() {
        CameraView cam = current();
        // scanTicks starts at 999, so the first tick always scans. After that it rescans every 40
        // ticks, or at once when the shown camera is gone.
        if (++scanTicks >= 40 || (cam != null && cam.isRemoved())) {
            scanTicks = 0;
            findCameras();
        }
        renderFeed();
        // Key aiming moves the cached camera preview; the server is told at
        // most every 3 ticks instead of once per press.
        if (aimed != null && ++sendWait >= 3) {
            CompoundTag t = new CompoundTag();
            t.putLong("pos", aimed.getBlockPos().asLong());
            t.putFloat("pan", aimed.pan());
            t.putFloat("tilt", aimed.tilt());
            request("camera_move", t);
            aimed = null;
            sendWait = 0;
        }
    }

    // -- camera selection --

    private void findCameras() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        cameras.clear();
        if (level == null || mc.player == null) return;
        BlockPos me = mc.player.blockPosition();
        // All cameras nearby regardless of facing. getChunkNow: only chunks
        // that are already loaded.
        for (int cx = (me.getX() - RANGE) >> 4; cx <= (me.getX() + RANGE) >> 4; cx++) {
            for (int cz = (me.getZ() - RANGE) >> 4; cz <= (me.getZ() + RANGE) >> 4; cz++) {
                LevelChunk chunk =
                        level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                chunk.getBlockEntities().values().forEach(be -> {
                    if (be instanceof CameraView c && !be.isRemoved()
                            && be.getBlockPos().distSqr(me) <= RANGE * RANGE) {
                        cameras.add(c);
                    }
                });
            }
        }
        cameras.sort(Comparator.comparingDouble(c -> c.getBlockPos().distSqr(me)));
        // Stay on the same physical camera as the block list changes around us.
        if (lastPos != null) {
            int best = -1;
            // bestD is a squared distance, so only a camera less than 3 blocks from the last
            // selection counts as the same one. If none matches, index keeps its old value.
            double bestD = 9;   // must still be within ~3 blocks of the last position
            for (int i = 0; i < cameras.size(); i++) {
                double d = cameras.get(i).getBlockPos().distSqr(lastPos);
                if (d < bestD) { bestD = d; best = i; }
            }
            if (best >= 0) index = best;
        }
        // After the list shrinks, an index past the end falls back to the nearest camera.
        if (index >= cameras.size()) index = 0;
        CameraView cam = current();
        lastPos = cam == null ? null : cam.getBlockPos();
    }

    /** Position of the currently selected camera, used to keep the selection across rescans. */
    private BlockPos lastPos;

    private CameraView current() {
        CameraView c = index < cameras.size() ? cameras.get(index) : null;
        // This getter also records the selected position, which findCameras uses to follow the
        // camera across rescans.
        if (c != null && !c.isRemoved()) lastPos = c.getBlockPos();
        return c;
    }

    // -- the ray tracer --

    private void renderFeed() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        CameraView cam = current();
        // cam.tier() is clamped to 0..2 so it always indexes TIER_W, TIER_H, BUDGET and GRAIN.
        useTier(cam == null ? 0 : Math.max(0, Math.min(2, cam.tier())));   // lowest tier while no camera
        if (texture == null || texture.getPixels() == null) return;
        boolean there = cam != null && !cam.isRemoved();
        powered = there && cam.powered();
        signal = there && powered;
        // Without a powered camera the whole frame is refilled with grey noise from 0 to 89 every
        // tick, ignoring the ray budget.
        if (!signal) {
            // no feed: weak grey grain
            for (int py = 0; py < ph; py++) {
                for (int px = 0; px < pw; px++) {
                    int c = grain.nextInt(90);
                    texture.getPixels().setPixelRGBA(px, py, 0xFF000000 | c << 16 | c << 8 | c);
                }
            }
            texture.upload();
            return;
        }
        final int tier = texTier;
        Vec3 fwd = Vec3.directionFromRotation(cam.tilt(), cam.yaw());
        // The right vector is kept horizontal by crossing with world up, so the image has no roll.
        Vec3 right = fwd.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(fwd).normalize();
        // Start slightly in front of the lens so the camera's own block
        // doesn't occlude the view.
        Vec3 eye = cam.eye().add(fwd.scale(0.45));
        // 70 degree horizontal FOV; vertical follows the feed box's aspect.
        double tx = Math.tan(Math.toRadians(35));
        // All tiers share the same 244:92 aspect ratio, so the feed-box ratio fits every texture
        // size. tan 35° ≈ 0.700 gives ty ≈ 0.264.
        double ty = tx * FH / (double) FW;
        double max = RANGE;
        // Candidate entities once per frame: within reach of the camera.
        AABB span = new AABB(eye, eye).inflate(max);
        // Entities are gathered once per frame rather than per ray. Every ray ends within reach of
        // the eye, so the box inflated by reach covers them all.
        List<Entity> ents = level.getEntities((Entity) null,
                span, e -> !e.isSpectator() && !e.isInvisible());
        final int light = level.getMaxLocalRawBrightness(cam.getBlockPos());
        // Night vision is decided by the light at the camera block, not at the surface being
        // looked at.
        nightVision = light < 6;
        long time = level.getGameTime();
        long stop = System.nanoTime() + BUDGET[tier];

        int done = 0;
        // At most one full pass of rows is drawn per frame. The cursor carries over between
        // frames, so a frame that runs out of budget continues where it stopped the next tick.
        while (done < ph && System.nanoTime() < stop) {
            int py = order[cursor];
            cursor = (cursor + 1) % ph;
            done++;
            for (int px = 0; px < pw; px++) {
                // sx and sy run from -1 to 1 across pixel centres. sy grows downward, hence the
                // -sy when stepping along up.
                double sx = ((px + 0.5) / pw) * 2 - 1;
                double sy = ((py + 0.5) / ph) * 2 - 1;
                Vec3 dir = fwd.add(right.scale(sx * tx)).add(up.scale(-sy * ty)).normalize();
                int rgb = shade(level, eye, dir, max, ents, sy, tier);
                double r = ((rgb >> 16) & 0xFF) / 255.0;
                double g = ((rgb >> 8) & 0xFF) / 255.0;
                double b = (rgb & 0xFF) / 255.0;
                double noise = (grain.nextDouble() - 0.5) * GRAIN[tier];
                // Phosphor scan band drifting down.
                double scan = ((py * FH / ph + time / 2) % 3 == 0) ? 0.94 : 1.0;
                // Per-tier camera model: B/W is luminance only, colour is slightly
                // desaturated with 5-bit channels, true colour keeps full range.
                if (tier == 1) {
                    // Colour tier: each channel moves 20% of the way toward its luminance.
                    double l = r * 0.30 + g * 0.59 + b * 0.11;
                    r += (l - r) * 0.2;
                    g += (l - g) * 0.2;
                    b += (l - b) * 0.2;
                }
                int dr, dg, db;
                if (nightVision) {
                    double l = (r * 0.30 + g * 0.59 + b * 0.11 + noise) * scan;
                    int c = clamp(l);
                    // IR is a monochrome green image on every tier.
                    dr = c * 2 / 5;
                    dg = c;
                    db = c * 2 / 5;
                } else if (tier == 0) {
                    // B/W: neutral gray luminance.
                    int c = clamp((r * 0.30 + g * 0.59 + b * 0.11 + noise) * scan);
                    dr = c;  // b/w = neutral gray, no tint
                    dg = c;
                    db = c;
                } else {
                    dr = clamp((r + noise) * scan);
                    dg = clamp((g + noise) * scan);
                    db = clamp((b + noise) * scan);
                    if (tier == 1) {   // colour camera: 5-bit channels, hard values
                        // 0xF8 keeps the top 5 bits; 183 (0xB7) becomes 176 (0xB0).
                        dr &= 0xF8;
                        dg &= 0xF8;
                        db &= 0xF8;
                    }
                }
                // NativeImage packs pixels as ABGR, so blue goes in bits 16 to 23 and red in the
                // low byte.
                texture.getPixels().setPixelRGBA(px, py,
                        0xFF000000 | db << 16 | dg << 8 | dr);
            }
        }
        texture.upload();
    }

    private static int clamp(double v) {
        // Takes a 0..1 intensity to a 0..255 byte. Values outside that range from noise or speckle
        // saturate, so 1.2 gives 255.
        return (int) Math.max(0, Math.min(255, v * 255));
    }

    private static int pack(double r, double g, double b) {
        return clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    /** Trace one ray; shade the entity or block it hits, or the sky on a
     *  miss, with distance fog. */
    private int shade(ClientLevel level, Vec3 eye, Vec3 dir, double reach,
                      List<Entity> ents, double sy, int tier) {
        Vec3 end = eye.add(dir.scale(reach));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.VISUAL, ClipContext.Fluid.ANY, CollisionContext.empty()));
        double blockDist = hit.getType() == HitResult.Type.MISS ? reach
                : hit.getLocation().distanceTo(eye);
        // Entity intersection — in colour, entities get a type colour so a
        // walking figure stands out against the terrain (tier 0 keeps the
        // monochrome luminance model).
        Entity hitEnt = null;
        // Starting from the block distance means an entity only wins when it is in front of the
        // block the ray hit.
        double entDist = blockDist;
        for (Entity e : ents) {
            Optional<Vec3> ip = e.getBoundingBox().clip(eye, end);
            if (ip.isPresent()) {
                double d = ip.get().distanceTo(eye);
                if (d < entDist) {
                    entDist = d;
                    hitEnt = e;
                }
            }
        }
        if (hitEnt != null) {
            // Entities darken linearly with distance, from 1.0 at the lens to 0.6 at full reach.
            double near = 1 - (entDist / reach) * 0.4;
            if (tier == 0) {   // B/W: entity silhouettes
                double lum = hitEnt instanceof Player ? 1.0
                        : hitEnt instanceof LivingEntity ? 0.9 : 0.7;
                return pack(lum * near, lum * near, lum * near);
            }
            double[] rgb;
            if (hitEnt instanceof Player) rgb = new double[]{1.0, 0.86, 0.72};       // skin
            else if (hitEnt instanceof Enemy) rgb = new double[]{0.95, 0.35, 0.30};  // red
            else if (hitEnt instanceof LivingEntity) rgb = new double[]{0.55, 0.85, 0.45}; // mob green
            else rgb = new double[]{0.8, 0.8, 0.8};
            return pack(rgb[0] * near, rgb[1] * near, rgb[2] * near);
        }
        if (hit.getType() == HitResult.Type.MISS) {
            // The top of the image (sy = -1) is brighter. Daylight grey runs from 0.67 at the top
            // to 0.43 at the bottom.
            double sky = (nightVision ? 0.12 : 0.55) - sy * 0.12;
            if (tier == 0 || nightVision) return pack(sky, sky, sky);
            // This gradient runs from 0.95 at the top to 0.55 at the bottom, before the blue
            // weighting is applied.
            sky = 0.75 - sy * 0.20;   // colour sky: vertical gradient
            return pack(sky * 0.50, sky * 0.72, sky * 1.00);   // cool blue horizon
        }
        BlockPos bp = hit.getBlockPos();
        BlockState st = level.getBlockState(bp);
        MapColor mc = st.getMapColor(level, bp);   // map colour of the block
        int rgb = mc.col;
        double rr = ((rgb >> 16) & 0xFF) / 255.0;
        double gg = ((rgb >> 8) & 0xFF) / 255.0;
        double bb = (rgb & 0xFF) / 255.0;
        // MapColor.NONE carries a colour of 0, which would render black, so such blocks get a mid
        // grey instead.
        if (mc == MapColor.NONE) rr = gg = bb = 0.4;   // blocks without a map colour -> grey
        // Face shading by the hit face.
        double face = switch (hit.getDirection()) {
            case UP -> 1.0;
            case DOWN -> 0.5;
            case NORTH, SOUTH -> 0.8;
            default -> 0.65;
        };
        // Light level in front of the hit face dims the surface.
        int lit = level.getMaxLocalRawBrightness(bp.relative(hit.getDirection()));
        // Light level 0 leaves 35% brightness and 15 gives full brightness. Under night vision
        // every surface uses a fixed 0.75.
        double lightF = nightVision ? 0.75 : 0.35 + 0.65 * (lit / 15.0);
        // Deterministic in-block speckle: break up single-colour blobs
        // (finer on the HD tier).
        Vec3 hp = hit.getLocation();
        int cells = tier == 2 ? 16 : 8;
        // The hash is taken over 1/8 or 1/16 block cells, and floorMod keeps it in 0..7 even for
        // negative coordinates. The same spot always gets the same speckle.
        int h = Math.floorMod((int) Math.floor(hp.x * cells) * 31 + (int) Math.floor(hp.y * cells) * 17
                + (int) Math.floor(hp.z * cells) * 13, 8);
        // The speckle scales brightness by ±4%, or ±7% on the true colour tier.
        double speck = (h / 7.0 - 0.5) * (tier == 2 ? 0.14 : 0.08);
        // Distance fog; B/W collapses to luminance, the other tiers keep colour
        // in proportion.
        double m = face * lightF * (1 - (blockDist / reach) * 0.65) * (1 + speck);
        if (tier == 0) {
            double lum = (rr * 0.3 + gg * 0.59 + bb * 0.11);
            // Lifting every value to at least 0.25 before the dimming keeps black blocks from
            // vanishing into the background.
            lum = (0.25 + lum * 0.75) * m;
            return pack(lum, lum, lum);
        }
        return pack((0.25 + rr * 0.75) * m, (0.25 + gg * 0.75) * m, (0.25 + bb * 0.75) * m);
    }

    // -- rendering --

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        boolean many = cameras.size() > 1;
        button(g, "prev", x, y, 12, 12, Component.literal("<"), mx, my, many);
        button(g, "next", x + 13, y, 12, 12, Component.literal(">"), mx, my, many);
        CameraView cam = current();

        boolean turn = cam != null && signal && cam.turnable();
        int bx = x + w - 65;
        button(g, "left", bx, y, 12, 12, Component.literal("←"), mx, my,
                turn && cam.pan() > -80);
        button(g, "up", bx + 13, y, 12, 12, Component.literal("↑"), mx, my,
                turn && cam.tilt() > -30);
        button(g, "down", bx + 26, y, 12, 12, Component.literal("↓"), mx, my,
                turn && cam.tilt() < 80);
        button(g, "right", bx + 39, y, 12, 12, Component.literal("→"), mx, my,
                turn && cam.pan() < 80);
        button(g, "center", bx + 52, y, 12, 12, Component.literal("○"), mx, my, turn);

        if (cam == null) {
            fit(g, Component.translatable("os.laptopmod.camera.none"), x + 28, y + 2, bx - x - 30,
                    0xFF9AA0AA);
        } else {
            BlockPos p = cam.getBlockPos();
            fit(g, Component.translatable("os.laptopmod.camera.title",
                    index + 1, cameras.size(), cam.displayName(),
                    p.getX(), p.getY(), p.getZ()), x + 28, y + 2, bx - x - 30,
                    0xFFE6E6E6);
        }

        int fy = y + 14;
        g.fill(x, fy - 1, x + w, fy + FH + 1, 0xFF000000);
        if (textureId != null) {
            // The texture is drawn at its own size, pw by ph, and scaled down into the fixed FW by
            // FH box.
            g.blit(textureId, x, fy, FW, FH, 0, 0, pw, ph, pw, ph);
        }

        ClientLevel level = Minecraft.getInstance().level;
        if (cam != null && signal && level != null) {
            // Game clock overlay (24000 ticks/day): D<day> HH:MM.
            long t = level.getDayTime();
            // Day time 0 is 06:00. For example, t = 18500 gives "D0 00:30".
            String stamp = String.format("D%d %02d:%02d", t / 24000,
                    (t % 24000 / 1000 + 6) % 24, (t % 1000) * 60 / 1000);
            small(g, Component.literal(stamp), x + 3, fy + FH - 7, 0xFFFFFFFF, 0.7f);
            // pan/tilt telemetry in degrees
            small(g, Component.literal(String.format("PAN %+d°  TILT %+d°",
                    Math.round(cam.pan()), Math.round(-cam.tilt()))),
                    x + w - 72, fy + FH - 7, 0xFFFFFFFF, 0.7f);
            // blinking REC dot + label
            if ((level.getGameTime() / 10) % 2 == 0) {
                g.fill(x + w - 30, fy + 4, x + w - 26, fy + 8, 0xFFFF2020);
            }
            small(g, Component.translatable("os.laptopmod.camera.rec"), x + w - 23, fy + 3,
                    0xFFFFFFFF, 0.7f);
            // texTier is always 0 to 2 here, because renderFeed has set up a texture before any
            // signal is shown.
            small(g, Component.literal(CameraBlock.TIER_ID[texTier] + (texTier == 0 ? " B/W"
                    : texTier == 1 ? " COLOR" : " TRUE COLOR")),
                    x + 3, fy + 3, 0xFFFFFFFF, 0.7f);
            if (nightVision) {
                small(g, Component.translatable("os.laptopmod.camera.ir"), x + 3, fy + 11,
                        0xFF80FF80, 0.7f);
            }
            if (cam.turnable()) {
                small(g, Component.translatable("os.laptopmod.camera.keys"), x + w / 2 - 30,
                        fy + FH - 7, 0xCCFFFFFF, 0.6f);
            }
        } else {
            Component why = Component.translatable(cam != null && !powered
                    ? "os.laptopmod.camera.no_power" : "os.laptopmod.camera.no_signal");
            g.drawCenteredString(font, why, x + w / 2, fy + FH / 2 - 4, 0xFFFFFFFF);
        }
    }

    // -- aiming --

    /** Turn the current camera by a delta. Updates the cached preview
     *  instantly and marks it for the throttled send. */
    private void aimKey(float dPan, float dTilt) {
        CameraView cam = current();
        // Only a turnable CameraEntity with a live feed can be aimed. Other CameraView kinds are
        // ignored.
        if (!(cam instanceof CameraBlock.CameraEntity c) || !signal || !c.turnable()) return;
        c.preview(c.pan() + dPan, c.tilt() + dTilt);
        aimed = c;
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        switch (key) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> aimKey(-KEY_STEP, 0);
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> aimKey(KEY_STEP, 0);
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> aimKey(0, -KEY_STEP);
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> aimKey(0, KEY_STEP);
            default -> { return false; }
        }
        // Only the handled keys report true; all others fall through.
        return true;
    }

    /** State + packet move the current camera (mouse clicks). */
    private void aim(CameraView view, float pan, float tilt) {
        if (view instanceof CameraBlock.CameraEntity c) {
            c.preview(pan, tilt);
            CompoundTag t = new CompoundTag();
            t.putLong("pos", c.getBlockPos().asLong());
            // Sends the pan and tilt read back after preview, not the values passed in.
            t.putFloat("pan", c.pan());
            t.putFloat("tilt", c.tilt());
            request("camera_move", t);
        }
    }

    @Override protected void clicked(String id, int mouseButton) {
        CameraView cam = current();
        switch (id) {
            case "prev", "next" -> {
                if (cameras.isEmpty()) return;
                // floorMod wraps in both directions: with 3 cameras, prev from 0 goes to 2.
                index = Math.floorMod(index + (id.equals("next") ? 1 : -1), cameras.size());
                cursor = 0;   // restart the row order for the new feed
            }
            case "left" -> { if (cam != null) aim(cam, cam.pan() - STEP, cam.tilt()); }
            case "right" -> { if (cam != null) aim(cam, cam.pan() + STEP, cam.tilt()); }
            case "up" -> { if (cam != null) aim(cam, cam.pan(), cam.tilt() - STEP); }
            case "down" -> { if (cam != null) aim(cam, cam.pan(), cam.tilt() + STEP); }
            case "center" -> {
                if (cam instanceof CameraBlock.CameraEntity c) {
                    // Re-centring sets pan to 0 and tilt to the block state's default.
                    aim(c, 0, CameraBlock.defaultTilt(c.getBlockState()));
                }
            }
            default -> { }
        }
    }
}
