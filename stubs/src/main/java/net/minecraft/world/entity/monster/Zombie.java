// Stand-in for Minecraft's Zombie: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Zombie extends Monster {
}
