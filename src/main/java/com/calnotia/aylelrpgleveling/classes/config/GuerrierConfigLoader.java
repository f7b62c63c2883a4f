/*
 * Loads the Guerrier skill settings once into static fields and serves them from memory.
 * createOrMergeDefaultConfig merges the missing defaults into the file and writes it when it was
 * absent or gained keys. It then reads every value from the merged tree, building each level table
 * as a new three-entry array. The getters only read those fields, so a file edit counts only after
 * createOrMergeDefaultConfig runs again. Before the first run, the field initializers are served,
 * and these match the file defaults.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Config des compétences de la classe Guerrier (fichier guerrier_config.json).
 * Les clés de chaque skill portent le nom du skill en préfixe.
 * Ajout d'un nouveau champ : il est inséré au premier démarrage suivant grâce
 * au merge. Changements pris en compte au prochain redémarrage.
 */
public class GuerrierConfigLoader {

    private static final String FILE = "guerrier_config.json";

    // Indexé par niveau de compétence sur la carte (1 = +1, 2 = +2, 3 = +3 et plus)
    private static volatile double[] peauDeFerAbsorbPercentByLevel = {5.0, 10.0, 15.0};
    /**
     * Read at load with the same 1.0 fallback as the file default, and returned unchanged by
     * getPeauDeFerEndurancePerHealth.
     */
    private static volatile double peauDeFerEndurancePerHealth = 1.0;
    // % des dégâts physiques conservé à 0 d'endurance, selon la carte (+2, +3, +4 et plus)
    private static volatile double[] inepuisableExhaustedDamagePercentByLevel = {80.0, 85.0, 90.0};
    // % de réduction du drain d'endurance par coup, par niveau de compétence
    private static volatile double[] enduranceReductionPercentByLevel = {10.0, 15.0, 20.0};

    /**
     * The merge and write come first, and the values are then read from the merged tree. A key
     * missing from the file is therefore read at its default. If readJson or the merge throws,
     * every assignment below is skipped and the fields keep their earlier values.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);

            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE))
                    || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }

            // Each table is built as a new array and stored in one volatile write. A getter
            // running on another thread therefore sees either the whole old table or the whole new
            // one. Entries are kept as read, and the getters apply the floor of 0.
            peauDeFerAbsorbPercentByLevel = new double[]{
                    readDouble(existing, "peau_de_fer_absorb_percent_level_1", 5.0),
                    readDouble(existing, "peau_de_fer_absorb_percent_level_2", 10.0),
                    readDouble(existing, "peau_de_fer_absorb_percent_level_3", 15.0)};
            peauDeFerEndurancePerHealth = readDouble(existing, "peau_de_fer_endurance_per_health", 1.0);
            // The Inepuisable tiers start at card +2, but the array is still indexed by skill
            // level 1 to 3 like the others.
            inepuisableExhaustedDamagePercentByLevel = new double[]{
                    readDouble(existing, "inepuisable_exhausted_damage_percent_level_1", 80.0), readDouble(existing, "inepuisable_exhausted_damage_percent_level_2", 85.0), readDouble(existing, "inepuisable_exhausted_damage_percent_level_3", 90.0)};
            enduranceReductionPercentByLevel = new double[]{
                    readDouble(existing, "endurance_guerriere_reduction_percent_level_1", 10.0),
                    readDouble(existing, "endurance_guerriere_reduction_percent_level_2", 15.0),
                    readDouble(existing, "endurance_guerriere_reduction_percent_level_3", 20.0)};
        } catch (Exception e) {
            // The failure is printed and not rethrown, so the fields stay as they were before the
            // call.
            e.printStackTrace();
        }
    }

    /**
     * Keys that start with _comment are notes for the file's editor, and no getter reads them.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment",
                "Configuration des competences de la classe Guerrier. "
                        + "Les cles de chaque skill sont prefixees par son nom.");

        root.addProperty("_comment_peau_de_fer",
                "Peau de fer : % des degats recus payes en endurance au lieu "
                        + "des PV, par niveau de skill (level_1 = carte +1, level_2 = "
                        + "carte +2, level_3 = carte +3 et au-dela). S'arrete quand "
                        + "l'endurance est vide. peau_de_fer_endurance_per_health : "
                        + "endurance depensee pour 1 PV epargne (1 = 1 pour 1). "
                        + "Prend effet au redemarrage.");
        root.addProperty("peau_de_fer_absorb_percent_level_1", 5.0);
        root.addProperty("peau_de_fer_absorb_percent_level_2", 10.0);
        root.addProperty("peau_de_fer_absorb_percent_level_3", 15.0);
        root.addProperty("peau_de_fer_endurance_per_health", 1.0);

        root.addProperty("_comment_inepuisable",
                "Inepuisable (cartes +2, +3, +4) : a 0 d'endurance, le Guerrier "
                        + "n'a plus le malus de deplacement et ses degats physiques "
                        + "restent a ce % (au lieu de stats_config.json -> "
                        + "resource_regen -> exhausted_damage_percent ; le plus "
                        + "haut des deux s'applique). level_1 = carte +2, "
                        + "level_2 = carte +3, level_3 = carte +4 et au-dela."
                        + " Prend effet au redemarrage.");
        root.addProperty("inepuisable_exhausted_damage_percent_level_1",
                80.0);
        root.addProperty("inepuisable_exhausted_damage_percent_level_2",
                85.0);
        root.addProperty("inepuisable_exhausted_damage_percent_level_3",
                90.0);

        root.addProperty("_comment_endurance_guerriere",
                "Endurance guerriere : % de reduction de l'endurance depensee "
                        + "par coup, par niveau de skill (level_1, level_2, level_3 "
                        + "et au-dela). Prend effet au redemarrage.");
        root.addProperty("endurance_guerriere_reduction_percent_level_1", 10.0);
        root.addProperty("endurance_guerriere_reduction_percent_level_2", 15.0);
        root.addProperty("endurance_guerriere_reduction_percent_level_3", 20.0);
        return root;
    }

    /**
     * Copying the field into a local first makes the length check and the indexing use the same
     * array, even if a reload swaps the field in between. Example with stock values: level 5 gives
     * min(5, 3) - 1 = index 2, which is 15.0. Level 1 gives index 0, which is 5.0. A negative
     * entry in the file comes back as 0.0.
     */
    public static double getPeauDeFerAbsorbPercent(int skillLevel) {
        if (skillLevel <= 0) return 0.0;
        double[] values = peauDeFerAbsorbPercentByLevel;
        return Math.max(0.0, values[Math.min(skillLevel, values.length) - 1]);
    }

    /**
     * With stock values, levels 1, 2 and 3 or above give 80, 85 and 90. Level 0 or below gives
     * 0.0.
     */
    public static double getInepuisableExhaustedDamagePercent(int skillLevel) {
        if (skillLevel <= 0) return 0.0;
        double[] values = inepuisableExhaustedDamagePercentByLevel;
        return Math.max(0.0, values[Math.min(skillLevel, values.length) - 1]);
    }

    /**
     * With stock values, level 2 gives index 1, which is 15.0, and level 0 returns 0.0 before the
     * array is touched.
     */
    public static double getEnduranceReductionPercent(int skillLevel) {
        if (skillLevel <= 0) return 0.0;
        double[] values = enduranceReductionPercentByLevel;
        // Same clamp as the other level tables: levels above 3 reuse the last value.
        return Math.max(0.0, values[Math.min(skillLevel, values.length) - 1]);
    }

    public static double getPeauDeFerEndurancePerHealth() {
        return peauDeFerEndurancePerHealth;
    }

    /**
     * A missing key returns the fallback. A value Gson cannot read as a double, such as text, null
     * or a nested object, throws and also returns the fallback. This way one bad entry cannot
     * abort the rest of the load.
     */
    private static double readDouble(JsonObject root, String key,
                                     double fallback) {
        try {
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    // Utilitaire statique : pas d'instanciation
    private GuerrierConfigLoader() {}
}
