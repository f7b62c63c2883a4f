/*
 * Parses one equipment set from JSON into an immutable definition: its namespaced piece ids, its
 * display name key, and its bonus tiers sorted by required piece count. fromJson is the only way
 * to build an instance; it returns null when the id or JSON is missing or no valid piece survives.
 * Each tier's effects are parsed by EquipmentSetEffect.fromJson, and invalid entries are skipped
 * rather than failing the whole set.
 */
package com.calnotia.aylelrpgleveling.stats;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class EquipmentSetDefinition {

    /**
     * One bonus step. It applies once requiredPieces pieces of the set are worn, and it carries
     * its own name key and read-only effect list.
     */
    public record Tier(int requiredPieces, String nameKey, List<EquipmentSetEffect> effects) {}

    private final String id;
    private final String nameKey;
    private final List<String> pieceIds;
    private final List<Tier> tiers;

    private EquipmentSetDefinition(String id, String nameKey, List<String> pieceIds, List<Tier> tiers) {
        this.id = id;
        this.nameKey = nameKey;
        this.pieceIds = pieceIds;
        this.tiers = tiers;
    }

    public static EquipmentSetDefinition fromJson(String id, JsonObject json) {
        if (id == null || json == null) {
            return null;
        }

        List<String> pieces = new ArrayList<>();
        if (json.has("pieces") && json.get("pieces").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("pieces")) {
                try {
                    String pieceId = element.getAsString();
                    // A piece id must contain ':' after at least one character, so "mod:helm" is
                    // kept while "helm" and ":helm" are dropped. Repeated ids are kept once, and
                    // non-string elements fall into the ignored catch.
                    if (pieceId.indexOf(':') > 0 && !pieces.contains(pieceId)) {
                        pieces.add(pieceId);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // A set with no usable pieces can never be completed, so the whole definition is rejected.
        if (pieces.isEmpty()) {
            return null;
        }

        List<Tier> tiers = new ArrayList<>();
        if (json.has("tiers") && json.get("tiers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("tiers").entrySet()) {
                int required;
                try {
                    // Tier keys are piece counts written as strings; " 2 " trims to 2, while "two"
                    // is skipped.
                    required = Integer.parseInt(entry.getKey().trim());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                // Zero or negative counts and non-object tier bodies are skipped.
                if (required <= 0 || !entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject tierJson = entry.getValue().getAsJsonObject();

                List<EquipmentSetEffect> effects = new ArrayList<>();
                if (tierJson.has("effects") && tierJson.get("effects").isJsonArray()) {
                    for (JsonElement effectJson : tierJson.getAsJsonArray("effects")) {
                        if (!effectJson.isJsonObject()) {
                            continue;
                        }
                        EquipmentSetEffect effect = EquipmentSetEffect.fromJson(effectJson.getAsJsonObject());
                        if (effect != null) {
                            effects.add(effect);
                        }
                    }
                }

                // A tier without "name_key" gets an empty name key.
                String tierNameKey = tierJson.has("name_key") ? tierJson.get("name_key").getAsString() : "";
                tiers.add(new Tier(required, tierNameKey, Collections.unmodifiableList(effects)));
            }
        }
        // Sorting by requiredPieces means that for tiers keyed "4" and "2", the 2-piece tier comes
        // first whatever the JSON order was.
        tiers.sort(Comparator.comparingInt(Tier::requiredPieces));

        // Without a "name_key", the set's id is used as its name key.
        String nameKey = json.has("name_key") ? json.get("name_key").getAsString() : id;
        return new EquipmentSetDefinition(
                id,
                nameKey,
                Collections.unmodifiableList(pieces),
                Collections.unmodifiableList(tiers)
        );
    }

    public String getId() {
        return id;
    }

    public String getNameKey() {
        return nameKey;
    }

    public List<String> getPieceIds() {
        return pieceIds;
    }

    public int getPieceCount() {
        return pieceIds.size();
    }

    public List<Tier> getTiers() {
        return tiers;
    }
}
