// Stand-in for Forge's RegisterColorHandlersEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent {
    public static class Item {
    }
}
