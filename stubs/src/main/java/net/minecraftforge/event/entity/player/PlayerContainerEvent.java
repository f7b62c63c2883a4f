// Stand-in for Forge's PlayerContainerEvent: only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent {
    public static class Close {
    }
}
