// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundContainerSetSlotPacket {
}
