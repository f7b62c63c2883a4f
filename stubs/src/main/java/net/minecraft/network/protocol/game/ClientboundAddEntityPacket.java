// Stand-in for Minecraft's ClientboundAddEntityPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
