/*
 * Security camera viewer that renders a live greyscale picture from a nearby camera block by
 * casting rays on the client. tick rescans loaded chunks for camera block entities every 40 ticks,
 * then renderFeed ray-casts interlaced rows into a dynamic texture within a time budget per tick
 * and uploads it. render blits that texture 1:1 with overlays, cycle buttons and aim buttons.
 * Clicks either change the selected index or preview a new pan and tilt on the camera and send a
 * "camera_move" request. opened must create the texture before the feed draws anything, and
 * removed releases it.
 */
package com.ralberen.laptopmod.client.os.apps;

import com.ralberen.laptopmod.block.CameraBlock;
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
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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

public class CameraApp extends OsApp {

    /**
     * Feed size in pixels, also the size blitted on screen.
     */
    private static final int FW = 244, FH = 92; // feed texture size
    /**
     * Search radius for cameras and ray length, both in blocks.
     */
    private static final int RANGE = 64;
    private static final long BUDGET = 6_000_000L; // nanoseconds of ray casting per tick
    /**
     * Degrees added to or taken from pan or tilt per aim click.
     */
    private static final float STEP = 10.0F;

    /**
     * Interlaced row order: 0, 4, 8 … then 2, 6 … then 1, 5 … then 3, 7 …, so a partial pass still
     * spreads its rows over the whole picture. With FH = 92 each of the four phases holds 23 rows,
     * filling the array exactly.
     */
    private static final int[] ROW_ORDER = new int[FH];

    static {
        int i = 0;
        for (int phase : new int[] {0, 2, 1, 3})
            for (int r = phase; r < FH; r += 4)
                ROW_ORDER[i++] = r;
    }

    private DynamicTexture texture;
    private ResourceLocation textureId;

    private final List<CameraBlock.CameraEntity> cameras = new ArrayList<>();
    private int index;
    /**
     * Starts high so the first tick scans at once.
     */
    private int scanTicks = 999;
    /**
     * Position in ROW_ORDER where the next tick resumes.
     */
    private int cursor;
    private boolean nightVision;
    /**
     * Results of the last renderFeed, read by render to choose overlays and messages.
     */
    private boolean signal, powered;

    private final Random grain = new Random();

    @Override
    public Component title() {
        return Component.translatable("os.laptopmod.app.camera");
    }

    @Override
    public void opened() {
        texture = new DynamicTexture(FW, FH, true);
        textureId = Minecraft.getInstance().getTextureManager().register("laptopmod_cctv", texture);
    }

    @Override
    public void removed() {
        if (textureId != null)
            Minecraft.getInstance().getTextureManager().release(textureId);

        texture = null;
        textureId = null;
    }

    @Override
    public void tick() {
        if (++scanTicks >= 40) // rescan for nearby cameras every two seconds
        {
            scanTicks = 0;
            findCameras();
        }

        renderFeed();
    }

    /**
     * Only chunks that are already loaded are searched, and a camera must lie within RANGE blocks.
     * The list is sorted nearest first. index is moved to follow the selected camera's position
     * through the re-sort.
     */
    private void findCameras() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        CameraBlock.CameraEntity sel = current();
        // The selected camera's position is kept before clearing, so the selection can be found
        // again after the re-sort.
        BlockPos was = sel != null ? sel.getBlockPos() : null;

        cameras.clear();

        if (level == null || mc.player == null)
            return;

        BlockPos me = mc.player.blockPosition();

        // Chunk coordinates are block coordinates shifted right by 4, covering a square around the
        // player; the distance test then trims it to a sphere of squared radius 4096.
        for (int cx = (me.getX() - RANGE) >> 4; cx <= (me.getX() + RANGE) >> 4; cx++)
            for (int cz = (me.getZ() - RANGE) >> 4; cz <= (me.getZ() + RANGE) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);

                if (chunk != null)
                    chunk.getBlockEntities().values().forEach(be -> {
                        if (be instanceof CameraBlock.CameraEntity c
                                && be.getBlockPos().distSqr(me) <= (double) RANGE * RANGE) {
                            cameras.add(c);
                        }
                    });
            }

        cameras.sort(Comparator.comparingDouble(c -> c.getBlockPos().distSqr(me)));

        // If the old camera is gone, or nothing was selected, index keeps its value and is reset
        // to 0 below when out of range.
        for (int i = 0; i < cameras.size(); i++)
            if (cameras.get(i).getBlockPos().equals(was))
                index = i;

        if (index >= cameras.size())
            index = 0;
    }

    private CameraBlock.CameraEntity current() {
        // Null when the list is empty or index lies past its end.
        return index < cameras.size() ? cameras.get(index) : null;
    }

    private void renderFeed() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        if (texture == null || texture.getPixels() == null || level == null)
            return;

        CameraBlock.CameraEntity cam = current();
        // A camera counts only if its entity is still live and the block at its position is still
        // a camera block.
        boolean there = cam != null && !cam.isRemoved()
                && level.getBlockState(cam.getBlockPos()).getBlock() instanceof CameraBlock;

        powered = there && cam.powered();
        signal = there && powered;

        if (!signal) // unpowered or gone: show static, nothing scans
        {
            // Static: each pixel gets an independent grey level from 0 to 89, redrawn in full
            // every tick.
            for (int py = 0; py < FH; py++)
                for (int px = 0; px < FW; px++) {
                    int c = grain.nextInt(90);

                    texture.getPixels().setPixelRGBA(px, py, 0xFF000000 | (c << 16) | (c << 8) | c);
                }

            texture.upload();
            return;
        }

        BlockState state = level.getBlockState(cam.getBlockPos());
        // Camera basis: forward from tilt as pitch and yaw, right from forward crossed with world
        // up, and up from right crossed with forward.
        Vec3 forward = Vec3.directionFromRotation(cam.tilt(), cam.yaw());
        Vec3 right = forward.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(forward).normalize();
        // Rays start 0.45 blocks ahead of the lens point.
        Vec3 eye = CameraBlock.lens(state, cam.getBlockPos()).add(forward.scale(0.45));

        // Horizontal half angle of 35°, so tanX ≈ 0.700; the vertical half angle follows the
        // aspect ratio, tanY ≈ 0.700 · 92/244 ≈ 0.264.
        double tanX = Math.tan(Math.toRadians(35.0));
        double tanY = tanX * FH / FW;
        double reach = RANGE;

        // Entities are gathered once per tick from a cube of RANGE around the eye, leaving out
        // spectators and invisible ones.
        List<Entity> entities = level.getEntities((Entity) null,
                new AABB(eye, eye).inflate(reach), e -> !e.isSpectator() && !e.isInvisible());

        int light = level.getMaxLocalRawBrightness(cam.getBlockPos());

        // Below raw brightness 6 at the camera, shading switches to night mode and pixels get the
        // green tint.
        nightVision = light < 6;

        long time = level.getGameTime();
        long stop = System.nanoTime() + BUDGET;
        int done = 0;

        // At most one full frame per tick; rows not reached before the 6 ms deadline keep their
        // pixels from earlier ticks.
        while (done < FH && System.nanoTime() < stop) // continue the interlaced rows where the previous tick stopped
        {
            int py = ROW_ORDER[cursor];

            cursor = (cursor + 1) % FH;
            done++;

            for (int px = 0; px < FW; px++) {
                // Pixel centres are mapped to -1..1; for example px 0 gives u ≈ -0.996. v grows
                // downwards, so up is scaled by -v.
                double u = (px + 0.5) / FW * 2 - 1;
                double v = (py + 0.5) / FH * 2 - 1;
                Vec3 dir = forward.add(right.scale(u * tanX)).add(up.scale(-v * tanY)).normalize();
                double lum = shade(level, eye, dir, reach, entities, v);

                lum += (grain.nextDouble() - 0.5) * 0.05; // sensor noise

                // Rows where (py + time/2) % 3 == 0 are dimmed by 6%, and the pattern moves one
                // row every two ticks.
                if ((py + time / 2) % 3 == 0)
                    lum *= 0.94; // scan line

                int c = (int) Math.max(0, Math.min(255, lum * 255));
                // In the tinted case red and blue are both 2/5 of green, so channel order does not
                // change the result.
                int abgr = nightVision ? 0xFF000000 | (c * 2 / 5) << 16 | c << 8 | c * 2 / 5 // IR: green tint
                        : 0xFF000000 | c << 16 | c << 8 | c;

                texture.getPixels().setPixelRGBA(px, py, abgr);
            }
        }

        // Uploaded even when only some rows were redone.
        texture.upload();
    }

    /**
     * Returns brightness of about 0..1 for the nearest hit along the ray, an entity box or a
     * block, or the sky when the ray hits neither.
     */
    private double shade(ClientLevel level, Vec3 eye, Vec3 dir, double reach, List<Entity> entities, double v) {
        Vec3 end = eye.add(dir.scale(reach));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.VISUAL,
                ClipContext.Fluid.ANY, CollisionContext.empty()));
        double blockDist = hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation().distanceTo(eye);
        Entity seen = null;
        // Starting at the block distance means entities behind the hit block are ignored.
        double seenDist = blockDist;

        for (Entity e : entities) {
            Optional<Vec3> at = e.getBoundingBox().clip(eye, end);

            if (at.isPresent()) {
                double d = at.get().distanceTo(eye);

                if (d < seenDist) {
                    seenDist = d;
                    seen = e;
                }
            }
        }

        if (seen != null) {
            double lum = seen instanceof Player ? 1.00 : seen instanceof LivingEntity ? 0.90 : 0.70; // players brightest, then mobs, then other entities

            // Fades by up to 40% over the range; a player 32 blocks away gives 1.0 · (1 − 0.5 ·
            // 0.4) = 0.8.
            return lum * (1.0 - (seenDist / reach) * 0.4);
        }

        if (hit.getType() == HitResult.Type.MISS)
            return (nightVision ? 0.12 : 0.55) - v * 0.12; // sky gradient

        BlockPos bp = hit.getBlockPos();
        BlockState bs = level.getBlockState(bp);
        MapColor mcol = bs.getMapColor(level, bp);
        int rgb = mcol.col;
        // Weighted luma of the block's map colour; blocks with no map colour use 0.4 instead.
        double base = ((rgb >> 16 & 0xFF) * 0.3 + (rgb >> 8 & 0xFF) * 0.59 + (rgb & 0xFF) * 0.11) / 255;
        if (mcol == MapColor.NONE) base = 0.4;
        double face = switch (hit.getDirection()) {
            case UP -> 1.00; case DOWN -> 0.50; case NORTH, SOUTH -> 0.80; default -> 0.65; // fake directional lighting
        };
        double lightFactor;

        // Light is sampled in the block next to the hit face, not inside the hit block.
        int lit = level.getMaxLocalRawBrightness(bp.relative(hit.getDirection()));

        // Night mode fixes the factor at 0.75; otherwise it runs from 0.35 at light 0 to 1.0 at
        // light 15.
        lightFactor = nightVision ? 0.75 : 0.35 + 0.65 * lit / 15.0;

        Vec3 at = hit.getLocation();
        // Hashes 1/8-block cells to 0..7, which becomes an offset of −0.5..0.5.
        double speckle = (Math.floorMod(31 * (int) Math.floor(at.x * 8) + 17 * (int) Math.floor(at.y * 8)
                + 13 * (int) Math.floor(at.z * 8), 8) / 7.0 - 0.5); // texture noise (-0.5..0.5)

        // Example: base 0.5, up face, light 15, distance 0 gives 0.625 · 1 · 1 · 1, times 1 ± 4%
        // speckle.
        return (0.25 + base * 0.75) * face * lightFactor * (1.0 - (blockDist / reach) * 0.65)
                * (1 + speckle * 0.08);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Cycling is only enabled with two or more cameras.
        boolean many = cameras.size() > 1;

        button(g, "prev", x, y, 12, 12, Component.literal("<"), mx, my, many);
        button(g, "next", x + 13, y, 12, 12, Component.literal(">"), mx, my, many);

        CameraBlock.CameraEntity cam = current();
        boolean turn = cam != null && signal;
        int bx = x + w - 65;

        // Each aim button is enabled while the value is strictly inside its bound: pan −80..80,
        // tilt −30..80.
        button(g, "left", bx, y, 12, 12, Component.literal("←"), mx, my, turn && cam.pan() > -80);
        button(g, "up", bx + 13, y, 12, 12, Component.literal("↑"), mx, my, turn && cam.tilt() > -30);
        button(g, "down", bx + 26, y, 12, 12, Component.literal("↓"), mx, my, turn && cam.tilt() < 80);
        button(g, "right", bx + 39, y, 12, 12, Component.literal("→"), mx, my, turn && cam.pan() < 80);
        button(g, "center", bx + 52, y, 12, 12, Component.literal("○"), mx, my, turn);

        if (cam == null) {
            // The title fits the gap between the cycle buttons and the aim buttons.
            fit(g, Component.translatable("os.laptopmod.camera.none"), x + 28, y + 2, bx - x - 30, DIM);
        } else {
            BlockPos p = cam.getBlockPos();

            fit(g, Component.translatable("os.laptopmod.camera.title", index + 1, cameras.size(), cam.displayName(),
                    p.getX(), p.getY(), p.getZ()), x + 28, y + 2, bx - x - 30, TEXT);
        }

        int fy = y + 14;

        g.fill(x, fy - 1, x + w, fy + FH + 1, 0xFF000000);

        if (textureId != null)
            g.blit(textureId, x, fy, FW, FH, 0, 0, FW, FH, FW, FH);

        ClientLevel level = Minecraft.getInstance().level;

        if (cam != null && signal && level != null) {
            long t = level.getDayTime();
            // Example: t = 30000 gives day 1 at (6 + 6) % 24 = 12 and minute 0, so "D1 12:00"; t =
            // 18500 gives "D0 00:30".
            String stamp = String.format("D%d %02d:%02d", t / 24000, (t % 24000 / 1000 + 6) % 24,
                    (t % 1000) * 60 / 1000); // daytime -> 24h clock (1000 ticks = 1 hour)

            small(g, Component.literal(stamp), x + 3, fy + FH - 7, 0xFFFFFFFF, 0.7F);
            // Tilt is shown negated, so aiming upwards (negative tilt) reads as positive.
            small(g, Component.literal(String.format("PAN %+d°  TILT %+d°",
                    Math.round(cam.pan()), Math.round(-cam.tilt()))), x + w - 72, fy + FH - 7, 0xFFFFFFFF, 0.7F);

            if ((level.getGameTime() / 10) % 2 == 0) // REC dot blinks every 10 ticks
                g.fill(x + w - 30, fy + 4, x + w - 26, fy + 8, 0xFFFF2020);

            small(g, Component.literal("REC"), x + w - 23, fy + 3, 0xFFFFFFFF, 0.7F);

            if (nightVision)
                small(g, Component.literal("IR"), x + 3, fy + 3, 0xFF80FF80, 0.7F);
        } else {
            // no_power is shown whenever a camera is selected but the last feed found it unpowered
            // or gone; otherwise no_signal.
            Component why = Component.translatable(cam != null && !powered
                    ? "os.laptopmod.camera.no_power" : "os.laptopmod.camera.no_signal");

            g.drawCenteredString(font, why, x + w / 2, fy + FH / 2 - 4, 0xFFFFFFFF);
        }
    }

    private void aim(CameraBlock.CameraEntity cam, float pan, float tilt) {
        // The request sends the pan and tilt read back from the camera after preview, together
        // with its packed block position.
        cam.preview(pan, tilt); // instant visual feedback

        CompoundTag t = new CompoundTag();

        t.putLong("pos", cam.getBlockPos().asLong());
        t.putFloat("pan", cam.pan());
        t.putFloat("tilt", cam.tilt());

        request("camera_move", t);
    }

    @Override
    protected void clicked(String id, int button) {
        CameraBlock.CameraEntity cam = current();

        switch (id) {
            case "prev", "next" -> {
                if (cameras.isEmpty()) return;

                // Wraps both ways; prev from index 0 with three cameras gives 2. The cursor
                // restarts so the new feed begins at the first interlaced row.
                index = Math.floorMod(index + (id.equals("next") ? 1 : -1), cameras.size());
                cursor = 0;
            }
            case "left" -> { if (cam != null) aim(cam, cam.pan() - STEP, cam.tilt()); }
            case "right" -> { if (cam != null) aim(cam, cam.pan() + STEP, cam.tilt()); }
            case "up" -> { if (cam != null) aim(cam, cam.pan(), cam.tilt() - STEP); }
            case "down" -> { if (cam != null) aim(cam, cam.pan(), cam.tilt() + STEP); }
            // Recentring sets pan to 0 and tilt to the value CameraBlock.defaultTilt gives for
            // this block state.
            case "center" -> { if (cam != null) aim(cam, 0, CameraBlock.defaultTilt(cam.getBlockState())); }
            default -> {}
        }
    }
}
