// Stand-in for Forge's AttachCapabilitiesEvent: only the members this mod calls.
package net.minecraftforge.event;

public class AttachCapabilitiesEvent<T> {
}
