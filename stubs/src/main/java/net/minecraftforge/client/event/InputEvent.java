// Stand-in for Forge's InputEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class Key {
    }
}
