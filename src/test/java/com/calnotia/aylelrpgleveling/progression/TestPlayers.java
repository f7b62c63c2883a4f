package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The players these tests log in, logged out after each test so they stand in no one's way. */
final class TestPlayers {
    private static final List<ServerPlayer> JOINED = new ArrayList<>();

    private TestPlayers() {
    }

    static ServerPlayer login(String name) {
        return joined(TestHost.start().login(name));
    }

    /** Also a player the test made itself (a respawned one). */
    static ServerPlayer joined(ServerPlayer player) {
        JOINED.add(player);
        return player;
    }

    static void logoutAll() {
        for (ServerPlayer player : JOINED) {
            if (TestHost.start().server.m_6846_().m_11314_().contains(player)) {
                TestHost.start().logout(player);
            } else {
                player.m_146870_();
            }
        }
        JOINED.clear();
    }

    static PlayerRPGData data(Player player) {
        return player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).orElse(null);
    }
}
