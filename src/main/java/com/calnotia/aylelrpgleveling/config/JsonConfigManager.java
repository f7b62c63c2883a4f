package com.calnotia.aylelrpgleveling.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Accès bas niveau aux fichiers JSON de configuration.
 *
 * Cette classe lit / écrit / fusionne le JSON brut
 * et fournit des helpers typés (getConfigInt, getConfigDouble…) par fichier et clé,
 * ainsi que l'accès à la config des drop rates.
 */
public class JsonConfigManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Cache de lecture JSON indexé par nom de fichier. */
    private static final ConcurrentHashMap<String, JsonObject> READ_CACHE = new ConcurrentHashMap<>();

    /** Accès au cache de config avec fallback readJson. */
    private static JsonObject readCached(String fileName) throws IOException {
        // Get-then-put is not atomic. Two threads may both read the file, and the later put wins.
        JsonObject cached = READ_CACHE.get(fileName);
        if (cached != null) return cached;
        JsonObject fresh = readJson(fileName);
        READ_CACHE.put(fileName, fresh);
        return fresh;
    }

    public static Path getConfigFilePath(String fileName) {
        return FMLPaths.CONFIGDIR.get().resolve("aylelrpgleveling").resolve(fileName);
    }

    public static void ensureDirectoryExists() throws IOException {
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("aylelrpgleveling");
        if (!Files.exists(configDir)) {
            Files.createDirectories(configDir);
        }
    }

    /**
     * Lit un fichier JSON arbitraire du dossier config.
     * Retourne un JsonObject vide si le fichier n'existe pas ou ne contient pas d'objet.
     */
    public static JsonObject readJson(String fileName) throws IOException {
        // Invalide l'entrée du cache avant lecture
        READ_CACHE.remove(fileName);
        // Reading also creates the config directory as a side effect.
        ensureDirectoryExists();
        Path filePath = getConfigFilePath(fileName);
        if (!Files.exists(filePath)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(filePath)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // An empty file parses as JsonNull. It and a top-level array or primitive all read as
            // an empty object. Malformed JSON throws an unchecked Gson exception instead.
            if (parsed == null || !parsed.isJsonObject()) {
                return new JsonObject();
            }
            return parsed.getAsJsonObject();
        }
    }

    /**
     * Écrit un JsonObject dans un fichier JSON du dossier config.
     */
    public static void writeJson(String fileName, JsonObject jsonObject) throws IOException {
        ensureDirectoryExists();
        Path filePath = getConfigFilePath(fileName);
        // Creates or truncates the file and writes UTF-8. A failure here leaves the cache entry in
        // place.
        try (Writer writer = Files.newBufferedWriter(filePath)) {
            GSON.toJson(jsonObject, writer);
        }
        // Invalide le cache aussi APRÈS écriture
        READ_CACHE.remove(fileName);
    }

    /**
     * Fusionne les clés par défaut manquantes (ou null) dans l'objet existant, récursivement.
     * Une valeur existante qui n'est pas un objet alors que le défaut en est un est remplacée.
     * Retourne true si l'objet a été modifié.
     */
    public static boolean mergeMissingFields(JsonObject existing, JsonObject defaults) {
        boolean modified = false;
        for (String key : defaults.keySet()) {
            JsonElement defaultElement = defaults.get(key);
            // An explicit JSON null counts as missing and is replaced.
            if (!existing.has(key) || existing.get(key).isJsonNull()) {
                // The default is copied so the existing tree never shares nodes with the defaults.
                existing.add(key, defaultElement.deepCopy());
                modified = true;
            } else {
                JsonElement existingElement = existing.get(key);
                if (defaultElement.isJsonObject() && existingElement.isJsonObject()) {
                    // Recursion only adds keys. Keys present in the file but not in the defaults
                    // are always kept.
                    if (mergeMissingFields(existingElement.getAsJsonObject(), defaultElement.getAsJsonObject())) {
                        modified = true;
                    }
                } else if (defaultElement.isJsonObject()) {
                    existing.add(key, defaultElement.deepCopy());
                    modified = true;
                }
            }
        }
        return modified;
    }

    // ── Helpers typés ──

    public static int getConfigInt(String fileName, String key, int defaultValue) {
        try {
            JsonObject root = readCached(fileName);
            if (!root.has(key)) return defaultValue;
            // A present value of the wrong type throws; it is logged and the default is returned.
            return root.get(key).getAsInt();
        } catch (Exception e) { e.printStackTrace(); return defaultValue; }
    }

    public static double getConfigDouble(String fileName, String key, double defaultValue) {
        try {
            JsonObject root = readCached(fileName);
            if (!root.has(key)) return defaultValue;
            return root.get(key).getAsDouble();
        } catch (Exception e) { e.printStackTrace(); return defaultValue; }
    }

    public static boolean getConfigBoolean(String fileName, String key, boolean defaultValue) {
        try {
            JsonObject root = readCached(fileName);
            if (!root.has(key)) return defaultValue;
            return root.get(key).getAsBoolean();
        } catch (Exception e) { e.printStackTrace(); return defaultValue; }
    }

    public static String getConfigString(String fileName, String key, String defaultValue) {
        try {
            JsonObject root = readCached(fileName);
            if (!root.has(key)) return defaultValue;
            return root.get(key).getAsString();
        } catch (Exception e) { e.printStackTrace(); return defaultValue; }
    }

    // ═══════════════════════════════════════════
    // LEVELING DROP RATES (JSON)
    // ═══════════════════════════════════════════

    private static final String DROP_RATES_FILE = "leveling_drop_rates.json";

    /**
     * Cache en memoire de la config drop rates.
     * Mis à jour par createDefaultDropRatesFile().
     */
    private static JsonObject cachedDropRates = new JsonObject();

    public static void createDefaultDropRatesFile() {
        try {
            JsonObject defaults = buildDefaultDropRates();
            JsonObject existing = readJson(DROP_RATES_FILE);
            boolean modified = mergeMissingFields(existing, defaults);
            Path filePath = getConfigFilePath(DROP_RATES_FILE);
            if (!Files.exists(filePath) || modified) {
                writeJson(DROP_RATES_FILE, existing);
            }
            // Replaced only when the whole read/merge/write sequence succeeded.
            cachedDropRates = existing;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only missing keys are merged into the file. Changing a value here affects new files or
     * deleted keys, not existing settings.
     */
    private static JsonObject buildDefaultDropRates() {
        JsonObject root = new JsonObject();

        // true = loot standard et équipements utilisent deux tirages indépendants.
        root.addProperty("split_equipment_and_loot_rolls", true);

        JsonObject rarityRulesPercent = new JsonObject();
        JsonObject mobPercent = new JsonObject();
        // Valeurs en %, ex: 10 = 10%
        mobPercent.addProperty("BASIQUE", 10.0);
        mobPercent.addProperty("COMMUN", 7.0);
        mobPercent.addProperty("COMMUN_RARE", 3.0);
        mobPercent.addProperty("RARE", 1.0);
        mobPercent.addProperty("LEGENDAIRE", 0.5);
        mobPercent.addProperty("MYTHIQUE", 0.1);
        mobPercent.addProperty("DIVIN", 0.05);

        JsonObject containerPercent = new JsonObject();
        // Valeurs en %, ex: 10 = 10%
        containerPercent.addProperty("BASIQUE", 10.0);
        containerPercent.addProperty("COMMUN", 7.0);
        containerPercent.addProperty("COMMUN_RARE", 3.0);
        containerPercent.addProperty("RARE", 1.0);
        containerPercent.addProperty("LEGENDAIRE", 0.5);
        containerPercent.addProperty("MYTHIQUE", 0.1);
        containerPercent.addProperty("DIVIN", 0.05);

        rarityRulesPercent.add("mob", mobPercent);
        rarityRulesPercent.add("container", containerPercent);
        root.add("rarity_drop_rules_percent", rarityRulesPercent);

        JsonArray blacklist = new JsonArray();
        blacklist.add("aylelrpgleveling:class_master");
        blacklist.add("aylelrpgleveling:item_buyer");
        root.add("drop_blacklist", blacklist);

        // Limite multi-drop par jet.
        root.addProperty("max_drops_per_roll", 0);

        // Chance d'obtenir un tirage bonus.
        root.addProperty("bonus_roll_chance", 0.03);

        // Décroissance multiplicative des rolls bonus (chance_N = base * decay^N).
        root.addProperty("bonus_roll_decay", 0.3);

        // Plafond des rolls bonus.
        root.addProperty("bonus_roll_max", 2);

        // Chance (0-1) d'un tirage séparé d'équipements de mods tiers, en plus des autres.
        root.addProperty("external_equipment_roll_chance", 0.2);

        // Scan automatique des items d'autres mods, hors namespaces exclus.
        root.addProperty("external_item_scan_enabled", true);
        JsonArray excludedNamespaces = new JsonArray();
        excludedNamespaces.add("minecraft");
        excludedNamespaces.add("aylelrpgspells");
        excludedNamespaces.add("aylelrpgjobs");
        excludedNamespaces.add("aylelrpgteleport");
        excludedNamespaces.add("aylelrpgdrops");
        excludedNamespaces.add("aylelrpgpets");
        root.add("external_scan_excluded_namespaces", excludedNamespaces);
        // Liste des items qui ne peuvent drop QUE dans le Nether.
        JsonArray netherOnly = new JsonArray();
        netherOnly.add("aylelrpgleveling:netherite_helmet_rpg");
        netherOnly.add("aylelrpgleveling:netherite_chestplate_rpg");
        netherOnly.add("aylelrpgleveling:netherite_leggings_rpg");
        netherOnly.add("aylelrpgleveling:netherite_boots_rpg");
        netherOnly.add("aylelrpgleveling:netherite_sword_rpg");
        netherOnly.add("aylelrpgleveling:netherite_axe_rpg");
        root.add("nether_only_items", netherOnly);

        return root;
    }

    /**
     * Retourne la probabilité mob pour une rareté donnée.
     * Les valeurs JSON sont en %, conversion interne en 0-1.
     */
    public static double getMobDropRateForRarity(String rarityName) {
        return readDropRate("mob", rarityName);
    }

    /**
     * Retourne la probabilité container pour une rareté donnée.
     * Les valeurs JSON sont en %, conversion interne en 0-1.
     */
    public static double getContainerDropRateForRarity(String rarityName) {
        return readDropRate("container", rarityName);
    }

    /**
     * Lit un drop-rate depuis rarity_drop_rules_percent et le convertit en 0-1.
     * Retourne 0.0 si la valeur est absente, invalide ou négative.
     */
    private static double readDropRate(String table, String rarityName) {
        try {
            if (cachedDropRates.has("rarity_drop_rules_percent")) {
                JsonObject rules = cachedDropRates.getAsJsonObject("rarity_drop_rules_percent");
                if (rules.has(table)) {
                    JsonObject section = rules.getAsJsonObject(table);
                    if (section.has(rarityName)) {
                        double percent = section.get(rarityName).getAsDouble();
                        // Zero and negative percents both disable the drop.
                        if (percent <= 0.0) return 0.0;
                        // Percent to probability: 0.5 gives 0.005, 150 is capped to 1.0.
                        return percent >= 100.0 ? 1.0 : (percent / 100.0);
                    }
                }
            }
            return 0.0;
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Cache de la blacklist en memoire, construit au premier appel.
     */
    private static Set<String> cachedBlacklist = null;

    public static boolean isBlacklisted(String itemRegistryName) {
        if (cachedBlacklist == null) {
            cachedBlacklist = new HashSet<>();
            try {
                if (cachedDropRates.has("drop_blacklist")) {
                    JsonArray arr = cachedDropRates.getAsJsonArray("drop_blacklist");
                    for (JsonElement e : arr) {
                        // A non-primitive entry throws. The entries read before it stay in the
                        // set.
                        cachedBlacklist.add(e.getAsString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedBlacklist.contains(itemRegistryName);
    }

    /**
     * Lit la limite globale multi-drop par jet (depuis cache).
     */
    public static int getMaxDropsPerRoll() {
        try {
            if (!cachedDropRates.has("max_drops_per_roll")) return 0;
            return cachedDropRates.get("max_drops_per_roll").getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * true = deux tirages indépendants (équipement et loot).
     */
    public static boolean isSplitDropRollsEnabled() {
        try {
            if (!cachedDropRates.has("split_equipment_and_loot_rolls")) return false;
            return cachedDropRates.get("split_equipment_and_loot_rolls").getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    /** Chance d'obtenir un tirage bonus (depuis cache). */
    public static double getBonusRollChance() {
        try {
            if (!cachedDropRates.has("bonus_roll_chance")) return 0.0D;
            return cachedDropRates.get("bonus_roll_chance").getAsDouble();
        } catch (Exception e) {
            return 0.0D;
        }
    }

    /** Facteur de décroissance par roll bonus. chance_N = base * decay^N. */
    public static double getBonusRollDecay() {
        try {
            if (!cachedDropRates.has("bonus_roll_decay")) return 0.4;
            return cachedDropRates.get("bonus_roll_decay").getAsDouble();
        } catch (Exception e) {
            return 0.4;
        }
    }

    /** Plafond du nombre de rolls bonus. */
    public static int getBonusRollMax() {
        try {
            if (!cachedDropRates.has("bonus_roll_max")) return 3;
            return cachedDropRates.get("bonus_roll_max").getAsInt();
        } catch (Exception e) {
            return 3;
        }
    }

    /** Chance (0-1) du tirage d'équipements externes (depuis cache). */
    public static double getExternalEquipmentRollChance() {
        try {
            if (!cachedDropRates.has("external_equipment_roll_chance")) return 0.2;
            return cachedDropRates.get("external_equipment_roll_chance").getAsDouble();
        } catch (Exception e) {
            return 0.2;
        }
    }

    public static boolean isExternalItemScanEnabled() {
        try {
            if (!cachedDropRates.has("external_item_scan_enabled")) return false;
            return cachedDropRates.get("external_item_scan_enabled").getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    private static Set<String> cachedExcludedNamespaces = null;

    public static boolean isNamespaceExcludedFromScan(String namespace) {
        if (cachedExcludedNamespaces == null) {
            cachedExcludedNamespaces = new HashSet<>();
            try {
                if (cachedDropRates.has("external_scan_excluded_namespaces")) {
                    JsonArray arr = cachedDropRates.getAsJsonArray("external_scan_excluded_namespaces");
                    // Same one-time build as the blacklist. A bad entry stops the loop with a
                    // partial set.
                    for (JsonElement e : arr) cachedExcludedNamespaces.add(e.getAsString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An empty or unreadable list falls back to the built-in namespaces, so an empty array
            // in the file never turns exclusion off.
            if (cachedExcludedNamespaces.isEmpty()) {
                cachedExcludedNamespaces.add("minecraft");
                cachedExcludedNamespaces.add("aylelrpgspells");
                cachedExcludedNamespaces.add("aylelrpgjobs");
                cachedExcludedNamespaces.add("aylelrpgteleport");
                cachedExcludedNamespaces.add("aylelrpgdrops");
                cachedExcludedNamespaces.add("aylelrpgpets");
            }
        }
        return cachedExcludedNamespaces.contains(namespace);
    }

    /**
     * Items dont les drops sont restreints au Nether (cache construit au premier appel).
     */
    private static Set<String> cachedNetherOnly = null;

    public static boolean isNetherOnlyItem(String itemRegistryName) {
        // One-time build from cachedDropRates, like the blacklist. A bad entry keeps the items
        // read so far.
        if (cachedNetherOnly == null) {
            cachedNetherOnly = new HashSet<>();
            try {
                if (cachedDropRates.has("nether_only_items")) {
                    JsonArray arr = cachedDropRates.getAsJsonArray("nether_only_items");
                    for (JsonElement e : arr) cachedNetherOnly.add(e.getAsString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cachedNetherOnly.contains(itemRegistryName);
    }
}
