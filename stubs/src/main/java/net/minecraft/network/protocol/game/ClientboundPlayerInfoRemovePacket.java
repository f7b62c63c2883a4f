// Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoRemovePacket {
}
