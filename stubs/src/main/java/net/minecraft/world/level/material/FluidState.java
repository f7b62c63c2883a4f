// Stand-in for Minecraft's FluidState: only the members this mod calls.
package net.minecraft.world.level.material;

public class FluidState {
    private final boolean empty;

    public FluidState(boolean empty) {
        this.empty = empty;
    }

    /** isEmpty */
    public boolean m_76178_() {
        return empty;
    }
}
