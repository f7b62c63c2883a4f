/*
 * Loads potion potency settings from a JSON config file and fills in any missing fields from
 * built-in defaults. It then swaps a fixed set of numeric values that exactly match listed ones
 * for new ones, and writes the file back only when it is absent or was changed. The resulting tree
 * is flattened into a map from dotted string keys to doubles, with booleans stored as 1/0 and mode
 * names as numeric codes. That map is published twice: once as an immutable copy in a volatile
 * field served by getSyncTable, and once handed directly to PotionPotencyRules. Until
 * createOrMergeDefaultConfig runs, getSyncTable returns an empty map.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.combat.PotionPotencyRules;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Puissance des potions d'Apothicaire et règles des potions de Dégâts, du Poison,
 * du Soin et de la Régénération. Crée/fusionne {@code potion_potency_config.json}
 * au démarrage et publie la table aplatie qui en découle.
 */
public final class PotionPotencyConfigLoader {

    private static final String FILE_NAME = "potion_potency_config.json";

    /**
     * Top-level keys. The same constants serve both buildDefaults and the readers, so renaming one
     * changes the file format and the merge together.
     */
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_MAX = "max_potency";
    private static final String KEY_DEFAULT_MODE = "default_mode";
    private static final String KEY_MODES = "effect_modes";
    private static final String KEY_HARMING = "potion_harming";
    private static final String KEY_POISON = "potion_poison";
    private static final String KEY_REGEN = "regeneration_heal_multipliers";

    private static final String KEY_HEALING = "potion_healing";
    private static final String KEY_MAX_STACK = "max_stack_size";

    /**
     * Starts empty, so nothing is published before the first load. Being volatile, a reader on
     * another thread sees the replaced map as a whole.
     */
    private static volatile Map<String, Double> syncTable = Map.of();

    private PotionPotencyConfigLoader() {
    }

    /** Crée la config si absente, complète ses champs, puis republie la table d'autorité. */
    public static void createOrMergeDefaultConfig() {
        // Stays an empty object if anything below throws. buildSyncTable then takes every
        // fallback, so the rules still receive a complete table.
        JsonObject root = new JsonObject();
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE_NAME);
            // The merge runs first, and the non-short-circuit |= makes the replacement pass run
            // every time. If either one reports a change, the file is rewritten.
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            modified |= upgradeUntouchedPotionBuffs(existing);

            // N'écrit que si le fichier est neuf ou si fusion/migration l'a modifié.
            Path filePath = JsonConfigManager.getConfigFilePath(FILE_NAME);
            if (!Files.exists(filePath) || modified) {
                JsonConfigManager.writeJson(FILE_NAME, existing);
            }
            root = existing;
        } catch (Exception e) {
            CalnotiaRPGLevelingMod.LOGGER.error("[CalnotiaRPGLeveling] Lecture de " + FILE_NAME + " impossible", e);
        }

        Map<String, Double> table = buildSyncTable(root);
        // syncTable keeps an immutable copy, while the rules receive the HashMap built just above.
        syncTable = Map.copyOf(table);
        
        // Publie la table directement aux règles côté serveur.
        PotionPotencyRules.setServerTable(table);
    }

    /** Table aplatie ; copie défensive. */
    public static Map<String, Double> getSyncTable() {
        return new HashMap<>(syncTable);
    }

    /**
     * Aplatit la config en table : mode par défaut remplacé par son code
     * ({@code auto} 3, {@code magnitude} 1, {@code duration} 2, tout autre 0),
     * modes par effet sous {@code potency.mode.<id>}, paliers de Dégâts/Poison/Soin
     * et multiplicateurs de Régénération sous {@code potion.*}. Les entrées de
     * commentaire ({@code _…}) des sous-objets sont ignorées.
     */
    private static Map<String, Double> buildSyncTable(JsonObject root) {
        Map<String, Double> out = new HashMap<>();
        // The table holds only doubles, so a boolean becomes 1.0 or 0.0 and readers compare
        // against those.
        out.put("potency.enabled", readBoolean(root, KEY_ENABLED, true) ? 1.0 : 0.0);
        // A negative cap is raised to 0.0. A missing or unreadable one gives 1.0.
        out.put("potency.max", Math.max(0.0, readDouble(root, KEY_MAX, 1.0)));
        // The value is rounded, then clamped to 1..64. For example, 100 gives 64, 0.4 rounds to 0
        // and gives 1, and an absent key gives 16.
        out.put("potion.max_stack_size",
                (double) Math.max(1, Math.min(64, (int) Math.round(readDouble(root, KEY_MAX_STACK, 16.0)))));
        // Example: " Auto " trims and lower-cases to "auto", which gives code 3.0. Any unknown
        // word gives 0.0.
        out.put("potency.default_mode", modeCode(readString(root, KEY_DEFAULT_MODE, "auto")));

        if (root.has(KEY_MODES) && root.get(KEY_MODES).isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(KEY_MODES).entrySet()) {
                // Entries whose key starts with "_" are explanatory text and are skipped, as are
                // values that are not primitives. Keys are trimmed before they become
                // potency.mode.<id>.
                if (entry.getKey().startsWith("_") || !entry.getValue().isJsonPrimitive()) continue;
                out.put("potency.mode." + entry.getKey().trim(),
                        modeCode(entry.getValue().getAsString()));
            }
        }

        JsonObject harming = section(root, KEY_HARMING);
        double[] harmBase = readArray(harming, "base_by_level", new double[]{10.0, 20.0});
        double[] harmRatio = readArray(harming, "magic_power_percent_by_level", new double[]{75.0, 125.0});
        // The arrays are paired by index, so the shorter one sets the level count. For example,
        // base [10, 20, 30] with ratio [75, 125] gives 2 levels, and the third base is ignored.
        int harmLevels = Math.min(harmBase.length, harmRatio.length);
        out.put("potion.harm.levels", (double) harmLevels);
        for (int i = 0; i < harmLevels; i++) {
            out.put("potion.harm.base." + i, Math.max(0.0, harmBase[i]));
            out.put("potion.harm.ratio." + i, Math.max(0.0, harmRatio[i]));
        }

        JsonObject poison = section(root, KEY_POISON);
        // The poison section yields an empty object when absent, so can_kill defaults to true.
        out.put("potion.poison.can_kill", readBoolean(poison, "can_kill", true) ? 1.0 : 0.0);
        // Each potion id gives two keys, pct and dur. A missing field in one recipe falls back to
        // 6.0 per second or 10 seconds, independently of the other field.
        if (poison.has("by_potion") && poison.get("by_potion").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : poison.getAsJsonObject("by_potion").entrySet()) {
                if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) continue;
                JsonObject recipe = entry.getValue().getAsJsonObject();
                out.put("potion.poison.pct." + entry.getKey().trim(),
                        readDouble(recipe, "magic_power_percent_per_second", 6.0));
                out.put("potion.poison.dur." + entry.getKey().trim(),
                        readDouble(recipe, "duration_seconds", 10.0));
            }
        }
        // This per-level scale is paired like the harming arrays: the shorter of the two arrays
        // sets potion.poison.levels.
        double[] poisonPct = readArray(poison, "magic_power_percent_per_second_by_level", new double[]{6.0, 9.0});
        double[] poisonDur = readArray(poison, "duration_seconds_by_level", new double[]{10.0, 10.0});
        int poisonLevels = Math.min(poisonPct.length, poisonDur.length);
        out.put("potion.poison.levels", (double) poisonLevels);
        for (int i = 0; i < poisonLevels; i++) {
            out.put("potion.poison.level_pct." + i, poisonPct[i]);
            out.put("potion.poison.level_dur." + i, poisonDur[i]);
        }

        // Healing has a single array, so its length alone sets potion.heal.levels. Each negative
        // entry is stored as 0.0.
        double[] healPct = readArray(section(root, KEY_HEALING), "max_health_percent_by_level",
                new double[]{25.0, 35.0});
        out.put("potion.heal.levels", (double) healPct.length);
        for (int i = 0; i < healPct.length; i++) {
            out.put("potion.heal.pct." + i, Math.max(0.0, healPct[i]));
        }

        JsonObject regen = section(root, KEY_REGEN);
        // Each of the three multipliers falls back separately when it is absent or cannot be read
        // as a number.
        out.put("potion.regen.potion", readDouble(regen, "potion", 0.75));
        out.put("potion.regen.ambient", readDouble(regen, "ambient", 0.2));
        out.put("potion.regen.default", readDouble(regen, "default", 1.0));
        if (regen.has("items") && regen.get("items").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : regen.getAsJsonObject("items").entrySet()) {
                if (entry.getKey().startsWith("_") || !entry.getValue().isJsonPrimitive()) continue;
                // A text value that is not a number makes getAsDouble throw. Only that item is
                // dropped, and the rest of the table is still built.
                try {
                    out.put("potion.regen.item." + entry.getKey().trim(), entry.getValue().getAsDouble());
                } catch (Exception ignored) {
                }
            }
        }
        return out;
    }

    /**
     * Remplace les valeurs des potions de dégâts, de poison, de soin et de régénération
     * laissées aux valeurs exactes de la version précédente. Une valeur modifiée à la
     * main ne correspond à aucune entrée et reste intouchée.
     *
     * @return vrai si au moins une valeur a été remplacée.
     */
    private static boolean upgradeUntouchedPotionBuffs(JsonObject root) {
        // Each replacement is tried independently, and changed becomes true as soon as any one of
        // them writes.
        boolean changed = false;
        changed |= replaceArrayIfExactly(section(root, KEY_HARMING),
                "magic_power_percent_by_level", new double[]{60.0, 100.0}, 75.0, 125.0);

        JsonObject poison = section(root, KEY_POISON);
        changed |= replaceArrayIfExactly(poison,
                "magic_power_percent_per_second_by_level", new double[]{5.0, 7.5}, 6.0, 9.0);
        // section returns a fresh, detached empty object when a level is missing. The lookups
        // below then find no key, so nothing is written.
        JsonObject byPotion = section(poison, "by_potion");
        changed |= replaceIfExactly(section(byPotion, "minecraft:poison"),
                "magic_power_percent_per_second", 5.0, 6.0);
        changed |= replaceIfExactly(section(byPotion, "minecraft:long_poison"),
                "magic_power_percent_per_second", 5.0, 6.0);
        changed |= replaceIfExactly(section(byPotion, "minecraft:strong_poison"),
                "magic_power_percent_per_second", 7.5, 9.0);

        changed |= replaceArrayIfExactly(section(root, KEY_HEALING),
                "max_health_percent_by_level", new double[]{20.0, 30.0}, 25.0, 35.0);

        changed |= replaceIfExactly(section(root, KEY_REGEN), "potion", 0.5, 0.75);
        return changed;
    }

    /**
     * Overwrites key with newValue only when its current value is within 1e-9 of oldValue. For
     * example, 5.0 becomes 6.0, while 5.5 stays. A missing key, or a value that getAsDouble cannot
     * read, returns false and leaves the object as it is.
     */
    private static boolean replaceIfExactly(JsonObject object, String key, double oldValue, double newValue) {
        try {
            if (!object.has(key) || Math.abs(object.get(key).getAsDouble() - oldValue) > 1.0e-9) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        object.addProperty(key, newValue);
        return true;
    }

    /**
     * The length must equal oldValues and every element must match within 1e-9. Only then is the
     * whole array replaced by newValues. For example, [60, 100] becomes [75, 125], while [60, 101]
     * and [60, 100, 140] stay untouched.
     */
    private static boolean replaceArrayIfExactly(JsonObject object, String key,
                                                 double[] oldValues, double... newValues) {
        try {
            if (!object.has(key) || !object.get(key).isJsonArray()) return false;
            JsonArray current = object.getAsJsonArray(key);
            if (current.size() != oldValues.length) return false;
            for (int i = 0; i < oldValues.length; i++) {
                if (Math.abs(current.get(i).getAsDouble() - oldValues[i]) > 1.0e-9) return false;
            }
        } catch (Exception e) {
            return false;
        }
        object.add(key, array(newValues));
        return true;
    }

    /** Sous-objet tolérant : absent, scalaire ou conflit de type vaut vide. */
    private static JsonObject section(JsonObject root, String key) {
        // When the key holds an object, the live child is returned, so writes made through it land
        // in the config tree that is later saved.
        return (root.has(key) && root.get(key).isJsonObject())
                ? root.getAsJsonObject(key)
                : new JsonObject();
    }

    /** Tableau numérique ; absent, vide ou invalide tombe sur le repli. */
    private static double[] readArray(JsonObject root, String key, double[] fallback) {
        // A single element that getAsDouble cannot read discards the whole array in favour of the
        // fallback, not just that element. An empty array also falls back, so every scale has at
        // least the fallback's levels.
        try {
            if (!root.has(key) || !root.get(key).isJsonArray()) return fallback;
            JsonArray array = root.getAsJsonArray(key);
            if (array.isEmpty()) return fallback;
            double[] values = new double[array.size()];
            for (int i = 0; i < values.length; i++) values[i] = array.get(i).getAsDouble();
            return values;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Trims and lower-cases with Locale.ROOT before matching, so " Duration " gives 2.0. null is
     * treated as an empty string, and it, "none" and any unknown word all give 0.0.
     */
    private static double modeCode(String mode) {
        String value = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        return switch (value) {
            case "magnitude" -> 1.0;
            case "duration" -> 2.0;
            case "auto" -> 3.0;
            default -> 0.0;
        };
    }

    /**
     * Every numeric default here equals the matching fallback in buildSyncTable and the new value
     * in upgradeUntouchedPotionBuffs, so a missing key and a freshly written file behave the same.
     * Top-level "_" properties are never read, because values are fetched by fixed key.
     */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_comment",
                "Puissance des potions d'Apothicaire (Calnotia RPG Jobs). Une potion marquee "
                        + "'aylelrpg_potency' (fraction : 0.2 = +20 %) voit son effet de base "
                        + "renforce, selon effect_modes.");
        root.addProperty(KEY_ENABLED, true);
        root.addProperty("_comment_max_potency",
                "Plafond de la marque, en fraction (1.0 = +100 %). Garde contre une marque aberrante.");
        root.addProperty(KEY_MAX, 1.0);
        root.addProperty("_comment_max_stack_size",
                "Taille de pile des potions bues, jetables et persistantes (fioles d'eau "
                        + "comprises), de 1 a 64. 1 = regle de Minecraft. Le serveur impose la sienne "
                        + "aux joueurs connectes. L'alambic garde une potion par case. Boire dans "
                        + "une pile rend la fiole vide, ou la fait tomber aux pieds du joueur si "
                        + "son inventaire est plein.");
        root.addProperty(KEY_MAX_STACK, 16);
        root.addProperty("_comment_default_mode",
                "Effets absents de effect_modes (potions des autres mods) : 'auto' = magnitude si "
                        + "l'effet a des modificateurs d'attribut ou une ligne de effect_stat_bonuses "
                        + "(stats_config.json), duration sinon ; un effet instantane inconnu n'est pas "
                        + "renforce. Sinon 'magnitude', 'duration' ou 'none'.");
        root.addProperty(KEY_DEFAULT_MODE, "auto");
        root.addProperty("_comment_effect_modes",
                "'magnitude' = la force de l'effet (soin, degats, % de stats, vitesse, saut, "
                        + "regeneration, poison) ; 'duration' = la duree (effets tout-ou-rien) ; "
                        + "'none' = aucun renforcement.");

        // Each id maps to a mode word that buildSyncTable turns into potency.mode.<id>. Ids absent
        // from this object follow default_mode.
        JsonObject modes = new JsonObject();
        modes.addProperty("minecraft:speed", "magnitude");
        modes.addProperty("minecraft:slowness", "magnitude");
        modes.addProperty("minecraft:jump_boost", "magnitude");
        modes.addProperty("minecraft:strength", "magnitude");
        modes.addProperty("minecraft:weakness", "magnitude");
        modes.addProperty("minecraft:resistance", "magnitude");
        modes.addProperty("minecraft:regeneration", "magnitude");
        modes.addProperty("minecraft:poison", "magnitude");
        modes.addProperty("minecraft:instant_health", "magnitude");
        modes.addProperty("minecraft:instant_damage", "magnitude");
        modes.addProperty("minecraft:luck", "magnitude");
        modes.addProperty("minecraft:night_vision", "duration");
        modes.addProperty("minecraft:invisibility", "duration");
        modes.addProperty("minecraft:water_breathing", "duration");
        modes.addProperty("minecraft:slow_falling", "duration");
        modes.addProperty("minecraft:fire_resistance", "duration");
        modes.addProperty("aylelrpgleveling:physical_resistance", "magnitude");
        modes.addProperty("aylelrpgleveling:magic_resistance", "magnitude");
        root.add(KEY_MODES, modes);

        JsonObject harming = new JsonObject();
        harming.addProperty("_comment",
                "Potion de Degats jetee, persistante ou BUE par un joueur : un coup de sort magique = base + % "
                        + "de la Puissance magique du lanceur (critique, esquive et armure magique comme un sort). "
                        + "Bue : le buveur se frappe lui-meme. "
                        + "Index 0 = niveau I, 1 = niveau II. Jetee : moins loin de "
                        + "l'impact = moins fort (regle de Minecraft) ; nuage : la moitie du coup a chaque passage. "
                        + "Lancee par un monstre ou un distributeur : regle precedente.");
        harming.add("base_by_level", array(10.0, 20.0));
        harming.add("magic_power_percent_by_level", array(75.0, 125.0));
        root.add(KEY_HARMING, harming);

        JsonObject poison = new JsonObject();
        poison.addProperty("_comment",
                "Poison d'une potion lancee ou bue par un joueur : chaque seconde, un % d'un coup de 100 % de "
                        + "la Puissance magique du lanceur, reduit par l'armure magique de la cible "
                        + "(sans critique), pendant duration_seconds (reduite ensuite par la Resistance aux "
                        + "alterations). "
                        + "can_kill : le poison peut tuer, l'XP va au lanceur. by_potion d'abord, sinon le bareme "
                        + "par niveau (potions des autres mods). Le poison des monstres garde sa recette.");
        poison.addProperty("can_kill", true);
        // Keys are potion ids, and each one becomes a pair of potion.poison.pct/dur entries in the
        // table.
        JsonObject byPotion = new JsonObject();
        byPotion.add("minecraft:poison", poisonRecipe(6.0, 10.0));
        byPotion.add("minecraft:long_poison", poisonRecipe(6.0, 20.0));
        byPotion.add("minecraft:strong_poison", poisonRecipe(9.0, 10.0));
        poison.add("by_potion", byPotion);
        poison.add("magic_power_percent_per_second_by_level", array(6.0, 9.0));
        poison.add("duration_seconds_by_level", array(10.0, 10.0));
        root.add(KEY_POISON, poison);

        JsonObject healing = new JsonObject();
        healing.addProperty("_comment",
                "Potion de Soin (bue, ou au centre de l'impact si jetee) : % des PV max rendus. "
                        + "Index 0 = niveau I, 1 = niveau II. Nuage persistant : la moitie a chaque "
                        + "passage (regle de Minecraft).");
        healing.add("max_health_percent_by_level", array(25.0, 35.0));
        root.add(KEY_HEALING, healing);

        JsonObject regen = new JsonObject();
        regen.addProperty("_comment",
                "Multiplicateur des soins de Regeneration selon leur source. potion : bue, jetee ou "
                        + "persistante (0.75 = les trois quarts). items : effet donne en mangeant cet "
                        + "objet. ambient : effets de balise. default : tout le reste.");
        regen.addProperty("potion", 0.75);
        regen.addProperty("ambient", 0.2);
        regen.addProperty("default", 1.0);
        JsonObject items = new JsonObject();
        // Per-item Regeneration multipliers, published as potion.regen.item.<id>.
        items.addProperty("minecraft:golden_apple", 1.0);
        items.addProperty("minecraft:enchanted_golden_apple", 0.625);
        regen.add("items", items);
        root.add(KEY_REGEN, regen);
        return root;
    }

    /**
     * Builds a numeric JSON array in argument order. It is used both for defaults and for the
     * replacement arrays.
     */
    private static JsonArray array(double... values) {
        JsonArray array = new JsonArray();
        for (double value : values) array.add(value);
        return array;
    }

    /**
     * Builds the two-field object that buildSyncTable reads for each by_potion entry.
     */
    private static JsonObject poisonRecipe(double percentPerSecond, double durationSeconds) {
        JsonObject recipe = new JsonObject();
        recipe.addProperty("magic_power_percent_per_second", percentPerSecond);
        recipe.addProperty("duration_seconds", durationSeconds);
        return recipe;
    }

    /**
     * A missing key gives the fallback. A present value of the wrong shape, such as an object,
     * makes the getter throw and also gives the fallback. The same pattern holds for readDouble
     * and readString.
     */
    private static boolean readBoolean(JsonObject root, String key, boolean fallback) {
        try {
            return root.has(key) ? root.get(key).getAsBoolean() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double readDouble(JsonObject root, String key, double fallback) {
        try {
            return root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String readString(JsonObject root, String key, String fallback) {
        try {
            return root.has(key) ? root.get(key).getAsString() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }
}
