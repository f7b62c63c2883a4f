// Stand-in for Forge's PlayerXpEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerXpEvent {
    public static class PickupXp {
    }
}
