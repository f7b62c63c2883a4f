// Stand-in for Minecraft's WitherBoss: only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss extends net.minecraft.world.entity.monster.Monster implements net.minecraft.world.entity.monster.RangedAttackMob {
}
