// Stand-in for Forge's TickEvent: only the members this mod calls.
package net.minecraftforge.event;

public class TickEvent {
    public static class ClientTickEvent {
    }
    public enum Phase {
        ;
    }
    public static class PlayerTickEvent {
    }
    public static class ServerTickEvent {
    }
}
