// Stand-in for Minecraft's ExperienceOrb: only the members this mod calls.
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
}
