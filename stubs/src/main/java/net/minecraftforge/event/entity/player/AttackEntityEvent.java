// Stand-in for Forge's AttackEntityEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent {
}
