package com.ralberen.laptopmod.electronics;

import com.ralberen.laptopmod.Config;
import com.ralberen.laptopmod.block.DeviceNet;
import com.ralberen.laptopmod.block.PowerBoxBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The power net simulation: the load reported by every power box on a cable line
 * ({@link DeviceNet#line}) is turned into a current, amps = watts ÷ volts, and measured
 * against the smallest rated current on the line's cables.
 *
 * <p>Over capacity, 10% of the power is drained from the boxes as cable heat and a
 * random cable on the line smokes. With the cable burn option enabled, a cable burns
 * away after {@link #BURN_SECONDS} checks of continuous overload.</p>
 *
 * <p>The box with the smallest position on the line runs the check, so exactly one
 * instance acts.</p>
 */
public final class ElectricNet {
    /** The mains voltage. */
    public static final int LINE_VOLTS = 230;
    /** The voltage of a line with a transformer. */
    public static final int HIGH_VOLTS = 400;
    /** Share of the net's power lost as cable heat while over capacity. */
    public static final double OVERLOAD_LOSS = 0.10;
    /** Consecutive overloaded checks before a cable burns. */
    public static final int BURN_SECONDS = 5;

    private ElectricNet() {
    }

    /** One moment's numbers for a line. */
    public record Stats(boolean cabled, int volts, int watts, double amps, int ratedAmps,
                        int producing, long stored, long capacity, int boxes) {
        public boolean overloaded() {
            // A line with no rated cable (0) is never overloaded.
            return ratedAmps > 0 && amps > ratedAmps;
        }

        /** 0..1 (can exceed 1 when overloaded) — 0 with no rated current. */
        public double use() {
            return ratedAmps <= 0 ? 0 : amps / ratedAmps;
        }
    }

    /** Every power box at {@code from} or reachable from it over the line. */
    private static List<PowerBoxBlock.PowerBoxEntity> boxes(Level level, BlockPos from) {
        List<PowerBoxBlock.PowerBoxEntity> out = new ArrayList<>();
        // The box at from is added first; the contains check keeps a box found again by the walk
        // from appearing twice.
        if (level.getBlockEntity(from) instanceof PowerBoxBlock.PowerBoxEntity b) out.add(b);
        DeviceNet.walk(level, from, p -> {
            if (level.getBlockEntity(p) instanceof PowerBoxBlock.PowerBoxEntity b && !out.contains(b)) out.add(b);
        }, p -> {
        });
        return out;
    }

    /** The numbers of the line a position is wired to. */
    public static Stats stats(Level level, BlockPos pos) {
        DeviceNet.Line line = DeviceNet.line(level, pos);
        int volts = line.transformer() ? HIGH_VOLTS : LINE_VOLTS;
        int watts = 0, producing = 0;
        long stored = 0, capacity = 0;
        List<PowerBoxBlock.PowerBoxEntity> boxes = boxes(level, pos);
        for (var b : boxes) {
            watts += b.lastLoad;
            producing += b.made * 20;
            // Producers are left out of the stored energy and capacity.
            if (!b.producer()) {
                stored += b.energy.getEnergyStored();
                capacity += b.energy.getMaxEnergyStored();
            }
        }
        // The cast avoids integer division: 100 W / 230 V = 0.43 A, not 0. With a transformer,
        // 2300 W / 400 V = 5.75 A instead of 10 A.
        return new Stats(line.touches(), volts, watts, (double) watts / volts,
                line.minAmps(), producing, stored, capacity, boxes.size());
    }

    /**
     * The overload check for the line at {@code pos}. Only the line's box with the
     * smallest position runs it.
     */
    public static void check(Level level, BlockPos pos, PowerBoxBlock.PowerBoxEntity box) {
        // Runs on the server only.
        if (!(level instanceof ServerLevel server)) return;
        DeviceNet.Line line = DeviceNet.line(level, pos);
        // Without cables or a rating there is nothing to check; overloadSeconds keeps its value.
        if (!line.touches() || line.minAmps() <= 0) return;
        List<PowerBoxBlock.PowerBoxEntity> boxes = boxes(level, pos);
        // Packed positions order the boxes; any box with a smaller one makes this call return, so
        // one box per line proceeds.
        for (var b : boxes) if (b.getBlockPos().asLong() < pos.asLong()) return; // the lowest box on the line runs the check
        Stats s = stats(level, pos);
        if (!s.overloaded()) {
            // The counter lives on the running box; if another box becomes the lowest, counting
            // starts over there.
            box.overloadSeconds = 0;
            return;
        }
        box.overloadSeconds++;
        // The heat loss drains the boxes one after another.
        int loss = (int) Math.round(s.watts() * OVERLOAD_LOSS);
        for (var b : boxes) {
            if (loss <= 0) break;
            // A box never gives more than it stores, so loss left after the last box is dropped.
            int take = Math.min(loss, b.energy.getEnergyStored());
            b.energy.drain(take);
            loss -= take;
        }
        // Smoke from a random cable on the line.
        long[] cables = line.cables();
        // With no cable positions it returns before the warning and burn, though the counter
        // already grew.
        if (cables.length == 0) return;
        BlockPos smoke = BlockPos.of(cables[server.random.nextInt(cables.length)]);
        server.sendParticles(ParticleTypes.SMOKE, smoke.getX() + 0.5, smoke.getY() + 0.6, smoke.getZ() + 0.5,
                4, 0.15, 0.1, 0.15, 0.01);
        // Warns once per overload, on its first check, players within 24 blocks (squared distance
        // under 576).
        if (box.overloadSeconds == 1) {
            for (Player p : server.players())
                if (p.distanceToSqr(smoke.getX(), smoke.getY(), smoke.getZ()) < 24 * 24)
                    p.displayClientMessage(Component.translatable("message.laptopmod.net.overload",
                            String.format(Locale.ROOT, "%.1f", s.amps()), s.ratedAmps()), true);
        }
        // A lasting overload burns the smoking cable away, if enabled in the config.
        if (Config.CABLE_BURN.get() && box.overloadSeconds >= BURN_SECONDS) {
            // Reset so a continued overload needs another BURN_SECONDS checks to burn the next
            // cable.
            box.overloadSeconds = 0;
            server.sendParticles(ParticleTypes.LAVA, smoke.getX() + 0.5, smoke.getY() + 0.5, smoke.getZ() + 0.5,
                    6, 0.1, 0.1, 0.1, 0.01);
            server.playSound(null, smoke, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 1f);
            // The cable that smoked this check is the one removed; false means it drops nothing.
            server.destroyBlock(smoke, false);
        }
    }
}
