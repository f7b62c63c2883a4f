// Stand-in for Minecraft's ParticleOptions: only the members this mod calls.
package net.minecraft.core.particles;

/** What a particle looks like; particles are not drawn here. */
public interface ParticleOptions {
}
