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
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Electrical back-end of the cable network: the line current is the sum of
 * the loads of every power box on the flood, checked against the weakest
 * cable's amp rating. A sustained overload drains a share of the boxes'
 * stored energy every second, smokes a random cable and, if enabled in the
 * config, eventually burns that cable away.
 */
public final class ElectricNet {
    /** Nominal supply voltage. */
    public static final int LINE_VOLTS = 230;
    /**
     * Used instead of LINE_VOLTS when the line has a transformer.
     */
    public static final int HIGH_VOLTS = 400;
    /** Share of the line's watts drained from stored energy per overloaded second. */
    public static final double OVERLOAD_LOSS = 0.1;
    /**
     * Number of consecutive overloaded checks before a cable burns.
     */
    public static final int BURN_SECONDS = 5;

    /** Line report for a node, pre-resolved. */
    public record Stats(
            boolean cabled, int volts, int watts, double amps,
            int ratedAmps, int producing, long stored, long capacity, int boxes) {
        public boolean overloaded() {
            // A rating of 0 means the line is unmetered and never counts as overloaded.
            return ratedAmps > 0 && amps > ratedAmps;
        }

        /** 0..1 of rated capacity (may exceed 1 under overload). */
        public double use() {
            // For example, 2300 W at 230 V is 10 A. On a 16 A rating that gives 0.625.
            return ratedAmps <= 0 ? 0.0 : amps / ratedAmps;
        }
    }

    /**
     * Power boxes sharing this node's line: the node itself, if it is a box,
     * plus every box reached by walking the network from it.
     */
    private static List<PowerBoxBlock.PowerBoxEntity> boxes(Level level, BlockPos pos) {
        List<PowerBoxBlock.PowerBoxEntity> out = new ArrayList<>();
        // The node itself is added first. The contains check stops it being added again if the
        // walk reaches it.
        if (level.getBlockEntity(pos) instanceof PowerBoxBlock.PowerBoxEntity self) out.add(self);
        DeviceNet.walk(level, pos, p -> {
            if (level.getBlockEntity(p) instanceof PowerBoxBlock.PowerBoxEntity b && !out.contains(b)) {
                out.add(b);
            }
        }, p -> {
        });
        return out;
    }

    /**
     * The node's live line report; the watts are summed from the last load
     * of every power box on the flood.
     */
    public static Stats stats(Level level, BlockPos pos) {
        DeviceNet.Line line = DeviceNet.line(level, pos);
        int volts = line.transformer() ? HIGH_VOLTS : LINE_VOLTS;
        int watts = 0, producing = 0;
        long stored = 0, capacity = 0;
        List<PowerBoxBlock.PowerBoxEntity> boxes = boxes(level, pos);
        for (PowerBoxBlock.PowerBoxEntity b : boxes) {
            watts += b.lastLoad;
            // Each box's made value is multiplied by 20, so made = 5 adds 100.
            producing += b.made * 20;
            // Producers' storage is left out of both stored and capacity.
            if (!b.producer()) {
                stored += b.energy.getEnergyStored();
                capacity += b.energy.getMaxEnergyStored();
            }
        }
        return new Stats(line.touches(), volts, watts, watts / (double) volts,
                line.minAmps(), producing, stored, capacity, boxes.size());
    }

    /**
     * Evaluate one (wired) node. Skipped unless {@code pos} is the flood's
     * lowest-positioned box so each network is processed exactly once.
     */
    public static void check(Level level, BlockPos pos, PowerBoxBlock.PowerBoxEntity box) {
        if (!(level instanceof ServerLevel server)) return;
        DeviceNet.Line line = DeviceNet.line(level, pos);
        // An unmetered line returns before overloadSeconds is touched, so the counter keeps its
        // value.
        if (!line.touches() || line.minAmps() <= 0) return; // unmetered
        List<PowerBoxBlock.PowerBoxEntity> boxes = boxes(level, pos);
        for (PowerBoxBlock.PowerBoxEntity b : boxes) {
            // Only the box with the smallest packed position (asLong) goes on. That box's
            // overloadSeconds is the one that counts.
            if (b.getBlockPos().asLong() < pos.asLong()) return; // not the lowest → other drives it
        }
        Stats s = stats(level, pos);
        if (!s.overloaded()) {
            // Resetting here makes overloadSeconds count consecutive overloaded checks only.
            box.overloadSeconds = 0;
            // Near the rated limit a random cable sheds sparks, more often the higher the load.
            if (s.use() >= 0.6) {
                long[] cables = line.cables();
                // The spark chance equals the load share, so at use 0.8 roughly 4 checks in 5
                // spark.
                if (cables.length > 0 && server.random.nextFloat() < s.use()) {
                    BlockPos at = BlockPos.of(cables[server.random.nextInt(cables.length)]);
                    server.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                            at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
                            2, 0.12, 0.12, 0.12, 0.02);
                }
            }
            return;
        }
        box.overloadSeconds++;
        // Each overloaded second drains a share of the line's watts from the
        // boxes' stored energy, box by box until the loss is covered.
        int loss = (int) Math.round(s.watts() * OVERLOAD_LOSS);
        for (PowerBoxBlock.PowerBoxEntity b : boxes) {
            if (loss <= 0) break;
            int take = Math.min(loss, b.energy.getEnergyStored());
            b.energy.drain(take);
            loss -= take;
        }
        long[] cables = line.cables();
        // Without cables there is no smoke, message or burn. The counter and the drain above still
        // apply.
        if (cables.length == 0) return;
        BlockPos smoke = BlockPos.of(cables[server.random.nextInt(cables.length)]);
        server.sendParticles(ParticleTypes.SMOKE, smoke.getX() + 0.5,
                smoke.getY() + 0.6, smoke.getZ() + 0.5, 4, 0.15, 0.1, 0.15, 0.01);
        // The warning is sent only on the first overloaded check, to players within 24 blocks (576
        // squared).
        if (box.overloadSeconds == 1) {
            for (Player p : server.players()) {
                if (p.distanceToSqr(smoke.getX(), smoke.getY(), smoke.getZ()) < 24 * 24) {
                    p.displayClientMessage(Component.translatable(
                            "message.laptopmod.net.overload",
                            String.format(Locale.ROOT, "%.1f", s.amps()),
                            s.ratedAmps()), true);
                }
            }
        }
        // Reaching the limit resets the counter, so another 5 checks are needed before the next
        // burn. With burning disabled the counter just keeps rising.
        if (Config.CABLE_BURN.get() && box.overloadSeconds >= BURN_SECONDS) {
            box.overloadSeconds = 0;
            server.sendParticles(ParticleTypes.LAVA, smoke.getX() + 0.5, smoke.getY() + 0.5,
                    smoke.getZ() + 0.5, 6, 0.1, 0.1, 0.1, 0.01);
            server.playSound(null, smoke, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1f, 1f);
            server.destroyBlock(smoke, false); // no drop — it melted
        }
    }

    private ElectricNet() {
    }
}
