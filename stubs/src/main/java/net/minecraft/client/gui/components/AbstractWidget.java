// Stand-in for Minecraft's AbstractWidget: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    // width
    protected int f_93618_;
    // height
    protected int f_93619_;
    // active
    public boolean f_93623_ = true;
    // visible
    public boolean f_93624_ = true;

    private final int x;
    private final int y;
    private Component message;
    private boolean hovered;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    // getX
    public int m_252754_() {
        return x;
    }

    // getY
    public int m_252907_() {
        return y;
    }

    public int width() {
        return f_93618_;
    }

    public int height() {
        return f_93619_;
    }

    // getMessage
    public Component m_6035_() {
        return message;
    }

    // setMessage
    public void m_93666_(Component message) {
        this.message = message;
    }

    // isActive
    public boolean m_142518_() {
        return f_93624_ && f_93623_;
    }

    // isHovered
    public boolean m_274382_() {
        return hovered;
    }

    // render: notes the hover, then draws the widget if visible
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) {
            return;
        }
        hovered = covers(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    // renderWidget
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    // updateWidgetNarration
    protected abstract void m_168797_(NarrationElementOutput output);

    // defaultButtonNarrationText: narration is not spoken here
    protected void m_168802_(NarrationElementOutput output) {
    }

    // mouseClicked: a left click inside an active widget
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_142518_() || button != 0 || !covers(mouseX, mouseY)) {
            return false;
        }
        pressedAt(mouseX, mouseY);
        return true;
    }

    /** What a click inside does; nothing unless the widget says otherwise. */
    protected void pressedAt(double mouseX, double mouseY) {
    }

    /** The point lies inside the widget. */
    public boolean covers(double mouseX, double mouseY) {
        return f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }
}
