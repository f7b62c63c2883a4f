// Stand-in for Minecraft's ItemParticleOption: only the members this mod calls.
package net.minecraft.core.particles;

public class ItemParticleOption {
}
