// Stand-in for Minecraft's MutableComponent: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final ComponentContents contents;
    final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    /** setStyle */
    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append(String) */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** withStyle(UnaryOperator) */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return m_6270_(change.apply(style));
    }

    /** withStyle(Style): the given style over the current one */
    public MutableComponent m_130948_(Style over) {
        return m_6270_(over.applyTo(style));
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        Style result = style;
        for (ChatFormatting format : formats) result = result.applyFormat(format);
        return m_6270_(result);
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        return m_6270_(style.applyFormat(format));
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(contents);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public FormattedCharSequence m_7532_() {
        return () -> this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (contents instanceof LiteralContents literal) {
            out.append(literal.text());
        } else if (contents instanceof TranslatableContents translatable) {
            appendTranslation(out, translatable);
        }
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /**
     * The template is the key's translation in the loaded language, else the fallback text, else the
     * key; %s and %1$s are filled from the arguments.
     */
    private static void appendTranslation(StringBuilder out, TranslatableContents translatable) {
        String template = net.minecraft.locale.Language.m_128107_().translate(translatable.m_237508_(),
                translatable.fallback() != null ? translatable.fallback() : translatable.m_237508_());
        Object[] args = translatable.m_237523_();
        Matcher m = FORMAT.matcher(template);
        int last = 0;
        int next = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            last = m.end();
            if ("%".equals(m.group(2))) {
                out.append('%');
                continue;
            }
            // Any letter after % takes an argument here, while Minecraft accepts only %s and %%,
            // and for another letter shows the template unfilled.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An index outside the arguments is skipped silently here, while Minecraft then shows
            // the template unfilled.
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            }
        }
        out.append(template.substring(last));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && contents.equals(other.contents) && style.equals(other.style)
                && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(contents, style, siblings);
    }

    @Override
    public String toString() {
        return "Component{" + contents + (style == Style.f_131099_ ? "" : ", " + style)
                + (siblings.isEmpty() ? "" : ", siblings=" + siblings) + "}";
    }
}
