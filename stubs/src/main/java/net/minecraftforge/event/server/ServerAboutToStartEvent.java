// Stand-in for Forge's ServerAboutToStartEvent: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}
