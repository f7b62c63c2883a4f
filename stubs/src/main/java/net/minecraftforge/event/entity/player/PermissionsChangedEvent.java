// Stand-in for Forge's PermissionsChangedEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PermissionsChangedEvent {
}
