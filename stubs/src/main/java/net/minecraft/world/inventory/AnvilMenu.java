// Stand-in for Minecraft's AnvilMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    /** An anvil: left input, right input and result slots. */
    public AnvilMenu(int containerId) {
        super(null, containerId);
        for (int i = 0; i < 3; i++) slots.add(new Slot());
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
