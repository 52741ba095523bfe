// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): the integrated server with one overworld,
// the player list and recipes; tickServer() runs one server tick.
package net.minecraft.server;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands = new Commands();
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private int tickCount;

    public MinecraftServer() {
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.playerList = new PlayerList(this);
        this.profileCache = new GameProfileCache(this);
    }

    public ServerLevel overworld() { return overworld; }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return dimension == Level.OVERWORLD ? overworld : null; }

    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public PlayerList getPlayerList() { return playerList; }
    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public Commands getCommands() { return commands; }
    public GameProfileCache getProfileCache() { return profileCache; }

    /** Host side: a stop and start of the server: every level saved to tags and loaded back (players stay). */
    public void saveAndReload() {
        for (ServerLevel level : getAllLevels()) level.saveAndReload();
    }

    /** One server tick: ServerTickEvent.Pre, each level's tick, ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : getAllLevels()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
