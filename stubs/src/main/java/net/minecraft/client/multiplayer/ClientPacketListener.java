// Stand-in for Minecraft's ClientPacketListener: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The logged-in client's connection: here, the tab list of players the server announced. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfos = new ConcurrentHashMap<>();

    // getPlayerInfo
    public PlayerInfo m_104949_(UUID id) {
        return playerInfos.get(id);
    }

    /** Host side: the server announced (or updated) a tab-list entry. */
    public void addPlayerInfo(UUID id, PlayerInfo info) {
        playerInfos.put(id, info);
    }

    /** Host side: the server removed tab-list entries. */
    public void removePlayerInfo(UUID id) {
        playerInfos.remove(id);
    }
}
