package com.calnotia.aylelrpgleveling.api;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lightweight button widget for pages rendered on the same screen as the grimoire.
 * Uses UI theme colors and a corner-accent design consistent with the grimoire palette.
 *
 * <p>Add instances through the collector passed to
 * {@link IGrimoirePage#collectWidgets}.</p>
 *
 * <pre>{@code
 * col.add(new GrimoireButton(x, y, w, h, Component.literal("Click"),
 *     btn -> doSomething()));
 * }</pre>
 */
@OnlyIn(Dist.CLIENT)
public class GrimoireButton extends AbstractButton {

    /**
     * All colours are ARGB with full alpha, as the fill calls expect.
     */
    private static final int C_BTN_BG         = 0xFFD4B87A;   // parchment window fill
    private static final int C_BTN_HOVER      = 0xFFE8CC8A;   // brightened on hover
    private static final int C_BTN_DISABLED   = 0xFFAA9870;   // muted when inactive
    private static final int C_BTN_BORDER     = 0xFF8B6914;   // structural divider colour
    private static final int C_BTN_CORNER     = 0xFFC8A050;   // gold-dark corner L accent
    private static final int C_BTN_TEXT        = 0xFF3A1A00;   // --text
    private static final int C_BTN_TEXT_DIS   = 0xFF8B7050;   // --text-dim

    private final OnPress onPress;

    public GrimoireButton(int x, int y, int w, int h, Component label, OnPress onPress) {
        super(x, y, w, h, label);
        this.onPress = onPress;
    }

    @Override
    public void m_5691_() {
        onPress.onPress(this);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x  = m_252754_();
        int y  = m_252907_();
        int w  = f_93618_;
        int h  = f_93619_;

        // Background fill
        int bg = !m_142518_() ? C_BTN_DISABLED : m_274382_() ? C_BTN_HOVER : C_BTN_BG;
        // The background check puts the disabled colour first, so a disabled button never shows
        // the hover fill.
        int tc = m_142518_() ? C_BTN_TEXT : C_BTN_TEXT_DIS;
        // Border is lighter when the button is inactive
        int bc = m_142518_() ? C_BTN_BORDER : 0xFF9A8060;

        // The fill goes first so the border and corner accents draw over it.
        graphics.m_280509_(x, y, x + w, y + h, bg);

        // Outer border lines
        graphics.m_280509_(x, y,         x + w, y + 1,     bc);
        // Each border line is 1 px thick. Top and bottom span the full width, and the sides span
        // the full height, overlapping at the corners.
        graphics.m_280509_(x, y + h - 1, x + w, y + h,     bc);
        graphics.m_280509_(x, y,         x + 1, y + h,     bc);
        graphics.m_280509_(x + w - 1, y, x + w, y + h,     bc);

        // Corner L accents (only for taller buttons)
        if (h > 14 && m_142518_()) {
            // Accents are also skipped whenever the button is inactive, not only when it is short.
            drawBtnCorner(graphics, x, y, w, h);
        }

        // Label
        String label = Minecraft.m_91087_().f_91062_.m_92834_(m_6035_().getString(), w - 4);
        // The label is clipped to w - 4 first, so centring leaves at least 2 px each side. (h - 8)
        // / 2 centres an 8 px band: for h = 20 the text starts at y + 6.
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, label,
                x + (w - Minecraft.m_91087_().f_91062_.m_92895_(label)) / 2,
                y + (h - 8) / 2, tc, false);
    }

    /**
     * Each corner gets two 1 px arms of length s, inset 2 px from the edge. With h = 20 the
     * bottom-left vertical arm spans y + 14 to y + 18.
     */
    private static void drawBtnCorner(GuiGraphics g, int x, int y, int w, int h) {
        int s = 4, c = C_BTN_CORNER;
        // TL
        g.m_280509_(x + 2,         y + 2,     x + 2 + s, y + 3,     c);
        g.m_280509_(x + 2,         y + 2,     x + 3,     y + 2 + s, c);
        // TR
        g.m_280509_(x + w - 2 - s, y + 2,     x + w - 2, y + 3,     c);
        g.m_280509_(x + w - 3,     y + 2,     x + w - 2, y + 2 + s, c);
        // BL
        g.m_280509_(x + 2,         y + h - 3, x + 2 + s, y + h - 2, c);
        g.m_280509_(x + 2,         y + h - 2 - s, x + 3, y + h - 2,   c);
        // BR
        g.m_280509_(x + w - 2 - s, y + h - 3, x + w - 2, y + h - 2, c);
        g.m_280509_(x + w - 3,     y + h - 2 - s, x + w - 2, y + h - 2, c);
    }

    @Override
    protected void m_168797_(NarrationElementOutput out) {
        m_168802_(out);
    }

    /**
     * The handler receives the pressed button itself, so one handler can serve several buttons.
     */
    @FunctionalInterface
    public interface OnPress {
        void onPress(GrimoireButton button);
    }
}
