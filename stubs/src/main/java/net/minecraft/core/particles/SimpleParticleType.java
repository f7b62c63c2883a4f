// Stand-in for Minecraft's SimpleParticleType: a particle kind that needs no options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    SimpleParticleType(String name) {
        super(name);
    }
}
