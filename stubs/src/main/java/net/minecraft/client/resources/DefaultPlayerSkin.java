// Stand-in for Minecraft's DefaultPlayerSkin (net.minecraft.client.resources): the built-in skin picked from a player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        // Slim and wide alternate here; the game lists all slim skins first, so picks differ.
        int i = Math.floorMod(id.hashCode(), NAMES.length * 2);
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/"
                + (i % 2 == 0 ? "slim/" : "wide/") + NAMES[i / 2] + ".png"),
                i % 2 == 0 ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE);
    }
}
