// Stand-in launcher part (not a Minecraft class): static access to the running integrated server, its player and the client.
package host;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Host {
    static MinecraftServer server;
    static ServerPlayer player;
    static Minecraft minecraft;
    static ResourceManager resources;

    private Host() {}

    public static MinecraftServer server() { return server; }

    /** The overworld. */
    public static ServerLevel level() { return server == null ? null : server.overworld(); }

    /** The one (server side) player. */
    public static ServerPlayer player() { return player; }

    public static Minecraft minecraft() { return minecraft; }

    public static ResourceManager resources() { return resources; }
}
