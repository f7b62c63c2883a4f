// Stand-in for Minecraft's I18n: only the members this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** The client's language: the translations that Language loaded. */
public class I18n {
    // exists
    public static boolean m_118936_(String key) {
        return Language.m_128107_().m_6722_(key);
    }

    // get: the translation of a key, formatted with the arguments; the key itself when unknown
    public static String m_118938_(String key, Object... args) {
        String pattern = Language.m_128107_().translate(key, null);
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
