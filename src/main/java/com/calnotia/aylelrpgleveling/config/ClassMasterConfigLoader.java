/*
 * Holds the settings for an NPC's defense spells, idle animations, fusion animation kind per card
 * and notoriety scoring, all kept in one JSON file. createOrMergeDefaultConfig builds a default
 * tree, adds any fields missing from the file on disk, and writes the file back if it was absent
 * or changed. It then swaps the merged tree into cachedRoot. Every getter reads only that cached
 * tree, falls back to a built-in default when a key is missing, malformed or throws, and clamps
 * the result to a lower bound. Until the load step runs, cachedRoot is an empty object, so getters
 * return their fallbacks.
 */
package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Configuration du Maître des classes (Elyndria) : animations de défense et
 * d'attente, et type d'animation de fusion par famille de carte.
 *
 * class_master_config.json :
 * <pre>
 * {
 *   "defense_enabled": true,
 *   "defense_radius_blocks": 20,         // Aerindel (teleporteur mythique) : 20 blocs
 *   "defense_scan_seconds": 5,           // Aerindel (teleporteur mythique) : scan toutes les 5 s
 *   "idle_actions_enabled": true,        // animations de repos (lecture, inspection, sort rare)
 *   "idle_actions_min_seconds": 25,
 *   "idle_actions_max_seconds": 60,
 *   "idle_actions_player_radius_blocks": 16,
 *   "idle_action_weights": { "read_fire": 2, "read_water": 2, "read_wind": 2,
 *                            "inspect": 2, "sky_fire": 1, "sky_water": 1 },
 *   "fusion_card_kinds": { "guerrier": "melee", ..., "archer": "ranged",
 *                          "mage": "mage", "mage_eau": "mage" }
 * }
 * </pre>
 */
public class ClassMasterConfigLoader {

    private static final String FILE = "class_master_config.json";

    /**
     * These are the only three values getFusionKind returns; any other string in the file maps to
     * melee.
     */
    public static final String KIND_MAGE = "mage";
    public static final String KIND_RANGED = "ranged";
    public static final String KIND_MELEE = "melee";

    /**
     * Starts as an empty object rather than null so getters need no null check before the first
     * load; volatile so a reload that replaces the reference is visible to other threads.
     */
    private static volatile JsonObject cachedRoot = new JsonObject();

    /** Construit les valeurs par défaut et les fusionne (les champs manquants s'ajoutent). */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            // The returned flag, together with the file-existence check, decides whether the
            // merged tree is written back to disk.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            // Replaced only after read, merge and write succeed; on an exception the previous
            // tree, or the initial empty one, stays in use.
            cachedRoot = existing;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();

        // Keys starting with _comment are explanatory text for whoever edits the file; no getter
        // here reads them.
        root.addProperty("_comment_defense",
                "Defense : quand un monstre hostile entre dans defense_radius_blocks, Elyndria lui lance un sort "
                        + "(feu, eau ou vent, au hasard) qui le tue en un coup. Recherche toutes les defense_scan_seconds, "
                        + "seulement si un joueur est proche. Jamais visés : familiers, invocations de joueurs, boss, PNJ. "
                        + "Valeurs d'Aerindel (teleporteur MYTHIQUE) : 20 blocs, 5 secondes.");
        root.addProperty("defense_enabled", true);
        root.addProperty("defense_radius_blocks", 20);
        root.addProperty("defense_scan_seconds", 5);

        root.addProperty("_comment_idle_actions",
                "Animations de repos jouées de temps en temps, seulement si un joueur est a moins de "
                        + "idle_actions_player_radius_blocks : lecture + sort (read_fire, read_water, read_wind), inspection "
                        + "de la lame (inspect), demonstration d'un vrai sort vers le ciel, inoffensive (sky_fire = Grosse "
                        + "boule de feu, sky_water = Bulle d'eau ; mod Spell). Poids 0 = jamais.");
        root.addProperty("idle_actions_enabled", true);
        root.addProperty("idle_actions_min_seconds", 25);
        root.addProperty("idle_actions_max_seconds", 60);
        root.addProperty("idle_actions_player_radius_blocks", 16);
        JsonObject weights = new JsonObject();
        weights.addProperty("read_fire", 2);
        weights.addProperty("read_water", 2);
        weights.addProperty("read_wind", 2);
        weights.addProperty("inspect", 2);
        weights.addProperty("sky_fire", 1);
        weights.addProperty("sky_water", 1);
        root.add("idle_action_weights", weights);

        root.addProperty("_comment_fusion_card_kinds",
                "Animation de fusion selon la carte : mage (livre invoque), ranged (arc), melee (epee). "
                        + "Une carte absente de la liste utilise melee.");
        JsonObject kinds = new JsonObject();
        // Four card ids map to mage, one to ranged and six to melee; unlisted ids fall back to
        // melee in getFusionKind.
        for (String id : List.of("mage", "mage_eau", "necromancer", "bard")) kinds.addProperty(id, KIND_MAGE);
        kinds.addProperty("archer", KIND_RANGED);
        for (String id : List.of("guerrier", "chevalier", "paladin", "voleur", "assassin", "adventurer"))
            kinds.addProperty(id, KIND_MELEE);
        root.add("fusion_card_kinds", kinds);

        root.addProperty("_comment_notoriety",
                "Notoriete aupres d'Elyndria (pas de niveau maximum). Fusion reussie : poids de la rarete "
                        + "de la carte x palier obtenu. Fusion ratee : notoriety_failure_fraction de ce total "
                        + "(au moins 1 point). Passer du niveau n-1 au niveau n coute "
                        + "notoriety_points_factor x n^notoriety_points_exponent points "
                        + "(niveau 10 : environ 1 925 points avec 5 et 2).");
        // With factor 5 and exponent 2, the step to level n costs 5 × n², so level 3 costs 45; the
        // 1 925 quoted above for level 10 is the running total 5 × (1+4+…+100) = 5 × 385.
        root.addProperty("notoriety_points_factor", 5.0);
        root.addProperty("notoriety_points_exponent", 2.0);
        root.addProperty("notoriety_failure_fraction", 0.5);
        JsonObject rarity = new JsonObject();
        rarity.addProperty("BASIQUE", 1);
        rarity.addProperty("COMMUN", 2);
        rarity.addProperty("COMMUN_RARE", 3);
        rarity.addProperty("RARE", 5);
        rarity.addProperty("LEGENDAIRE", 8);
        rarity.addProperty("MYTHIQUE", 12);
        rarity.addProperty("DIVIN", 20);
        root.add("notoriety_rarity_weights", rarity);

        root.addProperty("_comment_fusion_reactions",
                "Repliques d'Elyndria apres une fusion (08/11/2026) : reussite, reussite Legendaire ou plus, "
                        + "echec, et echecs repetes a partir de fusion_repeated_failures echecs de suite "
                        + "(remis a zero par une reussite).");
        root.addProperty("fusion_repeated_failures", 3);
        return root;
    }

    /**
     * Gives the fallback for an absent key or an object/array value; a numeric string like "20"
     * parses, while a non-numeric string throws inside getAsDouble and is caught, also giving the
     * fallback.
     */
    private static double num(String key, double fallback) {
        try {
            com.google.gson.JsonElement e = cachedRoot.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : fallback;
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * getAsBoolean on a non-boolean primitive parses its text, so a number or any string other
     * than "true" reads as false instead of taking the fallback.
     */
    private static boolean bool(String key, boolean fallback) {
        try {
            com.google.gson.JsonElement e = cachedRoot.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : fallback;
        } catch (Exception ex) {
            return fallback;
        }
    }

    public static boolean isDefenseEnabled() { return bool("defense_enabled", true); }

    /**
     * A negative radius clamps to 0, and fractions truncate, so 20.7 gives 20.
     */
    public static int getDefenseRadius() { return (int) Math.max(0, num("defense_radius_blocks", 20)); }

    /**
     * Converts seconds to ticks at 20 per second with a floor of 20: 5 s gives 100, while 0.5 s
     * gives 10 and is raised to 20.
     */
    public static int getDefenseScanTicks() { return (int) Math.max(20, num("defense_scan_seconds", 5) * 20); }

    public static boolean areIdleActionsEnabled() { return bool("idle_actions_enabled", true); }

    /**
     * Floor of 100 ticks: 25 s gives 500, and 2 s gives 40, which is raised to 100.
     */
    public static int getIdleMinTicks() { return (int) Math.max(100, num("idle_actions_min_seconds", 25) * 20); }

    /**
     * Never below the minimum, so max 3 s with min 25 s yields 500 for both, a zero-width range
     * rather than an inverted one.
     */
    public static int getIdleMaxTicks() {
        return Math.max(getIdleMinTicks(), (int) (num("idle_actions_max_seconds", 60) * 20));
    }

    public static double getIdlePlayerRadius() { return Math.max(1, num("idle_actions_player_radius_blocks", 16)); }

    /** Poids des animations de repos (id -> poids), seuls les poids > 0 comptent. */
    public static java.util.List<java.util.Map.Entry<String, Integer>> getIdleActionWeights() {
        // Entries follow the JSON object's key order; zero, negative and non-primitive weights are
        // dropped. A non-object table ends with an empty list, and a non-numeric weight throws
        // mid-loop, returning only the entries collected so far.
        java.util.List<java.util.Map.Entry<String, Integer>> out = new java.util.ArrayList<>();
        try {
            com.google.gson.JsonObject w = cachedRoot.getAsJsonObject("idle_action_weights");
            if (w == null) return out;
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : w.entrySet()) {
                int v = e.getValue().isJsonPrimitive() ? e.getValue().getAsInt() : 0;
                if (v > 0) out.add(java.util.Map.entry(e.getKey(), v));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Famille d'animation de fusion pour une carte donnée. */
    public static String getFusionKind(String cardId) {
        try {
            JsonObject kinds = cachedRoot.getAsJsonObject("fusion_card_kinds");
            if (kinds == null || !kinds.has(cardId)) return KIND_MELEE;
            // A numeric value reads as its text, such as "5", which is not a known kind and so
            // maps to melee; an object value throws and also ends in melee.
            String k = kinds.get(cardId).getAsString();
            if (KIND_MAGE.equals(k) || KIND_RANGED.equals(k) || KIND_MELEE.equals(k)) return k;
            return KIND_MELEE;
        } catch (Exception e) {
            return KIND_MELEE;
        }
    }

    /**
     * The 0.0001 floor keeps the factor positive even when the file holds zero or a negative
     * number.
     */
    public static double getNotorietyFactor() { return Math.max(0.0001, num("notoriety_points_factor", 5.0)); }

    /**
     * An exponent of 0 is allowed and makes every level cost just the factor; negatives are raised
     * to 0.
     */
    public static double getNotorietyExponent() { return Math.max(0.0, num("notoriety_points_exponent", 2.0)); }

    public static double getFailureFraction() { return Math.max(0.0, num("notoriety_failure_fraction", 0.5)); }

    /**
     * At least 2 consecutive failures count as repeated; 2.9 truncates to 2.
     */
    public static int getRepeatedFailures() { return (int) Math.max(2, num("fusion_repeated_failures", 3)); }

    /** Poids d'une rareté (0 = aucun point). */
    public static int getRarityWeight(String rarityName) {
        // An unknown rarity name or a missing table returns 1, so an unlisted rarity still earns
        // points, while a stored negative weight becomes 0.
        try {
            JsonObject r = cachedRoot.getAsJsonObject("notoriety_rarity_weights");
            if (r == null || !r.has(rarityName)) return 1;
            return Math.max(0, r.get(rarityName).getAsInt());
        } catch (Exception e) {
            return 1;
        }
    }
}
