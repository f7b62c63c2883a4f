/*
 * Answers a client's request for one page of an NPC notoriety ranking and replies with a single
 * page packet built on the server thread. The handler resolves the registered page provider for
 * the requested NPC type, drops requests that come too soon after the last accepted one from the
 * same player, and fetches the whole ranking. From that ranking it finds the requester's rank,
 * clamps the page and cuts out its rows. The reply also carries the provider's snapshot and page
 * data, plus a reward summary from the reward config and the player's saved rewarded level.
 */
package com.calnotia.aylelrpgleveling.network;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageProvider;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageSpec;
import com.calnotia.aylelrpgleveling.config.NpcNotorietyRewardConfigLoader;
import com.calnotia.aylelrpgleveling.data.NpcNotorietySavedData;
import com.calnotia.aylelrpgleveling.item.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class PacketClientToServerRequestNpcNotorietyPage {

    /**
     * Rows per page, used both to size the page count and to slice the ranking; the reply's page
     * and totalPages only make sense against this value.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Minimum gap between two accepted requests from one player; a request exactly 250 ms after
     * the last accepted one passes, since the check is strictly less-than.
     */
    private static final long COOLDOWN_MS = 250L;
    /**
     * Time of each player's last accepted request, keyed weakly so an entry can go once its
     * ServerPlayer object is no longer referenced elsewhere; read and written only inside enqueued
     * work.
     */
    private static final Map<ServerPlayer, Long> LAST_REQUEST = new WeakHashMap<>();

    private final String npcType;
    private final int page;

    /**
     * A null NPC type is stored as an empty string so encode always has a string to write.
     */
    public PacketClientToServerRequestNpcNotorietyPage(String npcType, int page) {
        this.npcType = npcType == null ? "" : npcType;
        this.page = page;
    }

    public static void encode(PacketClientToServerRequestNpcNotorietyPage packet, FriendlyByteBuf buf) {
        // Encode and decode use the same 64 bound for the NPC type, so both sides must agree on
        // it.
        buf.m_130072_(packet.npcType, 64);
        // Negative pages are written as 0; the handler clamps the upper end against the real page
        // count.
        buf.m_130130_(Math.max(0, packet.page));
    }

    public static PacketClientToServerRequestNpcNotorietyPage decode(FriendlyByteBuf buf) {
        return new PacketClientToServerRequestNpcNotorietyPage(buf.m_130136_(64), buf.m_130242_());
    }

    public static void handle(PacketClientToServerRequestNpcNotorietyPage packet,
                              Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The f_8924_ field is needed by both the ranking fetch and the saved-data lookup, so
            // without it nothing can be built.
            if (player == null || player.f_8924_ == null) {
                return;
            }
            NpcNotorietyPageProvider provider = CalnotiaRPGAPI.getNpcNotorietyPage(packet.npcType);
            if (provider == null) {
                return; // no such registered tab
            }

            // The cooldown is checked only after the provider lookup, so requests for unknown tabs
            // never refresh the timestamp; a dropped request gets no reply at all. Example:
            // accepted at 1000, a request at 1200 is dropped (200 < 250), one at 1250 is accepted.
            long now = System.currentTimeMillis();
            Long last = LAST_REQUEST.get(player);
            if (last != null && (now - last) < COOLDOWN_MS) {
                return;
            }
            LAST_REQUEST.put(player, now);

            // The whole ranking is fetched so the requester's own rank can be
            // found regardless of which page it is on.
            List<CalnotiaRPGAPI.NpcNotorietyRankingEntry> all = provider.ranking(player.f_8924_);
            UUID me = player.m_20148_();
            // Stays 0 when the requester has no entry in the ranking.
            int ownRank = 0;
            for (CalnotiaRPGAPI.NpcNotorietyRankingEntry e : all) {
                if (me.equals(e.playerUuid())) {
                    ownRank = e.rank();
                    break;
                }
            }

            // Ceiling division with a floor of one page: 25 entries give (25+9)/10 = 3 pages, and
            // an empty ranking still reports 1 page.
            int totalPages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            // Example: requesting page 7 of 3 pages yields page 2, whose loop covers indices 20 up
            // to min(25, 30), so 5 rows.
            int page = Math.max(0, Math.min(packet.page, totalPages - 1));
            List<PacketServerToClientNpcNotorietyPage.Row> rows = new ArrayList<>(PAGE_SIZE);
            for (int i = page * PAGE_SIZE; i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) {
                CalnotiaRPGAPI.NpcNotorietyRankingEntry e = all.get(i);
                // Entries without a usable name are shown as "?".
                String name = e.playerName() == null || e.playerName().isEmpty()
                        ? "?" : e.playerName();
                rows.add(new PacketServerToClientNpcNotorietyPage.Row(
                        e.rank(), name, e.notoriety().level(), e.notoriety().totalPoints()));
            }

            CalnotiaRPGNetworkChannel.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new PacketServerToClientNpcNotorietyPage(new PacketServerToClientNpcNotorietyPage.Data(
                            packet.npcType,
                            provider.snapshot(player),
                            provider.page(player),
                            ownRank,
                            all.size(),
                            page,
                            totalPages,
                            rows,
                            rewardsFor(player, packet.npcType))));
        });
        // Marks the packet handled right after scheduling; the work itself runs later on the
        // server thread.
        ctx.get().setPacketHandled(true);
    }

    private static PacketServerToClientNpcNotorietyPage.Rewards rewardsFor(ServerPlayer player,
                                                                           String npcType) {
        // NPC types without reward config get the empty Rewards value.
        NpcNotorietyRewardConfigLoader.NpcRewards cfg = NpcNotorietyRewardConfigLoader.get(npcType);
        if (cfg == null) {
            return PacketServerToClientNpcNotorietyPage.Rewards.NONE;
        }

        List<PacketServerToClientNpcNotorietyPage.RewardRow> rows = new ArrayList<>();
        // Milestones whose gifts all fail to resolve are left out, so the client never shows a
        // level with no lines under it.
        for (Map.Entry<Integer, List<NpcNotorietyRewardConfigLoader.Gift>> e : cfg.milestones().entrySet()) {
            List<NpcNotorietyPageSpec.Line> gifts = describe(npcType, e.getValue());
            if (!gifts.isEmpty()) {
                rows.add(new PacketServerToClientNpcNotorietyPage.RewardRow(e.getKey(), gifts));
            }
        }

        // The player's rewarded level is read from saved data per NPC type, so it reflects rewards
        // already handed out.
        int rewarded = NpcNotorietySavedData.get(player.f_8924_)
                .getRewardedLevel(npcType, player.m_20148_());

        return new PacketServerToClientNpcNotorietyPage.Rewards(
                rewarded,
                List.copyOf(rows),
                cfg.repeatAfterLevel(),
                cfg.repeatEveryLevels(),
                describe(npcType, cfg.repeatGifts()));
    }

    /**
     * Resolve a gift list to display lines. Items are resolved through the
     * registry and silently skipped when unknown.
     */
    private static List<NpcNotorietyPageSpec.Line> describe(String npcType,
                                                            List<NpcNotorietyRewardConfigLoader.Gift> gifts) {
        List<NpcNotorietyPageSpec.Line> out = new ArrayList<>();
        // Gifts that are none of item, letter or interest add no line.
        for (NpcNotorietyRewardConfigLoader.Gift gift : gifts) {
            if (gift.isItem()) {
                ResourceLocation id = ResourceLocation.m_135820_(gift.itemId());
                // A null id from parsing skips the registry lookup; ids that resolve to null or to
                // Items.f_41852_ are dropped.
                Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
                if (item != null && item != Items.f_41852_) {
                    out.add(NpcNotorietyPageSpec.Line.of(
                            "gui.aylelrpgleveling.notoriety_page.reward.item",
                            gift.count(), "@" + item.m_5524_()));
                }
            } else if (gift.isLetter()) {
                // A letter gift always shows count 1 and reuses the item line key with the mod's
                // letter item.
                out.add(NpcNotorietyPageSpec.Line.of(
                        "gui.aylelrpgleveling.notoriety_page.reward.item", 1,
                        "@" + ModItems.RECOMMENDATION_LETTER.get().m_5524_()));
            } else if (gift.isInterest()) {
                out.add(NpcNotorietyPageSpec.Line.of(
                        "gui.aylelrpgleveling.notoriety_page.reward.interest",
                        formatPercent(gift.interestPercent())));
            }
        }
        return List.copyOf(out);
    }

    /** Whole percents render without a decimal ("3"), fractional ones as-is ("7.5"). */
    private static String formatPercent(double value) {
        // The equality holds only for whole values such as 3.0; their long cast prints without the
        // ".0" that String.valueOf(double) would add.
        return value == Math.rint(value)
                ? String.valueOf((long) value) : String.valueOf(value);
    }
}
