/*
 * Immobilises a mob. The speed modifier amount is -1.0 for every amplifier, and each accepted
 * duration m_6742_ stops navigation and removes horizontal motion.
 */
package com.calnotia.aylelrpgleveling.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class FrozenMobEffect extends MobEffect {

    public FrozenMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x6FC8FF);
        // -100% de vitesse : la cible est totalement immobilisée.
        this.m_19472_(Attributes.f_22279_, "07ce2c22-84a5-47dc-b6de-ae4a4acc5aed",
                -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return -1.0D;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // This accepts every duration, unlike the step-gated effects, so the stop below is never
        // skipped.
        return true;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().m_5776_() || !(entity instanceof Mob mob)) {
            return;
        }
        mob.m_21573_().m_26573_();
        Vec3 motion = mob.m_20184_();
        // Only downward vertical motion is kept, so a frozen mob can still fall but not rise. For
        // example, y=0.42 becomes 0, while y=-0.3 stays -0.3.
        mob.m_20334_(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D);
    }
}
