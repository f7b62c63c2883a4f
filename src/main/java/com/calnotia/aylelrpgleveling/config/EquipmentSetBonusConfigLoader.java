/*
 * Loads equipment set definitions from the "sets" section of equipment_set_bonus_config.json,
 * keeps that raw section for sending to clients, and answers which set an item belongs to. On the
 * server, createOrMergeDefaultConfig merges defaults registered by other mods into the file and
 * hands the section to applySets; on clients, applyFromSync feeds the server's raw string through
 * that same applySets. Each applySets call swaps in a new definitions map and clears the
 * item-to-set table, which getSetForItem rebuilds from the item registry on its next call. Entries
 * that EquipmentSetDefinition.fromJson rejects stay in the synced JSON but not in the definitions.
 */
package com.calnotia.aylelrpgleveling.config;

import com.calnotia.aylelrpgleveling.CalnotiaRPGLevelingMod;
import com.calnotia.aylelrpgleveling.stats.EquipmentSetDefinition;
import com.calnotia.aylelrpgleveling.stats.PlayerEquipmentSetBonusTracker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Chargeur de {@code equipment_set_bonus_config.json} (clé {@code sets}) :
 * définitions des ensembles d'équipement et de leurs paliers de bonus. Gère
 * aussi la synchronisation de ces définitions vers les clients
 * ({@link #toSyncString()} / {@link #applyFromSync(String)}) et les défauts
 * enregistrés par d'autres mods ({@link #registerSatelliteDefaults(String, JsonObject)}).
 */
public final class EquipmentSetBonusConfigLoader {

    private static final String FILE = "equipment_set_bonus_config.json";

    private EquipmentSetBonusConfigLoader() {
    }

    /**
     * Filled before loading and read each time createOrMergeDefaultConfig builds its defaults
     * tree.
     */
    private static final Map<String, JsonObject> SATELLITE_DEFAULTS = new ConcurrentHashMap<>();

    /**
     * Enregistre la définition par défaut d'un ensemble, ajoutée à la clé
     * {@code sets} si elle y manque.
     */
    public static void registerSatelliteDefaults(String setId, JsonObject definition) {
        // Null or blank ids and null definitions are ignored.
        if (setId == null || setId.isBlank() || definition == null) {
            return;
        }
        // Unlike the boss loader, a second registration for the same id replaces the first one
        // entirely instead of merging; a copy is stored so the caller's later changes do not reach
        // it.
        SATELLITE_DEFAULTS.put(setId, definition.deepCopy());
    }

    /**
     * The raw section as last applied, including underscore keys and rejected entries, so a client
     * re-parses exactly what the server read.
     */
    private static volatile JsonObject cachedSets = new JsonObject();
    /**
     * Parsed definitions in JSON order, replaced wholesale on each apply.
     */
    private static volatile Map<String, EquipmentSetDefinition> definitions = Collections.emptyMap();
    /** Table item -> ensemble, construite paresseusement a la premiere requete
     *  ({@link #getSetForItem}) puis reutilisee jusqu'au prochain chargement. */
    private static volatile Map<Item, EquipmentSetDefinition> setByItem = null;

    /** Crée/met à jour la clé {@code sets} puis charge les ensembles. */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = new JsonObject();
            defaults.addProperty("_comment", "Ensembles d'equipement et bonus par nombre de pieces portees (armure, anneau Curios...). Les effets se cumulent : a 4 pieces, les paliers 2, 3 et 4 sont actifs. Une piece identique portee deux fois ne compte qu'une fois. Types d'effet : water_breathing, underwater_vision, swim_speed_percent (value), element_damage_percent (element, value), element_resistance_percent (element, value), mana_regen_percent (value, doubled_in_water_or_rain), alteration_power (value), slow_attacker_on_hit (seconds, amplifier), low_health_absorption_shield (health_threshold_percent, shield_max_health_percent, cooldown_seconds), spell_hit_slow (seconds, amplifier), spell_beam (cooldown_seconds, base_damage, ratio_percent, element, color, only_spells, duration_seconds, pulses, slow_while_beamed, slow_amplifier) : rayon canalise, branche a la prochaine action de combat qui touche (coup, tir, sort, alteration) ; degats totaux repartis sur 'pulses' coups pendant 'duration_seconds'. Elements : eau, feu, givre, terre, air, foudre, arcane, ombre, lumiere, mort, neutre.");

            JsonObject setsDefaults = new JsonObject();
            // Copies are added so the stored defaults are not shared with the config tree that is
            // merged and then kept as cachedSets.
            SATELLITE_DEFAULTS.forEach((setId, def) -> setsDefaults.add(setId, def.deepCopy()));
            defaults.add("sets", setsDefaults);

            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // Written when the file is absent or when the merge reported a change.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }

            // A missing or non-object "sets" section yields no sets.
            applySets(existing.has("sets") && existing.get("sets").isJsonObject() ? existing.getAsJsonObject("sets") : new JsonObject());
        } catch (Exception e) {
            CalnotiaRPGLevelingMod.LOGGER.error("[CalnotiaRPGLeveling] {} illisible : aucun ensemble actif.", FILE, e);
            // On failure the set list is emptied, which also empties the raw section later sent to
            // clients.
            applySets(new JsonObject());
        }
    }

    // ================== SYNCHRONISATION RÉSEAU ==================

    /** JSON brut de la section {@code sets}, pour synchronisation réseau. */
    public static String toSyncString() {
        // Returns the section as last applied; after a failed load it is an empty object.
        return cachedSets.toString();
    }

    /** Applique un JSON brut de la section {@code sets} reçu du serveur. */
    public static void applyFromSync(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as an array, is treated as an empty section.
            applySets(parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject());
        } catch (Exception e) {
            CalnotiaRPGLevelingMod.LOGGER.error("[CalnotiaRPGLeveling] Ensembles reçus du serveur illisibles.", e);
            applySets(new JsonObject());
        }

        // Runs after both the success path and the failure path, once the new definitions are in
        // place.
        PlayerEquipmentSetBonusTracker.forgetClientSide();
    }

    private static void applySets(JsonObject sets) {
        Map<String, EquipmentSetDefinition> parsed = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : sets.entrySet()) {
            // Underscore keys such as "_comment" and non-object values are skipped.
            if (entry.getKey().startsWith("_") || !entry.getValue().isJsonObject()) {
                continue;
            }
            EquipmentSetDefinition definition = EquipmentSetDefinition.fromJson(entry.getKey(), entry.getValue().getAsJsonObject());
            if (definition != null) {
                // Keyed by the definition's own id; a later definition with the same id replaces
                // the earlier one in the map.
                parsed.put(definition.getId(), definition);
            }
        }
        cachedSets = sets;
        definitions = Collections.unmodifiableMap(parsed);
        setByItem = null; // le JSON a change : la table item->ensemble sera reconstruite
    }

    public static boolean isEmpty() {
        // Also true when every entry was rejected by fromJson.
        return definitions.isEmpty();
    }

    public static Map<String, EquipmentSetDefinition> getDefinitions() {
        return definitions;
    }

    public static EquipmentSetDefinition getDefinition(String setId) {
        return setId == null ? null : definitions.get(setId);
    }

    /** Ensemble contenant cet item, ou null s'il n'en fait partie d'aucun. */
    public static EquipmentSetDefinition getSetForItem(Item item) {
        // No table is built while there are no definitions.
        if (item == null || definitions.isEmpty()) {
            return null;
        }
        // The field is read once into a local so the null check and the lookup use the same table
        // even if applySets clears the field meanwhile.
        Map<Item, EquipmentSetDefinition> table = setByItem;
        if (table == null) {
            table = buildItemTable();
            setByItem = table;
        }
        return table.get(item);
    }

    private static Map<Item, EquipmentSetDefinition> buildItemTable() {
        // Un item liste dans plusieurs ensembles reste attache au premier rencontre.
        Map<Item, EquipmentSetDefinition> table = new HashMap<>();
        for (EquipmentSetDefinition definition : definitions.values()) {
            for (String pieceId : definition.getPieceIds()) {
                // Ids that yield no ResourceLocation, or that are not registered items, are
                // skipped, so a set that lists an item from an absent mod just has fewer mapped
                // pieces.
                ResourceLocation key = ResourceLocation.m_135820_(pieceId);
                if (key == null || !ForgeRegistries.ITEMS.containsKey(key)) {
                    continue;
                }
                Item item = ForgeRegistries.ITEMS.getValue(key);
                if (item == null) {
                    continue;
                }
                // putIfAbsent keeps the first set in definition order: if a:ring is listed in A
                // and then in B, it maps to A and the warning names A. A piece repeated within one
                // set returns that same set, so it logs no warning.
                EquipmentSetDefinition previous = table.putIfAbsent(item, definition);
                if (previous != null && previous != definition) {
                    CalnotiaRPGLevelingMod.LOGGER.warn("[CalnotiaRPGLeveling] {} est listé dans deux ensembles ({} et {}) : seul {} compte.", pieceId, previous.getId(), definition.getId(), previous.getId());
                }
            }
        }
        return table;
    }
}
