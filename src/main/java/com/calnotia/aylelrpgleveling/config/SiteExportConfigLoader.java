/*
 * Holds the settings for sending class leaderboards to a remote site, read from a JSON config file
 * that startup creates or completes from defaults while keeping existing values. The parsed tree
 * sits in a volatile cache that every getter reads on each call, applying its own fallback and
 * range check. A change to the file therefore takes effect only after createOrMergeDefaultConfig
 * runs again. isReady requires the enabled flag plus a non-empty token and URL.
 */
package com.calnotia.aylelrpgleveling.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.Locale;

/**
 * Configuration for the class leaderboard export to the server's website.
 *
 * <p>Reads {@code site_export.json}. The file is created/merged with its
 * {@code _lisezmoi} instructions on startup, keeping the user's values.</p>
 */
public class SiteExportConfigLoader {

    private static final String FILE = "site_export.json";

    private static final String DEFAULT_URL = "https://leaderboard.example/api/serveur.php";
    private static final String DEFAULT_SERVER_NAME = "ExampleRealm";
    private static final int DEFAULT_INTERVAL = 15;
    private static final String DEFAULT_LANGUAGE = "fr_fr";

    /**
     * Seeded with defaults so the getters work before startup runs. The default token is empty, so
     * isReady stays false until a real token is loaded.
     */
    private static volatile JsonObject cachedRoot = buildDefaults();

    /** Called on mod startup to create/complete the file without overwriting user values. */
    public static void createOrMergeDefaultConfig() {
        try {
            JsonObject defaults = buildDefaults();
            JsonObject existing = JsonConfigManager.readJson(FILE);
            boolean modified = JsonConfigManager.mergeMissingFields(existing, defaults);
            // The file is written when it is absent or when the merge added fields. Otherwise the
            // user's file is left untouched.
            if (!Files.exists(JsonConfigManager.getConfigFilePath(FILE)) || modified) {
                JsonConfigManager.writeJson(FILE, existing);
            }
            cachedRoot = existing;
        } catch (Exception e) {
            e.printStackTrace();
            // After any failure the defaults are used, whose empty token keeps isReady false.
            cachedRoot = buildDefaults();
        }
    }

    private static JsonObject buildDefaults() {
        JsonObject root = new JsonObject();
        root.addProperty("_lisezmoi",
                "Envoi des classements de classes au site du serveur. token : le jeton "
                + "donné par le site (vide = aucun envoi). Gardez ce fichier quand vous "
                + "supprimez les configs à une mise à jour. interval_minutes : un envoi au "
                + "plus toutes les N minutes (5 à 1440), seulement si un classement a changé. "
                + "top_n : lignes par classement (0 = tous les joueurs). language : langue des "
                + "noms envoyés (fichier de langue du mod). write_local_copy : écrit le dernier "
                + "envoi dans config/aylelrpgleveling/site/export.json (sans le jeton). "
                + "Commande : /CalnotiaRPG site export.");
        root.addProperty("enabled", true);
        root.addProperty("url", DEFAULT_URL);
        root.addProperty("token", "");
        root.addProperty("server_name", DEFAULT_SERVER_NAME);
        root.addProperty("interval_minutes", DEFAULT_INTERVAL);
        root.addProperty("top_n", 0);
        root.addProperty("language", DEFAULT_LANGUAGE);
        root.addProperty("write_local_copy", true);
        return root;
    }

    /** Kill switch; see {@link #isReady()} for the full condition. */
    public static boolean isEnabled() {
        return readBoolean("enabled", true);
    }

    /** True when the feature may run now (enabled AND a token and a URL are configured). */
    public static boolean isReady() {
        // readString trims, so a token or URL made only of spaces counts as empty here.
        return isEnabled() && !getToken().isEmpty() && !getUrl().isEmpty();
    }

    public static String getUrl() {
        return readString("url", DEFAULT_URL);
    }

    public static String getToken() {
        return readString("token", "");
    }

    public static String getServerName() {
        String name = readString("server_name", DEFAULT_SERVER_NAME);
        // An empty or blank name gives the default name.
        return name.isEmpty() ? DEFAULT_SERVER_NAME : name;
    }

    public static int getIntervalMinutes() {
        // The value is clamped to 5..1440. For example, 2 becomes 5 and 2000 becomes 1440.
        return Math.max(5, Math.min(1440, readInt("interval_minutes", DEFAULT_INTERVAL)));
    }

    public static int getTopN() {
        // A negative value becomes 0.
        return Math.max(0, readInt("top_n", 0));
    }

    public static String getLanguage() {
        String lang = readString("language", DEFAULT_LANGUAGE).toLowerCase(Locale.ROOT);
        // The value is lower-cased before matching, so "FR_FR" is accepted as "fr_fr", while
        // "french" fails the pattern and gives the default.
        return lang.matches("[a-z]{2,3}_[a-z]{2,3}") ? lang : DEFAULT_LANGUAGE;
    }

    public static boolean isLocalCopyEnabled() {
        return readBoolean("write_local_copy", true);
    }

    private static String readString(String key, String fallback) {
        // Missing keys and non-primitive values give the fallback. Any primitive, including a
        // number, is read as its string form and trimmed.
        JsonElement e = cachedRoot.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return fallback;
        }
        return e.getAsString().trim();
    }

    private static int readInt(String key, int fallback) {
        try {
            JsonElement e = cachedRoot.get(key);
            // A string that is not a number makes getAsInt throw, and the fallback is returned.
            return e == null || !e.isJsonPrimitive() ? fallback : e.getAsInt();
        } catch (Exception ex) {
            return fallback;
        }
    }

    private static boolean readBoolean(String key, boolean fallback) {
        // Only a missing key or a non-primitive value uses the fallback. There is no try block
        // around getAsBoolean.
        JsonElement e = cachedRoot.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return fallback;
        }
        return e.getAsBoolean();
    }
}
