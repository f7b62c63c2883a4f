/*
 * Speed debuff whose MULTIPLY_TOTAL amount grows with the amplifier, using FrostEffectManager's
 * per-stack percent and capped at MAX_SLOW.
 */
package com.calnotia.aylelrpgleveling.effect;

import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class FrostChillMobEffect extends MobEffect {

    private static final double MAX_SLOW = 0.95D;

    public FrostChillMobEffect() {
        super(MobEffectCategory.HARMFUL, 0x9FD8FF);
        // Slow par stack : 8 % par défaut ; la valeur réelle vient de la config.
        this.m_19472_(Attributes.f_22279_, "7ed5aa1f-b97b-4aa8-bc62-0faa797ee284",
                -0.08D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // The amplifier is 0-indexed, so the stack count is amplifier + 1. At 8% per stack,
        // amplifier 2 gives 0.24. Amplifier 14 gives 1.20, which is clamped to 0.95 and returned
        // as -0.95. A negative config value clamps to 0.
        double slow = (FrostEffectManager.getSlowPercentPerStack() / 100.0D)
                * (amplifier + 1);
        return -Math.min(MAX_SLOW, Math.max(0.0D, slow));
    }
}
