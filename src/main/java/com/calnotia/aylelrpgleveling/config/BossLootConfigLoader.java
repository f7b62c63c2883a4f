/*
 * Loads boss loot and respawn settings from boss_loot_config.json into an immutable map from
 * entity id to entry. Other mods register defaults for each entity first;
 * createOrMergeDefaultConfig then builds a defaults tree from them, merges it into the file's
 * contents through JsonConfigManager, writes the file back when needed and parses the "bosses"
 * section. The parsed map replaces the previous one in a single volatile write, so getBoss and
 * isEmpty see either the old table or the new one. Defaults registered after a load only take
 * effect at the next createOrMergeDefaultConfig call.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loot tables for bosses. For each boss, loot_chance_percent is the chance to
 * give one item from the list (equal chances) and bonus_loot_chance_percent
 * the chance of a second one.
 *
 * Entities are identified by their registry id ("mod:boss_id"). Bosses with
 * respawn_enabled come back after respawn_delay_minutes.
 */
public final class BossLootConfigLoader {

    private static final String FILE = "boss_loot_config.json";

    private BossLootConfigLoader() {}

    /**
     * Parsed, read-only entry; the chances are the percentages as written in the file, and nothing
     * here clamps them.
     */
    public record BossEntry(String entityId, double lootChancePercent, double bonusLootChancePercent, List<String> loot,
                              boolean respawnEnabled, double respawnDelayMinutes) {
        public long respawnDelayTicks() {
            // Converts minutes to game ticks at 20 per second, with a floor of one second: 1.5
            // minutes gives round(1.5*60*20) = 1800 ticks, while 0, a negative value or a tiny one
            // such as 0.01 (12 ticks) gives 20.
            return Math.max(20L, Math.round(respawnDelayMinutes * 60.0 * 20.0));
        }
    }

    /** Defaults registered by other mods, keyed by entity id. */
    private static final Map<String, JsonObject> SATELLITE_DEFAULTS = new ConcurrentHashMap<>();

    /**
     * Replaced wholesale and never mutated; it starts empty, so lookups before the first load
     * return null.
     */
    private static volatile Map<String, BossEntry> bosses = Collections.emptyMap();

    /**
     * Registers a default entry for a namespaced entity id. If the id is
     * already registered, only the loot lists are merged.
     */
    public static synchronized void registerSatelliteDefaults(String entityId, JsonObject entry) {
        // Ids without any colon, null ids and null entries are dropped silently.
        if (entityId == null || entityId.indexOf(':') < 0 || entry == null) {
            return;
        }
        JsonObject previous = SATELLITE_DEFAULTS.get(entityId);
        if (previous == null) {
            // A copy is stored so later changes by the caller do not reach the stored default, and
            // so the merge below only mutates that copy.
            SATELLITE_DEFAULTS.put(entityId, entry.deepCopy());
            return;
        }

        // For a repeated id only loot is merged, so the first registration keeps its chances and
        // respawn settings. Items already present by JsonElement equality are not added again:
        // [a:x] merged with [a:x, a:y] gives [a:x, a:y].
        JsonArray mergedLoot = previous.has("loot") && previous.get("loot").isJsonArray()
                ? previous.getAsJsonArray("loot") : new JsonArray();
        if (entry.has("loot") && entry.get("loot").isJsonArray()) {
            for (JsonElement item : entry.getAsJsonArray("loot")) {
                if (!mergedLoot.contains(item)) {
                    mergedLoot.add(item);
                }
            }
        }
        // Needed when the stored entry had no loot array, so that the newly created array gets
        // attached to it.
        previous.add("loot", mergedLoot);
    }

    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = new JsonObject();
            defaults.addProperty("_comment", "Butin et reapparition des boss. loot_chance_percent : chance de donner UN objet de 'loot' (chances egales) ; bonus_loot_chance_percent : chance d'un second objet, en plus. Le butin va au joueur qui a fait le PLUS DE DEGATS, dans son inventaire. respawn_delay_minutes : le boss revient a son point d'apparition apres ce delai (temps de jeu, serveur allume).");
            JsonObject sectionDefaults = new JsonObject();
            // Copies are added so the stored defaults are not shared with the config tree that is
            // later merged, written and parsed.
            SATELLITE_DEFAULTS.forEach((id, entry) -> sectionDefaults.add(id, entry.deepCopy()));
            defaults.add("bosses", sectionDefaults);

            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // The file is written when it is absent or when the merge reported a change; an
            // up-to-date file is left untouched.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            // A missing or non-object "bosses" section parses to an empty table.
            parse(existing.has("bosses") && existing.get("bosses").isJsonObject()
                    ? existing.getAsJsonObject("bosses") : new JsonObject());
        } catch (Exception e) {
            // Any failure while reading, merging, writing or parsing leaves no boss configured.
            CalnotiaRPGLevelingMod.LOGGER.error("[CalnotiaRPGLeveling] {} illisible : aucun butin de boss.", FILE, e);
            bosses = Collections.emptyMap();
        }
    }

    private static void parse(JsonObject section) {
        Map<String, BossEntry> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : section.entrySet()) {
            // Keys starting with an underscore, such as comments, and non-object values are
            // skipped.
            if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject json = entry.getValue().getAsJsonObject();
            List<String> loot = new ArrayList<>();
            if (json.has("loot") && json.get("loot").isJsonArray()) {
                for (JsonElement item : json.getAsJsonArray("loot")) {
                    try {
                        String id = item.getAsString();
                        // Only ids with a colon after at least one character are kept; elements
                        // whose getAsString throws, such as nested arrays or objects, are ignored.
                        if (id.indexOf(':') > 0) {
                            loot.add(id);
                        }
                    } catch (Exception ignored) {
                        // Entree non textuelle : ignoree.
                    }
                }
            }
            // Absent or unreadable fields fall back to 0% for both chances, respawn disabled and a
            // 60-minute delay.
            parsed.put(entry.getKey(), new BossEntry(entry.getKey(),
                    readDouble(json, "loot_chance_percent", 0.0),
                    readDouble(json, "bonus_loot_chance_percent", 0.0),
                    Collections.unmodifiableList(loot),
                    readBoolean(json, "respawn_enabled", false),
                    readDouble(json, "respawn_delay_minutes", 60.0)));
        }
        // The map is built in full before this single assignment, in file order.
        bosses = Collections.unmodifiableMap(parsed);
    }

    private static double readDouble(JsonObject json, String key, double fallback) {
        try {
            return json.has(key) ? json.get(key).getAsDouble() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
        try {
            return json.has(key) ? json.get(key).getAsBoolean() : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /** The entry of this entity type, or null if it is not configured. */
    public static BossEntry getBoss(String entityId) {
        // A null id returns null without touching the map.
        return entityId == null ? null : bosses.get(entityId);
    }

    public static boolean isEmpty() {
        return bosses.isEmpty();
    }
}
