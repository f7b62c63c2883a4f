package com.calnotia.aylelrpgleveling.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Maps player UUIDs to their last known display name.
 *
 * <p>Until the one-time import has run, fetching this data backfills names from the
 * {@link ClassRankingData} leaderboard.
 */
public class PlayerNameDirectoryData extends SavedData {
    private static final String DATA_NAME = "aylelrpg_player_names";
    private static final int DATA_VERSION = 1;

    private final Map<UUID, String> playerNames = new HashMap<>();
    // Persisted flag: the one-time import from ClassRankingData has run.
    private boolean classRankingImportDone = false;

    /** Records or updates a player's last known display name. Marks dirty only when it changes. */
    public void recordPlayerName(UUID playerUuid, String playerName) {
        if (playerUuid == null) {
            return;
        }
        if (playerName == null || playerName.isEmpty()) {
            return;
        }
        String known = playerNames.get(playerUuid);
        // An unchanged name returns early, so repeated logins do not mark the data dirty.
        if (playerName.equals(known)) {
            return;
        }
        playerNames.put(playerUuid, playerName);
        m_77762_();
    }

    /** Returns the last known display name for a player, or {@code null} when unknown. */
    public String getPlayerName(UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }
        String name = playerNames.get(playerUuid);
        return name == null || name.isEmpty() ? null : name;
    }

    public static PlayerNameDirectoryData get(MinecraftServer server) {
        PlayerNameDirectoryData data = server.m_129783_().m_8895_()
                .m_164861_(PlayerNameDirectoryData::load, PlayerNameDirectoryData::new, DATA_NAME);
        // The import runs on the first get after load while the flag is false, including for a
        // brand-new directory.
        if (!data.classRankingImportDone) {
            data.importFromClassRanking(server);
        }
        return data;
    }

    /**
     * Backfills the directory from historical {@link ClassRankingData} names exactly once. Existing
     * entries are never overwritten; ranking names only fill gaps.
     */
    private void importFromClassRanking(MinecraftServer server) {
        ClassRankingData ranking = ClassRankingData.get(server);
        // putIfAbsent so a name already in the directory is never replaced by the ranking snapshot.
        ranking.forEachKnownPlayerName(playerNames::putIfAbsent);
        // Setting the flag and marking dirty means the next save stores it, so the import never
        // repeats. Names recorded in the ranking afterwards are not copied here.
        classRankingImportDone = true;
        m_77762_();
    }

    public static PlayerNameDirectoryData load(CompoundTag tag) {
        PlayerNameDirectoryData data = new PlayerNameDirectoryData();
        // Saves without this flag load it as false, so those directories run the import once.
        data.classRankingImportDone = tag.m_128471_("class_ranking_import_done");
        ListTag players = tag.m_128437_("players", 10);
        for (int i = 0; i < players.size(); i++) {
            CompoundTag playerTag = players.m_128728_(i);
            // Entries failing the uuid check and entries with empty names are skipped;
            // getPlayerName also treats an empty name as unknown.
            if (!playerTag.m_128403_("uuid")) {
                continue;
            }
            String name = playerTag.m_128461_("player_name");
            if (!name.isEmpty()) {
                data.playerNames.put(playerTag.m_128342_("uuid"), name);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // data_version is written here, but load does not read it.
        tag.m_128405_("data_version", DATA_VERSION);
        tag.m_128379_("class_ranking_import_done", classRankingImportDone);
        ListTag players = new ListTag();
        for (Map.Entry<UUID, String> e : playerNames.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128362_("uuid", e.getKey());
            playerTag.m_128359_("player_name", e.getValue());
            players.add(playerTag);
        }
        tag.m_128365_("players", players);
        return tag;
    }
}
