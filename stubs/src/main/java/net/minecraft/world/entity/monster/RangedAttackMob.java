// Stand-in for Minecraft's RangedAttackMob: only the members this mod calls.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
