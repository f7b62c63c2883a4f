// Stand-in for Minecraft's Language: only the members this mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The loaded translations: the en_us entries of the mod's lang file on the classpath (if any), as the
 * integrated client's language holds them. A key without a translation falls back.
 */
public class Language {
    private static final String LANG_FILE = "assets/aylelrpgleveling/lang/en_us.json";
    private static final Language INSTANCE = new Language(load());

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        try {
            Enumeration<URL> urls = Language.class.getClassLoader().getResources(LANG_FILE);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                        map.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // no readable lang file: every key stays untranslated
        }
        return Collections.unmodifiableMap(map);
    }

    /** getInstance */
    public static Language m_128107_() {
        return INSTANCE;
    }

    /** has: whether the key has a translation */
    public boolean m_6722_(String key) {
        return translations.containsKey(key);
    }

    /** Host side: the translation of a key, or the fallback when it has none. */
    public String translate(String key, String fallback) {
        return translations.getOrDefault(key, fallback);
    }
}
