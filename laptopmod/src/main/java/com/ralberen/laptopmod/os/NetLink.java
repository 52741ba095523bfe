/*
 * Works out a computer's network connection as an immutable record of signal bars, speed, source
 * position, wired flag and days left. `of` scales every speed by the CPU factor from part slots 1
 * and 2. It tries Ethernet first: an active router found along the cable network, including
 * through private-network gateways, then an internet-sharing modem, then, on the server only, a
 * backbone route. Wi-Fi from the nearest active router within 48 blocks and then from the nearest
 * sharing modem in configured range replace that result only with more bars, or equal bars and
 * more Mbps. `wifiReach` answers just the coverage question, and `toTag` writes a link into NBT.
 */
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

/** 连接结果：信号格数、速率、来源位置、是否有线以及剩余天数。 */
public record NetLink(int signal, int mbps, @Nullable BlockPos router, boolean wired, long daysLeft) {

    /** 离线状态。 */
    public static final NetLink OFFLINE = new NetLink(0, 0, null, false, 0);

    /**
     * 基础速率：无线提供 300 Mbps，而以太网提供 1000 Mbps。
     */
    public static final int WIRED_MBPS = 1000;
    public static final int WIFI_MBPS = 300;

    /** 连接状态。 */
    public boolean online() {
        // `of` never builds a link with zero bars except OFFLINE itself, so this is false only for
        // an offline result.
        return signal > 0;
    }

    /**
     * 向 1…4 条信号栏的转换。
     * 质量为 0 时仍返回 1 格。
     */
    public static int bars(double quality) {
        // Examples: quality 0.3 gives ceil(1.2) = 2 bars, and 0.76 gives ceil(3.04) = 4. Values
        // above 1 clamp to 4, and zero or negative values clamp to 1.
        return Math.max(1, Math.min(4, (int) Math.ceil(4.0 * quality)));
    }

    /** CPU 层级影响所有吞吐量：没有 CPU 时为 0。 */
    public static double cpuFactor(List<ItemStack> parts) {
        // Only slots 1 and 2 of the parts list are read, so the list must hold at least three
        // stacks. The highest CPU tier among them wins.
        int tier = 0;
        for (int k = 0; k < 2; k++)
            if (parts.get(1 + k).getItem() instanceof PartItem p && p.type == PartType.CPU)
                tier = Math.max(tier, p.tier);
        // The factor grows linearly with tier: tier 1 gives 0.625, tier 2 gives 0.75, and tier 4
        // gives 1.0.
        return tier == 0 ? 0 : 0.5 + 0.125 * tier;
    }

    /**
     * 是否处于 Wi-Fi 覆盖内：48 格内的活动路由器，或配置范围内共享互联网的调制解调器。
     */
    public static boolean wifiReach(Level level, BlockPos origin) {
        // The candidates from `around` are re-checked with a squared-distance test, which keeps
        // coverage a true 48-block sphere without a square root.
        for (var r : DeviceNet.around(level, origin, 48, RouterBlock.RouterEntity.class))
            if (r.active() && r.getBlockPos().distSqr(origin) <= 48 * 48) return true;
        int range = Config.MODEM_WIFI_RANGE.get();
        for (var m : DeviceNet.around(level, origin, range, ModemBlock.ModemBlockEntity.class))
            if (m.getBlockPos().distSqr(origin) <= (double) range * range
                    && ModemBlock.sharesInternet(level, m.getBlockPos())) return true;
        return false;
    }

    public static NetLink of(Level level, BlockPos origin, boolean cabled,
                             List<ItemStack> parts, List<ItemStack> cards) {
        double cpu = cpuFactor(parts);
        // Without a CPU the result is offline even if cables and cards are present.
        if (cpu <= 0) return OFFLINE; // 以太网和无线网一样，都由堆栈处理
        NetLink best = OFFLINE;

        // 以太网：共享路由器合同以及网关上的电缆
        if (cabled && OsData.hasCard(cards, ExpansionItem.Card.NETWORK)) {
            // A one-element array lets the walk's lambdas record the router, because captured
            // locals must be effectively final.
            var found = new RouterBlock.RouterEntity[]{null};
            List<BlockPos> gateways = new ArrayList<>();
            // One walk both keeps the first active router it meets and collects every node that
            // passes internet through, for the second search below.
            DeviceNet.walk(level, origin, p -> {
                if (found[0] == null && level.getBlockEntity(p) instanceof RouterBlock.RouterEntity r && r.active())
                    found[0] = r;
                if (PrivateNetworkBlock.passesInternet(level, p)) gateways.add(p);
            }, p -> {});
            // 能透传互联网的私网节点：沿其相邻的电缆继续寻找路由器。
            for (BlockPos gw : gateways)
                for (Direction d : Direction.values()) {
                    // This break leaves only the direction loop, but once a router is known every
                    // later gateway also breaks at its first direction.
                    if (found[0] != null) break;
                    BlockPos n = gw.relative(d);
                    // Only a cable next to the gateway starts a further walk.
                    if (!(level.getBlockState(n).getBlock() instanceof CableBlock)) continue;
                    DeviceNet.walk(level, n, p -> {
                        if (found[0] == null && level.getBlockEntity(p) instanceof RouterBlock.RouterEntity r && r.active())
                            found[0] = r;
                    }, p -> {});
                }
            if (found[0] != null) {
                // 路由器：有线满速，剩余天数取自路由器。
                best = new NetLink(4, (int) Math.round(WIRED_MBPS * cpu),
                        found[0].getBlockPos(), true, found[0].daysLeft());
            } else {
                // The modem fallback runs only when no router was found. Its link carries daysLeft
                // -1, which networkInfo reads as the "modem" source.
                BlockPos[] modem = {null};
                DeviceNet.walk(level, origin, p -> {
                    if (modem[0] == null && level.getBlockState(p).getBlock() instanceof ModemBlock
                            && ModemBlock.sharesInternet(level, p))
                        modem[0] = p.immutable();
                }, p -> {});
                if (modem[0] != null)
                    best = new NetLink(4, (int) Math.round(Config.MODEM_MBPS.get() * cpu), modem[0], true, -1);
            }
            // 没有本地来源时，仅在服务端回退到骨干网路由。
            if (best.signal == 0 && !level.isClientSide) {
                Backbone.Route route = Backbone.route(level, origin);
                if (route != null)
                    best = new NetLink(4, (int) Math.max(1, Math.round(Math.min(WIRED_MBPS, route.mbps()) * cpu)),
                            route.source(), true, route.daysLeft());
            }
        }

        // WiFi — 路由信号优于调制解调器信号
        if (best.signal < 4 && OsData.hasCard(cards, ExpansionItem.Card.WIFI)) {
            RouterBlock.RouterEntity nearest = null;
            double bestDist = Double.MAX_VALUE;
            for (var r : DeviceNet.around(level, origin, 48, RouterBlock.RouterEntity.class)) {
                // The real distance is needed because bar quality falls linearly with it.
                double d = Math.sqrt(r.getBlockPos().distSqr(origin));
                if (r.active() && d <= 48 && d < bestDist) {
                    bestDist = d;
                    nearest = r;
                }
            }
            if (nearest != null) {
                // Example: a router 12 blocks away gives quality 0.75 and 3 bars. With CPU factor
                // 1.0 the speed is 300 × 3/4 = 225 Mbps.
                int bars = bars(1 - bestDist / 48);
                int mbps = (int) Math.max(1, Math.round(WIFI_MBPS * bars / 4.0 * cpu));
                // A candidate replaces the current best only with strictly more bars, or with the
                // same bars and higher speed.
                if (bars > best.signal || (bars == best.signal && mbps > best.mbps))
                    best = new NetLink(bars, mbps, nearest.getBlockPos(), false, nearest.daysLeft());
            }
        }
        // Modem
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
                double quality = Math.max(0, 1 - bestDist / range);
                int bars = bars(quality);
                // Unlike router Wi-Fi, the speed uses the continuous quality rather than the bars.
                // A modem 10 blocks away in a 20-block range gives quality 0.5, 2 bars, and half
                // the configured modem speed times the CPU factor.
                int mbps = (int) Math.max(1, Math.round(Config.MODEM_MBPS.get() * quality * cpu));
                if (bars > best.signal || (bars == best.signal && mbps > best.mbps))
                    best = new NetLink(bars, mbps, nearest, false, -1);
            }
        }
        return best;
    }

    public CompoundTag toTag() {
        CompoundTag t = new CompoundTag();
        t.putInt("signal", signal);
        t.putInt("mbps", mbps);
        t.putBoolean("wired", wired);
        t.putLong("days", daysLeft);
        // The source is omitted when absent and otherwise stored as an x, y, z int array.
        if (router != null)
            t.putIntArray("router", new int[]{router.getX(), router.getY(), router.getZ()});
        return t;
    }
}
