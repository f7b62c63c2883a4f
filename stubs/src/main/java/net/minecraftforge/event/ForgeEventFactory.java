// Stand-in for Forge's ForgeEventFactory: only the members this mod calls.
package net.minecraftforge.event;

public class ForgeEventFactory {
}
