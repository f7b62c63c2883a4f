// Stand-in for EconMC's EconMCMenuApi: only the members this mod calls.
package com.fishguy129.econmc.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class EconMCMenuApi {
    private EconMCMenuApi() {
    }

    /** Opens EconMC's market menu for the player (its screen belongs to the other mod, so nothing is drawn here). */
    public static void openShop(ServerPlayer player) {
        player.f_36096_ = new ShopMenu();
    }

    /** EconMC's market menu: no slots of this mod's concern. */
    private static final class ShopMenu extends AbstractContainerMenu {
        ShopMenu() {
            super(null, 1);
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
}
