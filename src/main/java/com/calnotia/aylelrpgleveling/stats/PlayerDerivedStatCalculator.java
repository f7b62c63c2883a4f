package com.calnotia.aylelrpgleveling.stats;

import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.client.hud.StatsConfigClientCache;
import com.calnotia.aylelrpgleveling.config.StatsConfigLoader;
import com.calnotia.aylelrpgleveling.item.ClassCardItem;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Computes the full set of derived combat stats from a player's major stat allocation.
 *
 * <p>Takes the EnumMap of major stat points and converts them into derived stats using
 * the conversion rates from {@link StatsConfigLoader} (or the client-side cache), then
 * clamps the results to the configured per-stat caps.</p>
 *
 * <p>The result is a {@code Map<String, Double>} keyed by derived stat name (e.g.
 * "physical_damage", "hp_max", "physical_dodge").</p>
 */
public class PlayerDerivedStatCalculator {

    /**
     * Calculate all derived stats from the given major stat allocation.
     *
     * @param majorStats the player's current major stat points
     * @return mutable map of derived stat name → calculated value (before percent bonuses)
     * @see #calculate(EnumMap, Map, ItemStack) the full pipeline, which also reads the
     *      equipped Class Card's conversions
     */
    public static Map<String, Double> calculate(EnumMap<MajorStatType, Integer> majorStats) {
        // Baseline-only path: no percent bonuses and no Class Card conversions.
        return calculate(majorStats, null);
    }

    /**
     * @param derivedPercentBonuses full map of {@code derived_key → percent} (e.g. gear
     *        bonuses), or {@code null}/empty to skip. Applied after conversion, before caps.
     */
    public static Map<String, Double> calculate(EnumMap<MajorStatType, Integer> majorStats,
                                                Map<String, Double> derivedPercentBonuses) {
        // An empty map (never null) is passed because the engine calls isEmpty() on it without a
        // null check.
        return calculate(majorStats, derivedPercentBonuses, Collections.emptyMap());
    }

    /**
     * Full pipeline: resolves the Class Card's conversions itself
     * ({@link #classConversionsOf(ItemStack)}) and adds them on top of the baseline
     * conversions before percent bonuses and caps.
     */
    public static Map<String, Double> calculate(EnumMap<MajorStatType, Integer> majorStats,
                                                Map<String, Double> derivedPercentBonuses,
                                                ItemStack equippedCard) {
        // A null or card-less stack resolves to an empty map, so this matches the baseline result.
        return calculate(majorStats, derivedPercentBonuses, classConversionsOf(equippedCard));
    }

    /**
     * The conversions a class card grants: its {@code getClassStatConversions()} map,
     * or an empty map when there is no card or no conversions.
     */
    public static Map<MajorStatType, Map<String, Double>> classConversionsOf(ItemStack equippedCard) {
        // A null stack, or one for which m_41619_ holds, grants no conversions.
        if (equippedCard == null || equippedCard.m_41619_()) return Collections.emptyMap();
        IClassCard card = ClassCardItem.getClassCard(equippedCard);
        if (card == null) return Collections.emptyMap();
        Map<MajorStatType, Map<String, Double>> conversions = card.getClassStatConversions();
        return conversions == null ? Collections.emptyMap() : conversions;
    }

    /** Explicit-conversions variant: extra conversions are supplied by the caller. */
    public static Map<String, Double> calculateWithConversions(
            EnumMap<MajorStatType, Integer> majorStats,
            Map<String, Double> derivedPercentBonuses,
            Map<MajorStatType, Map<String, Double>> extraConversions) {
        // Null is normalized here because the engine reads classConversions without a null check.
        return calculate(majorStats, derivedPercentBonuses,
                extraConversions == null ? Collections.emptyMap() : extraConversions);
    }

    /** Shared engine. When {@code classConversions} is empty only the baseline conversions apply. */
    private static Map<String, Double> calculate(EnumMap<MajorStatType, Integer> majorStats,
                                                 Map<String, Double> derivedPercentBonuses,
                                                 Map<MajorStatType, Map<String, Double>> classConversions) {
        Map<String, Double> derived = new HashMap<>();

        // These names are the complete output key set. Class conversions and percent bonuses for
        // any other key are silently dropped.
        String[] derivedNames = {
                "physical_damage", "magic_damage", "ranged_damage", "hp_max", "mana_max",
                "endurance", "attack_speed", "physical_dodge", "magic_dodge",
                "physical_precision", "magic_precision", "crit_rate", "crit_power",
                "movement_speed", "alteration_resistance", "drop_rate",
                "mana_regen_bonus", "endurance_regen_bonus",
                "physical_armor", "magic_armor",
                "armor_pen_physical", "armor_pen_magical",
                "alteration_power",
                "block_score", "guard_break"
        };

        // Every name is seeded with 0.0, so the result always holds all keys and the cap step's
        // get(name) never unboxes null.
        for (String name : derivedNames) {
            derived.put(name, 0.0);
        }

        // Prefer the client-side config cache when running on a client that has it loaded.
        boolean useClientCache = false;
        // Any exception while probing the side or the cache falls back to StatsConfigLoader.
        try {
            useClientCache = FMLEnvironment.dist.isClient() && StatsConfigClientCache.isLoaded();
        } catch (Exception ignored) {}

        for (MajorStatType stat : MajorStatType.values()) {
            // A missing stat counts as 0 and is skipped. Negative points are not skipped and
            // subtract through every non-zero conversion.
            int points = majorStats.getOrDefault(stat, 0);
            if (points == 0) continue;

            // Config lookups use the lower-cased enum constant name, so config keys must be
            // lower-case.
            String statKey = stat.name().toLowerCase();

            for (String derivedName : derivedNames) {
                double conversion = useClientCache
                        ? StatsConfigClientCache.getConversion(statKey, derivedName)
                        : StatsConfigLoader.getConversion(statKey, derivedName);
                if (conversion != 0.0) {
                    // Adds rate × points, e.g. a rate of 0.5 with 10 points adds 5.0.
                    derived.merge(derivedName, conversion * points, Double::sum);
                }
            }
        }

        // Class Card conversions: ADD each extra per-major-stat increment onto the
        // derived map. Keys not in `derived` are skipped.
        if (!classConversions.isEmpty()) {
            for (Map.Entry<MajorStatType, Map<String, Double>> entry : classConversions.entrySet()) {
                // Class conversions scale with the same point count as the baseline, so a stat
                // with 0 points grants nothing from the card.
                int points = majorStats.getOrDefault(entry.getKey(), 0);
                if (points == 0) continue;
                Map<String, Double> byDerived = entry.getValue();
                if (byDerived == null) continue;
                for (Map.Entry<String, Double> conv : byDerived.entrySet()) {
                    Double perPoint = conv.getValue();
                    if (perPoint == null) continue;
                    // A card cannot introduce new derived keys; only names seeded above are
                    // increased.
                    if (derived.containsKey(conv.getKey())) {
                        derived.merge(conv.getKey(), perPoint * points, Double::sum);
                    }
                }
            }
        }

        // Apply multiplicative derived bonuses before per-stat caps.
        // Zero is neutral; negative values downgrade, capped at a zero result.
        if (derivedPercentBonuses != null && !derivedPercentBonuses.isEmpty()) {
            for (Map.Entry<String, Double> bonus : derivedPercentBonuses.entrySet()) {
                Double base = derived.get(bonus.getKey());
                if (base == null) continue;
                Double percent = bonus.getValue();
                if (percent == null) continue;
                // Factor is 1 + percent/100, floored at 0. Example: base 20 with +50 gives 30;
                // with -150 the factor clamps to 0 and the result is 0.
                derived.put(bonus.getKey(), base * Math.max(0.0, 1.0 + (percent / 100.0)));
            }
        }

        // Apply per-derived-stat caps
        for (String name : derivedNames) {
            // A cap of 0 or less means uncapped. Caps run after percent bonuses so gear cannot
            // push a stat past its cap. Only an upper bound applies; negative totals pass through.
            double cap = useClientCache ? StatsConfigClientCache.getCap(name) : StatsConfigLoader.getCap(name);
            if (cap > 0) {
                derived.put(name, Math.min(derived.get(name), cap));
            }
        }

        // Returns a mutable HashMap containing every name in derivedNames.
        return derived;
    }
}
