// Stand-in for Minecraft's GameProfileCache (net.minecraft.server.players): profiles of players who have joined, by name.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    public GameProfileCache(MinecraftServer server) {
    }

    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    /**
     * An unknown name gives an empty result here, unlike Minecraft, which may look the name up
     * through its profile repository.
     */
    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
