// Stand-in for Minecraft's ClientboundDisguisedChatPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundDisguisedChatPacket {
}
