// Stand-in for Minecraft's WitherBoss: only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements RangedAttackMob {
    // Ticks of the invulnerable charge-up a freshly summoned wither goes through.
    private static final int SUMMON_INVULNERABLE_TICKS = 220;

    private int invulnerableTicks = SUMMON_INVULNERABLE_TICKS;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    // getInvulnerableTicks
    public int m_31502_() {
        return invulnerableTicks;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().m_5776_() && invulnerableTicks > 0) invulnerableTicks--;
    }
}
