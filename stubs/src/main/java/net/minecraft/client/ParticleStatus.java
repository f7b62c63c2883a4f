// Stand-in for Minecraft's ParticleStatus: only the members this mod calls.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
