/*
 * Loads the Mage skill tuning from a JSON file into static fields that the getters expose.
 * createOrMergeDefaultConfig reads the stored object and adds any key missing from the built-in
 * defaults. It then rewrites outdated keys and values, saves the result when something changed or
 * the file is absent, and parses each value with a lower bound into the volatile fields. Until
 * that method runs, the getters return the field initializers, which equal the JSON defaults.
 * Per-level getters pick an entry from a three-slot array by skill level, so level 0 or below
 * yields zero and levels past three reuse the third slot.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Configuration du Mage, chargee depuis mage_config.json. Chaque competence
 * porte son prefixe de skill.
 */
public class MageConfigLoader {

    /**
     * Name handed to JsonConfigManager for reading, writing and resolving the on-disk path.
     */
    private static final String FILE = "mage_config.json";

    /**
     * Initial values mirror buildDefaults (200 ticks is the 10-second default at 20 ticks per
     * second), so callers that read before the config loads see the same numbers. Each array is
     * replaced whole on reload rather than edited in place, and volatile publishes the new
     * reference to other threads.
     */
    private static volatile double[] chargesDamagePercentByLevel = {1.5D, 2.0D, 2.5D};
    private static volatile int chargesMax = 4;
    private static volatile int chargesDurationTicks = 200;
    private static volatile double[] chargesManaCostPercentByLevel = {1.5D, 2.0D, 2.5D};

    private static volatile int echoHitsNeeded = 5;
    private static volatile double[] echoBaseDamageByLevel = {5.0D, 7.0D, 9.0D};
    private static volatile double[] echoRatioPercentByLevel = {45.0D, 58.5D, 72.0D};
    private static volatile double echoBoltSpeed = 0.9D;
    private static volatile double echoMaxRangeBlocks = 32.0D;

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            // Merging first means keys absent from the file get the new defaults, so
            // replaceOldDefaults only rewrites values that were already stored at the earlier
            // defaults. The |= chain still runs every migration even when an earlier step already
            // reported a change.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            modified |= replaceOldDefaults(existing);
            modified |= removeAlternanceKeys(existing);
            modified |= removeFlatManaCostKey(existing);
            // Writing when the file does not exist yet makes a first run produce the file even if
            // the merge reported nothing new.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            // Values are read from the merged object, not from the defaults, so edits in the file
            // win; the fallback only applies when a key holds something getAsDouble cannot parse.
            // Negative percentages are raised to 0.
            chargesDamagePercentByLevel = new double[] {
                    Math.max(0.0D, readDouble(existing, "charges_damage_percent_per_charge_level_1", 1.5D)),
                    Math.max(0.0D, readDouble(existing, "charges_damage_percent_per_charge_level_2", 2.0D)),
                    Math.max(0.0D, readDouble(existing, "charges_damage_percent_per_charge_level_3", 2.5D))
            };
            // Rounded to the nearest whole charge and kept at least 1: 3.6 becomes 4, and 0 or -2
            // becomes 1.
            chargesMax = (int) Math.max(1L, Math.round(readDouble(existing, "charges_max", 4.0D)));
            // The 0.05 s floor is exactly one tick, since 0.05 * 20 = 1. The 10 s default gives
            // 200 ticks.
            chargesDurationTicks = secondsToTicks(Math.max(0.05D, readDouble(existing, "charges_duration_seconds", 10.0D)));
            chargesManaCostPercentByLevel = new double[] {
                    Math.max(0.0D, readDouble(existing, "charges_mana_cost_percent_per_charge_level_1", 1.5D)),
                    Math.max(0.0D, readDouble(existing, "charges_mana_cost_percent_per_charge_level_2", 2.0D)),
                    Math.max(0.0D, readDouble(existing, "charges_mana_cost_percent_per_charge_level_3", 2.5D))
            };
            // Same rounding and floor as charges_max, so the echo needs at least one hit.
            echoHitsNeeded = (int) Math.max(1L, Math.round(readDouble(existing, "echo_hits_needed", 5.0D)));
            echoBaseDamageByLevel = new double[] {
                    Math.max(0.0D, readDouble(existing, "echo_base_damage_level_1", 5.0D)),
                    Math.max(0.0D, readDouble(existing, "echo_base_damage_level_2", 7.0D)),
                    Math.max(0.0D, readDouble(existing, "echo_base_damage_level_3", 9.0D))
            };
            echoRatioPercentByLevel = new double[] {
                    Math.max(0.0D, readDouble(existing, "echo_ratio_percent_level_1", 45.0D)),
                    Math.max(0.0D, readDouble(existing, "echo_ratio_percent_level_2", 58.5D)),
                    Math.max(0.0D, readDouble(existing, "echo_ratio_percent_level_3", 72.0D))
            };
            // Floors of 0.2 blocks per tick and 4 blocks keep the bolt moving and give it a
            // minimum reach whatever the file says.
            echoBoltSpeed = Math.max(0.2D, readDouble(existing, "echo_bolt_speed_blocks_per_tick", 0.9D));
            echoMaxRangeBlocks = Math.max(4.0D, readDouble(existing, "echo_max_range_blocks", 32.0D));
        } catch (Exception e) {
            // On any failure the stack trace is printed and loading stops; fields assigned before
            // the failing step keep their new values, and later ones keep what they had.
            e.printStackTrace();
        }
    }

    /**
     * Builds the full default object, including _comment keys that only document the file for
     * whoever edits it; mergeMissingFields copies from here any key the file lacks.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment",
                "Configuration des competences de la classe Mage. Les cles de chaque skill sont prefixees par son nom. Prend effet au redemarrage.");
        root.addProperty("_comment_charges",
                "Charges arcaniques : la Deflagration, les Projectiles, l'Orbe des arcanes, la Singularite (palier 20) et chaque trait de l'Echo arcanique donnent des charges, jusqu'a charges_max. Chaque charge ajoute damage_percent_per_charge % de degats aux sorts et mana_cost_percent_per_charge % au cout en mana des sorts Arcane (par defaut, le meme % que les degats). La Convergence les consomme toutes. Toutes tombent apres duration_seconds sans sort qui touche. Les autos n'en profitent pas. Niveau 1 = carte +1, niveau 2 = carte +2, niveau 3 = carte +3 et au-dela.");
        root.addProperty("charges_damage_percent_per_charge_level_1", 1.5D);
        root.addProperty("charges_damage_percent_per_charge_level_2", 2.0D);
        root.addProperty("charges_damage_percent_per_charge_level_3", 2.5D);
        root.addProperty("charges_max", 4);
        root.addProperty("charges_duration_seconds", 10.0D);
        root.addProperty("charges_mana_cost_percent_per_charge_level_1", 1.5D);
        root.addProperty("charges_mana_cost_percent_per_charge_level_2", 2.0D);
        root.addProperty("charges_mana_cost_percent_per_charge_level_3", 2.5D);

        root.addProperty("_comment_echo",
                "Echo arcanique : tous les hits_needed coups qui touchent (autos ET sorts, au plus un par tick : un sort de zone compte une fois), un trait arcanique part tout seul vers la derniere cible touchee. Il inflige base_damage + ratio_percent % de la puissance magique (element Arcane, peut critiquer, sans mana). Il profite des charges arcaniques et en donne une ; il ne compte pas comme un coup pour lui-meme. Niveau 1 = carte +2, niveau 2 = carte +3, niveau 3 = carte +4 et au-dela.");
        root.addProperty("echo_hits_needed", 5);
        root.addProperty("echo_base_damage_level_1", 5.0D);
        root.addProperty("echo_base_damage_level_2", 7.0D);
        root.addProperty("echo_base_damage_level_3", 9.0D);
        root.addProperty("echo_ratio_percent_level_1", 45.0D);
        root.addProperty("echo_ratio_percent_level_2", 58.5D);
        root.addProperty("echo_ratio_percent_level_3", 72.0D);
        root.addProperty("echo_bolt_speed_blocks_per_tick", 0.9D);
        root.addProperty("echo_max_range_blocks", 32.0D);
        return root;
    }

    public static double getChargesDamagePercentPerCharge(int skillLevel) {
        return byLevel(chargesDamagePercentByLevel, skillLevel);
    }

    public static int getChargesMax() {
        return chargesMax;
    }

    public static int getChargesDurationTicks() {
        return chargesDurationTicks;
    }

    public static double getChargesManaCostPercentPerCharge(int skillLevel) {
        return byLevel(chargesManaCostPercentByLevel, skillLevel);
    }

    public static int getEchoHitsNeeded() {
        return echoHitsNeeded;
    }

    public static double getEchoBaseDamage(int skillLevel) {
        return byLevel(echoBaseDamageByLevel, skillLevel);
    }

    public static double getEchoRatioPercent(int skillLevel) {
        return byLevel(echoRatioPercentByLevel, skillLevel);
    }

    public static double getEchoBoltSpeed() {
        return echoBoltSpeed;
    }

    public static double getEchoMaxRangeBlocks() {
        return echoMaxRangeBlocks;
    }

    /**
     * Levels are 1-based: level 1 reads index 0, and Math.min clamps high levels, so level 5
     * against three entries reads index 2. Level 0 or below returns 0 without touching the array.
     */
    private static double byLevel(double[] values, int skillLevel) {
        if (skillLevel <= 0) {
            return 0.0D;
        }
        return values[Math.min(skillLevel, values.length) - 1];
    }

    /**
     * Converts at 20 ticks per second, rounding to the nearest tick, with a floor of 1: 0.02 s
     * rounds to 0 and is raised to 1.
     */
    private static int secondsToTicks(double seconds) {
        return (int) Math.max(1L, Math.round(seconds * 20.0D));
    }

    /** Remplace les anciens defauts de ratio (50/65/80) par les nouveaux (45/58.5/72). */
    private static boolean replaceOldDefaults(JsonObject root) {
        String[] keys = {"echo_ratio_percent_level_1", "echo_ratio_percent_level_2", "echo_ratio_percent_level_3"};
        double[] before = {50.0D, 65.0D, 80.0D};
        double[] after = {45.0D, 58.5D, 72.0D};
        boolean changed = false;
        for (int i = 0; i < keys.length; i++) {
            if (root.has(keys[i])) {
                try {
                    // Matches the old default within 1e-9 rather than by exact equality. A
                    // non-numeric value makes getAsDouble throw, and the key is then left as is.
                    // Any other number, such as 55, is kept.
                    if (!(Math.abs(root.get(keys[i]).getAsDouble() - before[i]) > 1.0e-9D)) {
                        root.addProperty(keys[i], after[i]);
                        changed = true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return changed;
    }

    /** Retire les cles de l'alternance. */
    private static boolean removeAlternanceKeys(JsonObject root) {
        // Deletes every key of the alternance block; reporting true for any deletion makes the
        // caller rewrite the file without them.
        String[] keys = {
                "_comment_alternance",
                "alternance_damage_percent_per_stack_level_1",
                "alternance_damage_percent_per_stack_level_2",
                "alternance_damage_percent_per_stack_level_3",
                "alternance_max_stacks",
                "alternance_duration_seconds"
        };
        boolean changed = false;
        for (String key : keys) {
            if (root.has(key)) {
                root.remove(key);
                changed = true;
            }
        }
        return changed;
    }

    /** Retire la cle plate du cout de mana. */
    private static boolean removeFlatManaCostKey(JsonObject root) {
        // The single flat key is superseded by the three per-level mana cost keys that the merge
        // adds.
        if (!root.has("charges_mana_cost_percent_per_charge")) {
            return false;
        }
        root.remove("charges_mana_cost_percent_per_charge");
        return true;
    }

    /**
     * A missing key, or a value getAsDouble rejects such as text or an object, falls back to the
     * given default instead of failing the whole load.
     */
    private static double readDouble(JsonObject root, String key, double fallback) {
        try {
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Private constructor: the class only holds static state and is never instantiated.
     */
    private MageConfigLoader() {
    }
}
