// Stand-in for Forge's CommandEvent: only the members this mod calls.
package net.minecraftforge.event;

public class CommandEvent {
}
