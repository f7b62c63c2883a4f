// Stand-in for Minecraft's WrappedGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
    private final int priority;
    private final Goal goal;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    // getGoal
    public Goal m_26015_() {
        return goal;
    }

    int priority() {
        return priority;
    }
}
