// Stand-in for Forge's ViewportEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class ViewportEvent {
    public static class RenderFog {
    }
}
