/*
 * Handles a client's request for one page of a world feat ranking, optionally changing the
 * player's world feat announcement preference in the same request. The packet is built only
 * through forPage or withChoice, or by decode, and carries a feat key, a page number and a choice
 * byte. On the server thread the handler first applies the choice, then swaps an unknown feat key
 * for the first ranked feat. It then asks the saved world feat data for the page, using the
 * configured page size and the name directory for player names. The reply sends the chosen feat,
 * the full feat list, the page result and the preference as read back after the change.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.WorldFeatAnnouncer;
import com.calnotia.aylelrpgleveling.config.LevelingConfigLoader;
import com.calnotia.aylelrpgleveling.data.PlayerNameDirectoryData;
import com.calnotia.aylelrpgleveling.data.WorldFeatSavedData;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class PacketClientToServerRequestWorldFeatPage {

    /** Announcement preference codes carried by {@code choice}; 0 = no toggle. */
    public static final byte CHOICE_UNCHANGED = 0;
    /**
     * Choice byte that turns announcements on; any byte other than 1 or 2 leaves the preference
     * untouched.
     */
    public static final byte CHOICE_RECEIVE = 1;
    public static final byte CHOICE_IGNORE = 2;

    /**
     * Order matters: the first key is the fallback for unknown requests, and the whole list goes
     * to the client with every reply.
     */
    public static final List<String> RANKED_FEATS = List.of(
            "highest_mob_level_slain",
            "highest_damage_dealt",
            "highest_damage_survived",
            "highest_window_damage",
            "longest_dodge_streak",
            "highest_forged_card",
            "biggest_pickpocket_player",
            "biggest_pickpocket_npc",
            "total_pickpocketed");

    /** Groups of feats that share one tab. */
    public static final List<List<String>> FEAT_TAB_GROUPS = List.of(
            List.of("biggest_pickpocket_player", "biggest_pickpocket_npc", "total_pickpocketed"));

    /** The tab group containing {@code featKey}, or an empty list if it is in none. */
    public static List<String> tabGroupOf(String featKey) {
        // Returns the first group containing the key, so a key listed in two groups would only
        // ever map to the earlier one.
        for (List<String> group : FEAT_TAB_GROUPS) {
            if (group.contains(featKey)) {
                return group;
            }
        }
        return List.of();
    }

    private final String featKey;
    private final int page;
    private final byte choice;

    /**
     * Private so callers pick a choice through the factories; decode can still carry any byte the
     * client sent.
     */
    private PacketClientToServerRequestWorldFeatPage(String featKey, int page, byte choice) {
        this.featKey = featKey == null ? "" : featKey;
        this.page = page;
        this.choice = choice;
    }

    /** Plain page/tab request - no toggle. */
    public static PacketClientToServerRequestWorldFeatPage forPage(String featKey, int page) {
        return new PacketClientToServerRequestWorldFeatPage(featKey, page, CHOICE_UNCHANGED);
    }

    /** Page request that also sets the announcement preference. */
    public static PacketClientToServerRequestWorldFeatPage withChoice(String featKey, int page, boolean receiveAnnouncements) {
        return new PacketClientToServerRequestWorldFeatPage(featKey, page,
                receiveAnnouncements ? CHOICE_RECEIVE : CHOICE_IGNORE);
    }

    public static void encode(PacketClientToServerRequestWorldFeatPage packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.featKey, 64);
        // The page is written as a plain int with no clamping here; it goes to getPage unchanged.
        buf.writeInt(packet.page);
        buf.writeByte(packet.choice);
    }

    public static PacketClientToServerRequestWorldFeatPage decode(FriendlyByteBuf buf) {
        String featKey = buf.m_130136_(64);
        int page = buf.readInt();
        byte choice = buf.readByte();
        return new PacketClientToServerRequestWorldFeatPage(featKey, page, choice);
    }

    public static void handle(PacketClientToServerRequestWorldFeatPage packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }

            //Announcement preference is applied before the page build so the
            //reply reflects the new state.
            if (packet.choice == CHOICE_RECEIVE) {
                WorldFeatAnnouncer.setReceivingAnnouncements(server, "world_feats", player.m_20148_(), true);
            } else if (packet.choice == CHOICE_IGNORE) {
                WorldFeatAnnouncer.setReceivingAnnouncements(server, "world_feats", player.m_20148_(), false);
            }

            //Unknown feat key => fall back to the first ranked feat.
            String safeFeat = RANKED_FEATS.contains(packet.featKey) ? packet.featKey : RANKED_FEATS.get(0);

            // The page size comes from config on every request, so a config change takes effect on
            // the next page load.
            WorldFeatSavedData.FeatRankingPage result = WorldFeatSavedData.get(server).getPage(
                    safeFeat,
                    packet.page,
                    LevelingConfigLoader.getRankingPageSize(),
                    PlayerNameDirectoryData.get(server)::getPlayerName);

            // Read after the toggle above, so a withChoice request gets back the state it just
            // set.
            boolean receiving = WorldFeatAnnouncer.isReceivingAnnouncements(server, "world_feats", player.m_20148_());
            CalnotiaRPGNetworkChannel.CHANNEL.sendTo(
                    new PacketServerToClientSyncWorldFeatPage(safeFeat, RANKED_FEATS, result, receiving),
                    player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        });
        ctx.get().setPacketHandled(true);
    }
}
