// Stand-in for Minecraft's Zombie: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        // Attack goal only; Minecraft's zombie also adds wandering and target-seeking goals.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0D, false));
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }
}
