package com.calnotia.aylelrpgleveling.api.type;

import java.util.Locale;

/**
 * Les 9 statistiques majeures des entités RPG.
 */
public enum MajorStatType {
    FORCE,
    VITALITE,
    INTELLIGENCE,
    SAGESSE,
    VOLONTE,
    AGILITE,
    DEXTERITE,
    VITESSE,
    CHANCE;

    /** Clé de traduction pour l'affichage dans les tooltips et les packs de langue. */
    public String getTranslationKey() {
        // Locale.ROOT keeps keys stable under any default locale. For example, VITALITE gives
        // "aylelrpgleveling.stat.vitalite".
        return "aylelrpgleveling.stat." + name().toLowerCase(Locale.ROOT);
    }
}
