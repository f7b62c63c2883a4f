// Stand-in for Minecraft's RangedBowAttackGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RangedBowAttackGoal<T extends net.minecraft.world.entity.monster.Monster & net.minecraft.world.entity.monster.RangedAttackMob> extends Goal {
}
