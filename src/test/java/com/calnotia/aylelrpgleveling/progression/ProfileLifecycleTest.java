/*
 * Follows a player's RPG profile through login sync, death respawn, End exit and a dimension gate.
 * respawn recreates the server's order of events by hand: a new player for the same profile, the
 * old one removed with its capabilities invalidated, the Clone event, placement and the respawn
 * event. The tests then check what the mod's handlers copied or refilled. The players are logged
 * in through TestPlayers, which also tracks the respawned ones so all are cleaned up after each
 * test.
 */
package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import java.util.Map;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.progression.TestPlayers.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The player's profile on login, through death, respawn and End exit, and at a dimension's gate. */
class ProfileLifecycleTest {
    @AfterEach
    void logout() {
        TestPlayers.logoutAll();
    }

    @Test
    void loginSyncsResourcesAndProfileToTheClientCaches() {
        Launcher host = TestHost.start();
        // The host's own player, seen once from the server and once from the client.
        PlayerRPGData server = data(host.player);
        PlayerRPGData client = data(host.client.f_91074_);
        // Expected maximum mana built with the same helpers the mod uses from the player's derived
        // stats.
        float maxMana = PlayerResourceFullRestorer.maxMana(
                PlayerResourceFullRestorer.buildDerivedStats(host.player, server));

        assertTrue(maxMana > 0);
        // Float values, compared within 0.001.
        assertEquals(maxMana, PlayerRPGClientDataCache.getManaMax(), 0.001);
        assertEquals(server.getCurrentMana(), PlayerRPGClientDataCache.getCurrentMana(), 0.001);
        assertEquals(server.getLevel(), client.getLevel());
        assertEquals(server.getEquippedCardStack().m_41720_(),
                PlayerRPGClientDataCache.getEquippedCardStack().m_41720_());
    }

    /**
     * The server's respawn: a new player for the same profile, the old one removed (its
     * capabilities invalidated), back from the End the old health copied over (vanilla's
     * restoreFrom), Clone, then the new one placed and PlayerRespawnEvent.
     */
    private static ServerPlayer respawn(Launcher host, ServerPlayer old, boolean death) {
        // Registered with TestPlayers so logoutAll cleans up the new player along with the rest.
        ServerPlayer fresh = TestPlayers.joined(new ServerPlayer(host.server, host.server.m_129783_(), old.m_36316_()));
        // Gives the new player a packet listener on a fresh connection before it is placed in the
        // player list.
        new ServerGamePacketListenerImpl(new Connection(), fresh);
        // The old player is removed and its capabilities invalidated before Clone is posted, so
        // handlers must read the old profile from an invalidated player.
        host.server.m_6846_().remove(old);
        old.m_146870_();
        old.invalidateCaps();
        if (!death) {
            // Only an End exit copies health, matching the respawn order the method's comment
            // describes.
            fresh.m_21153_(old.m_21223_());
        }
        host.post(new PlayerEvent.Clone(fresh, old, death));
        host.server.m_6846_().placeNewPlayer(fresh);
        host.server.m_129783_().m_7967_(fresh);
        // The event's flag is !death, marking a non-death respawn as an End exit.
        host.post(new PlayerEvent.PlayerRespawnEvent(fresh, !death));
        return fresh;
    }

    @Test
    void deathRespawnKeepsTheLevelAndRefillsManaAndEndurance() {
        Launcher host = TestHost.start();
        ServerPlayer old = TestPlayers.login("ProgRespawn");
        host.command(old, "CalnotiaRPG setlevel 7");
        // Mana and endurance drained to 0, so the refill on respawn can be seen.
        data(old).setCurrentMana(0.0F);
        data(old).setCurrentEndurance(0.0F);

        ServerPlayer fresh = respawn(host, old, true);

        PlayerRPGData after = data(fresh);
        assertEquals(7, after.getLevel());
        Map<String, Double> derived = PlayerResourceFullRestorer.buildDerivedStats(fresh, after);
        assertTrue(PlayerResourceFullRestorer.maxMana(derived) > 0);
        // Refilled to the maximum built from the new player's derived stats.
        assertEquals(PlayerResourceFullRestorer.maxMana(derived), after.getCurrentMana(), 0.001);
        assertEquals(PlayerResourceFullRestorer.maxEndurance(derived), after.getCurrentEndurance(), 0.001);
    }

    @Test
    void anEndExitKeepsHealthAndMana() {
        Launcher host = TestHost.start();
        ServerPlayer old = TestPlayers.login("ProgEndExit");
        data(old).setCurrentMana(1.0F);
        // Health 3 and mana 1, both below full, so a refill would show as a failure.
        old.m_21153_(3.0F);

        ServerPlayer fresh = respawn(host, old, false);

        assertEquals(3.0F, fresh.m_21223_(), 0.001);
        assertEquals(1.0F, data(fresh).getCurrentMana(), 0.001);
    }

    @Test
    void aDimensionRefusesAPlayerBelowItsLevelAndLetsOneAtItThrough() {
        Launcher host = TestHost.start();
        ServerPlayer player = TestPlayers.login("ProgGate");
        int from = player.messages().size();

        // A freshly logged-in player is refused: the event is canceled and exactly one message is
        // sent.
        EntityTravelToDimensionEvent refused = host.post(new EntityTravelToDimensionEvent(player, Level.f_46429_));
        assertTrue(refused.isCanceled());
        assertEquals(1, player.messages().size() - from);

        // At level 100 the same travel is not canceled.
        host.command(player, "CalnotiaRPG setlevel 100");
        EntityTravelToDimensionEvent allowed = host.post(new EntityTravelToDimensionEvent(player, Level.f_46429_));
        assertFalse(allowed.isCanceled());
    }
}
