package com.calnotia.aylelrpgleveling.api;

import java.util.List;

/**
 * Table des stats dérivées affichées dans la fiche Grimoire.
 */
public final class DerivedStatDisplayTable {

    /** Identifiant de groupe. */
    public static final String GROUP_REGEN = "regen";
    /** Identifiant de groupe. */
    public static final String GROUP_PHYSICAL = "physical";
    /** Identifiant de groupe. */
    public static final String GROUP_MAGIC = "magic";
    /** Identifiant de groupe. */
    public static final String GROUP_RANGED = "ranged";
    /** Identifiant de groupe. */
    public static final String GROUP_GENERAL = "general";
    /** Identifiant de groupe. */
    public static final String GROUP_CRIT = "crit";
    /** Identifiant de groupe. */
    public static final String GROUP_DEFENSE = "defense";

    /**
     * Ligne d'affichage d'une stat dérivée.
     *
     * @param statName clé interne de stat dérivée
     * @param translationKey clé i18n affichée dans la fiche Grimoire
     * @param format format d'affichage final (ex: {@code "%.2f"}, {@code "+%.1f"}, {@code "%.2f%%"}, {@code "+%.2f%%"})
     * @param group identifiant de groupe (voir {@code GROUP_&#42;})
     */
    public record DerivedStatDisplay(String statName, String translationKey, String format, String group) {}

    /**
     * Table ordonnée des stats dérivées affichées dans le Grimoire.
     *
     * <p>Ordre par groupes : physique → magie → distance → critique → défense → général.</p>
     */
    private static final List<DerivedStatDisplay> ROWS = List.of(
            // Physique
            new DerivedStatDisplay("physical_damage", "aylelrpgleveling.grimoire.derived.physical_damage", "+%.1f", GROUP_PHYSICAL),
            new DerivedStatDisplay("physical_precision", "aylelrpgleveling.grimoire.derived.physical_precision", "%.2f", GROUP_PHYSICAL),
            new DerivedStatDisplay("physical_dodge", "aylelrpgleveling.grimoire.derived.physical_dodge", "%.2f", GROUP_PHYSICAL),
            new DerivedStatDisplay("physical_armor", "aylelrpgleveling.grimoire.derived.armor_physical", "%.2f", GROUP_PHYSICAL),
            new DerivedStatDisplay("armor_pen_physical", "aylelrpgleveling.grimoire.derived.armor_pen_physical", "%.2f", GROUP_PHYSICAL),
            new DerivedStatDisplay("endurance_regen_bonus", "aylelrpgleveling.grimoire.derived.endurance_regen_bonus", "+%.3f", GROUP_PHYSICAL),
            // Magie
            new DerivedStatDisplay("magic_damage", "aylelrpgleveling.grimoire.derived.magic_damage", "+%.1f", GROUP_MAGIC),
            new DerivedStatDisplay("magic_precision", "aylelrpgleveling.grimoire.derived.magic_precision", "%.2f", GROUP_MAGIC),
            new DerivedStatDisplay("magic_dodge", "aylelrpgleveling.grimoire.derived.magic_dodge", "%.2f", GROUP_MAGIC),
            new DerivedStatDisplay("magic_armor", "aylelrpgleveling.grimoire.derived.armor_magical", "%.2f", GROUP_MAGIC),
            new DerivedStatDisplay("armor_pen_magical", "aylelrpgleveling.grimoire.derived.armor_pen_magical", "%.2f", GROUP_MAGIC),
            new DerivedStatDisplay("mana_regen_bonus", "aylelrpgleveling.grimoire.derived.mana_regen_bonus", "+%.3f", GROUP_MAGIC),
            // Distance
            new DerivedStatDisplay("ranged_damage", "aylelrpgleveling.grimoire.derived.ranged_damage", "+%.1f", GROUP_RANGED),
            // Critique
            new DerivedStatDisplay("crit_rate", "aylelrpgleveling.grimoire.derived.crit_rate", "%.2f%%", GROUP_CRIT),
            new DerivedStatDisplay("crit_power", "aylelrpgleveling.grimoire.derived.crit_power", "+%.2f%%", GROUP_CRIT),
            // Défense
            new DerivedStatDisplay("block_chance", "aylelrpgleveling.grimoire.derived.block_chance", "%.2f%%", GROUP_DEFENSE),
            new DerivedStatDisplay("block_score", "aylelrpgleveling.grimoire.derived.block_score", "%.1f", GROUP_DEFENSE),
            new DerivedStatDisplay("perfect_block_chance", "aylelrpgleveling.grimoire.derived.perfect_block_chance", "%.2f%%", GROUP_DEFENSE),
            // Général
            new DerivedStatDisplay("attack_speed", "aylelrpgleveling.grimoire.derived.attack_speed", "+%.2f%%", GROUP_GENERAL),
            new DerivedStatDisplay("movement_speed", "aylelrpgleveling.grimoire.derived.movement_speed", "+%.4f", GROUP_GENERAL),
            new DerivedStatDisplay("alteration_resistance", "aylelrpgleveling.grimoire.derived.alteration_resistance", "%.1f", GROUP_GENERAL),
            new DerivedStatDisplay("alteration_power", "aylelrpgleveling.grimoire.derived.alteration_power", "%.1f", GROUP_GENERAL),
            new DerivedStatDisplay("guard_break", "aylelrpgleveling.grimoire.derived.guard_break", "%.1f", GROUP_GENERAL),
            new DerivedStatDisplay("drop_rate", "aylelrpgleveling.grimoire.derived.drop_rate", "+%.3f%%", GROUP_GENERAL)
    );

    /** Clé de traduction de la ligne de dégâts d'auto-attaque. */
    public static final String AUTO_DAMAGE_TRANSLATION_KEY = "aylelrpgleveling.grimoire.derived.auto_damage";
    /** Format d'auto-attaque. */
    public static final String AUTO_DAMAGE_FORMAT = "%.1f";
    /** Clé de valeur (APS). */
    public static final String ATTACKS_PER_SECOND_VALUE_KEY = "aylelrpgleveling.grimoire.value.attacks_per_second";
    /** Clé de valeur (BPS). */
    public static final String BLOCKS_PER_SECOND_VALUE_KEY = "aylelrpgleveling.grimoire.value.blocks_per_second";

    /** Table de stats dérivées à afficher. */
    public static List<DerivedStatDisplay> getRows() {
        // Returns the List.of table, which cannot be modified; its order is the display order.
        // Example: format "+%.2f%%" with value 12.5 displays "+12.50%".
        return ROWS;
    }

    /**
     * Retourne la clé de titre pour un groupe d'affichage.
     *
     * @param group identifiant de groupe, peut être {@code null}
     * @return clé i18n de titre, ou {@code null} pour un groupe {@code null} ou {@code regen}
     */
    public static String getGroupTitleKey(String group) {
        // Null and regen have no heading, so the caller should draw none. The regen stats in ROWS
        // are filed under physical and magic.
        if (group == null || GROUP_REGEN.equals(group)) {
            return null;
        }
        // Any other string gets a key built from it, including unknown groups: "crit" gives
        // "aylelrpgleveling.grimoire.group.crit".
        return "aylelrpgleveling.grimoire.group." + group;
    }

    /** Résout la stat de puissance d'auto-attaque en fonction du type de classe d'attaque. */
    public static String getAutoAttackPowerStat(String attackClassType) {
        // Group ids double as attack class types, and each maps to a statName present in ROWS. The
        // comparison is case-sensitive, and calling equals on the constant makes a null argument
        // fall through.
        if (GROUP_PHYSICAL.equals(attackClassType)) {
            return "physical_damage";
        }
        if (GROUP_MAGIC.equals(attackClassType)) {
            return "magic_damage";
        }
        if (GROUP_RANGED.equals(attackClassType)) {
            return "ranged_damage";
        }
        // Null means no auto-attack power stat; this covers null, unknown types and groups such as
        // "crit".
        return null;
    }

    /**
     * Constants and lookups only; never instantiated.
     */
    private DerivedStatDisplayTable() {}
}
