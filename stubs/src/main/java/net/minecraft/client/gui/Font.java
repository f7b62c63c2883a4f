// Stand-in for Minecraft's Font: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text with a fixed width per character (formatting codes take no room) and a fixed
 * line height. Text drawn into the world (name plates, floating numbers) is kept in a list.
 */
public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    // lineHeight
    public final int f_92710_ = 9;

    private final List<WorldText> worldTexts = new ArrayList<>();

    public Font() {
    }

    /** A line of text drawn in the world: the string and where its origin landed. */
    public record WorldText(String text, float x, float y, float z, int color) {
    }

    /** A line of text made by this font (from splitting). */
    private record Line(String text) implements FormattedCharSequence {
        @Override
        public Component hostComponent() {
            return Component.m_237113_(text);
        }
    }

    /** The plain string of a character sequence. */
    public static String textOf(FormattedCharSequence sequence) {
        return sequence == null ? "" : sequence.hostComponent().getString();
    }

    // width (String)
    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += CHAR_WIDTH;
        }
        return width;
    }

    // width (Component)
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    // width (FormattedCharSequence)
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(textOf(text));
    }

    // plainSubstrByWidth: the longest start of the text that fits in maxWidth
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += CHAR_WIDTH;
            if (width > maxWidth) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    // split: wraps the text at spaces (and newlines) into lines no wider than maxWidth
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            wrap(paragraph, Math.max(CHAR_WIDTH, maxWidth), lines);
        }
        return lines;
    }

    private void wrap(String paragraph, int maxWidth, List<FormattedCharSequence> out) {
        String rest = paragraph;
        while (m_92895_(rest) > maxWidth) {
            String fits = m_92834_(rest, maxWidth);
            int cut = fits.lastIndexOf(' ');
            if (cut > 0) {
                out.add(new Line(rest.substring(0, cut)));
                rest = rest.substring(cut + 1);
            } else {
                if (fits.isEmpty()) {
                    fits = rest.substring(0, 1);
                }
                out.add(new Line(fits));
                rest = rest.substring(fits.length());
            }
        }
        out.add(new Line(rest));
    }

    // drawInBatch (String): returns the x after the text
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        keep(text, x, y, color, matrix);
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    // drawInBatch (Component): returns the x after the text
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return m_271703_(text.getString(), x, y, color, shadow, matrix, buffers, mode, backgroundColor, packedLight);
    }

    // drawInBatch8xOutline
    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                          Matrix4f matrix, MultiBufferSource buffers, int packedLight) {
        keep(textOf(text), x, y, color, matrix);
    }

    private void keep(String text, float x, float y, int color, Matrix4f matrix) {
        Vector4f at = matrix.transform(new Vector4f(x, y, 0.0F, 1.0F));
        synchronized (worldTexts) {
            worldTexts.add(new WorldText(text, at.x(), at.y(), at.z(), color));
        }
    }

    /** Host side: the text drawn into the world since the last call; the list is emptied. */
    public List<WorldText> takeWorldTexts() {
        synchronized (worldTexts) {
            List<WorldText> taken = new ArrayList<>(worldTexts);
            worldTexts.clear();
            return taken;
        }
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
