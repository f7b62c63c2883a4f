// Stand-in for Minecraft's ServerGamePacketListenerImpl (a ServerPlayer's connection field): only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    // connection
    public final Connection f_9742_;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.player = player;
        player.f_8906_ = this;
    }

    // send: the packet goes down the player's connection, to the client
    public void m_9829_(Packet<?> packet) {
        f_9742_.channel().writeAndFlush(packet);
    }
}
