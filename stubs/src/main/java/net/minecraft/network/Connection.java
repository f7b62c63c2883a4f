// Stand-in for Minecraft's Connection: only the members this mod calls (a player's network link, here in process).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

/**
 * A player's link to the game's client. Its Netty channel lives in process (an EmbeddedChannel): packets
 * written to it go through its pipeline, where the vanilla packet handler sits under the name
 * "packet_handler", and end in the channel's outbound queue, where the host reads them.
 */
public class Connection {
    private final EmbeddedChannel channel = new EmbeddedChannel();

    public Connection() {
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
    }

    public Channel channel() {
        return channel;
    }
}
