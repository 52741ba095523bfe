/*
 * CCTV viewer that finds camera block entities near the player and draws the selected camera's
 * view into a dynamic texture by casting rays on the CPU. opened registers the texture and removed
 * releases it. Each tick rescans for cameras every 40 ticks, or at once when the current camera is
 * gone, then renders part of the frame. Rows follow the interlaced ROW_ORDER, with cursor carried
 * across ticks, so a full frame builds up over several ticks. renderFeed sets signal, powered and
 * nightVision, which render reads for its overlay. clicked switches cameras or calls aim, which
 * previews the rotation locally and sends "camera_move".
 */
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
    // Разрешение CPU-кадра и радиус слежки.
    private static final int FW = 244, FH = 92, RANGE = 64;
    // Бюджет времени на тик в наносекундах: кадр собирается строками,
    // не блокируя игру.
    private static final long BUDGET = 6_000_000L;
    // Шаг поворота камеры в градусах.
    private static final float STEP = 10;
    // Чересстрочный порядок строк: сначала каждая четвёртая, затем промежуточные.
    private static final int[] ROW_ORDER = new int[FH];

    static {
        int i = 0;
        for (int phase : new int[]{0, 2, 1, 3})
            for (int r = phase; r < FH; r += 4) ROW_ORDER[i++] = r;
    }

    private DynamicTexture texture;
    private ResourceLocation textureId;
    private final List<CameraView> cameras = new ArrayList<>();
    private BlockPos lastPos;
    private int index;
    // Тики до следующего поиска камер; стартовое значение запускает поиск сразу.
    private int scanTicks = 999;
    /**
     * Position in ROW_ORDER. It persists across ticks so each tick resumes where the last stopped.
     */
    private int cursor;
    private boolean nightVision, signal, powered;
    /**
     * Random source for the no-signal snow and the per-pixel grain.
     */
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
        if (textureId != null) Minecraft.getInstance().getTextureManager().release(textureId);
        texture = null;
        textureId = null;
    }

    @Override
    public void tick() {
        CameraView cam = current();
        // Rescans every 40 ticks, or immediately when the shown camera's block entity has been
        // removed.
        if (++scanTicks >= 40 || (cam != null && cam.isRemoved())) {
            scanTicks = 0;
            findCameras();
        }
        renderFeed();
    }

    /**
     * Сканирование вьюеров, ближайшие первыми.
     */
    private void findCameras() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        cameras.clear();
        if (level == null || mc.player == null) return;
        BlockPos me = mc.player.blockPosition();
        // Converts block bounds to chunk coordinates with >>4. For a player at x=100 this covers
        // chunks 2 to 10. Chunks that are not loaded return null and are skipped.
        for (int cx = (me.getX() - RANGE) >> 4; cx <= (me.getX() + RANGE) >> 4; cx++)
            for (int cz = (me.getZ() - RANGE) >> 4; cz <= (me.getZ() + RANGE) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                chunk.getBlockEntities().values().forEach(be -> {
                    // The chunk loop covers a square. distSqr ≤ RANGE² (4096) cuts it down to a
                    // sphere.
                    if (be instanceof CameraView c && !be.isRemoved()
                            && be.getBlockPos().distSqr(me) <= (double) RANGE * RANGE)
                        cameras.add(c);
                });
            }
        // Sorted nearest first, so index 0 is always the closest camera after a scan.
        cameras.sort(Comparator.comparingDouble(c -> c.getBlockPos().distSqr(me)));
        // Остаёмся на прежней камере, если она нашлась в пределах 3 блоков
        // от последней позиции.
        if (lastPos != null) {
            int best = -1;
            // 9 is the squared distance, so only a camera less than 3 blocks from the last
            // position counts. Because the list was re-sorted, this re-finds the same camera at
            // its new index.
            double bestD = 9;
            for (int i = 0; i < cameras.size(); i++) {
                double d = cameras.get(i).getBlockPos().distSqr(lastPos);
                if (d < bestD) { bestD = d; best = i; }
            }
            if (best >= 0) index = best;
        }
        // An index left out of range, for example after cameras vanished, falls back to the
        // nearest camera.
        if (index >= cameras.size()) index = 0;
        CameraView cam = current();
        lastPos = cam == null ? null : cam.getBlockPos();
    }

    private CameraView current() {
        CameraView cam = index < cameras.size() ? cameras.get(index) : null;
        // Each call also refreshes lastPos for a live camera. This is how switching with prev/next
        // gets remembered for the next rescan.
        if (cam != null && !cam.isRemoved()) lastPos = cam.getBlockPos();
        return cam;
    }

    /**
     * Трассирует лучи из глаза камеры в DynamicTexture,
     * по нескольку строк за тик.
     */
    private void renderFeed() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Нет текстуры или мира — рисовать нечего.
        if (texture == null || texture.getPixels() == null || level == null) return;
        CameraView cam = current();
        boolean there = cam != null && !cam.isRemoved();
        powered = there && cam.powered();
        // The signal needs the camera to be present and powered.
        signal = there && powered;
        // Без сигнала — снег.
        if (!signal) {
            for (int py = 0; py < FH; py++)
                for (int px = 0; px < FW; px++) {
                    int c = grain.nextInt(90);
                    // Fills the whole frame each tick with random grey values from 0 to 89.
                    texture.getPixels().setPixelRGBA(px, py, 0xFF000000 | c << 16 | c << 8 | c);
                }
            texture.upload();
            return;
        }
        // Базис камеры; горизонтальный полуугол обзора 35°, вертикальный по пропорции кадра.
        Vec3 forward = Vec3.directionFromRotation(cam.tilt(), cam.yaw());
        Vec3 right = forward.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(forward).normalize();
        Vec3 eye = cam.eye().add(forward.scale(0.45));
        // The vertical half-angle tangent scales with the frame aspect: 0.700 × 92/244 ≈ 0.264,
        // about 14.8°.
        double tanX = Math.tan(Math.toRadians(35.0)), tanY = tanX * FH / FW;
        double reach = RANGE;
        // Видимые сущности в радиусе обзора.
        List<Entity> entities = level.getEntities((Entity) null,
                new AABB(eye, eye).inflate(reach),
                e -> !e.isSpectator() && !e.isInvisible());
        // Ночное видение при слабом освещении камеры.
        int light = level.getMaxLocalRawBrightness(cam.getBlockPos());
        // A raw light level below 6 at the camera switches to IR mode, which changes both the
        // shading and the palette.
        nightVision = light < 6;
        long time = level.getGameTime();
        long stop = System.nanoTime() + BUDGET;
        // Строки в порядке ROW_ORDER, пока не кончится бюджет.
        for (int done = 0; done < FH && System.nanoTime() < stop; done++) {
            int py = ROW_ORDER[cursor];
            cursor = (cursor + 1) % FH;
            for (int px = 0; px < FW; px++) {
                // u and v map pixel centres to -1..1. px=0 gives about -0.998. v grows downward,
                // so it is negated for up.
                double u = (px + 0.5) / FW * 2 - 1;
                double v = (py + 0.5) / FH * 2 - 1;
                Vec3 dir = forward.add(right.scale(u * tanX)).add(up.scale(-v * tanY)).normalize();
                double lum = shade(level, eye, dir, reach, entities, v);
                lum += (grain.nextDouble() - 0.5) * 0.05;
                // Rows where (py + time/2) % 3 is zero are dimmed by 6%. time/2 shifts the pattern
                // every 2 game ticks.
                if ((py + time / 2) % 3 == 0) lum *= 0.94; // сканлайн ЭЛТ
                int c = (int) Math.max(0, Math.min(255, lum * 255));
                // В ИК-режиме — зелёная палитра.
                int abgr = nightVision
                        ? 0xFF000000 | (c * 2 / 5) << 16 | c << 8 | (c * 2 / 5)
                        : 0xFF000000 | c << 16 | c << 8 | c;
                texture.getPixels().setPixelRGBA(px, py, abgr);
            }
        }
        texture.upload();
    }

    /**
     * Яркость одного луча.
     */
    private double shade(ClientLevel level, Vec3 eye, Vec3 dir, double reach,
                         List<Entity> entities, double v) {
        Vec3 end = eye.add(dir.scale(reach));
        // Uses visual block shapes, and any fluid stops the ray.
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
                ClipContext.Block.VISUAL, ClipContext.Fluid.ANY, CollisionContext.empty()));
        double blockDist = hit.getType() == HitResult.Type.MISS
                ? reach : hit.getLocation().distanceTo(eye);
        Entity seen = null;
        // An entity wins only if its box is hit nearer than the block hit, or nearer than full
        // reach on a miss.
        double seenDist = blockDist;
        for (Entity e : entities) {
            Optional<Vec3> at = e.getBoundingBox().clip(eye, end);
            if (at.isPresent()) {
                double d = at.get().distanceTo(eye);
                if (d < seenDist) { seenDist = d; seen = e; }
            }
        }
        if (seen != null) {
            // Players get 1.0, other living entities 0.9 and everything else 0.7. This dims by up
            // to 40% at full reach: a player 32 blocks away gives 1 - 0.5×0.4 = 0.8.
            double lum = seen instanceof Player ? 1.0
                    : seen instanceof LivingEntity ? 0.9 : 0.7;
            return lum * (1 - seenDist / reach * 0.4);
        }
        // Промах — фон с вертикальным градиентом.
        if (hit.getType() == HitResult.Type.MISS)
            return (nightVision ? 0.12 : 0.55) - v * 0.12;
        BlockPos bp = hit.getBlockPos();
        BlockState bs = level.getBlockState(bp);
        MapColor mcol = bs.getMapColor(level, bp);
        int rgb = mcol.col;
        // Converts the map colour to grey with 0.30/0.59/0.11 luma weights, then scales it to
        // 0..1.
        double base = 0.30 * ((rgb >> 16) & 0xFF) + 0.59 * ((rgb >> 8) & 0xFF)
                + 0.11 * (rgb & 0xFF);
        base /= 255;
        // Blocks with no map colour get a flat 0.4.
        if (mcol == MapColor.NONE) base = 0.4;
        // Face shading is top 1.0, bottom 0.5, north/south 0.8, and east/west (the default case)
        // 0.65.
        double face = switch (hit.getDirection()) {
            case UP -> 1.0;
            case DOWN -> 0.5;
            case NORTH, SOUTH -> 0.8;
            default -> 0.65;
        };
        // Light is sampled in the block the hit face looks into, not inside the solid block.
        int lit = level.getMaxLocalRawBrightness(bp.relative(hit.getDirection()));
        // IR ignores light and uses 0.75. Otherwise the factor ranges from 0.35 at light 0 to 1.0
        // at light 15.
        double lightFactor = nightVision ? 0.75 : 0.35 + 0.65 * lit / 15;
        // Зернистость поверхности по сетке в 1/8 блока.
        Vec3 at = hit.getLocation();
        // & binds looser than +, so the whole hashed sum is masked to 0..7, then mapped to
        // -0.5..0.5. This gives ±4% per 1/8-block cell.
        double speckle = ((int) Math.floor(at.x * 8) * 31 + (int) Math.floor(at.y * 8) * 17
                + (int) Math.floor(at.z * 8) * 13 & 7) / 7.0 - 0.5;
        // Base brightness maps to 0.25..1.0, and distance fades it down to 35% at full reach.
        return (0.25 + base * 0.75) * face * lightFactor * (1 - blockDist / reach * 0.65)
                * (1 + speckle * 0.08);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Кнопки < > листают камеры, стрелки и круг поворачивают текущую.
        boolean many = cameras.size() > 1;
        button(g, "prev", x, y, 12, 12, Component.literal("<"), mx, my, many);
        button(g, "next", x + 13, y, 12, 12, Component.literal(">"), mx, my, many);
        CameraView cam = current();
        // Turning needs a live signal and a turnable camera. Each direction button stays enabled
        // while pan is within -80..80 and tilt within -30..80 on that side.
        boolean turn = cam != null && signal && cam.turnable();
        int bx = x + w - 65;
        button(g, "left", bx, y, 12, 12, Component.literal("←"), mx, my, turn && cam.pan() > -80);
        button(g, "up", bx + 13, y, 12, 12, Component.literal("↑"), mx, my, turn && cam.tilt() > -30);
        button(g, "down", bx + 26, y, 12, 12, Component.literal("↓"), mx, my, turn && cam.tilt() < 80);
        button(g, "right", bx + 39, y, 12, 12, Component.literal("→"), mx, my, turn && cam.pan() < 80);
        button(g, "center", bx + 52, y, 12, 12, Component.literal("○"), mx, my, turn);
        // Заголовок: номер камеры, имя и координаты.
        if (cam == null) fit(g, Component.translatable("os.laptopmod.camera.none"),
                x + 28, y + 2, bx - x - 30, 0xFF9AA0AA);
        else {
            BlockPos p = cam.getBlockPos();
            fit(g, Component.translatable("os.laptopmod.camera.title",
                    index + 1, cameras.size(), cam.displayName(),
                    p.getX(), p.getY(), p.getZ()), x + 28, y + 2, bx - x - 30, 0xFFE6E6E6);
        }
        // Кадр.
        int fy = y + 14;
        g.fill(x, fy - 1, x + w, fy + FH + 1, 0xFF000000);
        if (textureId != null)
            g.blit(textureId, x, fy, FW, FH, 0, 0, FW, FH, FW, FH);
        // Штамп времени, углы поворота и мигающий REC.
        ClientLevel level = Minecraft.getInstance().level;
        if (cam != null && signal && level != null) {
            long t = level.getDayTime();
            // A day is 24000 ticks and tick 0 is 06:00, hence the +6 hours. Minutes are
            // t%1000×60/1000. For example, t=30500 prints "D1 12:30".
            String stamp = String.format("D%d %02d:%02d", t / 24000,
                    (t % 24000 / 1000 + 6) % 24, t % 1000 * 60 / 1000);
            small(g, Component.literal(stamp), x + 3, fy + FH - 7, 0xFFFFFFFF, 0.7f);
            small(g, Component.literal(String.format("PAN %+d°  TILT %+d°",
                    Math.round(cam.pan()), Math.round(-cam.tilt()))),
                    x + w - 72, fy + FH - 7, 0xFFFFFFFF, 0.7f);
            // The REC dot blinks, showing for 10 ticks and hiding for the next 10.
            if (level.getGameTime() / 10 % 2 == 0)
                g.fill(x + w - 30, fy + 4, x + w - 26, fy + 8, 0xFFFF2020);
            small(g, Component.literal("REC"), x + w - 23, fy + 3, 0xFFFFFFFF, 0.7f);
            if (nightVision)
                small(g, Component.literal("IR"), x + 3, fy + 3, 0xFF80FF80, 0.7f);
        } else {
            // Нет питания у камеры или нет сигнала вовсе.
            Component why = Component.translatable(cam != null && !powered
                    ? "os.laptopmod.camera.no_power" : "os.laptopmod.camera.no_signal");
            g.drawCenteredString(font, why, x + w / 2, fy + FH / 2 - 4, 0xFFFFFFFF);
        }
    }

    /** Наведение: сразу поворачиваем локально и отправляем запрос серверу. */
    private void aim(CameraView view, float pan, float tilt) {
        // Only CameraEntity views can be aimed; other CameraView types are ignored. The request
        // sends pan and tilt read back after preview, so the server gets whatever preview stored.
        if (view instanceof CameraBlock.CameraEntity cam) {
            cam.preview(pan, tilt);
            CompoundTag t = new CompoundTag();
            t.putLong("pos", cam.getBlockPos().asLong());
            t.putFloat("pan", cam.pan());
            t.putFloat("tilt", cam.tilt());
            request("camera_move", t);
        }
    }

    @Override
    protected void clicked(String id, int mouseButton) {
        CameraView cam = current();
        switch (id) {
            case "prev", "next" -> {
                if (cameras.isEmpty()) return;
                // floorMod wraps in both directions: with 3 cameras, prev from index 0 goes to 2.
                index = Math.floorMod(index + (id.equals("next") ? 1 : -1), cameras.size());
                cursor = 0; // новая камера рисуется с начала порядка строк
            }
            // Left and right change pan and up and down change tilt, each by STEP degrees.
            case "left" -> { if (cam != null) aim(cam, cam.pan() - STEP, cam.tilt()); }
            case "right" -> { if (cam != null) aim(cam, cam.pan() + STEP, cam.tilt()); }
            case "up" -> { if (cam != null) aim(cam, cam.pan(), cam.tilt() - STEP); }
            case "down" -> { if (cam != null) aim(cam, cam.pan(), cam.tilt() + STEP); }
            // Centering sets pan to 0 and tilt to the default for the camera's block state.
            case "center" -> { if (cam instanceof CameraBlock.CameraEntity c)
                aim(c, 0, CameraBlock.defaultTilt(c.getBlockState())); }
            default -> {}
        }
    }
}
