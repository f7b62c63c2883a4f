/*
 * Tests start the mod through TestHost and check three things: that startup writes each listed
 * config file and registers each listed class card, that a first login attaches the RPG data
 * capability and hands out the starter items and one greeting, and that a console command reaches
 * the mod's command tree and answers the player.
 */
package com.calnotia.aylelrpgleveling;

import com.calnotia.aylelrpgleveling.api.card.ClassCardRegistry;
import com.calnotia.aylelrpgleveling.capability.player.PlayerRPGDataProvider;
import com.calnotia.aylelrpgleveling.item.ModItems;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's start and the first login on the stand-in host. */
class StartTest {

    @Test
    void startWritesTheConfigsAndRegistersTheCards() {
        TestHost.start();
        for (String file : List.of("leveling_config.json", "stats_config.json", "mob_scaling_config.json",
                "item_stats_config.json", "bard_config.json", "leveling_drop_rates.json")) {
            // The file name doubles as the failure message, so a failing run names the missing
            // config.
            assertTrue(Files.exists(TestHost.configFile(file)), file);
        }
        for (String card : List.of("adventurer", "archer", "assassin", "bard", "chevalier", "guerrier", "mage",
                "mage_eau", "mage_neige", "necromancer", "paladin", "voleur")) {
            assertTrue(ClassCardRegistry.isRegistered(card), card);
        }
    }

    @Test
    void firstLoginAttachesThePlayerDataAndGivesTheCard() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.login("FirstLoginStart");
        assertTrue(player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).isPresent());
        // Exactly one adventurer card is required, so a duplicate handout also fails.
        assertTrue(player.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get()) == 1);
        assertTrue(player.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get()) > 0);
        // Reading messages from index 0 covers the whole login, and a count of one rejects a
        // repeated greeting.
        assertEquals(1, TestHost.messagesSince(player, 0).stream().filter(m -> m.contains("first class card")).count());
        host.logout(player);
    }

    @Test
    void aCommandTypedAtTheConsoleRunsThroughTheModsTree() {
        Launcher host = TestHost.start();
        ServerPlayer alone = host.login("ConsoleAlone");
        // The player is moved far from the origin before the command, and the check only looks for
        // the radius phrase in the reply.
        alone.m_6034_(20000, 64, 20000);
        host.command(alone, "CalnotiaRPG mobinfo");
        assertTrue(TestHost.messagesSince(alone, 0).stream().anyMatch(m -> m.contains("rayon de 20 blocs")));
    }
}
