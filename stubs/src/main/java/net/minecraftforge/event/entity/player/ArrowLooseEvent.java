// Stand-in for Forge's ArrowLooseEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

/** A player releases a drawn bow; cancelling it shoots nothing. */
@Cancelable
public class ArrowLooseEvent extends PlayerEvent {
    private final ItemStack bow;
    private final boolean hasAmmo;

    public ArrowLooseEvent(Player player, ItemStack bow, boolean hasAmmo) {
        super(player);
        this.bow = bow;
        this.hasAmmo = hasAmmo;
    }

    public ItemStack getBow() {
        return bow;
    }

    public boolean hasAmmo() {
        return hasAmmo;
    }
}
