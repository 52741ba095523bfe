// Stand-in for Minecraft's GameType (net.minecraft.world.level): survival, creative, adventure or spectator.
package net.minecraft.world.level;

import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    SURVIVAL("survival"), CREATIVE("creative"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    @Override public String getSerializedName() { return name; }
}
