// Stand-in for Minecraft's I18n: only the members this mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** The client's language: the translations that Language loaded. */
public class I18n {
    // exists
    public static boolean m_118936_(String key) {
        return Language.m_128107_().m_6722_(key);
    }
}
