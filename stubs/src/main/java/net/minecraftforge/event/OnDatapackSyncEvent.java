// Stand-in for Forge's OnDatapackSyncEvent: only the members this mod calls.
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}
