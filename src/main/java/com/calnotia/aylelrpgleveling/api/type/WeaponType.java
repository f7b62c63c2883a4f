package com.calnotia.aylelrpgleveling.api.type;

import java.util.Locale;

/**
 * Types d'arme reconnus par le combat RPG. Les noms servent de clés de config
 * ({@code weapon_type_attack}, {@code weapon.speed.<NOM>}) et sont lus par {@link #fromName}.
 */
public enum WeaponType {
    DAGUE,
    EPEE_1_MAIN,
    HACHE_1_MAIN,
    MASSE_1_MAIN,
    FAUX_1_MAIN,
    EPEE_2_MAINS,
    HACHE_2_MAINS,
    MASSE_2_MAINS,
    FAUX_2_MAINS,
    LANCE,
    TRIDENT,
    BATON,
    ARC,
    ARBALETE,
    BOUCLIER;

    /**
     * Type d'arme d'un nom de config, casse ignorée ("epee_1_main" donne EPEE_1_MAIN). Null pour
     * un nom null, inconnu ou "AUCUN".
     */
    public static WeaponType fromName(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        // "AUCUN" is no constant, so it falls through to null like any unknown name.
        for (WeaponType type : values()) {
            if (type.name().equals(key)) return type;
        }
        return null;
    }

    /** Clé de traduction pour l'affichage dans les tooltips et les packs de langue. */
    public String getTranslationKey() {
        // For example, EPEE_1_MAIN gives "tooltip.aylelrpgleveling.weapon_type.epee_1_main".
        return "tooltip.aylelrpgleveling.weapon_type." + name().toLowerCase(Locale.ROOT);
    }
}
