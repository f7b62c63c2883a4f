package com.calnotia.aylelrpgleveling.combat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.classes.skill.bard.BardMuseSkill;
import com.calnotia.aylelrpgleveling.handler.PlayerFoodHealingScalingHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime state of support spells.
 *
 * <ul>
 *   <li><b>Exact {@link #healWithPower(LivingEntity, LivingEntity, double, double, boolean, boolean)}</b>:
 *       heals scaled on the caster's power.</li>
 *   <li><b>Received healing</b>: amplifies every healing the target receives.</li>
 *   <li><b>Damage taken</b> reduction: keyed reductions, each capped at 100%.</li>
 *   <li><b>Safe purge</b>: removes at most one harmful effect, skipping effects handled by
 *       other managers.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aylelrpgleveling")
public final class SpellSupportEffectManager {

    /** sourceId -> {expiry game time, percent}. */
    private static final Map<UUID, Map<String, double[]>> HEALING_RECEIVED = new HashMap<>();
    /**
     * Same layout as HEALING_RECEIVED, but the second slot is a reduction percent of at most 100.
     */
    private static final Map<UUID, Map<String, double[]>> DAMAGE_TAKEN = new HashMap<>();

    private SpellSupportEffectManager() {}

    // ---------------------------------------------------------------- exact healing

    /**
     * Heals a target with the spell power of the caster. Player casters also apply their
     * support multiplier and, when allowed, a magic crit roll.
     *
     * @param physicalPower true for physical power, false for magic power
     * @param canCrit       false for effects that must never crit
     * @return the amount actually healed
     */
    public static float healWithPower(LivingEntity caster, LivingEntity target,
            double baseAmount, double powerRatioPercent, boolean physicalPower, boolean canCrit) {
        if (target == null || !target.m_6084_() || target.m_9236_().m_5776_()) return 0F;

        // These stat keys choose which of the caster's derived powers scales the heal.
        String power = physicalPower ? "physical_damage" : "magic_damage";
        double powerValue = 0;
        if (caster instanceof Player player) {
            powerValue = CalnotiaRPGAPI.getPlayerDerivedStat(player, power);
        } else if (caster != null) {
            powerValue = CalnotiaRPGAPI.getEntityDerivedStat(caster, power);
        }

        // Negative inputs count as 0. Example: base 4, power 50 and ratio 20 give 4 + 10 = 14,
        // before the player multipliers.
        double amount = Math.max(0, baseAmount) + Math.max(0, powerValue) * Math.max(0, powerRatioPercent) / 100.0;
        if (caster instanceof Player player) {
            amount *= BardMuseSkill.getSupportMultiplier(player);
            if (canCrit) amount *= CalnotiaRPGAPI.rollMagicCritMultiplier(player);
        }
        // Written as !(amount > 0) so that NaN is rejected as well as zero.
        if (!(amount > 0)) return 0F;

        float before = target.m_21223_();
        PlayerFoodHealingScalingHandler.healExact(target, (float) amount);
        // Returns the real health gained. Overheal, or a heal cancelled elsewhere, yields less or
        // 0.
        return Math.max(0F, target.m_21223_() - before);
    }

    // ------------------------------------------------------------- received healing

    /** Grants (or refreshes) a healing-received amplification bonus keyed by its source. */
    public static void grantHealingReceivedBonus(LivingEntity target, String sourceId,
            int durationTicks, double bonusPercent) {
        put(HEALING_RECEIVED, target, sourceId, durationTicks, bonusPercent);
    }

    public static double getHealingReceivedPercent(LivingEntity target) {
        Map<String, double[]> sources = HEALING_RECEIVED.get(target.m_20148_());
        if (sources == null) return 0.0;
        // An entry whose expiry is less than or equal to the current game time counts as expired
        // and is pruned here.
        long now = target.m_9236_().m_46467_();
        double total = 0.0;
        Iterator<double[]> it = sources.values().iterator();
        while (it.hasNext()) {
            double[] bonus = it.next();
            if (bonus[0] <= now) {
                it.remove();
                continue;
            }
            // Bonuses add up. For example, 20% and 30% give 50%, so healing is multiplied by 1.5.
            total += bonus[1];
        }
        // Empty inner maps are dropped so the isEmpty() fast paths in the handlers stay effective.
        if (sources.isEmpty()) HEALING_RECEIVED.remove(target.m_20148_());
        return total;
    }

    /** Amplifies every incoming healing of an entity with an active bonus. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHeal(LivingHealEvent event) {
        // This is a fast exit while no entity has any bonus.
        if (HEALING_RECEIVED.isEmpty()) return;
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;
        double percent = getHealingReceivedPercent(target);
        if (percent == 0) return;
        // Bonus percents are not bounded. The floor of 0 keeps a large negative total from turning
        // a heal negative.
        event.setAmount((float) Math.max(0, event.getAmount() * (1.0 + percent / 100.0)));
    }

    // ---------------------------------------------------------------- damage taken

    /** Grants a keyed damage-taken reduction, capped at 100%. */
    public static void grantDamageTakenReduction(LivingEntity target, String sourceId,
            int durationTicks, double reductionPercent) {
        put(DAMAGE_TAKEN, target, sourceId, durationTicks, Math.min(100.0, reductionPercent));
    }

    public static void clearDamageTakenReduction(LivingEntity target, String sourceId) {
        Map<String, double[]> sources = DAMAGE_TAKEN.get(target.m_20148_());
        if (sources == null) return;
        sources.remove(sourceId);
        if (sources.isEmpty()) DAMAGE_TAKEN.remove(target.m_20148_());
    }

    /** Applies the cumulative damage-taken reductions. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        // This is a fast exit while no reduction is active anywhere.
        if (DAMAGE_TAKEN.isEmpty()) return;
        LivingEntity target = event.getEntity();
        Map<String, double[]> sources = DAMAGE_TAKEN.get(target.m_20148_());
        if (sources == null) return;
        // Damage that bypasses invulnerability is never reduced.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        long now = target.m_9236_().m_46467_();
        double kept = 1.0;
        Iterator<double[]> it = sources.values().iterator();
        while (it.hasNext()) {
            double[] reduction = it.next();
            if (reduction[0] <= now) {
                it.remove();
                continue;
            }
            // Reductions multiply rather than add. For example, 30% and 50% keep 0.7 × 0.5 = 0.35
            // of the damage, which is a 65% reduction, not 80%. A 100% entry brings the damage to
            // 0.
            kept *= (1.0 - reduction[1] / 100.0);
        }
        if (sources.isEmpty()) DAMAGE_TAKEN.remove(target.m_20148_());
        // The amount only ever goes down. A product of 1 or more, for example from a negative
        // percent, leaves the damage unchanged.
        if (kept < 1.0) {
            event.setAmount((float) Math.max(0, event.getAmount() * kept));
        }
    }

    // ---------------------------------------------------------------- purge

    /**
     * Removes at most ONE harmful effect, skipping effects handled by other managers.
     * Prefers the one with the most remaining time.
     *
     * @return true when one effect was removed
     */
    public static boolean removeOneHarmfulEffect(LivingEntity target) {
        if (target == null || target.m_9236_().m_5776_()) return false;
        MobEffectInstance longest = null;
        for (MobEffectInstance instance : target.m_21220_()) {
            MobEffect effect = instance.m_19544_();
            if (effect.m_19483_() != MobEffectCategory.HARMFUL || isManagedElsewhere(effect)) continue;
            // The comparison is strict, so on equal durations the first instance found is kept.
            if (longest == null || instance.m_19557_() > longest.m_19557_()) {
                longest = instance;
            }
        }
        // The result reflects whether the removal actually took place.
        return longest != null && target.m_21195_(longest.m_19544_());
    }

    /** Effects handled by other managers, never purged here. */
    private static boolean isManagedElsewhere(MobEffect effect) {
        return effect == CalnotiaRPGAPI.getFearEffect()
                || effect == CalnotiaRPGAPI.getCharmEffect()
                || effect == CalnotiaRPGAPI.getFrostChillEffect()
                || effect == CalnotiaRPGAPI.getFrozenEffect();
    }

    // ---------------------------------------------------------------- internals

    private static void put(Map<UUID, Map<String, double[]>> table, LivingEntity target,
            String sourceId, int durationTicks, double value) {
        // Entries with a non-positive duration or a null key are ignored.
        if (target == null || target.m_9236_().m_5776_() || sourceId == null || durationTicks <= 0) return;
        // Each entry is keyed by source id, so granting again with the same id refreshes that
        // entry instead of stacking a new one.
        table.computeIfAbsent(target.m_20148_(), id -> new HashMap<>())
                .put(sourceId, new double[] { target.m_9236_().m_46467_() + durationTicks, value });
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (HEALING_RECEIVED.isEmpty() && DAMAGE_TAKEN.isEmpty()) return;
        // The tables are keyed by UUID rather than by weak references, so entries must be dropped
        // explicitly on death or logout.
        UUID id = event.getEntity().m_20148_();
        HEALING_RECEIVED.remove(id);
        DAMAGE_TAKEN.remove(id);
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        HEALING_RECEIVED.remove(id);
        DAMAGE_TAKEN.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HEALING_RECEIVED.clear();
        DAMAGE_TAKEN.clear();
    }
}
