/*
 * Answers a client's request for a class kill ranking page: the packet carries a metric byte, a
 * view key (at most 64 characters on the wire) and a page number. On the server thread, the
 * handler builds the view list from every registered class card id, with "all_classes" first. It
 * replaces any unknown view key with "all_classes". It then reads either the combined all-classes
 * page or one class's paged ranking from ClassKillRankingData. The result goes back to the sender
 * only, in a PacketServerToClientSyncClassKillRanking.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.api.card.IClassCard;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.data.ClassKillRankingData;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Requests the class kills ranking for a given view.
 */
public class PacketClientToServerRequestClassKillRanking {

    private final byte metric;
    private final String viewKey;
    private final int page;

    public PacketClientToServerRequestClassKillRanking(byte metric, String viewKey, int page) {
        this.metric = metric;
        // A null key is stored as a string so encode always has a value to write.
        this.viewKey = viewKey == null ? "" : viewKey;
        this.page = page;
    }

    public static void encode(PacketClientToServerRequestClassKillRanking packet, FriendlyByteBuf buf) {
        buf.writeByte(packet.metric);
        // Field order and the 64-character bound must match decode exactly.
        buf.m_130072_(packet.viewKey, 64);
        buf.writeInt(packet.page);
    }

    public static PacketClientToServerRequestClassKillRanking decode(FriendlyByteBuf buf) {
        byte metric = buf.readByte();
        String viewKey = buf.m_130136_(64);
        int page = buf.readInt();
        return new PacketClientToServerRequestClassKillRanking(metric, viewKey, page);
    }

    /**
     * Queries the class kill ranking data for the requested metric and view and sends the result
     * back in a sync packet.
     */
    public static void handle(PacketClientToServerRequestClassKillRanking packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }

            // Converts the wire byte once; the reply sends metric.getId() back rather than the raw
            // byte.
            ClassKillRankingData.Metric metric = ClassKillRankingData.Metric.fromId(packet.metric);
            List<String> classIds = new ArrayList<>();
            for (IClassCard card : ClassCardRegistry.getAll()) {
                classIds.add(card.getCardId());
            }
            // The "all classes" view comes first, followed by the individual classes.
            List<String> viewKeys = new ArrayList<>(classIds.size() + 1);
            viewKeys.add("all_classes");
            viewKeys.addAll(classIds);

            // Sanitization of the requested view.
            String safeView = classIds.contains(packet.viewKey)
                    ? packet.viewKey : "all_classes";

            ClassKillRankingData data = ClassKillRankingData.get(server);
            // The all-classes branch ignores packet.page. The per-class branch pages by the
            // configured ranking size and resolves player names through the name directory.
            ClassKillRankingData.KillRankingPage result = "all_classes".equals(safeView)
                    ? data.getAllClassesPage(metric, classIds)
                    : data.getClassPage(safeView, metric, packet.page, LevelingConfigLoader.getRankingPageSize(),
                    PlayerNameDirectoryData.get(server)::getPlayerName);

            // The reply carries safeView rather than the requested key, so the client learns which
            // view was actually served.
            CalnotiaRPGNetworkChannel.CHANNEL.sendTo(
                    new PacketServerToClientSyncClassKillRanking(metric.getId(), safeView, viewKeys, result),
                    player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        });
        ctx.get().setPacketHandled(true);
    }
}
