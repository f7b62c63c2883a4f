package com.calnotia.aylelrpgleveling.api;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Client-side drawer for the Notoriety gauge: a title, a level bar and the points line below it,
 * drawn from a plain {@link NpcNotorietySnapshot}.
 */
public final class NpcNotorietyGaugeRenderer {
    /** Total vertical space the gauge needs at the given {@code y}, start of the next row. */
    public static final int HEIGHT = 34;
    /**
     * The bar spans y+11 to y+23 and the points line starts at y+25, which leaves the rest of
     * HEIGHT for that line's text.
     */
    private static final int BAR_H = 12;

    private static final int C_TITLE = 0xFF4A2800;
    private static final int C_POINTS = 0xFF8B7050;
    private static final int C_FRAME = 0xFF6B3A0A;
    private static final int C_EMPTY = 0xFF3A2410;
    private static final int C_FILL_TOP = 0xFFF7D774;
    private static final int C_FILL_BOT = 0xFFC99634;
    private static final int C_SHINE = 0x66FFFFFF;
    private static final int C_TEXT_IN = 0xFFFFF4D6;

    private NpcNotorietyGaugeRenderer() {}

    /**
     * Draw the gauge at ({@code x}, {@code y}) within {@code width}, from a snapshot. A null
     * snapshot draws {@link NpcNotorietySnapshot#EMPTY}.
     */
    public static void render(GuiGraphics g, Font font, int x, int y, int width, NpcNotorietySnapshot snapshot) {
        // A null snapshot falls back to EMPTY, which draws level 0 and an empty bar.
        NpcNotorietySnapshot s = snapshot == null ? NpcNotorietySnapshot.EMPTY : snapshot;
        Component title = Component.m_237115_("gui.aylelrpgleveling.notoriety.title");
        g.m_280614_(font, title, x + (width - font.m_92852_(title)) / 2, y, C_TITLE, false);

        // The title row gets 11 pixels above the bar.
        int barY = y + 11;
        // The frame fills the whole bar rectangle, and the inset rectangle below overwrites all
        // but a 1-pixel border.
        g.m_280509_(x, barY, x + width, barY + BAR_H, C_FRAME);
        g.m_280509_(x + 1, barY + 1, x + width - 1, barY + BAR_H - 1, C_EMPTY);
        // Interior width inside the 1-pixel frame on each side.
        int inner = width - 2;
        // progress() is clamped to 0..1, so filled stays within 0..inner; width 100 at progress
        // 0.5 gives inner 98 and filled 49.
        int filled = Math.round(inner * s.progress());
        // Zero progress draws no fill and no shine.
        if (filled > 0) {
            g.m_280024_(x + 1, barY + 1, x + 1 + filled, barY + BAR_H - 1, C_FILL_TOP, C_FILL_BOT);
            // A 1-pixel highlight along the top row of the fill only.
            g.m_280509_(x + 1, barY + 1, x + 1 + filled, barY + 2, C_SHINE);
        }

        Component level = Component.m_237110_("gui.aylelrpgleveling.notoriety.level", s.level());
        // The level text sits inside the bar, with a shadow, so it reads over both the fill and
        // the empty part.
        g.m_280614_(font, level, x + (width - font.m_92852_(level)) / 2, barY + 2, C_TEXT_IN, true);

        // Point counts are digit-grouped with a narrow no-break space.
        Component points = Component.m_237110_("gui.aylelrpgleveling.notoriety.points",
                groupDigits(s.pointsIntoLevel()), groupDigits(s.pointsForNextLevel()));
        // The points line starts 2 pixels below the bar.
        g.m_280614_(font, points, x + (width - font.m_92852_(points)) / 2, barY + BAR_H + 2, C_POINTS, false);
    }

    /** Group digits in thousands with a narrow no-break space. */
    private static String groupDigits(long value) {
        String raw = Long.toString(value);
        StringBuilder sb = new StringBuilder(raw.length() + raw.length() / 3);
        // lead is the number of digits before the first separator; "1234567" has lead 1 and gives
        // "1 234 567", and "123456" has lead 0 and gives "123 456".
        int lead = raw.length() % 3;
        for (int i = 0; i < raw.length(); i++) {
            // The i > 0 test stops a separator before the first digit when the length is a
            // multiple of 3.
            if (i > 0 && (i - lead) % 3 == 0) sb.append('\u202f');
            sb.append(raw.charAt(i));
        }
        return sb.toString();
    }
}
