// Stand-in for Minecraft's Packet: only the members this mod calls.
package net.minecraft.network.protocol;

/** A packet for a listener of type T; the stand-in packets just hold their data. */
public interface Packet<T> {
}
