// Stand-in for Minecraft's EnderDragon: only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;

public class EnderDragon extends Mob implements Enemy {
    private final EnderDragonPhaseManager phaseManager;
    private EndDragonFight dragonFight;
    private BlockPos fightOrigin;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.phaseManager = new EnderDragonPhaseManager(this);
        // The stub's phase manager only stores the phase; Minecraft's also ends the old phase,
        // begins the new one and syncs it.
        this.phaseManager.m_31416_(EnderDragonPhase.f_31377_);
    }

    // getPhaseManager
    public EnderDragonPhaseManager m_31157_() {
        return phaseManager;
    }

    // setDragonFight
    public void m_287231_(EndDragonFight fight) {
        this.dragonFight = fight;
    }

    // setFightOrigin
    public void m_287266_(BlockPos origin) {
        this.fightOrigin = origin;
    }
}
