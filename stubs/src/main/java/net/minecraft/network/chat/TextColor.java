// Stand-in for Minecraft's TextColor: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final ChatFormatting format;

    private TextColor(ChatFormatting format) {
        this.format = format;
    }

    /** fromLegacyFormat: the colour of a colour formatting, null for BOLD/ITALIC */
    public static TextColor m_131270_(ChatFormatting format) {
        return format == ChatFormatting.BOLD || format == ChatFormatting.ITALIC ? null : new TextColor(format);
    }

    /** The named formatting this colour comes from. */
    ChatFormatting format() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && other.format == format;
    }

    @Override
    public int hashCode() {
        return format.hashCode();
    }

    @Override
    public String toString() {
        return format.name().toLowerCase(java.util.Locale.ROOT);
    }
}
