// Stand-in for Minecraft's Screen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A screen: its title, size, widgets, and the mouse and key input routed to them. */
public class Screen {
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_LEFT_SHIFT = 340;
    private static final int KEY_RIGHT_SHIFT = 344;

    // title
    protected final Component f_96539_;
    // minecraft
    protected Minecraft f_96541_;
    // width
    public int f_96543_;
    // height
    public int f_96544_;
    // font
    protected Font f_96547_;

    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Host side (what setScreen and a resize do): sizes the screen and initialises it afresh. */
    public void open(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    /** The screen's title. */
    public Component title() {
        return f_96539_;
    }

    // init
    protected void m_7856_() {
    }

    // render: the widgets
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(children)) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    // renderBackground
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    // addRenderableWidget
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    /** Adds a widget from outside the screen (what Forge's ScreenEvent.Init does). */
    public void attachWidget(AbstractWidget widget) {
        children.add(widget);
    }

    // clearWidgets
    protected void m_169413_() {
        children.clear();
    }

    // children
    public List<AbstractWidget> m_6702_() {
        return Collections.unmodifiableList(children);
    }

    // onClose
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    // isPauseScreen
    public boolean m_7043_() {
        return true;
    }

    // mouseClicked: the first widget under the mouse that takes the click
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    // mouseDragged
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    // mouseReleased
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    // mouseScrolled
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    // keyPressed: Escape closes the screen
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return false;
    }

    // hasShiftDown
    public static boolean m_96638_() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return false;
        }
        long window = mc.m_91268_().m_85439_();
        return InputConstants.m_84830_(window, KEY_LEFT_SHIFT) || InputConstants.m_84830_(window, KEY_RIGHT_SHIFT);
    }
}
