package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Config des passifs de la classe Assassin (fichier {@code assassin_config.json}, créé
 * s'il manque, nouveaux champs fusionnés dans l'existant).
 *
 *   OMBRES AFFAMÉES — chaque ombre de l'Assassin sur le terrain lui donne X% de
 *   pénétration d'armure physique supplémentaire (par niveau du skill). Les ombres
 *   elles-mêmes ne bénéficient pas du bonus.
 *
 *   DOUBLE D'OMBRE — à chaque attaque simple qui touche, X% de chance qu'une ombre
 *   surgisse et frappe une fois pour Y% des dégâts de ce coup. Si la cible tombe sous
 *   ce coup, l'ombre se rabat sur l'ennemi le plus proche (R blocs). Durée de l'ombre :
 *   réglée dans Calnotia RPG Spells.
 */
public class AssassinConfigLoader {

    private static final String FILE = "assassin_config.json";

    /**
     * Only makes sure the file exists and has every key. Nothing is cached: each getter reads
     * through JsonConfigManager on every call.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // Writes only for a new file or newly merged keys, so existing user values are kept.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed. The getters still pass their own defaults.
            e.printStackTrace();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment", "Passifs de l'Assassin. Niveau 1 = carte +1 (Ombres affamees) ou +2 (Double d'ombre), voir le grimoire pour les paliers. Ses ombres viennent des sorts d'Calnotia RPG Spells.");

        root.addProperty("_comment_hungry_shadows", "OMBRES AFFAMEES : chaque ombre de l'Assassin sur le terrain LUI donne (a lui seul, les ombres ne frappent pas avec) hungry_shadows_armor_pen_percent_level_N % de penetration d'armure PHYSIQUE (en %, sans plafond : se combine aux autres sources comme elles, 1 - (1 - a) x (1 - b)).");
        root.addProperty("hungry_shadows_armor_pen_percent_level_1", 0.5);
        root.addProperty("hungry_shadows_armor_pen_percent_level_2", 1.0);
        root.addProperty("hungry_shadows_armor_pen_percent_level_3", 1.5);

        root.addProperty("_comment_double_shadow", "DOUBLE D'OMBRE : a chaque attaque simple qui touche, double_shadow_chance_level_N % de chance qu'une ombre surgisse et frappe UNE fois pour double_shadow_damage_percent % des degats de ce coup. Si la cible tombe sous ce coup, l'ombre frappe l'ennemi le plus proche a double_shadow_retarget_range_blocks blocs. L'ombre reste ensuite sur le terrain (duree reglee dans Calnotia RPG Spells).");
        root.addProperty("double_shadow_chance_level_1", 10.0);
        root.addProperty("double_shadow_chance_level_2", 20.0);
        root.addProperty("double_shadow_chance_level_3", 30.0);
        root.addProperty("double_shadow_damage_percent", 100.0);
        root.addProperty("double_shadow_retarget_range_blocks", 3.0);

        return root;
    }

    /** Champ par niveau : niveau 2, niveau 3 et au-dela, sinon niveau 1. */
    private static double byLevel(String prefix, int skillLevel, double l1, double l2, double l3) {
        // Levels 0 and below use the level 1 key. Levels above 3 reach the default branch and read
        // the level 3 key. For example, level 5 reads prefix + "3".
        return switch (skillLevel) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, prefix + "2", l2);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, prefix + "3", l3);
            default -> skillLevel >= 3
                    ? JsonConfigManager.getConfigDouble(FILE, prefix + "3", l3)
                    : JsonConfigManager.getConfigDouble(FILE, prefix + "1", l1);
        };
    }

    /** Pénétration d'armure physique (%) conférée par chaque ombre au joueur. */
    public static double getHungryShadowsArmorPenPercent(int skillLevel) {
        // Floored at 0, with no upper cap.
        return Math.max(0.0, byLevel("hungry_shadows_armor_pen_percent_level_", skillLevel, 0.5, 1.0, 1.5));
    }

    public static double getDoubleShadowChance(int skillLevel) {
        // A percent chance with a floor of 0 and no upper clamp, so a configured 150 is returned
        // as 150.
        return Math.max(0.0, byLevel("double_shadow_chance_level_", skillLevel, 10, 20, 30));
    }

    public static double getDoubleShadowDamagePercent() {
        // 100 means the shadow hits for the full damage of the blow that triggered it. Values
        // above 100 are kept.
        return Math.max(0.0, JsonConfigManager.getConfigDouble(FILE, "double_shadow_damage_percent", 100));
    }

    public static double getDoubleShadowRetargetRangeBlocks() {
        // A negative configured range gives 0.
        return Math.max(0.0, JsonConfigManager.getConfigDouble(FILE, "double_shadow_retarget_range_blocks", 3));
    }
}
