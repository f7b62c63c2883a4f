// Stand-in for Minecraft's ClientboundSetEquipmentPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetEquipmentPacket {
}
