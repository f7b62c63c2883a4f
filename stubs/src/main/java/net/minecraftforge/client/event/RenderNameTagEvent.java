// Stand-in for Forge's RenderNameTagEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderNameTagEvent {
}
