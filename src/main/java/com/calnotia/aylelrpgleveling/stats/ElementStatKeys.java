/*
 * Builds and caches stat keys for elements by joining a fixed prefix to the lower-cased element
 * name, so "Fire" becomes "element_damage_fire"; a null element throws, because ConcurrentHashMap
 * rejects null keys.
 */
package com.calnotia.aylelrpgleveling.stats;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ElementStatKeys {

    public static final String DAMAGE_PREFIX = "element_damage_";
    public static final String RESISTANCE_PREFIX = "element_resistance_";

    /**
     * Keyed by the element exactly as passed, so "Fire" and "fire" are stored as two entries with
     * the same value.
     */
    private static final Map<String, String> DAMAGE_KEYS = new ConcurrentHashMap<>();
    private static final Map<String, String> RESISTANCE_KEYS = new ConcurrentHashMap<>();

    private ElementStatKeys() {}

    public static String damageKey(String element) {
        return DAMAGE_KEYS.computeIfAbsent(element, e -> DAMAGE_PREFIX + e.toLowerCase(Locale.ROOT));
    }

    public static String resistanceKey(String element) {
        return RESISTANCE_KEYS.computeIfAbsent(element, e -> RESISTANCE_PREFIX + e.toLowerCase(Locale.ROOT));
    }
}
