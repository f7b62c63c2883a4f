/*
 * Loads the water mage's skill tuning from a JSON config file into static fields that the getters
 * then serve. createOrMergeDefaultConfig reads the file and adds any default keys it lacks. It
 * writes the file back when it was absent or the merge changed it, then parses each value with a
 * floor or a unit conversion and replaces the fields. Until that method succeeds, the field
 * initializers supply the values, and they equal the built defaults. Per-level values sit in
 * three-slot arrays, and any level above three reuses the last slot.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

public class MageEauConfigLoader {
    private static final String FILE = "mage_eau_config.json";

    /**
     * Volatile so that a reload on one thread is seen by readers on others; the arrays are
     * replaced whole and never edited in place.
     */
    private static volatile double waveRadiusBlocks = 4.0d;
    private static volatile double waveKnockbackStrength = 0.6d;
    private static volatile double waveBaseDamage = 5.0d;
    private static volatile double waveMagicRatioPercent = 30.0d;
    private static volatile int[] waveCooldownTicksByLevel = {1200, 1000, 800};
    private static volatile double[] favorMagicPercentByLevel = {10.0d, 15.0d, 20.0d};

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            // The file is rewritten only when it does not exist yet or the merge reports that it
            // added something.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }

            // The radius is floored at 0.5 blocks while the other scalars are floored at zero; for
            // example, a configured 0.2 becomes 0.5.
            waveRadiusBlocks = Math.max(0.5d, readDouble(existing, "vague_defensive_radius_blocks", 4.0d));
            waveKnockbackStrength = Math.max(0.0d, readDouble(existing, "vague_defensive_knockback_strength", 0.6d));
            waveBaseDamage = Math.max(0.0d, readDouble(existing, "vague_defensive_base_damage", 5.0d));
            waveMagicRatioPercent = Math.max(0.0d, readDouble(existing, "vague_defensive_magic_ratio_percent", 30.0d));
            // Cooldowns are stored in seconds in the file but held in ticks, so the defaults of
            // 60, 50 and 40 s become 1200, 1000 and 800 ticks.
            waveCooldownTicksByLevel = new int[] {
                    secondsToTicks(readDouble(existing, "vague_defensive_cooldown_seconds_level_1", 60.0d)),
                    secondsToTicks(readDouble(existing, "vague_defensive_cooldown_seconds_level_2", 50.0d)),
                    secondsToTicks(readDouble(existing, "vague_defensive_cooldown_seconds_level_3", 40.0d))
            };
            favorMagicPercentByLevel = new double[] {
                    Math.max(0.0d, readDouble(existing, "faveur_des_flots_magic_attack_percent_level_1", 10.0d)),
                    Math.max(0.0d, readDouble(existing, "faveur_des_flots_magic_attack_percent_level_2", 15.0d)),
                    Math.max(0.0d, readDouble(existing, "faveur_des_flots_magic_attack_percent_level_3", 20.0d))
            };
        } catch (Exception e) {
            // A failure while reading, merging or writing happens before any field is assigned, so
            // every field keeps its previous value.
            e.printStackTrace();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        // Keys starting with _comment only document the file for whoever edits it; the parse step
        // never reads them.
        root.addProperty("_comment",
                "Configuration des competences de la classe Mage d'Eau. Les cles de chaque skill sont prefixees par son nom. Prend effet au redemarrage.");

        root.addProperty("_comment_vague_defensive",
                "Vague defensive : quand un coup de corps a corps touche le mage (monstre ou joueur), une vague circulaire jaillit "
                        + "autour de lui dans un rayon de radius_blocks. Chaque creature touchee recoit base_damage + "
                        + "magic_ratio_percent % de l'attaque magique du mage (element eau, peut etre esquive) puis est "
                        + "repoussee de knockback_strength (recul vanilla, 0.4 = coup de poing). Epargne le mage, ses "
                        + "familiers et ses invocations. Recharge par niveau de skill : niveau 1 = carte +1, "
                        + "niveau 2 = carte +2, niveau 3 = carte +3 et au-dela.");
        root.addProperty("vague_defensive_radius_blocks", 4.0d);
        root.addProperty("vague_defensive_knockback_strength", 0.6d);
        root.addProperty("vague_defensive_base_damage", 5.0d);
        root.addProperty("vague_defensive_magic_ratio_percent", 30.0d);
        root.addProperty("vague_defensive_cooldown_seconds_level_1", 60.0d);
        root.addProperty("vague_defensive_cooldown_seconds_level_2", 50.0d);
        root.addProperty("vague_defensive_cooldown_seconds_level_3", 40.0d);

        root.addProperty("_comment_faveur_des_flots",
                "Faveur des flots : sous la pluie ou dans l'eau, l'attaque magique du mage (le chiffre de la fiche) "
                        + "augmente de ce %. La neige ne compte pas. Niveau 1 = carte +2, niveau 2 = carte +3, "
                        + "niveau 3 = carte +4 et au-dela.");
        root.addProperty("faveur_des_flots_magic_attack_percent_level_1", 10.0d);
        root.addProperty("faveur_des_flots_magic_attack_percent_level_2", 15.0d);
        root.addProperty("faveur_des_flots_magic_attack_percent_level_3", 20.0d);
        return root;
    }

    // ── Vague defensive ─────────────────────────────────────────────────────────

    public static double getWaveRadiusBlocks() {
        return waveRadiusBlocks;
    }

    public static double getWaveKnockbackStrength() {
        return waveKnockbackStrength;
    }

    public static double getWaveBaseDamage() {
        return waveBaseDamage;
    }

    public static double getWaveMagicRatioPercent() {
        return waveMagicRatioPercent;
    }

    /** Cooldown du skill en ticks, resolu selon le niveau de skill (1..3, ou au-dela). */
    public static int getWaveCooldownTicks(int skillLevel) {
        // A level of zero or below yields a cooldown of 0 ticks instead of indexing the array.
        if (skillLevel <= 0) {
            return 0;
        }
        // Copying the field to a local means the length check and the index use the same array
        // even if a reload swaps the field in between.
        int[] values = waveCooldownTicksByLevel;
        // Levels past the array length clamp to the last slot: level 5 gives index min(5, 3) - 1 =
        // 2, which is the level 3 cooldown.
        return values[Math.min(skillLevel, values.length) - 1];
    }

    // ── Faveur des flots ────────────────────────────────────────────────────────

    public static double getFavorMagicPercent(int skillLevel) {
        if (skillLevel <= 0) {
            return 0.0d;
        }
        double[] values = favorMagicPercentByLevel;
        return values[Math.min(skillLevel, values.length) - 1];
    }

    // ── Internals ───────────────────────────────────────────────────────────────

    private static int secondsToTicks(double seconds) {
        // Uses 20 ticks per second, rounded, with negatives clamped to 0: 2.52 s gives round(50.4)
        // = 50 ticks, and -5 s gives 0.
        return (int) Math.max(0L, Math.round(seconds * 20.0d));
    }

    private static double readDouble(JsonObject root, String key, double fallback) {
        try {
            // A missing key, or a value that cannot be read as a number such as an object or a
            // non-numeric string, yields the fallback instead of aborting the whole load.
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The private constructor prevents instances, since the class holds only static state.
     */
    private MageEauConfigLoader() {
    }
}
