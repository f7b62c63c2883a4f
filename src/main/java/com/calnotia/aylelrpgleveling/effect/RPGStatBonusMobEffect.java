package com.calnotia.aylelrpgleveling.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Efeito base para os bônus de atributos do RPG.
 */
public class RPGStatBonusMobEffect extends MobEffect {
    /**
     * This class adds no behaviour; the category and colour go straight to MobEffect.
     */
    public RPGStatBonusMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
