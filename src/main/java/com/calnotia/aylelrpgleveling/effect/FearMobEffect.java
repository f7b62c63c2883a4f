/*
 * Fear debuff that slows the entity by the configured percentage through a MULTIPLY_TOTAL speed
 * modifier. Each accepted duration, a mob loses its target. If the mob is a PathfinderMob, it also
 * gets a navigation destination from DefaultRandomPos at FLEE_SPEED. When
 * FearEffectManager.fleeFrom returns a point, that point is passed to the position lookup;
 * otherwise the plain random lookup is used.
 */
package com.calnotia.aylelrpgleveling.effect;

import com.calnotia.aylelrpgleveling.combat.FearEffectManager;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Debuff Fear : le mob perd sa cible et fuit vers une position aléatoire.
 */
public class FearMobEffect extends MobEffect {

    private static final int FLEE_REPATH_TICKS = 5;
    private static final double FLEE_SPEED = 1.3;

    public FearMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x4FD1E0);
        // -30% de vitesse par défaut ; la valeur réelle vient de la config.
        this.m_19472_(Attributes.f_22279_, "6b1c7e2e-4f0a-4d5e-9b3a-2c8f1e7d4a10",
                -0.30D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // This negates the configured percent, so 30 becomes -0.30, the same as the default amount
        // given in the constructor.
        return -StatsConfigLoader.getFearSlowPercent() / 100.0D;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // True only for durations divisible by FLEE_REPATH_TICKS: 100 and 95 pass, 99 does not.
        return duration % FLEE_REPATH_TICKS == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().m_5776_() || !(entity instanceof Mob mob)) {
            return;
        }
        // Un mob apeuré ne riposte pas.
        mob.m_6710_(null);

        // A mob that is not a PathfinderMob only loses its target.
        if (mob instanceof PathfinderMob walker) {
            Vec3 from = FearEffectManager.fleeFrom(mob);
            Vec3 away = from != null
                    ? DefaultRandomPos.m_148407_(walker, 10, 5, from)
                    : DefaultRandomPos.m_148403_(walker, 10, 5);
            // Both lookups use 10 and 5 as their range arguments and can return null. In that case
            // no destination is set on this pass.
            if (away != null) {
                walker.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, FLEE_SPEED);
            }
        }
    }
}
