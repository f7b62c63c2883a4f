// Stand-in for Minecraft's GoalSelector: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}
