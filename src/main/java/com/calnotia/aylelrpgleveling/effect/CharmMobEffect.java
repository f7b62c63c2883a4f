/*
 * Moves an affected entity toward the entity CharmEffectManager.charmer returns. A mob loses its
 * target and navigates to the charmer, and a player gets a horizontal push toward it. m_6584_
 * accepts only durations divisible by STEP_TICKS, and movement stops inside STOP_DISTANCE.
 */
package com.calnotia.aylelrpgleveling.effect;

import com.calnotia.aylelrpgleveling.combat.CharmEffectManager;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class CharmMobEffect extends MobEffect {

    private static final int STEP_TICKS = 5;
    private static final double WALK_SPEED = 0.9;
    private static final double PLAYER_PULL = 0.12;
    private static final double STOP_DISTANCE = 2.0;

    public CharmMobEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF6FB5);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return duration % STEP_TICKS == 0;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        if (entity instanceof Mob mob) {
            // The target is cleared before the charmer lookup, so a charmed mob stays without a
            // target even when there is no valid charmer.
            mob.m_6710_(null);
        }
        LivingEntity charmer = CharmEffectManager.charmer(entity);
        if (charmer == null || !charmer.m_6084_() || charmer.m_9236_() != entity.m_9236_()) {
            return;
        }
        double dx = charmer.m_20185_() - entity.m_20185_();
        double dz = charmer.m_20189_() - entity.m_20189_();
        double distSq = dx * dx + dz * dz;
        // This compares squared horizontal distance, which avoids a sqrt. With STOP_DISTANCE 2.0
        // the threshold is 4.0, so dx=1, dz=1 (distSq 2) halts navigation instead of pathing.
        if (distSq < STOP_DISTANCE * STOP_DISTANCE) {
            if (entity instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
            return;
        }
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_5624_(charmer, WALK_SPEED);
        } else if (entity instanceof Player player) {
            double dist = Math.sqrt(distSq);
            // The horizontal offset is normalised and scaled by PLAYER_PULL, and vertical motion
            // is kept. For example, dx=3, dz=4 gives dist 5 and motion (0.072, y, 0.096).
            player.m_20334_(dx / dist * PLAYER_PULL, player.m_20184_().f_82480_, dz / dist * PLAYER_PULL);
            player.f_19864_ = true;
        }
    }
}
