/*
 * Client-side overlay logic: each client tick, while overlays are enabled and OverlayService.mask
 * gives a nonzero mask for the player, every 40th tick sends an OverlayRequestPayload with the
 * mask and the looked-at block. arrived stores whatever Result comes back in the shared static
 * data field, and onRender reads that field every frame. Mask bit 1 draws the device network, bit
 * 2 router rings and chunk borders, and bit 4 modem boxes, all as line segments. The data is reset
 * to EMPTY on logout, on player clone, on disconnect, when overlays are hidden, and when the mask
 * drops to zero.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.ClientConfig;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.diag.OverlayService;
import com.ralberen.laptopmod.net.OverlayRequestPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client renderer for the diagnostic overlays. Purely visual: draws boxes,
 * rings, chunk borders and placement previews for the data the server last sent.
 */
@EventBusSubscriber(modid = "laptopmod", value = Dist.CLIENT)
public final class Overlays {
    private static final int ASK_EVERY = 40; // ticks between requests to the server
    private static final int RING_SEGMENTS = 72;
    /**
     * The tables hold RING_SEGMENTS + 1 entries so that segment i can read index i + 1; entry 72
     * is the angle 2π, which closes the ring at its starting point.
     */
    private static final float[] COS = new float[RING_SEGMENTS + 1];
    private static final float[] SIN = new float[RING_SEGMENTS + 1];

    static {
        // One entry per 5 degrees (360 / 72), computed once so that rendering does no
        // trigonometry.
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            COS[i] = (float) Math.cos(i * 2 * Math.PI / RING_SEGMENTS);
            SIN[i] = (float) Math.sin(i * 2 * Math.PI / RING_SEGMENTS);
        }
    }

    // ring colours from the outermost (weakest) band to the innermost (strongest)
    private static final float[][] BARS = {{1.0f, 0.3f, 0.2f, 0.9f}, {1.0f, 0.7f, 0.2f, 0.9f},
            {0.7f, 1.0f, 0.2f, 0.9f}, {0.2f, 1.0f, 0.3f, 0.9f}};
    /**
     * Grey colour used for the single ring of an inactive router.
     */
    private static final float[] OFF = {0.55f, 0.55f, 0.6f, 0.7f};
    private static final float[] CHUNK = {1.0f, 0.85f, 0.2f, 0.85f};
    private static final float[] DEVICE = {0.25f, 0.9f, 1.0f, 0.95f};
    /**
     * Same hue as DEVICE but with alpha 0.3, so link lines draw fainter than the device boxes they
     * join.
     */
    private static final float[] LINK = {0.25f, 0.9f, 1.0f, 0.3f};
    private static final float[] ORIGIN = {1.0f, 1.0f, 1.0f, 0.95f};
    private static final float[] PREVIEW = {1.0f, 1.0f, 0.45f, 0.85f};
    // modem colours indexed by link state 0-2
    private static final float[][] MODEM = {{0.3f, 1.0f, 0.4f, 0.9f}, {1.0f, 0.3f, 0.3f, 0.9f},
            {1.0f, 0.7f, 0.2f, 0.9f}};

    private Overlays() {}

    /**
     * The EMPTY sentinel is compared by identity in onTick, so any reset must assign Result.EMPTY
     * itself for that check to see it.
     */
    private static OverlayService.Result data = OverlayService.Result.EMPTY;
    /**
     * Counts ticks since the last clear; because clear resets it to 0, the first eligible tick
     * afterwards sends a request at once.
     */
    private static int ticks;

    /** Stores the latest overlay data from the server for the next render. */
    public static void arrived(OverlayService.Result result) {
        data = result;
    }

    public static void clear() {
        data = OverlayService.Result.EMPTY;
        ticks = 0;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void onClone(ClientPlayerNetworkEvent.Clone event) {
        clear();
    }

    // ---- asking the server what to show -----------------------------------

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Data is only requested with a live player, world and connection, and with the overlay
        // option on.
        if (player == null || mc.level == null || mc.getConnection() == null || !ClientConfig.SHOW_OVERLAYS.get()) {
            if (data != OverlayService.Result.EMPTY) clear(); // drop stale data when disconnected or hidden
            return;
        }
        int mask = OverlayService.mask(player);
        if (mask == 0) {
            if (data != OverlayService.Result.EMPTY) clear();
            return;
        }
        // Post-increment: tick 0 sends, ticks 1 to 39 skip, and tick 40 sends again.
        if (ticks++ % ASK_EVERY != 0) return;
        // target is null unless the crosshair is on a block; the payload then carries false plus
        // BlockPos.ZERO, so a position is always present.
        BlockPos target = looking(mc) instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK
                ? bhr.getBlockPos() : null;
        PacketDistributor.sendToServer(
                new OverlayRequestPayload(mask, target != null, target != null ? target : BlockPos.ZERO));
    }

    // ---- what the player is holding --------------------------------------

    private static HitResult looking(Minecraft mc) {
        // mc.hitResult may be null; instanceof on null is false, so callers then treat the player
        // as aiming at nothing.
        return mc.hitResult;
    }

    /**
     * Either hand counts, so holding the item in the off hand also shows placement previews.
     */
    private static boolean holds(Player player, Class<? extends Block> type) {
        return isBlockItem(player.getMainHandItem(), type) || isBlockItem(player.getOffhandItem(), type);
    }

    private static boolean isBlockItem(ItemStack s, Class<? extends Block> type) {
        return s.getItem() instanceof BlockItem bi && type.isInstance(bi.getBlock());
    }

    // ---- rendering ---------------------------------------------------------

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // draw after translucent blocks
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null || !ClientConfig.SHOW_OVERLAYS.get()) return;
        int mask = OverlayService.mask(player);
        if (mask == 0) return;

        // Coordinates are taken relative to the camera so that the float vertices stay small and
        // precise far from the world origin.
        Vec3 cam = event.getCamera().getPosition(); // all vertices are relative to the camera
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());

        // the block a held item would be placed at
        double reach = 32.0;
        // Compared against squared distances throughout, so 32 blocks becomes 1024 and no square
        // roots are needed.
        double reach2 = reach * reach;
        BlockPos aim = null;
        if (looking(mc) instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK) {
            Direction face = bhr.getDirection();
            // aim is the neighbour on the hit face, where a placed block would land; hitting the
            // top of a block at y 64 gives y 65.
            aim = bhr.getBlockPos().relative(face);
        }

        if ((mask & 1) != 0) {
            network(vc, pose, cam, reach2);
        }

        if ((mask & 2) != 0) {
            boolean placing = holds(player, RouterBlock.class);
            if (placing && aim != null) {
                // Router placement preview: the chunk border, full rings centred on the aimed
                // block, and a box around that block.
                chunkBorder(vc, pose, cam, aim, player.getY());
                rings(vc, pose, cam, aim.getX() + 0.5, player.getY() + 0.1, aim.getZ() + 0.5, true, reach2);
                box(vc, pose, cam, aim, 0.0, PREVIEW);
            }
            for (OverlayService.Router r : data.routers()) {
                // Squared-distance cap of 4096: rings show up to 64 blocks away, but chunk borders
                // only within reach (32 blocks).
                if (r.pos().distSqr(player.blockPosition()) > 64 * 64.0) continue; // 64-block cap
                // Rings sit at the player's height plus 0.1, not the router's, so they lie just
                // above the floor the player stands on.
                rings(vc, pose, cam, r.pos().getX() + 0.5, player.getY() + 0.1, r.pos().getZ() + 0.5, r.active(), reach2);
                if (r.pos().distSqr(player.blockPosition()) <= reach2) chunkBorder(vc, pose, cam, r.pos(), player.getY());
            }
        }

        if ((mask & 4) != 0) {
            if (holds(player, ModemBlock.class) && aim != null) {
                box(vc, pose, cam, aim, 1.0, PREVIEW);
                box(vc, pose, cam, aim, 0.0, PREVIEW);
            }
            for (OverlayService.Modem m : data.modems()) {
                // Cutoff of 1024 + 1024 = 2048 in squared distance, about 45 blocks.
                if (m.pos().distSqr(player.blockPosition()) > reach2 + 1024.0) continue;
                // Clamping sends any link value below 0 to colour 0 and any above 2 to colour 2,
                // so no index can go out of bounds.
                float[] c = MODEM[Math.max(0, Math.min(2, m.link()))];
                box(vc, pose, cam, m.pos(), 1.0, c);
                if (m.feeder() != null) box(vc, pose, cam, m.feeder(), 0.02, DEVICE);
            }
        }

        // Flushes every line queued in this frame; without it the lines buffer would not be drawn
        // at this stage.
        buffers.endBatch(RenderType.lines());
    }

    // ---- drawing -----------------------------------------------------------

    private static void network(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, double reach2) {
        BlockPos origin = data.origin();
        // Without an origin nothing in the network is drawn, neither the device boxes nor their
        // links.
        if (origin == null) return;
        box(vc, pose, cam, origin, 0.03, ORIGIN);
        double ox = origin.getX() + 0.5, oy = origin.getY() + 0.5, oz = origin.getZ() + 0.5;
        for (BlockPos p : data.network()) {
            // Devices are culled by distance from the camera, unlike the router and modem checks,
            // which use the player's block position.
            if (p.distToCenterSqr(cam.x, cam.y, cam.z) > reach2) continue;
            box(vc, pose, cam, p, 0.02, DEVICE);
            line(vc, pose, ox - cam.x, oy - cam.y, oz - cam.z,
                    p.getX() + 0.5 - cam.x, p.getY() + 0.5 - cam.y, p.getZ() + 0.5 - cam.z, LINK);
        }
    }

    /** Outline of the chunk containing a block: the edges at y, and the corner posts 16 blocks up and down. */
    private static void chunkBorder(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, BlockPos at, double y) {
        // Shifting right and then left by 4 floors to a multiple of 16, negatives included: x 37
        // gives 32 to 48, and x -1 gives -16 to 0.
        double x0 = (at.getX() >> 4) << 4, z0 = (at.getZ() >> 4) << 4, x1 = x0 + 16, z1 = z0 + 16;
        // The square sits at the floored player height, and its corner posts run from 16 below to
        // 16 above it.
        double yl = Math.floor(y) - cam.y, yu = yl + 16, yd = yl - 16;
        double ax = x0 - cam.x, bx = x1 - cam.x, az = z0 - cam.z, bz = z1 - cam.z;
        float[] c = CHUNK;
        line(vc, pose, ax, yl, az, bx, yl, az, c); line(vc, pose, bx, yl, az, bx, yl, bz, c);
        line(vc, pose, bx, yl, bz, ax, yl, bz, c); line(vc, pose, ax, yl, bz, ax, yl, az, c);
        line(vc, pose, ax, yd, az, ax, yu, az, c); line(vc, pose, bx, yd, az, bx, yu, az, c);
        line(vc, pose, bx, yd, bz, bx, yu, bz, c); line(vc, pose, ax, yd, bz, ax, yu, bz, c);
    }

    /** Router range rings, coloured by signal band 1-4; only the outermost ring, dimmed, when inactive. */
    private static void rings(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, double cx, double y, double cz,
                              boolean active, double reach2) {
        // Active routers draw rings k = 1 to 4; inactive ones draw only k = 4.
        int from = active ? 1 : 4; // inactive = the outermost ring alone
        for (int k = from; k <= 4; k++) {
            // Radii of 12, 24, 36 and 48 blocks for k = 1 to 4.
            double radius = 16 * 3 * k / 4.0;
            // The outermost ring (k 4) takes BARS[0], red; the innermost (k 1) takes BARS[3],
            // green.
            float[] c = active ? BARS[4 - k] : OFF;
            for (int i = 0; i < RING_SEGMENTS; i++) {
                double x0 = cx + COS[i] * radius, z0 = cz + SIN[i] * radius;
                double x1 = cx + COS[i + 1] * radius, z1 = cz + SIN[i + 1] * radius;
                double mx = (x0 + x1) * 0.5 - cam.x, mz = (z0 + z1) * 0.5 - cam.z;
                // Only horizontal distance from the camera to the segment midpoint is tested;
                // height is ignored.
                if (mx * mx + mz * mz > reach2) continue; // out of reach = out of sight
                line(vc, pose, x0 - cam.x, y - cam.y, z0 - cam.z, x1 - cam.x, y - cam.y, z1 - cam.z, c);
            }
        }
    }

    /** Wireframe cube around a block, grown outward by `grow` units. */
    private static void box(VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, BlockPos pos, double grow, float[] c) {
        // With grow 0 the box follows the block's faces; grow 1.0, as used for modems, draws a 3
        // by 3 by 3 cube centred on the block.
        double x0 = pos.getX() - grow - cam.x, y0 = pos.getY() - grow - cam.y, z0 = pos.getZ() - grow - cam.z;
        double x1 = pos.getX() + 1 + grow - cam.x, y1 = pos.getY() + 1 + grow - cam.y, z1 = pos.getZ() + 1 + grow - cam.z;
        line(vc, pose, x0, y0, z0, x1, y0, z0, c); line(vc, pose, x0, y1, z0, x1, y1, z0, c);
        line(vc, pose, x0, y0, z1, x1, y0, z1, c); line(vc, pose, x0, y1, z1, x1, y1, z1, c);
        line(vc, pose, x0, y0, z0, x0, y1, z0, c); line(vc, pose, x1, y0, z0, x1, y1, z0, c);
        line(vc, pose, x0, y0, z1, x0, y1, z1, c); line(vc, pose, x1, y0, z1, x1, y1, z1, c);
        line(vc, pose, x0, y0, z0, x0, y0, z1, c); line(vc, pose, x1, y0, z0, x1, y0, z1, c);
        line(vc, pose, x0, y1, z0, x0, y1, z1, c); line(vc, pose, x1, y1, z0, x1, y1, z1, c);
    }

    private static void line(VertexConsumer vc, PoseStack.Pose pose,
                             double x0, double y0, double z0, double x1, double y1, double z1, float[] c) {
        float dx = (float) (x1 - x0), dy = (float) (y1 - y0), dz = (float) (z1 - z0);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length segments are dropped because normalising their direction would divide by
        // zero.
        if (len < 0.0001f) return;
        float nx = dx / len, ny = dy / len, nz = dz / len;
        // Each segment is two vertices that share the unit direction as their normal, which the
        // lines render type uses to orient the line.
        vc.addVertex(pose, (float) x0, (float) y0, (float) z0)
                .setColor(c[0], c[1], c[2], c[3]).setNormal(pose, nx, ny, nz);
        vc.addVertex(pose, (float) x1, (float) y1, (float) z1)
                .setColor(c[0], c[1], c[2], c[3]).setNormal(pose, nx, ny, nz);
    }
}
