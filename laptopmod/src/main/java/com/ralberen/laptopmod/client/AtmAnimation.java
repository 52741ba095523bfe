/*
 * Drives a client-side ATM card-insertion animation from server messages. start records a session
 * per entity id in USERS, stamped with a shared tick counter. receive then applies key presses and
 * PIN results to that session, and onClientTick advances the counter and ends sessions. For the
 * local player's session, the code also locks movement and interaction keys and opens the PIN
 * screen once the card pose is reached. It also steers and zooms the first-person camera, draws
 * two keyframed hands, and sends the done packet after OK. Third-person arms for any session are
 * posed from the same timeline through armPose and poseArms.
 */
package com.ralberen.laptopmod.client;

import com.ralberen.laptopmod.ClientConfig;
import com.ralberen.laptopmod.block.AtmBlock;
import com.ralberen.laptopmod.item.BankCardItem;
import com.ralberen.laptopmod.net.AtmDonePayload;
import com.ralberen.laptopmod.net.AtmPinPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ATM 插卡动画（仅客户端）：第一人称镜头转向键盘与屏幕、两只手按关键帧摆放，
 * 卡插入后打开 PIN 键盘界面；第三人称通过 {@link AtmArmPose} 摆臂。
 */
@EventBusSubscriber(modid = "laptopmod", value = Dist.CLIENT)
public final class AtmAnimation {

    // ── 时间线（tick）：单位 1/20 秒 ──────────────────────────────────────────
    static final float SCREEN_ON  = 3;   // 屏幕亮起
    static final float PANEL      = 10;  // 手抬到面板前
    static final float REACH      = 15;  // 伸向卡槽
    static final float PUSH       = 18;  // 插卡
    static final float IN         = 24;  // 卡已插入
    static final float PIN_POSE   = 28;  // 按键姿势（OK 前时间封顶于此）
    static final float PIN_END    = 48;  // OK 后时间线从此继续
    static final float ZOOM       = 16;  // OK 后多少 tick 发送完成包
    /**
     * Key codes sit above the digit range 0..9, because press treats any key up to 9 as a digit.
     */
    static final int   DEL = 10, OK = 11, CANCEL = 12;

    /**
     * Incremented once per client tick in onClientTick. Every session timestamp (start, okStart,
     * pressTick, wrongTick) is a value of this counter, so differences are elapsed ticks.
     */
    private static int clock;

    /**
     * One entity's session at one ATM. The -100 defaults put the last press and last error far in
     * the past, so keyDown returns 0 until a real press.
     */
    static final class Use {
        final BlockPos pos;
        final boolean offhand;   // 卡在副手
        final boolean setPin;    // 设置 PIN（需输入两次）
        final boolean animated;
        final int start;
        /**
         * Stays -1 until an "ok" result arrives. time(), keyDown use and the done-packet check all
         * branch on okStart >= 0.
         */
        int okStart = -1;
        int pressTick = -100, pressKey = -1;   // 最近一次按键
        int typed;               // 已键入位数
        int wrongTick = -100;    // 输错的时刻
        int triesLeft = 3;       // 服务端回传的剩余次数
        boolean again;           // 设置界面：已输入首个 PIN，现在确认第二个

        Use(BlockPos pos, boolean offhand, boolean setPin, boolean animated, int start) {
            this.pos = pos; this.offhand = offhand; this.setPin = setPin;
            this.animated = animated; this.start = start;
        }
    }

    /** 所有正在使用 ATM 的实体（按实体 id）。 */
    private static final Map<Integer, Use> USERS = new HashMap<>();
    /** 本机（持卡人）的会话——第一人称镜头、键盘、输密都属于他。 */
    private static Use local;
    /** 是否已发出完成包（之后等服务端）。 */
    private static boolean sent;
    /**
     * Clock value after which a local session that has sent its done packet is stopped anyway. It
     * is set 20 ticks after sending.
     */
    private static int waitUntil;

    // ── 服务端入口 ─────────────────────────────────────────────────────────────

    public static void start(int entityId, BlockPos pos, boolean offhand, boolean setPin) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        boolean self = entityId == mc.player.getId();
        // Remote players are always animated; only the local player follows the client config.
        boolean animated = !self || ClientConfig.ATM_ANIMATION.get();
        // With animation off, start is backdated by PIN_POSE ticks. time() is then already capped
        // at PIN_POSE, so the PIN screen opens on the next tick (t >= PIN_POSE - 2).
        Use use = new Use(pos.immutable(), offhand, setPin, animated,
                animated ? clock : clock - (int) PIN_POSE);   // 关动画=跳过取卡段
        // A new start for the same entity replaces its previous session.
        USERS.put(entityId, use);
        if (self) {
            // Resetting pinOpened and sent lets the new local session open the PIN screen and send
            // its done packet again.
            local = use;
            pinOpened = false;
            sent = false;
        }
    }

    public static void receive(String action, BlockPos pos, String value, int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // 发卡流程：直接打开卡片的 PIN 界面
        if (action.equals("issue_open")) {
            // Card issuing needs no ATM session, so it opens the PIN screen before the session
            // lookup.
            mc.setScreen(PinScreen.forCard(value.equals("set"), entityId));
            return;
        }

        Use u = USERS.get(entityId);
        // Messages for an entity without a session, or for a different ATM position, are ignored.
        if (u == null || !u.pos.equals(pos)) return;
        boolean self = u == local;
        switch (action) {
            case "key" -> {
                // Local presses were already applied in localKey, so only other players' presses
                // are replayed here. Anything but "del" or "ok" becomes a random digit 0..9, which
                // still advances typed and plays the sound.
                if (!self) press(u, value.equals("del") ? DEL : value.equals("ok") ? OK
                        : (int) (Math.random() * 10));
            }
            case "result" -> {
                if (value.equals("ok")) {
                    // Setting okStart makes time() jump to PIN_END, which starts the zoom and the
                    // hands lowering.
                    u.okStart = clock;
                    play(mc, u.pos.above(), SoundEvents.EXPERIENCE_ORB_PICKUP, 1.8f, 0.3f);
                    if (self && mc.screen instanceof PinScreen s) s.closeQuietly();
                } else if (value.startsWith("wrong:")) {
                    u.wrongTick = clock;
                    u.typed = 0;
                    // The text after "wrong:" must be an integer; any other suffix throws
                    // NumberFormatException here.
                    u.triesLeft = Integer.parseInt(value.substring(6));
                    play(mc, u.pos.above(), SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
                    if (self && mc.screen instanceof PinScreen s) s.wrong(u.triesLeft);
                } else {   // 其它结果：会话结束
                    // USERS is keyed by entity id, so the session is removed through the values
                    // view.
                    USERS.values().remove(u);
                    if (self) {
                        if (mc.screen instanceof PinScreen s) s.closeQuietly();
                        local = null;
                    }
                }
            }
        }
    }

    // ── 本机键盘 → 服务端 ─────────────────────────────────────────────────────

    static void localKey(int key) {
        if (local == null) return;
        // The press is applied locally before the packet is sent, so the key animation and sound
        // start at once.
        press(local, key);
        PacketDistributor.sendToServer(new AtmPinPayload("key", local.pos,
                key == DEL ? "del" : key == OK ? "ok" : String.valueOf(key), 0));
    }

    /**
     * Sends the whole PIN in one packet; unlike localKey it leaves typed and the key animation
     * unchanged.
     */
    static void localPin(String pin) {   // 一次性发送整个 PIN
        if (local != null) PacketDistributor.sendToServer(new AtmPinPayload("pin", local.pos, pin, 0));
    }

    static void localCancel() {
        if (local == null) return;
        PacketDistributor.sendToServer(new AtmPinPayload("cancel", local.pos, "", 0));
        // CANCEL (12) is neither a digit nor DEL nor OK, so press only animates and plays the
        // sound before stop ends the session.
        press(local, CANCEL);
        stop();
    }

    // ── 设置界面：回到第一次输入的空白状态 ──────────────────────────────────────
    static void localRestartSet() {
        if (local != null) { local.again = false; local.typed = 0; }
    }

    // ── 供屏幕查询：本机是否在设置 PIN ─────────────────────────────────────────
    static boolean localSetsPin() {
        return local != null && local.setPin;
    }

    // ── 按键：下压 + 已键入位数 + 音效（本机与他人共用）─────────────────────────

    private static void press(Use u, int key) {
        u.pressTick = clock;
        u.pressKey = key;
        // Digits cap typed at 4: with typed = 4, another digit leaves it at 4.
        if (key <= 9) u.typed = Math.min(4, u.typed + 1);
        else if (key == DEL) u.typed = Math.max(0, u.typed - 1);
        else if (key == OK && u.setPin && !u.again && u.typed == 4) {   // 首个 PIN 输完 → 确认再次
            u.again = true;
            u.typed = 0;
        }
        Minecraft mc = Minecraft.getInstance();
        play(mc, u.pos, SoundEvents.NOTE_BLOCK_BIT.value(), key == OK ? 2.0f : 1.5f, 0.3f);
    }

    // ── 查询 API（屏幕/引导用）────────────────────────────────────────────────

    static Use useAt(BlockPos lower) {
        // Linear scan; returns the first session at that position, or null if there is none.
        for (Use u : USERS.values()) if (u.pos.equals(lower)) return u;
        return null;
    }

    static int clock() { return clock; }

    /** 连续时间（含分数）：OK 前封顶于 PIN_POSE；OK 后从 PIN_END 继续。 */
    static float time(Use u, float partial) {
        // After OK: okStart = 100, clock = 103, partial = 0.5 gives 48 + 3 + 0.5 = 51.5.
        if (u.okStart >= 0) return PIN_END + (clock - u.okStart) + partial;
        // Before OK: start = 0, clock = 10, partial = 0.25 gives 10.25. From clock 28 on, the
        // result stays 28 until OK.
        return Math.min((clock - u.start + partial), PIN_POSE);
    }

    /** 键的下压量（0..1，快下慢弹）。 */
    static float keyDown(Use u, float partial) {
        float d = clock - u.pressTick + partial;
        // Outside the 4-tick window after a press, the key is up.
        if (d < 0 || d > 4) return 0;
        // Rises linearly to 1 over the first tick, then falls back over three ticks. For example,
        // d = 2.5 gives 1 - 1.5/3 = 0.5.
        return d < 1 ? d : 1 - (d - 1) / 3;
    }

    private static float partial() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Only the local player's entry is removed; other sessions remain.
     */
    private static void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) USERS.remove(mc.player.getId());
        local = null;
        pinOpened = false;
        sent = false;
    }

    // ── 每 tick ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock advances even when no level is loaded.
        clock++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            USERS.clear();
            local = null;
            return;
        }
        // The local session is never removed here. Other sessions end 46 ticks after OK, or 2400
        // ticks after start if no OK came.
        USERS.values().removeIf(u -> u != local &&   // 他人的会话：结束后或超时（2400 tick）移除
                (u.okStart >= 0 ? clock - u.okStart > 46 : clock - u.start > 2400));
        // Sound cues run for every session, local or not, keyed on whole ticks since that
        // session's start.
        for (Use u : USERS.values()) sounds(mc, u, clock - u.start);
        if (local == null) return;

        int t = clock - local.start;
        // Once the done packet is sent, only the timeout runs; the stop checks and screen opening
        // below are skipped.
        if (sent) {   // 等服务端定论后收尾（万一包丢了，超时自退）
            if (clock > waitUntil) stop();
            return;
        }
        // 本机终止条件：屏幕被换 / 走太远 / 卡不在手 / 挨打
        if (mustStop(mc.player)) {
            // A cancel packet goes out only if the PIN screen was opened.
            if (pinOpened) PacketDistributor.sendToServer(new AtmPinPayload("cancel", local.pos, "", 0));
            if (mc.screen instanceof PinScreen s) s.closeQuietly();
            stop();
            return;
        }
        // 卡插入后打开 PIN 键盘界面
        if (!pinOpened && local.okStart < 0 && t >= PIN_POSE - 2) {
            pinOpened = true;
            mc.setScreen(PinScreen.forAtm(local.setPin));
        }
        // 成功：OK 后等 ZOOM tick 再通知服务端（关动画=立即）
        if (local.okStart >= 0 && clock - local.okStart >= (local.animated ? ZOOM : 0)) {
            PacketDistributor.sendToServer(new AtmDonePayload(local.pos));
            sent = true;
            waitUntil = clock + 20;
        }
    }

    /**
     * Whether the PIN screen has been opened for the current local session; start and stop reset
     * it.
     */
    private static boolean pinOpened;

    private static boolean mustStop(LocalPlayer player) {
        Screen screen = Minecraft.getInstance().screen;
        // Any screen other than PinScreen, including other mods' screens, ends the session.
        if (screen != null && !(screen instanceof PinScreen)) return true;
        // Squared distance above 25 means farther than 5 blocks from a point one block above the
        // ATM's bottom centre.
        if (player.distanceToSqr(Vec3.atBottomCenterOf(local.pos).add(0, 1, 0)) > 25) return true;
        // 卡不在手或刚挨打
        return !(player.getItemInHand(local.offhand ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND).getItem() instanceof BankCardItem)
                || (player.hurtTime > 0 && player.hurtTime == player.hurtDuration);
    }

    /**
     * t is compared with float constants, so each cue fires only on its exact tick: 3, 18 and 25.
     */
    private static void sounds(Minecraft mc, Use u, int t) {
        if (!u.animated) return;   // 关动画=关音效
        if (t == SCREEN_ON) play(mc, u.pos.above(), SoundEvents.NOTE_BLOCK_CHIME.value(), 1.4f, 0.2f);   // 屏亮
        if (t == PUSH) play(mc, u.pos, SoundEvents.ITEM_FRAME_ADD_ITEM, 1.5f, 0.6f);           // 卡入槽
        if (t == PIN_POSE - 3) play(mc, u.pos, SoundEvents.NOTE_BLOCK_BIT.value(), 2.0f, 0.35f); // 键盘就绪
    }

    /**
     * Here pitch comes before volume, while SimpleSoundInstance takes volume first. The sound
     * plays one block above the given pos, so callers passing pos.above() end up two blocks above.
     */
    private static void play(Minecraft mc, BlockPos pos, SoundEvent sound, float pitch, float volume) {
        mc.getSoundManager().play(new SimpleSoundInstance(
                sound, SoundSource.BLOCKS, volume, pitch, RandomSource.create(), pos.above()));
    }

    // ── 会话期间锁住移动与交互键 ───────────────────────────────────────────────

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Opening the ATM menu itself ends the card session without sending cancel.
        if (local != null && event.getNewScreen() instanceof AtmScreen) stop();   // 打开 ATM 界面时结束会话
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (local == null) return;
        Input in = event.getInput();
        // Zeroed on every input update while a local session exists, so the player cannot walk,
        // jump or sneak.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        in.right = in.left = in.down = in.up = in.jumping = in.shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (local == null) return;
        // Attack, use and pick keys do nothing, and no hand swing plays.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    // ══ 镜头 & 两手（仅第一人称）══════════════════════════════════════════════

    private static boolean firstPerson() {
        return Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /**
     * Smoothstep on a clamped value: 0.5 maps to 0.5, and 0.25 maps to 0.0625 × 2.5 = 0.15625.
     */
    private static float ease(float v) {
        v = Mth.clamp(v, 0f, 1f);
        return v * v * (3 - 2 * v);
    }

    /** 镜头拉近：OK 后 14 tick 内平滑转向上屏。 */
    private static float zoom(float t) {
        // Zero up to PIN_END and 1 from PIN_END + 14 on. Before OK, time() is capped at 28, so the
        // zoom stays 0.
        return ease((t - PIN_END) / 14f);
    }

    private static Direction front(BlockPos pos) {
        BlockState state = Minecraft.getInstance().level.getBlockState(pos);
        // Falls back to NORTH when the block at pos is no longer an ATM.
        return state.getBlock() instanceof AtmBlock ? state.getValue(AtmBlock.FACING) : Direction.NORTH;
    }

    private static float[] angles(Vec3 eye, Vec3 target) {
        Vec3 d = target.subtract(eye);
        // Converts a direction to Minecraft yaw, where 0 faces +Z: a target along +Z gives
        // atan2(1, 0) = 90°, minus 90 = 0.
        float yaw = (float) (Mth.atan2(d.z, d.x) * (float) (180 / Math.PI)) - 90;
        // Negated because Minecraft pitch is positive when looking down.
        float pitch = (float) (-Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * (float) (180 / Math.PI));
        return new float[]{yaw, pitch};
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (local == null || !local.animated || !firstPerson()
                || Minecraft.getInstance().level == null) return;
        float t = time(local, (float) event.getPartialTick());

        Vec3 n = Vec3.atLowerCornerOf(front(local.pos).getNormal());
        Vec3 base = Vec3.atBottomCenterOf(local.pos);
        // Both targets sit on the ATM's front face, offset along the facing normal n.
        Vec3 keypad = base.add(0, 13.0 / 16, 0).add(n.scale(7.65 / 16));   // 键盘面
        Vec3 screen = base.add(0, 23.7 / 16, 0).add(n.scale(4.8 / 16));    // 上屏
        // Zero until IN (24), reaching 0.45 at 28, so the view drifts from the keypad toward the
        // screen.
        float mid = 0.45f * ease((t - IN) / 4f);   // 卡插入后视线向屏幕偏移
        Vec3 pinView = keypad.lerp(screen, mid);

        Vec3 eye = event.getCamera().getPosition();
        float[] a = angles(eye, pinView);
        float[] b = angles(eye, screen);
        float k = zoom(t);
        // rotLerp takes the short way around the ±180° wrap, which a plain lerp of yaw would not.
        float yaw = Mth.rotLerp(k, a[0], b[0]);
        float pitch = Mth.lerp(k, a[1], b[1]);

        // w goes from 0 to 1 over the first 10 ticks. After that the player's own view is fully
        // replaced.
        float w = ease(t / 10f);   // 前 0.5s 从当前视角平滑接管，不硬甩
        event.setYaw(Mth.rotLerp(w, event.getYaw(), yaw));
        event.setPitch(Mth.lerp(w, event.getPitch(), pitch));
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Skipped when another handler already replaced the configured FOV. At full zoom, k = 1
        // halves it.
        if (local == null || !local.animated || !event.usedConfiguredFov()) return;
        float k = zoom(time(local, (float) event.getPartialTick()));
        event.setFOV(event.getFOV() * (1 - 0.5 * k));   // 拉近到一半
    }

    // ── 关键帧插值：每行 {tick, 三个分量} ─────────────────────────────────────

    private static float[] frames(float[][] keys, float t) {
        // Rows must be in ascending tick order. Before the first row the first row is returned,
        // and after the last row the last row is returned.
        if (t <= keys[0][0]) return new float[]{keys[0][1], keys[0][2], keys[0][3]};
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float[] p = keys[i - 1], q = keys[i];
                // For example, CARD_HAND at t = 12.5 lies between ticks 10 and 15: u = ease(0.5) =
                // 0.5, so the first offset is lerp(0.5, 0.10, -0.04) = 0.03.
                float u = ease((t - p[0]) / (q[0] - p[0]));
                return new float[]{Mth.lerp(u, p[1], q[1]), Mth.lerp(u, p[2], q[2]), Mth.lerp(u, p[3], q[3])};
            }
        }
        float[] l = keys[keys.length - 1];
        return new float[]{l[1], l[2], l[3]};
    }

    // 持卡臂（第三人称 xRot/yRot）：抬起→前推→插入→按键姿势→OK 后放下
    private static final float[][] CARD_ARM = {
            {0,              0, 0,    0}, {PANEL,    -1.25f, 0.30f, 0}, {REACH,  -1.40f, 0.05f, 0},
            {PUSH, -1.50f, 0.05f, 0}, {IN - 3,  -1.30f, 0.20f, 0}, {PIN_POSE, -1.20f, 0.50f, 0},
            {PIN_END,      -1.20f, 0.50f, 0}, {PIN_END + 16,      0, 0, 0}};
    // 另一只臂：抬起保持，OK 后放下
    private static final float[][] OTHER_ARM = {
            {0,      0, 0,    0}, {PANEL,    -1.20f, 0.45f, 0}, {PIN_END,    -1.20f, 0.45f, 0}, {PIN_END + 16,      0, 0, 0}};
    // 第一人称手：{tick, 横向, 纵向, 前后} 偏移
    private static final float[][] CARD_HAND = {
            {0,           0.00f, -0.25f,  0.10f}, {10,         0.10f, -0.04f, -0.44f},
            {15,         -0.04f,  0.02f, -0.52f}, {18,        -0.04f,  0.02f, -0.60f},
            {IN - 3,      0.05f,  0.00f, -0.46f}, {PIN_POSE,   0.20f, -0.02f, -0.50f},
            {PIN_END,     0.20f, -0.02f, -0.50f}, {PIN_END + 12, 0.20f, -0.60f, -0.10f}};
    /**
     * OTHER_HAND holds one offset from tick 10 to PIN_END, then drops over 12 ticks. In the
     * third-person arm tables, the fourth column is always 0, and poseArms reads only the first
     * two values.
     */
    private static final float[][] OTHER_HAND = {
            {0,           0.00f, -0.30f, 0.10f}, {10,         0.10f, -0.04f, -0.44f},
            {PIN_END,     0.10f, -0.04f, -0.44f}, {PIN_END + 12, 0.10f, -0.60f, -0.10f}};
    /**
     * Scaled by the ramp in onRenderHand: 0 at tick 0, full between tick 10 and PIN_END, and back
     * to 0 at PIN_END + 12.
     */
    private static final float INWARD_YAW = 28; // 手臂向内转的角度（度）

    /**
     * 第一人称的手：开动画时取消原版手部渲染，改画两只按关键帧摆放的手臂，
     * 插卡前还在持卡手中画出卡片。
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (local == null || !local.animated || !firstPerson() || mc.player == null) return;
        event.setCanceled(true);   // 两只手都取消原版渲染，只在主手事件里统一画
        // Both hands are drawn from the main-hand event only; an invisible player gets no hands at
        // all.
        if (event.getHand() != InteractionHand.MAIN_HAND || mc.player.isInvisible()) return;

        float p = event.getPartialTick();
        float t = time(local, p);
        // A card in the off hand means the card arm is the opposite of the main arm.
        HumanoidArm cardArm = local.offhand ? mc.player.getMainArm().getOpposite() : mc.player.getMainArm();

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();

        float[] c = frames(CARD_HAND, t);
        float[] o = frames(OTHER_HAND, t);
        float press = local.okStart < 0 ? keyDown(local, p) : 0;   // 摁键下压
        // At full press, the card hand moves 0.05 sideways and 0.04 down.
        c[1] -= 0.05f * press;
        c[2] -= 0.04f * press;
        // At t = 5, ease(0.5) × 1 × 28 gives 14 degrees of inward turn.
        float in = ease(t / 10f) * (1 - ease((t - PIN_END) / 12f)) * INWARD_YAW;

        arm(mc, pose, buffers, light, cardArm, c, in);
        arm(mc, pose, buffers, light, cardArm.getOpposite(), o, in);

        // 卡插入前画在持卡手中
        if (t < PUSH) {
            ItemStack stack = mc.player.getItemInHand(local.offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
            // f = -1 mirrors the sideways offset and the rotation for a left card hand.
            float f = cardArm == HumanoidArm.RIGHT ? 1 : -1;
            pose.pushPose();
            // Placed from the same offsets as the card hand, shifted 0.06 up and 0.08 forward.
            pose.translate(f * (0.56f - c[0]), -0.52f + c[1] + 0.06f, -0.72f + c[2] - 0.08f);
            pose.mulPose(Axis.YP.rotationDegrees(f * in));
            mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                    mc.player, stack,
                    cardArm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    cardArm == HumanoidArm.LEFT, pose, buffers, light);
            pose.popPose();
        }
    }

    /** 画一只第一人称手臂：按偏移和向内角度摆放后用玩家渲染器绘制。 */
    private static void arm(Minecraft mc, PoseStack pose, MultiBufferSource buffers, int light,
                            HumanoidArm side, float[] off, float inward) {
        // If the player's renderer is not a PlayerRenderer, no arm is drawn.
        if (!(mc.getEntityRenderDispatcher().getRenderer(mc.player) instanceof PlayerRenderer renderer)) return;
        float f = side == HumanoidArm.RIGHT ? 1 : -1;
        pose.pushPose();
        // The offset array sets the screen position first. The fixed chain below then orients the
        // arm model, with each step applied in the frame left by the previous one, so their order
        // matters.
        pose.translate(f * (0.64f - off[0]), -0.6f + off[1], -0.72f + off[2]);
        pose.mulPose(Axis.YP.rotationDegrees(f * (45 + inward)));
        pose.translate(f * -1, 3.6f, 3.5f);
        pose.mulPose(Axis.ZP.rotationDegrees(f * 120));
        pose.mulPose(Axis.XP.rotationDegrees(200));
        pose.mulPose(Axis.YP.rotationDegrees(f * -135));
        pose.translate(f * 5.6f, 0, 0);
        if (side == HumanoidArm.RIGHT) renderer.renderRightHand(pose, buffers, light, mc.player);
        else renderer.renderLeftHand(pose, buffers, light, mc.player);
        pose.popPose();
    }

    // ══ 第三人称姿势 ══════════════════════════════════════════════════════════

    /**
     * 持卡那只手在动画期间（至 PIN_END + 16）使用 ATM 姿势，否则返回 null（原版姿势）。
     */
    public static HumanoidModel.ArmPose armPose(LivingEntity entity, InteractionHand hand) {
        // Only the hand holding the card gets the pose, and only in animated sessions. The pose
        // lasts until time passes PIN_END + 16, 16 ticks after OK; before OK, time is capped at
        // 28, so it persists.
        Use u = USERS.get(entity.getId());
        if (u != null && u.animated && (hand == InteractionHand.OFF_HAND) == u.offhand
                && !(time(u, 0) > PIN_END + 16)) {
            return AtmArmPose.ATM.getValue();
        }
        return null;
    }

    /** {@link AtmArmPose} 回调：按关键帧设置持卡臂和另一只手臂的旋转。 */
    static void poseArms(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        Use u = USERS.get(entity.getId());
        if (u == null) return;
        float p = partial();
        float t = time(u, p);
        // s mirrors yaw for a left card arm. The card arm takes -s and the other arm takes +s, so
        // the two yRot signs are opposite.
        float s = arm == HumanoidArm.RIGHT ? 1 : -1;
        ModelPart card = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart other = arm == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;

        float[] c = frames(CARD_ARM, t);
        float[] o = frames(OTHER_ARM, t);

        float press = u.okStart < 0 ? keyDown(u, p) : 0;   // 摁键下压
        // A press tilts the card arm by up to 0.14 radians on x.
        card.xRot = c[0] + 0.14f * press;
        card.yRot = -s * c[1];
        // zRot is reset on both arms so no other pose's roll is left on them.
        card.zRot = 0;
        other.xRot = o[0];
        other.yRot = s * o[1];
        other.zRot = 0;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private AtmAnimation() {}
}
