// Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles): one particle to spawn, with its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
