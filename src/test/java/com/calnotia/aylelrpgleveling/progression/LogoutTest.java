/*
 * Logs a player in, gives them the Adventurer class and level 6, logs them out, then logs the same
 * name in again. It checks that the new player object gets back the class and level from saved
 * data, and that no extra Adventurer card was handed out.
 */
package com.calnotia.aylelrpgleveling.progression;

import com.calnotia.aylelrpgleveling.TestHost;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGData;
import com.calnotia.aylelrpgleveling.item.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static com.calnotia.aylelrpgleveling.progression.TestPlayers.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

/** Logout and a later login: the profile comes back from the player's saved data, and no second first-login kit. */
class LogoutTest {

    @AfterEach
    void logout() {
        TestPlayers.logoutAll();
    }

    @Test
    void aPlayerWhoLogsOutAndBackInKeepsTheirClassAndLevel() {
        Launcher host = TestHost.start();
        // Logged in through the host, not TestPlayers, because it is logged out by hand before the
        // same name logs in again.
        ServerPlayer before = host.login("LogoutKeeper");
        ClassXpTest.equipAdventurer(before);
        host.command(before, "CalnotiaRPG setlevel 6");
        // Counted after the equip, so a second first-login kit would show as a higher count after
        // the re-login.
        int cards = before.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get());
        host.logout(before);

        ServerPlayer after = TestPlayers.login("LogoutKeeper");
        PlayerRPGData data = data(after);
        // A different player object, so class and level must come from the saved data.
        assertNotSame(before, after);
        assertEquals("adventurer", data.getActiveClassId());
        assertEquals(6, data.getLevel());
        assertEquals(cards, after.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get()));
    }
}
