// Stand-in for Minecraft's I18n: only the members this mod calls.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The client's language: the en_us entries of the mod's lang file on the classpath (if any). */
public class I18n {
    private static final String LANG_FILE = "assets/aylelrpgleveling/lang/en_us.json";
    private static volatile Map<String, String> entries;

    private static Map<String, String> entries() {
        Map<String, String> loaded = entries;
        if (loaded == null) {
            synchronized (I18n.class) {
                if (entries == null) {
                    entries = load();
                }
                loaded = entries;
            }
        }
        return loaded;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        try {
            ClassLoader loader = I18n.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources(LANG_FILE);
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

    // exists
    public static boolean m_118936_(String key) {
        return entries().containsKey(key);
    }

    // get: the translation of a key, formatted with the arguments; the key itself when unknown
    public static String m_118938_(String key, Object... args) {
        String pattern = entries().get(key);
        if (pattern == null) {
            return key;
        }
        try {
            return String.format(pattern, args);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }
}
