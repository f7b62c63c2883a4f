// Stand-in for Forge's ModelEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class ModelEvent {
    public static class RegisterAdditional {
    }
}
