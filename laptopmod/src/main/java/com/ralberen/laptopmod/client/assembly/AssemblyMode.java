package com.ralberen.laptopmod.client.assembly;

import com.ralberen.laptopmod.block.LaptopBlock;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.block.TowerBlock;
import com.ralberen.laptopmod.item.ComputerKind;
import com.ralberen.laptopmod.item.PartRules;
import com.ralberen.laptopmod.net.AssemblyActionPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The assembly view. A pure client state machine.
 *
 * <p>While it runs, the block's own model is hidden and this class draws the chassis
 * in the block's place, lifted and turned towards the player. The camera eases onto
 * it, movement input and the HUD are suppressed, and screws, cover and parts animate
 * through the stages below.
 */
@EventBusSubscriber(modid = "laptopmod", value = Dist.CLIENT)
public final class AssemblyMode {

    enum Stage { INTRO, SCREWS, LIFT, OPEN, CLOSING, OUTRO }

    static BlockPos pos;
    static ComputerKind kind;
    /**
     * The rotation, in degrees, that turns the chassis towards the player. Captured
     * once, when the view begins.
     */
    static int turn;
    static AssemblyLayout layout;
    /** The chassis tier reported by the server; passed on to {@link PartRules}. */
    static int tier;
    /**
     * The chassis's contents as the client currently knows them, replaced by every
     * packet that reports an action.
     */
    static List<ItemStack> parts = new ArrayList<>();

    /** The clock tick at which each screw was backed out (-1 = still in). */
    static int[] screwOut;
    /** When each slot last changed — the tick an install or a removal animates from. */
    static final Map<Integer, Integer> animStart = new HashMap<>();
    /** What left each slot, drawn falling away until its animation is done. */
    static final Map<Integer, ItemStack> leaving = new HashMap<>();

    static Stage stage;
    /** The clock tick at which the current stage began. */
    static int stageStart;
    static int clock;
    /**
     * The FOV of the last frame, after any change made here; used to build picking rays.
     */
    static double lastFov = 70.0;

    static boolean active() { return pos != null; }

    static boolean activeAt(BlockPos p) { return pos != null && pos.equals(p); }

    /** The running time of the current stage, in ticks plus the caller's partial tick. */
    static float since(float partial) { return clock - stageStart + partial; }

    /**
     * Resetting stageStart makes since() count from this moment.
     */
    private static void stage(Stage s) {
        stage = s;
        stageStart = clock;
    }

    /**
     * An assembly packet arrived from the server: the view begins, a part was
     * installed or removed, or the view ends.
     */
    public static void receive(String action, BlockPos at, List<ItemStack> newParts, int idx) {
        var mc = Minecraft.getInstance();
        // Packets arriving without a level or player are dropped.
        if (mc.level == null || mc.player == null) return;

        switch (action) {
            case "begin" -> begin(mc, at, newParts, idx);
            case "installed", "removed" -> {
                if (!activeAt(at)) return;
                // On removal, copy the stack before the list is replaced so it can be drawn
                // falling away; any other action clears a stale entry for that slot.
                if (action.equals("removed") && idx >= 0 && idx < parts.size()) leaving.put(idx, parts.get(idx).copy());
                else leaving.remove(idx);
                // The server's list always replaces the local one outright; the copy keeps later
                // changes to the packet's list out of it.
                parts = new ArrayList<>(newParts);
                animStart.put(idx, clock);
            }
            case "end" -> {
                // A repeated end is ignored once OUTRO runs, so the outro is not restarted midway.
                if (activeAt(at) && stage != Stage.OUTRO) stage(Stage.OUTRO);
            }
            default -> {}
        }
    }

    private static void begin(Minecraft mc, BlockPos at, List<ItemStack> newParts, int chassisTier) {
        // Without the block entity nothing is changed and the view does not start.
        if (!(mc.level.getBlockEntity(at) instanceof LaptopBlockEntity be)) return;

        BlockState state =  mc.level.getBlockState(at);
        // Any block that is not a tower is treated as a laptop.
        var k = state.getBlock() instanceof TowerBlock t ? t.kind : ComputerKind.LAPTOP;
        // On begin, the index argument carries the chassis tier.
        var tr = chassisTier;

        pos = at.immutable();
        kind = k;
        tier = tr;
        layout = AssemblyLayout.of(k);

        // Turn the chassis so that the side facing the player ends up at the front;
        // a laptop's facing points the other way round.
        Direction facing = state.getValue(LaptopBlock.FACING);
        var towardPlayer = k == ComputerKind.LAPTOP ? facing.getOpposite() : facing;
        // get2DDataValue runs 0 to 3 (south, west, north, east); for example north gives (2 + 2) %
        // 4 = 0, so 0°, and south gives 2, so 180°.
        turn = ((towardPlayer.get2DDataValue() + 2) % 4) * 90;

        parts = new ArrayList<>(newParts);
        screwOut = new int[layout.screws.length];
        java.util.Arrays.fill(screwOut, -1);
        animStart.clear();
        leaving.clear();
        // Clear the turn, pan and zoom so nothing carries over from an earlier session.
        prevPitch = 0f;
        prevYaw = 0f;
        pitch = 0f;
        yaw = 0f;
        prevPanY = 0f;
        prevPanX = 0f;
        panY = 0f;
        panX = 0f;
        zoom = 1f;

        // The stage is set before the block is hidden and the screen opened, so the first frame
        // already sees INTRO.
        stage(Stage.INTRO);
        hide(mc, at);
        mc.setScreen(new AssemblyScreen());
    }

    // ---- tuning, in ticks ----

    static final int SCREW_OUT   = 8;    // backing one out
    static final int SCREW_IN    = 4;    // each screw going back in while closing
    static final int PART_ANIM   = 8;    // a part's install or removal animation
    static final int COVER       = 10;   // the cover lifting off or settling back
    static final int SLIDE_T       = 12;   // a server's tray gliding in & out
    static final int SLIDE_DELAY   = 6; // delay before the tray starts sliding out
    static final int CAMERA      = 12;   // the camera easing in

    /** Every screw has been backed out and has finished its animation. */
    static boolean allScrewsOut() {
        // A screw counts as out only once its SCREW_OUT ticks have passed; -1 means still in.
        for (int s : screwOut) if (s < 0 || clock - s < SCREW_OUT) return false;
        return true;
    }

    static int screwsLeft() {
        int n = 0;
        for (int s : screwOut) if (s < 0) n++;
        return n;
    }

    static void play(SoundEvent sound, float pitch, float volume) {
        var mc = Minecraft.getInstance();
        if (pos != null)
            mc.getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.BLOCKS, volume, pitch, RandomSource.create(), pos));
    }

    // ---- input ----

    static void clickScrew(int i) {
        if (stage != Stage.SCREWS) return;
        // A screw already out keeps its first click tick.
        if (screwOut[i] >= 0) return;
        screwOut[i] = clock;
        play(SoundEvents.CHAIN_PLACE, 1.6f, .4f);
    }

    /**
     * Whether the stack may be installed in this slot: the slot exists, is empty, and
     * {@link PartRules} accepts the stack there.
     */
    static boolean fits(int slot, ItemStack stack) {
        // The bounds check comes first so get never sees an out-of-range slot.
        return slot >= 0 && slot < parts.size()
            && parts.get(slot).isEmpty()
            && PartRules.slotExists(kind, slot)
            && PartRules.reject(kind, tier, parts, slot, stack) == null;
    }

    /** Whether any part other than the one in slot 0 is installed. */
    static boolean boardLocked() {
        // Slot 0 is not counted.
        for (int i = 0; i < parts.size(); i++)
            if (i != 0 && !parts.get(i).isEmpty()) return true;
        return false;
    }

    static void install(int slot, int invSlot) {
        if (stage != Stage.OPEN) return;
        // Only a request; parts change when the server's answer comes back through receive.
        PacketDistributor.sendToServer(new AssemblyActionPayload("install", pos, slot, invSlot));
    }

    static void remove(int slot) {
        if (stage != Stage.OPEN) return;
        PacketDistributor.sendToServer(new AssemblyActionPayload("remove", pos, slot, -1));
    }

    /**
     * Starts closing when the chassis is open; before the cover is off, leaves
     * straight away.
     */
    static void requestClose() {
        if (stage == Stage.OPEN) {
            stage(Stage.CLOSING);
            play(SoundEvents.IRON_TRAPDOOR_CLOSE, 1.2f, .5f);
        } else if (stage == Stage.SCREWS || stage == Stage.INTRO) {
            // Nothing was opened, so the server is told directly and CLOSING is skipped; LIFT,
            // CLOSING and OUTRO ignore the request.
            PacketDistributor.sendToServer(new AssemblyActionPayload("close", pos, -1, -1));
            stage(Stage.OUTRO);
        }
    }

    // ---- timeline ----

    static int introTicks() {
        return switch (kind) {
            case LAPTOP -> 20; case DESKTOP -> 16; case SERVER -> 12;
        };
    }

    static int liftTicks() {
        // A server has no lid to raise — it comes out front.
        return kind == ComputerKind.SERVER ? 18 : 10;
    }

    /** Ticks for the cover to settle and every screw to go back in. */
    static int closingTicks() {
        // For example, a laptop with four screws takes 10 + 4 × 4 = 26 ticks.
        return liftTicks() + layout.screws.length * SCREW_IN;
    }

    // ---- lifecycle ----

    /**
     * Advances the clock and the current stage; leaves the view when the level, the
     * player or the block entity is gone.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock runs even while inactive, so screw and slot ticks are always measured on one
        // continuous count.
        clock++;
        if (pos == null) return;

        var mc = Minecraft.getInstance();
        // A vanished level, player or block entity ends the view without telling the server.
        if (mc.level == null || mc.player == null || !(mc.level.getBlockEntity(pos) instanceof LaptopBlockEntity)) {
            leave(mc);
            return;
        }

        int t = clock - stageStart;
        switch (stage) {
            case INTRO -> {
                if (t >= introTicks()) stage(Stage.SCREWS);
            }
            case SCREWS -> {
                if (allScrewsOut()) {
                    // Tell the server the cover is off, so parts can be changed.
                    PacketDistributor.sendToServer(new AssemblyActionPayload("open", pos, -1, -1));
                    stage(Stage.LIFT);
                    play(SoundEvents.IRON_TRAPDOOR_OPEN, 1.2f, .5f);
                }
            }
            case LIFT -> {
                if (t >= liftTicks()) stage(Stage.OPEN);
            }
            case CLOSING -> {
                // One click per screw, SCREW_IN ticks apart, after the lift time: with liftTicks
                // 10 and three screws, sounds fall at t = 10, 14 and 18.
                if (t >= liftTicks() && (t - liftTicks()) % SCREW_IN == 0 && (t - liftTicks()) / SCREW_IN < layout.screws.length)
                    play(SoundEvents.CHAIN_PLACE, 1.3f, .4f);
                if (t >= closingTicks()) {
                    PacketDistributor.sendToServer(new AssemblyActionPayload("close", pos, -1, -1));
                    stage(Stage.OUTRO);
                }
            }
            case OUTRO -> {
                // The outro lasts as long as the intro.
                if (t >= introTicks()) leave(mc);
            }
        }

        // Previous values are saved before this tick's changes so frames can interpolate between
        // the two.
        prevYaw = yaw;
        prevPitch = pitch;
        prevPanX = panX;
        prevPanY = panY;
        // Outside OPEN the player's turn springs back to rest.
        if (stage != Stage.OPEN) {
            // Each tick keeps 55% of the turn; once both axes are under 0.2° it snaps to zero so
            // the decay ends.
            yaw *= 0.55f;
            pitch *= 0.55f;
            if (Math.abs(yaw) < 0.2f && Math.abs(pitch) < 0.2f) {
                pitch = 0f;
                yaw = 0f;
            }
        }
        // Finished slot animations go first; then any leaving stack whose slot no longer animates
        // is dropped.
        animStart.values().removeIf(s -> clock - s > PART_ANIM);
        leaving.keySet().removeIf(k -> !animStart.containsKey(k));
    }

    private static void leave(Minecraft mc) {
        BlockPos was = pos;
        // pos and the hidden flag are cleared before the refresh, so the block redraws with its
        // own model.
        pos = null;
        LaptopBlockEntity.hiddenOnClient = null;
        if (was != null) refresh(mc, was);
        if (mc.screen instanceof AssemblyScreen s) s.closeQuietly();
    }

    /**
     * Hides the block's own model at {@code at}, using the flag the block entity has
     * for this, and restores any block that was hidden before.
     */
    private static void hide(Minecraft mc, BlockPos at) {
        BlockPos old = LaptopBlockEntity.hiddenOnClient;
        LaptopBlockEntity.hiddenOnClient = at.immutable();
        // Only a different block needs restoring; the same position is refreshed just below.
        if (old != null && !old.equals(at)) refresh(mc, old);
        refresh(mc, at);
    }

    private static void refresh(Minecraft mc, BlockPos at) {
        if (mc.level == null) return;
        if (mc.level.getBlockEntity(at) instanceof LaptopBlockEntity be)
            be.requestModelDataUpdate();
        var state = mc.level.getBlockState(at);
        // Re-render the block so the hidden state takes effect.
        mc.level.sendBlockUpdated(at, state, state, 8);
    }

    // ---- freedom of motion ----

    static Matrix4f body(float partial) {
        Matrix4f m = frame(partial);

        switch (kind) {
            case LAPTOP -> {
                // Turn the base over about its hinge line...
                m.translate(.5f, 5f / 64f, 0).rotateZ(Mth.PI).translate(-.5f, -5f / 64f, 0);
                // ...and half a circle around, so it faces the player.
                m.translate(.5f, 0, .5f).rotateY(Mth.PI).translate(-.5f, 0, -.5f);
            }
            case DESKTOP -> {
                m.translate(.5f, 0, .5f).rotateY((float) Math.toRadians(-90)).translate(-.5f, 0, -.5f);
            }
            default -> {}
        }
        return m;
    }

    /** The chassis centre in pixels; on a server it follows the tray as it slides out. */
    static float[] centre(float partial) {
        float[] c = layout.centre.clone();
        // The centre moves back in step with the tray.
        if (kind == ComputerKind.SERVER) c[2] -= 7.15f * slideOut(partial);
        return c;
    }

    /**
     * The chassis's base transform: the facing turn, the rise out of the block, the
     * player's turn about the centre, and each kind's opening pose.
     */
    static Matrix4f frame(float partial) {
        float k = present(partial);
        Matrix4f m = new Matrix4f()
            .translate(.5f, 0, .5f).rotateY((float) Math.toRadians(-turn)).translate(-.5f, 0, -.5f);

        float[] c = centre(partial);

        // Lifted out of the block as the view starts, and set back as it ends.
        switch (kind) {
            case LAPTOP -> m.translate(0, SINK * span(k, 0, .3f), -.08f * span(k, 0, .3f));
            case DESKTOP -> m.translate(0, .1f * span(k, 0, .4f), 0);
            default -> {}
        }

        // The player's turn, about the chassis centre.
        float y = Mth.lerp(partial, prevYaw, yaw);
        float p = Mth.lerp(partial, prevPitch, pitch);

        // With no turn, the translate-rotate-translate is skipped.
        if (y != 0 || p != 0) {
            m.translate(c[0]/16f, c[1]/16f, c[2]/16f).rotateY((float) Math.toRadians(y)).rotateX((float) Math.toRadians(-p)).translate(-c[0]/16f, -c[1]/16f, -c[2]/16f);
        }

        switch (kind) {
            // At k = 0 the base is turned 180° about the hinge; it opens over the second half of
            // the rise.
            case LAPTOP -> m.translate(.5f, 5f / 64f, 0).rotateZ((float) Math.toRadians(180 * (1 - span(k, .5f, 1f)))).translate(-.5f, -5f / 64f, 0);
            case DESKTOP -> m.translate(.5f, 0, .5f).rotateY((float) Math.toRadians(90 * (1 - span(k, .25f, 1f)))).translate(-.5f, 0, -.5f);
            default -> {}
        }

        return m;
    }

    static Matrix4f interior(float partial) {
        Matrix4f m = frame(partial);
        switch (kind) {
            // The tower's interior is meant to be seen from the side.
            case DESKTOP -> m.translate(0, 0, .7875f).rotateX((float) Math.toRadians(-90));
            // A server's interior slides with its tray.
            case SERVER -> m.translate(0, 0, -.8125f * slideOut(partial));
            default -> {}
        }

        return m;
    }

    /** The lid's space: the frame turned half a circle about its z axis. */
    static Matrix4f lidSpace(float partial) {
        return frame(partial)
                .translate(.5f, 33f / 960f, 0f).rotateZ(Mth.PI).translate(-.5f, -33f / 960f, 0f);
    }

    /**
     * The transform of whatever lives in {@code space}: 1 is the lid, anything else
     * the chassis interior.
     */
    static Matrix4f space(int space, float partial) {
        // Only 1 selects the lid.
        return space == 1 ? lidSpace(partial) : interior(partial);
    }

    /** Where the cover sits: a server's stands upright at the front, others lie on the interior. */
    static Matrix4f coverSpace(float partial) {
        return kind == ComputerKind.SERVER
                ? frame(partial).translate(0, 0, 1f / 16f)
                .rotateX((float) Math.toRadians(-90))
                : interior(partial);
    }

    /** A cover in the lid's space follows the lid. */
    static Matrix4f coverSpace(AssemblyLayout.Cover cover, float partial) {
        return cover.space() == 1 ? lidSpace(partial) : coverSpace(partial);
    }

    static int slotCount() {
        // The same count for every kind.
        return 22;
    }


    // ---- camera & picking ----

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // The hand is hidden as soon as the camera starts to move.
        if (active() && view(event.getPartialTick()) > 0) event.setCanceled(true);
    }

    private static float ease(float v) {
        v = Mth.clamp(v, 0, 1);
        // Smoothstep: 0.5 gives 0.5, 0.25 gives 0.15625; input is clamped to 0..1 first.
        return v * v * (3 - 2 * v);
    }

    /** How far the camera has eased onto the chassis, from 0 to 1. */
    static float view(float partial) {
        if (pos == null) return 0;
        float t = since(partial);
        return switch (stage) {
            case INTRO  -> ease(t / CAMERA);
            // The camera stays put until the last CAMERA ticks of the outro: a laptop (20 ticks)
            // holds until t = 8 and eases out from 8 to 20; a server (12) eases out at once.
            case OUTRO  -> 1 - ease((t - (introTicks() - CAMERA)) / (float) CAMERA);
            default     -> 1;
        };
    }

    /** How far the chassis has come out of the block, from 0 to 1. */
    static float present(float partial) {
        float t = since(partial);
        return switch (stage) {
            case INTRO  -> Mth.clamp(t / introTicks(), 0, 1);
            case OUTRO  -> 1 - Mth.clamp(t / introTicks(), 0, 1);
            default     -> 1;
        };
    }

    private static float span(float k, float from, float to) {
        // Maps k within from..to onto an eased 0..1, for example span(.75, .5, 1) = ease(.5) = .5;
        // k outside the range holds at 0 or 1.
        return ease((k - from) / (to - from));
    }

    static float coverOff(float partial) {
        float t = since(partial); // always against the current stage's own clock
        // A server's cover waits a little for the tray sliding back in.
        int delay = kind == ComputerKind.SERVER ? 8 : 0;
        return switch (stage) {
            case INTRO, SCREWS, OUTRO -> 0;
            case LIFT -> ease(t / (float) COVER);
            case OPEN -> 1;
            // Before the delay has passed the eased value clamps, so the cover stays off.
            case CLOSING -> 1 - ease((t - delay) / (float) COVER);
        };
    }

    /** How far a server's tray has slid out, from 0 to 1. */
    static float slideOut(float partial) {
        if (kind != ComputerKind.SERVER) return 0;
        float t = since(partial);
        return switch (stage) {
            case INTRO, SCREWS, OUTRO -> 0;
            // The tray starts at t = 6 and is fully out at t = 18, the same tick a server's LIFT
            // ends.
            case LIFT -> ease((t - SLIDE_DELAY) / (float) SLIDE_T);
            case OPEN -> 1;
            case CLOSING -> 1 - ease(t / (float) SLIDE_T);
        };
    }

    static AABB box(float u0, float y0, float v0, float u1, float y1, float v1) {
        // The u axis is mirrored: u0 = 2, u1 = 5 gives x from 11/16 to 14/16.
        return new AABB((16 - u1) / 16.0, y0 / 16.0, v0 / 16.0, (16 - u0) / 16.0, y1 / 16.0, v1 / 16.0);
    }

    private static Vec3 worldOf(Matrix4f m, float x, float y, float z) {
        var v = m.transformPosition(new Vector3f(x, y, z));
        // Local block space plus the block position gives world coordinates.
        return new Vec3(pos.getX() + v.x, pos.getY() + v.y, pos.getZ() + v.z);
    }

    /** Turns the camera towards the chassis as the view eases in and out. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float partial = (float) event.getPartialTick();
        float k = view(partial);
        if (k <= 0) return;
        var eye = event.getCamera().getPosition();
        var target = target(partial, eye);
        var d = target.subtract(eye);
        // The -90° matches the game's yaw, where 0 looks along +z: d along +z gives atan2(1, 0) =
        // 90°, so 0°.
        float yawTo = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        float pitchTo = (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * Mth.RAD_TO_DEG);
        // rotLerp takes the short way round, so easing never spins past ±180°.
        event.setYaw(Mth.rotLerp(k, event.getYaw(), yawTo));
        event.setPitch(Mth.lerp(k, event.getPitch(), pitchTo));
    }

    /** Narrows the FOV so the chassis fills the view, and remembers the result for picking. */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // When the configured FOV was not used, this frame's FOV is left alone and lastFov keeps
        // its old value.
        if (!event.usedConfiguredFov()) return;
        float partial = (float) event.getPartialTick();
        float k = view(partial);
        if (k > 0) {
            var eye = event.getCamera().getPosition();
            double dist = target(partial, eye).distanceTo(eye);
            // The angle the chassis half-size subtends at this distance; distances under 0.5 count
            // as 0.5. For half 0.5, zoom 1, distance 1: 2·atan(0.5) ≈ 53.1°.
            double want = Math.toDegrees(2.0 * Math.atan(layout.half * zoom / Math.max(0.5, dist)));
            // The FOV may narrow to a tenth or widen by at most 30%.
            double mult = Mth.clamp(want / event.getFOV(), 0.1, 1.3);
            event.setFOV(event.getFOV() * Mth.lerp(k, 1.0, mult));
        }
        // Recorded on every frame, active or not, so picking uses the FOV actually drawn.
        lastFov = event.getFOV();
    }

    /** The point the camera looks at: the chassis centre, shifted by the pan. */
    private static Vec3 target(float partial, Vec3 eye) {
        float[] c = centre(partial);
        var t = worldOf(frame(partial), c[0] / 16f, c[1] / 16f, c[2] / 16f);
        float px = Mth.lerp(partial, prevPanX, panX);
        float py = Mth.lerp(partial, prevPanY, panY);
        if (px == 0 && py == 0) return t;
        var d = t.subtract(eye);
        // Sideways pan runs across the line of sight, in the horizontal plane.
        var right = new Vec3(-d.z, 0, d.x);
        // Looking straight up or down leaves no horizontal right, so sideways pan is dropped.
        right = right.lengthSqr() < 1e-6 ? Vec3.ZERO : right.normalize();
        return t.add(right.scale(px)).add(0, py, 0);
    }

    /** The HUD stays hidden while the view is active. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Pre event) {
        if (pos != null) event.setCanceled(true);
    }

    /** A ray into the inspection's own space: origin, then the unit direction. */
    static Vec3[] local(Vec3[] ray, Matrix4f m) {
        // Rays are relative to the block, as the matrices are; the inverse brings them into the
        // chassis's own space.
        var inv = new Matrix4f(m).invert();
        var o = inv.transformPosition(new Vector3f((float) ray[0].x, (float) ray[0].y, (float) ray[0].z));
        var d = inv.transformDirection(new Vector3f((float) ray[1].x, (float) ray[1].y, (float) ray[1].z));
        // The direction is normalized again so hit distances stay comparable.
        return new Vec3[]{new Vec3(o.x, o.y, o.z), new Vec3(d.x, d.y, d.z).normalize()};
    }

    /** The distance a ray travels before striking a box, or -1 if it never does. */
    static double hit(Vec3[] ray, AABB box) {
        // Eight blocks reach well past the chassis.
        Vec3 end = ray[0].add(ray[1].scale(8));
        return box.clip(ray[0], end)
                .map(p -> p.distanceTo(ray[0]))
                .orElse(-1.0);
    }

    /**
     * The ray under the given screen position, relative to the block: origin, then
     * direction.
     */
    static Vec3[] ray(double mx, double my, int w, int h) {
        var cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        // t is half the vertical view at unit distance; the horizontal part is scaled by the
        // aspect w / h.
        double t = Math.tan(Math.toRadians(lastFov) / 2);
        double nx = (2.0 * mx / w) - 1, ny = 1 - (2.0 * my / h);
        var look  = new Vec3(cam.getLookVector());
        var up    = new Vec3(cam.getUpVector());
        var left  = new Vec3(cam.getLeftVector());
        // nx grows to the right, so it is taken against the left vector; the screen centre gives
        // the look vector itself.
        var dir   = look.add(up.scale(ny * t)).add(left.scale(-nx * t * w / h)).normalize();
        // The origin is taken relative to the block, matching worldOf.
        return new Vec3[] {cam.getPosition().subtract(pos.getX(), pos.getY(), pos.getZ()), dir};
    }

    private AssemblyMode() {}

    // ---- possession ----

    static float yaw, pitch;
    static float prevYaw, prevPitch;

    private static final float TURN = .6f;
    private static final float FLIP_Y = 1.25f;

    /** How far the laptop rises out of the block. */
    private static final float SINK = .32f;

    /** Turns the chassis about its centre while it is open. */
    static void turnBy(double dx, double dy) {
        if (stage != Stage.OPEN) return;
        yaw += (float) dx * TURN;
        pitch += (float) dy * TURN;
        // Previous equals current so a drag shows at once instead of easing in over a tick.
        prevYaw = yaw;
        prevPitch = pitch;
    }

    static float panX, panY;
    static float prevPanX, prevPanY;

    /** 1 is the default framing; smaller zooms in. */
    static float zoom = 1f;
    private static final float PAN = 0.035f;

    static void panBy(int dx, int dy) {
        if (stage == Stage.OUTRO) return;
        // The step scales with the zoom, so panning feels the same at any zoom.
        float step = PAN * zoom;
        // The pan is held within 1.2 blocks either way.
        panX = Mth.clamp(panX + dx * step, -1.2f, 1.2f);
        panY = Mth.clamp(panY + dy * step, -1.2f, 1.2f);
    }

    static void zoomBy(double wheel) {
        // Stepped per wheel notch and bounded at both ends.
        zoom = Mth.clamp(zoom * (float) Math.pow(0.88, wheel), 0.3f, 2.5f);
    }

    // ---- movement lock ----

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (pos == null) return;
        var in = event.getInput();
        // Cleared on every input update while active, so the player cannot move or sneak.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.right = false; in.left = false;
        in.down  = false; in.up   = false;
        in.jumping = false;
        in.shiftKeyDown = false;
    }
}
