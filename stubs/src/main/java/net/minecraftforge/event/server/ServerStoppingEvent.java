// Stand-in for Forge's ServerStoppingEvent: only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
