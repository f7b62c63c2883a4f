package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.economy.PlayerItemSourceRegistry;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The client asks for a fresh snapshot of the named filter.
 * The filter is looked up on the server with {@link PlayerItemSourceRegistry#getFilter};
 * unknown filter ids are ignored.
 */
public class PacketClientToServerRequestItemSourceSnapshot {

    /**
     * Maximum length of {@link #filterId} on the wire.
     */
    private static final int MAX_ID_LENGTH = 128;

    private final String filterId;

    public PacketClientToServerRequestItemSourceSnapshot(String filterId) {
        // A null id becomes "" so encode can write it. handle then treats "" like any other filter
        // id.
        this.filterId = filterId == null ? "" : filterId;
    }

    /**
     * Encode the message in the packet buffer.
     */
    public static void encode(PacketClientToServerRequestItemSourceSnapshot packet, FriendlyByteBuf buf) {
        // decode must use the same 128-character bound.
        buf.m_130072_(packet.filterId, MAX_ID_LENGTH);
    }

    /**
     * Convert the packet buffer to an instance of the PacketClientToServerRequestItemSourceSnapshot class
     */
    public static PacketClientToServerRequestItemSourceSnapshot decode(FriendlyByteBuf buf) {
        return new PacketClientToServerRequestItemSourceSnapshot(buf.m_130136_(MAX_ID_LENGTH));
    }

    /**
     * Sends a {@code PacketServerToClientSyncItemSourceSnapshot} with a fresh snapshot of
     * the requested filter to the requesting player's client.
     */
    public static void handle(PacketClientToServerRequestItemSourceSnapshot packet, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread. The packet is marked handled even when no snapshot is sent.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                sendSnapshot(player, packet.filterId);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Snapshots the player's matching stacks via {@link PlayerItemSourceRegistry#collectSnapshot}
     * and sends the result. Unknown filters are ignored.
     */
    public static void sendSnapshot(ServerPlayer player, String filterId) {
        Predicate<ItemStack> filter = PlayerItemSourceRegistry.getFilter(filterId);
        // An unknown filter id sends no reply at all, so the client keeps whatever snapshot it
        // had.
        if (filter == null) {
            return;
        }
        // The reply echoes the filter id so the client can match the snapshot to its request.
        CalnotiaRPGNetworkChannel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketServerToClientSyncItemSourceSnapshot(filterId,
                        PlayerItemSourceRegistry.collectSnapshot(player, filter)));
    }
}
