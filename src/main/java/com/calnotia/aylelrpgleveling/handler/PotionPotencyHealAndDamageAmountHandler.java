package com.calnotia.aylelrpgleveling.handler;

import com.calnotia.aylelrpgleveling.combat.AlterationEffectManager;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyActiveEffectStore;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Puissance de potion appliquee a la QUANTITE : les soins et degats issus de potions (bues,
 * lancees, nuages) et des effets actifs en duree (Regeneration, Poison) sont multiplies par un
 * facteur d'amplitude calcule a partir de la puissance de la source.
 *
 * <ul>
 *   <li>{@link LivingHealEvent} : soins de potion bue, de fenetre splash, de Regeneration en duree
 *       et de nuage de soin ;</li>
 *   <li>{@link LivingHurtEvent} : degats magiques sans source (potion en main, Poison en duree) ;</li>
 *   <li>{@link LivingDamageEvent} : degats de potion lancee et de nuage.</li>
 * </ul>
 *
 * Le facteur des effets en duree est lu depuis le store des effets actifs
 * ({@link PotionPotencyActiveEffectStore#magnitudeFactor}), indexe par entite et par effet.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class PotionPotencyHealAndDamageAmountHandler {

    /**
     * Dernier tick de jeu dont le soin de Regeneration a deja ete amplifie, par entite : evite de
     * l'amplifier deux fois dans un meme tick. Cle faible : pas de fuite si l'entite est dechargee.
     */
    private static final Map<LivingEntity, Long> LAST_REGENERATION_TICK = new WeakHashMap<>();
    /**
     * Meme role que {@link #LAST_REGENERATION_TICK}, pour les degats de Poison.
     */
    private static final Map<LivingEntity, Long> LAST_POISON_TICK = new WeakHashMap<>();

    private PotionPotencyHealAndDamageAmountHandler() {}

    // =========================================================================
    //  Soins (LivingHeal)
    // =========================================================================

    /**
     * Amplifie les soins recus par le facteur d'amplitude renvoye par {@link #healFactor}.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHeal(LivingHealEvent event) {
        // Returning on the client side leaves amplification to the server only, so the amount is
        // never scaled twice.
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        float amount = event.getAmount();
        // The negated test also rejects NaN, not only zero and negative amounts.
        if (!(amount > 0.0f)) return;

        // Any factor other than 1.0 is applied here, including one below 1.0 from the healing
        // level factor; the damage listeners only ever raise.
        double factor = healFactor(entity, amount);
        if (factor != 1.0) {
            event.setAmount((float) (amount * factor));
        }
    }

    /** Facteur d'amplitude sur les soins recus par cette entite ce tick, 1.0 = intact. */
    private static double healFactor(LivingEntity entity, float amount) {
        // Pour les entites a soin/degat inverses, c'est l'effet de degat instantane qui soigne.
        MobEffect healing = entity.m_21222_()
            ? MobEffects.f_19602_ : MobEffects.f_19601_;

        // Voie potion bue : la potion en cours d'usage porte l'effet de soin.
        if (entity.m_6117_()) {
            // The item being drunk must itself carry the healing effect; a drink without it falls
            // through to the other paths.
            ItemStack used = entity.m_21211_();
            if (used.m_41720_() instanceof PotionItem) {
                int amplifier = PotionPotencyEffectApplicationHandler.amplifierOf(
                    PotionUtils.m_43547_(used), healing);
                // A negative amplifier means the effect is absent from the list.
                if (amplifier >= 0) {
                    return potionHealFactor(healing, amplifier,
                        PotionPotencyRules.potencyOf(used, false));
                }
            }
        }

        // Voie fenetre splash : potion lancee dont l'impact est en cours de traitement.
        if (PotionPotencyEffectApplicationHandler.isSplashWindowOpen()) {
            int amplifier = PotionPotencyEffectApplicationHandler.amplifierOf(
                PotionPotencyEffectApplicationHandler.getSplashEffects(), healing);
            if (amplifier >= 0) {
                return potionHealFactor(healing, amplifier,
                    PotionPotencyEffectApplicationHandler.getSplashPotency());
            }
        }

        // Voie Regeneration en duree : soin de 1.0 au tick de l'effet, amplifie une fois par tick.
        if (amount == 1.0f && !entity.m_21221_().isEmpty()) {
            double factor = durationTickFactor(entity, MobEffects.f_19605_, LAST_REGENERATION_TICK);
            if (factor != 1.0) return factor;
        }

        // Voie nuage : nuage dont l'amplificateur correspond au montant (2 << amplificateur) et
        // dont l'enveloppe touche l'entite.
        if (!PotionPotencyEffectApplicationHandler.HEALING_CLOUDS.isEmpty()) {
            double factor = healingCloudFactor(entity, amount, healing);
            if (factor != 1.0) return factor;
        }
        return 1.0;
    }

    private static double healingCloudFactor(LivingEntity entity, float amount, MobEffect healing) {
        // The int[] value holds the healing amplifier at index 0 and the inverted-effect amplifier
        // at index 1.
        boolean inverted = healing == MobEffects.f_19602_;
        Iterator<Map.Entry<AreaEffectCloud, int[]>> it =
            PotionPotencyEffectApplicationHandler.healingCloudIterator();
        while (it.hasNext()) {
            Map.Entry<AreaEffectCloud, int[]> entry = it.next();
            AreaEffectCloud cloud = entry.getKey();
            // Clouds that are gone are pruned here through the iterator, which keeps the shared
            // map from growing.
            if (cloud == null || cloud.m_213877_()) { it.remove(); continue; }
            // A cloud in another level never matches, even when its box would overlap.
            if (cloud.m_9236_() != entity.m_9236_()) continue;
            int amplifier = entry.getValue()[inverted ? 1 : 0];
            // Capping at 20 keeps 2 << amplifier well inside int range and exact as a float.
            if (amplifier < 0 || amplifier > 20) continue;
            // The heal amount identifies the cloud. Amplifier 0 must heal 2 and amplifier 1 must
            // heal 4; a heal of any other size is not counted as coming from this cloud.
            if (amount != (float) (2 << amplifier)) continue;
            // The first overlapping match wins, so two matching clouds that both overlap do not
            // stack.
            if (!cloud.m_20191_().m_82381_(entity.m_20191_())) continue;
            return potionHealFactor(healing, amplifier,
                PotionPotencyEffectApplicationHandler.cloudPotency(cloud));
        }
        return 1.0;
    }

    /**
     * Example: with a level factor of 1.2 and a potency of 0.5 in MAGNITUDE mode, the result is
     * 1.2 × 1.5 = 1.8.
     */
    private static double potionHealFactor(MobEffect healing, int amplifier, double potency) {
        // Facteur de niveau propre au soin instantane ; 1.0 pour l'effet inverse.
        // Il se compose avec la magnitude.
        double level = healing == MobEffects.f_19601_
            ? PotionPotencyRules.healingLevelFactor(amplifier, false) : 1.0;
        return level * magnitude(healing, potency);
    }

    // =========================================================================
    //  Degats magiques sans source (LivingHurt)
    // =========================================================================

    /** Amplifie les degats magiques sans entite source ni entite directe. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // Only magic damage is considered; a potion in hand or Poison hits with no attacker and no
        // direct entity.
        if (!event.getSource().m_276093_(DamageTypes.f_268515_)) return;

        // Damage with an attacker or a projectile is left to onLivingDamage or other handlers.
        if (event.getSource().m_7639_() != null || event.getSource().m_7640_() != null) return;
        // Degats emis pendant le tick du moteur d'alterations : pas d'amplification ici.
        if (AlterationEffectManager.isTickInProgress()) return;
        float amount = event.getAmount();
        if (!(amount > 0.0f)) return;

        double factor = unsourcedMagicFactor(entity, amount);
        // Only increases are applied; a factor at or below 1.0 leaves the damage untouched.
        if (factor > 1.0) {
            event.setAmount((float) (amount * factor));
        }
    }

    /**
     * Facteur d'amplitude d'un degat magique sans source : potion de degat en cours d'usage, puis
     * degat de Poison en duree (montant 1.0, une fois par tick).
     */
    private static double unsourcedMagicFactor(LivingEntity entity, float amount) {
        MobEffect harming = entity.m_21222_()
            ? MobEffects.f_19601_ : MobEffects.f_19602_;

        // A harming potion being drunk takes precedence over the Poison path.
        if (entity.m_6117_()) {
            double factor = usedPotionFactor(entity, harming);
            if (factor > 1.0) return factor;
        }
        // A Poison tick is recognised by its damage of exactly 1.0; any other amount is left
        // unscaled.
        if (amount == 1.0f && !entity.m_21221_().isEmpty()) {
            return durationTickFactor(entity, MobEffects.f_19614_, LAST_POISON_TICK);
        }
        return 1.0;
    }

    // =========================================================================
    //  Degats de potion lancee / nuage (LivingDamage)
    // =========================================================================

    /**
     * Amplifie les degats dont l'entite directe est une potion lancee ou un nuage d'effets.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        Entity direct = event.getSource().m_7640_();
        // Only thrown potions and effect clouds as the direct entity are scaled here.
        if (!(direct instanceof ThrownPotion) && !(direct instanceof AreaEffectCloud)) return;
        // Degats emis pendant le tick du moteur d'alterations : pas d'amplification ici.
        if (AlterationEffectManager.isTickInProgress()) return;
        // Les coups de sort sont traites par ailleurs.
        if (RPGCombatHandler.isSpellHit(event.getSource())) return;
        float amount = event.getAmount();
        if (!(amount > 0.0f)) return;

        double factor = thrownOrCloudFactor(entity, direct);

        if (factor > 1.0) {
            event.setAmount((float) (amount * factor));
        }
    }


    /** Facteur d'amplitude des degats de potion lancee / nuage portes par {@code direct}, 1.0 = intact. */
    private static double thrownOrCloudFactor(LivingEntity entity, Entity direct) {
        MobEffect harming = entity.m_21222_()
            ? MobEffects.f_19601_ : MobEffects.f_19602_;

        if (direct instanceof ThrownPotion potion) {
            ItemStack stack = potion.m_7846_();
            // The thrown potion must carry the harming effect for the entity's inverted or normal
            // state; otherwise the damage is left at 1.0.
            if (PotionPotencyEffectApplicationHandler.amplifierOf(PotionUtils.m_43547_(stack), harming) < 0) return 1.0;
            return magnitude(harming, PotionPotencyRules.potencyOf(stack, false));
        }
        if (direct instanceof AreaEffectCloud cloud) {
            double potency = PotionPotencyEffectApplicationHandler.cloudPotency(cloud);
            if (potency <= 0.0) return 1.0;
            // The NBT key follows the same inversion as the harming effect, so an undead-style
            // entity reads the healing amplifier.
            String key = harming == MobEffects.f_19602_ ? "harm_amp" : "heal_amp";
            int amplifier = cloud.getPersistentData()
                .m_128469_("aylelrpg_potion_potency_cloud").m_128451_(key);
            if (amplifier < 0) return 1.0;
            return magnitude(harming, potency);
        }
        return 1.0;
    }

    /** Facteur d'amplitude de la potion en cours d'usage si elle porte {@code effect}, 1.0 sinon. */
    private static double usedPotionFactor(LivingEntity entity, MobEffect effect) {
        ItemStack used = entity.m_21211_();
        double potency = PotionPotencyRules.potencyOf(used, false);
        if (potency <= 0.0) return 1.0;
        List<MobEffectInstance> effects = PotionUtils.m_43547_(used);
        if (PotionPotencyEffectApplicationHandler.amplifierOf(effects, effect) < 0) return 1.0;
        return magnitude(effect, potency);
    }

    /**
     * Facteur d'un effet actif en duree (Regeneration/Poison), lu depuis le store des effets actifs,
     * seulement au tick ou l'effet agit et au plus une fois par tick de jeu.
     */
    private static double durationTickFactor(LivingEntity entity, MobEffect effect,
                                             Map<LivingEntity, Long> lastTicks) {
        MobEffectInstance instance = entity.m_21124_(effect);
        // Returning 1.0 leaves the heal or damage unscaled when the entity no longer has the
        // effect.
        if (instance == null || instance.m_267577_()) return 1.0;
        // This gate applies the factor only on ticks where the effect actually acts, given its
        // duration and amplifier.
        if (!effect.m_6584_(instance.m_19557_(), instance.m_19564_())) return 1.0;
        double factor = PotionPotencyActiveEffectStore.magnitudeFactor(entity, effect);
        if (effect == MobEffects.f_19605_) {
            // La Regeneration porte en plus son propre facteur.
            factor *= PotionPotencyActiveEffectStore.getRegenerationFactor(entity, instance,
                PotionPotencyRules.regenerationFactorDefault(false));
        }
        // A neutral factor returns before the tick is recorded, so it never blocks a later scaling
        // in the same tick.
        if (factor == 1.0) return 1.0;
        long now = entity.m_9236_().m_46467_();
        Long last = lastTicks.get(entity);
        // This path scales at most one event per entity and game tick; a second heal or damage in
        // the same tick stays unscaled.
        if (last != null && last == now) return 1.0;
        lastTicks.put(entity, now);
        return factor;
    }

    /**
     * Multiplicateur d'amplitude : {@code (1 + P)} si l'effet est en mode
     * {@link PotionPotencyRules.PotencyMode#MAGNITUDE}, 1.0 sinon ou si la puissance est nulle.
     */
    private static double magnitude(MobEffect effect, double potency) {
        // A potency of zero or below is neutral whatever the mode. For example, a potency of 0.5
        // in MAGNITUDE mode gives 1.5.
        if (potency <= 0.0) return 1.0;
        PotionPotencyRules.PotencyMode mode = PotionPotencyRules.modeOf(effect, false);
        return mode == PotionPotencyRules.PotencyMode.MAGNITUDE ? 1.0 + potency : 1.0;
    }
}
