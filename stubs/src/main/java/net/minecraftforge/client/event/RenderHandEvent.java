// Stand-in for Forge's RenderHandEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderHandEvent {
}
