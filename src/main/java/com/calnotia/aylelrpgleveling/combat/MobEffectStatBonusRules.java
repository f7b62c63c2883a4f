package com.calnotia.aylelrpgleveling.combat;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Maps vanilla {@link MobEffect}s to RPG stat percentage bonuses.
 *
 * <p>Each configured percent is multiplied by the effect's level ({@code amplifier + 1})
 * and by the effect's potency factor.</p>
 */
public final class MobEffectStatBonusRules {

    /** Outer key: MobEffect registry ResourceLocation string (e.g. "minecraft:strength"). */
    private static volatile Map<String, Map<String, Double>> rules = Map.of();

    /**
     * Cache of the rules resolved against the effect registry. Null means the next lookup rebuilds
     * it from the current rules.
     */
    private static volatile Map<MobEffect, Map<String, Double>> resolved = null;

    /** Effect-percent key for auto-attack damage bonuses. */
    public static final String AUTO_ATTACK_DAMAGE_KEY = "auto_attack_damage";

    /** Prefix for per-element resistance keys: {@code element_resistance_<element>}. */
    public static final String ELEMENT_RESISTANCE_PREFIX = "element_resistance_";

    private MobEffectStatBonusRules() {}

    /**
     * Replaces every rule. A null map, null ids and null percent maps are dropped. Each inner map
     * is copied, so later edits to the caller's maps have no effect here. Map.copyOf throws on a
     * null key or value inside a percent map.
     */
    public static void setRules(Map<String, Map<String, Double>> newRules) {
        Map<String, Map<String, Double>> copy = new HashMap<>();
        if (newRules != null) {
            newRules.forEach((id, percents) -> {
                if (id != null && percents != null) {
                    copy.put(id, Map.copyOf(percents));
                }
            });
        }
        synchronized (MobEffectStatBonusRules.class) {
            rules = Map.copyOf(copy);
            // Cleared after the new rules are published, so the next resolve() rebuilds from them.
            resolved = null;
        }
    }

    /** All configured effect rules keyed by MobEffect registry ID string. */
    public static Map<String, Map<String, Double>> getRules() {
        return rules;
    }

    /**
     * Adds the percentage bonuses provided by {@code entity}'s active effects to
     * {@code sums} (creating a new map if {@code sums} is {@code null}).
     */
    static Map<String, Double> addActiveEffectPercents(LivingEntity entity,
                                                        Map<String, Double> sums) {
        if (entity.m_21221_().isEmpty()) return sums;
        Map<MobEffect, Map<String, Double>> current = resolve();
        if (current.isEmpty()) return sums;
        for (Map.Entry<MobEffect, Map<String, Double>> rule : current.entrySet()) {
            MobEffectInstance instance = entity.m_21124_(rule.getKey());
            if (instance == null) continue;
            // Worked example: amplifier 1 gives level 2. With 10% configured and a potency factor
            // of 1.0, this adds 20%.
            int displayLevel = instance.m_19564_() + 1;
            // An amplifier of -1 or lower contributes nothing.
            if (displayLevel <= 0) continue;
            // Scale by the effect's potency factor.
            double factor = displayLevel * PotionPotencyActiveEffectStore.magnitudeFactor(entity, rule.getKey());
            // Created only when an effect matches, so a caller that passed null still gets null
            // back if none apply.
            if (sums == null) sums = new HashMap<>();
            for (Map.Entry<String, Double> bonus : rule.getValue().entrySet()) {
                // When several effects share a key, their amounts add up.
                sums.merge(bonus.getKey(), bonus.getValue() * factor, Double::sum);
            }
        }
        return sums;
    }

    /**
     * Returns the total percentage bonus for {@code key} (e.g. {@code "auto_attack_damage"}) from {@code entity}'s
     * active vanilla effects, or {@code 0} if none contribute.
     */
    public static double getEffectPercent(LivingEntity entity, String key) {
        if (entity == null || entity.m_21221_().isEmpty()) return 0.0;
        Map<MobEffect, Map<String, Double>> current = resolve();
        if (current.isEmpty()) return 0.0;
        double total = 0.0;
        for (Map.Entry<MobEffect, Map<String, Double>> rule : current.entrySet()) {
            Double pct = rule.getValue().get(key);
            if (pct == null) continue;
            MobEffectInstance inst = entity.m_21124_(rule.getKey());
            if (inst == null) continue;
            total += pct * (inst.m_19564_() + 1)
                    * PotionPotencyActiveEffectStore.magnitudeFactor(entity, rule.getKey());
        }
        return total;
    }

    /**
     * Returns the accumulated elemental resistance percentage for {@code element}
     * from {@code entity}'s active vanilla effects, or {@code 0} if none contribute.
     */
    public static double getElementResistancePercent(LivingEntity entity, String element) {
        if (entity.m_21221_().isEmpty()) return 0.0;
        return getEffectPercent(entity, ELEMENT_RESISTANCE_PREFIX + element);
    }

    /** Resolves the string-keyed rules map to MobEffect references (cached). */
    private static Map<MobEffect, Map<String, Double>> resolve() {
        // Reads the volatile field once, so the null check and the return see the same map.
        Map<MobEffect, Map<String, Double>> current = resolved;
        if (current != null) return current;
        // Keyed by reference. Lookups pass back the same effect instances taken from the registry.
        Map<MobEffect, Map<String, Double>> built = new IdentityHashMap<>();
        Map<String, Map<String, Double>> source = rules;
        for (Map.Entry<String, Map<String, Double>> entry : source.entrySet()) {
            ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
            // Entries whose id gives null here, or that match no registered effect, are skipped
            // without error.
            if (id == null) continue;
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
            if (effect != null) {
                built.put(effect, entry.getValue());
            }
        }
        synchronized (MobEffectStatBonusRules.class) {
            if (rules == source) resolved = built;
        }
        return built;
    }
}
