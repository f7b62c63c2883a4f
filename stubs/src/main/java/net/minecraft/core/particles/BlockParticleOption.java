// Stand-in for Minecraft's BlockParticleOption: only the members this mod calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
