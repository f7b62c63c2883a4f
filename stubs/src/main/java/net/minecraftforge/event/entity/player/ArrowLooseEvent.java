// Stand-in for Forge's ArrowLooseEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class ArrowLooseEvent {
}
