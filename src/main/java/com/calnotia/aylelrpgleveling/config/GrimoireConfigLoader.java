package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Loader pour grimoire_config.json.
 *
 * Fournit le tab_order : liste (optionnelle) des ids d'onglets du Grimoire dans l'ordre
 * souhaite. Les ids vides ou en double sont ignores.
 */
public class GrimoireConfigLoader {

    private static final String FILE_NAME = "grimoire_config.json";
    private static final String KEY_TAB_ORDER = "tab_order";

    /**
     * Starts empty so load() can still parse it, giving no custom order, when the first read
     * fails.
     */
    private static JsonObject cachedRoot = new JsonObject();
    private static final List<String> customOrder = new ArrayList<>();

    /** Cree ou fusionne le fichier, puis charge tab_order. */
    public static void load() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE_NAME);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            Path filePath = JsonConfigManager.getConfigFilePath(FILE_NAME);
            if (!Files.exists(filePath) || modified) {
                JsonConfigManager.writeJson(FILE_NAME, existing);
            }
            cachedRoot = existing;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rebuilt on every load. After a failed read the previous cachedRoot is parsed again.
        customOrder.clear();
        if (cachedRoot.has(KEY_TAB_ORDER) && cachedRoot.get(KEY_TAB_ORDER).isJsonArray()) {
            JsonArray arr = cachedRoot.getAsJsonArray(KEY_TAB_ORDER);
            for (JsonElement el : arr) {
                // Objects, arrays and JSON nulls are skipped; numbers are kept in their string
                // form.
                if (el.isJsonPrimitive()) {
                    String id = el.getAsString().trim();
                    // First occurrence wins after trimming, e.g. ["a", " a ", "", "b"] gives [a,
                    // b].
                    if (!id.isEmpty() && !customOrder.contains(id)) {
                        customOrder.add(id);
                    }
                }
            }
        }
    }

    /** Defauts embarques : tab_order vide. */
    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.add(KEY_TAB_ORDER, new JsonArray());
        return root;
    }

    /**
     * Index de l'onglet dans tab_order.
     * Les onglets absents (ou un id null) retournent -1.
     */
    public static int getCustomOrderIndex(String tabId) {
        if (tabId == null) return -1;
        // The index counts only kept ids, so skipped blanks and duplicates do not shift it.
        return customOrder.indexOf(tabId);
    }

    /** Vrai si une liste d'ordre personnalisee a ete definie (non vide). */
    public static boolean hasCustomOrder() {
        return !customOrder.isEmpty();
    }
}
