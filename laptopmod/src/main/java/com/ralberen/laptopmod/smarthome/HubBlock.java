/*
 * Implements a powered hub block whose block entity keeps rule, scene, group and log lists and,
 * while powered, evaluates rules against sensors, time, weather and its armed flag. The server
 * ticker calls serverTick, which draws grid power every 20 ticks, mirrors the result into the
 * POWERED state property and then calls evaluate every EVERY ticks. Rules run their then-actions
 * on a rising edge and their else-actions on a falling edge, which a hold time can delay. Actions
 * go through run, which may call runScene in nested fashion up to depth 2. Device reach is the
 * union of a Euclidean radius of RANGE blocks and the cable network, which is cached in netCache
 * and rebuilt after each clear.
 */
package com.ralberen.laptopmod.smarthome;

import com.ralberen.laptopmod.block.CableDevice;
import com.ralberen.laptopmod.block.DeviceBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.GridPower;
import com.ralberen.laptopmod.block.NamedDeviceEntity;
import com.ralberen.laptopmod.os.OsWorldData;
import com.ralberen.laptopmod.registry.ModSmartHome;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 中枢机：智能设备的主脑。需要供电才运行，经线缆网或欧氏范围内触达设备。
 * 持有规则、场景、分组与日志，通电时每 10 tick 评估一次规则。
 */
public class HubBlock extends DeviceBlock implements EntityBlock, CableDevice {

    public static final MapCodec<HubBlock> CODEC = simpleCodec(HubBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** 不经线缆网时可触达设备的范围（方块欧氏距离）。 */
    public static final int RANGE = 48;
    /**
     * Watts requested from the cabled grid on each 20-tick draw; the no-power message also shows
     * this figure.
     */
    public static final int WATTS = 10;
    /**
     * Cap on the map that devices() returns; when more devices are found, the nearest ones are
     * kept.
     */
    public static final int MAX_DEVICES = 96;
    /**
     * Evaluation period in ticks; with power checked on multiples of 20, evaluation runs twice per
     * power draw.
     */
    public static final int EVERY = 10;

    public HubBlock(BlockBehaviour.Properties properties) {
        super(properties, 3, 0, 6, 13, 12, 10);
        // The hub starts unpowered and only switches POWERED on after a successful draw in
        // serverTick.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor and
        // serverTick would throw.
        builder.add(FACING, POWERED);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HubEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server gets a ticker, and only for the hub's own entity type, so the cast in
        // the lambda cannot meet another block entity.
        if (level.isClientSide || type != ModSmartHome.HUB_BE.get()) return null;
        return (lvl, pos, st, be) -> ((HubEntity) be).serverTick();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer becomes owner; otherwise owner stays null, and canEdit then lets
        // anyone edit.
        if (placer instanceof Player player && level.getBlockEntity(pos) instanceof HubEntity hub) {
            hub.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HubEntity hub) {
            // Sneak-use toggles the armed flag only for players that canEdit accepts; any other
            // use just shows the status line.
            if (player.isShiftKeyDown() && hub.canEdit(player)) {
                hub.setArmed(!hub.armed());
                player.displayClientMessage(Component.translatable(hub.armed()
                        ? "message.laptopmod.hub.armed" : "message.laptopmod.hub.disarmed"), true);
            } else {
                // When powered, the status line shows device count, rule count and armed state;
                // otherwise it shows the wattage needed. Each click calls devices(), which rescans
                // the network.
                player.displayClientMessage(hub.powered()
                        ? Component.translatable("message.laptopmod.hub.status", hub.displayName(),
                        hub.devices().size(), hub.rules.size(), Component.translatable(hub.armed()
                        ? "os.laptopmod.home.armed" : "os.laptopmod.home.disarmed"))
                        : Component.translatable("message.laptopmod.hub.no_power",
                        hub.displayName(), WATTS), true);
            }
            return InteractionResult.CONSUME;
        }
        // On the client this returns SUCCESS; on the server with no hub entity at pos it returns
        // CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Holds one hub's server state: owner, armed and powered flags, the four tag lists the GUI
     * edits in place, a tick phase counter and the network cache.
     */
    public static class HubEntity extends NamedDeviceEntity {

        /**
         * Null until a player places the block, or after loading a tag without an owner.
         */
        @Nullable private UUID owner;
        private String ownerName = "";
        private boolean armed;
        private boolean powered;

        /** 房间规则/场景（CompoundTag，见 {@link HomeRules}）；日志追加在表头。 */
        final List<CompoundTag> rules = new ArrayList<>();
        final List<CompoundTag> scenes = new ArrayList<>();
        final List<CompoundTag> groups = new ArrayList<>();
        /**
         * Newest-first event list, trimmed to 40 entries by log().
         */
        final List<CompoundTag> log = new ArrayList<>();

        /**
         * -1 marks an unseeded counter; the first serverTick replaces it with a phase derived from
         * the position, in 0..19.
         */
        private int ticks = -1;
        /** 设备网络缓存（walk 的代价不小，同一轮内复用）。 */
        @Nullable private Set<Long> netCache;

        public HubEntity(BlockPos pos, BlockState state) {
            super(ModSmartHome.HUB_BE.get(), pos, state);
        }

        // ===== 归属与状态 =====

        void setOwner(Player player) {
            owner = player.getUUID();
            ownerName = player.getGameProfile().getName();
            setChanged();
        }

        @Nullable
        public UUID owner() {
            return owner;
        }

        public String ownerName() {
            return ownerName;
        }

        public boolean canEdit(Player player) {
            // Editing is open to everyone when there is no owner; otherwise only the owner or
            // players with permission level 2 or higher may edit.
            return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
        }

        public boolean armed() {
            return armed;
        }

        public boolean powered() {
            return powered;
        }

        public void setArmed(boolean on) {
            // The early return keeps repeated calls with the same value from logging and playing
            // the bell again.
            if (armed == on) return;
            armed = on;
            log(on ? "armed" : "disarmed", "");
            if (level != null) {
                level.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS,
                        0.8f, on ? 1.4f : 0.8f);
            }
            setChanged();
        }

        // ===== 规则/场景/分组/日志（GUI 操作的内存表）=====

        public List<CompoundTag> rules() {
            // Returns the live list, not a copy; callers that edit it must call changed() so the
            // edit is saved.
            return rules;
        }

        public List<CompoundTag> scenes() {
            return scenes;
        }

        public List<CompoundTag> groups() {
            return groups;
        }

        public List<CompoundTag> log() {
            return log;
        }

        /** GUI 改动表后调用（标脏）。 */
        public void changed() {
            setChanged();
        }

        void log(String key, String arg) {
            // With no level there is no timestamp, so the entry is dropped.
            if (level == null) return;
            long t = level.getDayTime();
            CompoundTag entry = new CompoundTag();
            // Day is 1-based: a day time of 30000 gives 30000 / 24000 + 1 = 2.
            entry.putLong("day", t / 24000 + 1);
            entry.putInt("hour", HomeRules.hour(t));
            entry.putInt("min", HomeRules.minute(t));
            entry.putString("key", key);
            entry.putString("arg", arg);
            // Inserting at index 0 keeps the newest entry first; the loop then trims the oldest
            // tail, so at most 40 entries remain.
            log.add(0, entry);
            while (log.size() > 40) log.remove(log.size() - 1);
            setChanged();
        }

        // ===== 设备清点 =====

        /** 经线缆网触达的全部方块（缓存，清空后重建）。 */
        private Set<Long> network() {
            // The set stays until devices(), evaluate or runScene clears netCache, so all
            // reaches() checks in one pass share a single walk.
            if (netCache == null) {
                Set<Long> s = new HashSet<>();
                // Each visited position is stored packed as a long; only the first callback is
                // used here.
                DeviceNet.walk(level, worldPosition, p -> s.add(p.asLong()), p -> {});
                netCache = s;
            }
            return netCache;
        }

        public boolean reaches(BlockPos pos) {
            // Squared distances avoid a square root. With RANGE 48 the bound is 2304, so offset
            // (40, 0, 26) gives 1600 + 676 = 2276 and is reached without cables. The network is
            // only consulted when the range test fails.
            return pos.distSqr(worldPosition) <= (double) RANGE * RANGE
                    || network().contains(pos.asLong());
        }

        /**
         * 可触达的智能设备清单：经线缆网 ∪ 欧氏范围内，上限 {@link #MAX_DEVICES}。
         * 按与中枢的距离排序，超限时保留最近的。每次调用重扫一次网。
         */
        public Map<BlockPos, String> devices() {
            // Clearing first forces a fresh walk, so the result reflects the current cabling.
            netCache = null; // network() 会重建
            Map<BlockPos, String> found = new LinkedHashMap<>();
            // Cable-network members are typed by position, and positions for which
            // SmartDevices.type returns null are skipped.
            for (long packed : network()) {
                BlockPos p = BlockPos.of(packed);
                String t = SmartDevices.type(level, p);
                if (t != null) found.put(p, t);
            }
            for (NamedDeviceEntity device : DeviceNet.around(level, worldPosition, RANGE, NamedDeviceEntity.class)) {
                BlockPos p = device.getBlockPos();
                if (p.distSqr(worldPosition) > (double) RANGE * RANGE) continue; // 包围盒粗筛，逐个按欧氏距离裁剪
                String t = SmartDevices.type(device.getBlockState());
                // putIfAbsent keeps the type already found through the network when a position
                // appears in both scans.
                if (t != null) found.putIfAbsent(p.immutable(), t);
            }
            // 按距离稳定排序，超限截断保留最近的
            List<BlockPos> order = new ArrayList<>(found.keySet());
            // List.sort is stable, so devices at equal distance keep insertion order, with network
            // devices before range-only ones.
            order.sort(Comparator.comparingDouble(p -> p.distSqr(worldPosition)));
            Map<BlockPos, String> out = new LinkedHashMap<>();
            for (BlockPos p : order) {
                // For example, 100 found devices yield the 96 nearest, and the 4 farthest are
                // dropped.
                if (out.size() >= MAX_DEVICES) break;
                out.put(p, found.get(p));
            }
            return out;
        }

        // ===== 评估循环 =====

        void serverTick() {
            // The pattern match rejects client levels and also provides the ServerLevel needed for
            // grid draws and evaluation.
            if (!(level instanceof ServerLevel server)) return;
            // floorMod keeps the phase in 0..19 even for negative hash codes.
            if (ticks < 0) ticks = Math.floorMod(worldPosition.hashCode(), 20); // 分散各中枢的重活
            ticks++;

            // 每 20 tick 从线缆电网取一次电
            if (ticks % 20 == 0) {
                // The hub counts as powered only when drawCabled returns exactly 1; any other
                // result counts as off.
                boolean now = GridPower.drawCabled(server, worldPosition, WATTS, 20) == 1;
                if (now != powered) {
                    powered = now;
                    // Only the loss of power is logged; regaining it is silent.
                    if (!now) log("power", "");
                    BlockState current = getBlockState();
                    // The block is rewritten only when the state differs; flag 3 updates
                    // neighbours and sends the change to clients.
                    if (current.getValue(POWERED) != now) server.setBlock(worldPosition, current.setValue(POWERED, now), 3);
                    setChanged();
                }
            }
            // While unpowered, rules keep their active flags and any pending fall times until
            // power returns. Because powered is loaded from the tag, a reloaded hub may evaluate
            // before its first new draw.
            if (!powered || ticks % EVERY != 0) return;
            evaluate(server);
        }

        private void evaluate(ServerLevel server) {
            // Clearing the cache makes the first reaches() call in this pass walk the network
            // again, so recent cable changes count.
            netCache = null; // 重新发现设备网络
            long now = server.getGameTime();
            boolean dirty = false;
            for (CompoundTag rule : new ArrayList<>(rules)) { // 拷贝：动作可能改表
                boolean active = rule.getBoolean("active");
                // Disabled rules are reset to inactive without running their else-actions.
                if (!rule.getBoolean("on")) {
                    if (active) {
                        rule.putBoolean("active", false);
                        rule.remove("fall");
                        dirty = true;
                    }
                    continue;
                }
                // A rule needs its trigger and its when-gate both true; when() is skipped if
                // test() fails.
                boolean cond = test(server, rule) && when(server, rule.getInt("when"));
                if (cond) {
                    // A true condition cancels any pending fall, so a drop shorter than the hold
                    // never runs the else-actions.
                    if (rule.contains("fall")) {
                        rule.remove("fall");
                        dirty = true;
                    }
                    if (!active) {
                        // 上升沿：先标记为激活，再执行动作
                        rule.putBoolean("active", true);
                        String name = rule.getString("name");
                        log("rule", name);
                        // Actions start at depth 0, which lets scene actions nest two levels.
                        run(server, HomeRules.list(rule, "then"), name, 0);
                        if (rule.getBoolean("notify")) notifyOwner(server, name);
                        dirty = true;
                    }
                } else if (active) {
                    // Hold is in seconds: with hold 5 at game time 1000, fall becomes 1000 + 5 *
                    // 20 = 1100, and the else-actions run on the first evaluation at or after
                    // 1100.
                    int hold = rule.getInt("hold");
                    if (hold > 0 && !rule.contains("fall")) {
                        rule.putLong("fall", now + hold * 20L);
                    } else if (hold <= 0 || now >= rule.getLong("fall")) {
                        rule.putBoolean("active", false);
                        rule.remove("fall");
                        run(server, HomeRules.list(rule, "else"), rule.getString("name"), 0);
                    }
                    dirty = true;
                }
            }
            if (dirty) setChanged();
        }

        private boolean test(ServerLevel level, CompoundTag rule) {
            switch (rule.getInt("trig")) {
                case HomeRules.T_SENSOR, HomeRules.T_CARD -> {
                    BlockPos p = BlockPos.of(rule.getLong("dev"));
                    // Unloaded or unreachable sensors test false, which can start the falling edge
                    // of an active rule.
                    if (!level.isLoaded(p) || !reaches(p)) return false;
                    if (!(level.getBlockEntity(p) instanceof SensorBlock.SensorEntity sensor)) return false;
                    if (sensor.value() == Integer.MIN_VALUE) return false; // 无读数时不触发
                    int op = rule.getInt("op");
                    if (rule.getInt("trig") == HomeRules.T_CARD) {
                        if (sensor.kind() != SensorBlock.Kind.CARD || !sensor.active()) return false;
                        // mine needs a hub owner, so without one every card counts as someone
                        // else's.
                        boolean mine = owner != null && owner.equals(sensor.lastCardOwner());
                        // CARD_ANY accepts any card; CARD_OWNER needs the owner's card; any other
                        // op needs a card that is not the owner's.
                        return op == HomeRules.CARD_ANY || (op == HomeRules.CARD_OWNER) == mine;
                    }
                    return switch (op) {
                        case HomeRules.OP_ON -> sensor.active();
                        case HomeRules.OP_OFF -> !sensor.active();
                        case HomeRules.OP_ABOVE -> sensor.value() > rule.getInt("val");
                        // Any op other than the three named ones becomes a strict below-threshold
                        // test.
                        default -> sensor.value() < rule.getInt("val");
                    };
                }
                case HomeRules.T_TIME -> {
                    int h = HomeRules.hour(level.getDayTime());
                    // The trigger compares whole hours only, with the window bounds taken from val
                    // and val2.
                    return HomeRules.inWindow(h, rule.getInt("val"), rule.getInt("val2"));
                }
                case HomeRules.T_WEATHER -> {
                    return switch (rule.getInt("op")) {
                        case HomeRules.RAIN -> level.isRaining();
                        case HomeRules.THUNDER -> level.isThundering();
                        // Any other weather op means clear, tested as not raining.
                        default -> !level.isRaining();
                    };
                }
                // Unknown trigger types never fire.
                default -> {
                    return false;
                }
            }
        }

        private boolean when(ServerLevel level, int when) {
            int hour = HomeRules.hour(level.getDayTime());
            return switch (when) {
                // Day covers hours 6 through 17 and night covers the rest; an unknown when-value
                // imposes no gate.
                case HomeRules.W_DAY -> hour >= 6 && hour < 18;
                case HomeRules.W_NIGHT -> hour < 6 || hour >= 18;
                case HomeRules.W_ARMED -> armed;
                case HomeRules.W_DISARMED -> !armed;
                default -> true;
            };
        }

        /**
         * Runs the actions in order, passing say to devices as the rule or scene name; depth
         * counts scene nesting.
         */
        void run(ServerLevel level, List<CompoundTag> actions, String say, int depth) {
            for (CompoundTag act : actions) {
                switch (act.getInt("t")) {
                    case HomeRules.A_DEVICE -> {
                        BlockPos p = BlockPos.of(act.getLong("dev"));
                        // Unreachable device targets are skipped silently.
                        if (reaches(p)) SmartDevices.run(level, p, act.getString("cmd"), displayName(), say);
                    }
                    case HomeRules.A_GROUP -> {
                        int gi = act.getInt("i");
                        // A group index past the end of the list skips this action; break leaves
                        // only the switch, so the loop continues.
                        if (gi >= groups.size()) break;
                        List<BlockPos> lamps = new ArrayList<>();
                        for (long packed : groups.get(gi).getLongArray("lamps")) {
                            BlockPos p = BlockPos.of(packed);
                            // Only loaded, reachable positions whose type is lamp are acted on.
                            if (level.isLoaded(p) && reaches(p) && "lamp".equals(SmartDevices.type(level, p))) {
                                lamps.add(p);
                            }
                        }
                        String cmd = act.getString("cmd");
                        // toggle is decided once for the whole group: if any lamp is on, all turn
                        // off, otherwise all turn on, so a mixed group ends uniform.
                        if (cmd.equals("toggle")) cmd = lamps.stream().anyMatch(p -> SmartDevices.isOn(level, p)) ? "off" : "on";
                        for (BlockPos p : lamps) SmartDevices.run(level, p, cmd, displayName(), say);
                    }
                    case HomeRules.A_SCENE -> {
                        // A rule at depth 0 can run a scene at depth 1, which can run one at depth
                        // 2; scene actions inside that last scene are ignored, which also stops a
                        // scene that includes itself.
                        if (depth < 2) runScene(level, act.getInt("i"), depth + 1);
                    }
                    // Arming through setArmed means actions log and ring the bell just as a manual
                    // toggle does.
                    case HomeRules.A_ARM -> setArmed(true);
                    case HomeRules.A_DISARM -> setArmed(false);
                    default -> {}
                }
            }
        }

        /** 执行一个场景。{@code i} 越界返回 false。 */
        public boolean runScene(ServerLevel level, int i, int depth) {
            // An out-of-range index returns false without logging.
            if (i < 0 || i >= scenes.size()) return false;
            // Cleared so that a scene started outside evaluate checks reach against the current
            // network.
            netCache = null;
            String name = scenes.get(i).getString("name");
            log("scene", name);
            run(level, HomeRules.list(scenes.get(i), "acts"), name, depth);
            return true;
        }

        private void notifyOwner(ServerLevel level, String what) {
            // Without an owner there is no one to message or mail.
            if (owner == null) return;
            // An online owner also gets a chat line and chime; the mail below is delivered whether
            // or not they are online.
            ServerPlayer target = level.getServer().getPlayerList().getPlayer(owner);
            if (target != null) {
                target.displayClientMessage(Component.translatable(
                        "message.laptopmod.hub.notify", displayName(), what), false);
                target.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.8f, 1.5f);
            }
            // 邮件：离线也能收到
            long t = level.getDayTime();
            CompoundTag mail = new CompoundTag();
            mail.putUUID("from", owner);
            mail.putString("fromName", displayName().getString());
            mail.putString("toName", ownerName);
            mail.putString("subject", what);
            // The body shows the hub name, the 1-based day and zero-padded hour and minute; a day
            // time of 30000 shows day 2.
            mail.putString("body", String.format(Locale.ROOT, "%s · %d %02d:%02d", displayName().getString(),
                    t / 24000 + 1, HomeRules.hour(t), HomeRules.minute(t)));
            // Unlike the body text, the stored day is 0-based; time is the tick within that day.
            mail.putLong("day", t / 24000);
            mail.putLong("time", t % 24000);
            mail.putBoolean("face", false);
            OsWorldData.get(level.getServer()).deliver(owner, mail);
        }

        // ===== 持久化 =====

        private static void putList(CompoundTag tag, String key, List<CompoundTag> list) {
            // Entries are copied before saving, so the written tag shares no compound objects with
            // the live lists.
            tag.put(key, HomeRules.toList(list.stream().map(CompoundTag::copy).toList()));
        }

        private static void readList(CompoundTag tag, String key, List<CompoundTag> into) {
            // Clearing first makes loading replace the list rather than append; a missing key
            // gives an empty list.
            into.clear();
            // Requesting TAG_COMPOUND yields only compound elements, so the cast holds.
            for (Tag entry : tag.getList(key, Tag.TAG_COMPOUND)) into.add((CompoundTag) entry);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // A null owner writes nothing and loads back as null.
            if (owner != null) tag.putUUID("owner", owner);
            tag.putString("ownerName", ownerName);
            tag.putBoolean("armed", armed);
            tag.putBoolean("powered", powered);
            putList(tag, "rules", rules);
            putList(tag, "scenes", scenes);
            putList(tag, "groups", groups);
            putList(tag, "log", log);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
            ownerName = tag.getString("ownerName");
            armed = tag.getBoolean("armed");
            powered = tag.getBoolean("powered");
            readList(tag, "rules", rules);
            readList(tag, "scenes", scenes);
            readList(tag, "groups", groups);
            readList(tag, "log", log);
        }
    }
}
