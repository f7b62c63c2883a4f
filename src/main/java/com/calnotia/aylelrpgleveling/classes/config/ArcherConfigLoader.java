package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Config des skills de la classe Archer. Fichier {@code archer_config.json}. Un fichier
 * existant N'EST PAS réécrit par le merge (seuls les nouveaux champs sont ajoutés), puis
 * les valeurs sont lues depuis le JSON et gardées en mémoire.
 *
 * Chaque skill a son bloc dédié, avec ses clés préfixées par le nom du skill (pour qu'on
 * s'y retrouve quand il y en a plusieurs). Actuellement :
 *   - Oeil du chasseur : +X% de dégâts sur mes flèches et sorts à chaque flèche ou sort
 *     qui touche un ennemi, jusqu'à N cumuls ; tous tombent après D secondes sans
 *     toucher. Les 3 niveaux d'utilisation donnent des valeurs différentes.
 *   - Ricochet : chance par niveau que mes flèches rebondissent sur l'ennemi le
 *     plus proche (≠ cible touchée) dans un rayon R, et dégâts % de la fleche d'origine.
 */
public class ArcherConfigLoader {

    private static final String FILE = "archer_config.json";

    // ── Oeil du chasseur ────────────────────────────────────────────────────
    /** % de dégâts ajoutés PAR CUMUL selon le niveau d'utilisation (1..3). Index 0 = niveau 1. */
    private static volatile double[] eyePercentPerStackByLevel = {1.0, 1.5, 2.0};
    /** Nombre max de cumuls. */
    private static volatile int eyeMaxStacks = 5;
    /** Durée en ticks après la dernière touche avant reset. */
    private static volatile int eyeDurationTicks = 100;

    // ── Ricochet ─────────────────────────────────────────────────────────────
    /** % de chance de ricochet (0..100) selon le niveau du skill, index 0 = niveau 1. */
    private static volatile double[] ricochetChanceByLevel = {10.0, 15.0, 20.0};
    /** Rayon (en blocs) autour de la cible d'origine pour choisir l'enchaînement. */
    private static volatile double ricochetRadiusBlocks = 5.0;
    /** % des dégâts de la flèche d'origine infligés au rebond (100 = plein tir). */
    private static volatile double ricochetDamagePercent = 50.0;
    /** Vitesse de la flèche rebondie, en blocs par tick (au moins 0.5). */
    private static volatile double ricochetArrowSpeed = 2.0;

    /**
     * Reads every value once into the volatile fields. A later edit to the file only takes effect
     * the next time this method runs.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // Writes only for a new file or newly added keys. Existing user values are never
            // overwritten.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            // Each array is filled completely before it is assigned. A reader of the volatile
            // field sees either the old array or the new one, never a partly filled one. Percents
            // have a floor of 0 and no upper bound.
            eyePercentPerStackByLevel = new double[] {
                    Math.max(0.0, readDouble(existing, "oeil_du_chasseur_damage_percent_per_stack_level_1", 1.0)),
                    Math.max(0.0, readDouble(existing, "oeil_du_chasseur_damage_percent_per_stack_level_2", 1.5)),
                    Math.max(0.0, readDouble(existing, "oeil_du_chasseur_damage_percent_per_stack_level_3", 2.0))
            };
            // The value is read as a double and rounded. For example, 2.6 gives 3, and anything
            // below 1.5 gives the minimum of 1 stack.
            eyeMaxStacks = (int) Math.max(1L, Math.round(readDouble(existing, "oeil_du_chasseur_max_stacks", 5)));
            // The floor of 0.05 s maps to 1 tick. The default 5.0 s becomes 100 ticks.
            eyeDurationTicks = secondsToTicks(Math.max(0.05,
                    readDouble(existing, "oeil_du_chasseur_duration_seconds", 5.0)));
            ricochetChanceByLevel = new double[] {
                    clampPercent(readDouble(existing, "ricochet_chance_percent_level_1", 10.0)),
                    clampPercent(readDouble(existing, "ricochet_chance_percent_level_2", 15.0)),
                    clampPercent(readDouble(existing, "ricochet_chance_percent_level_3", 20.0))
            };
            // Radius and arrow speed have a floor of 0.5. Damage percent has only a floor of 0, so
            // values above 100 are kept.
            ricochetRadiusBlocks = Math.max(0.5, readDouble(existing, "ricochet_radius_blocks", 5.0));
            ricochetDamagePercent = Math.max(0.0, readDouble(existing, "ricochet_damage_percent_of_arrow", 50.0));
            ricochetArrowSpeed = Math.max(0.5, readDouble(existing, "ricochet_arrow_speed_blocks_per_tick", 2.0));
        } catch (Exception e) {
            // If reading or writing fails, fields not yet assigned keep their previous values.
            // Those are the built-in defaults on the first run.
            e.printStackTrace();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment", "Configuration des competences de la classe Archer. Les cles de chaque skill sont prefixees par son nom. Prend effet au redemarrage.");

        root.addProperty("_comment_oeil_du_chasseur", "Oeil du chasseur : chaque fleche (arc ou arbalete en case d'arme) ou sort qui touche donne un cumul, au plus un par tick (un sort de zone compte une fois). Chaque cumul ajoute damage_percent_per_stack % de degats aux fleches et aux sorts, jusqu'a max_stacks cumuls. Tous les cumuls tombent apres duration_seconds sans toucher. Niveau 1 = carte +1, niveau 2 = carte +2, niveau 3 = carte +3 et au-dela.");
        root.addProperty("oeil_du_chasseur_damage_percent_per_stack_level_1", 1.0);
        root.addProperty("oeil_du_chasseur_damage_percent_per_stack_level_2", 1.5);
        root.addProperty("oeil_du_chasseur_damage_percent_per_stack_level_3", 2.0);
        root.addProperty("oeil_du_chasseur_max_stacks", 5);
        root.addProperty("oeil_du_chasseur_duration_seconds", 5.0);

        root.addProperty("_comment_ricochet", "Ricochet : chaque fleche de l'Archer qui touche a chance_percent % de chance de rebondir sur l'ennemi le plus proche dans un rayon de radius_blocks autour de la cible (jamais la meme, jamais un allie). Une vraie fleche part de la premiere cible ; elle inflige damage_percent_of_arrow % des degats de la fleche d'origine avant armure, puis l'armure de la 2e cible s'applique et le critique est tire a nouveau. Elle donne un cumul d'Oeil du chasseur et ne ricoche jamais elle-meme. Niveau 1 = carte +2, niveau 2 = carte +3, niveau 3 = carte +4 et au-dela.");
        root.addProperty("ricochet_chance_percent_level_1", 10.0);
        root.addProperty("ricochet_chance_percent_level_2", 15.0);
        root.addProperty("ricochet_chance_percent_level_3", 20.0);
        root.addProperty("ricochet_radius_blocks", 5.0);
        root.addProperty("ricochet_damage_percent_of_arrow", 50.0);
        root.addProperty("ricochet_arrow_speed_blocks_per_tick", 2.0);

        return root;
    }

    /** valeur brute X (% par cumul) pour le niveau d'utilisation du skill, 0 si non appris. */
    public static double getEyePercentPerStack(int skillLevel) {
        // A level of 0 or below means the skill is not learned. Levels above the array length use
        // the last entry, so level 5 returns the level 3 value (2.0 by default).
        if (skillLevel <= 0) return 0.0;
        // A local copy of the volatile reference, so the length check and the indexing use the
        // same array.
        double[] values = eyePercentPerStackByLevel;
        int idx = Math.min(skillLevel, values.length) - 1;
        return values[idx];
    }

    public static int getEyeMaxStacks() { return eyeMaxStacks; }

    public static int getEyeDurationTicks() { return eyeDurationTicks; }

    /** % de chance de ricochet (0..100) pour le niveau du skill, 0 si non appris. */
    public static double getRicochetChancePercent(int skillLevel) {
        // Same level rule as Oeil du chasseur: 0 or below returns 0, and levels past 3 use the
        // level 3 chance.
        if (skillLevel <= 0) return 0.0;
        double[] values = ricochetChanceByLevel;
        int idx = Math.min(skillLevel, values.length) - 1;
        return values[idx];
    }

    public static double getRicochetRadiusBlocks() { return ricochetRadiusBlocks; }

    public static double getRicochetDamagePercent() { return ricochetDamagePercent; }

    public static double getRicochetArrowSpeed() { return ricochetArrowSpeed; }

    private static double clampPercent(double v) {
        return Math.max(0.0, Math.min(100.0, v));
    }

    private static int secondsToTicks(double seconds) {
        // 20 ticks per second, never below 1. For example, 2.5 s gives 50 ticks and 0.01 s gives
        // 1.
        return (int) Math.max(1L, Math.round(seconds * 20.0));
    }

    private static double readDouble(JsonObject root, String key, double fallback) {
        // A missing key, or a value getAsDouble cannot read (text, object, JSON null), falls back
        // to the default.
        try { return root.has(key) ? root.get(key).getAsDouble() : fallback; } catch (Exception e) { return fallback; }
    }

    /**
     * Only static members; no instances.
     */
    private ArcherConfigLoader() {}
}
