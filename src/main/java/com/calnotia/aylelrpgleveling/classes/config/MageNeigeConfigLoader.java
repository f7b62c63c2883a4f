/*
 * Loads the snow mage path's tuning from its own JSON file into volatile static fields read
 * through getters. createOrMergeDefaultConfig merges missing defaults into the stored object and
 * saves it when it changed or the file is absent. It then converts seconds to ticks and bounds
 * each value. Unlike the Mage loader, it runs no migration of older keys or values. Until loading
 * runs, the getters return the field initializers, which equal the JSON defaults; per-level values
 * live in three-slot arrays indexed by skill level.
 */
package com.calnotia.aylelrpgleveling.classes.config;

import com.calnotia.aylelrpgleveling.config.JsonConfigManager;
import com.google.gson.JsonObject;

import java.nio.file.Files;

/**
 * Configuration de la voie Mage des Neiges, chargee depuis mage_neige_config.json.
 * Chaque competence porte son prefixe de skill.
 */
public class MageNeigeConfigLoader {

    private static final String FILE = "mage_neige_config.json";

    /**
     * Tick fields hold the JSON second values times 20: 10 s is 200, 2 s is 40, and the 25 s
     * cooldown is 500.
     */
    private static volatile int snowStackTicks = 200;
    private static volatile int snowDecayTicks = 40;
    private static volatile double snowSlowPercentPerStack = 6.0D;
    private static volatile int snowMaxStacks = 5;

    /**
     * Replaced as a whole array on reload; volatile makes the new reference visible to other
     * threads.
     */
    private static volatile int[] burialTicksByLevel = {40, 50, 60};
    private static volatile double burstBaseDamage = 10.0D;
    private static volatile double burstMagicRatioPercent = 30.0D;

    private static volatile int powderCooldownTicks = 500;
    private static volatile int powderDurationTicks = 40;
    private static volatile double[] powderReductionPercentByLevel = {20.0D, 25.0D, 30.0D};
    private static volatile int powderStacksPerAttacker = 1;

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // Saves when the merge added keys or when no file exists yet, so a first run writes
            // one.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            // secondsToTicks here may return 0, so the extra floor of 1 keeps stacks alive for at
            // least one tick; 0.01 s would otherwise round to 0.
            snowStackTicks = Math.max(1, secondsToTicks(readDouble(existing, "enneige_stack_duration_seconds", 10.0D)));
            snowDecayTicks = Math.max(1, secondsToTicks(readDouble(existing, "enneige_stack_decay_seconds", 2.0D)));
            // Capped at 95 percent per stack, and negatives become 0.
            snowSlowPercentPerStack = clamp(readDouble(existing, "enneige_slow_percent_per_stack", 6.0D), 0.0D, 95.0D);
            // Rounded and kept at least 2: 1.4 rounds to 1 and is raised to 2.
            snowMaxStacks = Math.max(2, (int) Math.round(readDouble(existing, "enneige_max_stacks", 5.0D)));

            // Level 2 default: 2.5 s * 20 = 50 ticks; each entry is floored at one tick.
            burialTicksByLevel = new int[] {
                    Math.max(1, secondsToTicks(readDouble(existing, "ensevelissement_duration_seconds_level_1", 2.0D))),
                    Math.max(1, secondsToTicks(readDouble(existing, "ensevelissement_duration_seconds_level_2", 2.5D))),
                    Math.max(1, secondsToTicks(readDouble(existing, "ensevelissement_duration_seconds_level_3", 3.0D)))
            };
            burstBaseDamage = Math.max(0.0D, readDouble(existing, "ensevelissement_burst_base_damage", 10.0D));
            burstMagicRatioPercent = Math.max(0.0D, readDouble(existing, "ensevelissement_burst_magic_ratio_percent", 30.0D));

            // The only tick value without a floor of 1, so a cooldown of 0 s or less yields 0
            // ticks.
            powderCooldownTicks = secondsToTicks(readDouble(existing, "peau_de_neige_cooldown_seconds", 25.0D));
            powderDurationTicks = Math.max(1, secondsToTicks(readDouble(existing, "peau_de_neige_duration_seconds", 2.0D)));
            // Reductions are clamped to 0..100 percent, so a configured 120 becomes 100 and -5
            // becomes 0.
            powderReductionPercentByLevel = new double[] {
                    clamp(readDouble(existing, "peau_de_neige_damage_reduction_percent_level_1", 20.0D), 0.0D, 100.0D),
                    clamp(readDouble(existing, "peau_de_neige_damage_reduction_percent_level_2", 25.0D), 0.0D, 100.0D),
                    clamp(readDouble(existing, "peau_de_neige_damage_reduction_percent_level_3", 30.0D), 0.0D, 100.0D)
            };
            // Rounded to a whole count and kept non-negative, so 0 is allowed.
            powderStacksPerAttacker = Math.max(0, (int) Math.round(readDouble(existing, "peau_de_neige_snow_stacks_per_attacker", 1.0D)));
        } catch (Exception e) {
            // On failure the trace is printed and loading stops; values assigned before the
            // failing step keep their new values, and the rest keep their previous ones.
            e.printStackTrace();
        }
    }

    /**
     * Defaults are given in seconds and whole counts and are converted to ticks only when loaded;
     * _comment keys only document the file.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment",
                "Configuration de la classe Mage des Neiges. Prend effet au redemarrage. "
                        + "Niveau 1 d'un skill = son premier palier de carte (voir chaque bloc).");

        root.addProperty("_comment_enneige",
                "Enneige : cumuls de neige poses par les sorts de neige et par la Peau de neige. Chaque "
                        + "cumul ralentit de slow_percent_per_stack %. Les cumuls durent stack_duration_seconds "
                        + "(relance a chaque cumul), puis tombent un par un toutes les stack_decay_seconds. "
                        + "Au cumul max_stacks, la cible est ensevelie si l'auteur a l'Ensevelissement ; "
                        + "sinon elle reste un cran en dessous.");
        root.addProperty("enneige_stack_duration_seconds", 10.0D);
        root.addProperty("enneige_stack_decay_seconds", 2.0D);
        root.addProperty("enneige_slow_percent_per_stack", 6.0D);
        root.addProperty("enneige_max_stacks", 5);

        root.addProperty("_comment_ensevelissement",
                "Ensevelissement : au dernier cumul d'Enneige, un tas de neige tombe sur la cible. Elle ne "
                        + "bouge plus, ne voit plus et ne frappe plus pendant duration_seconds (reduite par la "
                        + "resistance aux alterations), puis le tas eclate : burst_base_damage + "
                        + "burst_magic_ratio_percent % de la puissance magique du mage. Un boss est enseveli "
                        + "et prend l'eclatement, mais il continue de bouger. "
                        + "Niveau 1 = carte +1, niveau 2 = carte +2, niveau 3 = carte +3 et au-dela.");
        root.addProperty("ensevelissement_duration_seconds_level_1", 2.0D);
        root.addProperty("ensevelissement_duration_seconds_level_2", 2.5D);
        root.addProperty("ensevelissement_duration_seconds_level_3", 3.0D);
        root.addProperty("ensevelissement_burst_base_damage", 10.0D);
        root.addProperty("ensevelissement_burst_magic_ratio_percent", 30.0D);

        root.addProperty("_comment_peau_de_neige",
                "Peau de neige : le premier coup recu quand la recharge est finie fait eclater une poudreuse "
                        + "autour du mage pendant duration_seconds. Pendant ce temps, chaque coup recu fait "
                        + "damage_reduction_percent % de degats en moins, et chaque attaquant prend "
                        + "snow_stacks_per_attacker cumul(s) d'Enneige, une seule fois par poudreuse. "
                        + "Niveau 1 = carte +2, niveau 2 = carte +3, niveau 3 = carte +4 et au-dela.");
        root.addProperty("peau_de_neige_cooldown_seconds", 25.0D);
        root.addProperty("peau_de_neige_duration_seconds", 2.0D);
        root.addProperty("peau_de_neige_damage_reduction_percent_level_1", 20.0D);
        root.addProperty("peau_de_neige_damage_reduction_percent_level_2", 25.0D);
        root.addProperty("peau_de_neige_damage_reduction_percent_level_3", 30.0D);
        root.addProperty("peau_de_neige_snow_stacks_per_attacker", 1);
        return root;
    }

    public static int getSnowStackTicks() {
        return snowStackTicks;
    }

    public static int getSnowDecayTicks() {
        return snowDecayTicks;
    }

    public static double getSnowSlowPercentPerStack() {
        return snowSlowPercentPerStack;
    }

    public static int getSnowMaxStacks() {
        return snowMaxStacks;
    }

    public static int getBurialTicks(int skillLevel) {
        return byLevel(burialTicksByLevel, skillLevel);
    }

    public static double getBurstBaseDamage() {
        return burstBaseDamage;
    }

    public static double getBurstMagicRatioPercent() {
        return burstMagicRatioPercent;
    }

    public static int getPowderCooldownTicks() {
        return powderCooldownTicks;
    }

    public static int getPowderDurationTicks() {
        return powderDurationTicks;
    }

    public static int getPowderStacksPerAttacker() {
        return powderStacksPerAttacker;
    }

    /**
     * Same lookup as byLevel, but for doubles. Copying the field to a local first means the length
     * check and the indexing use the same array even if a reload swaps it meanwhile. Level 4 reads
     * index 2.
     */
    public static double getPowderReductionPercent(int skillLevel) {
        if (skillLevel <= 0) {
            return 0.0D;
        }
        double[] values = powderReductionPercentByLevel;
        return values[Math.min(skillLevel, values.length) - 1];
    }

    /**
     * 1-based: level 1 reads index 0, levels above the array length reuse the last entry, and
     * level 0 or below returns 0.
     */
    private static int byLevel(int[] values, int skillLevel) {
        if (skillLevel <= 0) {
            return 0;
        }
        return values[Math.min(skillLevel, values.length) - 1];
    }

    /**
     * 20 ticks per second, rounded to the nearest tick, with negatives giving 0: -1 s gives 0, and
     * 0.03 s rounds 0.6 up to 1.
     */
    private static int secondsToTicks(double seconds) {
        return (int) Math.max(0L, Math.round(seconds * 20.0D));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A missing key or a value getAsDouble rejects returns the fallback instead of aborting the
     * load.
     */
    private static double readDouble(JsonObject root, String key, double fallback) {
        try {
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Private constructor: the class only holds static state.
     */
    private MageNeigeConfigLoader() {
    }
}
