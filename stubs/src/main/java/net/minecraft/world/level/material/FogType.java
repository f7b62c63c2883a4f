// Stand-in for Minecraft's FogType: only the members this mod calls.
package net.minecraft.world.level.material;

public enum FogType {
    WATER
}
