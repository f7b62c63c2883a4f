// Stand-in for Minecraft's EnderDragonPhaseManager (returned by EnderDragon.getPhaseManager): only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private EnderDragonPhase currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
    }

    // setPhase
    public void m_31416_(EnderDragonPhase phase) {
        this.currentPhase = phase;
    }
}
