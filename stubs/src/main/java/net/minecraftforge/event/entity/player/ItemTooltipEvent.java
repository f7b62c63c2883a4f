// Stand-in for Forge's ItemTooltipEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent {
}
