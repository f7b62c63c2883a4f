// Stand-in for Minecraft's AreaEffectCloud: only the members this mod calls.
package net.minecraft.world.entity;

public class AreaEffectCloud extends Entity {
}
