/*
 * Manages the JSON settings for crouch-only stealth with three card levels.
 * createOrMergeDefaultConfig builds the default object, merges missing keys into the file's
 * contents and writes the result back when needed. The static getters then read per-level
 * detection range and chance, a night multiplier and a cooldown through JsonConfigManager. Each
 * getter passes a fallback equal to the value set in buildDefaults.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Configuration loader pour le système de discrétion "Pas de l'Ombre" (Voleur & Assassin).
 * Actif uniquement si le joueur est accroupi. Trois niveaux selon la carte équipée.
 */
public class DiscretionConfigLoader {

    private static final String FILE = "discretion_config.json";

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            // The boolean result, together with the file's existence, decides whether the merged
            // object is written back. An existing file that gained no keys is left untouched.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
        } catch (Exception e) {
            // The exception is printed and not rethrown, so a failed read or write never reaches
            // the caller.
            e.printStackTrace();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        // The "_comment" keys only document the file for whoever edits it. No getter here reads
        // them.
        root.addProperty("_comment", "Système de discrétion 'Pas de l'Ombre' (Voleur & Assassin). " +
                "Actif uniquement accroupi. 3 niveaux selon la carte équipée.");

        root.addProperty("_comment_range", "Distance en blocs AU-DELÀ de laquelle le mob ne peut " +
                "jamais repérer le joueur accroupi. En dessous de cette distance, un tirage a lieu " +
                "(voir detection_chance).");
        // Range shrinks as the level rises, from 10 to 8 to 5 blocks. A higher card therefore lets
        // the player come closer before any roll happens.
        root.addProperty("range_blocks_level_1", 10.0);
        root.addProperty("range_blocks_level_2", 8.0);
        root.addProperty("range_blocks_level_3", 5.0);

        root.addProperty("_comment_detection", "Chance (0-100) qu'un mob individuel repère le joueur " +
                "accroupi lorsqu'il est DANS la portée. Tirage individuel par mob. Plus bas = plus discret.");
        // Chance drops from 30 to 25 to 20 percent. At night, level 1 with the 0.5 multiplier
        // gives 30 × 0.5 = 15.
        root.addProperty("detection_chance_level_1", 30.0);
        root.addProperty("detection_chance_level_2", 25.0);
        root.addProperty("detection_chance_level_3", 20.0);

        root.addProperty("_comment_night", "Multiplicateur appliqué à la chance de détection la nuit. " +
                "0.5 = deux fois plus discret la nuit (niveau 3 : 20% -> 10%).");
        root.addProperty("night_multiplier", 0.5);

        root.addProperty("_comment_cooldown", "Durée en secondes pendant laquelle un mob qui a raté " +
                "son tirage 'perd' le joueur avant de pouvoir re-tenter. Évite qu'un mob re-tire en " +
                "boucle et finisse toujours par voir.");
        // Stored as a whole number because getCooldownSeconds reads it with getConfigInt.
        root.addProperty("cooldown_seconds", 4);

        return root;
    }

    public static double getRangeBlocks(int level) {
        // Only 2 and 3 have their own keys. Any other level, including 0, negatives or 4 and
        // above, reads the level 1 key. For example, level 5 gives range_blocks_level_1, 10.0 by
        // default.
        return switch (level) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "range_blocks_level_2", 8.0);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "range_blocks_level_3", 5.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "range_blocks_level_1", 10.0);
        };
    }

    public static double getDetectionChance(int level) {
        // Uses the same level mapping as getRangeBlocks, so an unknown level falls back to the 30
        // percent level 1 chance.
        return switch (level) {
            case 2 -> JsonConfigManager.getConfigDouble(FILE, "detection_chance_level_2", 25.0);
            case 3 -> JsonConfigManager.getConfigDouble(FILE, "detection_chance_level_3", 20.0);
            default -> JsonConfigManager.getConfigDouble(FILE, "detection_chance_level_1", 30.0);
        };
    }

    public static double getNightMultiplier() {
        // A single value shared by all three levels.
        return JsonConfigManager.getConfigDouble(FILE, "night_multiplier", 0.5);
    }

    public static int getCooldownSeconds() {
        return JsonConfigManager.getConfigInt(FILE, "cooldown_seconds", 4);
    }
}
