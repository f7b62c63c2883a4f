// Stand-in for Minecraft's AbstractContainerScreen: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen over a menu: a centred panel of imageWidth x imageHeight at leftPos, topPos. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    // imageWidth
    protected int f_97726_ = 176;
    // imageHeight
    protected int f_97727_ = 166;
    // inventoryLabelY
    protected int f_97731_;
    // menu
    protected final T f_97732_;
    // leftPos
    protected int f_97735_;
    // topPos
    protected int f_97736_;

    private final Inventory playerInventory;
    private final Component playerInventoryTitle;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.playerInventory = playerInventory;
        this.playerInventoryTitle = Component.m_237115_("container.inventory");
        this.f_97731_ = this.f_97727_ - 94;
    }

    // init: centres the panel
    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    // render: background, widgets, then the title and inventory labels
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        graphics.m_280614_(f_96547_, f_96539_, 8, 6, 0x404040, false);
        graphics.m_280614_(f_96547_, playerInventoryTitle, 8, f_97731_, 0x404040, false);
        graphics.m_280168_().m_85849_();
    }

    // renderBg
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    // renderTooltip: the tooltip of a hovered slot; no slot is hovered on this host
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
