// Stand-in for Minecraft's Language: only the members this mod calls.
package net.minecraft.locale;

import java.util.Map;

/**
 * The loaded translations. This project ships no language file and no vanilla assets are present,
 * so the table is empty: no key has a translation, and text falls back to its key.
 */
public class Language {
    private static final Language INSTANCE = new Language(Map.of());

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    /** getInstance */
    public static Language m_128107_() {
        return INSTANCE;
    }

    /** has: whether the key has a translation */
    public boolean m_6722_(String key) {
        return translations.containsKey(key);
    }
}
