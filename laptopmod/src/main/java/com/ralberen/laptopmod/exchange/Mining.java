package com.ralberen.laptopmod.exchange;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.LaptopBlockEntity;
import com.ralberen.laptopmod.item.ComputerItem;
import com.ralberen.laptopmod.item.PartItem;
import com.ralberen.laptopmod.item.PartType;
import com.ralberen.laptopmod.os.AppCatalog;
import com.ralberen.laptopmod.os.OsData;
import com.ralberen.laptopmod.security.SecurityData;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The mine: computers with mining switched on accrue hash-shares for the
 * shared <b>BLK</b> coin, and each round one "block" is found and the block
 * reward plus the fee pool is paid out pro-rata by hash-share.
 *
 * <p>Shares are accumulated as {@code hashPerSec * ticks / 20}.</p>
 *
 * <p>A round ends once its integrated work reaches {@link #difficulty}, or
 * after four block-spans at the latest. Difficulty retargets toward the
 * configured block time, with each step damped to a quarter of the wanted
 * change.</p>
 *
 * <p>The malware branch is zero-sum: the thief's cut is taken out of the
 * infected computer's own hash.</p>
 */
public final class Mining {
    /** Base BLK reward per block, split pro-rata by hash-share. */
    public static final long REWARD = 2500;
    /** Blocks between reward halvings. */
    public static final long HALVING = 2000;
    /** Hard supply cap: once {@link ExchangeData#minted} reaches this the pot is
     *  fee-only. */
    public static final long MAX_SUPPLY = 10_000_000;
    /** Hashrate and power draw of one ASIC. */
    public static final int ASIC_HASH = 1500;
    public static final int ASIC_WATTS = 200;
    /** Hash contributed per DC unit. */
    public static final int DC_HASH_PER_UNIT = 80;
    /** BLK fee charged per send; it goes to the fee pool. */
    public static final long TX_FEE = 1;
    /** Percent of an infected computer's hash the miner malware diverts. */
    public static final int MALWARE_SHARE = 50;
    /** Starting network hashrate. */
    public static final long START_HASH = 1000;
    /** Minimum hashrate. */
    public static final long MIN_HASH = 10;

    /** Where the work came from, so earnings can be broken down by source. */
    public enum Source {
        PC, ASIC, DC, MALWARE;
        public final String id = name().toLowerCase(Locale.ROOT);
    }

    private Mining() {
    }

    /** BLK reward at this height; zero after twenty halvings. */
    public static long reward(long height) {
        long halvings = height / HALVING;
        // Clamping at twenty halvings keeps the shift small, because a long shifted by 64 or more
        // wraps around and would pay again. Example: height 4500 is two halvings, so 2500 >> 2 =
        // 625.
        return halvings >= 20 ? 0 : REWARD >> (int) halvings;
    }

    /** Blocks until the next halving. */
    public static long toHalving(long height) {
        // Exactly on a halving height this gives a full HALVING, not zero. Example: height 4000
        // gives 2000.
        return HALVING - height % HALVING;
    }

    /** Ticks per block at the configured block time. */
    public static int blockTicks() {
        return Config.BLOCK_SECONDS.get() * 20;
    }

    /** Expected work units to solve one block, by the round clock. */
    public static long difficulty(ExchangeData d) {
        long target = blockTicks() / 20;
        // A stored difficulty of zero or less means none is set yet, so the default is 1000 target
        // seconds. A set value is floored at ten target seconds. Example: with 60-second blocks
        // the default is 60000 and the floor is 600.
        return d.difficulty > 0 ? Math.max(target * 10, d.difficulty) : target * 1000;
    }

    /**
     * Next difficulty from the last round's length: rounds that finished fast
     * harden it, rounds that ran long ease it. The wanted factor is clamped to
     * 0.25..4 and damped to a quarter per step; the result never drops below
     * ten times the target block seconds.
     */
    public static long retarget(long difficulty, long seconds, long targetSeconds) {
        // A fast round (seconds below target) gives a factor above 1 and hardens the difficulty.
        // Flooring seconds at 1 avoids dividing by zero.
        double want = Math.max(0.25, Math.min(4.0, targetSeconds / (double) Math.max(1, seconds)));
        // Example: difficulty 1000 and a 30 s round against a 60 s target wants 2.0, which damps
        // to 1000 * 1.25 = 1250.
        double next = difficulty * (1.0 + (want - 1.0) / 4.0);
        return Math.max(targetSeconds * 10, Math.min(Long.MAX_VALUE / 4, Math.round(next)));
    }

    /** A computer's hashrate from its best CPU and best GPU tier. A computer
     *  without parts hashes nothing. */
    public static long computerHash(java.util.List<net.minecraft.world.item.ItemStack> parts) {
        int cpu = 0, gpu = 0;
        for (var s : parts) {
            if (s.getItem() instanceof PartItem p) {
                if (p.type == PartType.CPU) {
                    cpu = Math.max(cpu, p.tier);
                } else if (p.type == PartType.GPU) {
                    gpu = Math.max(gpu, p.tier);
                }
            }
        }
        // Only the best CPU and best GPU count, and other part types are ignored. Example: CPU
        // tier 2 and GPU tier 3 give 50 + 450 = 500.
        return 25L * cpu + 150L * gpu;
    }

    /** A computer's mining draw: a base load plus the best GPU tier. */
    public static int computerWatts(java.util.List<net.minecraft.world.item.ItemStack> parts) {
        int gpu = 0;
        for (var s : parts) {
            if (s.getItem() instanceof PartItem p && p.type == PartType.GPU) {
                gpu = Math.max(gpu, p.tier);
            }
        }
        // The 30 W base applies even with no GPU. Example: a tier-2 GPU draws 100 W.
        return 30 + 35 * gpu;
    }

    /** Whether mining is switched on and the exchange app is available on
     *  this computer. */
    public static boolean enabled(ItemStack computer, CompoundTag os) {
        return os.getBoolean("mining") && computer.getItem() instanceof ComputerItem c
                && AppCatalog.available(c.kind, os, "exchange");
    }

    /** Watts a mining computer adds to the draw — 0 unless mining is enabled
     *  on it. */
    public static int extraWatts(ItemStack computer, java.util.List<net.minecraft.world.item.ItemStack> parts) {
        return enabled(computer, SecurityData.peek(computer)) ? computerWatts(parts) : 0;
    }

    /** Lodge hash for a player: their name is recorded and the share and
     *  source tallies grow. No-op without a player, hash or ticks. */
    public static void contribute(MinecraftServer server, @Nullable UUID who, String name,
                                  long hashPerSec, int ticks, Source src) {
        if (who == null || hashPerSec <= 0 || ticks <= 0) {
            return;
        }
        ExchangeData d = ExchangeData.get(server);
        d.name(who, name);
        // Multiplying before dividing keeps precision, though the division still truncates.
        // Example: 500 hash/s over 40 ticks gives 1000 shares, while 1 hash/s over 10 ticks gives
        // 0.
        long hs = hashPerSec * (long) ticks / 20;
        d.shares.merge(who, hs, Long::sum);
        // Slots are indexed by Source ordinal, so the enum order defines what each slot means.
        d.sources.computeIfAbsent(who, k -> new long[Source.values().length])[src.ordinal()] += hs;
        d.setDirty();
    }

    /**
     * Lodges a computer's hash for the elapsed ticks, but only while it has a
     * route to the backbone. If miner malware is on the computer, the thief's
     * cut comes out of the computer's hash and the rest goes to the owner when
     * mining is enabled.
     */
    public static void computerTick(ServerLevel level, LaptopBlockEntity be, int ticks) {
        CompoundTag os = SecurityData.peek(be.getComputer());
        boolean own = enabled(be.getComputer(), os);
        UUID thief = null;
        // If several miner infections exist, the last one with a parseable "from" wins. A
        // malformed uuid is skipped and leaves any earlier thief in place.
        for (var m : SecurityData.malware(os)) {
            if (!m.getString("kind").equals(SecurityData.Malware.MINER.id)) {
                continue;
            }
            try {
                thief = UUID.fromString(m.getString("from"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!own && thief == null) {
            return;
        }
        // The route is checked only after the cheap checks, and no hash is lodged at all without
        // it.
        if (com.ralberen.laptopmod.netinfra.Backbone.route(level, be.getBlockPos()) == null) {
            return;
        }
        long hash = computerHash(be.parts());
        UUID owner = OsData.owner(os);
        MinecraftServer server = level.getServer();
        if (thief != null) {
            // The thief is credited even when the owner has not enabled mining. Example: hash 501
            // gives 250 stolen and leaves 251.
            long stolen = hash * MALWARE_SHARE / 100;
            ExchangeData d = ExchangeData.get(server);
            contribute(server, thief, d.nameOf(thief), stolen, ticks, Source.MALWARE);
            hash -= stolen;
        }
        if (own) {
            // A null owner makes contribute a no-op.
            contribute(server, owner, OsData.ownerName(os), hash, ticks, Source.PC);
        }
    }

    // ---- the pool clock -----------------------------------------------------

    /** Close the stale round and, when one is due, solve a block. */
    static void tick(MinecraftServer server, ExchangeData d, long now) {
        // Long.MIN_VALUE marks an unstarted round. A clock that went backwards restarts the round
        // without paying anything.
        if (d.roundStart == ExchangeData.NOT_STARTED || now < d.roundStart) {
            d.roundStart = now;
            return;
        }
        long total = d.roundWork();
        long elapsed = now - d.roundStart;
        // The round ends when the work reaches the difficulty or four block
        // spans have passed; an empty round is also closed after one span.
        boolean done = total >= difficulty(d) || elapsed >= 4 * blockTicks();
        if (!done && !(total == 0 && elapsed >= blockTicks())) {
            return;
        }
        // Flooring at one second keeps the per-second rates from dividing by zero on very short
        // rounds.
        long seconds = Math.max(1, elapsed / 20);
        d.lastRates.clear();
        d.lastSources.clear();
        for (var e : d.shares.entrySet()) {
            // Example: 30000 shares over a 60 s round give a rate of 500.
            d.lastRates.put(e.getKey(), e.getValue() / seconds);
            long[] src = d.sources.getOrDefault(e.getKey(), new long[Source.values().length]).clone();
            for (int i = 0; i < src.length; i++) {
                src[i] /= seconds;
            }
            d.lastSources.put(e.getKey(), src);
        }
        d.lastNetRate = total / seconds;
        // An empty round finds no block, so height, supply and difficulty stay as they are.
        if (total > 0) {
            found(d, now, total);
            // The retarget starts from the effective difficulty, including its default and floor,
            // not the raw stored field.
            d.difficulty = retarget(difficulty(d), seconds, blockTicks() / 20);
        }
        d.shares.clear();
        d.sources.clear();
        d.roundStart = now;
        d.setDirty();
    }

    /** Runs the pool clock once at the current game time. */
    public static void checkNow(MinecraftServer server) {
        // The overworld game time is the single clock for every round.
        tick(server, ExchangeData.get(server), server.overworld().getGameTime());
    }

    /** New block: pro-rata split of reward plus fees, recorded in the block
     *  list, with a headline on every halving. */
    private static void found(ExchangeData d, long now, long total) {
        // The new coin is capped by the remaining supply.
        long minted = Math.min(reward(d.height), MAX_SUPPLY - d.minted);
        // Once the cap is hit, minted is 0 and the pot is fees only.
        long pot = minted + d.feePool;
        UUID top = null;
        long topAmt = 0;
        long paid = 0;
        for (var e : d.shares.entrySet()) {
            // Truncation means the sum paid never exceeds the pot. A share worth less than one
            // coin is paid nothing and does not count as the top earner.
            long amt = (long) ((double) pot * e.getValue() / total);
            if (amt <= 0) {
                continue;
            }
            ExchangeData.Holding h = d.holding(e.getKey(), "BLK");
            h.qty += amt;
            d.mined.merge(e.getKey(), amt, Long::sum);
            paid += amt;
            if (amt > topAmt) {
                topAmt = amt;
                top = e.getKey();
            }
        }
        // The height advances only after reward() has read the pre-block height.
        d.height++;
        // What was paid up to the reward counts against the supply; anything
        // beyond it is taken from the fee pool.
        d.minted += Math.min(minted, paid);
        d.feePool = Math.max(0, d.feePool - Math.max(0, paid - minted));
        CompoundTag b = new CompoundTag();
        b.putLong("h", d.height);
        b.putLong("t", now);
        b.putLong("r", paid);
        b.putLong("n", d.lastNetRate);
        // This counts every share holder, including those paid nothing.
        b.putInt("m", d.shares.size());
        b.putString("top", top == null ? "" : d.nameOf(top));
        b.putLong("tp", topAmt);
        d.blocks.add(0, b);
        // Only the newest 12 blocks are kept, newest first.
        while (d.blocks.size() > ExchangeData.BLOCKS) {
            d.blocks.remove(d.blocks.size() - 1);
        }
        // This is checked after the increment, so the headline comes with the block that reaches
        // height 2000, 4000 and so on.
        if (d.height % HALVING == 0) {
            News.add(d, now, "halving", "os.laptopmod.exchange.coin", "BLK", 0);
        }
    }

    /** Debug: backdate the round start so a block is resolved immediately. */
    public static void findBlockNow(MinecraftServer server) {
        ExchangeData d = ExchangeData.get(server);
        long now = server.overworld().getGameTime();
        // Backdate to force the time fallback, but keep the difficulty as it
        // was, since the elapsed time here is hypothetical.
        d.roundStart = now - 4L * blockTicks();
        long kept = d.difficulty;
        tick(server, d, now);
        d.difficulty = kept;
    }

    // ---- addresses & sending ------------------------------------------------

    /** The mine address is derived from the player's own uuid. */
    public static String address(UUID player) {
        // The address is the low 48 bits of the uuid's high half as 12 hex digits. If two ids
        // share it, resolve returns whichever it meets first.
        return String.format(Locale.ROOT, "blk1%012x",
                player.getMostSignificantBits() & 0xFFFFFFFFFFFFL);
    }

    /** Known miner addresses and names first, then online player names. */
    @Nullable
    public static UUID resolve(ExchangeData d, MinecraftServer server, String to) {
        String t = to.trim();
        for (UUID id : new ArrayList<>(d.names().keySet())) {
            if (address(id).equalsIgnoreCase(t) || d.nameOf(id).equalsIgnoreCase(t)) {
                return id;
            }
        }
        ServerPlayer online = server.getPlayerList().getPlayerByName(t);
        if (online != null) {
            return online.getUUID();
        }
        return null;
    }

    /** Send coin. The fee is not burnt: it joins the fee pool and is paid out
     *  with the next block. */
    @Nullable
    public static String send(ExchangeData d, UUID from, UUID to, String toName, long units) {
        if (units <= 0) {
            return "bad_qty";
        }
        if (from.equals(to)) {
            return "self";
        }
        // The sender must cover the fee too. Example: sending 10 needs 11 available.
        if (d.available(from, "BLK") < units + TX_FEE) {
            return "not_enough_coin";
        }
        ExchangeData.Holding a = d.holding(from, "BLK");
        // The cost basis leaves in proportion to the coins debited, fee included. The recipient
        // gains quantity but no cost.
        long cost = a.qty <= 0 ? 0 : Market.mulDiv(a.cost, units + TX_FEE, a.qty);
        a.qty -= units + TX_FEE;
        a.cost -= cost;
        ExchangeData.Holding b = d.holding(to, "BLK");
        b.qty += units;
        d.name(to, toName);
        d.feePool += TX_FEE;
        d.setDirty();
        // Null means success, and any other value is an error key.
        return null;
    }
}
