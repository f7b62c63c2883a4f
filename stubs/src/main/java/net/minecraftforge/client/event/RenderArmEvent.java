// Stand-in for Forge's RenderArmEvent: only the members this mod calls.
package net.minecraftforge.client.event;

public class RenderArmEvent {
}
