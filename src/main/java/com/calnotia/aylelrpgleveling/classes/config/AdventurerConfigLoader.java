/*
 * Holds the adventurer skill settings kept in adventurer_config.json: createOrMergeDefaultConfig
 * completes the file from built-in defaults, and the static getters read single values through
 * JsonConfigManager by skill level, clamping some of them. The getter fallbacks equal the defaults
 * in buildDefaults, so an absent key acts like a freshly written file.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

public class AdventurerConfigLoader {

    private static final String FILE = "adventurer_config.json";

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            // The merge flag, together with whether the file exists, decides if existing is
            // written back, so an unchanged file on disk is not rewritten.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
        } catch (Exception e) {
            // Any failure is only printed; the method returns normally, and the getters still
            // carry their own fallback values.
            e.printStackTrace();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        // Keys beginning with _comment are notes for people editing the file; no getter reads
        // them.
        root.addProperty("_comment", "Configuration des skills de la classe Aventurier.");

        root.addProperty("_comment_chest_xp_v3",
                "chest_xp_multiplier_tier_N : multiplicateur (d\u00e9cimales accept\u00e9es) appliqu\u00e9 \u00e0 l'XP d'un mob de niveau \u00e9quivalent à la distance du conteneur, selon le niveau du skill. Exemple : 1.2 = 1,2x l'XP d'un mob du même niveau de zone.");
        root.addProperty("chest_xp_multiplier_tier_1", 1.1);
        root.addProperty("chest_xp_multiplier_tier_2", 1.2);
        root.addProperty("chest_xp_multiplier_tier_3", 1.3);

        root.addProperty("_comment_chest_level_cap",
                "chest_level_cap_above_player : le niveau d'un coffre (celui de la zone ou il se trouve) est plafonne au niveau du joueur + cette marge. Exemple a 5 : un Aventurier niveau 20 recoit au plus l'XP d'un coffre niveau 25, meme tres loin du spawn. 0 a 1000.");
        root.addProperty("chest_level_cap_above_player", 5);

        root.addProperty("_comment_resilience",
                "resilience_exhaustion_multiplier_level_N : multiplicateur appliqu\u00e9 \u00e0 TOUTES les sources d'\u00e9puisement alimentaire (course, saut, coups port\u00e9s, coups re\u00e7us, minage, r\u00e9g\u00e9n\u00e9ration naturelle). Plus la valeur est basse, plus la barre de faim descend lentement. 1.0 = aucun effet, 0.5 = deux fois moins vite.");
        root.addProperty("resilience_exhaustion_multiplier_level_1", 0.8);
        root.addProperty("resilience_exhaustion_multiplier_level_2", 0.67);
        root.addProperty("resilience_exhaustion_multiplier_level_3", 0.5);

        return root;
    }

    public static double getChestXpMultiplier(int skillLevel) {
        // Levels 1 to 3 each read their own key; any other level, including 0, negatives and 4 or
        // more, gets 1.0.
        double value = switch (skillLevel) {
            case 1 -> JsonConfigManager.getConfigDouble(FILE, "chest_xp_multiplier_tier_1", 1.1);
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "chest_xp_multiplier_tier_2", 1.2);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "chest_xp_multiplier_tier_3", 1.3);
            default -> 1.0;
        };
        // Floors a negative configured value at 0.0, so -0.5 becomes 0.0 while 1.25 passes
        // unchanged.
        return Math.max(0.0, value);
    }

    /** Marge (en niveaux) accordee au dessus du niveau du joueur pour l'XP des coffres (0 a 1000). */
    public static int getChestLevelCapAbovePlayer() {
        // Clamps the value into 0..1000: a configured 1500 yields 1000 and -3 yields 0.
        return Math.max(0, Math.min(1000,
                JsonConfigManager.getConfigInt(FILE, "chest_level_cap_above_player", 5)));
    }

    public static double getResilienceExhaustionMultiplier(int skillLevel) {
        // Uses the same level mapping as the chest multiplier, returning 1.0 outside 1..3, but
        // returns the value it reads without any floor.
        return switch (skillLevel) {
            case 1 -> JsonConfigManager.getConfigDouble(FILE, "resilience_exhaustion_multiplier_level_1", 0.8);
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "resilience_exhaustion_multiplier_level_2", 0.67);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "resilience_exhaustion_multiplier_level_3", 0.5);
            default -> 1.0;
        };
    }
}
