// Stand-in for Forge's CustomizeGuiOverlayEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class CustomizeGuiOverlayEvent {
    public static class BossEventProgress {
    }
}
