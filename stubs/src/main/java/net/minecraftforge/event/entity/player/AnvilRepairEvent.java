// Stand-in for Forge's AnvilRepairEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class AnvilRepairEvent {
}
