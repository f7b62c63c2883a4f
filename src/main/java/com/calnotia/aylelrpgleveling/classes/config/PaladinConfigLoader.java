/*
 * Loads Paladin skill tuning from its own JSON file into static fields, using the same read,
 * merge, conditional write and parse sequence as the water mage loader. Two skills have per-level
 * percentages held in three-slot arrays resolved through byLevel. A third value is a single
 * cooldown converted from seconds to ticks. The field initializers equal the values written by
 * buildDefaults, so the getters return the defaults before the load runs.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

public class PaladinConfigLoader {
    private static final String FILE = "paladin_config.json";

    /**
     * Regen percentages are floored at zero but, unlike the heal percentages, have no upper cap.
     */
    private static volatile double[] benedictionRegenPercentByLevel = {0.1d, 0.2d, 0.3d};
    private static volatile double[] protectionHealPercentByLevel = {15.0d, 20.0d, 25.0d};
    private static volatile int protectionCooldownTicks = 6000;

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }

            benedictionRegenPercentByLevel = new double[] {
                    Math.max(0.0d, readDouble(existing, "benediction_regen_percent_level_1", 0.1d)),
                    Math.max(0.0d, readDouble(existing, "benediction_regen_percent_level_2", 0.2d)),
                    Math.max(0.0d, readDouble(existing, "benediction_regen_percent_level_3", 0.3d))
            };
            // Heal percentages are clamped to the range 1 to 100: a configured 150 becomes 100 and
            // 0 becomes 1.
            protectionHealPercentByLevel = new double[] {
                    clampPercent(readDouble(existing, "protection_angelique_heal_percent_level_1", 15.0d)),
                    clampPercent(readDouble(existing, "protection_angelique_heal_percent_level_2", 20.0d)),
                    clampPercent(readDouble(existing, "protection_angelique_heal_percent_level_3", 25.0d))
            };
            // This is the same seconds-to-ticks conversion as in the water mage loader: the
            // default 300 s times 20 rounds to 6000 ticks, and negative seconds give 0.
            protectionCooldownTicks = (int) Math.max(0L, Math.round(
                    readDouble(existing, "protection_angelique_cooldown_seconds", 300.0d) * 20.0d));
        } catch (Exception e) {
            // An exception thrown while reading, merging or writing occurs before the parse step,
            // so every field keeps its previous value.
            e.printStackTrace();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment",
                "Configuration des competences de la classe Paladin. Les cles de chaque skill sont prefixees par son nom. Prend effet au redemarrage.");

        root.addProperty("_comment_benediction",
                "Benediction de la Lumiere : % des PV max rendus chaque seconde, par niveau de skill "
                        + "(niveau 1 = carte +1, niveau 2 = carte +2, niveau 3 = carte +3 et au-dela). "
                        + "Toujours active, combat compris, en plus de la regeneration normale.");
        root.addProperty("benediction_regen_percent_level_1", 0.1d);
        root.addProperty("benediction_regen_percent_level_2", 0.2d);
        root.addProperty("benediction_regen_percent_level_3", 0.3d);

        root.addProperty("_comment_protection_angelique",
                "Protection angelique : un coup qui devait tuer le Paladin est encaisse, et il remonte a "
                        + "heal_percent % de ses PV max. Une fois toutes les cooldown_seconds secondes. "
                        + "Niveau 1 = carte +2, niveau 2 = carte +3, niveau 3 = carte +4 et au-dela. "
                        + "Protege aussi des chutes, jamais d'une commande (/kill) ni du vide. "
                        + "Passe avant un totem d'immortalite, qui est garde.");
        root.addProperty("protection_angelique_heal_percent_level_1", 15.0d);
        root.addProperty("protection_angelique_heal_percent_level_2", 20.0d);
        root.addProperty("protection_angelique_heal_percent_level_3", 25.0d);
        // The cooldown is a single value for all levels, unlike the heal percentage.
        root.addProperty("protection_angelique_cooldown_seconds", 300.0d);
        return root;
    }

    public static double getBenedictionRegenPercent(int skillLevel) {
        return byLevel(benedictionRegenPercentByLevel, skillLevel);
    }

    public static double getProtectionHealPercent(int skillLevel) {
        return byLevel(protectionHealPercentByLevel, skillLevel);
    }

    public static int getProtectionCooldownTicks() {
        return protectionCooldownTicks;
    }

    /**
     * Both per-level getters use this: a level of 0 or below gives 0, levels 1 to 3 map to slots 0
     * to 2, and level 4 or higher returns the level 3 value.
     */
    private static double byLevel(double[] values, int skillLevel) {
        if (skillLevel <= 0) {
            return 0.0d;
        }
        return values[Math.min(skillLevel, values.length) - 1];
    }

    private static double clampPercent(double value) {
        return Math.max(1.0d, Math.min(100.0d, value));
    }

    /**
     * Returns the fallback when the key is absent or its value cannot be read as a double, so one
     * malformed entry resets only that entry.
     */
    private static double readDouble(JsonObject root, String key, double fallback) {
        try {
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private PaladinConfigLoader() {
    }
}
