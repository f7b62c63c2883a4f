// Stand-in for Minecraft's Skeleton: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Skeleton extends Monster implements RangedAttackMob {
}
