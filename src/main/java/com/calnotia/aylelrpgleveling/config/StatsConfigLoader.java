/*
 * Builds the default stats_config.json tree, merges it into the file on disk, and raises values
 * still equal to superseded defaults to the current ones. It then keeps the result in a static
 * cache that every reader in the class consults. createOrMergeDefaultConfig must run first: until
 * it does, cachedRoot is an empty object and each getter returns its own fallback (0.0, null, true
 * or a coded default). After caching, the same call pushes derived tables into the combat and
 * stats systems: enchantment and effect bonuses, multi-target, thorns, auto-attack and movement
 * rules, and alteration and frost settings. Readers tolerate missing or mistyped entries by
 * falling back, returning an empty collection or skipping the entry.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.combat.AlterationEffectManager;
import com.calnotia.aylelrpgleveling.combat.AutoAttackRules;
import com.calnotia.aylelrpgleveling.combat.EnchantmentStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.FrostEffectManager;
import com.calnotia.aylelrpgleveling.combat.MobEffectStatBonusRules;
import com.calnotia.aylelrpgleveling.combat.MultiTargetAttackRules;
import com.calnotia.aylelrpgleveling.stats.PlayerMovementSpeedRules;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state and methods are static; the class is used as a holder and is never instantiated in
 * this code.
 */
public class StatsConfigLoader {
    /**
     * File name handed to JsonConfigManager for reading, writing and resolving the on-disk path.
     */
    private static final String FILE = "stats_config.json";
    /**
     * Starts as an empty object, so any getter called before loading takes its fallback branch.
     * createOrMergeDefaultConfig replaces it as a whole; the readers here only read from it.
     */
    private static JsonObject cachedRoot = new JsonObject();

    /**
     * Order matters: defaults are built, the disk tree is merged, then upgrades and removals run,
     * the file is written if needed, the cache is set, and only then are the derived tables pushed
     * to other systems, because those all read cachedRoot.
     */
    public static void createOrMergeDefaultConfig() {
        try {
            // Built before the merge because it serves twice: as the source of missing keys and as
            // the source of fresh lines that the upgrade helpers copy in.
            JsonObject defaults = buildDefaults();
            // Every step below mutates this tree in place; it becomes the cache only after all of
            // them succeed.
            JsonObject existing = JsonConfigManager.readJson(FILE);

            // Each step reports whether it changed the tree. The compound |= on booleans always
            // evaluates its right side, so every upgrade still runs after an earlier one has
            // returned true.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // Upgrades run after the merge. A key the merge just added already holds the new
            // default, so it never equals an old default and is left alone; only values carried
            // over from an older file can match.
            modified |= upgradeUntouchedEffectBonuses(existing, defaults);
            modified |= upgradeUntouchedFrostDuration(existing);
            modified |= upgradeUntouchedLuckDropRate(existing);
            modified |= upgradeUntouchedCritRate(existing);
            modified |= upgradeUntouchedArmorAndPenetration(existing);
            modified |= upgradeUntouchedDodge(existing);
            modified |= upgradeUntouchedSpeedEnduranceRegen(existing);
            modified |= upgradeUntouchedSoulTyrantAffinity(existing);
            // Effect lines are checked twice. If minecraft:resistance still reads 0.5/0.5, the
            // earlier step replaces it with the fresh 5.0/5.0. This step then compares against
            // 2.5/2.5, finds no match and leaves it as is.
            modified |= upgradeUntouchedEnchantmentAndPotionBuffs(existing, defaults);

            // Drops sections that are no longer used, so a rewritten file no longer carries them.
            modified |= removeObsoleteShieldBlockSection(existing);

            // Writes when the file does not exist yet or when any step changed the tree; an
            // unchanged file on disk is not rewritten.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            // Set only after a successful pass, so the cache never holds a partly upgraded tree
            // from a failed run.
            cachedRoot = existing;
        } catch (Exception e) {
            // Any failure, such as unreadable JSON or a failed write, lands here. The catch writes
            // nothing to disk.
            e.printStackTrace();
            // Falls back to a fresh default tree held only in memory, so the tables pushed below
            // still receive usable values.
            cachedRoot = buildDefaults();
        }
        // Tables dérivées du fichier, transmises aux systèmes de combat.
        EnchantmentStatBonusRules.setRules(readEnchantmentStatBonuses());
        // An absent effect_stat_bonuses section yields an empty map rather than an error.
        MobEffectStatBonusRules.setRules(readEffectStatBonuses());
        // Target counts are stored as doubles and rounded to int: a config value of 1.6 gives 2. A
        // missing or non-array percent table falls back to the three coded values, one per
        // enchantment level.
        MultiTargetAttackRules.set(
                (int) Math.round(getSectionDouble("multi_target", "max_extra_targets", 3.0)),
                (int) Math.round(getSectionDouble("multi_target",
                        "sweeping_edge_extra_targets_per_level", 1.0)),
                readSectionArray("multi_target", "sweeping_edge_damage_percent_by_level",
                        new double[] {10.0, 15.0, 20.0}),
                (int) Math.round(getSectionDouble("multi_target",
                        "coup_tournoyant_extra_targets_per_level", 1.0)),
                readSectionArray("multi_target", "coup_tournoyant_damage_percent_by_level",
                        new double[] {5.0, 10.0, 15.0}));
        // Percent reflected per thorns level; the default 3.0 gives 9 % at level III.
        EnchantmentStatBonusRules.setThornsReflectPercentPerLevel(
                getSectionDouble("thorns", "reflect_percent_per_level", 3.0));
        // Règles d'auto-attaque et de déplacement, partagées par les deux systèmes.
        Map<String, Double> speedRules = readAutoAttackAndMovementRulesFromConfig();
        // One flat map feeds both systems; keys are separated by prefix (ratio., speed., weapon.,
        // posture., move., affinity.), so each system reads its own keys from the same map.
        AutoAttackRules.apply(speedRules);
        PlayerMovementSpeedRules.apply(speedRules);

        // Both string lists come back empty when absent or not arrays, so no effect and no mob is
        // excluded in that case.
        AlterationEffectManager.configure(
                getSectionDouble("alteration", "duration_constant", 100.0),
                readSectionStrings("alteration", "excluded_effects"),
                getSectionDouble("alteration", "mob_recipe_damage_percent_per_second", 5.0),
                getSectionDouble("alteration", "mob_recipe_duration_seconds", 10.0),
                readSectionStrings("alteration", "mob_recipe_excluded_mobs"),
                getSectionDouble("alteration", "element_resistance_max_percent", 75.0));
        // Frost parameters come from the alteration section as well. frost_max_stacks is rounded
        // to int, and boss immunity defaults to true when the key is absent or unreadable.
        FrostEffectManager.configure(
                getSectionDouble("alteration", "frost_stack_duration_seconds", 15.0),
                getSectionDouble("alteration", "frost_stack_decay_seconds", 2.0),
                getSectionDouble("alteration", "frost_slow_percent_per_stack", 8.0),
                (int) Math.round(getSectionDouble("alteration", "frost_max_stacks", 5.0)),
                getSectionDouble("alteration", "frost_freeze_seconds", 1.0),
                isFrostBossImmune());
    }

    /** Liste de texte d'une section, vide si absente ou illisible. */
    private static List<String> readSectionStrings(String section, String key) {
        // Missing section, missing key or non-array value all yield an empty list; elements that
        // are not strings are skipped, so ["a", 3, "b"] gives [a, b].
        List<String> values = new ArrayList<>();
        try {
            // The section must be a JSON object; any other type counts as absent.
            if (!cachedRoot.has(section) || !cachedRoot.get(section).isJsonObject()) return values;
            JsonObject obj = cachedRoot.getAsJsonObject(section);
            if (!obj.has(key) || !obj.get(key).isJsonArray()) return values;
            // Iterates in the array's own order, so the resulting list keeps the file's order.
            for (JsonElement element : obj.getAsJsonArray(key)) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    values.add(element.getAsString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /** Tableau de nombres d'une section, ou fallback si absent ou illisible. */
    private static double[] readSectionArray(String section, String key, double[] fallback) {
        // Unlike the string reader, a missing or mistyped value returns the caller's fallback,
        // while an array that exists but holds no numbers returns an empty array, not the
        // fallback.
        try {
            if (!cachedRoot.has(section) || !cachedRoot.get(section).isJsonObject()) return fallback;
            JsonObject obj = cachedRoot.getAsJsonObject(section);
            if (!obj.has(key) || !obj.get(key).isJsonArray()) return fallback;
            JsonArray array = obj.getAsJsonArray(key);
            // Sized for the whole array first; non-number elements leave unused slots that are
            // trimmed below.
            double[] values = new double[array.size()];
            int count = 0;
            for (JsonElement element : array) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                    // count only advances on numbers, so values are packed to the front in file
                    // order.
                    values[count++] = element.getAsDouble();
                }
            }
            // Trims unused slots: [10, "x", 20] has size 3 but count 2, giving [10.0, 20.0]. When
            // every element is a number the array is returned as is, without a copy.
            return count == values.length ? values : Arrays.copyOf(values, count);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one thrown mid-loop, discards the partial array and returns
            // the fallback.
            return fallback;
        }
    }

    /** Bonus de stats des effets ({@code {effet: {stat: % par niveau}}}), vide si absent. */
    private static Map<String, Map<String, Double>> readEffectStatBonuses() {
        // Result maps effect id to stat to percent per level; empty when the section is absent or
        // not an object.
        Map<String, Map<String, Double>> result = new HashMap<>();
        try {
            if (!cachedRoot.has("effect_stat_bonuses") || !cachedRoot.get("effect_stat_bonuses").isJsonObject()) return result;
            JsonObject section = cachedRoot.getAsJsonObject("effect_stat_bonuses");
            for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
                // Keys starting with an underscore are documentation strings such as _comment;
                // they are skipped along with any non-object value.
                if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) continue;
                Map<String, Double> percents = new HashMap<>();
                for (Map.Entry<String, JsonElement> stat : entry.getValue().getAsJsonObject().entrySet()) {
                    if (stat.getKey().startsWith("_")) continue;
                    // Non-numeric stat values are ignored rather than treated as errors.
                    if (!stat.getValue().isJsonPrimitive() || !stat.getValue().getAsJsonPrimitive().isNumber()) continue;
                    percents.put(stat.getKey(), stat.getValue().getAsDouble());
                }
                // An effect whose object holds no numeric stats still gets an entry, with an empty
                // percent map.
                result.put(entry.getKey(), percents);
            }
        } catch (Exception e) {
            // An exception stops the loop; effects read before it stay in the returned map.
            e.printStackTrace();
        }
        return result;
    }

    /** Table {enchant: {condition, stat: % par niveau et par pièce}} lue depuis stats_config.json. */
    private static Map<String, EnchantmentStatBonusRules.Rule> readEnchantmentStatBonuses() {
        // Same shape as the effect reader, but each entry also carries a condition string and
        // becomes an EnchantmentStatBonusRules.Rule.
        Map<String, EnchantmentStatBonusRules.Rule> result = new HashMap<>();
        try {
            if (!cachedRoot.has("enchantment_stat_bonuses") || !cachedRoot.get("enchantment_stat_bonuses").isJsonObject()) return result;
            JsonObject section = cachedRoot.getAsJsonObject("enchantment_stat_bonuses");
            for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
                if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) continue;
                JsonObject ruleJson = entry.getValue().getAsJsonObject();
                // A missing condition becomes the empty string; the defaults omit condition for
                // bonuses with no restriction, such as minecraft:protection.
                String condition = ruleJson.has("condition") ? ruleJson.get("condition").getAsString() : "";
                Map<String, Double> percents = new HashMap<>();
                for (Map.Entry<String, JsonElement> stat : ruleJson.entrySet()) {
                    // condition is metadata, so it is kept out of the percent map along with
                    // underscore keys.
                    if (stat.getKey().equals("condition") || stat.getKey().startsWith("_")) continue;
                    if (!stat.getValue().isJsonPrimitive() || !stat.getValue().getAsJsonPrimitive().isNumber()) continue;
                    percents.put(stat.getKey(), stat.getValue().getAsDouble());
                }
                // A later entry with the same id would replace an earlier one, but JSON object
                // keys are unique, so each enchantment appears once.
                result.put(entry.getKey(), new EnchantmentStatBonusRules.Rule(condition, percents));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a new tree on each call, so callers may mutate it freely. Gson's JsonObject keeps
     * insertion order, so the order of these calls sets the key order of the tree. The _comment*
     * keys hold explanatory text for whoever edits the file; readers skip underscore keys or read
     * only named ones.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();

        // Top-level documentation for the armor formula; the constant it names sits beside it at
        // the root, not inside a section.
        root.addProperty("_comment_armor", "Formule LoL : degats recus = degats x K / (K + armure effective). "
                + "armure effective = armure x (1 - pen% / 100) - pen plate, jamais sous 0. "
                + "Aucun plafond : chaque point d'armure vaut +1 % de vie effective (a K = 100).");
        // Read by getArmorScalingConstant, which rejects zero or negative values and falls back to
        // 100.
        root.addProperty("armor_scaling_constant", 100.0);

        root.addProperty("_comment_dodge", "Esquive : chance = 1 / (1 + e^(-(esquive - precision) / dodge_gap_scale)). "
                + "A egalite 50 %. Plus dodge_gap_scale est petit, plus chaque point d'ecart compte. "
                + "Avec 40 : ecart +10 = 56 %, +25 = 65 %, +50 = 78 %, +100 = 92 %. Jamais 0 ni 100 %.");
        // Read by getDodgeGapScale from the root; zero or negative values fall back to 40.
        root.addProperty("dodge_gap_scale", 40.0);

        // The nine major-stat blocks that follow each map one major stat to 25 derived stats,
        // built positionally by buildStatConversions; the argument order must match the column
        // header comment above each call. getConversion("force", "physical_damage") returns 1.2
        // from the first block.
        root.addProperty("_comment", "Conversions de chaque stat majeure vers ses stats dérivées. "
                + "Chaque valeur représente le gain par point investi.");

        // Force
        root.add("force",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(1.2, 0.0, 0.0, 0.0, 0.0, 0.08, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.03, 0.0, 0.0, 0.04, 0.0, 0.0, 0.0, 0.0)
        );

        // Intelligence
        root.add("intelligence",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(0.0, 2.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.04, 0.5, 0.0, 0.0)
        );

        // Vitalité
        root.add("vitalite",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(0.0, 0.0, 0.0, 3.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.005, 0.2, 0.0, 0.0, 0.0, 0.0, 0.15, 0.0)
        );

        // Sagesse
        root.add("sagesse",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(0.0, 0.0, 0.0, 0.0, 4.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.25, 0.0, 0.0, 0.0, 0.0, 0.015, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.15)
        );

        // Agilité : vitesse d'attaque, esquive physique, pénétration physique
        root.add("agilite",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.2, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.03, 0.0, 0.0, 0.0, 0.0)
        );

        // Dextérité : dégâts à distance, précision physique, taux critique, brise-garde
        root.add("dexterite",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.25, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.15)
        );

        // Vitesse : vitesse d'attaque, esquive physique, vitesse de déplacement, regen d'endurance
        root.add("vitesse",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.3, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0025, 0.0, 0.0, 0.0, 0.025, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        );

        // Volonté : esquive magique, résistance aux altérations, regen de mana, armure magique
        root.add("volonte",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.2, 0.0, 0.0, 0.0, 0.0, 0.0, 0.5, 0.0, 0.03, 0.0, 0.0, 0.2, 0.0, 0.0, 0.0, 0.0, 0.0)
        );

        // Chance : taux critique, puissance critique, taux de drop
        root.add("chance",
            //       phys  magic  rng   hp    mana  end   aspd  pdg   mdg   pp    mp    crt   cpw   mvs   ales  drop  manaReg endReg pArmor mArmor pPen  mPen  alPow  block guard
            buildStatConversions(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.3, 1.0, 0.0, 0.0, 0.00025, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        );

        // Alteration : paramétrage de la durée des effets négatifs
        root.addProperty("_comment_alteration", "Alterations (effets negatifs) : "
                + "duree = duree x duration_constant / (duration_constant + resistance effective), "
                + "resistance effective = resistance aux alterations de la cible - puissance d'alteration de l'auteur, "
                + "jamais sous 0. excluded_effects : effets negatifs dont la duree n'est jamais reduite. "
                + "Poison, wither et brulure poses par un monstre : mob_recipe_damage_percent_per_second % de "
                + "sa PUISSANCE MAGIQUE par seconde (reduite par l'armure magique de la cible), pendant "
                + "mob_recipe_duration_seconds s (puis reduits par la resistance). mob_recipe_excluded_mobs : "
                + "monstres qui gardent leurs propres valeurs (futurs boss). "
                + "Aura de feu d'un JOUEUR : brulure de player_fire_aspect_damage_percent_per_second_per_level % de "
                + "sa PUISSANCE MAGIQUE par seconde PAR NIVEAU (I = 2.5 %, II = 5 %), pendant "
                + "player_fire_aspect_duration_seconds_per_level s par niveau (I = 4 s, II = 8 s, puis reduits par "
                + "la resistance). Plus faible qu'une brulure de sort. "
                + "Resistances par element : dans effect_stat_bonuses, cle element_resistance_<element> "
                + "(ex. element_resistance_feu), en % des degats de cet element PAR NIVEAU d'effet, plafonnees a "
                + "element_resistance_max_percent. "
                + "Peur (02/11/2026) : alteration comme les autres (duree reduite par la resistance). "
                + "Un monstre apeure fuit son auteur et n'attaque plus ; un joueur apeure ne peut plus attaquer "
                + "ni lancer de sort. fear_slow_percent : lenteur pendant la peur ; fear_protection_seconds : "
                + "une cible apeuree ne peut plus l'etre a nouveau pendant ce temps (compte depuis le debut de "
                + "la peur) ; fear_bosses_immune : les boss n'ont jamais peur. "
                + "Charme (08/11/2026, Vague symphonique du Barde) : alteration comme les autres. Un monstre "
                + "charme n'attaque plus et marche vers son charmeur ; un joueur charme ne peut plus attaquer "
                + "ni lancer de sort et il est attire vers lui. charm_protection_seconds : une cible charmee "
                + "ne peut plus l'etre a nouveau pendant ce temps ; charm_bosses_immune : les boss ne sont "
                + "jamais charmes. "
                + "Froid (09/11/2026, element Givre du Mage) : chaque coup de givre pose des cumuls de Froid, "
                + "duree frost_stack_duration_seconds (relancee a chaque cumul, jamais reduite par la resistance), "
                + "lenteur frost_slow_percent_per_stack % PAR cumul. Au cumul frost_max_stacks, les cumuls "
                + "retombent a 0 et la cible est GELEE frost_freeze_seconds (ni deplacement, ni saut, ni coup, "
                + "ni sort), duree reduite par la resistance comme toute alteration. frost_bosses_immune : "
                + "les boss ne sont jamais geles, leurs cumuls s'arretent un cran avant le Gel.");
        // Alteration settings are read in two ways: configure calls in createOrMergeDefaultConfig
        // and individual getters further down.
        JsonObject alteration = new JsonObject();
        alteration.addProperty("duration_constant", 100.0);
        JsonArray excludedEffects = new JsonArray();
        // Effect ids listed here reach AlterationEffectManager through readSectionStrings as plain
        // strings.
        excludedEffects.add("minecraft:bad_omen");
        alteration.add("excluded_effects", excludedEffects);
        alteration.addProperty("mob_recipe_damage_percent_per_second", 5.0);
        alteration.addProperty("mob_recipe_duration_seconds", 10.0);
        // Empty by default, which the string reader returns as an empty list.
        alteration.add("mob_recipe_excluded_mobs", new JsonArray());
        // Read by getPlayerFireAspectPercentPerSecondPerLevel, clamped to zero or above.
        alteration.addProperty("player_fire_aspect_damage_percent_per_second_per_level", 2.5);
        // Read by getPlayerFireAspectDurationSecondsPerLevel, clamped to zero or above.
        alteration.addProperty("player_fire_aspect_duration_seconds_per_level", 4.0);
        // Passed to AlterationEffectManager as the ceiling for per-element resistance.
        alteration.addProperty("element_resistance_max_percent", 75.0);
        // getFearSlowPercent clamps this to 0..100, so 130 reads as 100.
        alteration.addProperty("fear_slow_percent", 30.0);
        // Converted to ticks at 20 per second by getFearProtectionTicks: 8 s gives 160 ticks.
        alteration.addProperty("fear_protection_seconds", 8.0);
        // Boolean; its getter also returns true when the key is missing or unreadable.
        alteration.addProperty("fear_bosses_immune", true);
        // Becomes 120 ticks through getCharmProtectionTicks.
        alteration.addProperty("charm_protection_seconds", 6.0);
        alteration.addProperty("charm_bosses_immune", true);
        // upgradeUntouchedFrostDuration raises a file still at 10 to this value.
        alteration.addProperty("frost_stack_duration_seconds", 15.0);
        // A documentation key inside the section; the frost reader asks only for named keys, so
        // this string is never parsed as a number.
        alteration.addProperty("_comment_frost_decay", "Froid : passe frost_stack_duration_seconds sans "
                + "nouveau cumul, les cumuls tombent un par un, un toutes les frost_stack_decay_seconds secondes.");
        alteration.addProperty("frost_stack_decay_seconds", 2.0);
        alteration.addProperty("frost_slow_percent_per_stack", 8.0);
        // Written as an int, read back through getAsDouble and rounded to int when passed to
        // FrostEffectManager.
        alteration.addProperty("frost_max_stacks", 5);
        alteration.addProperty("frost_freeze_seconds", 1.0);
        alteration.addProperty("frost_bosses_immune", true);
        root.add("alteration", alteration);

        // Regen des ressources
        root.addProperty("_comment_resource_regen", "Regen par seconde = *_regen_per_second (plat) + "
                + "*_regen_percent_of_max % de la jauge max + bonus plat des stats majeures "
                + "(mana_regen_bonus / endurance_regen_bonus). "
                + "exhausted_speed_malus : malus de vitesse quand l'endurance est a 0 (-0.5 = -50 %).");
        // Every key of this section is read through getResourceRegen, which returns 0.0 for a
        // missing key, not these defaults.
        JsonObject regen = new JsonObject();
        regen.addProperty("mana_regen_per_second", 0.0);
        regen.addProperty("endurance_regen_per_second", 0.0);
        regen.addProperty("mana_regen_percent_of_max", 0.25);
        regen.addProperty("endurance_regen_percent_of_max", 1.0);
        regen.addProperty("exhausted_speed_malus", -0.5);
        // Flat health regained per second before any multiplier.
        regen.addProperty("hp_regen_per_second", 1.0);
        regen.addProperty("hp_regen_food_multiplier", 3.0);
        // Written as an int; getResourceRegen still reads it as a double.
        regen.addProperty("hp_regen_food_threshold", 14);
        // Drain d'endurance par seconde de sprint
        regen.addProperty("endurance_drain_sprint", 1.5);
        // Sprint drain while swimming, stored beside the plain sprint drain.
        regen.addProperty("endurance_drain_swim_sprint", 4.0);
        // Drain par coup de melee.
        regen.addProperty("endurance_drain_per_attack", 3.5);
        // Supplément de drain pour la main secondaire.
        regen.addProperty("endurance_drain_offhand_extra", 2.0);
        // Part des dégâts infligés quand l'endurance tombe à 0 (chacun perd 25 % de ses dégâts).
        regen.addProperty("exhausted_damage_percent", 75.0);
        // getExhaustedDamageMultiplier reads exhausted_damage_percent from this section and
        // divides it by 100.
        root.add("resource_regen", regen);

        // Coûts en endurance par frappe de mêlée selon la classe de poids de l'arme.
        root.addProperty("_comment_weapon_endurance", "Les autos ne coutent plus d'endurance "
                + "(26/10/2026). Les couts ci-dessous ne sont plus lus ; seuls fallback_speed_light / "
                + "fallback_speed_heavy servent a classer une arme inconnue.");
        // Weight-class costs are looked up by getWeaponEnduranceCost using the class name as the
        // key; the two fallback speeds share this section and are read by their own getters.
        JsonObject weaponEndurance = new JsonObject();
        weaponEndurance.addProperty("TRES_LEGERE", 1.0);
        weaponEndurance.addProperty("LEGERE", 1.5);
        weaponEndurance.addProperty("MOYENNE", 2.0);
        weaponEndurance.addProperty("LOURDE", 2.5);
        weaponEndurance.addProperty("TRES_LOURDE", 3.0);
        // Vitesses de repli pour classer une arme inconnue.
        weaponEndurance.addProperty("fallback_speed_light", 1.7);
        // Read by getFallbackSpeedHeavy, with 1.0 as its own fallback.
        weaponEndurance.addProperty("fallback_speed_heavy", 1.0);
        root.add("weapon_endurance", weaponEndurance);

        // Type d'arme (BetterCombat) -> classe de poids
        JsonObject weaponCategories = new JsonObject();
        // The table is inverted: each weapon category becomes a key whose value is its weight
        // class, so a lookup by category returns the class directly.
        addWeaponCategory(weaponCategories, "TRES_LEGERE", "dagger", "claw", "fist", "sickle", "rapier");
        addWeaponCategory(weaponCategories, "LEGERE", "sword", "cutlass", "coral_blade", "lance", "trident", "soul_knife");
        addWeaponCategory(weaponCategories, "MOYENNE", "axe", "mace", "pickaxe", "katana", "twin_blade");
        // If a category were listed under two classes, the later call would overwrite the earlier
        // mapping.
        addWeaponCategory(weaponCategories, "LOURDE", "claymore", "spear", "glaive", "halberd", "scythe",
                "double_axe", "staff", "battlestaff");
        addWeaponCategory(weaponCategories, "TRES_LOURDE", "hammer", "heavy_axe", "anchor");
        // Read by getWeightClassForCategory, which lowercases its argument to match these
        // lowercase keys.
        root.add("weapon_categories", weaponCategories);

        // Paramètres du système de combat (double frappe, main secondaire)
        root.addProperty("_comment_combat",
                "Paramètres du système de combat RPG. "
                + "attack_speed_double_hit_* : double frappe via la stat attack_speed. "
                + "Désactivé automatiquement si Better Combat est présent.");
        // Read through getCombatConfig; each getter treats zero or a negative value as absent and
        // uses its own fallback.
        JsonObject combat = new JsonObject();
        combat.addProperty("attack_speed_double_hit_chance_per_percent", 1.0);
        combat.addProperty("attack_speed_double_hit_damage_percent", 100.0);
        // A configured 0 would read as 50 through getOffhandWeaponDamagePercent, since zero takes
        // the fallback.
        combat.addProperty("offhand_weapon_damage_percent", 50.0);
        root.add("combat", combat);

        root.addProperty("_comment_block",
                "Blocage automatique des boucliers (main secondaire), contre les coups physiques "
                + "et magiques. max_chance_percent : plafond de la chance de blocage, tous bonus compris. "
                + "max_perfect_chance_percent : plafond de la chance de blocage parfait (coup annule). "
                + "base_guard_break : Brise-garde de tout attaquant ; part "
                + "retiree d'un coup bloque = score / (score + Brise-garde). Un score egal au Brise-garde "
                + "retire la moitie du coup. "
                + "mob_unrolled_shield_* : valeurs d'un monstre qui tient un bouclier sans stats RPG. "
                + "endurance_cost_percent : endurance payee par parade, en % de l'endurance max.");
        // The block getters clamp these values: chance and perfect chance to 0..100, guard break
        // to at least 1, shield values to at least 0.
        JsonObject block = new JsonObject();
        block.addProperty("max_chance_percent", 60.0);
        block.addProperty("max_perfect_chance_percent", 15.0);
        // getBlockBaseGuardBreak never returns less than 1, so a configured 0 reads as 1.
        block.addProperty("base_guard_break", 50.0);
        block.addProperty("mob_unrolled_shield_chance_percent", 25.0);
        block.addProperty("mob_unrolled_shield_score", 5.0);
        block.addProperty("mob_unrolled_shield_perfect_chance_percent", 0.5);
        // Read by getShieldBlockEnduranceCostPercent without any clamping.
        block.addProperty("endurance_cost_percent", 15.0);
        root.add("block", block);

        root.addProperty("_comment_enchantment_limit",
                "Limite d'enchantements par objet. "
                + "max_enchantments : nombre au plus, malédictions et enchantements du Surenchantement "
                + "(Enchanteur) non comptés, livres sans limite. L'enclume refuse une fusion qui "
                + "dépasserait la limite ; un objet trop chargé garde ses premiers enchantements en "
                + "entrant dans l'inventaire. "
                + "max_enchantments_with_bonus : plafond avec les places debloquees par un Enchanteur "
                + "(Surenchantement, Calnotia RPG Jobs), inscrites sur l'objet.");
        // Both limits are rounded and never go below 1 through their getters.
        JsonObject enchantmentLimit = new JsonObject();
        enchantmentLimit.addProperty("max_enchantments", 3);
        enchantmentLimit.addProperty("max_enchantments_with_bonus", 6);
        root.add("enchantment_limit", enchantmentLimit);

        root.addProperty("_comment_absorb_shield",
                "Boucliers pos\u00e9s par les sorts et passifs (Barde\u2026), qui encaissent avant les PV. "
                + "max_total_percent_of_max_health : plafond du total des boucliers d'une cr\u00e9ature, "
                + "en % de ses PV max (la pomme dor\u00e9e n'y compte pas). 0 = aucun plafond.");
        // A single value section; 0 is the default and the getter clamps negatives to 0.
        JsonObject absorbShield = new JsonObject();
        absorbShield.addProperty("max_total_percent_of_max_health", 0.0);
        root.add("absorb_shield", absorbShield);

        root.addProperty("_comment_enchantment_stat_bonuses",
                "Bonus de stats des enchantements, en % de la stat, PAR NIVEAU et PAR PIECE. "
                + "Protection IV sur 4 pieces a 0.75 = +12 %. "
                + "condition : absente = toujours (visible au grimoire) ; projectile = contre un "
                + "projectile seulement (fleche, sort) ; explosion = contre une explosion seulement. "
                + "Tout enchantement de tout mod peut etre ajoute ici. "
                + "Seules les stats de combat sont concernees (armures, esquives, precisions, "
                + "degats, critiques), jamais les PV, la mana, l'endurance ni le taux de butin "
                + "(drop_rate, ignore meme s'il est ajoute). "
                + "Pour desactiver une ligne, mettre ses valeurs a 0 : une ligne supprimee "
                + "revient au demarrage. "
                + "Exception : armor_pen_physical_percent et armor_pen_magical_percent sont des POINTS "
                + "de penetration d'armure en % (part de l'armure de la cible ignoree), pas un % de stat.");
        // Each line is built by enchantmentBonus; lines without a condition get no condition key
        // at all, which the reader turns into an empty string.
        JsonObject enchantmentBonuses = new JsonObject();
        // 0.75 per level and per piece: the documentation's own example, Protection IV on four
        // pieces, gives 4 × 4 × 0.75 = 12 %.
        enchantmentBonuses.add("minecraft:protection", enchantmentBonus(null, "physical_armor", 0.75, "magic_armor", 0.75));
        enchantmentBonuses.add("aylelrpgleveling:physical_protection", enchantmentBonus(null, "physical_armor", 1.5, null, 0));
        enchantmentBonuses.add("aylelrpgleveling:magic_protection", enchantmentBonus(null, "magic_armor", 1.5, null, 0));
        // condition restricts the bonus to projectile hits; the condition value is passed on
        // unchanged as a string.
        enchantmentBonuses.add("minecraft:projectile_protection", enchantmentBonus("projectile", "physical_armor", 2.0, "magic_armor", 2.0));
        enchantmentBonuses.add("minecraft:blast_protection", enchantmentBonus("explosion", "magic_armor", 2.0, null, 0));
        enchantmentBonuses.add("minecraft:sharpness", enchantmentBonus(null, "physical_damage", 1.0, "magic_damage", 1.0));
        enchantmentBonuses.add("minecraft:smite", enchantmentBonus("target_undead", "physical_damage", 2.0, "magic_damage", 2.0));
        enchantmentBonuses.add("minecraft:bane_of_arthropods", enchantmentBonus("target_arthropod", "physical_damage", 2.0, "magic_damage", 2.0));
        enchantmentBonuses.add("minecraft:impaling", enchantmentBonus("target_aquatic", "physical_damage", 2.0, null, 0));
        enchantmentBonuses.add("minecraft:power", enchantmentBonus(null, "ranged_damage", 1.0, null, 0));
        // Both values are read as stats like any other, but the documentation string above treats
        // them as penetration points.
        enchantmentBonuses.add("aylelrpgleveling:penetration", enchantmentBonus(null, "armor_pen_physical_percent", 3.0, "armor_pen_magical_percent", 3.0));
        // readEnchantmentStatBonuses turns this section into the rules pushed at load time.
        root.add("enchantment_stat_bonuses", enchantmentBonuses);

        root.addProperty("_comment_effect_stat_bonuses",
                "Bonus de stats des effets, en % de la stat PAR NIVEAU d'effet "
                + "(Resistance II = 2 niveaux). S'additionnent aux % des enchantements "
                + "avant de multiplier la stat, et sont visibles au grimoire. "
                + "Tout effet de tout mod peut etre ajoute ici. "
                + "Seules les stats de combat sont concernees, jamais les PV, la mana, "
                + "l'endurance ni le taux de butin (drop_rate, ignore meme s'il est ajoute). "
                + "Pour desactiver une ligne, mettre ses valeurs a 0 : une ligne supprimee "
                + "revient au demarrage. "
                + "Exception : element_resistance_<element> est un % de resistance aux degats "
                + "de cet element, pas un % de stat. "
                + "Exception : auto_attack_damage est un % de degats des coups normaux (autos), "
                + "pas un % de stat. "
                + "Armure enfoncee (aylelrpgleveling:armor_break) et Lame au clair "
                + "(aylelrpgleveling:drawn_blade) : le sort qui les pose choisit le niveau, donc le % "
                + "(ex. niveau 15 = -15 % d'armure physique). La vitesse d'attaque de Lame au clair "
                + "(+1 % par niveau) est un modificateur de l'attribut, pas une ligne d'ici.");
        // Same helper as for enchantments; no effect line here uses a condition.
        JsonObject effectBonuses = new JsonObject();
        effectBonuses.add("minecraft:resistance", enchantmentBonus(null, "physical_armor", 5.0, "magic_armor", 5.0));
        effectBonuses.add("aylelrpgleveling:physical_resistance", enchantmentBonus(null, "physical_armor", 1.0, null, 0));
        effectBonuses.add("aylelrpgleveling:magic_resistance", enchantmentBonus(null, "magic_armor", 1.0, null, 0));
        effectBonuses.add("minecraft:strength", enchantmentBonus(null, "physical_damage", 7.5, null, 0));
        // The helper takes at most two stats, so the third is added to the returned object before
        // it is stored.
        JsonObject weakness = enchantmentBonus(null, "physical_damage", -5.0, "magic_damage", -5.0);
        weakness.addProperty("ranged_damage", -5.0);
        effectBonuses.add("minecraft:weakness", weakness);
        // The stat key names an element, so this line feeds an element resistance, not a stat
        // percent.
        effectBonuses.add("minecraft:fire_resistance", enchantmentBonus(null, "element_resistance_feu", 15.0, null, 0));
        // A negative value per level; the level comes from whatever applies the effect, so level
        // 15 gives -15.
        effectBonuses.add("aylelrpgleveling:armor_break", enchantmentBonus(null, "physical_armor", -1.0, null, 0));
        effectBonuses.add("aylelrpgleveling:drawn_blade", enchantmentBonus(null, "auto_attack_damage", 1.0, null, 0));
        root.add("effect_stat_bonuses", effectBonuses);

        root.addProperty("_comment_multi_target",
                "Coup de melee sur plusieurs cibles. Sans Affilage ni Coup tournoyant, une seule "
                + "cible. Cibles en plus = le plus haut des deux (x par niveau), plafonne a "
                + "max_extra_targets. Degats des cibles en plus = % Affilage + % Coup tournoyant, "
                + "en % des degats du coup. Tableaux : [niveau 1, niveau 2, niveau 3]. Remplace la "
                + "penalite de balayage de Better Combat.");
        // Counts are written as ints and rounded when read; each percent array holds one value per
        // enchantment level, levels 1 to 3.
        JsonObject multiTarget = new JsonObject();
        multiTarget.addProperty("max_extra_targets", 3);
        multiTarget.addProperty("sweeping_edge_extra_targets_per_level", 1);
        // numberArray keeps the argument order, so index 0 is level 1.
        multiTarget.add("sweeping_edge_damage_percent_by_level", numberArray(10.0, 15.0, 20.0));
        multiTarget.addProperty("coup_tournoyant_extra_targets_per_level", 1);
        multiTarget.add("coup_tournoyant_damage_percent_by_level", numberArray(5.0, 10.0, 15.0));
        root.add("multi_target", multiTarget);

        root.addProperty("_comment_external_effects",
                "Coups des effets d'armes d'autres mods (vagues, piliers, invocations) : "
                + "auto a damage_percent_of_auto % des stats du maitre ; une cible ne prend qu'un "
                + "de ces coups toutes les per_target_cooldown_ticks (20 = 1 s).");
        // getExternalEffectDamageFraction turns 50 into 0.5; getExternalEffectTargetCooldownTicks
        // rounds the ticks and clamps negatives to 0.
        JsonObject externalEffects = new JsonObject();
        externalEffects.addProperty("damage_percent_of_auto", 50.0);
        externalEffects.addProperty("per_target_cooldown_ticks", 10);
        root.add("external_effects", externalEffects);

        root.addProperty("_comment_thorns",
                "Epines : renvoie a l'attaquant un % des degats RPG recus, PAR NIVEAU "
                + "(Epines III a 3 = 9 %). La chance de declenchement reste celle de Minecraft.");
        // upgradeUntouchedEnchantmentAndPotionBuffs moves a file still at 1.0 to this 3.0.
        JsonObject thorns = new JsonObject();
        thorns.addProperty("reflect_percent_per_level", 3.0);
        root.add("thorns", thorns);

        root.addProperty("_comment_mending",
                "Raccommodage : ne repare plus avec l'XP. Toutes les interval_seconds, chaque objet "
                + "porte ou en main qui a Raccommodage regagne repair_percent % de sa durabilite "
                + "maximale (au moins 1 point), multiplie par la puissance d'Enchanteur de l'objet. "
                + "S'additionne au Marteau de Brann.");
        // interval_seconds is read with a floor of 1 and repair_percent with a floor of 0; a file
        // still at 1.0 repair is raised to 1.5.
        JsonObject mending = new JsonObject();
        mending.addProperty("repair_percent", 1.5);
        mending.addProperty("interval_seconds", 300);
        root.add("mending", mending);

        root.addProperty("_comment_lightning",
                "Foudre. channeling_magic_attack_percent : eclair de Canalisation, % de l'attaque "
                + "magique du lanceur (reduit par l'armure magique ; le lanceur et ses allies sont "
                + "epargnes). natural_player_max_health_percent : eclair naturel sur un joueur, % de "
                + "ses PV max (les creatures gardent la foudre vanilla). tagged_weapon_physical_attack_percent : "
                + "eclair qu'une arme d'un autre mod fait tomber a chaque coup (ex. armes de foudre "
                + "d'Ice and Fire), % de la Puissance physique de son porteur (reduit par l'armure "
                + "physique ; le porteur et ses allies sont epargnes).");
        // Each value has its own getter; only natural_player_max_health_percent is also capped at
        // 100.
        JsonObject lightning = new JsonObject();
        lightning.addProperty("channeling_magic_attack_percent", 25.0);
        lightning.addProperty("natural_player_max_health_percent", 75.0);
        lightning.addProperty("tagged_weapon_physical_attack_percent", 5.0);
        root.add("lightning", lightning);

        root.addProperty("_comment_environment_damage",
                "Degats d'environnement, joueurs ET creatures (boss de boss_fixed_levels exclus). "
                + "lava_max_health_percent_per_second : % des PV max perdus par seconde dans la lave "
                + "(10 = mort en 10 s au plus). drowning_max_health_percent_per_second : % des PV max "
                + "perdus par seconde de noyade, une fois l'air epuise. fall_scales_with_max_health : "
                + "une chute retire le meme % de vie qu'a un joueur vanilla de 20 PV (Chute amortie et "
                + "Protection la reduisent comme en vanilla). Jamais moins que les degats vanilla : une "
                + "creature de moins de 20 PV meurt aussi vite qu'avant. Resistance au feu, Respiration "
                + "et Apnee gardent leur effet vanilla.");
        // The three per-second percentages are clamped to zero or above; fall scaling defaults to
        // true when missing or unreadable.
        JsonObject environmentDamage = new JsonObject();
        environmentDamage.addProperty("lava_max_health_percent_per_second", 10.0);
        environmentDamage.addProperty("drowning_max_health_percent_per_second", 10.0);
        environmentDamage.addProperty("fall_scales_with_max_health", true);
        // A documentation string placed inside the section next to the key it explains.
        environmentDamage.addProperty("_comment_freeze", "freeze_max_health_percent_per_second : % des PV "
                + "max perdus par seconde une fois completement gele dans la neige poudreuse (7 s apres "
                + "y etre tombe). Les armures en cuir ne protegent plus du gel ; seules les Bottes de "
                + "Neige d'Calnotia RPG Drops font marcher dessus.");
        environmentDamage.addProperty("freeze_max_health_percent_per_second", 10.0);
        root.add("environment_damage", environmentDamage);

        root.addProperty("_comment_auto_attack",
                "Auto-attaque = ratio x Puissance de l'ecole de l'arme (physique, magique ou "
                + "distance), x (1 + degats d'auto du type d'arme). Les sorts ne sont pas "
                + "concernes. "
                + "ratio_percent_by_class : par classe active (50 = 50 % de la Puissance). "
                + "ratio_percent_no_class : joueur sans classe. "
                + "ratio_percent_unknown_class : classe d'un autre mod absente du tableau. "
                + "ratio_percent_by_pet : par espece de familier (ex. \"aylelrpgpets:zombie_pet\": 50). "
                + "ratio_percent_pet_default : familier absent du tableau. "
                + "ratio_percent_unarmed : main nue (main vide ou tout objet qui n'est pas une arme), "
                + "toutes classes confondues (1 = 1 % de la Puissance) ; un coup porte avant la fin de "
                + "la recharge est en plus reduit (puissance de recharge au carre). "
                + "Le ratio d'un monstre est dans mob_scaling_config.json (auto_attack_ratio).");
        // readAutoAttackAndMovementRulesFromConfig flattens the nested tables under prefixes, so
        // guerrier becomes a ratio.class. key and each pet id a ratio.pet. key.
        JsonObject autoAttack = new JsonObject();
        // Class ids are plain names; unknown ids fall to ratio_percent_unknown_class rather than
        // being rejected here.
        JsonObject ratioByClass = new JsonObject();
        ratioByClass.addProperty("guerrier", 45.0);
        ratioByClass.addProperty("chevalier", 45.0);
        ratioByClass.addProperty("paladin", 36.0);
        ratioByClass.addProperty("adventurer", 31.5);
        ratioByClass.addProperty("archer", 36.0);
        ratioByClass.addProperty("assassin", 45.0);
        ratioByClass.addProperty("voleur", 45.0);
        ratioByClass.addProperty("mage", 13.5);
        ratioByClass.addProperty("mage_eau", 13.5);
        ratioByClass.addProperty("necromancer", 13.5);
        ratioByClass.addProperty("bard", 18.0);
        autoAttack.add("ratio_percent_by_class", ratioByClass);
        autoAttack.addProperty("ratio_percent_no_class", 27.0);
        autoAttack.addProperty("ratio_percent_unknown_class", 27.0);
        // Pet ids include a namespace and colon; they pass through AutoAttackRules.normalizeKey
        // like every other table key.
        JsonObject ratioByPet = new JsonObject();
        ratioByPet.addProperty("aylelrpgpets:zombie_pet", 60.0);
        ratioByPet.addProperty("aylelrpgpets:wolf_pet", 50.0);
        ratioByPet.addProperty("aylelrpgpets:spider_pet", 50.0);
        ratioByPet.addProperty("aylelrpgpets:skeleton_archer_pet", 55.0);
        ratioByPet.addProperty("aylelrpgpets:stray_pet", 55.0);
        ratioByPet.addProperty("aylelrpgpets:drowned_pet", 50.0);
        ratioByPet.addProperty("aylelrpgpets:phantom_pet", 55.0);
        ratioByPet.addProperty("aylelrpgpets:snow_elf_pet", 60.0);
        autoAttack.add("ratio_percent_by_pet", ratioByPet);
        autoAttack.addProperty("ratio_percent_pet_default", 50.0);
        autoAttack.addProperty("ratio_percent_unarmed", 1.0);
        root.add("auto_attack", autoAttack);

        root.addProperty("_comment_attack_speed",
                "Coups par seconde = base_by_class x (1 + bonus des stats %) x "
                + "(1 + attack_speed_percent de l'arme + posture %). "
                + "Bonus de l'arme : celui de sa fiche (item_stats_config.json) s'il existe, "
                + "sinon celui de son type (weapon_type_attack). "
                + "Bonus des stats % = bonus_max_percent x brut / (brut + bonus_half_points), "
                + "brut = stat derivee attack_speed x bonus_percent_per_point (Vitesse 1, "
                + "Agilite 0,2 par point). bonus_max_percent ou bonus_half_points a 0 = bonus "
                + "lineaire, sans rendements decroissants. "
                + "max/min_attacks_per_second : bornes techniques. "
                + "unarmed_speed_percent : main nue, remplace le bonus d'arme (-50 = 50 % plus lent). "
                + "Familiers : base_by_pet (par espece, ex. \"aylelrpgpets:zombie_pet\": 1.0), "
                + "sinon base_pet_melee_default (corps a corps) ou base_pet_ranged_default "
                + "(arc, 1 tir/s au plus), multipliee par le bonus des stats comme un joueur. "
                + "Arc et arbalete du joueur : temps de bandage = temps vanilla x "
                + "bow_draw_reference_attacks_per_second / coups par seconde (1.0 : a 1 coup/s, "
                + "l'arc se bande en 1 s). "
                + "Better Combat : regler dual_wielding_attack_speed_multiplier a 1.0.");
        // Read into speed. keys of the flat rules map; only the per-class and per-pet tables are
        // spread into one key per entry.
        JsonObject attackSpeed = new JsonObject();
        JsonObject baseByClass = new JsonObject();
        baseByClass.addProperty("guerrier", 0.7);
        baseByClass.addProperty("chevalier", 0.75);
        baseByClass.addProperty("paladin", 0.65);
        baseByClass.addProperty("adventurer", 0.8);
        baseByClass.addProperty("archer", 0.8);
        baseByClass.addProperty("assassin", 0.9);
        baseByClass.addProperty("voleur", 0.9);
        baseByClass.addProperty("mage", 0.6);
        baseByClass.addProperty("mage_eau", 0.6);
        baseByClass.addProperty("necromancer", 0.6);
        baseByClass.addProperty("bard", 0.7);
        attackSpeed.add("base_by_class", baseByClass);
        attackSpeed.addProperty("base_no_class", 0.7);
        attackSpeed.addProperty("base_unknown_class", 0.7);
        attackSpeed.addProperty("bonus_percent_per_point", 1.0);
        // With the documented formula, a raw value of 1000 gives 300 × 1000 / (1000 + 1000) = 150
        // %, and the bonus approaches but never reaches 300 %.
        attackSpeed.addProperty("bonus_max_percent", 300.0);
        attackSpeed.addProperty("bonus_half_points", 1000.0);
        // Upper and lower bounds on attacks per second, copied as speed.max_attacks_per_second and
        // speed.min_attacks_per_second.
        attackSpeed.addProperty("max_attacks_per_second", 5.0);
        attackSpeed.addProperty("min_attacks_per_second", 0.1);
        attackSpeed.addProperty("unarmed_speed_percent", -50.0);
        // Per-species base attack rates for pets, copied under the speed.pet. prefix.
        JsonObject baseByPet = new JsonObject();
        baseByPet.addProperty("aylelrpgpets:zombie_pet", 0.8);
        baseByPet.addProperty("aylelrpgpets:wolf_pet", 1.1);
        baseByPet.addProperty("aylelrpgpets:spider_pet", 0.95);
        baseByPet.addProperty("aylelrpgpets:skeleton_archer_pet", 0.5);
        baseByPet.addProperty("aylelrpgpets:stray_pet", 0.53);
        baseByPet.addProperty("aylelrpgpets:drowned_pet", 0.5);
        baseByPet.addProperty("aylelrpgpets:phantom_pet", 0.95);
        baseByPet.addProperty("aylelrpgpets:snow_elf_pet", 0.55);
        attackSpeed.add("base_by_pet", baseByPet);
        attackSpeed.addProperty("base_pet_melee_default", 1.0);
        attackSpeed.addProperty("base_pet_ranged_default", 0.5);
        attackSpeed.addProperty("bow_draw_reference_attacks_per_second", 1.0);
        root.add("attack_speed", attackSpeed);

        // Three levels deep: pet id, major stat, derived stat to extra value per point;
        // readPetStatAffinities flattens each leaf into one key.
        JsonObject petAffinities = new JsonObject();
        petAffinities.addProperty("_comment", "Par espece de familier : stat majeure -> stat derivee "
                + "-> valeur EN PLUS par point (ex. \"vitesse\": {\"physical_damage\": 0.7} = +0,7 "
                + "Puissance physique par point de Vitesse). S'ajoute aux conversions communes, avant "
                + "les pourcentages et les plafonds. Stats majeures : force, intelligence, vitalite, "
                + "sagesse, agilite, dexterite, vitesse, volonte, chance.");
        JsonObject phantomAffinity = new JsonObject();
        JsonObject phantomSpeed = new JsonObject();
        phantomSpeed.addProperty("physical_damage", 0.7);
        phantomAffinity.add("vitesse", phantomSpeed);
        petAffinities.add("aylelrpgpets:phantom_pet", phantomAffinity);
        // Current default for the soul tyrant; upgradeUntouchedSoulTyrantAffinity swaps its older
        // physical-damage form for this one.
        JsonObject tyrantAffinity = new JsonObject();
        JsonObject tyrantAgility = new JsonObject();
        tyrantAgility.addProperty("magic_damage", 0.5);
        tyrantAffinity.add("agilite", tyrantAgility);
        JsonObject tyrantWill = new JsonObject();
        tyrantWill.addProperty("magic_damage", 0.5);
        tyrantAffinity.add("volonte", tyrantWill);
        petAffinities.add("aylelrpgpets:soul_tyrant_pet", tyrantAffinity);
        root.add("pet_stat_affinities", petAffinities);

        root.addProperty("_comment_movement_speed_rules",
                "Vitesse de marche du joueur = base_by_class x (1 + bonus des stats %), "
                + "entre min_walk_multiplier et max_walk_multiplier. 1.0 = marche vanilla "
                + "(4,3 blocs/s), 1.40 = 6 blocs/s. Bonus des stats % = bonus_max_percent x brut "
                + "/ (brut + bonus_half_percent), brut = stat derivee movement_speed x 100 "
                + "(Vitesse 0,25 % par point). "
                + "Sprint, potions et objets s'appliquent par-dessus. Le plafond des monstres "
                + "est dans mob_scaling_config.json (movement_speed_max_bonus).");
        // Copied under move. keys; the mob bounds in the same map come from the mob scaling loader
        // instead of this section.
        JsonObject movementRules = new JsonObject();
        JsonObject moveBaseByClass = new JsonObject();
        moveBaseByClass.addProperty("guerrier", 0.97);
        moveBaseByClass.addProperty("chevalier", 0.97);
        moveBaseByClass.addProperty("paladin", 0.97);
        moveBaseByClass.addProperty("adventurer", 1.02);
        moveBaseByClass.addProperty("archer", 1.02);
        moveBaseByClass.addProperty("assassin", 1.05);
        moveBaseByClass.addProperty("voleur", 1.05);
        moveBaseByClass.addProperty("mage", 0.95);
        moveBaseByClass.addProperty("mage_eau", 0.95);
        moveBaseByClass.addProperty("necromancer", 0.95);
        moveBaseByClass.addProperty("bard", 1.0);
        movementRules.add("base_by_class", moveBaseByClass);
        movementRules.addProperty("base_no_class", 1.0);
        movementRules.addProperty("base_unknown_class", 1.0);
        // With the documented formula, a raw value of 100 gives 40 × 100 / (100 + 100) = 20 %, so
        // a base of 1.0 walks at 1.2.
        movementRules.addProperty("bonus_max_percent", 40.0);
        movementRules.addProperty("bonus_half_percent", 100.0);
        // Upper and lower bounds on the final walk multiplier, copied as move.max_walk_multiplier
        // and move.min_walk_multiplier.
        movementRules.addProperty("max_walk_multiplier", 1.4);
        movementRules.addProperty("min_walk_multiplier", 0.5);
        movementRules.addProperty("_comment_base_by_pet", "Familiers : base par espece "
                + "(ex. \"aylelrpgpets:wolf_pet\": 1.05), sinon base_pet_default. 1.0 = marche d'un "
                + "joueur (4,3 blocs/s) ; leur Vitesse agit comme celle du joueur, memes bornes.");
        // Empty by default, so every pet uses base_pet_default until entries are added.
        movementRules.add("base_by_pet", new JsonObject());
        movementRules.addProperty("base_pet_default", 1.0);
        root.add("movement_speed_rules", movementRules);

        root.addProperty("_comment_mount_rules",
                "Montures : vitesse = marche du cavalier x rider_sprint_factor x (1 + bonus %), "
                + "jamais au-dessus de max_mount_multiplier x la course vanilla (1.0 = 5,6 blocs/s). "
                + "bonus_percent_by_mount : bonus par creature (modid:creature) ; sinon "
                + "bonus_percent_vanilla_default (Minecraft) ou bonus_percent_other_mods_default. "
                + "forbidden_mounts : 'modid:creature' ou 'modid' entier, on ne peut plus les monter. "
                + "block_all_other_mod_mounts true : toutes les montures des autres mods sont "
                + "interdites, sauf Minecraft, les mods Calnotia RPG et allowed_mod_namespaces. "
                + "wild_flying_mounts : ces montures volantes, si elles sont sauvages (sans maitre), "
                + "ne peuvent pas exister a moins de wild_flying_mount_min_distance_blocks du point "
                + "(0, 0). "
                + "glide_bonus_percent : vol plane (elytres et ailes de tous les mods, fusees comprises), "
                + "meme calcul et meme plafond que les montures.");
        // Numbers go under move.mount. keys; the three string lists become one key per entry with
        // the value 1.0.
        JsonObject mountRules = new JsonObject();
        mountRules.addProperty("rider_sprint_factor", 1.3);
        mountRules.addProperty("max_mount_multiplier", 1.5);
        JsonObject mountBonus = new JsonObject();
        mountBonus.addProperty("minecraft:horse", 5.0);
        mountBonus.addProperty("minecraft:donkey", 5.0);
        mountBonus.addProperty("minecraft:mule", 5.0);
        mountBonus.addProperty("minecraft:skeleton_horse", 5.0);
        mountBonus.addProperty("minecraft:zombie_horse", 5.0);
        mountRules.add("bonus_percent_by_mount", mountBonus);
        mountRules.addProperty("bonus_percent_vanilla_default", 3.0);
        mountRules.addProperty("bonus_percent_other_mods_default", 5.0);
        // Both lists start empty, so no mount is forbidden and no extra namespace is allowed by
        // default.
        mountRules.add("forbidden_mounts", new JsonArray());
        mountRules.addProperty("block_all_other_mod_mounts", false);
        mountRules.add("allowed_mod_namespaces", new JsonArray());
        // Entity ids read back through readSectionStrings; each becomes a move.mount.wild_flying.
        // key.
        JsonArray wildFlying = new JsonArray();
        wildFlying.add("iceandfire:fire_dragon");
        wildFlying.add("iceandfire:ice_dragon");
        wildFlying.add("iceandfire:lightning_dragon");
        wildFlying.add("iceandfire:hippogryph");
        wildFlying.add("iceandfire:amphithere");
        mountRules.add("wild_flying_mounts", wildFlying);
        // Distance in blocks, passed on unchanged as move.mount.wild_flying_min_distance.
        mountRules.addProperty("wild_flying_mount_min_distance_blocks", 20000.0);
        mountRules.addProperty("glide_bonus_percent", 15.0);
        root.add("mount_rules", mountRules);

        root.addProperty("_comment_weapon_type_attack",
                "Par type d'arme : attack_speed_percent (vitesse d'attaque, -8 = -8 %) et "
                + "auto_damage_percent (degats d'auto seulement, jamais la Puissance ni les sorts). "
                + "Cles = types d'arme en majuscules. Une fiche d'arme de item_stats_config.json peut "
                + "porter ses propres attack_speed_percent / auto_damage_percent : ils remplacent ceux de "
                + "son type (armes faites a la main).");
        // Keys are uppercase weapon types; the reader trims and uppercases them again, so a
        // hand-written " dague " still lands on DAGUE.
        JsonObject weaponTypeAttack = new JsonObject();
        // Each row has two numbers: attack speed percent, then auto damage percent; DAGUE gets +3
        // % speed and no damage bonus.
        weaponTypeAttack.add("DAGUE", weaponTypeAttack(3, 0));
        weaponTypeAttack.add("EPEE_1_MAIN", weaponTypeAttack(1, 0));
        weaponTypeAttack.add("HACHE_1_MAIN", weaponTypeAttack(-1, 1));
        weaponTypeAttack.add("MASSE_1_MAIN", weaponTypeAttack(-2, 2));
        weaponTypeAttack.add("FAUX_1_MAIN", weaponTypeAttack(0, 0));
        weaponTypeAttack.add("EPEE_2_MAINS", weaponTypeAttack(-5, 5));
        weaponTypeAttack.add("HACHE_2_MAINS", weaponTypeAttack(-8, 9));
        weaponTypeAttack.add("MASSE_2_MAINS", weaponTypeAttack(-10, 11));
        weaponTypeAttack.add("FAUX_2_MAINS", weaponTypeAttack(-5, 5));
        weaponTypeAttack.add("LANCE", weaponTypeAttack(-3, 3));
        weaponTypeAttack.add("TRIDENT", weaponTypeAttack(0, 0));
        weaponTypeAttack.add("BATON", weaponTypeAttack(0, 0));
        root.add("weapon_type_attack", weaponTypeAttack);

        root.addProperty("_comment_attack_speed_by_posture",
                "Vitesse d'attaque selon la facon de tenir ses armes, additionnee au bonus de "
                + "l'arme dans la formule de attack_speed (0.85 = -15 %). "
                + "one_handed : une arme a une main seule (reference). "
                + "one_handed_with_shield : une main + bouclier. "
                + "dual_wield : deux armes. "
                + "two_handed : arme a deux mains (son malus vit dans weapon_type_attack).");
        // Values are multipliers, not percents; getAttackSpeedPostureMultiplier returns 1.0 for a
        // posture missing from this table.
        JsonObject posture = new JsonObject();
        posture.addProperty("one_handed", 1.0);
        posture.addProperty("one_handed_with_shield", 0.90);
        posture.addProperty("dual_wield", 0.85);
        posture.addProperty("two_handed", 1.0);
        root.add("attack_speed_by_posture", posture);

        // Caps optionnels par stat derivee (0 = pas de cap)
        root.addProperty("_comment_caps", "Valeurs maximales atteignables pour chaque stat dérivée. 0 = pas de cap.");
        // getCap returns 0.0 for a stat with no entry, the same value that means no cap here.
        JsonObject caps = new JsonObject();
        caps.addProperty("physical_damage", 0.0);
        caps.addProperty("magic_damage", 0.0);
        caps.addProperty("hp_max", 0.0);
        caps.addProperty("mana_max", 0.0);
        caps.addProperty("endurance", 0.0);
        caps.addProperty("attack_speed", 0.0);
        caps.addProperty("physical_dodge", 0.0);
        caps.addProperty("magic_dodge", 0.0);
        caps.addProperty("magic_precision", 0.0);
        caps.addProperty("physical_precision", 0.0);
        // crit_rate is one of only two stats capped by default, at 100.
        caps.addProperty("crit_rate", 100.0);
        caps.addProperty("movement_speed", 0.0);
        caps.addProperty("alteration_resistance", 0.0);
        caps.addProperty("alteration_power", 0.0);
        // upgradeUntouchedLuckDropRate lowers a cap still at 1.0 to this value.
        caps.addProperty("drop_rate", 0.25);
        caps.addProperty("crit_power", 0.0);
        caps.addProperty("mana_regen_bonus", 0.0);
        caps.addProperty("endurance_regen_bonus", 0.0);
        caps.addProperty("ranged_damage", 0.0);
        caps.addProperty("physical_armor", 0.0);
        caps.addProperty("magic_armor", 0.0);
        caps.addProperty("armor_pen_physical", 0.0);
        caps.addProperty("armor_pen_magical", 0.0);
        caps.addProperty("block_score", 0.0);
        caps.addProperty("guard_break", 0.0);
        root.add("caps", caps);

        // Réglages propres à l'arc.
        root.addProperty("_comment_bow", "max_vanilla_damage : degats max d'une fleche vanilla (sert a "
                + "calculer le ratio de charge).");
        // A single-key section read through getBowConfig.
        JsonObject bow = new JsonObject();
        bow.addProperty("max_vanilla_damage", 9.0);
        root.add("bow", bow);

        return root;
    }

    /**
     * Small builder for one weapon_type_attack row; both values are written as doubles.
     */
    private static JsonObject weaponTypeAttack(double attackSpeedPercent, double autoDamagePercent) {
        JsonObject obj = new JsonObject();
        obj.addProperty("attack_speed_percent", attackSpeedPercent);
        obj.addProperty("auto_damage_percent", autoDamagePercent);
        return obj;
    }

    /** Règles d'auto-attaque, de vitesse d'attaque et de déplacement lues dans stats_config.json. */
    public static Map<String, Double> readAutoAttackAndMovementRulesFromConfig() {
        // Collects every auto-attack, attack-speed, posture, movement and mount rule into one flat
        // map. Tables are spread into prefixed keys, scalars use fixed keys with coded fallbacks,
        // booleans become 1.0 or 0.0, and string lists become presence keys. Item overrides are
        // added last, so they win over any key written earlier.
        Map<String, Double> out = new HashMap<>();
        // Auto-attaques : ratios de dégâts.
        readNumberTable("auto_attack", "ratio_percent_by_class", "ratio.class.", false, out);
        // Pet ratios share this map with class ratios but use their own prefix, so a pet id can
        // never collide with a class name.
        readNumberTable("auto_attack", "ratio_percent_by_pet", "ratio.pet.", false, out);
        // Scalars use getSectionDouble, so a missing or non-numeric value yields the default given
        // here, not 0.
        out.put("ratio.no_class", getSectionDouble("auto_attack", "ratio_percent_no_class", 27.0));
        out.put("ratio.unknown_class", getSectionDouble("auto_attack", "ratio_percent_unknown_class", 27.0));
        out.put("ratio.pet_default", getSectionDouble("auto_attack", "ratio_percent_pet_default", 50.0));
        out.put("ratio.unarmed", getSectionDouble("auto_attack", "ratio_percent_unarmed", 1.0));

        // Per-class base rates; keys pass through normalizeKey the same way as every other table
        // key.
        readNumberTable("attack_speed", "base_by_class", "speed.class.", false, out);
        out.put("speed.no_class", getSectionDouble("attack_speed", "base_no_class", 0.7));
        out.put("speed.unknown_class", getSectionDouble("attack_speed", "base_unknown_class", 0.7));
        out.put("speed.bonus_percent_per_point", getSectionDouble("attack_speed", "bonus_percent_per_point", 1.0));
        out.put("speed.bonus_max_percent", getSectionDouble("attack_speed", "bonus_max_percent", 300.0));
        out.put("speed.bonus_half_points", getSectionDouble("attack_speed", "bonus_half_points", 1000.0));
        out.put("speed.max_attacks_per_second", getSectionDouble("attack_speed", "max_attacks_per_second", 5.0));
        out.put("speed.min_attacks_per_second", getSectionDouble("attack_speed", "min_attacks_per_second", 0.1));
        out.put("speed.unarmed_percent", getSectionDouble("attack_speed", "unarmed_speed_percent", -50.0));
        readNumberTable("attack_speed", "base_by_pet", "speed.pet.", false, out);
        // Runs inside the attack-speed block but writes affinity. keys only.
        readPetStatAffinities(out);
        out.put("speed.pet_melee_default", getSectionDouble("attack_speed", "base_pet_melee_default", 1.0));
        out.put("speed.pet_ranged_default", getSectionDouble("attack_speed", "base_pet_ranged_default", 0.5));
        out.put("speed.bow_draw_reference",
                getSectionDouble("attack_speed", "bow_draw_reference_attacks_per_second", 1.0));
        try {
            // Only an object section is read; a row that is not an object is skipped, and a number
            // missing from a row writes no key at all.
            if (cachedRoot.has("weapon_type_attack") && cachedRoot.get("weapon_type_attack").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry
                        : cachedRoot.getAsJsonObject("weapon_type_attack").entrySet()) {
                    if (!entry.getValue().isJsonObject()) continue;
                    // Locale.ROOT keeps uppercasing independent of the server's default locale.
                    String type = entry.getKey().trim().toUpperCase(Locale.ROOT);
                    JsonObject row = entry.getValue().getAsJsonObject();
                    // Keys look like weapon.speed.DAGUE and weapon.auto.DAGUE, built from the
                    // uppercased type.
                    putNumber(out, "weapon.speed." + type, row, "attack_speed_percent");
                    putNumber(out, "weapon.auto." + type, row, "auto_damage_percent");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null key reads the section itself rather than a nested table. skipMeta drops
        // underscore keys that hold numbers; non-numeric comment strings are skipped in any case.
        readNumberTable("attack_speed_by_posture", null, "posture.", true, out);

        // Vitesses de déplacement.
        readNumberTable("movement_speed_rules", "base_by_class", "move.base.class.", false, out);
        // Class-less and unknown-class bases sit next to the per-class table under move.base.
        out.put("move.base.no_class", getSectionDouble("movement_speed_rules", "base_no_class", 1.0));
        out.put("move.base.unknown_class", getSectionDouble("movement_speed_rules", "base_unknown_class", 1.0));
        out.put("move.bonus_max_percent", getSectionDouble("movement_speed_rules", "bonus_max_percent", 40.0));
        out.put("move.bonus_half_percent", getSectionDouble("movement_speed_rules", "bonus_half_percent", 100.0));
        out.put("move.max_walk_multiplier", getSectionDouble("movement_speed_rules", "max_walk_multiplier", 1.4));
        out.put("move.min_walk_multiplier", getSectionDouble("movement_speed_rules", "min_walk_multiplier", 0.5));
        readNumberTable("movement_speed_rules", "base_by_pet", "move.base.pet.", false, out);
        out.put("move.base.pet_default", getSectionDouble("movement_speed_rules", "base_pet_default", 1.0));
        // Per-mount bonuses keyed by entity id under move.mount.bonus.
        readNumberTable("mount_rules", "bonus_percent_by_mount", "move.mount.bonus.", false, out);
        out.put("move.mount.bonus_vanilla_default", getSectionDouble("mount_rules", "bonus_percent_vanilla_default", 3.0));
        out.put("move.mount.bonus_other_mods_default", getSectionDouble("mount_rules", "bonus_percent_other_mods_default", 5.0));
        out.put("move.mount.rider_sprint_factor", getSectionDouble("mount_rules", "rider_sprint_factor", 1.3));
        out.put("move.mount.max_multiplier", getSectionDouble("mount_rules", "max_mount_multiplier", 1.5));
        // The map only holds doubles, so this boolean is stored as 1.0 for true and 0.0 for false.
        out.put("move.mount.block_all_other_mods",
                getSectionBoolean("mount_rules", "block_all_other_mod_mounts", false) ? 1.0 : 0.0);
        // Only the presence of the key carries meaning; each listed id maps to 1.0.
        for (String id : readSectionStrings("mount_rules", "forbidden_mounts")) {
            out.put("move.mount.forbidden." + AutoAttackRules.normalizeKey(id), 1.0);
        }
        for (String id : readSectionStrings("mount_rules", "allowed_mod_namespaces")) {
            out.put("move.mount.allowed_mod." + AutoAttackRules.normalizeKey(id), 1.0);
        }
        for (String id : readSectionStrings("mount_rules", "wild_flying_mounts")) {
            out.put("move.mount.wild_flying." + AutoAttackRules.normalizeKey(id), 1.0);
        }
        out.put("move.mount.wild_flying_min_distance",
                getSectionDouble("mount_rules", "wild_flying_mount_min_distance_blocks", 20000.0));
        out.put("move.mount.glide_bonus_percent", getSectionDouble("mount_rules", "glide_bonus_percent", 15.0));

        // Bornes de vitesse des monstres, lues dans mob_scaling_config.json.
        out.put("move.mob.bonus_max_percent",
                MobScalingConfigLoader.getMovementSpeedBonusMaxPercent());
        // Mob bounds come from MobScalingConfigLoader, so that loader's values are read each time
        // this method runs.
        out.put("move.mob.bonus_half_percent",
                MobScalingConfigLoader.getMovementSpeedBonusHalfPercent());
        // The mob cap is stored as a bonus there; adding 1.0 turns it into a walk multiplier, so a
        // bonus of 0.5 becomes 1.5.
        out.put("move.mob.max_walk_multiplier",
                1.0 + MobScalingConfigLoader.getMovementSpeedMaxBonus());
        // Runs last, so an item override with the same key replaces any value written above.
        out.putAll(ItemStatsConfigLoader.getWeaponAttackOverrides());
        return out;
    }

    /**
     * Copies every numeric entry of a section, or of one nested object inside it, into out as
     * prefix plus normalized key. Absent or mistyped sections leave out unchanged, and an
     * exception keeps what was copied before it.
     */
    private static void readNumberTable(String section, String key, String prefix,
                                        boolean skipMeta, Map<String, Double> out) {
        try {
            if (!cachedRoot.has(section) || !cachedRoot.get(section).isJsonObject()) return;
            JsonObject obj = cachedRoot.getAsJsonObject(section);
            // Without a nested key the section's own entries are copied, as for
            // attack_speed_by_posture.
            if (key != null) {
                if (!obj.has(key) || !obj.get(key).isJsonObject()) return;
                obj = obj.getAsJsonObject(key);
            }
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                // Only applied when asked; the table readers pass false because their nested
                // tables hold no comment keys.
                if (skipMeta && entry.getKey().startsWith("_")) continue;
                JsonElement value = entry.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    // A key already in out is overwritten, so the last table written wins for
                    // shared keys.
                    out.put(prefix + AutoAttackRules.normalizeKey(entry.getKey()),
                            value.getAsDouble());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens pet to major stat to derived stat into keys of the form
     * affinity.pet.<pet>|<stat>|<derived>, each part passed through normalizeKey; the pipe keeps
     * the three parts apart even though pet ids contain colons.
     */
    private static void readPetStatAffinities(Map<String, Double> out) {
        try {
            if (!cachedRoot.has("pet_stat_affinities") || !cachedRoot.get("pet_stat_affinities").isJsonObject()) return;
            for (Map.Entry<String, JsonElement> pet
                    : cachedRoot.getAsJsonObject("pet_stat_affinities").entrySet()) {
                // Skips the section's own _comment string and any pet entry that is not an object.
                if (pet.getKey().startsWith("_") || !pet.getValue().isJsonObject()) continue;
                String petKey = "affinity.pet."
                        + AutoAttackRules.normalizeKey(pet.getKey()) + "|";
                for (Map.Entry<String, JsonElement> stat : pet.getValue().getAsJsonObject().entrySet()) {
                    // Same filter one level down, for comment keys and non-object stats.
                    if (stat.getKey().startsWith("_") || !stat.getValue().isJsonObject()) continue;
                    String statKey = petKey + AutoAttackRules.normalizeKey(stat.getKey()) + "|";
                    for (Map.Entry<String, JsonElement> derived : stat.getValue().getAsJsonObject().entrySet()) {
                        JsonElement value = derived.getValue();
                        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                            // With the defaults, the phantom pet's Vitesse block yields one key
                            // ending in physical_damage with the value 0.7.
                            out.put(statKey + AutoAttackRules.normalizeKey(derived.getKey()), value.getAsDouble());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes nothing when the key is missing or not a number, so a row may omit either value.
     */
    private static void putNumber(Map<String, Double> out, String outKey, JsonObject row, String key) {
        if (!row.has(key)) return;
        JsonElement value = row.get(key);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            out.put(outKey, value.getAsDouble());
        }
    }

    /**
     * Purely positional: 25 doubles in the exact order of the column headers above each call.
     * Swapping two arguments silently maps a value to the wrong derived stat.
     */
    private static JsonObject buildStatConversions(
            double physicalDamage, double magicDamage, double rangedDamage,
            double hpMax, double manaMax, double endurance,
            double attackSpeed, double physicalDodge, double magicDodge,
            double physicalPrecision, double magicPrecision, double critRate,
            double critPower, double movementSpeed, double alterationResistance,
            double dropRate, double manaRegenBonus, double enduranceRegenBonus,
            double physicalArmor, double magicArmor, double armorPenPhysical, double armorPenMagical,
            double alterationPower, double blockScore, double guardBreak) {
        JsonObject obj = new JsonObject();
        obj.addProperty("physical_damage", physicalDamage);
        obj.addProperty("magic_damage", magicDamage);
        obj.addProperty("ranged_damage", rangedDamage);
        obj.addProperty("hp_max", hpMax);
        obj.addProperty("mana_max", manaMax);
        obj.addProperty("endurance", endurance);
        obj.addProperty("attack_speed", attackSpeed);
        obj.addProperty("physical_dodge", physicalDodge);
        obj.addProperty("magic_dodge", magicDodge);
        obj.addProperty("physical_precision", physicalPrecision);
        obj.addProperty("magic_precision", magicPrecision);
        obj.addProperty("crit_rate", critRate);
        obj.addProperty("crit_power", critPower);
        obj.addProperty("movement_speed", movementSpeed);
        obj.addProperty("alteration_resistance", alterationResistance);
        obj.addProperty("drop_rate", dropRate);
        obj.addProperty("mana_regen_bonus", manaRegenBonus);
        obj.addProperty("endurance_regen_bonus", enduranceRegenBonus);
        obj.addProperty("physical_armor", physicalArmor);
        obj.addProperty("magic_armor", magicArmor);
        obj.addProperty("armor_pen_physical", armorPenPhysical);
        obj.addProperty("armor_pen_magical", armorPenMagical);
        obj.addProperty("alteration_power", alterationPower);
        obj.addProperty("block_score", blockScore);
        obj.addProperty("guard_break", guardBreak);
        return obj;
    }

    /**
     * Returns 0.0 when the major stat or the derived stat is absent, so an unlisted pair simply
     * contributes nothing. A non-numeric value prints the stack trace and also gives 0.0.
     */
    public static double getConversion(String majorStat, String derivedStat) {
        try {
            if (!cachedRoot.has(majorStat) || !cachedRoot.get(majorStat).isJsonObject()) return 0.0;
            JsonObject statObj = cachedRoot.getAsJsonObject(majorStat);
            if (!statObj.has(derivedStat)) return 0.0;
            return statObj.get(derivedStat).getAsDouble();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * 0.0 for any stat without an entry, the same value the caps table uses for no cap.
     */
    public static double getCap(String derivedStat) {
        try {
            if (!cachedRoot.has("caps") || !cachedRoot.get("caps").isJsonObject()) return 0.0;
            JsonObject caps = cachedRoot.getAsJsonObject("caps");
            if (!caps.has(derivedStat)) return 0.0;
            return caps.get(derivedStat).getAsDouble();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Unlike getSectionDouble, this has no per-key default: every missing key reads as 0.0.
     */
    public static double getResourceRegen(String key) {
        try {
            if (!cachedRoot.has("resource_regen") || !cachedRoot.get("resource_regen").isJsonObject()) return 0.0;
            JsonObject regen = cachedRoot.getAsJsonObject("resource_regen");
            if (!regen.has(key)) return 0.0;
            return regen.get(key).getAsDouble();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Writes one property per category, each with the weight class as its value.
     */
    private static void addWeaponCategory(JsonObject target, String weightClass, String... categories) {
        for (String category : categories) {
            target.addProperty(category, weightClass);
        }
    }

    /** Coût en endurance d'une frappe pour une classe de poids donnée (weapon_endurance). */
    public static double getWeaponEnduranceCost(String weightClass) {
        // A null class costs nothing instead of reaching the lookup.
        if (weightClass == null) {
            return 0.0;
        }
        // The lookup is case-sensitive against keys such as TRES_LEGERE; an unknown class costs
        // 0.0.
        return getSectionDouble("weapon_endurance", weightClass, 0.0);
    }

    /** Classe de poids associée à une catégorie BetterCombat ("dagger", "axe", …), ou null si inconnue. */
    public static String getWeightClassForCategory(String bcCategory) {
        // Null or empty categories are unknown by definition and skip the lookup.
        if (bcCategory == null || bcCategory.isEmpty()) return null;
        try {
            if (!cachedRoot.has("weapon_categories")) return null;
            JsonObject table = cachedRoot.getAsJsonObject("weapon_categories");
            // Lowercased with Locale.ROOT so that "Dagger" and "dagger" both find the lowercase
            // key.
            String key = bcCategory.toLowerCase(Locale.ROOT);
            if (!table.has(key)) return null;
            return table.get(key).getAsString();
        } catch (Exception e) {
            // Any failure also means unknown; this catch prints nothing.
            return null;
        }
    }

    /** Vitesse d'attaque « légère » de repli pour le classement des armes inconnues. */
    public static double getFallbackSpeedLight() {
        // Falls back to 1.7 when the key is missing or the section is not an object.
        return getSectionDouble("weapon_endurance", "fallback_speed_light", 1.7);
    }

    /** Vitesse d'attaque « lourde » de repli pour le classement des armes inconnues. */
    public static double getFallbackSpeedHeavy() {
        // Falls back to 1.0 in the same cases.
        return getSectionDouble("weapon_endurance", "fallback_speed_heavy", 1.0);
    }

    /**
     * Builds a JSON array in argument order; used for per-level percent tables and for array
     * upgrades.
     */
    private static JsonArray numberArray(double... values) {
        JsonArray array = new JsonArray();
        for (double value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * Replaces an effect line with the current default only when the whole line still equals an
     * older default. For example, resistance at 0.5/0.5 becomes 5.0/5.0, while a hand-edited 0.6
     * stays.
     */
    private static boolean upgradeUntouchedEffectBonuses(JsonObject existing, JsonObject defaults) {
        if (!existing.has("effect_stat_bonuses") || !existing.get("effect_stat_bonuses").isJsonObject()) return false;
        JsonObject current = existing.getAsJsonObject("effect_stat_bonuses");
        // buildDefaults always adds this section, so fresh is never null here.
        JsonObject fresh = defaults.getAsJsonObject("effect_stat_bonuses");
        boolean changed = false;
        changed |= upgradeIfEqual(current, fresh, "minecraft:resistance",
                enchantmentBonus(null, "physical_armor", 0.5, "magic_armor", 0.5));
        changed |= upgradeIfEqual(current, fresh, "minecraft:strength",
                enchantmentBonus(null, "physical_damage", 1.0, null, 0));
        changed |= upgradeIfEqual(current, fresh, "minecraft:weakness",
                enchantmentBonus(null, "physical_damage", -1.0, null, 0));
        return changed;
    }

    /** Passe la durée des cumuls de Froid de 10 s (ancien défaut) à 15 s si elle n'a pas été modifiée. */
    private static boolean upgradeUntouchedFrostDuration(JsonObject existing) {
        // A file without an alteration object keeps whatever it has.
        if (!existing.has("alteration") || !existing.get("alteration").isJsonObject()) return false;
        JsonObject alteration = existing.getAsJsonObject("alteration");
        try {
            // Only an exact 10.0 qualifies: 10.5 or a removed key leaves the file as written.
            if (!alteration.has("frost_stack_duration_seconds")
                    || alteration.get("frost_stack_duration_seconds").getAsDouble() != 10.0) {
                return false;
            }
        } catch (Exception e) {
            // A non-numeric value counts as user-edited and is left untouched.
            return false;
        }
        alteration.addProperty("frost_stack_duration_seconds", 15.0);
        return true;
    }

    /** Retire les anciennes sections shield et parry et leurs commentaires. */
    private static boolean removeObsoleteShieldBlockSection(JsonObject existing) {
        // Each key is removed on its own, so a file with only some of them still reports a change
        // and gets rewritten.
        boolean changed = false;
        if (existing.has("shield")) { existing.remove("shield"); changed = true; }
        if (existing.has("_comment_shield")) { existing.remove("_comment_shield"); changed = true; }
        if (existing.has("parry")) { existing.remove("parry"); changed = true; }
        if (existing.has("_comment_parry")) { existing.remove("_comment_parry"); changed = true; }
        return changed;
    }

    /** Passe le taux de butin de Chance et son plafond aux nouveaux défauts s'ils sont restés aux anciens. */
    private static boolean upgradeUntouchedLuckDropRate(JsonObject existing) {
        boolean changed = false;
        // Chance's drop_rate moves from 0.001 to 0.00025 only if it still reads 0.001 within 1e-9.
        changed |= replaceIfExactly(existing, "chance", "drop_rate", 0.001, 0.00025);
        // The drop_rate cap goes from 1.0 to 0.25 under the same rule, independently of the line
        // above.
        changed |= replaceIfExactly(existing, "caps", "drop_rate", 1.0, 0.25);
        return changed;
    }

    /** Passe le taux critique de Dextérité et Sagesse au nouveau défaut s'il est resté à l'ancien. */
    private static boolean upgradeUntouchedCritRate(JsonObject existing) {
        boolean changed = false;
        // Each stat is checked on its own, so a user who edited only Sagesse still has Dexterite
        // upgraded.
        changed |= replaceIfExactly(existing, "dexterite", "crit_rate", 0.5, 0.25);
        changed |= replaceIfExactly(existing, "sagesse", "crit_rate", 0.5, 0.25);
        return changed;
    }

    /** Relève les conversions d'armure et de pénétration restées aux anciens défauts. */
    private static boolean upgradeUntouchedArmorAndPenetration(JsonObject existing) {
        // Five independent checks; for example, vitalite's physical_armor moves from 0.15 to 0.2
        // only if it is still 0.15.
        boolean changed = false;
        changed |= replaceIfExactly(existing, "vitalite", "physical_armor", 0.15, 0.2);
        changed |= replaceIfExactly(existing, "volonte", "magic_armor", 0.15, 0.2);
        changed |= replaceIfExactly(existing, "force", "armor_pen_physical", 0.03, 0.04);
        changed |= replaceIfExactly(existing, "agilite", "armor_pen_physical", 0.02, 0.03);
        changed |= replaceIfExactly(existing, "intelligence", "armor_pen_magical", 0.03, 0.04);
        return changed;
    }

    /** Relève la regen d'endurance de Vitesse si elle est restée à l'ancien défaut. */
    private static boolean upgradeUntouchedSpeedEnduranceRegen(JsonObject existing) {
        // A single conversion: 0.005 becomes 0.025 when untouched.
        return replaceIfExactly(existing, "vitesse", "endurance_regen_bonus", 0.005, 0.025);
    }

    /** Remplace l'ancienne affinité physique du tyran d'âmes par l'affinité magique si elle n'a pas été modifiée. */
    private static boolean upgradeUntouchedSoulTyrantAffinity(JsonObject existing) {
        // Every guard returns false without touching the tree, so a customised affinity is left as
        // written.
        if (!existing.has("pet_stat_affinities") || !existing.get("pet_stat_affinities").isJsonObject()) return false;
        JsonObject affinities = existing.getAsJsonObject("pet_stat_affinities");
        String key = "aylelrpgpets:soul_tyrant_pet";
        if (!affinities.has(key) || !affinities.get(key).isJsonObject()) return false;
        JsonObject tyrant = affinities.getAsJsonObject(key);
        // Exactly two major stats must be present; adding a third counts as a user edit.
        if (tyrant.size() != 2) return false;
        // Each stat block must hold exactly one derived value equal to the old one: agilite 0.6
        // and volonte 0.4, both as physical_damage.
        if (!isSingleValue(tyrant, "agilite", "physical_damage", 0.6)) return false;
        if (!isSingleValue(tyrant, "volonte", "physical_damage", 0.4)) return false;
        JsonObject agility = new JsonObject();
        agility.addProperty("magic_damage", 0.5);
        JsonObject will = new JsonObject();
        will.addProperty("magic_damage", 0.5);
        // add replaces each existing member outright, so both blocks switch to magic_damage 0.5.
        tyrant.add("agilite", agility);
        tyrant.add("volonte", will);
        return true;
    }

    /**
     * True only when the block holds a single derived key whose value is within 1e-9 of the
     * expected one; a second derived key makes it false.
     */
    private static boolean isSingleValue(JsonObject section, String stat, String derivedKey, double value) {
        if (!section.has(stat) || !section.get(stat).isJsonObject()) return false;
        JsonObject block = section.getAsJsonObject(stat);
        if (block.size() != 1 || !block.has(derivedKey) || !block.get(derivedKey).isJsonPrimitive()) return false;
        return Math.abs(block.get(derivedKey).getAsDouble() - value) < 1.0E-9;
    }

    /**
     * Three independent dodge conversions; for example, agilite's physical_dodge goes from 0.8 to
     * 1.0 when untouched.
     */
    private static boolean upgradeUntouchedDodge(JsonObject existing) {
        boolean changed = false;
        changed |= replaceIfExactly(existing, "agilite", "physical_dodge", 0.8, 1.0);
        changed |= replaceIfExactly(existing, "vitesse", "physical_dodge", 0.2, 0.3);
        changed |= replaceIfExactly(existing, "volonte", "magic_dodge", 1.0, 1.2);
        return changed;
    }

    /**
     * Compares each bonus line with the previous default and copies the fresh line in on an exact
     * match. It then applies the scalar and array upgrades for multi-target, thorns and mending.
     * Every check is independent, so one edited line does not block the others.
     */
    private static boolean upgradeUntouchedEnchantmentAndPotionBuffs(JsonObject existing, JsonObject defaults) {
        boolean changed = false;
        // The enchantment block runs only when the file holds this section as an object and the
        // defaults have it too.
        if (existing.has("enchantment_stat_bonuses") && existing.get("enchantment_stat_bonuses").isJsonObject()
                && defaults.has("enchantment_stat_bonuses")) {
            JsonObject current = existing.getAsJsonObject("enchantment_stat_bonuses");
            JsonObject fresh = defaults.getAsJsonObject("enchantment_stat_bonuses");
            changed |= upgradeIfEqual(current, fresh, "minecraft:protection",
                    enchantmentBonus(null, "physical_armor", 0.5, "magic_armor", 0.5));
            changed |= upgradeIfEqual(current, fresh, "aylelrpgleveling:physical_protection",
                    enchantmentBonus(null, "physical_armor", 1.0, null, 0));
            changed |= upgradeIfEqual(current, fresh, "aylelrpgleveling:magic_protection",
                    enchantmentBonus(null, "magic_armor", 1.0, null, 0));
            changed |= upgradeIfEqual(current, fresh, "minecraft:projectile_protection",
                    enchantmentBonus("projectile", "physical_armor", 1.0, "magic_armor", 1.0));
            changed |= upgradeIfEqual(current, fresh, "minecraft:blast_protection",
                    enchantmentBonus("explosion", "magic_armor", 1.0, null, 0));
            changed |= upgradeIfEqual(current, fresh, "minecraft:sharpness",
                    enchantmentBonus(null, "physical_damage", 0.5, "magic_damage", 0.5));
            changed |= upgradeIfEqual(current, fresh, "minecraft:smite",
                    enchantmentBonus("target_undead", "physical_damage", 1.0, "magic_damage", 1.0));
            changed |= upgradeIfEqual(current, fresh, "minecraft:bane_of_arthropods",
                    enchantmentBonus("target_arthropod", "physical_damage", 1.0, "magic_damage", 1.0));
            changed |= upgradeIfEqual(current, fresh, "minecraft:impaling",
                    enchantmentBonus("target_aquatic", "physical_damage", 1.0, null, 0));
            changed |= upgradeIfEqual(current, fresh, "minecraft:power",
                    enchantmentBonus(null, "ranged_damage", 0.5, null, 0));
        }
        // A separate check for effect lines; it can match lines that the earlier effect upgrade
        // left untouched, such as strength still at 5.0.
        if (existing.has("effect_stat_bonuses") && existing.get("effect_stat_bonuses").isJsonObject()
                && defaults.has("effect_stat_bonuses")) {
            JsonObject current = existing.getAsJsonObject("effect_stat_bonuses");
            JsonObject fresh = defaults.getAsJsonObject("effect_stat_bonuses");
            changed |= upgradeIfEqual(current, fresh, "minecraft:resistance",
                    enchantmentBonus(null, "physical_armor", 2.5, "magic_armor", 2.5));
            changed |= upgradeIfEqual(current, fresh, "minecraft:strength",
                    enchantmentBonus(null, "physical_damage", 5.0, null, 0));
            changed |= upgradeIfEqual(current, fresh, "minecraft:fire_resistance",
                    enchantmentBonus(null, "element_resistance_feu", 5.0, null, 0));
        }
        // The sweeping-edge array is replaced only if it still holds exactly 5, 7.5 and 10.
        changed |= replaceArrayIfExactly(existing, "multi_target",
                "sweeping_edge_damage_percent_by_level", new double[] {5.0, 7.5, 10.0},
                new double[] {10.0, 15.0, 20.0});
        // Thorns reflect per level moves from 1.0 to 3.0 when untouched.
        changed |= replaceIfExactly(existing, "thorns", "reflect_percent_per_level", 1.0, 3.0);
        // Mending repair percent moves from 1.0 to 1.5 when untouched.
        changed |= replaceIfExactly(existing, "mending", "repair_percent", 1.0, 1.5);
        return changed;
    }

    /**
     * Replaces an array only when it has the same length as oldValues and each element is within
     * 1e-9 of its counterpart; any extra or missing level keeps the user's array.
     */
    private static boolean replaceArrayIfExactly(JsonObject root, String section, String key,
                                                 double[] oldValues, double[] newValues) {
        if (!root.has(section) || !root.get(section).isJsonObject()) return false;
        JsonObject object = root.getAsJsonObject(section);
        try {
            if (!object.has(key) || !object.get(key).isJsonArray()) return false;
            JsonArray array = object.getAsJsonArray(key);
            // A different length means the array was edited, so no element comparison is needed.
            if (array.size() != oldValues.length) return false;
            for (int i = 0; i < oldValues.length; i++) {
                // A non-numeric element throws in getAsDouble, and the catch below turns that into
                // false.
                if (Math.abs(array.get(i).getAsDouble() - oldValues[i]) > 1.0E-9) return false;
            }
        } catch (Exception e) {
            return false;
        }
        // A new array from numberArray replaces the old one whole.
        object.add(key, numberArray(newValues));
        return true;
    }

    /**
     * Compares within 1e-9 rather than with ==, so a value that went through a text round trip as
     * 0.5000000001 still counts as the old 0.5, while 0.6 does not.
     */
    private static boolean replaceIfExactly(JsonObject root, String section, String key,
                                            double oldValue, double newValue) {
        if (!root.has(section) || !root.get(section).isJsonObject()) return false;
        JsonObject object = root.getAsJsonObject(section);
        try {
            if (!object.has(key) || Math.abs(object.get(key).getAsDouble() - oldValue) > 1.0E-9) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        object.addProperty(key, newValue);
        return true;
    }

    private static boolean upgradeIfEqual(JsonObject current, JsonObject fresh,
                                          String key, JsonObject oldDefault) {
        // The fresh line must exist too, since it is what gets copied in.
        if (!current.has(key) || !current.get(key).isJsonObject() || !fresh.has(key)) return false;
        JsonObject line = current.getAsJsonObject(key);
        // Key sets must match exactly: a user who added or removed a stat, or a condition, keeps
        // their line.
        if (!line.keySet().equals(oldDefault.keySet())) return false;
        for (String stat : oldDefault.keySet()) {
            try {
                JsonElement expected = oldDefault.get(stat);
                JsonElement actual = line.get(stat);
                // The condition is compared as text and the stats as exact doubles; a type
                // mismatch throws and counts as no match.
                if (expected.getAsJsonPrimitive().isString()) {
                    if (!expected.getAsString().equals(actual.getAsString())) return false;
                } else if (actual.getAsDouble() != expected.getAsDouble()) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        // deepCopy keeps the file tree and the defaults tree independent, so later changes to one
        // do not show up in the other.
        current.add(key, fresh.get(key).deepCopy());
        return true;
    }

    /**
     * Writes the condition only when non-null and the second stat only when its name is non-null;
     * percent2 is ignored when stat2 is null.
     */
    private static JsonObject enchantmentBonus(String condition, String stat1, double percent1,
                                               String stat2, double percent2) {
        JsonObject rule = new JsonObject();
        if (condition != null) rule.addProperty("condition", condition);
        rule.addProperty(stat1, percent1);
        if (stat2 != null) rule.addProperty(stat2, percent2);
        return rule;
    }

    /**
     * Turns a percent into a fraction, never negative: 50 gives 0.5 and -10 gives 0.0.
     */
    public static double getExternalEffectDamageFraction() {
        return Math.max(0.0, getSectionDouble("external_effects", "damage_percent_of_auto", 50.0)) / 100.0;
    }

    /**
     * Rounded before clamping: 10.4 gives 10 and -3 gives 0.
     */
    public static int getExternalEffectTargetCooldownTicks() {
        return (int) Math.max(0L, Math.round(
                getSectionDouble("external_effects", "per_target_cooldown_ticks", 10.0)));
    }

    /**
     * Missing section, missing key or a value getAsBoolean cannot read all give the fallback,
     * without printing anything.
     */
    private static boolean getSectionBoolean(String section, String key, boolean fallback) {
        try {
            if (!cachedRoot.has(section) || !cachedRoot.get(section).isJsonObject()) return fallback;
            JsonObject obj = cachedRoot.getAsJsonObject(section);
            if (!obj.has(key)) return fallback;
            return obj.get(key).getAsBoolean();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Common reader for named section scalars. A missing key and an unreadable value both give the
     * fallback, and nothing is printed, unlike the table readers.
     */
    private static double getSectionDouble(String section, String key, double fallback) {
        try {
            if (!cachedRoot.has(section) || !cachedRoot.get(section).isJsonObject()) return fallback;
            JsonObject obj = cachedRoot.getAsJsonObject(section);
            if (!obj.has(key)) return fallback;
            return obj.get(key).getAsDouble();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Clamped to zero or above; the default is 10 percent of maximum health per second.
     */
    public static double getLavaMaxHealthPercentPerSecond() {
        return Math.max(0.0, getSectionDouble("environment_damage",
                "lava_max_health_percent_per_second", 10.0));
    }

    /**
     * Same clamp and default as lava, for drowning.
     */
    public static double getDrowningMaxHealthPercentPerSecond() {
        return Math.max(0.0, getSectionDouble("environment_damage",
                "drowning_max_health_percent_per_second", 10.0));
    }

    /**
     * Same clamp and default, for being fully frozen.
     */
    public static double getFreezeMaxHealthPercentPerSecond() {
        return Math.max(0.0, getSectionDouble("environment_damage",
                "freeze_max_health_percent_per_second", 10.0));
    }

    /**
     * Defaults to true in each failure case, matching the default written to the file.
     */
    public static boolean isFallDamageScaledToMaxHealth() {
        try {
            if (!cachedRoot.has("environment_damage")
                    || !cachedRoot.get("environment_damage").isJsonObject()) return true;
            JsonObject obj = cachedRoot.getAsJsonObject("environment_damage");
            if (!obj.has("fall_scales_with_max_health")) return true;
            return obj.get("fall_scales_with_max_health").getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Per level: the default 2.5 gives 5 at level II, before whatever the caller multiplies in.
     */
    public static double getPlayerFireAspectPercentPerSecondPerLevel() {
        return Math.max(0.0, getSectionDouble("alteration",
                "player_fire_aspect_damage_percent_per_second_per_level", 2.5));
    }

    public static double getPlayerFireAspectDurationSecondsPerLevel() {
        return Math.max(0.0, getSectionDouble("alteration",
                "player_fire_aspect_duration_seconds_per_level", 4.0));
    }

    /**
     * Clamped to 0..100 so the slow can neither be negative nor exceed a full stop.
     */
    public static double getFearSlowPercent() {
        return Math.max(0.0, Math.min(100.0, getSectionDouble("alteration", "fear_slow_percent", 30.0)));
    }

    /**
     * Seconds to ticks at 20 per tick-second: 8 gives 160. Very small values round: 0.03 s gives
     * round(0.6) = 1 tick.
     */
    public static int getFearProtectionTicks() {
        return (int) Math.max(0L, Math.round(
                getSectionDouble("alteration", "fear_protection_seconds", 8.0) * 20.0));
    }

    /**
     * Any missing or unreadable value keeps bosses immune.
     */
    public static boolean isFearBossImmune() {
        try {
            if (!cachedRoot.has("alteration") || !cachedRoot.get("alteration").isJsonObject()) return true;
            JsonObject obj = cachedRoot.getAsJsonObject("alteration");
            if (!obj.has("fear_bosses_immune")) return true;
            return obj.get("fear_bosses_immune").getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 6 s gives 120 ticks; a negative setting gives 0.
     */
    public static int getCharmProtectionTicks() {
        return (int) Math.max(0L, Math.round(
                getSectionDouble("alteration", "charm_protection_seconds", 6.0) * 20.0));
    }

    /**
     * Same default-to-true rule as fear.
     */
    public static boolean isCharmBossImmune() {
        try {
            if (!cachedRoot.has("alteration") || !cachedRoot.get("alteration").isJsonObject()) return true;
            JsonObject obj = cachedRoot.getAsJsonObject("alteration");
            if (!obj.has("charm_bosses_immune")) return true;
            return obj.get("charm_bosses_immune").getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Also read once at load time and passed to FrostEffectManager.configure.
     */
    public static boolean isFrostBossImmune() {
        try {
            if (!cachedRoot.has("alteration") || !cachedRoot.get("alteration").isJsonObject()) return true;
            JsonObject obj = cachedRoot.getAsJsonObject("alteration");
            if (!obj.has("frost_bosses_immune")) return true;
            return obj.get("frost_bosses_immune").getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Clamped to zero or above; 25 by default.
     */
    public static double getChannelingLightningMagicPercent() {
        return Math.max(0.0, getSectionDouble("lightning",
                "channeling_magic_attack_percent", 25.0));
    }

    /**
     * Clamped to zero or above; 5 by default.
     */
    public static double getTaggedWeaponLightningPhysicalPercent() {
        return Math.max(0.0, getSectionDouble("lightning",
                "tagged_weapon_physical_attack_percent", 5.0));
    }

    /**
     * Clamped to 0..100, so a natural strike can never take more than the full maximum health
     * percent.
     */
    public static double getNaturalLightningPlayerMaxHealthPercent() {
        return Math.max(0.0, Math.min(100.0, getSectionDouble("lightning",
                "natural_player_max_health_percent", 75.0)));
    }

    // Part des dégâts conservée quand l'endurance est épuisée.
    public static double getExhaustedDamageMultiplier() {
        // getResourceRegen returns 0.0 when the key is missing, so any value of 0 or below takes
        // the 0.75 fallback. 75 gives 0.75 and 150 gives 1.5, with no upper clamp.
        double val = getResourceRegen("exhausted_damage_percent");
        return val > 0.0 ? val / 100.0 : 0.75; // Fallback de sécurité à 75%
    }

    /**
     * Clamped to 0..100; a configured 120 reads as 100.
     */
    public static double getBlockMaxChancePercent() {
        return Math.max(0.0, Math.min(getSectionDouble("block", "max_chance_percent", 60.0), 100.0));
    }

    /**
     * Same 0..100 clamp, with 15 as the default.
     */
    public static double getBlockMaxPerfectChancePercent() {
        return Math.max(0.0, Math.min(getSectionDouble("block", "max_perfect_chance_percent", 15.0), 100.0));
    }

    /**
     * Never below 1: a configured 0 or a negative value reads as 1.
     */
    public static double getBlockBaseGuardBreak() {
        return Math.max(1.0, getSectionDouble("block", "base_guard_break", 50.0));
    }

    /**
     * Clamped to zero or above.
     */
    public static double getMobUnrolledShieldBlockChancePercent() {
        return Math.max(0.0, getSectionDouble("block", "mob_unrolled_shield_chance_percent", 25.0));
    }

    /**
     * Clamped to zero or above.
     */
    public static double getMobUnrolledShieldBlockScore() {
        return Math.max(0.0, getSectionDouble("block", "mob_unrolled_shield_score", 5.0));
    }

    /**
     * Clamped to zero or above; the default is 1.5.
     */
    public static double getMendingRepairPercent() {
        return Math.max(0.0, getSectionDouble("mending", "repair_percent", 1.5));
    }

    /**
     * Never below one second; the default is 300.
     */
    public static double getMendingIntervalSeconds() {
        return Math.max(1.0, getSectionDouble("mending", "interval_seconds", 300.0));
    }

    /**
     * Rounded, then raised to at least 1: 3.4 gives 3 and 0 gives 1.
     */
    public static int getMaxEnchantmentsPerItem() {
        return Math.max(1, (int) Math.round(getSectionDouble("enchantment_limit", "max_enchantments", 3.0)));
    }

    /**
     * Same rounding and floor; nothing here keeps it at or above max_enchantments.
     */
    public static int getMaxEnchantmentsWithBonus() {
        return Math.max(1, (int) Math.round(getSectionDouble("enchantment_limit", "max_enchantments_with_bonus", 6.0)));
    }

    /**
     * Returned as configured, with neither floor nor ceiling, unlike the other block getters.
     */
    public static double getShieldBlockEnduranceCostPercent() {
        // A percent of max endurance; 0 or less makes every block free.
        return getSectionDouble("block", "endurance_cost_percent", 15.0);
    }

    /**
     * Clamped to zero or above; the default is 0.5.
     */
    public static double getMobUnrolledShieldPerfectBlockChancePercent() {
        return Math.max(0.0, getSectionDouble("block", "mob_unrolled_shield_perfect_chance_percent", 0.5));
    }

    // Multiplicateur de vitesse d'attaque selon la garde (1.0 si posture inconnue).
    public static double getAttackSpeedPostureMultiplier(String posture) {
        // A posture missing from the table returns 1.0, and a negative multiplier is raised to 0.
        return Math.max(0.0, getSectionDouble("attack_speed_by_posture", posture, 1.0));
    }

    // Part max des PV max pouvant etre en boucliers absorbants.
    public static double getAbsorbShieldMaxTotalPercentOfMaxHealth() {
        // Clamped to zero or above; the default 0 is described in the file as no cap.
        return Math.max(0.0, getSectionDouble("absorb_shield", "max_total_percent_of_max_health", 0.0));
    }

    /**
     * A missing, zero or negative value all give 1.0.
     */
    public static double getDoubleHitChancePerPercent() {
        double val = getCombatConfig("attack_speed_double_hit_chance_per_percent");
        return val > 0.0 ? val : 1.0;
    }

    /**
     * A missing, zero or negative value all give 100.
     */
    public static double getDoubleHitDamagePercent() {
        double val = getCombatConfig("attack_speed_double_hit_damage_percent");
        return val > 0.0 ? val : 100.0;
    }

    /**
     * A missing, zero or negative value all give 50.
     */
    public static double getOffhandWeaponDamagePercent() {
        double val = getCombatConfig("offhand_weapon_damage_percent");
        return val > 0.0 ? val : 50.0;
    }

    /**
     * Returns 0.0 for anything missing, which the three callers above read as a request for their
     * own fallback.
     */
    private static double getCombatConfig(String key) {
        try {
            if (!cachedRoot.has("combat") || !cachedRoot.get("combat").isJsonObject()) return 0.0;
            JsonObject combat = cachedRoot.getAsJsonObject("combat");
            if (!combat.has(key)) return 0.0;
            return combat.get(key).getAsDouble();
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * Read from the root, not from a section; zero or negative values fall back to 40.
     */
    public static double getDodgeGapScale() {
        try {
            if (!cachedRoot.has("dodge_gap_scale")) return 40.0;
            double val = cachedRoot.get("dodge_gap_scale").getAsDouble();
            return val > 0.0 ? val : 40.0;
        } catch (Exception e) {
            return 40.0;
        }
    }

    // Constante K de la formule d'armure.
    public static double getArmorScalingConstant() {
        // Also a root key; zero or negative values fall back to 100.
        try {
            if (!cachedRoot.has("armor_scaling_constant")) return 100.0;
            double val = cachedRoot.get("armor_scaling_constant").getAsDouble();
            return val > 0.0 ? val : 100.0;
        } catch (Exception e) {
            return 100.0;
        }
    }

    /**
     * Default 9.0 when the bow section or key is missing.
     */
    public static double getBowMaxVanillaDamage() {
        return getBowConfig("max_vanilla_damage", 9.0);
    }

    /**
     * Same lookup as getSectionDouble, limited to the bow section, and it also prints nothing on
     * failure.
     */
    private static double getBowConfig(String key, double defaultValue) {
        try {
            if (!cachedRoot.has("bow") || !cachedRoot.get("bow").isJsonObject()) return defaultValue;
            JsonObject bowObj = cachedRoot.getAsJsonObject("bow");
            if (!bowObj.has(key)) return defaultValue;
            return bowObj.get(key).getAsDouble();
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
