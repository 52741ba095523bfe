package com.ralberen.laptopmod.os;

import com.ralberen.laptopmod.item.ExpansionItem;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A computer's internet link. A wired link (full signal) is preferred; a
 * Wi-Fi link to the nearest active router may replace it only when it is
 * better. Signal runs 1..4, speed is in Mb/s, scaled by the CPU factor;
 * without a CPU the computer is offline.
 */
public record NetLink(int signal, int mbps, @Nullable BlockPos router, boolean wired, long daysLeft) {
    public static final NetLink OFFLINE = new NetLink(0, 0, null, false, 0L);

    /** Top speeds of a wired and a Wi-Fi link at full CPU factor. */
    public static final int WIRED_MBPS = 1000;
    public static final int WIFI_MBPS = 300;

    public boolean online() {
        return signal > 0;
    }

    /** CPU factor: 0 without a CPU, else 0.5 + 0.125 per tier of the best CPU in the two CPU slots. */
    public static double cpuFactor(List<ItemStack> parts) {
        int tier = 0; // 0 = no CPU: offline
        for (int k = 0; k < 2; k++) {
            // Slots 1 and 2 of parts are the CPU slots, so parts needs at least 3 entries.
            if (parts.get(1 + k).getItem() instanceof PartItem p && p.type == PartType.CPU) {
                tier = Math.max(tier, p.tier);
            }
        }
        // Example: tier 2 gives 0.5 + 0.25 = 0.75, so a wired link runs at 750 Mb/s.
        return tier == 0 ? 0.0 : 0.5 + 0.125 * tier;
    }

    /** Best reachable link from {@code origin}, with the CPU factor applied. */
    public static NetLink of(Level level, BlockPos origin, boolean cabled, List<ItemStack> parts, List<ItemStack> cards) {
        double cpu = cpuFactor(parts);
        if (cpu <= 0.0) {
            return OFFLINE; // no CPU: offline
        }
        NetLink best = OFFLINE;

        // Cable: look for an active router on the cable network (network card needed).
        if (cabled && OsData.hasCard(cards, ExpansionItem.Card.NETWORK)) {
            // The one-element array lets the lambdas record the first active router; later routers
            // are ignored.
            com.ralberen.laptopmod.block.RouterBlock.RouterEntity[] found = {null};
            java.util.List<BlockPos> gateways = new java.util.ArrayList<>();
            com.ralberen.laptopmod.block.DeviceNet.walk(level, origin, p -> {
                if (found[0] == null && level.getBlockEntity(p) instanceof
                        com.ralberen.laptopmod.block.RouterBlock.RouterEntity r && r.active()) {
                    found[0] = r;
                }
                if (com.ralberen.laptopmod.block.PrivateNetworkBlock.passesInternet(level, p)) {
                    gateways.add(p);
                }
            }, p -> {});
            // Also search cable networks next to gateways that pass the internet through.
            for (BlockPos gw : gateways) {
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                    if (found[0] != null) {
                        break;
                    }
                    BlockPos n = gw.relative(d);
                    if (level.getBlockState(n).getBlock() instanceof com.ralberen.laptopmod.block.CableBlock) {
                        com.ralberen.laptopmod.block.DeviceNet.walk(level, n, p -> {
                            if (found[0] == null && level.getBlockEntity(p) instanceof
                                    com.ralberen.laptopmod.block.RouterBlock.RouterEntity r && r.active()) {
                                found[0] = r;
                            }
                        }, p -> {});
                    }
                }
            }
            if (found[0] != null) {
                best = new NetLink(4, (int) Math.round(WIRED_MBPS * cpu), found[0].getBlockPos(),
                        true, found[0].daysLeft());
            }
        }

        // Wi-Fi: signal bars from the distance to the nearest active router within 48 blocks.
        if (best.signal < 4 && OsData.hasCard(cards, ExpansionItem.Card.WIFI)) {
            com.ralberen.laptopmod.block.RouterBlock.RouterEntity nearest = null;
            double bestDist = Double.MAX_VALUE;
            for (com.ralberen.laptopmod.block.RouterBlock.RouterEntity r
                    : com.ralberen.laptopmod.block.DeviceNet.around(level, origin,
                    48,
                    com.ralberen.laptopmod.block.RouterBlock.RouterEntity.class)) {
                double d = Math.sqrt(r.getBlockPos().distSqr(origin));
                // The distance check keeps the range a sphere of radius 48 and makes the nearest
                // active router win.
                if (r.active() && d <= 48.0 && d < bestDist) {
                    bestDist = d;
                    nearest = r;
                }
            }
            if (nearest != null) {
                // Bars from distance: 0 gives 4, 12 gives 3, 47 gives ceil(0.08) = 1. At exactly
                // 48 the formula gives 0, and the clamp keeps any router in range at 1 bar or
                // more.
                int bars = Math.max(1, Math.min(4, (int) Math.ceil(4.0 * (1.0 - bestDist / 48.0))));
                // Example: 3 bars with a tier-2 CPU (factor 0.75) gives 300 * 3 / 4 * 0.75 =
                // 168.75, rounded to 169. The floor of 1 means an in-range link never reports 0
                // Mb/s.
                int mbps = (int) Math.max(1, Math.round(WIFI_MBPS * bars / 4.0 * cpu));
                // More bars win, and on equal bars the faster link wins.
                if (bars > best.signal || (bars == best.signal && mbps > best.mbps)) {
                    best = new NetLink(bars, mbps, nearest.getBlockPos(), false, nearest.daysLeft());
                }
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
        if (router != null) {
            // Saved as an x, y, z int array; the key is absent when there is no router.
            t.putIntArray("router", new int[]{router.getX(), router.getY(), router.getZ()});
        }
        return t;
    }
}
