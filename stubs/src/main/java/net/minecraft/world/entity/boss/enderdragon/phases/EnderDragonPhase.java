// Stand-in for Minecraft's EnderDragonPhase: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

public class EnderDragonPhase {
    // HOLDING_PATTERN: circling the end pillars
    public static final EnderDragonPhase f_31377_ = new EnderDragonPhase(0, "HoldingPattern");

    private final int id;
    private final String name;

    private EnderDragonPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }
}
