// Stand-in for Minecraft's GoalSelector: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public GoalSelector() {
    }

    // addGoal
    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    // getAvailableGoals
    public Set<WrappedGoal> m_148105_() {
        return Collections.unmodifiableSet(availableGoals);
    }
}
