package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.CableBlock;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.ModemBlock;
import com.ralberen.laptopmod.block.PrivateNetworkBlock;
import com.ralberen.laptopmod.block.RouterBlock;
import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.netinfra.Backbone;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The "who has internet" resolver. {@link #of} finds the best reachable
 * source for a device: a router or modem on the cable, a backbone route, or a
 * router / modem in WiFi range.
 *
 * 联网解析器：查找设备可达的最佳出口（线缆上的路由器/调制解调器、骨干线路、WiFi 范围内的路由器/调制解调器）。
 *
 * Also the speed authority: MB/s = channel × {CPU factor}. The rated channel
 * (cable 1 Gb / WiFi 300 Mb / the Config number for modems) is throttled by
 * the machine: no CPU → no traffic at all; a higher CPU tier delivers more of
 * the channel.
 *
 * 同时是速度权威：速度 = 信道 × {CPU 系数}。没 CPU 一个字节也发不出；CPU 档越高越接近满信道。
 *
 * @param signal 0（离线）到 4（信号强） / 0 (offline) to 4 (full bars)
 * @param mbps   有效速度 / effective speed
 * @param router 所用路由器、调制解调器或线路源的位置 / position of the router, modem or route source used
 * @param wired  是否走物理线路 / true when reached over cable
 * @param daysLeft 所用节点的剩余租约天数；调制解调器 = -1 / days until lease lapse; modems = -1
 */
public record NetLink(
        int signal, int mbps, @Nullable BlockPos router, boolean wired, long daysLeft) {

    /** Signal 0-4 — 0 means no network card or no reachable source. 信号 0-4，0=没网卡/搜不到。 */
    public boolean online() { return signal > 0; }

    /** Cable / router-on-wire channel (1 Gb). 有线信道上限 (1 Gb)。 */
    public static final int WIRED_MBPS = 1000;
    /** WiFi router channel (300 Mb). WiFi 路由器信道上限 (300 Mb)。 */
    public static final int WIFI_MBPS = 300;

    /** Best CPU tier in the two CPU slots → fraction of the channel (0 without a CPU). CPU 承载比例。 */
    public static double cpuFactor(java.util.List<ItemStack> parts) {
        // Slots 1 and 2 of parts are the CPU slots, so parts needs at least three entries. When
        // both hold a CPU, the higher tier wins.
        int tier = 0;
        for (int k = 0; k < 2; k++) {
            if (parts.get(1 + k).getItem() instanceof PartItem p && p.type == PartType.CPU) {
                tier = Math.max(tier, p.tier);
            }
        }
        // Tier 1 gives 0.625, tier 2 gives 0.75 and tier 4 gives 1.0 of the channel.
        return tier == 0 ? 0.0 : 0.5 + 0.125 * tier;
    }

    /** Offline sentinel: nothing reachable. 离线哨兵：没可达信号。 */
    public static final NetLink OFFLINE = new NetLink(0, 0, null, false, 0);

    /** Resolve the link at {@code origin} from installed insert cards + CPU. 解析从 {@code origin} 开始的链路。 */
    public static NetLink of(
            Level level, BlockPos origin, boolean cabled, java.util.List<ItemStack> parts, java.util.List<ItemStack> cards) {
        double cpu = cpuFactor(parts);
        if (cpu <= 0) return OFFLINE; // no brain, no traffic / 脑都没有还想连网
        NetLink best = OFFLINE;

        // 1. Attached LAN (cable) → a powered router on the same wire, or behind
        //    a private-network gateway that passes internet.
        //    有线 LAN：同一线缆（或放行互联网的私网网关之后）的激活路由器。
        if (cabled && OsData.hasCard(cards, ExpansionItem.Card.NETWORK)) {
            // Single-element arrays let the walk lambdas record a result, since a lambda can only
            // capture effectively final locals.
            RouterBlock.RouterEntity[] found = {null};
            List<BlockPos> gateways = new ArrayList<>();
            DeviceNet.walk(
                    level, origin,
                    p -> {
                        // The first active router found is kept. The walk goes on anyway so that
                        // it also collects every gateway on the wire.
                        if (found[0] == null) {
                            BlockEntity be = level.getBlockEntity(p);
                            if (be instanceof RouterBlock.RouterEntity r && r.active()) {
                                found[0] = r;
                            }
                        }
                        if (PrivateNetworkBlock.passesInternet(level, p)) gateways.add(p);
                    },
                    p -> {});
            // Each gateway's cable neighbours start a second walk. This reaches routers on the far
            // side of a private network that passes internet.
            for (BlockPos gw : gateways) {
                for (Direction d : Direction.values()) {
                    // break only leaves the direction loop. Once a router is found, each remaining
                    // gateway breaks straight away.
                    if (found[0] != null) break;
                    BlockPos n = gw.relative(d);
                    if (!(level.getBlockState(n).getBlock() instanceof CableBlock)) continue;
                    DeviceNet.walk(
                            level, n,
                            p -> {
                                if (found[0] == null) {
                                    BlockEntity be = level.getBlockEntity(p);
                                    if (be instanceof RouterBlock.RouterEntity r
                                            && r.active()) {
                                        found[0] = r;
                                    }
                                }
                            },
                            p -> {});
                }
            }
            if (found[0] != null) {
                // Example: a tier 2 CPU (0.75) on a wired router gives 750 MB/s.
                best = new NetLink(4, (int) Math.round(WIRED_MBPS * cpu), found[0].getBlockPos(), true, found[0].daysLeft());
            } else {
                // A modem is tried only when no router was reachable. Modems carry no lease, hence
                // daysLeft -1.
                BlockPos[] modem = {null};
                DeviceNet.walk(level, origin, p -> {
                    // The position outlives the callback, so an immutable copy is stored.
                    if (modem[0] == null
                            && level.getBlockState(p).getBlock() instanceof ModemBlock
                            && ModemBlock.sharesInternet(level, p)) modem[0] = p.immutable();
                }, p -> {});
                if (modem[0] != null) {
                    // Example: with a Config MODEM_MBPS of 100 and a tier 2 CPU, the link gets 75
                    // MB/s.
                    best = new NetLink(4, (int) Math.round(Config.MODEM_MBPS.get() * cpu), modem[0], true, -1);
                }
            }
            // Fall back to a backbone route (server side only), capped at the wired channel.
            if (best.signal == 0 && !level.isClientSide) {
                // Backbone is consulted only on the server. The route speed is capped at 1000
                // before CPU scaling and floored at 1. Example: a route of 2000 with a tier 1 CPU
                // gives 625.
                var r = Backbone.route(level, origin);
                if (r != null) {
                    best = new NetLink(4, (int) Math.max(1, Math.round(Math.min(WIRED_MBPS, r.mbps()) * cpu)), r.source(), true, r.daysLeft());
                }
            }
        }

        // 2. WiFi — nearest live ROUTER in range. Strength 1-4 scales speed.
        //    WiFi：范围内最近的活路由器；强度 1-4 缩放速度。
        if (best.signal < 4 && OsData.hasCard(cards, ExpansionItem.Card.WIFI)) {
            RouterBlock.RouterEntity nearest = null;
            double bestDist = Double.MAX_VALUE;
            for (var r : DeviceNet.around(level, origin, 48, RouterBlock.RouterEntity.class)) {
                double d = Math.sqrt(r.getBlockPos().distSqr(origin));
                // Only active routers within 48 blocks of straight-line distance count; the
                // closest one wins.
                if (r.active() && d <= 48 && d < bestDist) {
                    bestDist = d;
                    nearest = r;
                }
            }
            if (nearest != null) {
                // Example: 12 blocks away gives ceil(4 × 0.75) = 3 bars, distance 0 gives 4 bars,
                // and the floor keeps a router at exactly 48 blocks at 1 bar.
                int bars = Math.max(1, Math.min(4, (int) Math.ceil(4 * (1 - bestDist / 48))));
                // Speed steps with the bars. Example: 3 bars with a tier 2 CPU gives 300 × 3/4 ×
                // 0.75 = 168.75, rounded to 169.
                int mbps = (int) Math.max(1, Math.round(WIFI_MBPS * bars / 4.0 * cpu));
                // A wireless source replaces the current best only with more bars, or with equal
                // bars and a higher speed. A 4-bar wired link never reaches here.
                if (bars > best.signal || (bars == best.signal && mbps > best.mbps)) {
                    best = new NetLink(bars, mbps, nearest.getBlockPos(), false, nearest.daysLeft());
                }
            }
        }

        // 3. WiFi — nearest MODEM sharing internet in range; the range is the
        //    Config value. Replaces the result above only when stronger or faster.
        //    WiFi：范围内最近的共享互联网的调制解调器；范围见 Config，更强/更快时才替换。
        if (best.signal < 4 && OsData.hasCard(cards, ExpansionItem.Card.WIFI)) {
            int range = Config.MODEM_WIFI_RANGE.get();
            BlockPos nearest = null;
            double bestDist = Double.MAX_VALUE;
            for (var m : DeviceNet.around(level, origin, range, ModemBlock.ModemBlockEntity.class)) {
                double d = Math.sqrt(m.getBlockPos().distSqr(origin));
                if (d <= range && d < bestDist && ModemBlock.sharesInternet(level, m.getBlockPos())) {
                    bestDist = d;
                    nearest = m.getBlockPos();
                }
            }
            if (nearest != null) {
                // Unlike routers, modem speed scales with the continuous quality, not the bar
                // count. Example: range 32 at 8 blocks gives quality 0.75 and 3 bars; with
                // MODEM_MBPS 100 and a tier 4 CPU that is 75 MB/s.
                double quality = Math.max(0, 1 - bestDist / range);
                int bars = Math.max(1, Math.min(4, (int) Math.ceil(4 * quality)));
                int mbps = (int) Math.max(1, Math.round(Config.MODEM_MBPS.get() * quality * cpu));
                if (bars > best.signal || (bars == best.signal && mbps > best.mbps)) {
                    // Modems carry no lease, so daysLeft is -1.
                    best = new NetLink(bars, mbps, nearest, false, -1);
                }
            }
        }
        return best;
    }

    /**
     * When router is null, the "router" key is left out. Otherwise it is written as an [x, y, z]
     * int array.
     */
    public net.minecraft.nbt.CompoundTag toTag() {
        var t = new net.minecraft.nbt.CompoundTag();
        t.putInt("signal", signal);
        t.putInt("mbps", mbps);
        t.putBoolean("wired", wired);
        t.putLong("days", daysLeft);
        if (router != null)
            t.putIntArray("router", new int[] {router.getX(), router.getY(), router.getZ()});
        return t;
    }
}
