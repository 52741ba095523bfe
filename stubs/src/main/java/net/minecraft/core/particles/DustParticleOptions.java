// Stand-in for Minecraft's DustParticleOptions (net.minecraft.core.particles): coloured dust particles.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    public static final DustParticleOptions REDSTONE = new DustParticleOptions();
}
