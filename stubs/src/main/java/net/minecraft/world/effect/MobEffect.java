// Stand-in for Minecraft's MobEffect (net.minecraft.world.effect): a status effect kind.
package net.minecraft.world.effect;

public class MobEffect {
}
