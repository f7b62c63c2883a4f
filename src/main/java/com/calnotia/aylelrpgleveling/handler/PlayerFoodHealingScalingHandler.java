package com.calnotia.aylelrpgleveling.handler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scaling des soins selon le HP max.
 *
 * Les joueurs (et tout mob portant la carte de stats) ont un HP max augmenté par le système
 * RPG. Sans ajustement, un soin de montant fixe rend une part de plus en plus faible des PV max.
 *
 * Solution : intercepter {@link LivingHealEvent} et multiplier le montant du soin par
 * {@code currentMaxHealth / 20} lorsque le HP max dépasse la valeur vanilla de base.
 *
 * Stats carriers et joueurs uniquement — les autres mobs ne sont pas affectés.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public class PlayerFoodHealingScalingHandler {

    /** HP max vanilla de base — référence pour calculer le facteur de scaling. */
    private static final float VANILLA_BASE_MAX_HP = 20.0f;

    /** Actif pendant {@link #healExact} pour que le soin appliqué ne soit pas re-scalé. */
    private static boolean exactHealInProgress = false;

    /**
     * Soigne un LivingEntity d'exactement {@code amount} HP réels — contourne le scaling de
     * {@link LivingHealEvent} en positionnant {@link #exactHealInProgress}.
     */
    public static void healExact(LivingEntity entity, float amount) {
        // Amounts of zero or below are ignored and the flag is never touched.
        if (amount <= 0f) return;
        exactHealInProgress = true;
        // finally always resets the flag, even if the heal throws. A flag left set would stop
        // every later heal from being scaled.
        try {
            entity.m_5634_(amount);
        } finally {
            exactHealInProgress = false;
        }
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        // Heals made through healExact keep their exact amount.
        if (exactHealInProgress) return;
        LivingEntity entity = event.getEntity();

        // Cible : joueur OU stats carrier
        if (!(entity instanceof Player)) {
            if (!MobRPGDataAttachOnSpawnHandler.isStatCarrierType(entity.m_6095_())) return;
        }

        float maxReal = entity.m_21233_();
        // At 20 max HP or less, the proposed amount is kept as is.
        if (maxReal <= VANILLA_BASE_MAX_HP) return; // pas de scaling à appliquer

        // For example, 60 max HP gives a factor of 3, so a 2 HP heal becomes 6 HP. That is the
        // same tenth of max HP it would be at 20.
        float factor = maxReal / VANILLA_BASE_MAX_HP;
        // Le soin appliqué est le montant proposé × facteur.
        event.setAmount(event.getAmount() * factor);
    }
}
