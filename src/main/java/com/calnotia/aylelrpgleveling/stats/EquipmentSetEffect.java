/*
 * Holds one parsed set-bonus effect: a lower-cased type, an optional lower-cased element, and
 * every other primitive JSON field sorted by kind into number, flag and text maps. Consumers read
 * parameters through number/flag/text with a fallback, or through helpers that convert seconds to
 * ticks (20 per second) and clamp negatives to zero. isKnownType checks the type against the
 * constants declared here.
 */
package com.calnotia.aylelrpgleveling.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class EquipmentSetEffect {

    /**
     * Type strings are lower case because fromJson lower-cases the parsed type before it is
     * compared with them.
     */
    public static final String WATER_BREATHING = "water_breathing";
    public static final String UNDERWATER_VISION = "underwater_vision";
    public static final String SWIM_SPEED_PERCENT = "swim_speed_percent";
    public static final String ELEMENT_DAMAGE_PERCENT = "element_damage_percent";
    public static final String ELEMENT_RESISTANCE_PERCENT = "element_resistance_percent";
    public static final String MANA_REGEN_PERCENT = "mana_regen_percent";
    public static final String ALTERATION_POWER = "alteration_power";

    public static final String SLOW_ATTACKER_ON_HIT = "slow_attacker_on_hit";
    public static final String LOW_HEALTH_ABSORPTION_SHIELD = "low_health_absorption_shield";
    public static final String SPELL_HIT_SLOW = "spell_hit_slow";
    public static final String SPELL_BEAM = "spell_beam";

    private final String type;
    private final String element;
    /**
     * Parameter maps keyed by JSON field name, filled only by fromJson and never changed
     * afterwards.
     */
    private final Map<String, Double> numbers;
    private final Map<String, Boolean> flags;
    private final Map<String, String> texts;

    private EquipmentSetEffect(String type, String element, Map<String, Double> numbers, Map<String, Boolean> flags,
            Map<String, String> texts) {
        this.type = type;
        this.element = element;
        this.numbers = numbers;
        this.flags = flags;
        this.texts = texts;
    }

    /**
     * Returns null when the JSON is null, has no "type", or has a "type" that cannot be read as a
     * string. Unknown types are still accepted here.
     */
    public static EquipmentSetEffect fromJson(JsonObject json) {
        if (json == null || !json.has("type")) {
            return null;
        }

        String type;
        try {
            type = json.get("type").getAsString().toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return null;
        }

        String element = null;
        Map<String, Double> numbers = new HashMap<>();
        Map<String, Boolean> flags = new HashMap<>();
        Map<String, String> texts = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            // Arrays, objects and JSON null are skipped because only primitives can be sorted into
            // the three maps.
            if (key.equals("type") || !entry.getValue().isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
            // "element" is stored only in its own field, never in texts, so text("element", ...)
            // always returns the fallback.
            if (key.equals("element")) {
                element = value.getAsString().toLowerCase(Locale.ROOT);
            } else if (value.isNumber()) {
                numbers.put(key, value.getAsDouble());
            } else if (value.isBoolean()) {
                flags.put(key, value.getAsBoolean());
            } else {
                texts.put(key, value.getAsString());
            }
        }

        // Empty maps are swapped for the shared immutable empty map. Lookups behave the same
        // either way.
        return new EquipmentSetEffect(
                type,
                element,
                numbers.isEmpty() ? Collections.emptyMap() : numbers,
                flags.isEmpty() ? Collections.emptyMap() : flags,
                texts.isEmpty() ? Collections.emptyMap() : texts
        );
    }

    public String getType() {
        return type;
    }

    public String getElement() {
        return element;
    }

    /**
     * A missing key returns the fallback; the stored value is returned even when it is 0.
     */
    public double number(String key, double fallback) {
        Double value = numbers.get(key);
        return value != null ? value : fallback;
    }

    public boolean flag(String key, boolean fallback) {
        Boolean value = flags.get(key);
        return value != null ? value : fallback;
    }

    public String text(String key, String fallback) {
        String value = texts.get(key);
        return value != null ? value : fallback;
    }

    public double value() {
        return number("value", 0.0d);
    }

    /**
     * Seconds become ticks at 20 per second, rounded, and negatives become 0. For example, 1.5
     * seconds gives 30 ticks and 0.03 seconds gives 1.
     */
    public int durationTicks() {
        return (int) Math.round(Math.max(0.0d, number("seconds", 0.0d)) * 20.0d);
    }

    /**
     * Fractions are truncated and negatives clamped, so 2.9 gives 2 and -1 gives 0.
     */
    public int amplifier() {
        return (int) Math.max(0.0d, number("amplifier", 0.0d));
    }

    /**
     * Uses the same seconds-to-ticks conversion as durationTicks, so a cooldown of 2.5 seconds
     * gives 50 ticks.
     */
    public long cooldownTicks() {
        return Math.round(Math.max(0.0d, number("cooldown_seconds", 0.0d)) * 20.0d);
    }

    /**
     * Because fromJson lower-cases the type, "Spell_Beam" in JSON also counts as known.
     */
    public boolean isKnownType() {
        return switch (type) {
            case WATER_BREATHING,
                    UNDERWATER_VISION,
                    SWIM_SPEED_PERCENT,
                    ELEMENT_DAMAGE_PERCENT,
                    ELEMENT_RESISTANCE_PERCENT,
                    MANA_REGEN_PERCENT,
                    ALTERATION_POWER,
                    SLOW_ATTACKER_ON_HIT,
                    LOW_HEALTH_ABSORPTION_SHIELD,
                    SPELL_HIT_SLOW,
                    SPELL_BEAM -> true;
            default -> false;
        };
    }
}
