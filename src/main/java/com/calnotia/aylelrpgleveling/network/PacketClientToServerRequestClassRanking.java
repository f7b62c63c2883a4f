/*
 * Requests one page of the class ranking for a view key, optionally changing whether the player
 * receives Pantheon announcements. The server handler applies the notification choice first, so
 * the receiving flag it sends back already reflects that choice. It then replaces an unknown key
 * with the general view and builds the list of all view keys. Finally it fetches the page with
 * player names from the name directory and replies to the sender with a sync packet.
 */
package com.calnotia.aylelrpgleveling.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class PacketClientToServerRequestClassRanking {

    /**
     * Either "general" or a card id known to ClassCardRegistry; the server replaces anything else
     * with "general".
     */
    private final String viewKey;
    /**
     * Passed unchanged to getPage, together with the configured page size.
     */
    private final int page;
    /**
     * Opção de escolha de notificações do Panteão:
     * - 0: não altera nada.
     * - 1: passa a receber notificações públicas.
     * - 2: desativa a partir de agora.
     */
    private final byte choice;

    public PacketClientToServerRequestClassRanking(String viewKey, int page) {
        // The public constructor always sends choice 0, so a plain page request never changes the
        // notification setting.
        this(viewKey, page, (byte) 0);
    }

    private PacketClientToServerRequestClassRanking(String viewKey, int page, byte choice) {
        this.viewKey = viewKey;
        this.page = page;
        this.choice = choice;
    }

    /** Cria o pedido com a escolha de notificações do Panteão (choice=1 para receber, choice=2 para não receber). */
    public static PacketClientToServerRequestClassRanking withChoice(String viewKey, int page, boolean receive) {
        return new PacketClientToServerRequestClassRanking(viewKey, page, receive ? (byte) 1 : (byte) 2);
    }

    public static void encode(PacketClientToServerRequestClassRanking packet, FriendlyByteBuf buffer) {
        // Both sides pass 64 as the limit argument, and encode and decode must keep the same field
        // order: key, then page, then choice.
        buffer.m_130072_(packet.viewKey, 64);
        buffer.writeInt(packet.page);
        buffer.writeByte(packet.choice);
    }

    public static PacketClientToServerRequestClassRanking decode(FriendlyByteBuf buffer) {
        String vk = buffer.m_130136_(64);
        int pg = buffer.readInt();
        byte ch = buffer.readByte();
        return new PacketClientToServerRequestClassRanking(vk, pg, ch);
    }

    public static void handle(PacketClientToServerRequestClassRanking packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            net.minecraft.server.MinecraftServer server = player.m_20194_();
            if (server == null) return;

            // Values other than 1 and 2, including 0, leave the Pantheon setting untouched.
            if (packet.choice == 1) {
                com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer.setReceivingAnnouncements(
                        server,
                        "pantheon",
                        player.m_20148_(),
                        true);
            } else if (packet.choice == 2) {
                com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer.setReceivingAnnouncements(
                        server,
                        "pantheon",
                        player.m_20148_(),
                        false);
            }

            String safeView;
            // A null key or an unregistered card id falls back to "general", so for example an
            // unknown id returns the general page instead of failing.
            if (packet.viewKey == null || packet.viewKey.equals("general")) {
                safeView = "general";
            } else if (com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry.get(packet.viewKey) != null) {
                safeView = packet.viewKey;
            } else {
                safeView = "general";
            }

            // "general" always comes first, followed by every registered card id in the order
            // getAll returns them, so the reply lists every view the server will accept.
            java.util.List<String> viewKeys = new java.util.ArrayList<>();
            viewKeys.add("general");
            for (com.calnotia.aylelrpgleveling.api.card.IClassCard card : com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry.getAll()) {
                viewKeys.add(card.getCardId());
            }

            com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData directory =
                    com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData.get(server);
            // getPage receives the player-name lookup as a function taken from the name directory,
            // along with the sanitized view and the configured page size.
            com.calnotia.aylelrpgleveling.data.ClassRankingData.ClassRankingPage result =
                    com.calnotia.aylelrpgleveling.data.ClassRankingData.get(server).getPage(
                            safeView,
                            packet.page,
                            com.calnotia.aylelrpgleveling.config.LevelingConfigLoader.getRankingPageSize(),
                            directory::getPlayerName);

            // Read after the choice has been applied, so the reply shows the updated setting.
            boolean receiving = com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer.isReceivingAnnouncements(
                    server,
                    "pantheon",
                    player.m_20148_());

            // The reply goes only to the requesting player, over that player's own connection.
            CalnotiaRPGNetworkChannel.CHANNEL.sendTo(
                    new PacketServerToClientSyncClassRanking(safeView, viewKeys, result, receiving),
                    player.f_8906_.f_9742_,
                    NetworkDirection.PLAY_TO_CLIENT);
        });
        // Marked handled right after queuing; the queued work itself runs later on the server
        // thread.
        ctx.get().setPacketHandled(true);
    }
}
