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

/** The mod's start [J1] and the first login [J2] on the stand-in host. */
class StartTest {

    @Test
    void startWritesTheConfigsAndRegistersTheCards() {
        TestHost.start();
        for (String file : List.of("leveling_config.json", "stats_config.json", "mob_scaling_config.json",
                "item_stats_config.json", "bard_config.json", "leveling_drop_rates.json")) {
            assertTrue(Files.exists(TestHost.configFile(file)), file);
        }
        assertEquals(12, ClassCardRegistry.getAll().size());
    }

    @Test
    void firstLoginAttachesThePlayerDataAndGivesTheCard() {
        Launcher host = TestHost.start();
        ServerPlayer player = host.player;
        assertTrue(player.getCapability(PlayerRPGDataProvider.PLAYER_RPG_DATA).isPresent());
        assertTrue(player.m_150109_().m_18947_(ModItems.ADVENTURER_CARD.get()) == 1);
        assertTrue(player.m_150109_().m_18947_(ModItems.CLASS_CHANGE_SCROLL.get()) > 0);
    }

    @Test
    void aCommandTypedAtTheConsoleRunsThroughTheModsTree() {
        Launcher host = TestHost.start();
        int from = host.player.messages().size();
        host.command(host.player, "CalnotiaRPG mobinfo");
        assertTrue(TestHost.messagesSince(host.player, from).stream().anyMatch(m -> m.contains("20")));
    }
}
