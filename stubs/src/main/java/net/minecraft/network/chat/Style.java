// Stand-in for Minecraft's Style: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);

    final TextColor color;
    final Boolean bold;
    final Boolean italic;
    final ClickEvent clickEvent;
    final HoverEvent hoverEvent;
    final String insertion;

    Style(TextColor color, Boolean bold, Boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent,
          String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
    }

    /** getColor */
    public TextColor m_131135_() {
        return color;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting format) {
        return new Style(format == null ? null : TextColor.m_131270_(format), bold, italic, clickEvent, hoverEvent,
                insertion);
    }

    /** withBold */
    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, italic, clickEvent, hoverEvent, insertion);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent clickEvent) {
        return new Style(color, bold, italic, clickEvent, hoverEvent, insertion);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent hoverEvent) {
        return new Style(color, bold, italic, clickEvent, hoverEvent, insertion);
    }

    public Style withInsertion(String insertion) {
        return new Style(color, bold, italic, clickEvent, hoverEvent, insertion);
    }

    /** This style with one formatting applied: a colour replaces the colour, BOLD/ITALIC switch their flag on. */
    Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> new Style(color, true, italic, clickEvent, hoverEvent, insertion);
            case ITALIC -> new Style(color, bold, true, clickEvent, hoverEvent, insertion);
            default -> new Style(TextColor.m_131270_(format), bold, italic, clickEvent, hoverEvent, insertion);
        };
    }

    /** This style over a parent: what this style leaves unset comes from the parent. */
    Style applyTo(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, insertion != null ? insertion : parent.insertion);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style other && Objects.equals(color, other.color) && Objects.equals(bold, other.bold)
                && Objects.equals(italic, other.italic) && Objects.equals(clickEvent, other.clickEvent)
                && Objects.equals(hoverEvent, other.hoverEvent) && Objects.equals(insertion, other.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, clickEvent, hoverEvent, insertion);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + ", insertion=" + insertion + "}";
    }
}
