// Stand-in for Minecraft's ClientboundAddPlayerPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundAddPlayerPacket {
}
