/*
 * The handler runs on the server thread and reads the saved TopCustomersData for the sender's
 * server. It slices the ranking by view, page and the configured page size, and returns that
 * single page only to the player who asked.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.config.MerchantConfigLoader;
import com.calnotia.aylelrpgleveling.data.TopCustomersData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server packet.
 * Carries a view type and a page number.  The server slices the
 * corresponding ranking and replies with {@link PacketServerToClientSyncTopCustomers}.
 *
 * <p>The page size is read from {@link MerchantConfigLoader#getRankingPageSize()}.
 */
public class PacketClientToServerRequestTopCustomers {

    /**
     * Selects which ranking to slice. It is passed to TopCustomersData.getPage without any check
     * here.
     */
    private final int view;
    /** Page index requested by the client. */
    private final int page;

    public PacketClientToServerRequestTopCustomers(int view, int page) {
        this.view = view;
        this.page = page;
    }

    public static void encode(PacketClientToServerRequestTopCustomers msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.view);
        buf.writeInt(msg.page);
    }

    public static PacketClientToServerRequestTopCustomers decode(FriendlyByteBuf buf) {
        // The read order must match encode, with view first and page second, or the two values
        // swap.
        int view = buf.readInt(); 
        int page = buf.readInt();
        return new PacketClientToServerRequestTopCustomers(view, page);
    }

    public static void handle(PacketClientToServerRequestTopCustomers msg,
                              Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            MinecraftServer server = player.m_20194_();
            // A sender with no server gets no reply at all.
            if (server == null) return;

            TopCustomersData data     = TopCustomersData.get(server);
            // The page size is read again on every request, so a config change applies to the next
            // request.
            int pageSize              = MerchantConfigLoader.getRankingPageSize();
            TopCustomersData.RegistryPage registryPage =
                    data.getPage(server, msg.view, msg.page, pageSize);

            // The page is sent on the requesting player's own connection, so other players never
            // receive it.
            CalnotiaRPGNetworkChannel.CHANNEL.sendTo(
                    new PacketServerToClientSyncTopCustomers(registryPage),
                    player.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT);
        });
        ctx.get().setPacketHandled(true);
    }
}
