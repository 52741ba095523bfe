// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client's view of the integrated world (shares the server level's storage).
package net.minecraft.client.multiplayer;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** Host side: a client level over the same blocks, block entities and time as the given server level. */
    public ClientLevel(Level serverLevel) {
        super(serverLevel, true);
    }

    /** The integrated server's recipes (the client receives the same set). */
    @Override
    public RecipeManager getRecipeManager() {
        return host.Host.server().getRecipeManager();
    }
}
