package com.calnotia.aylelrpgleveling.effect;

import com.calnotia.aylelrpgleveling.classes.config.MageNeigeConfigLoader;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Stacks de slow du Mage de Neige ; le ralentissement par stack vient de la config.
 */
public class SnowChillMobEffect extends MobEffect {

    /**
     * The cap leaves some movement however many stacks build up.
     */
    private static final double MAX_SLOW = 0.95D;

    public SnowChillMobEffect() {
        super(MobEffectCategory.HARMFUL, 0xE8F4FF);
        // 6% par stack par défaut ; la valeur réelle vient de la config.
        this.m_19472_(Attributes.f_22279_, "3c1e9a52-7d4b-4f0e-9a61-2b8f5d7c4e13",
                -0.06D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Config percent times stack count, clamped to 0..95%. For example, 6% at amplifier 4
        // (five stacks) gives -0.30.
        double slow = (MageNeigeConfigLoader
                .getSnowSlowPercentPerStack() / 100.0D) * (amplifier + 1);
        return -Math.min(MAX_SLOW, Math.max(0.0D, slow));
    }
}
