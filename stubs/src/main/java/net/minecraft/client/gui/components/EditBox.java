// Stand-in for Minecraft's EditBox: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A one-line text field: its value (capped at a maximum length), hint and change listener. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // setMaxLength
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    // setHint
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    // setValue
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    // setResponder
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** The text in the box. */
    public String value() {
        return value;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    // renderWidget: the value, or the hint while empty
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF000000);
        int textX = m_252754_() + 4;
        int textY = m_252907_() + (f_93619_ - 8) / 2;
        if (!value.isEmpty()) {
            // Shows the start of the value cut to the box width with no cursor or selection, where
            // the game scrolls the text to keep its cursor in view.
            graphics.m_280056_(font, font.m_92834_(value, f_93618_ - 8), textX, textY, 0xE0E0E0, true);
        } else if (hint != null) {
            graphics.m_280056_(font, font.m_92834_(hint.getString(), f_93618_ - 8), textX, textY, 0x707070, true);
        }
    }

    /**
     * Adds no narration, unlike the game's box, which narrates its current value.
     */
    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
