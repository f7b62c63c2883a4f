/*
 * Party loot modes, each with a lowercase id that builds its translation key and lets callers look
 * modes up by id or by ordinal.
 */
package com.calnotia.aylelrpgleveling.api.type;

/**
 * Party loot distribution modes.
 */
public enum PartyLootMode {
    RANDOM("random"),
    ROUND_ROBIN("round_robin"),
    FREE_FOR_ALL("free_for_all");

    private final String id;

    PartyLootMode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTranslationKey() {
        return "chat.aylelrpgleveling.party.loot_mode." + id;
    }

    /**
     * Matching trims the input and ignores case, so " Round_Robin " gives ROUND_ROBIN; null or an
     * unmatched id returns the caller's fallback.
     */
    public static PartyLootMode fromId(String id, PartyLootMode fallback) {
        if (id == null) return fallback;
        for (PartyLootMode mode : values()) {
            if (mode.id.equalsIgnoreCase(id.trim())) {
                return mode;
            }
        }
        return fallback;
    }

    /**
     * Negative or too-large ordinals give RANDOM; reordering the constants changes what each
     * stored ordinal means.
     */
    public static PartyLootMode byOrdinal(int ordinal) {
        PartyLootMode[] values = values();
        if (ordinal < 0 || ordinal >= values.length) {
            return RANDOM;
        }
        return values[ordinal];
    }
}
