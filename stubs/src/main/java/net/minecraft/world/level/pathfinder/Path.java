// Stand-in for Minecraft's Path: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    private final BlockPos target;
    private final boolean reached;

    /** A path towards target; reached tells whether its last node gets there. */
    public Path(BlockPos target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }

    /** canReach */
    public boolean m_77403_() {
        return reached;
    }
}
