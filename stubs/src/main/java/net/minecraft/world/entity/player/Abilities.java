// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player): creative-mode and build flags of a player.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
    public boolean mayBuild = true;
}
