package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.netinfra.Backbone;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.security.SecurityData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Proof-of-work for the BLK coin: the halving schedule, PC hashrate and power draw, the block
 *  rounds, {@code blk1} addresses and transfers. */
public final class Mining {
    private Mining() {}

    /** Opening block reward, halving every {@code HALVING} blocks. */
    public static final long REWARD = 2_500L;
    public static final long HALVING = 2_000L;
    /** Hard cap on the total coin ever minted. */
    public static final long MAX_SUPPLY = 10_000_000L;
    /** H/s an ASIC delivers, and what it draws at the wall. */
    public static final int ASIC_HASH = 1_500;
    public static final int ASIC_WATTS = 200;
    /** H/s per unit of distributed computing. */
    public static final int DC_HASH_PER_UNIT = 80;
    /** Flat fee per transfer, taken from the sender and added to the pool that pays the next block. */
    public static final long TX_FEE = 1L;
    /** Percentage of a machine's hashrate that a coin-miner infection siphons to its operator. */
    public static final int MALWARE_SHARE = 50;

    /** Where a share of the hashrate came from; every round records the breakdown per contributor. */
    public enum Source {
        PC, ASIC, DC, MALWARE;
        public final String id = name().toLowerCase(Locale.ROOT);
    }

    /** Reward the block found at {@code height} pays. */
    public static long reward(long height) {
        long halvings = height / HALVING;
        // Past 20 halvings the reward is fixed at zero, which keeps the shift amount small. The
        // shift alone already reaches zero after 12 halvings. For example, height 4500 is 2
        // halvings and pays 2500 >> 2 = 625.
        return halvings >= 20 ? 0 : REWARD >> (int) halvings;
    }

    /** Blocks until the next halving. */
    public static long toHalving(long height) {
        // This is never zero. On an exact multiple it returns the full 2000, so height 0 reports
        // 2000 and height 1999 reports 1.
        return HALVING - (height % HALVING);
    }

    public static int blockTicks() {
        // Minecraft runs 20 ticks per second.
        return Config.BLOCK_SECONDS.get() * 20;
    }

    // --- computer hashrate ---

    /** H/s a PC adds from its best CPU and best GPU; the GPU counts far more than the CPU. */
    public static long computerHash(List<ItemStack> parts) {
        int cpu = 0;
        int gpu = 0;
        for (ItemStack s : parts) {
            if (s.getItem() instanceof PartItem pi) {
                if (pi.type == PartType.CPU) cpu = Math.max(cpu, pi.tier);
                else if (pi.type == PartType.GPU) gpu = Math.max(gpu, pi.tier);
            }
        }
        // Only the highest-tier CPU and GPU count, and extra cards add nothing. CPU tier 3 with
        // GPU tier 2 gives 75 + 300 = 375 H/s, and a box with neither gives 0.
        return 25L * cpu + 150L * gpu;
    }

    /** What running the miner costs at the wall: a base draw plus a share per GPU tier. */
    public static int computerWatts(List<ItemStack> parts) {
        int gpu = 0;
        for (ItemStack s : parts) {
            if (s.getItem() instanceof PartItem pi && pi.type == PartType.GPU) gpu = Math.max(gpu, pi.tier);
        }
        return 30 + 35 * gpu;
    }

    /** Mining counts only when switched on and the exchange app is available for this computer kind. */
    public static boolean enabled(ItemStack computer, CompoundTag os) {
        return os.getBoolean("mining")
                && computer.getItem() instanceof ComputerItem c
                && AppCatalog.available(c.kind, os, "exchange");
    }

    /** The wall-draw extra for a box: zero when it isn't really mining. */
    public static int extraWatts(ItemStack computer, List<ItemStack> parts) {
        return enabled(computer, SecurityData.peek(computer)) ? computerWatts(parts) : 0;
    }

    // --- the round ---

    /** Credit {@code who} with the shares {@code hashPerSec} earns over {@code ticks}, tagged by source. */
    public static void contribute(MinecraftServer server, @Nullable UUID who, String name,
            long hashPerSec, int ticks, Source src) {
        if (who == null || hashPerSec <= 0 || ticks <= 0) return;
        ExchangeData d = ExchangeData.get(server);
        d.name(who, name);
        // Shares are hashes over the elapsed time, so 375 H/s over 40 ticks is 750. A rate too
        // small for the interval floors to 0 but still records the contributor.
        long hs = hashPerSec * ticks / 20L;
        d.shares.merge(who, hs, Long::sum);
        d.sources.computeIfAbsent(who, k -> new long[Source.values().length])[src.ordinal()] += hs;
        d.setDirty();
    }

    /** A PC's contribution: its owner's share when mining is enabled, and a MALWARE siphon for the
     *  operator of a coin-miner infection. Nothing is credited without a backbone route. */
    public static void computerTick(ServerLevel level, LaptopBlockEntity be, int ticks) {
        CompoundTag os = SecurityData.peek(be.getComputer());
        boolean own = Mining.enabled(be.getComputer(), os);
        UUID thief = null;
        for (CompoundTag m : SecurityData.malware(os)) {
            if (!m.getString("kind").equals(SecurityData.Malware.MINER.id)) continue;
            // A malformed operator id is skipped. When several miner infections are present, the
            // last parseable one wins.
            try { thief = UUID.fromString(m.getString("from")); } catch (IllegalArgumentException ignored) {}
        }
        // Without a backbone route nobody is credited, neither the owner nor the operator.
        if ((!own && thief == null)
                || Backbone.route(level, be.getBlockPos()) == null) return;
        long hash = Mining.computerHash(be.parts());
        UUID owner = OsData.owner(os);
        MinecraftServer server = level.getServer();
        if (thief != null) {
            // Integer division rounds the siphon down, so the owner keeps the odd unit: 375 H/s
            // splits into 187 stolen and 188 kept.
            long stolen = hash * Mining.MALWARE_SHARE / 100L;
            ExchangeData d = ExchangeData.get(server);
            contribute(server, thief, d.nameOf(thief), stolen, ticks, Source.MALWARE);
            hash -= stolen;
        }
        // A null owner is dropped inside contribute.
        if (own) contribute(server, owner, OsData.ownerName(os), hash, ticks, Source.PC);
    }

    /** Close the round when it's been open long enough: pay every contributor in proportion to the
     *  shares they submitted, record the block, start the next one. Does nothing if called early. */
    static void tick(MinecraftServer server, ExchangeData d, long now) {
        // On the first call, or when the clock is behind the recorded start, this only opens the
        // round and pays nothing.
        if (d.roundStart == Long.MIN_VALUE || now < d.roundStart) {
            d.roundStart = now;
            return;
        }
        if (now - d.roundStart < blockTicks()) return;
        // The one-second floor prevents division by zero when the configured block interval is
        // under a second.
        long seconds = Math.max(1, (now - d.roundStart) / 20);
        long total = 0;
        for (long s : d.shares.values()) total += s;
        // Snapshot this round's per-contributor rates and source breakdown.
        d.lastRates.clear();
        d.lastSources.clear();
        for (Map.Entry<UUID, Long> e : d.shares.entrySet()) {
            d.lastRates.put(e.getKey(), e.getValue() / seconds);
            // The array is cloned so the per-second division leaves the live breakdown untouched.
            // Contributors without a breakdown get zeros.
            long[] src = d.sources.getOrDefault(e.getKey(), new long[Source.values().length]).clone();
            for (int i = 0; i < src.length; i++) src[i] /= seconds;
            d.lastSources.put(e.getKey(), src);
        }
        d.lastNetRate = total / seconds;
        // A round with no shares finds no block, so the height stays the same and the fee pool
        // carries over.
        if (total > 0) found(d, now, total);
        // This must come after found(), which reads this round's shares.
        d.shares.clear();
        d.sources.clear();
        d.roundStart = now;
        d.setDirty();
    }

    /** Close the current round immediately. */
    public static void findBlockNow(MinecraftServer server) {
        ExchangeData d = ExchangeData.get(server);
        long now = server.overworld().getGameTime();
        // Backdating the start by exactly one interval passes the elapsed check and makes the
        // rates cover blockTicks() worth of seconds.
        d.roundStart = now - blockTicks();
        tick(server, d, now);
    }

    private static void found(ExchangeData d, long now, long total) {
        // Minting never goes past MAX_SUPPLY; once the cap is reached only fees are paid.
        long minted = Math.min(reward(d.height), MAX_SUPPLY - d.minted);
        long pot = minted + d.feePool;
        UUID top = null;
        long topAmt = 0;
        long paid = 0;
        for (Map.Entry<UUID, Long> e : d.shares.entrySet()) {
            // Each cut is pro rata and floored: a pot of 2503 split over shares 3:1 pays 1877 and
            // 625.
            long amt = (long) ((double) pot * e.getValue() / total);
            // A contributor whose cut floors to zero gets nothing, not even a holding.
            if (amt <= 0) continue;
            ExchangeData.Holding h = d.holding(e.getKey(), "BLK");
            h.qty += amt;
            d.mined.merge(e.getKey(), amt, Long::sum);
            paid += amt;
            // The comparison is strictly greater, so on a tie the earlier entry in map order stays
            // on top.
            if (amt > topAmt) { topAmt = amt; top = e.getKey(); }
        }
        d.height += 1;
        // Minted counts only what was actually paid out; rounding dust stays unminted.
        d.minted += Math.min(minted, paid);
        // Fees fund only the payout beyond the minted reward. In the 2503 example, paying 2502
        // takes 2 from the fee pool and leaves 1 in it.
        d.feePool = Math.max(0, d.feePool - Math.max(0, paid - minted));
        CompoundTag b = new CompoundTag();
        b.putLong("h", d.height);
        b.putLong("t", now);
        b.putLong("r", paid);
        b.putLong("n", d.lastNetRate);
        // This counts every contributor, including those paid nothing.
        b.putInt("m", d.shares.size());
        b.putString("top", top == null ? "" : d.nameOf(top));
        b.putLong("tp", topAmt);
        // Blocks are stored newest first, and only the 12 latest are kept.
        d.blocks.add(0, b);
        while (d.blocks.size() > 12) d.blocks.remove(d.blocks.size() - 1);
        // Each halving is posted to the news ticker.
        if (d.height % HALVING == 0) News.add(d, now, "halving", "os.laptopmod.exchange.coin", "BLK", 0);
    }

    // --- addresses ---

    /** A player's {@code blk1} wallet address, derived from their UUID: stable and computable by anyone. */
    public static String address(UUID player) {
        // Only the low 48 bits of the UUID's most significant half are used, printed as 12
        // zero-padded lowercase hex digits after blk1.
        return String.format(Locale.ROOT, "blk1%012x",
                player.getMostSignificantBits() & 0xFFFFFFFFFFFFL);
    }

    /** Resolve what a transfer field was typed as: a {@code blk1} address, a known miner's name, or
     *  (failing both) a player online right now. */
    @Nullable
    public static UUID resolve(ExchangeData d, MinecraftServer server, String to) {
        String t = to.trim();
        // Matching is case-insensitive against address or name, and the first id in map order
        // wins. Online players are tried only when no known miner matches.
        for (UUID id : new ArrayList<>(d.names().keySet())) {
            if (address(id).equalsIgnoreCase(t) || d.nameOf(id).equalsIgnoreCase(t)) return id;
        }
        ServerPlayer online = server.getPlayerList().getPlayerByName(t);
        return online == null ? null : online.getUUID();
    }

    /** Move {@code units} BLK from one holder to another for a flat fee. @return an error key, or
     *  null. The fee is added to the pool that pays the next block. */
    @Nullable
    public static String send(ExchangeData d, UUID from, UUID to, String toName, long units) {
        if (units <= 0) return "bad_qty";
        if (from.equals(to)) return "self";
        // The sender must cover the fee too, so sending 10 needs 11 available.
        if (d.available(from, "BLK") < units + TX_FEE) return "not_enough_coin";
        ExchangeData.Holding a = d.holding(from, "BLK");
        // Cost basis leaves in proportion to the units removed. With qty 100 at cost 500, sending
        // 10 plus the fee removes 55. The recipient's cost basis is not raised.
        long cost = a.qty <= 0 ? 0 : a.cost * (units + TX_FEE) / a.qty;
        a.qty -= units + TX_FEE;
        a.cost -= cost;
        ExchangeData.Holding b = d.holding(to, "BLK");
        b.qty += units;
        d.name(to, toName);
        d.feePool += TX_FEE;
        d.setDirty();
        return null;
    }
}
