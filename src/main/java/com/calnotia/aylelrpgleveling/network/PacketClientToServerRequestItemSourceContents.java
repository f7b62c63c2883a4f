package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.IPlayerItemSource;
import com.calnotia.aylelrpgleveling.economy.PlayerItemSourceRegistry;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The client asks for the current contents of one item source by id. The source list is
 * re-derived from the player through {@link PlayerItemSourceRegistry#getSources}; an unknown id
 * falls back to the first source.
 */
public class PacketClientToServerRequestItemSourceContents {

    /**
     * Maximum length of {@link #sourceId} on the wire.
     */
    private static final int MAX_ID_LENGTH = 128;

    private final String sourceId;

    public PacketClientToServerRequestItemSourceContents(String sourceId) {
        // A null id becomes "" so encode can write it. An id with no match falls back to the first
        // source.
        this.sourceId = sourceId == null ? "" : sourceId;
    }

    /**
     * Encode the message in the packet buffer.
     */
    public static void encode(PacketClientToServerRequestItemSourceContents packet, FriendlyByteBuf buf) {
        // decode must use the same 128-character bound.
        buf.m_130072_(packet.sourceId, MAX_ID_LENGTH);
    }

    /**
     * Convert the packet buffer to an instance of the PacketClientToServerRequestItemSourceContents class
     */
    public static PacketClientToServerRequestItemSourceContents decode(FriendlyByteBuf buf) {
        return new PacketClientToServerRequestItemSourceContents(buf.m_130136_(MAX_ID_LENGTH));
    }

    /**
     * Answers the request with the contents of the requested source.
     */
    public static void handle(PacketClientToServerRequestItemSourceContents packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                sendContents(player, packet.sourceId);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Sends a {@code PacketServerToClientSyncItemSourceContents} carrying the named source
     * (else the first source) plus the player's sources.
     */
    public static void sendContents(ServerPlayer player, String wantedSourceId) {
        List<IPlayerItemSource> sources = PlayerItemSourceRegistry.getSources(player);
        IPlayerItemSource selected = sources.get(0);
        // The first source with an exactly equal id wins. An unknown id keeps the first source.
        for (IPlayerItemSource source : sources) {
            if (source.getId().equals(wantedSourceId)) {
                selected = source;
                break;
            }
        }
        // The whole source list goes with the selected source, so the client can show every source
        // and the chosen one together.
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                PacketServerToClientSyncItemSourceContents.of(sources, selected));
    }
}
