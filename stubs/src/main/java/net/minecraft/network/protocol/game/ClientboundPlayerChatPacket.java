// Stand-in for Minecraft's ClientboundPlayerChatPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerChatPacket {
}
