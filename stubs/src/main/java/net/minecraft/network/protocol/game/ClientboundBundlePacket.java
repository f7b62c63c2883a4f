// Stand-in for Minecraft's ClientboundBundlePacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBundlePacket {
}
