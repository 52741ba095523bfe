// Stand-in for Minecraft's LevelAccessor (net.minecraft.world.level): a level that can be changed: blocks,
// scheduled ticks, sounds, particles and game events.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.ticks.LevelTicks;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean moved);

    boolean destroyBlock(BlockPos pos, boolean drop);

    LevelTicks<Block> getBlockTicks();

    long getGameTime();

    /**
     * Schedules with only the position, the block and the due time (game time plus delay), unlike
     * Minecraft, which also gives each scheduled tick a priority and a sub-tick order.
     */
    default void scheduleTick(BlockPos pos, Block block, int delay) { getBlockTicks().schedule(pos, block, getGameTime() + delay); }

    @Nullable
    MinecraftServer getServer();

    RandomSource getRandom();

    void blockUpdated(BlockPos pos, Block block);

    void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context);

    default void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, pos, GameEvent.Context.of(entity));
    }
}
