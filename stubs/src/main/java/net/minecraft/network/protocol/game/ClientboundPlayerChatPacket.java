// Stand-in for Minecraft's ClientboundPlayerChatPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * A signed player chat message. The signature, the signed body and the filter mask are passed through
 * untouched by the mod, so they are held as opaque values here.
 */
public record ClientboundPlayerChatPacket(UUID sender, int index, Object signature, Object body,
                                          Component unsignedContent, Object filterMask,
                                          ChatType.BoundNetwork chatType) implements Packet<ClientGamePacketListener> {
}
