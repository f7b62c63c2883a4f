// Stand-in for Minecraft's WrappedGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
}
