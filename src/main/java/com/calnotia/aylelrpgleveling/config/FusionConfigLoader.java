package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * fusion_config.json : chance d'échec de fusion par rareté de carte et par palier
 * de fusion résultant.
 *
 * Format :
 * {
 *   "BASIQUE": { "tier_1": 0.20, "tier_2": 0.28, "tier_3": 0.36, ... },
 *   "COMMUN":  { "tier_1": 0.27, ... },
 *   ...
 * }
 *
 * Les valeurs sont des probabilités entre 0.0 (jamais d'échec) et 1.0 (échec garanti).
 * Les tiers au-delà de 20 utilisent la valeur du tier_20.
 */
public class FusionConfigLoader {

    private static final String FILE = "fusion_config.json";

    /** Nombre maximum de paliers de fusion gérés dans la config. */
    public static final int MAX_FUSION_TIER = 20;

    /**
     * Null until loaded; getFailureChance then reads the file itself, without merging defaults.
     */
    private static volatile JsonObject cachedRoot = null;

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            // Left unchanged when loading throws, so a cache that is still null triggers the lazy
            // read in getFailureChance.
            cachedRoot = existing;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment", "Chances d'ECHEC de fusion par rareté et par tier. "
                + "Exemple : BASIQUE.tier_1 = 0.01 signifie 1% d'échec pour 2 cartes Basique +1. "
                + "Valeurs entre 0.0 (jamais d'échec) et 1.0 (échec garanti).");

        root.add("BASIQUE", buildRarityDefaults(
                0.20, 0.28, 0.36, 0.44, 0.51, 0.57, 0.62, 0.66, 0.70, 0.73,
                0.75, 0.77, 0.79, 0.81, 0.82, 0.84, 0.86, 0.88, 0.90, 0.92
        ));
        root.add("COMMUN", buildRarityDefaults(
                0.27, 0.35, 0.43, 0.50, 0.56, 0.62, 0.66, 0.70, 0.73, 0.76,
                0.78, 0.79, 0.81, 0.82, 0.84, 0.86, 0.87, 0.89, 0.90, 0.92
        ));
        root.add("COMMUN_RARE", buildRarityDefaults(
                0.34, 0.42, 0.50, 0.56, 0.62, 0.66, 0.70, 0.74, 0.77, 0.79,
                0.80, 0.82, 0.83, 0.84, 0.85, 0.87, 0.88, 0.89, 0.91, 0.92
        ));
        root.add("RARE", buildRarityDefaults(
                0.41, 0.49, 0.56, 0.62, 0.67, 0.71, 0.75, 0.78, 0.80, 0.82,
                0.83, 0.84, 0.85, 0.86, 0.87, 0.88, 0.89, 0.90, 0.91, 0.92
        ));
        root.add("LEGENDAIRE", buildRarityDefaults(
                0.48, 0.56, 0.62, 0.68, 0.72, 0.76, 0.79, 0.81, 0.84, 0.86,
                0.87, 0.87, 0.88, 0.88, 0.89, 0.90, 0.90, 0.91, 0.91, 0.92
        ));
        root.add("MYTHIQUE", buildRarityDefaults(
                0.55, 0.63, 0.69, 0.74, 0.77, 0.80, 0.83, 0.85, 0.87, 0.89,
                0.89, 0.90, 0.90, 0.90, 0.91, 0.91, 0.91, 0.91, 0.92, 0.92
        ));
        root.add("DIVIN", buildRarityDefaults(
                0.62, 0.70, 0.75, 0.79, 0.82, 0.85, 0.87, 0.89, 0.91, 0.92,
                0.92, 0.92, 0.92, 0.92, 0.92, 0.92, 0.92, 0.92, 0.92, 0.92
        ));
        return root;
    }

    private static JsonObject buildRarityDefaults(double... failureByTier) {
        JsonObject obj = new JsonObject();
        // Index 0 becomes tier_1, so twenty values give tier_1 to tier_20, matching
        // MAX_FUSION_TIER.
        for (int index = 0; index < failureByTier.length; index++) {
            obj.addProperty("tier_" + (index + 1), failureByTier[index]);
        }
        return obj;
    }

    /**
     * Retourne la probabilité d'échec de fusion pour une rareté et un tier donnés.
     * Si la rareté ou le tier n'existe pas dans la config, retourne 0.50 par défaut.
     * Pour les tiers > MAX_FUSION_TIER, utilise la valeur du tier_20.
     *
     * @param rarityName  nom de la rareté (ex. "BASIQUE", "RARE")
     * @param tier        palier de fusion résultant (1, 2, 3, ...)
     * @return probabilité d'échec lue dans la config
     */
    public static double getFailureChance(String rarityName, int tier) {
        try {
            JsonObject root = cachedRoot;
            if (root == null) {
                root = JsonConfigManager.readJson(FILE);
                cachedRoot = root;
            }
            // An unknown rarity, a missing tier key or any error, such as a rarity entry that is
            // not an object, gives 0.50.
            if (!root.has(rarityName)) return 0.50;

            JsonObject rarityObj = root.getAsJsonObject(rarityName);
            // Tiers below 1 read tier_1 and tiers above 20 read tier_20, so RARE at tier 25 gives
            // 0.92 with the defaults.
            int clampedTier = Math.min(Math.max(tier, 1), MAX_FUSION_TIER);
            String key = "tier_" + clampedTier;

            if (!rarityObj.has(key)) return 0.50;
            // The stored value is returned as is, without clamping to 0..1.
            return rarityObj.get(key).getAsDouble();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.50;
        }
    }
}
