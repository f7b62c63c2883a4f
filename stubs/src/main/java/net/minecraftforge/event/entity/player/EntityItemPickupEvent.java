// Stand-in for Forge's EntityItemPickupEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class EntityItemPickupEvent {
}
