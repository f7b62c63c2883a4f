// Stand-in for Minecraft's AbstractVillager: only the members this mod calls.
package net.minecraft.world.entity.npc;

public abstract class AbstractVillager extends net.minecraft.world.entity.AgeableMob {
}
