// Stand-in for Minecraft's AbstractClientPlayer (net.minecraft.client.player): a player as seen by the client, with its skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile, Inventory shared) {
        super(level, profile, shared);
    }
}
