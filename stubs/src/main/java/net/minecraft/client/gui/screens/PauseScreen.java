// Stand-in for Minecraft's PauseScreen: only the members this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    /** With showPauseMenu false (F3 + Esc) the game pauses without any buttons. */
    public PauseScreen(boolean showPauseMenu) {
        super(Component.m_237115_(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void m_7856_() {
        if (showPauseMenu) {
            m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), button -> m_7379_())
                    .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 8, 204, 20).m_253136_());
        }
    }
}
