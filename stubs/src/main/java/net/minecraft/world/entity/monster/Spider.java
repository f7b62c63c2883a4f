// Stand-in for Minecraft's Spider: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        // Plain melee only; Minecraft's spider also leaps at targets, wanders and seeks targets.
        this.f_21345_.m_25352_(4, new MeleeAttackGoal(this, 1.0D, true));
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21642_;
    }
}
