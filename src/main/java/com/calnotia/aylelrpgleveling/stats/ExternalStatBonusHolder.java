/*
 * Combines stat bonuses from several named producers into cached totals: major stat points per
 * MajorStatType and percentage bonuses per derived-stat key. set and remove update one producer
 * and then recompute every total from bySource, so reads are simple map lookups.
 * replaceTotalsFromServer instead overwrites the totals directly and empties bySource. After it,
 * the next set or remove rebuilds the totals only from producers added since, which drops the
 * server values. Inputs are always cleaned first, so stored maps never hold null, zero, NaN or
 * infinite values.
 */
package com.calnotia.aylelrpgleveling.stats;

import com.calnotia.aylelrpgleveling.api.type.MajorStatType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holder of cumulative external stat bonuses, tracked per producer source id.
 * <p>
 * The holder keeps cached totals so reads do not re-sum every source. It performs no locking.
 */
public final class ExternalStatBonusHolder {

    /**
     * Cleaned contribution of each producer; totals are derived only from this map.
     */
    private final Map<String, SourceBonus> bySource = new HashMap<>();
    /**
     * Sums per stat with zero entries removed, so a stat absent here reads as 0.
     */
    private final EnumMap<MajorStatType, Integer> majorTotals = new EnumMap<>(MajorStatType.class);
    private final Map<String, Double> derivedPercentTotals = new HashMap<>();
    /**
     * A read-only view of the live totals, so callers see later changes without calling the getter
     * again.
     */
    private final Map<String, Double> derivedPercentView = Collections.unmodifiableMap(derivedPercentTotals);

    /** Adds or replaces one producer's contribution.
     *
     * @return true when the producer's cleaned contribution actually changed.
     */
    public boolean set(String sourceId, Map<MajorStatType, Integer> major, Map<String, Double> derivedPercent) {
        // An empty or null id is rejected without touching anything.
        if (sourceId == null || sourceId.isEmpty()) {
            return false;
        }
        EnumMap<MajorStatType, Integer> cleanMajor = cleanMajor(major);
        Map<String, Double> cleanPercent = cleanPercent(derivedPercent);

        // A contribution that is empty after cleaning removes the producer. Passing only zeros
        // therefore clears it.
        if (cleanMajor.isEmpty() && cleanPercent.isEmpty()) {
            return remove(sourceId);
        }

        SourceBonus previous = bySource.get(sourceId);
        // Comparing the cleaned maps skips a full rebuild when a producer sends the same values
        // again.
        if (previous != null && previous.major.equals(cleanMajor) && previous.derivedPercent.equals(cleanPercent)) {
            return false;
        }
        bySource.put(sourceId, new SourceBonus(cleanMajor, cleanPercent));
        rebuildTotals();
        return true;
    }

    /** Drops one producer's contribution.
     *
     * @return true when that producer was contributing something.
     */
    public boolean remove(String sourceId) {
        if (sourceId == null || bySource.remove(sourceId) == null) {
            return false;
        }
        rebuildTotals();
        return true;
    }

    /**
     * Replaces the cached totals wholesale with values received from the server, discarding
     * the per-source breakdown.
     *
     * @return true when the totals actually changed.
     */
    public boolean replaceTotalsFromServer(Map<MajorStatType, Integer> major, Map<String, Double> derivedPercent) {
        EnumMap<MajorStatType, Integer> cleanMajor = cleanMajor(major);
        Map<String, Double> cleanPercent = cleanPercent(derivedPercent);
        // Compared after cleaning, so sending {STR: 0} when the totals are empty counts as
        // unchanged.
        if (majorTotals.equals(cleanMajor) && derivedPercentTotals.equals(cleanPercent)) {
            return false;
        }
        bySource.clear();
        majorTotals.clear();
        majorTotals.putAll(cleanMajor);
        derivedPercentTotals.clear();
        derivedPercentTotals.putAll(cleanPercent);
        return true;
    }

    public int getMajorBonus(MajorStatType stat) {
        Integer value = majorTotals.get(stat);
        return value == null ? 0 : value;
    }

    public Map<String, Double> getDerivedPercentBonuses() {
        return derivedPercentView;
    }

    public boolean isEmpty() {
        return majorTotals.isEmpty() && derivedPercentTotals.isEmpty();
    }

    /**
     * Recomputes both totals from scratch by summing every producer. For example, +3 STR from one
     * producer and -3 STR from another cancel out and the entry is removed.
     */
    private void rebuildTotals() {
        majorTotals.clear();
        derivedPercentTotals.clear();
        for (SourceBonus bonus : bySource.values()) {
            for (Map.Entry<MajorStatType, Integer> e : bonus.major.entrySet()) {
                majorTotals.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            for (Map.Entry<String, Double> e : bonus.derivedPercent.entrySet()) {
                derivedPercentTotals.merge(e.getKey(), e.getValue(), Double::sum);
            }
        }
        // Removing zero sums keeps isEmpty true when all contributions cancel.
        majorTotals.values().removeIf(v -> v == 0);
        derivedPercentTotals.values().removeIf(v -> v == 0.0d);
    }

    /**
     * Keeps only non-null keys with non-null, non-zero values. Returns an empty map for null
     * input.
     */
    private static EnumMap<MajorStatType, Integer> cleanMajor(Map<MajorStatType, Integer> source) {
        EnumMap<MajorStatType, Integer> clean = new EnumMap<>(MajorStatType.class);
        if (source == null) {
            return clean;
        }
        for (Map.Entry<MajorStatType, Integer> e : source.entrySet()) {
            if (e.getKey() != null && e.getValue() != null && e.getValue() != 0) {
                clean.put(e.getKey(), e.getValue());
            }
        }
        return clean;
    }

    /**
     * Drops null or empty keys and values that are null, zero, NaN or infinite, so one bad number
     * cannot poison a total.
     */
    private static Map<String, Double> cleanPercent(Map<String, Double> source) {
        Map<String, Double> clean = new HashMap<>();
        if (source == null) {
            return clean;
        }
        for (Map.Entry<String, Double> e : source.entrySet()) {
            String key = e.getKey();
            Double value = e.getValue();
            if (key == null || key.isEmpty() || value == null || value == 0.0d
                    || Double.isNaN(value) || Double.isInfinite(value)) {
                continue;
            }
            clean.put(key, value);
        }
        return clean;
    }

    /** Per-producer contribution: major bonus map plus derived percentage shares. */
    private static final class SourceBonus {
        /**
         * Both maps come from the clean methods and are never modified after construction.
         */
        final EnumMap<MajorStatType, Integer> major;
        final Map<String, Double> derivedPercent;

        SourceBonus(EnumMap<MajorStatType, Integer> major, Map<String, Double> derivedPercent) {
            this.major = major;
            this.derivedPercent = derivedPercent;
        }
    }
}
