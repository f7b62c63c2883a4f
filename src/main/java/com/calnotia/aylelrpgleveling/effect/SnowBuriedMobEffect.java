package com.calnotia.aylelrpgleveling.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Cible enfouie sous la neige (Mage de Neige) : immobilisée et sans cible.
 *
 * <p>En amplifier {@link #BOSS_AMPLIFIER} ou plus, ni le ralentissement ni
 * l'effet de tick ne s'appliquent.</p>
 */
public class SnowBuriedMobEffect extends MobEffect {

    /** Amplifier (0-indexé) de la variante boss. */
    public static final int BOSS_AMPLIFIER = 1;

    public SnowBuriedMobEffect() {
        super(MobEffectCategory.HARMFUL, 0xF4FAFF);
        // -100% de vitesse (hors variante boss).
        this.m_19472_(Attributes.f_22279_, "9a4d27e1-5b3c-4c8f-8e02-71d6c3f9b5a4",
                -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // The boss variant keeps the modifier but at 0, so it is not slowed.
        return amplifier >= BOSS_AMPLIFIER ? 0.0D : -1.0D;
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Below the boss level it ticks every tick. The boss variant never ticks.
        return amplifier < BOSS_AMPLIFIER;
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // The boss guard is repeated so this method does nothing at amplifier 1 or above, even if
        // it is called directly.
        if (amplifier >= BOSS_AMPLIFIER || entity.m_9236_().m_5776_()
                || !(entity instanceof Mob mob)) {
            return;
        }
        mob.m_21573_().m_26573_();
        // Clears the target only when one is set.
        if (mob.m_5448_() != null) mob.m_6710_(null);
        Vec3 motion = mob.m_20184_();
        // As with Frozen, horizontal and upward motion are dropped while falling continues.
        mob.m_20334_(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D);
    }
}
