// Stand-in for Minecraft's AbstractContainerMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    private final int containerId;
    protected final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** getType (host side: the client builds its own copy of the menu from it) */
    public MenuType<?> m_6772_() {
        return menuType;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return slots.get(index);
    }

    /** broadcastChanges: sends slot changes to the client; this host has nothing to send */
    public void m_38946_() {
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);
}
