/*
 * Loads the notoriety settings shared by every NPC key from a JSON config and copies the parsed
 * values into static volatile fields. Before parsing, it upgrades shipped rarity values that were
 * never edited and fills in missing fields from built defaults. It then writes the file back when
 * the file is absent or either step changed it. The getters return the built-in initial values
 * until createOrMergeDefaultConfig has run. Each reload replaces whole unmodifiable maps, so a
 * reader sees either the old map or the new one. Getters fall back to neutral values (1.0, or the
 * no-rarity points) for null or unknown keys.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Notoriété COMMUNE aux PNJ (npc_notoriety_common.json) : coût des niveaux,
 * points par rareté, fusions, vitesse par PNJ et multiplicateurs de conversion.
 *
 * Passer au niveau n coûte points_factor x n^points_exponent points.
 */
public final class NpcNotorietyCommonConfigLoader {

    private static final String FILE = "npc_notoriety_common.json";

    /** Les 7 raretés, de la plus humble à la plus rare. */
    public static final String[] RARITIES = {"BASIQUE", "COMMUN", "COMMUN_RARE", "RARE", "LEGENDAIRE", "MYTHIQUE", "DIVIN"};

    // Points livrés par défaut pour chaque rareté (même ordre que RARITIES).
    private static final long[] DEFAULT_RARITY_POINTS = {100, 200, 300, 500, 1000, 1600, 2800};

    // Les anciennes valeurs livrées : un fichier qui les contient encore reçoit les
    // nouvelles, sans toucher aux valeurs personnalisées.
    private static final long[] OLD_RARITY_POINTS = {100, 200, 300, 500, 800, 1200, 2000};

    /** Les clés des notoriétés de PNJ. */
    public static final String[] NPC_TYPES = {
            "class_master", "item_buyer", "artefact_master", "pet_master",
            "spell_master", "job_master", "collector_master", "goblin_banker",
            "dungeon_registrar_crique_pirate"
    };

    /**
     * Scale and power of the level curve: reaching level n costs factor × n^exponent. With 500 and
     * 2, level 5 alone costs 12 500, and levels 1 to 5 together cost 500 × 55 = 27 500.
     */
    private static volatile double factor = 500.0;
    private static volatile double exponent = 2.0;
    /**
     * Points for an item whose rarity is null, empty or not a key of rarityPoints; read clamps it
     * to 0 or more.
     */
    private static volatile long pointsWithoutRarity = 1;
    /**
     * read keeps the card count at 1 or more and the failure fraction inside 0..1.
     */
    private static volatile int fusionCardCount = 2;
    private static volatile double fusionFailureFraction = 0.5;
    /**
     * Keyed by upper-case rarity name, and starts as the shipped table so lookups work before any
     * file is read.
     */
    private static volatile Map<String, Long> rarityPoints = defaultRarityPoints();
    /**
     * Empty until a file is read, so until then getSpeed returns 1.0 for every NPC.
     */
    private static volatile Map<String, Double> npcSpeed = Collections.emptyMap();
    private static volatile Map<String, Double> conversionMultipliers = defaultConversionMultipliers();

    private NpcNotorietyCommonConfigLoader() {
    }

    /**
     * The shipped-value upgrade runs first, then missing keys are merged in. The values applied
     * are parsed from the same in-memory object that was just written.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = upgradeUntouchedRarityPoints(existing);
            modified |= JsonConfigManager.mergeMissingFields(existing, defaults);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            read(existing);
        } catch (Exception e) {
            CalnotiaRPGLevelingMod.LOGGER.error(
                    "[CalnotiaRPGLeveling] npc_notoriety_common.json illisible, valeurs par d\u00e9faut utilis\u00e9es.", e);
        }
    }

    /**
     * Les ANCIENNES valeurs livrées encore présentes dans rarity_points sont
     * remplacées par les valeurs actuelles. Une valeur différente reste intacte.
     *
     * @return true si le JSON a été modifié
     */
    private static boolean upgradeUntouchedRarityPoints(JsonObject root) {
        // Without an object here there are no hand-set values to upgrade, so returning false
        // leaves the write decision to the merge step.
        if (!root.has("rarity_points") || !root.get("rarity_points").isJsonObject()) {
            return false;
        }
        JsonObject points = root.getAsJsonObject("rarity_points");
        boolean modified = false;
        // Walks RARITIES and both point arrays by shared index, so the three arrays must keep the
        // same length and order. Only LEGENDAIRE, MYTHIQUE and DIVIN have a different old value. A
        // file still holding 800 for LEGENDAIRE gets 1000, while 900 is kept as a custom value.
        for (int i = 0; i < RARITIES.length; i++) {
            // Rareté dont la valeur livrée n'a pas changé, ou absente du fichier : rien à migrer.
            if (OLD_RARITY_POINTS[i] == DEFAULT_RARITY_POINTS[i] || !points.has(RARITIES[i])) {
                continue;
            }
            try {
                if (points.get(RARITIES[i]).getAsLong() == OLD_RARITY_POINTS[i]) {
                    points.addProperty(RARITIES[i], DEFAULT_RARITY_POINTS[i]);
                    modified = true;
                }
            } catch (Exception ignored) {
                // Valeur non numérique : laissée telle quelle.
            }
        }
        return modified;
    }

    /**
     * Builds the default tree that mergeMissingFields compares against. The _comment keys are
     * guidance for whoever edits the file, and read never looks at them.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment", "Notoriete COMMUNE a tous les PNJ (Elyndria, Aldric, Nestor, "
                + "Valeras, Mog'Thar, Rulf, Mee-Reesa, Grizzik). Passer au niveau n coute "
                + "points_factor x n^points_exponent points (500 x n^2 : niveau 1 = 500, "
                + "niveau 5 = 27 500 au total). Donner ou vendre un objet rapporte rarity_points "
                + "de sa rarete (objet sans rarete : points_without_rarity). Une fusion prend "
                + "fusion_card_count cartes : rarity_points x fusion_card_count x palier vise ; ratee : "
                + "fusion_failure_fraction de ce total (au moins 1 point).");
        root.addProperty("points_factor", 500.0);
        root.addProperty("points_exponent", 2.0);
        JsonObject rarities = new JsonObject();
        for (int i = 0; i < RARITIES.length; i++) {
            rarities.addProperty(RARITIES[i], DEFAULT_RARITY_POINTS[i]);
        }
        root.add("rarity_points", rarities);
        root.addProperty("points_without_rarity", 1);
        root.addProperty("fusion_card_count", 2);
        root.addProperty("fusion_failure_fraction", 0.5);
        root.addProperty("_comment_npc_speed", "Un bouton de vitesse par PNJ : tous ses points sont multiplies par ce nombre (1.0 = normal, 1.3 = 30 % plus vite). A regler d'apres les classements de notoriete du serveur.");
        JsonObject speed = new JsonObject();
        // Writes one 1.0 entry per NPC_TYPES key so the file shows every speed knob, even though
        // getSpeed already treats absent keys as 1.0.
        for (String npc : NPC_TYPES) {
            speed.addProperty(npc, 1.0);
        }
        root.add("npc_speed", speed);
        root.addProperty("_comment_conversion", "Lu UNE seule fois, a la conversion des points deja gagnes (18/11/2026) : les points de chaque PNJ sont multiplies par ce nombre pour que personne ne change de niveau (ancienne barre 5 x n^2 -> 500 x n^2 : x100). Aldric est repris de ses ventes ; Nestor est converti dans Drops.");
        JsonObject conversion = new JsonObject();
        for (Map.Entry<String, Double> e : defaultConversionMultipliers().entrySet()) {
            conversion.addProperty(e.getKey(), e.getValue());
        }
        root.add("conversion_multipliers", conversion);
        return root;
    }

    /**
     * An absent key falls back to its built-in default. A present but non-numeric value makes
     * getAsLong, getAsInt or getAsDouble throw, which ends the load in the caller's catch. Range
     * examples: fusion_card_count 0 becomes 1, fusion_failure_fraction 1.5 becomes 1.0, and -0.2
     * becomes 0.0.
     */
    private static void read(JsonObject root) {
        factor = positive(root, "points_factor", 500.0);
        exponent = positive(root, "points_exponent", 2.0);
        pointsWithoutRarity = Math.max(0, root.has("points_without_rarity")
                ? root.get("points_without_rarity").getAsLong() : 1);
        fusionCardCount = Math.max(1, root.has("fusion_card_count") ? root.get("fusion_card_count").getAsInt() : 2);
        fusionFailureFraction = Math.max(0.0, Math.min(1.0,
                root.has("fusion_failure_fraction") ? root.get("fusion_failure_fraction").getAsDouble() : 0.5));

        // Starts from the shipped table, so a rarity missing from the file keeps its default. File
        // keys are upper-cased, so "rare" overrides RARE, and negative points become 0. Keys
        // outside RARITIES are kept and can be looked up too.
        Map<String, Long> points = defaultRarityPoints();
        if (root.has("rarity_points") && root.get("rarity_points").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("rarity_points").entrySet()) {
                points.put(e.getKey().toUpperCase(Locale.ROOT), Math.max(0, e.getValue().getAsLong()));
            }
        }
        rarityPoints = Collections.unmodifiableMap(points);

        npcSpeed = Collections.unmodifiableMap(readDoubles(root, "npc_speed"));

        // Defaults go in first and the file's entries are put over them. Deleting a key from the
        // file therefore restores 100.0 for the six shipped NPCs rather than 1.0.
        Map<String, Double> conversion = defaultConversionMultipliers();
        conversion.putAll(readDoubles(root, "conversion_multipliers"));
        conversionMultipliers = Collections.unmodifiableMap(conversion);
    }

    /**
     * Zero and negative values fall back as well, which keeps the curve scale and power strictly
     * positive; points_exponent -1 reads as 2.0.
     */
    private static double positive(JsonObject root, String key, double fallback) {
        double v = root.has(key) ? root.get(key).getAsDouble() : fallback;
        return v > 0 ? v : fallback;
    }

    /**
     * Entries that are objects, arrays or null are skipped, and primitive values are clamped at
     * 0.0, so a speed of -1.3 is stored as 0.0.
     */
    private static Map<String, Double> readDoubles(JsonObject root, String key) {
        Map<String, Double> out = new HashMap<>();
        if (root.has(key) && root.get(key).isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(key).entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    out.put(e.getKey(), Math.max(0.0, e.getValue().getAsDouble()));
                }
            }
        }
        return out;
    }

    private static Map<String, Long> defaultRarityPoints() {
        Map<String, Long> map = new HashMap<>();
        for (int i = 0; i < RARITIES.length; i++) {
            map.put(RARITIES[i], DEFAULT_RARITY_POINTS[i]);
        }
        return map;
    }

    /**
     * Only these six keys get 100.0. item_buyer, artefact_master and
     * dungeon_registrar_crique_pirate get 1.0 from getConversionMultiplier unless the file names
     * them.
     */
    private static Map<String, Double> defaultConversionMultipliers() {
        Map<String, Double> map = new HashMap<>();
        for (String npc : new String[]{"class_master", "pet_master", "spell_master",
                "job_master", "collector_master", "goblin_banker"}) {
            map.put(npc, 100.0);
        }
        return map;
    }

    // ------------------------------------------------------------------
    // Accesseurs
    // ------------------------------------------------------------------

    public static double getFactor() {
        return factor;
    }

    public static double getExponent() {
        return exponent;
    }

    /** Points d'un objet de la rareté donnée (nom d'enum). */
    public static long getRarityPoints(String rarityName) {
        // Null or empty names and names missing from the table both yield pointsWithoutRarity.
        // With shipped settings, "rare" gives 500 after upper-casing and "EPIC" gives 1.
        if (rarityName == null || rarityName.isEmpty()) {
            return pointsWithoutRarity;
        }
        Long v = rarityPoints.get(rarityName.toUpperCase(Locale.ROOT));
        return v == null ? pointsWithoutRarity : v;
    }

    public static long getPointsWithoutRarity() {
        return pointsWithoutRarity;
    }

    public static int getFusionCardCount() {
        return fusionCardCount;
    }

    public static double getFusionFailureFraction() {
        return fusionFailureFraction;
    }

    /** Multiplicateur de points de CE PNJ (1.0 = normal). */
    public static double getSpeed(String npcType) {
        Double v = npcType == null ? null : npcSpeed.get(npcType);
        return v == null ? 1.0 : v;
    }

    public static double getConversionMultiplier(String npcType) {
        // An NPC key with no multiplier gets the neutral 1.0, the same fallback getSpeed uses.
        Double v = npcType == null ? null : conversionMultipliers.get(npcType);
        return v == null ? 1.0 : v;
    }

}
