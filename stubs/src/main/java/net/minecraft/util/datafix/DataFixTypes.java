// Stand-in for Minecraft's DataFixTypes (net.minecraft.util.datafix): names of saved-data kinds (no data fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, PLAYER
}
