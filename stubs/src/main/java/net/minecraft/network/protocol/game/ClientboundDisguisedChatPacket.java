// Stand-in for Minecraft's ClientboundDisguisedChatPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisguisedChatPacket(Component message, ChatType.BoundNetwork chatType)
        implements Packet<ClientGamePacketListener> {
}
