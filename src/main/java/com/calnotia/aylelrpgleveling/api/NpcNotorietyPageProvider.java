package com.calnotia.aylelrpgleveling.api;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Supplier for the NPC Notoriety menu page: a player's {@link NpcNotorietySnapshot}, the page
 * content and the ranking.
 */
public interface NpcNotorietyPageProvider {
    /**
     * Called server-side; its result feeds the gauge.
     */
    NpcNotorietySnapshot snapshot(ServerPlayer player);

    /**
     * Page content built for this player when the menu opens.
     */
    NpcNotorietyPageSpec page(ServerPlayer player);

    /** Ranking shown on the menu page. */
    List<CalnotiaRPGAPI.NpcNotorietyRankingEntry> ranking(MinecraftServer server);
}
