// Stand-in for Forge's RenderPlayerEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderPlayerEvent {
    public static class Pre {
    }
}
