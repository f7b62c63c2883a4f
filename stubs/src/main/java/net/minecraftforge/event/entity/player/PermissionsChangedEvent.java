// Stand-in for Forge's PermissionsChangedEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;

/** A player's permission level changes; cancelling it keeps the old level. */
@Cancelable
public class PermissionsChangedEvent extends PlayerEvent {
    private final int newLevel;

    public PermissionsChangedEvent(ServerPlayer player, int newLevel) {
        super(player);
        this.newLevel = newLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
