// Stand-in for Minecraft's AbstractButton: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    // onPress
    public abstract void m_5691_();

    @Override
    protected void pressedAt(double mouseX, double mouseY) {
        m_5691_();
    }

    // renderWidget: the label centred on the button
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills a flat grey rectangle instead of drawing the game's button texture, and cuts the
        // label to the width rather than scrolling it as the game does.
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF6F6F6F);
        Font font = Minecraft.m_91087_().f_91062_;
        String label = font.m_92834_(m_6035_().getString(), f_93618_ - 4);
        graphics.m_280056_(font, label, m_252754_() + (f_93618_ - font.m_92895_(label)) / 2,
                m_252907_() + (f_93619_ - 8) / 2, m_142518_() ? 0xFFFFFF : 0xA0A0A0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
