// Stand-in for Minecraft's SnowGolem: only the members this mod calls.
package net.minecraft.world.entity.animal;

public class SnowGolem extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.RangedAttackMob {
}
