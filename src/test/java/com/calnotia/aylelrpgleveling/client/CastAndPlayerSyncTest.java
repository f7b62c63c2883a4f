/*
 * Checks three client behaviours. First, the cast bar from CastBarHudRenderer is drawn only while
 * cast ticks remain. Second, the resource update sent after a cast request carries the server's
 * full derived maximum mana. Third, a player-data sync that arrives while the client has no local
 * player is applied on the next client tick. Steps driven by packets or commands run inside
 * OtherMod.asClient so the server treats p as the client, and the test reads server state through
 * data.
 */
package com.calnotia.aylelrpgleveling.client;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.OtherMod;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.client.hud.CastBarHudRenderer;
import com.calnotia.aylelrpgleveling.client.hud.PlayerRPGClientDataCache;
import com.calnotia.aylelrpgleveling.leveling.player.PlayerResourceFullRestorer;
import com.calnotia.aylelrpgleveling.network.CalnotiaRPGNetworkChannel;
import com.calnotia.aylelrpgleveling.network.PacketClientToServerRequestCastSkill;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The cast bar drawn during a cast, the full maximum sent with a cast, and a player sync parked until the client has its player. */
class CastAndPlayerSyncTest {

    /**
     * Resolves the player's RPG capability and throws if the player has none.
     */
    private static PlayerRPGData data(ServerPlayer p) {
        return p.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow();
    }

    @Test
    void theCastBarIsDrawnWhileACastRunsAndGoneAfterIt() {
        Launcher host = TestHost.start();
        // Another mod's client shows its skill's cast through the cast bar.
        CastBarHudRenderer.startCast("Fireburst", 2);
        // A 2-tick cast shows its label on the very next frame, before any tick.
        assertTrue(host.renderFrame().visibleStrings().contains("Incantation : Fireburst"));
        CastBarHudRenderer.tickCast();
        // Two tickCast calls use up both cast ticks, so the following frame must no longer show
        // the label.
        CastBarHudRenderer.tickCast();
        assertFalse(host.renderFrame().visibleStrings().contains("Incantation : Fireburst"));
    }

    @Test
    void afterACastTheClientHoldsTheServersFullMaxMana() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("CastMaxManaPlayer");
        OtherMod.asClient(host, p, () -> {
            OtherMod.equipCard(p);
            // The skill is put in slot 0 by command here, not by packet as in the public API test.
            host.command(p, "CalnotiaRPG skillslot 0 " + OtherMod.SKILL_ID);
            // A stale client maximum, which the cast's resource packet must replace.
            PlayerRPGClientDataCache.updateResources(1F, 1F, 1F, 1F);
            CalnotiaRPGNetworkChannel.CHANNEL.sendToServer(new PacketClientToServerRequestCastSkill(OtherMod.SKILL_ID));
            // The full maximum is computed independently from the derived stats. It must agree
            // with the API's value and with the client cache, which was set to 1 just before the
            // cast request.
            float full = PlayerResourceFullRestorer.maxMana(PlayerResourceFullRestorer.buildDerivedStats(p, data(p)));
            assertEquals(CalnotiaRPGAPI.getPlayerMaxMana(p), full, 1.0E-3F);
            assertEquals(full, PlayerRPGClientDataCache.getManaMax(), 1.0E-3F);
            // Current mana on the client is the full maximum minus FireBurst's 5 mana cost, taken
            // when the cast is requested.
            assertEquals(full - 5F, PlayerRPGClientDataCache.getCurrentMana(), 1.0E-3F);
        });
    }

    @Test
    void aPlayerSyncBeforeTheLocalPlayerExistsIsAppliedOnTheFirstClientTick() {
        Launcher host = TestHost.start();
        ServerPlayer p = host.login("EarlySyncPlayer");
        // Keeps the client's local player so the field can be set to null and then put back.
        LocalPlayer local = host.client.f_91074_;
        OtherMod.asClient(host, p, () -> {
            OtherMod.equipCard(p);
            int before = local.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow().getLevel();
            host.client.f_91074_ = null;
            try {
                // A level-up whose sync reaches the client while it has no player yet.
                CalnotiaRPGAPI.grantPlayerXpFractionOfLevel(p, 1.0);
            } finally {
                // Restores the local player in a finally block so a failed grant doesn't leave the
                // client without one.
                host.client.f_91074_ = local;
            }
            int level = data(p).getLevel();
            // A grant of one whole level's requirement must raise the server-side level.
            assertTrue(level > before);
            // The client's copy still holds the old level because the sync arrived while no local
            // player existed.
            assertEquals(before, local.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow().getLevel());
            // The client's next tick (no server tick, so no fresh sync is sent).
            host.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            host.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            assertEquals(level, local.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).resolve().orElseThrow().getLevel());
        });
    }
}
