/*
 * Sets up the Chevalier skill settings file, then answers each setting on demand by reading it by
 * key. createOrMergeDefaultConfig builds the full default tree, merges in the keys the file lacks,
 * and writes the result back when needed. It stores no values itself. Each getter asks
 * JsonConfigManager for one key every time it is called, passing as fallback the same number or
 * text that buildDefaults writes for that key. The level-based getters choose their key with a
 * switch on the skill level.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Config des compétences de la classe Chevalier (fichier
 * chevalier_config.json). Les clés de chaque skill portent le nom du skill
 * en préfixe. Ajout d'un nouveau champ : il est inséré au premier démarrage
 * suivant grâce au merge.
 */
public class ChevalierConfigLoader {

    private static final String FILE = "chevalier_config.json";

    /**
     * Meant to run at startup so the file on disk holds every key before the getters read it. The
     * merge has to happen before the write so that the written tree already contains the added
     * defaults.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);

            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // The existence test makes a first start create the file even if the merge reports no
            // change. When the file exists and the merge added nothing, the file is left as it is.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE))
                    || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
        } catch (Exception e) {
            // Any failure while reading, merging or writing is printed and not rethrown, so
            // startup carries on with the file as it was.
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh tree on every call, so nothing the merge does can change the defaults kept in
     * this class. Keys that start with _comment are notes for whoever edits the file, and none of
     * the getters here read them.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment",
                "Configuration des competences de la classe Chevalier "
                        + "(tank ou off-tank). Deux passifs depuis le 20/11/2026 : "
                        + "la Parade de survie et la Banniere du Chevalier. "
                        + "Les cles de chaque skill sont prefixees par son nom (parade_, banner_).");

        root.addProperty("_comment_parade",
                "Quand un coup fait passer le Chevalier sous un seuil de vie, il se "
                        + "concentre : pendant quelques secondes, chaque coup recu "
                        + "(corps a corps, fleche ou sort) a une chance d'etre devie, "
                        + "comme une esquive. Une fois par recharge. Seul un coup porte "
                        + "par une creature declenche la concentration : une chute ou une noyade, jamais.");
        // Both values are on a 0 to 100 scale. With stock values, 30.0 is the health threshold
        // from the note above and also the chance to deflect a hit.
        root.addProperty("parade_health_threshold_percent", 30.0);
        root.addProperty("parade_deflect_chance_percent", 30.0);
        root.addProperty("_comment_parade_duration",
                "Duree de la concentration en ticks (20 ticks = 1 seconde), par "
                        + "niveau de skill. skill_level_1 = carte +1, skill_level_2 "
                        + "= carte +2, skill_level_3 = carte +3 et au-dela. 3 / 4 / 5 s.");
        // Ticks run at 20 per second, so 60, 80 and 100 ticks give the 3, 4 and 5 seconds named in
        // the note.
        root.addProperty("parade_duration_ticks_level_1", 60);
        root.addProperty("parade_duration_ticks_level_2", 80);
        root.addProperty("parade_duration_ticks_level_3", 100);
        root.addProperty("_comment_parade_cooldown",
                "Recharge en ticks, comptee depuis le declenchement (2400 = 2 minutes).");
        // 2400 ticks divided by 20 ticks per second gives 120 seconds.
        root.addProperty("parade_cooldown_ticks", 2400);

        root.addProperty("_comment_banner",
                "Chaque coup d'arme au corps a corps du Chevalier a une chance de "
                        + "dresser sa banniere a ses pieds. Tant qu'elle est dressee, "
                        + "les ENNEMIS dans son rayon infligent moins de degats, boss "
                        + "compris. Les allies (son groupe, leurs familiers) ne sont "
                        + "jamais touches. Le malus vaut pour tous les degats de "
                        + "l'ennemi : corps a corps, tir, sort, alteration.");
        root.addProperty("banner_proc_chance_percent", 10.0);
        root.addProperty("banner_duration_ticks", 200);
        root.addProperty("banner_radius_blocks", 10.0);
        root.addProperty("_comment_banner_cooldown",
                "Recharge en ticks, comptee depuis la pose de la banniere "
                        + "(1200 = 1 minute ; 30 s au depart, allongee par Tibor le "
                        + "20/11/2026 par prudence). Elle est donc dressee au plus "
                        + "une fois par minute.");
        // 1200 ticks is 60 seconds, which is what limits the banner to one raising per minute as
        // the note says.
        root.addProperty("banner_cooldown_ticks", 1200);
        root.addProperty("_comment_banner_reduction",
                "Pourcentage de degats en moins pour les ennemis dans le rayon, "
                        + "par niveau de skill. skill_level_1 = carte +2, "
                        + "skill_level_2 = carte +3, skill_level_3 = carte +4 et au-dela. "
                        + "Deux bannieres qui se recouvrent ne s'additionnent pas : la plus forte compte.");
        root.addProperty("banner_damage_reduction_percent_level_1", 5.0);
        root.addProperty("banner_damage_reduction_percent_level_2", 7.5);
        root.addProperty("banner_damage_reduction_percent_level_3", 10.0);

        root.addProperty("_comment_frappe",
                "Frappe : ajoute aux degats du coup un % des PV max du Chevalier, "
                        + "par niveau de skill (level_1, level_2, level_3 et au-dela), "
                        + "puis recharge en ticks (20 ticks = 1 seconde). frappe_sound : "
                        + "son joue a l'impact (id 'modid:son'), avec son volume et sa hauteur.");
        // These follow the same level_1, level_2, level_3 key pattern as the other skills, and
        // getFrappeMaxHealthPercent reads them with the same switch.
        root.addProperty("frappe_max_health_percent_level_1", 5.0);
        root.addProperty("frappe_max_health_percent_level_2", 7.5);
        root.addProperty("frappe_max_health_percent_level_3", 10.0);
        root.addProperty("frappe_cooldown_ticks", 200);
        root.addProperty("frappe_sound", "minecraft:entity.player.attack.strong");
        root.addProperty("frappe_sound_volume", 1.0);
        root.addProperty("frappe_sound_pitch", 0.8);

        root.addProperty("_comment_maitrise_doubles_armes",
                "Maitrise des doubles armes : % de degats en plus, par niveau de skill "
                        + "(level_1, level_2, level_3 et au-dela).");
        root.addProperty("maitrise_doubles_armes_bonus_percent_level_1", 5.0);
        root.addProperty("maitrise_doubles_armes_bonus_percent_level_2", 7.5);
        root.addProperty("maitrise_doubles_armes_bonus_percent_level_3", 10.0);

        return root;
    }

    // ---- Parade de survie (passif) ----

    public static double getParadeHealthThresholdPercent() {
        // Each value comes straight from getConfigDouble with the stock default as fallback. No
        // range check is applied here, so callers get whatever number the file holds.
        return JsonConfigManager.getConfigDouble(FILE, "parade_health_threshold_percent", 30.0);
    }

    public static double getParadeDeflectChancePercent() {
        return JsonConfigManager.getConfigDouble(FILE, "parade_deflect_chance_percent", 30.0);
    }

    /**
     * Levels 2 and 3 each pick their own key. Any other value falls to the default branch and
     * reads parade_duration_ticks_level_1, and that includes 0, negative levels and levels above
     * 3. With stock values, level 3 gives 100 ticks, while levels 1 and 4 both give 60.
     */
    public static int getParadeDurationTicks(int skillLevel) {
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigInt(FILE, "parade_duration_ticks_level_2", 80);
            case 3 -> JsonConfigManager.getConfigInt(FILE, "parade_duration_ticks_level_3", 100);
            default -> JsonConfigManager.getConfigInt(FILE, "parade_duration_ticks_level_1", 60);
        };
    }

    /**
     * The value is returned as a raw tick count, so a caller comparing it with elapsed time must
     * measure that time in ticks too.
     */
    public static int getParadeCooldownTicks() {
        return JsonConfigManager.getConfigInt(FILE, "parade_cooldown_ticks", 2400);
    }

    // ---- Banniere du Chevalier (passif) ----

    public static double getBannerProcChancePercent() {
        return JsonConfigManager.getConfigDouble(FILE, "banner_proc_chance_percent", 10.0);
    }

    public static int getBannerDurationTicks() {
        return JsonConfigManager.getConfigInt(FILE, "banner_duration_ticks", 200);
    }

    public static double getBannerRadiusBlocks() {
        return JsonConfigManager.getConfigDouble(FILE, "banner_radius_blocks", 10.0);
    }

    public static int getBannerCooldownTicks() {
        return JsonConfigManager.getConfigInt(FILE, "banner_cooldown_ticks", 1200);
    }

    /**
     * This uses the same switch shape as the parade duration. With stock values, level 2 gives
     * 7.5, level 3 gives 10.0, and any other level gives 5.0.
     */
    public static double getBannerDamageReductionPercent(int skillLevel) {
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE,
                    "banner_damage_reduction_percent_level_2", 7.5);
            case 3 -> JsonConfigManager.getConfigDouble(FILE,
                    "banner_damage_reduction_percent_level_3", 10.0);
            default -> JsonConfigManager.getConfigDouble(FILE,
                    "banner_damage_reduction_percent_level_1", 5.0);
        };
    }

    // ---- Frappe ----

    public static double getFrappeMaxHealthPercent(int skillLevel) {
        // Same rule as the parade duration: only 2 and 3 have their own key, and every other
        // level reads level_1.
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "frappe_max_health_percent_level_2", 7.5);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "frappe_max_health_percent_level_3", 10.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "frappe_max_health_percent_level_1", 5.0);
        };
    }

    public static int getFrappeCooldownTicks() {
        return JsonConfigManager.getConfigInt(FILE, "frappe_cooldown_ticks", 200);
    }

    /**
     * Returns the id as plain text from the file, with no check that it names a sound.
     */
    public static String getFrappeSound() {
        return JsonConfigManager.getConfigString(FILE, "frappe_sound", "minecraft:entity.player.attack.strong");
    }

    /**
     * Volume and pitch are returned as doubles, with stock values of 1.0 and 0.8.
     */
    public static double getFrappeSoundVolume() {
        return JsonConfigManager.getConfigDouble(FILE, "frappe_sound_volume", 1.0);
    }

    public static double getFrappeSoundPitch() {
        return JsonConfigManager.getConfigDouble(FILE, "frappe_sound_pitch", 0.8);
    }

    // ---- Maitrise des doubles armes ----

    public static double getDualWieldBonusPercent(int skillLevel) {
        // Only 2 and 3 have their own key; every other level reads level_1.
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "maitrise_doubles_armes_bonus_percent_level_2", 7.5);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "maitrise_doubles_armes_bonus_percent_level_3", 10.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "maitrise_doubles_armes_bonus_percent_level_1", 5.0);
        };
    }
}
