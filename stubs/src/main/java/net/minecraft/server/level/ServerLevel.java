// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level): the server's level: it ticks (time, scheduled
// block ticks, entities, block entities) and holds the SavedData storage.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public ServerLevelData getLevelData() { return levelData(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    /** A player enters this level (joins its entities). */
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public void setDayTime(long time) { levelData().setDayTime(time); }

    /**
     * Host side: this level's part of a server stop and start: its blocks, block entities and saved data written to
     * tags and dropped, the blocks and block entities loaded back; saved data loads back from its tag when next asked for.
     */
    public void saveAndReload() {
        CompoundTag chunks = saveBlocks();
        dataStorage.saveAndReload();
        loadBlocks(chunks);
    }

    /** Particles are shown to no one; returns how many players they were sent to. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** One level tick: LevelTickEvent.Pre, time, scheduled block ticks, entities, block entities, LevelTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre());
        tickTime();
        runBlockTicks();
        tickEntities();
        tickBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post());
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
