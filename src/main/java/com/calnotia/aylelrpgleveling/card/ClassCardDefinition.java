/*
 * Holds the data the card types share and derives their level-scaled values: a card id,
 * translation key, rarity, description key and a per-stat base bonus map, all fixed at
 * construction. getStatBonuses treats any card level below 1 as tier 1. It multiplies every base
 * bonus by the tier and caches one unmodifiable map per tier, so repeated lookups for a tier reuse
 * the same map. getMaxClassLevel scales the card level by the configured levels per tier. A static
 * table maps card ids to collection numbers and gives 0 for null or unknown ids.
 */
package com.calnotia.aylelrpgleveling.card;

import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.api.style.TooltipStyle;
import com.calnotia.aylelrpgleveling.api.type.MajorStatType;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Base class for the common tiered mechanics of class cards. */
public class ClassCardDefinition implements IClassCard {

    /**
     * Filled once by the static block below; after that, only collectionNumberOf reads it.
     */
    private static final Map<String, Integer> COLLECTION_NUMBERS = new HashMap<>();

    /**
     * A null id short-circuits to 0, and an id missing from the table also yields 0, e.g.
     * "mage_eau" gives 11 and "unknown" gives 0.
     */
    public static int collectionNumberOf(String cardId) {
        if (cardId == null) return 0;
        return COLLECTION_NUMBERS.getOrDefault(cardId, 0);
    }

    static {
        // Keys must match the card ids the subclasses pass to the constructor, such as "archer",
        // or the lookup falls back to 0.
        COLLECTION_NUMBERS.put("adventurer", 1);
        COLLECTION_NUMBERS.put("guerrier", 2);
        COLLECTION_NUMBERS.put("archer", 3);
        COLLECTION_NUMBERS.put("mage", 4);
        COLLECTION_NUMBERS.put("bard", 5);
        COLLECTION_NUMBERS.put("voleur", 6);
        COLLECTION_NUMBERS.put("necromancer", 7);
        COLLECTION_NUMBERS.put("assassin", 8);
        COLLECTION_NUMBERS.put("chevalier", 9);
        COLLECTION_NUMBERS.put("paladin", 10);
        COLLECTION_NUMBERS.put("mage_eau", 11);
        COLLECTION_NUMBERS.put("mage_neige", 12);
    }

    private final String cardId;
    private final String translationKey;
    private final TooltipStyle.Rarity rarity;
    private final String rpDescription;
    /**
     * Never null, because copyOf turns a null or empty argument into an empty map.
     */
    private final Map<MajorStatType, Integer> baseStatBonuses;

    /** Cache of per-tier stat bonus maps, keyed by {@code tier}. */
    private final Map<Integer, Map<MajorStatType, Integer>> bonusCache = new ConcurrentHashMap<>();

    public ClassCardDefinition(
            String cardId,
            String translationKey,
            TooltipStyle.Rarity rarity,
            Map<MajorStatType, Integer> baseStatBonuses,
            String rpDescription) {
        this.cardId = cardId;
        this.translationKey = translationKey;
        this.rarity = rarity;
        this.rpDescription = rpDescription;
        // Copied, so changes to the caller's map after construction don't reach this card or its
        // cached tier maps.
        this.baseStatBonuses = copyOf(baseStatBonuses);
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    @Override
    public String getTranslationKey() {
        return translationKey;
    }

    @Override
    public TooltipStyle.Rarity getRarity() {
        return rarity;
    }

    @Override
    public String getRpDescription() {
        return rpDescription;
    }

    @Override
    public int getMaxClassLevel(int cardLevel) {
        // Linear in card level with no clamp: with 10 levels per tier configured, card level 3
        // allows class level 30, and card level 0 gives 0.
        return cardLevel * LevelingConfigLoader.getLevelsPerTier();
    }

    @Override
    public Map<MajorStatType, Integer> getStatBonuses(int cardLevel) {
        // Levels 0 and below share the tier-1 cache entry, so base bonuses are never multiplied by
        // zero or a negative factor.
        int tier = Math.max(1, cardLevel);
        // The tier map is built only on the first request for that tier; later calls return that
        // same instance.
        return bonusCache.computeIfAbsent(tier, this::multiplyBase);
    }

    /**
     * Multiplies each base value by the tier, e.g. DEXTERITE 11 at tier 3 gives 33; a null value
     * becomes 0, and stats absent from the base map stay absent.
     */
    private Map<MajorStatType, Integer> multiplyBase(int tier) {
        if (baseStatBonuses.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<MajorStatType, Integer> result = new EnumMap<>(MajorStatType.class);
        for (Map.Entry<MajorStatType, Integer> entry : baseStatBonuses.entrySet()) {
            Integer base = entry.getValue();
            result.put(entry.getKey(), base == null ? 0 : base * tier);
        }
        // Unmodifiable because the cached map is shared by every later caller asking for this
        // tier.
        return result.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(result);
    }

    /**
     * Empty input returns early, because EnumMap's Map constructor throws on an empty map that is
     * not itself an EnumMap.
     */
    private static Map<MajorStatType, Integer> copyOf(Map<MajorStatType, Integer> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(new EnumMap<>(source));
    }
}
