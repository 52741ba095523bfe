// Stand-in for Minecraft's SimpleParticleType (net.minecraft.core.particles): a particle type without options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
