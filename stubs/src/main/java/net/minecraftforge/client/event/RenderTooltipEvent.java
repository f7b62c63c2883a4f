// Stand-in for Forge's RenderTooltipEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderTooltipEvent {
    public static class Color {
    }
}
