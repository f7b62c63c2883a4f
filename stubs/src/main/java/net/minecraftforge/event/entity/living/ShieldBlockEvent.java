// Stand-in for Forge's ShieldBlockEvent: only the members this mod calls.
package net.minecraftforge.event.entity.living;

public class ShieldBlockEvent {
}
