// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerCombatKillPacket {
}
