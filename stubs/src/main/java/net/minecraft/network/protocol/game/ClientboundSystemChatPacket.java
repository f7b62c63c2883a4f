// Stand-in for Minecraft's ClientboundSystemChatPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSystemChatPacket {
}
